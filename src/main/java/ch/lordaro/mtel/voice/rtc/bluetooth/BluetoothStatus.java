/*
 * The two Bluetooth connection states a listener can be told about.
 */
package ch.lordaro.mtel.voice.rtc.bluetooth;

public enum BluetoothStatus {
	BLUETOOTH_DISCONNECTED,
	BLUETOOTH_CONNECTED;
}
