/*
 * Used where Bluetooth is not supported: it reports no capability, no headset and no user wish for
 * Bluetooth, so callers never route audio over it.
 */
package ch.lordaro.mtel.voice.rtc.bluetooth;

import android.content.Context;

//A bluetooth helper without bluetooth support; every method is a no-op
public class BluetoothUtils3 extends BluetoothWrapper {
	
	@Override
	public boolean canBluetooth() {
		return false;
	}
	
	@Override
	public void setBluetoothOn(boolean on) {
		return;
	}
	
	@Override
	public boolean isBluetoothOn() {
		return false;
	}

	@Override
	public void setContext(Context context) {
		return;
	}

	@Override
	public void register() {
		return;
	}

	@Override
	public void unregister() {
		return;
	}

	@Override
	public boolean isBTHeadsetConnected() {
		return false;
	}

	@Override
	public boolean userWantBluetooth() {
		return false;
	}
}
