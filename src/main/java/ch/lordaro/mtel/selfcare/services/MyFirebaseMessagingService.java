/*
 * Receives Firebase push messages and routes them by their origin field. The message field is
 * Base64-decoded into a string, and any message other than keep-alive is reported to FabricUtil
 * with its origin. An origin containing mtelvoice. goes to the voice path, which either starts
 * VoiceService with the message or, when the push arrived late, records a missed call. An origin
 * containing mtelchat. triggers a conversation request through ChatClient. Any other origin is
 * dropped after decoding.
 */
package ch.lordaro.mtel.selfcare.services;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import ch.lordaro.mtel.selfcare.ChatClient;
import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.helpers.FabricUtil;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.DateTimeParsing;
import ch.lordaro.mtel.voice.service.VoiceService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DLog("!!! PUSH MESSAGE RECEIVED !!!! -> " + remoteMessage.getData());

        // These are the params from the push server
        String origin = remoteMessage.getData().get("origin");
        String message = remoteMessage.getData().get("message");
        byte[] messageBytes = Base64.decode(message, Base64.DEFAULT);
        // new String decodes the bytes with the platform default charset.
        String decodedMessage = new String(messageBytes);

        // The keep-alive check ignores case, so KEEP-ALIVE is skipped as well.
        if(!decodedMessage.equalsIgnoreCase("keep-alive")){
            FabricUtil.addFabricAnswerLog(getBaseContext(), "PUSH", "origin", origin);
        }

        DLog("onMessageReceived -> From: " + remoteMessage.getFrom() + ", origin: " + origin + ", DECODED message: " + decodedMessage);
        if (origin.contains("mtelvoice.")) {
            handlePushNotification_VOIP(remoteMessage, decodedMessage);
        } else if(origin.contains("mtelchat.")){
            handlePushNotification_CHAT(remoteMessage, decodedMessage);
        }
    }

    private void handlePushNotification_VOIP(RemoteMessage remoteMessage, String decodedMessage) {
        DLog("handlePushNotification_VOIP --> FCM");

        String timestamp = remoteMessage.getData().get("timestamp");
        if (timestamp != null && timestamp.length() > 0) {
            DateTimeParsing timeParsing = new DateTimeParsing();
            long diffInSec = timeParsing.getTimeDiffInSeconds(timestamp);
            // A push older than 140 seconds counts as delayed: at 140 seconds VoiceService is
            // still started, at 141 the decoded message is parsed as JSON and only stored as a
            // missed call.
            if (diffInSec > 140L) {
                FabricUtil.addFabricAnswerLog(MyFirebaseMessagingService.this, "PUSH", "DELAYED", diffInSec + " sec");

                try {
                    JSONObject jsonObject = new JSONObject(decodedMessage);
                    ContactsClient.getInstance().prepareAndInsertMissedCallToDB(getBaseContext(), jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    DLog("ERR-6732");
                }

            } else {
                FabricUtil.addFabricAnswerLog(MyFirebaseMessagingService.this, "PUSH", "INTIME", diffInSec + " sec");


                Intent serviceIntent = new Intent(MyFirebaseMessagingService.this, VoiceService.class);

                serviceIntent.putExtra("action", "push");
                serviceIntent.putExtra("msg", decodedMessage);
                // Token.readMSISDN supplies the stored number, and the token extra is passed as an
                // empty string.
                String phoneNumber = Token.readMSISDN(getBaseContext());
                serviceIntent.putExtra("phoneNumber", phoneNumber);
                serviceIntent.putExtra("voiceServer", VoiceService.getVoiceServer(getBaseContext()));
                serviceIntent.putExtra("token","");

                MyFirebaseMessagingService.this.startService(serviceIntent);

            }
        } else {
            // A missing or empty timestamp neither starts VoiceService nor records a missed call;
            // only this log entry is made.
            FabricUtil.addFabricAnswerLog(MyFirebaseMessagingService.this, "PUSH", "INVALID_TIMESTAMP", timestamp);
            DLog("PUSH NOTIFICATION -> INVALID_TIMESTAMP: " + timestamp);
        }
    }

    private void handlePushNotification_CHAT(RemoteMessage remoteMessage, String decodedMessage) {
        DLog("handlePushNotification_CHAT --> FCM");

        Context c = getBaseContext();
        // decodedMessage is not used here: the push only triggers
        // prepareAndStartRemoteCONVERSATIONSReguest, and only when a base context exists.
        if (c != null) {
            ChatClient.getInstance().prepareAndStartRemoteCONVERSATIONSReguest(c);
        }
    }

    /**
     * Has an empty body, so the log calls in this class have no effect.
     */
    private void DLog(String s) {
    }
}
