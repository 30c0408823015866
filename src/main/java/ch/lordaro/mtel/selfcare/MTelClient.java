/*
 * Holds process-wide session values in static fields: token, own phone number, language and
 * prepaid flag. The phone number is also written to shared preferences, so it can be read back
 * after the static field is lost. ContactsClient reads the number through getPhoneNumber to
 * recognise the user's own contact, and setPhoneNumber normalises it with
 * ContactsClient.fixNumberToMtelFormat before storing it. The singleton from getMTelClient sends a
 * GET that fetches one URL value and reports it through OnResponse_ARENA_SPORT.
 */
package ch.lordaro.mtel.selfcare;

import android.content.Context;

import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MTelClient {

    private static MTelClient instance;
    private final static Lock instanceLock = new ReentrantLock();

    /**
     * These fields are static, so every instance and every static caller shares one set of values.
     */
    private static String tokenID;
    private static String phoneNumber;
    private static String language;
    private static boolean isPrepaid;
    public long startTime;

    private MTelClient(){}

    /**
     * Returns an existing object without locking; only the first creation takes the lock and
     * checks again, so callers racing at start get one object.
     */
    public static MTelClient getMTelClient() {
        if (instance != null) {
            return instance;
        } else {
            instanceLock.lock();
            try {
                if (instance == null) { instance = new MTelClient(); }
                return instance;
            }
            finally { instanceLock.unlock(); }
        }
    }

    public interface OnResponse_ARENA_SPORT {
        void onResponse_ARENA_SPORT(String arenaSportUrl);
    }

    // _____________GETTERS_SETTERS_____________
    public static void setTokenID(String tID) {
        tokenID = tID;
    }
    public static String getTokenID() {
        return tokenID;
    }
    public static void setPhoneNumber(final Context context, final String pNum) {
        // Formatting returns "" rather than null for unusable input, and that empty string is what
        // gets kept and persisted.
        phoneNumber = ContactsClient.getInstance().fixNumberToMtelFormat(pNum);
        if(context != null && phoneNumber != null){
            BasicUtils.setStringVALUEToSharedPrefs(context, "KEY_PHONE_NUMBER", phoneNumber);
        }
    }
    public static String getPhoneNumber(final Context context)  {
        // The in-memory value wins; preferences are read only while it is null, which is until
        // setPhoneNumber first runs in this process.
        String result = phoneNumber;
        if( result == null && context != null){ // fall back to the stored value
            result = BasicUtils.getStringVALUEFromSharedPrefs(context, "KEY_PHONE_NUMBER");
        }
        return result;
    }
    public static void setLanguage(String lan) {
        language = lan;
    }
    public static String getLanguage() {
        return language;
    }
    public static boolean isPrepaid() { return isPrepaid; }
    public static void setIsPrepaid(boolean ip) { isPrepaid = ip; }

    // _____________REST_REQUEST_____________ -------------------------------------------------------
    public void request_ARENA_SPORT(final OnResponse_ARENA_SPORT listener) {
        // Sends a GET and reports through the listener. The listener gets the arena_sport_url
        // field only when status equals "ok" ignoring case; a null reply, a missing or other
        // status, or a transport error gives null.
        DLog("request_ARENA_SPORT....");
        startTime = System.currentTimeMillis();
        String reqURL = "https://carrier.example/selfcare/api/arena_sport_url";
        DLog("reqURL: "+reqURL);


        final AsyncHttpClient client = new AsyncHttpClient();
        AsyncHttpListener authListener = new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
                DLog("onResponse_ARENA_SPORT -> response: " + response);
                String result = null;
                if(response != null){
                    String statusValue = JSONHelper.getJSONValue(response, "status");
                    if(statusValue != null){
                        if(statusValue.equalsIgnoreCase("ok")){
                            result = JSONHelper.getJSONValue(response, "arena_sport_url");
                        } else {
                            DLog("request_ARENA_SPORT - error statusValue");
                        }
                    }
                } else {
                    DLog("request_ARENA_SPORT - NULL response!");
                }
                if(listener != null){
                    listener.onResponse_ARENA_SPORT(result);
                }
            }

            // Left empty because this request only uses get.
            @Override
            public void onPostDone(JSONObject object) {}

            @Override
            public void onError(Exception e) {
                if(listener != null){
                    listener.onResponse_ARENA_SPORT(null);
                }
            }
        };
        client.get(reqURL, authListener);
    }


    // ____________INTERFACES____________ -------------------------------------------------------


    // _____________LOG_MESSAGES_____________ -------------------------------------------------------
    private void DLog(String msg) {
    }

}
