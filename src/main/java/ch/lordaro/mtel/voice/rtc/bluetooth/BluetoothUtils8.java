/*
 * Routes call audio to a Bluetooth headset over the SCO link through the AudioManager, and passes
 * link changes to the status listener held by BluetoothWrapper. setContext must run first, because
 * it fills in the context, audio manager and adapter that every other method uses;
 * BluetoothWrapper.getInstance calls it each time. register attaches scoReceiver, which turns the
 * SCO states CONNECTED and DISCONNECTED into BLUETOOTH_CONNECTED and BLUETOOTH_DISCONNECTED, and
 * unregister detaches it. setBluetoothOn stores the user's choice in targetBt, and
 * userWantBluetooth returns that choice whether or not the link ever comes up.
 */
package ch.lordaro.mtel.voice.rtc.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import ch.lordaro.mtel.voice.rtc.compatibility.Compatibility;

//A Bluetooth helper for Android 2.2: call audio to a headset over SCO through the AudioManager
@TargetApi(8)
public class BluetoothUtils8 extends BluetoothWrapper {

	private static final String TAG = "BluetoothUtils8";

	private Context context;
	private AudioManager audioManager;
	protected BluetoothAdapter bluetoothAdapter;
	/**
	 * Holds the last value given to setBluetoothOn; a dropped link does not reset it.
	 */
	private boolean targetBt = false;
	/**
	 * Limits register and unregister to one effective call each, since unregistering a receiver
	 * that is not registered throws IllegalArgumentException.
	 */
	private boolean isRegistered = false;

	//Reports the SCO audio link coming up or going down
	private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as SCO_AUDIO_STATE_ERROR, and states such as CONNECTING match
			// neither branch, so those broadcasts report nothing.
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			Log.d(TAG, "SCO audio state: " + state + ", sticky: " + isInitialStickyBroadcast());
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				notifyStatus(BluetoothStatus.BLUETOOTH_CONNECTED);
			} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				//The link dropped (or never came up): route audio off bluetooth again
				if (!isInitialStickyBroadcast() && audioManager.isBluetoothScoOn()) {
					// The sticky replay of the last state, which arrives at once on register, is
					// skipped here, so registering right after setBluetoothOn(true) does not clear
					// the routing before the link is up.
					audioManager.setBluetoothScoOn(false);
				}
				// Unlike the routing change above, this is also sent for the sticky replay, so the
				// listener learns the state that holds at register time.
				notifyStatus(BluetoothStatus.BLUETOOTH_DISCONNECTED);
			}
		}
	};

	@Override
	public void setContext(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// Null on a device without Bluetooth; canBluetooth and isBTHeadsetConnected test for that
		// before any other use.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	//Bluetooth audio needs an adapter that is on, a headset, and SCO usable outside phone calls
	@Override
	public boolean canBluetooth() {
		boolean can = bluetoothAdapter != null && bluetoothAdapter.isEnabled()
				&& audioManager.isBluetoothScoAvailableOffCall() && isBTHeadsetConnected();
		Log.d(TAG, "Can bluetooth: " + can);
		return can;
	}

	@Override
	public void setBluetoothOn(boolean on) {
		Log.d(TAG, "Set bluetooth: " + on);
		targetBt = on;
		if (on) {
			// The SCO link comes up later, and its outcome arrives through scoReceiver rather than
			// as a return value.
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		} else {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
	}

	@Override
	public boolean isBluetoothOn() {
		// Reads the AudioManager flag, not targetBt, so this can be false while userWantBluetooth
		// is true after scoReceiver cleared the flag on a disconnect.
		return audioManager.isBluetoothScoOn();
	}

	@Override
	public void register() {
		if (!isRegistered) {
			// From API 14 the UPDATED action is used; the receiver reads EXTRA_SCO_AUDIO_STATE
			// from either action.
			String action = Compatibility.isCompatible(14) ? AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
					: AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
			context.registerReceiver(scoReceiver, new IntentFilter(action));
			isRegistered = true;
		}
	}

	@Override
	public void unregister() {
		if (isRegistered) {
			context.unregisterReceiver(scoReceiver);
			isRegistered = false;
		}
	}

	//Android 2.2 cannot tell which device is connected, so a paired audio device counts as the headset
	@Override
	public boolean isBTHeadsetConnected() {
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			return false;
		}
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			BluetoothClass bluetoothClass = device.getBluetoothClass();
			// Devices without a class are skipped, and the first AUDIO_VIDEO device ends the
			// search.
			if (bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean userWantBluetooth() {
		return targetBt;
	}

	private void notifyStatus(BluetoothStatus status) {
		if (bluetoothStatusListener != null) {
			bluetoothStatusListener.onBluetoothStatusChanged(status);
		}
	}
}
