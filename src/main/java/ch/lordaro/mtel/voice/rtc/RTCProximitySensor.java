package ch.lordaro.mtel.voice.rtc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Watches the proximity sensor while started and runs the listener each time the state changes
 * between near and far. Without a proximity sensor start returns false and nothing is reported.
 */
public class RTCProximitySensor implements SensorEventListener {
	private static final String TAG = "RTCProximitySensor";

	private final Runnable onSensorStateListener;
	private final SensorManager sensorManager;
	private Sensor proximitySensor;
	private boolean started = false;
	private boolean lastStateReportIsNear = false;

	/**
	 * Instances come only through create.
	 */
	private RTCProximitySensor(Context context, Runnable sensorStateListener) {
		this.onSensorStateListener = sensorStateListener;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	static RTCProximitySensor create(Context context, Runnable sensorStateListener) {
		return new RTCProximitySensor(context, sensorStateListener);
	}

	/** Repeated calls while started do nothing. */
	public boolean start() {
		if (started) {
			return true;
		}
		// The sensor is looked up once and kept for later starts. A missing SensorManager leaves
		// it null, and start returns false.
		if (proximitySensor == null && sensorManager != null) {
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		if (proximitySensor == null) {
			Log.d(TAG, "start: no proximity sensor");
			return false;
		}
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		started = true;
		Log.d(TAG, "start" + RTCUtils.getThreadInfo());
		return true;
	}

	/** Safe to call when not started. */
	public void stop() {
		if (!started) {
			return;
		}
		// Unregisters only this sensor from this listener.
		sensorManager.unregisterListener(this, proximitySensor);
		started = false;
		Log.d(TAG, "stop" + RTCUtils.getThreadInfo());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "onAccuracyChanged: " + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The sensor reports a distance in cm; anything below its maximum range counts as near.
		boolean near = event.values[0] < proximitySensor.getMaximumRange();
		Log.d(TAG, "onSensorChanged: " + (near ? "NEAR" : "FAR"));
		// Only changes reach the listener. The last state survives stop, so after a restart a
		// reading equal to it is not reported. Right after construction, a first far reading is
		// silent and a first near one is reported.
		if (near != lastStateReportIsNear) {
			lastStateReportIsNear = near;
			// The listener may be null; state is still tracked.
			if (onSensorStateListener != null) {
				onSensorStateListener.run();
			}
		}
	}
}
