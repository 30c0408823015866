/*
 * Plays DTMF keypad tones on the DTMF stream through one ToneGenerator created in the constructor.
 * A caller passes a one-character key string to start(), with a duration so the tone ends by
 * itself, or without one so it lasts until stop(). dispose() stops any tone and releases the
 * generator, and is the last call an instance should get.
 */
package ch.lordaro.mtel.voice.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

@SuppressWarnings("WeakerAccess")
public class DtmfPlayer {

	/**
	 * Owned by this instance from construction until dispose() releases it.
	 */
	ToneGenerator toneGenerator;

	public DtmfPlayer(boolean minVolume) {
		// The volume is 30 or 70 on ToneGenerator's 0 to 100 scale.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, minVolume ? 30 : 70);
	}

	public void startShort(String digit) {
		// Example: startShort("5") plays the tone for key 5 for 300 ms.
		start(digit, 300);
	}

	/**
	 * Accepts "0" to "9", "A" to "D", "#" (TONE_DTMF_P) and "*" (TONE_DTMF_S); any other string,
	 * including null or lowercase "a", plays nothing because equals is called on the literal. The
	 * tone ends by itself after duration milliseconds.
	 */
	public void start(String digit, int duration) {
		if ("0".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, duration);
		} else if ("1".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, duration);
		} else if ("2".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, duration);
		} else if ("3".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, duration);
		} else if ("4".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, duration);
		} else if ("5".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, duration);
		} else if ("6".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, duration);
		} else if ("7".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, duration);
		} else if ("8".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, duration);
		}
		else if ("9".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, duration);
		} else if ("A".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_A, duration);
		} else if ("B".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_B, duration);
		} else if ("C".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_C, duration);
		} else if ("D".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, duration);
		} else if ("#".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, duration);
		} else if ("*".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, duration);
		}
	}

	/**
	 * Same key mapping without a duration, so the tone keeps playing until stop() is called.
	 */
	public void start(String digit) {
		if ("0".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_0);
		} else if ("1".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1);
		} else if ("2".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_2);
		} else if ("3".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_3);
		} else if ("4".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_4);
		} else if ("5".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_5);
		} else if ("6".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_6);
		} else if ("7".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_7);
		} else if ("8".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_8);
		} else if ("9".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_9);
		} else if ("A".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_A);
		} else if ("B".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_B);
		} else if ("C".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_C);
		} else if ("D".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_D);
		} else if ("#".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_P);
		} else if ("*".equals(digit)) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_S);
		}
	}

	/**
	 * Ends a tone started by either start overload.
	 */
	public void stop() {
		toneGenerator.stopTone();
	}

	/**
	 * No method should be called afterwards, since the field still points at the released
	 * generator.
	 */
	public void dispose() {
		stop();
		toneGenerator.release();
	}
}
