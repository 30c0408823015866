/*
 * Registers this device's Firebase instance ID token with a push registration endpoint, once for
 * voice and once for chat. Each method reads the current token and builds a JSON body of the
 * token, an origin of a prefix plus the caller id, and platform "tcp". It then posts the body
 * through AsyncHttpClient, whose callbacks only log the outcome. The chat method also starts
 * PushService with the same token and caller id before posting. With no token, neither method
 * sends anything.
 */
package ch.lordaro.mtel.selfcare.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.services.push.PushService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseTokenRegister {


    public static void registerVoice2PushProxy(String callerId) {
        Log.d("DTag", "registerVoice2PushProxy: registerVoice");

        // A null token means none is available yet, so the whole registration is skipped and only
        // logged.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                // The origin joins the "mtelvoice." prefix with the caller id, so caller id "123"
                // gives "mtelvoice.123".
                json.put("origin", "mtelvoice."+ callerId);
                json.put("platform", "tcp");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("DTag", "FirebaseTokenRegister: registerVoice2PushProxy -> JSONException");
                return;
            }

            String reqURL = "https://prelive.push.example/tfcmapi/api/user/register";
            // The body holds the token, so only the address is logged.
            Log.d("DTag", "FirebaseTokenRegister: registerVoice2PushProxy reqURL: " + reqURL);

            AsyncHttpClient httpClient = new AsyncHttpClient();
            // Nothing is returned to the caller, and success and failure show up only in the log.
            httpClient.post(reqURL, json, new AsyncHttpListener() {
                @Override
                public void onGetDone(org.json.JSONObject jsonObject) {
                }

                @Override
                public void onPostDone(org.json.JSONObject jsonObject) {
                    Log.d("DTag", "PushTokenRegister: json: " + jsonObject.toString());
                }

                @Override
                public void onError(Exception ex) {
                    Log.e("DTag", "FirebaseTokenRegister: registerVoice2PushProxy -> onError: \n" + ex);
                }
            });

        } else {
            Log.d("DTag", "FirebaseTokenRegister: registerVoice2PushProxy -> NULL firebase token");
        }
    }

    public static void registerChat2PushProxy(String callerId){
        Log.d("DTag", "FirebaseTokenRegister: registerChat2PushProxy");


        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                // Same body as the voice registration except for the "mtelchat." origin prefix.
                json.put("origin", "mtelchat."+ callerId);
                json.put("platform", "tcp");
            } catch (JSONException e) {
                // Unlike the voice method, this catch does not return, so the request goes ahead
                // with whatever fields were already set.
                e.printStackTrace();
            }
            String reqURL = "https://prelive.push.example/tfcmapi/api/user/register";
            Log.d("DTag","FirebaseTokenRegister: registerChat2PushProxy reqURL: " + reqURL);
            // The context is taken from the default FirebaseApp, not from a caller argument, so
            // Firebase must already be set up here.
            Context context = FirebaseApp.getInstance().getApplicationContext();
            // The push service is started before the post and whatever its result, receiving the
            // server host, the phone number and the token as extras.
            context.startService(new Intent(context, PushService.class).putExtra("action", "start")
                    .putExtra("pushServer", "prelive.push.example").putExtra("phoneNumber", callerId).putExtra("token", token));

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.post(reqURL, json, new AsyncHttpListener() {
                @Override
                public void onGetDone(org.json.JSONObject jsonObject) {
                }

                @Override
                public void onPostDone(org.json.JSONObject jsonObject) {
                    Log.d("DTag", "FirebaseTokenRegister: registerChat2PushProxy onPostDone: " + jsonObject.toString());
                }

                @Override
                public void onError(Exception ex) {
                    Log.e("DTag", "FirebaseTokenRegister: registerChat2PushProxy onError: " +  ex.toString());
                }
            });

        }else {
            Log.d("DTag","FirebaseTokenRegister: registerChat2PushProxy -> NULL firebase token");
        }
    }

}
