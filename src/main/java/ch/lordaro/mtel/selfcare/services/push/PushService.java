/*
 * An Android service that owns one push client and acts on the messages it delivers. A "start"
 * intent carrying a phone number and token creates and connects the client once; destroy or task
 * removal disconnects and drops it. Each message is Base64-decoded to a JSON envelope whose
 * "message" field is Base64-decoded again, then routed by its "origin". Voice messages become
 * either a missed-call record or an incoming-call start in VoiceService, depending on the age of
 * their timestamp, and chat messages trigger a conversations request.
 */
package ch.lordaro.mtel.selfcare.services.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.helpers.FabricUtil;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;
import ch.lordaro.mtel.selfcare.util.JSONHelper;
import ch.lordaro.mtel.voice.service.VoiceService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class PushService extends IntentService implements PushHandler {

    private final String TAG = "PUSHSERVICE";

    private PushClient pushClient;

    public PushService() {
        super("PushService");

        // permitAll relaxes the thread policy for the thread that builds the service, so blocking
        // network or disk calls made there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "PushService: onStart is fired!");

        String action = intent.getStringExtra("action");
        Log.d(TAG, "PushService: Action: " + action);

        // The null check makes repeated "start" intents reuse the running client. A missing phone
        // number or token leaves no client, so a later "start" can try again.
        if ("start".equals(action) && pushClient == null) {
            String pushServer = intent.getStringExtra("pushServer");
            String phoneNumber = intent.getStringExtra("phoneNumber");
            String token = intent.getStringExtra("token");

            if (phoneNumber != null && token != null) {
                pushClient = new PushClient(pushServer, phoneNumber, token, this);
                pushClient.connect();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "PushService: PushService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "PushService: PushService onBind");
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "PushService: onHandleIntent is fired!");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "PushService: PushService onDestroy");
        if (pushClient != null) {
            pushClient.disconnect();
        }
        // Clearing the reference lets a later "start" intent create a new client.
        pushClient = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "PushService: PushService onTaskRemoved");
        if (pushClient != null) {
            pushClient.disconnect();
        }
        pushClient = null;
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "PushService: ON_MESSAGE received: " + message);

        // The payload is Base64 text whose decoded form is the JSON envelope with "origin",
        // "message" and, for voice, "timestamp".
        String decoded = new String(Base64.decode(message, Base64.DEFAULT));
        try {
            JSONObject object = new JSONObject(decoded);
            onMessageReceived(object);
        } catch (JSONException e) {
            Log.e(TAG, "Error handling message", e);
        }
    }

    private void onMessageReceived(JSONObject object) {
        try {
            DLog("!!! PUSH MESSAGE RECEIVED !!!! -> " + object);

            String origin = object.getString("origin");
            String encoded = object.getString("message");
            // The inner message is Base64 too. A decoded "keep-alive" (in any case) skips the
            // origin log, and other text is read as JSON for its "msg" type.
            String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));

            if (!decoded.equalsIgnoreCase("keep-alive")) {
                FabricUtil.addFabricAnswerLog(getBaseContext(), "PUSH", "origin", origin);
            }

            String msgType = JSONHelper.getValueWithKeyFromStringJSON("msg", decoded);

            // Origins are matched by substring, so an origin with neither marker is ignored. The
            // voice branch gets both the envelope, for its timestamp, and the decoded text, for
            // the call data.
            if (origin.contains("mtelvoice.")) {
                DLog("PUSH NOTIFICATION -> VOICE -> " + msgType.toUpperCase());

                handlePushNotification_VOIP(object, decoded);

            } else if (origin.contains("mtelchat.")) {
                DLog("PUSH NOTIFICATION -> CHAT");

                handlePushNotification_CHAT();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error handling message", e);
        }
    }

    private String getEventMsgFromDecoded(String msg) {
        JSONObject json = null;
        try {
            json = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            DLog("ERR-6367");
        }
        String eventType = "";
        try {
            eventType = (String) json.get("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventType;
    }

    private void handlePushNotification_VOIP(JSONObject object, String msg) {
        DLog("handlePushNotification_VOIP --> TCP");

        try {
            // getString throws when "timestamp" is absent, and the catch below logs it; the length
            // check then catches an empty value.
            String timestamp = object.getString("timestamp");

            if (timestamp != null && timestamp.length() > 0) {

                DateTimeParsing dtParsing = new DateTimeParsing();
                long diffInSec = dtParsing.getTimeDiffInSeconds(timestamp);

                // A delay over 140 s counts as too late to ring. At 141 s the call is stored as
                // missed, while at exactly 140 s the call screen is started.
                if (diffInSec > 140) {

                    DLog("Push server timestamp difference > 140s  --> MISSED CALL");

                    FabricUtil.addFabricAnswerLog(this, "PUSH", "DELAYED", diffInSec + " sec");

                    try {
                        JSONObject json = new JSONObject(msg);
                        ContactsClient.getInstance().prepareAndInsertMissedCallToDB(getBaseContext(), json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DLog("ERR-6732");
                    }

                } else {

                    DLog("Push server timestamp difference < 140s  START InCall Screen");

                    FabricUtil.addFabricAnswerLog(this, "PUSH", "INTIME", diffInSec + " sec");


                    // VoiceService receives the decoded call JSON under "msg", with the stored
                    // number, the voice server and an empty token.
                    Intent intent = new Intent(this, VoiceService.class);
                    intent.putExtra("action", "push");
                    intent.putExtra("msg", msg);
                    intent.putExtra("phoneNumber", Token.readMSISDN(getBaseContext()));
                    intent.putExtra("voiceServer", VoiceService.getVoiceServer(getBaseContext()));
                    intent.putExtra("token", "");
                    startService(intent);
                }
            } else {
                FabricUtil.addFabricAnswerLog(this, "PUSH", "INVALID_TIMESTAMP", timestamp);

                DLog("PUSH NOTIFICATION -> INVALID_TIMESTAMP: " + timestamp);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error handling message", e);
        }
    }

    private void handlePushNotification_CHAT() {
        DLog("handlePushNotification_CHAT --> TCP");
        Context context =  getBaseContext();
        // A null base context skips the request and is only logged.
        if (context != null) {
            ChatClient.getInstance().prepareAndStartRemoteCONVERSATIONSReguest(context);

        } else {
            DLog("NULL Context");
        }
    }

    // Debug logging is disabled.
    private void DLog(String text) {
    }

}
