/*
 * Plays an incoming-call ringtone or a ringback tone through a MediaPlayer, or vibrates from a
 * background thread when the ringer is in vibrate mode, and undoes all of it in stop(). start()
 * picks one path from the ringer mode and the isRingtone flag; for a ringtone it saves the current
 * audio mode and switches to normal mode, so stop() can put it back. With a positive loop delay,
 * each completion schedules a restart through a Handler, and stop() clears the flag and pending
 * callbacks before releasing the player. Each start() should be followed by stop(), since only
 * stop() restores the mode and ends vibration.
 */
package ch.lordaro.mtel.voice.service.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

public class AlertManager {

	private int mode = -1;
	/**
	 * Set together with mode, so it is non-null whenever mode is not -1.
	 */
	private AudioManager audioManager;

	private MediaPlayer mMediaPlayer;

	private String TAG_DEBUG = "VOICE_CLIENT_DEBUG";

	private static final int VIBRATE_LENGTH_MS = 1000;
	private static final int PAUSE_LENGTH_MS = 1000;

	private VibrationThread vibrationThread;
	private Vibrator vibrator;

	private boolean isLoopingStarted;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread needs a Looper.
	 */
	private Handler loopingHandler = new Handler();
	private final Runnable loopingRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying() && isLoopingStarted) {
						mMediaPlayer.stop();
					}
					// After a completion the player is in its completed state, where start()
					// replays the tone from the beginning.
					mMediaPlayer.start();
				}
			} catch (Exception exc) {
			}
		}
	};

	/**
	 * A zero loop delay means the non-delayed path: continuous looping when loop is true, a
	 * single play otherwise.
	 */
	public void start(Context c, Uri ringtone, boolean loop, boolean isRingtone) {
		start(c, ringtone, loop, isRingtone, 0);
	}

	public void start(Context c, Uri ringtone, boolean loop, boolean isRingtone, final long loopDelayMs) {
		AudioManager audioMgr = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

		// A ringback tone is always played; a ringtone only in normal ringer mode
		if (isRingtone && audioMgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			// In silent mode a ringtone neither plays nor vibrates.
			if (audioMgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				try {
					Log.d(TAG_DEBUG, "AlertManager starting..., vibration");
					startVibration(c);
				} catch (Exception exc) {
				}
			}
		} else {
			Log.d(TAG_DEBUG, "AlertManager STARTING..., ringtone? => " + isRingtone + ", loop?" + loop);
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(final MediaPlayer mp) {
						Log.d(TAG_DEBUG, "Media player finished!");
					}
				});
				mMediaPlayer.setDataSource(c, ringtone);

				if (isRingtone) {
					// Saves the current audio mode so the ringtone can play in normal mode; stop()
					// sets it back. -1 marks that nothing was saved.
					mode = audioMgr.getMode();
					audioManager = audioMgr;
					audioMgr.setMode(AudioManager.MODE_NORMAL);
				} else {
					mode = -1;
				}

				// Ringback tones go to the voice-call stream and ringtones to the ring stream.
				mMediaPlayer.setAudioStreamType(!isRingtone ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);

				// Example: with a 3 s tone and loopDelayMs 2000, the tone plays for 3 s and the
				// completion posts a restart 2 s later, so it repeats every 5 s. setLooping is not
				// called here, so completion still fires, and the loop flag is ignored.
				if (loopDelayMs > 0) {
					// loop delay is set
					isLoopingStarted = true;
					Log.d("HOLD_DEBUG", "LOOPING STARTED!");
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (isLoopingStarted) {
								loopingHandler.postDelayed(loopingRunnable, loopDelayMs);
								Log.d("HOLD_DEBUG", "SCHEDULED LOOP!");
							}
						}
					});
					// Errors are marked as handled, so they do not trigger the completion listener
					mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(final MediaPlayer mp, final int what, final int extra) {
							return true;
						}
					});

				} else {
					// Simple loop
					mMediaPlayer.setLooping(loop);
				}

				// prepare() is synchronous; a failure here or earlier, such as an unreadable URI,
				// ends in the empty catch, so nothing plays and no error reaches the caller.
				mMediaPlayer.prepare();

				mMediaPlayer.start();

				Log.d(TAG_DEBUG, "AlertManager started!" + ", ringtone? => " + isRingtone);
			} catch (Exception exc) {
			}
		}
	}

	public void stop() {
		Log.d(TAG_DEBUG, "AlertManager stopping...");

		if (isLoopingStarted) {
			// Clearing the flag first makes a completion that still arrives skip scheduling
			// another restart.
			isLoopingStarted = false;
			// This prevent the looping
			loopingHandler.removeCallbacks(loopingRunnable);
			Log.d("HOLD_DEBUG", "LOOPING STOPPED!");
		}

		try {
			stopVibration();
		} catch (Exception exc) {
		}

		if (mode != -1) {
			audioManager.setMode(mode);
			mode = -1;
		}

		try {
			if (mMediaPlayer != null) {
				try {
					if (mMediaPlayer.isPlaying()) {

						mMediaPlayer.stop();
						Log.d(TAG_DEBUG, "AlertManager stopped!");
					}
				} finally {
					// Runs in finally, so the player is released even if isPlaying() or stop()
					// throws.
					mMediaPlayer.release();

				}
			}
		} catch (Exception exx) {
		}
	}

	/**
	 * vibrator doubles as the running marker: while it is non-null a thread exists, so repeated
	 * calls start no second thread.
	 */
	private synchronized void startVibration(final Context c) {
		if (vibrator == null) {
			vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			vibrationThread = new VibrationThread();
			Log.d(TAG_DEBUG, "Starting vibration...");
			vibrationThread.start();
		}
	}

	public synchronized void stopVibration() {
		if (vibrator != null) {
			Log.d(TAG_DEBUG, "AlertManager stopping... vibration");
			vibrationThread.interrupt();
			try {
				// Waits at most 250 ms for the thread to cancel the vibration before the
				// references are dropped.
				vibrationThread.join(250);
			} catch (InterruptedException ex) {
			}
			vibrationThread = null;
			vibrator = null;
		}
	}

	private class VibrationThread extends Thread {
		@Override
		public void run() {
			try {
				// Each pass vibrates for 1000 ms and sleeps 2000 ms, giving 1 s of vibration and 1
				// s of pause; an interrupt during the sleep ends the loop and the finally cancels
				// any vibration still running.
				for (; ; ) {
					vibrator.vibrate(VIBRATE_LENGTH_MS);
					Thread.sleep(VIBRATE_LENGTH_MS + PAUSE_LENGTH_MS);
				}
			} catch (InterruptedException ex) {
				Log.d(TAG_DEBUG, "Vibrator thread interrupt");

			} finally {
				vibrator.cancel();
			}
			Log.d(TAG_DEBUG, "Vibrator thread exiting");

		}
	}
}
