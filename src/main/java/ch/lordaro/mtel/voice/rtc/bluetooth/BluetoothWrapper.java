package ch.lordaro.mtel.voice.rtc.bluetooth;

import android.content.Context;

import ch.lordaro.mtel.voice.rtc.compatibility.Compatibility;

//Base of the bluetooth helpers; getInstance picks the one that fits the API level
public abstract class BluetoothWrapper {

	/**
	 * Created and replaced only inside the synchronized getInstance, under the class lock.
	 */
	private static BluetoothWrapper instance;

	protected BluetoothStatusListener bluetoothStatusListener;

	//One helper per process; each call hands it the caller's context
	public static synchronized BluetoothWrapper getInstance(Context context) {
		if (instance == null) {
			// Checked from the highest level down, so the first match picks the helper.
			if (Compatibility.isCompatible(14)) {
				instance = new BluetoothUtils14();
			} else if (Compatibility.isCompatible(8)) {
				instance = new BluetoothUtils8();
			} else {
				instance = new BluetoothUtils3();
			}
		}
		// Runs on every call, not only on creation, so the latest caller's context is handed on.
		instance.setContext(context);
		return instance;
	}

	//Null stops the status reports
	public void setBluetoothStatusListener(BluetoothStatusListener listener) {
		bluetoothStatusListener = listener;
	}

	public abstract boolean canBluetooth();

	public abstract void setBluetoothOn(boolean on);

	public abstract boolean isBluetoothOn();

	public abstract void setContext(Context context);

	public abstract void register();

	public abstract void unregister();

	public abstract boolean isBTHeadsetConnected();

	public abstract boolean userWantBluetooth();
}
