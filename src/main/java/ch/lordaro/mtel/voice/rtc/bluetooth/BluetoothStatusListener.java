/*
 * A single callback that receives the new BluetoothStatus value.
 */
package ch.lordaro.mtel.voice.rtc.bluetooth;

public interface BluetoothStatusListener {

	void onBluetoothStatusChanged(BluetoothStatus bluetoothStatus);
}
