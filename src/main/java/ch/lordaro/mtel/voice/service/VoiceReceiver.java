/*
 * Turns VOICE_RESPONSE broadcasts into app actions, choosing by the string extra "event". An
 * incoming call opens InCallActivity with the caller's number. Answer, hangup, balance and the two
 * stream events are sent on again under their own VOICE_* actions, limited to this app's package
 * and carrying the same extras. Registration events are only logged, and any other action or
 * event, including a missing one, is ignored.
 */
package ch.lordaro.mtel.voice.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.lordaro.mtel.selfcare.activities.InCallActivity;

public class VoiceReceiver extends BroadcastReceiver {
	private final String TAG = getClass().getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        Log.d("DTag", "VoiceReceiver.onReceive -> action: " + action);

		if ("ch.lordaro.mtel.voice.intent.action.VOICE_RESPONSE".equals(action)) {
			String event = intent.getStringExtra("event");
            Log.d("DTag", "VoiceReceiver.onReceive -> event: " + event);
            // Comparing from the literal keeps a null event from throwing; it simply matches no
            // branch.
            if ("registered".equals(event)) {
				onRegistered();
			} else if ("unregistered".equals(event)) {
				onUnregistered();
			} else if ("incoming".equals(event)) {
				String remoteNumber = intent.getStringExtra("remoteNumber");
				// A missing video extra reads as false.
				boolean video = intent.getBooleanExtra("video", false);
				onIncoming(context, remoteNumber, video);
			} else if ("answer".equals(event)) {
				onAnswer(context);
			} else if ("hangup".equals(event)) {
				String error = intent.getStringExtra("error");
				onHangup(context, error);
			} else if ("balance".equals(event)) {
				String balance = intent.getStringExtra("balance");
				String bundleMinutes = intent.getStringExtra("bundleMinutes");
				onBalance(context, balance, bundleMinutes);
			} else if ("localStream".equals(event)) {
				onLocalStream(context);
			} else if ("remoteStream".equals(event)) {
				onRemoteStream(context);
			}
		}
	}

	/**
	 * Only logs; the registration state is not passed on.
	 */
	public void onRegistered() {
		Log.d("DTag", "VoiceReceiver: Registered");
	}

	public void onUnregistered() {
		Log.d("DTag", "VoiceReceiver: Unregistered");
	}

	/**
	 * The activity gets the number under KEY_PHONE_NUMBER and CALL_INCOMING under KEY_VOICE_TYPE;
	 * a missing remoteNumber passes through as null.
	 */
	public void onIncoming(Context context, String remoteNumber, boolean video) {
		Log.d("DTag", "VoiceReceiver: Incoming: " + remoteNumber);
        Intent inCallIntent = new Intent(context, InCallActivity.class);
        inCallIntent.putExtra("KEY_PHONE_NUMBER", remoteNumber);
        inCallIntent.putExtra("KEY_VOICE_TYPE", "CALL_INCOMING");

        //Launch call activity with new task flag
        inCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A receiver's Context is not an Activity, so starting one needs the new-task flag set
        // above, or Android throws.
        context.startActivity(inCallIntent);
	}

	public void onAnswer(Context context) {
		Log.d("DTag", "VoiceReceiver: Answered");
		Intent voiceAnswerIntent = new Intent("ch.lordaro.mtel.voice.intent.action.VOICE_ANSWER");
		// Setting the package delivers the broadcast only to receivers inside this app.
		voiceAnswerIntent.setPackage(context.getPackageName());
		context.sendBroadcast(voiceAnswerIntent);
	}

	public void onHangup(Context context, String error) {
		Log.d("DTag", "VoiceReceiver: onHangup");
		Intent voiceHangupIntent = new Intent("ch.lordaro.mtel.voice.intent.action.VOICE_HANGUP");	
		// The error text is copied as is, and is null when the response had none.
		voiceHangupIntent.putExtra("error", error);
		voiceHangupIntent.setPackage(context.getPackageName());
		context.sendBroadcast(voiceHangupIntent);
	}
	
	public void onBalance(Context context, String balance, String bundleMinutes) {
		Log.d("DTag", "VoiceReceiver: Balance");
		Intent voiceBalanceIntent = new Intent("ch.lordaro.mtel.voice.intent.action.VOICE_BALANCE");	
		// Both values stay strings and are passed on unparsed.
		voiceBalanceIntent.putExtra("balance", balance);
		voiceBalanceIntent.putExtra("bundleMinutes", bundleMinutes);
		voiceBalanceIntent.setPackage(context.getPackageName());
		context.sendBroadcast(voiceBalanceIntent);
	}

	public void onLocalStream(Context context) {
		Log.d("DTag", "VoiceReceiver: Remote stream");
		Intent voiceLocalStreamIntent = new Intent("ch.lordaro.mtel.voice.intent.action.VOICE_LOCAL_STREAM");
		voiceLocalStreamIntent.setPackage(context.getPackageName());
		context.sendBroadcast(voiceLocalStreamIntent);
	}

	public void onRemoteStream(Context context) {
		Log.d("DTag", "VoiceReceiver: Remote stream");
		Intent voiceRemoteStreamIntent = new Intent("ch.lordaro.mtel.voice.intent.action.VOICE_REMOTE_STREAM");
		voiceRemoteStreamIntent.setPackage(context.getPackageName());
		context.sendBroadcast(voiceRemoteStreamIntent);
	}
}
