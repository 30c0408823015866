package ch.lordaro.mtel.voice.rtc;

import android.os.Build;
import android.util.Log;

/**
 * Small helpers for the call audio classes.
 */
public final class RTCUtils {

	/**
	 * Holds static helpers only; no instances.
	 */
	private RTCUtils() {
	}

	/** Throws AssertionError when the condition is false. */
	public static void assertIsTrue(boolean condition) {
		// Unlike the assert keyword, this check runs whether or not JVM assertions are enabled.
		if (!condition) {
			throw new AssertionError("Expected condition to be true");
		}
	}

	/** The calling thread as "@[name=..., id=...]", for log lines. */
	public static String getThreadInfo() {
		return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
	}

	/**
	 * Writes all build fields as a single debug line under the caller's tag.
	 */
	public static void logDeviceInfo(String tag) {
		Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", "
				+ "Release: " + Build.VERSION.RELEASE + ", "
				+ "Brand: " + Build.BRAND + ", "
				+ "Device: " + Build.DEVICE + ", "
				+ "Id: " + Build.ID + ", "
				+ "Hardware: " + Build.HARDWARE + ", "
				+ "Manufacturer: " + Build.MANUFACTURER + ", "
				+ "Model: " + Build.MODEL + ", "
				+ "Product: " + Build.PRODUCT);
	}
}
