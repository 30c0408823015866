package ch.lordaro.mtel.voice.rtc.compatibility;

import android.media.AudioManager;
import android.os.Build;
import android.os.Build.VERSION;

public final class Compatibility {
	public static int getApiLevel() {
		return VERSION.SDK_INT;
	}
	
	/**
	 * Equal levels count as compatible.
	 */
	public static boolean isCompatible(int apiLevel) {
		return VERSION.SDK_INT >= apiLevel;
	}
	
	//Get the stream type depending on the bluetooth request and device
	public static int getInCallStream(boolean requestBluetooth) {
		//For the Archos G7a Tablet
		if (Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE.equalsIgnoreCase("g7a")) {
			// On this one tablet, in-call audio goes through the music stream whatever
			// requestBluetooth says.
			return AudioManager.STREAM_MUSIC;
		} else if (requestBluetooth) {
			return 6;	//hidden bluetooth SCO stream type
		} else return AudioManager.STREAM_VOICE_CALL;
	}
}
