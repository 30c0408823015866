/*
 * Switches the device into call audio mode and back, and keeps a set of available outputs that
 * follows wired headset plug events. The constructor, reached through create(), only fetches the
 * AudioManager, builds the proximity wake lock and creates a proximity sensor. init() saves mode,
 * speakerphone and mute, requests focus, switches mode, chooses outputs from the current headset
 * state and registers a headset receiver. close() undoes these steps and restores the saved
 * values. Each rebuild of the output set selects an output, which starts or stops the proximity
 * sensor and then runs the caller's listener.
 */
package ch.lordaro.mtel.voice.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import ch.lordaro.mtel.voice.rtc.compatibility.Compatibility;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages call audio routing between speakerphone, earpiece and wired headset,
 * and the proximity screen-off wake lock.
 */
public class RTCAudioManager {
	public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE}

	private static final String TAG = "RTCAudioManager";
	private String THIS_FILE = "RTCAudioManager";
	private boolean initialized = false;
	/**
	 * Holds MODE_INVALID until init() records the real mode, which close() then restores.
	 */
	private int savedAudioMode = AudioManager.MODE_INVALID;
	private boolean savedIsSpeakerPhoneOn = false;
	private boolean savedIsMicrophoneMute = false;
	private final Context apprtcContext;
	private AudioManager audioManager;
	private final Runnable onStateChangeListener;
	/**
	 * Chosen whenever no wired headset is present.
	 */
	private final AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
	/**
	 * Stays null until init() first rebuilds the output set.
	 */
	private AudioDevice selectedAudioDevice;
	private BroadcastReceiver wiredHeadsetReceiver;
	private PowerManager.WakeLock screenProximityLock;
	private RTCProximitySensor proximitySensor = null;
	/**
	 * Rebuilt on each headset change. It holds either only WIRED_HEADSET, or SPEAKER_PHONE with
	 * EARPIECE added when the device has telephony.
	 */
	private final Set<AudioDevice> audioDevices = new HashSet<AudioDevice>();
	/**
	 * Tracks only requests made by focus(), not the focus request made in init().
	 */
	private boolean isFocused;

	/**
	 * Private, so instances come from create(). Nothing here changes audio state; that waits for
	 * init().
	 */
	private RTCAudioManager(Context apprtcContext, Runnable deviceStateChangeListener) {
		this.apprtcContext = apprtcContext;
		this.onStateChangeListener = deviceStateChangeListener;
		this.audioManager = ((AudioManager) apprtcContext.getSystemService(Context.AUDIO_SERVICE));

		initPowerManager(apprtcContext);

		// Sensor events are forwarded to onProximitySensorChangedState, whose body is empty.
		this.proximitySensor = RTCProximitySensor.create(apprtcContext, new Runnable() {
			@Override
			public void run() {
				onProximitySensorChangedState();
			}
		});

		RTCUtils.logDeviceInfo(TAG);
	}

	private void onProximitySensorChangedState() {
	}

	public static RTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
		return new RTCAudioManager(context, deviceStateChangeListener);
	}

	public void init() {
		Log.d(TAG, "init");

		// The flag makes repeated init() calls no-ops until close() clears it.
		if (!initialized) {
			savedAudioMode = audioManager.getMode();
			savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
			savedIsMicrophoneMute = audioManager.isMicrophoneMute();

			Log.d(TAG, THIS_FILE + ": INIT Saved audio mode: "
					+ savedAudioMode);
			Log.d(TAG, THIS_FILE + ": INIT Saved is speakerphone on: "
					+ savedIsSpeakerPhoneOn);
			Log.d(TAG, THIS_FILE + ": INIT is microphone mute: "
					+ savedIsMicrophoneMute);

			// Focus is requested with a null listener, and close() abandons it with a null
			// listener too.
			audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			Log.d(TAG, THIS_FILE + ": INIT Changed audio mode: "
					+ audioManager.getMode());

			// The microphone is unmuted for the call whatever its saved state, and close() puts
			// the saved state back.
			setMicrophoneMute(false);

			// The receiver is not registered yet, so the first output set comes from
			// isWiredHeadsetOn.
			updateAudioDeviceState(hasWiredHeadset());

			// ACTION_HEADSET_PLUG is a sticky broadcast, so registering can deliver the current
			// plug state to the receiver straight away.
			registerForWiredHeadsetIntentBroadcast();
			initialized = true;
		}
	}

	public void close() {
		Log.d(TAG, "close");

		if (initialized) {
			// Releases the proximity wake lock if detectScreen(true) left it held.
			detectScreen(false);

			unregisterForWiredHeadsetIntentBroadcast();

			setSpeakerphoneOn(savedIsSpeakerPhoneOn);
			setMicrophoneMute(savedIsMicrophoneMute);


			audioManager.setMode(savedAudioMode);
			audioManager.abandonAudioFocus(null);

			Log.d(TAG, THIS_FILE + ": CLOSE Returned audio mode: "
					+ audioManager.getMode());
			Log.d(TAG, THIS_FILE + ": CLOSE Returned is speakerphone on: "
					+ audioManager.isSpeakerphoneOn());
			Log.d(TAG, THIS_FILE + ": CLOSE Returned is microphone mute: "
					+ audioManager.isMicrophoneMute());

			// Force normal mode if the device is still in communication mode.
			if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
				Log.d(TAG, THIS_FILE + ": Forcing MODE_NORMAL");
				audioManager.setMode(AudioManager.MODE_NORMAL);

				Log.d(TAG, THIS_FILE + ": CLOSE Saved audio mode: "
						+ audioManager.getMode());
			}


			// The sensor is kept, so an init after close starts it again.
			if (proximitySensor != null) {
				proximitySensor.stop();
			}

			initialized = false;
		}
	}

	private void initPowerManager(Context context) {
		// Stays in effect if the reflective lookup below throws for any reason.
		int intProximityScreenOffWakeLock = 32;

		/* Look the wake lock level up by reflection, keeping 32 if that fails */
		try {
			Field f = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			intProximityScreenOffWakeLock = f.getInt(null);
		} catch (Throwable e) {
			// Nothing to do
		}

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is created once per instance and tagged with the class name.
		this.screenProximityLock = powerManager.newWakeLock(intProximityScreenOffWakeLock, this.getClass().getName());

	}

	/**
	 * The isHeld checks mean repeated true calls acquire at most once, and a single false call
	 * releases the lock.
	 */
	public void detectScreen(boolean detect) {
		if (detect) {
			if (!screenProximityLock.isHeld()) {
				screenProximityLock.acquire();
			}
		} else {
			if (screenProximityLock.isHeld()) {
				screenProximityLock.release();
			}
		}
	}

	/**
	 * Selects the audio device to route audio to.
	 */
	public void setAudioDevice(AudioDevice device) {
		Log.d(TAG, "setAudioDevice(device=" + device + ")");
		// The requested device is expected to be in the current audioDevices set.
		RTCUtils.assertIsTrue(audioDevices.contains(device));
		// Only the speakerphone flag is switched here, so EARPIECE and WIRED_HEADSET both just
		// turn the speaker off.
		switch (device) {
			case SPEAKER_PHONE:
				setSpeakerphoneOn(true);
				selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
				break;
			case EARPIECE:
				setSpeakerphoneOn(false);
				selectedAudioDevice = AudioDevice.EARPIECE;
				break;
			case WIRED_HEADSET:
				setSpeakerphoneOn(false);
				selectedAudioDevice = AudioDevice.WIRED_HEADSET;
				break;
			default:
				Log.e(TAG, "Invalid audio device selection");
				break;
		}
		// Runs after every selection, including the default branch, so the sensor and the listener
		// always follow the latest set.
		onAudioManagerChangedState();
	}

	public Set<AudioDevice> getAudioDevices() {
		// Callers get a read-only copy, so later rebuilds of the set do not change what they hold.
		return Collections.unmodifiableSet(new HashSet<AudioDevice>(audioDevices));
	}

	public AudioDevice getSelectedAudioDevice() {
		return selectedAudioDevice;
	}

	private void registerForWiredHeadsetIntentBroadcast() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

		/** Receiver which handles changes in wired headset availability. */
		wiredHeadsetReceiver = new BroadcastReceiver() {
			private static final int STATE_UNPLUGGED = 0;
			private static final int STATE_PLUGGED = 1;
			private static final int HAS_NO_MIC = 0;
			private static final int HAS_MIC = 1;

			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing state extra is read as unplugged.
				int state = intent.getIntExtra("state", STATE_UNPLUGGED);
				int microphone = intent.getIntExtra("microphone", HAS_NO_MIC);
				String name = intent.getStringExtra("name");
				Log.d(TAG, "BroadcastReceiver.onReceive" + RTCUtils.getThreadInfo() +
						": " +
						"a=" + intent.getAction() +
						", s=" + (state == STATE_UNPLUGGED ? "unplugged" : "plugged") +
						", m=" + (microphone == HAS_MIC ? "mic" : "no mic") +
						", n=" + name +
						", sb=" + isInitialStickyBroadcast());
				boolean hasWiredHeadset = (state == STATE_PLUGGED);

				// Unplugging always rebuilds the set. Plugging rebuilds only when the headset is
				// not already selected, so a repeated plugged broadcast, such as the sticky one
				// after init() found a headset, does not reselect it.
				switch (state) {
					case STATE_UNPLUGGED:
						updateAudioDeviceState(hasWiredHeadset);
						break;
					case STATE_PLUGGED:
						if (selectedAudioDevice != AudioDevice.WIRED_HEADSET) {
							updateAudioDeviceState(hasWiredHeadset);
						}
						break;
					default:
						Log.e(TAG, "Invalid state");
						break;
				}
			}
		};

		apprtcContext.registerReceiver(wiredHeadsetReceiver, filter);
	}

	/** Unregister receiver for broadcasted ACTION_HEADSET_PLUG intent. */
	private void unregisterForWiredHeadsetIntentBroadcast() {
		// Called only from close() while initialized, which pairs it with the registration done in
		// init().
		apprtcContext.unregisterReceiver(wiredHeadsetReceiver);
		wiredHeadsetReceiver = null;
	}

	/** Sets the speaker phone mode. */
	private void setSpeakerphoneOn(boolean on) {
		// The call to setSpeakerphoneOn is skipped when the state already matches.
		boolean wasOn = audioManager.isSpeakerphoneOn();
		if (wasOn == on) {
			return;
		}
		audioManager.setSpeakerphoneOn(on);
	}

	public void setMicrophoneMute(boolean on) {
		boolean wasMuted = audioManager.isMicrophoneMute();
		if (wasMuted == on) {
			return;
		}
		audioManager.setMicrophoneMute(on);
	}

	/** Checks whether the device has telephony, and hence an earpiece. */
	private boolean hasEarpiece() {
		// Any one of the three telephony features counts as an earpiece.
		return apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				|| apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
				|| apprtcContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
	}

	/**
	 * Checks whether a wired headset is connected or not.
	 * This is not a valid indication that audio playback is actually over
	 * the wired headset as audio routing depends on other conditions. We
	 * only use it as an early indicator (during initialization) of an attached
	 * wired headset.
	 */
	@Deprecated
	private boolean hasWiredHeadset() {
		return audioManager.isWiredHeadsetOn();
	}

	/**
	 * For example, a phone with no headset gets {SPEAKER_PHONE, EARPIECE} and selects
	 * SPEAKER_PHONE, a tablet gets {SPEAKER_PHONE}, and a plugged headset gives {WIRED_HEADSET},
	 * which is then selected.
	 */
	private void updateAudioDeviceState(boolean hasWiredHeadset) {

		// Update the set of available audio devices.
		audioDevices.clear();
		if (hasWiredHeadset) {
			// If a wired headset is connected, then it is the only possible option.
			audioDevices.add(AudioDevice.WIRED_HEADSET);
		} else {
			// No wired headset, hence the audio-device list can contain speaker
			// phone (on a tablet), or speaker phone and earpiece (on mobile phone).
			audioDevices.add(AudioDevice.SPEAKER_PHONE);
			if (hasEarpiece()) {
				audioDevices.add(AudioDevice.EARPIECE);
			}
		}
		Log.d(TAG, "audioDevices: " + audioDevices);

		if (hasWiredHeadset) {
			setAudioDevice(AudioDevice.WIRED_HEADSET);
		} else {
			setAudioDevice(defaultAudioDevice);
		}
	}

	/** Called each time the selected audio device has been set. */
	private void onAudioManagerChangedState() {
		Log.d(TAG, "onAudioManagerChangedState: devices=" + audioDevices + ", selected=" + selectedAudioDevice);

		// Two outputs only ever means earpiece plus speaker, which is the case where the proximity
		// sensor runs. With one output it is stopped.
		if (audioDevices.size() == 2) {
			RTCUtils.assertIsTrue(
					audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE)
			);
			proximitySensor.start();
		} else if (audioDevices.size() == 1) {
			proximitySensor.stop();
		} else {
			Log.e(TAG, "Invalid device list");
		}

		if (onStateChangeListener != null) {
			onStateChangeListener.run();
		}
	}


	// Listens for audio focus changes
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.d(RTCAudioManager.TAG, "Focus changed");
		}
	};

	public void focus(boolean userWantsBT) {
		Log.d(TAG, "Focus again "+isFocused);
		if(!isFocused) {
			// The stream comes from Compatibility.getInCallStream(userWantsBT), and isFocused
			// stops duplicate requests until unFocus() runs.
			audioManager.requestAudioFocus(focusChangedListener,
										   Compatibility.getInCallStream(userWantsBT),
										   AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			isFocused = true;
			Log.d("BLUETOOTH_DEBUG", "FOCUSED!");
		}
	}

	public void unFocus(){
		if(isFocused) {
			audioManager.abandonAudioFocus(focusChangedListener);
			isFocused = false;
			Log.d("BLUETOOTH_DEBUG", "UNFOCUSED!");
		}
	}
}
