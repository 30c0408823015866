package ch.lordaro.mtel.voice.rtc.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

//A Bluetooth helper class for Android 4.0
@TargetApi(14)
public class BluetoothUtils14 extends BluetoothUtils8 {

	//Check if bluetooth headset is connected
	@Override
	public boolean isBTHeadsetConnected() {
		// Without an adapter no headset can be connected. Any state other than STATE_CONNECTED,
		// including connecting, reads as false.
		if (bluetoothAdapter != null)
			return BluetoothHeadset.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		else
			return false;
	}
}
