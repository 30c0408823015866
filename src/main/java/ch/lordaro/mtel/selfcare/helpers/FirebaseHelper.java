/*
 * Sends Firebase Analytics events for the app's screens and actions, and holds the event and
 * parameter names as constants. All state is static. The constructor stores the context, gets the
 * FirebaseAnalytics instance and reads the phone number as the user id, and every logging method
 * uses that instance, so one FirebaseHelper must be built before any static call. Each event
 * carries a basic bundle of user id, time in seconds and platform, plus up to two string
 * parameters cut to 99 characters. setScreenName does nothing.
 */
package ch.lordaro.mtel.selfcare.helpers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import ch.lordaro.mtel.selfcare.MTelClient;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHelper {

    // Parameters
    public static final String PARAM_STATION_NAME = "STATION_NAME";
    public static final String PARAM_VIDEO_TITLE = "VIDEO_TITLE";
    public static final String PARAM_VIDEO_DURATION = "VIDEO_DURATION";
    public static final String PARAM_SONG_NAME = "SONG_NAME";
    public static final String PARAM_SEARCH_TEXT = "SEARCH_TEXT";

    // Basic
    public static final String PARAM_DATE_TIME = "DATE_TIME";
    public static final String PARAM_MOBILE_PLATFORM = "MOBILE_PLATFORM";

    // Login & User
    public static final String PARAM_USER_ID = "USER_ID";
    public static final String EVENT_LOGIN_SUCCESS = "LOGIN_SUCCESS";
    public static final String EVENT_LOGIN_FAILED = "LOGIN_FAILED";

    /** Events */
    // Search
    public static final String EVENT_SEARCH_MRADIO = "SEARCH_MRADIO";
    public static final String EVENT_SEARCH_NETFILM = "SEARCH_NETFILM";

    // Others
    public static final String EVENT_MEASURE_VIDEO_DURATION = "MEASURE_VIDEO_DURATION";
    public static final String EVENT_PLAYING_SONG = "PLAYING_SONG";

    // MENI
    public static final String CLICK_STANJE = "CLICK_STANJE";
    public static final String CLICK_PRIKAZRACUNA = "CLICK_PRIKAZRACUNA";
    public static final String CLICK_MOJEUSLUGE = "CLICK_MOJEUSLUGE";
    public static final String CLICK_MENADZMENTPROFILA = "CLICK_MENADZMENTPROFILA";
    public static final String CLICK_MENADZMENTTARIFA = "CLICK_MENADZMENTTARIFA";
    public static final String CLICK_DOPUNAKREDITA = "CLICK_DOPUNAKREDITA";
    public static final String CLICK_TELEFONSKAPODRSKA = "CLICK_TELEFONSKAPODRSKA";
    public static final String CLICK_INFOSAOBRACAJ = "CLICK_INFOSAOBRACAJ";
    public static final String CLICK_ODJAVA = "CLICK_ODJAVA";

    // NAZAD
    public static final String CLICK_ABOUTAPP = "CLICK_ABOUTAPP";

    // Personalised buttons
    public static final String CLICK_CALLSCHAT = "CLICK_CALLSCHAT";
    public static final String CLICK_PRETRAGAPOSLOVNICA = "CLICK_PRETRAGAPOSLOVNICA";
    public static final String CLICK_ARENASPORT = "CLICK_ARENASPORT";
    public static final String CLICK_NETFILM = "CLICK_NETFILM";
    public static final String CLICK_NETFILM_MOVIE = "CLICK_NETFILM_MOVIE";
    public static final String CLICK_NETFILM_SHOW = "CLICK_NETFILM_SHOW";
    public static final String CLICK_MRADIO = "CLICK_MRADIO";
    public static final String CLICK_MRADIO_STATION = "CLICK_MRADIO_STATION";

    // Contact clicks --> options
    public static final String CLICK_CALL = "CLICK_CALL";
    public static final String CLICK_CHAT = "CLICK_CHAT";

    // Screen names, titles
    public static final String DEFAULT_SELF_NAME_A = "DemoUser";
    public static final String SCR_MAIN = "MAIN";
    public static final String SCR_LOGIN = "LOGIN";
    public static final String SCR_CALLSCHAT = "CALLSCHAT";
    public static final String SCR_ARENASPORT = "ARENASPORT";
    public static final String SCR_PRETRAGAPOSLOVNICA = "PRETRAGAPOSLOVNICA";
    public static final String SCR_MRADIO_SONGS = "MRADIO_SONGS";
    public static final String SCR_MRADIO_STATIONS = "MRADIO_STATIONS";
    public static final String SCR_VIDEO_PLAYER = "VIDEO_PLAYER";
    public static final String SCR_NETFILM = "NETFILM";

    // others
    private static int eventParamLength = 99;

    /**
     * Set only in the constructor; the static logging methods call it directly.
     */
    private static FirebaseAnalytics mFAnalytics;
    /**
     * Put into every bundle, and filled lazily while it is still null.
     */
    private static String USER_ID = null; // keep actual
    /**
     * Kept so getBasicBumdle can retry the phone-number lookup later.
     */
    private static Context mContext = null;

    /**
     * The instance only fills the static fields, so a later construction replaces all three.
     */
    public FirebaseHelper(Context context) {
        mContext = context;
        mFAnalytics = FirebaseAnalytics.getInstance(context);
        USER_ID = MTelClient.getPhoneNumber(context);
    }

    /**
     * Changes only the id that Firebase attaches to events; the USER_ID placed in bundles stays as
     * read from MTelClient.
     */
    public static void setUserID(String userID) {
        mFAnalytics.setUserId(userID);
    }

    public static void setScreenName(String name) {
    }

    private static Bundle getBasicBumdle() {
        // Check if not set -> update
        if(USER_ID == null && mContext != null) {
            // The lookup is retried on every event until it returns a non-null number.
            USER_ID = MTelClient.getPhoneNumber(mContext);
        }

        // Whole seconds since the epoch: 12345678 ms becomes "12345".
        Long tsLong = System.currentTimeMillis() / 1000;
        String tsStr = tsLong.toString();

        Bundle bundle = new Bundle();
        // A null USER_ID is stored as a null string value rather than being left out.
        bundle.putString(PARAM_USER_ID, USER_ID);
        bundle.putString(PARAM_DATE_TIME, tsStr);
        bundle.putString(PARAM_MOBILE_PLATFORM, "Android");

        return bundle;
    }

    /**
     * Sends the basic bundle alone, under eventName.
     */
    public static void FLogEvent(String eventName) {
        Log.d("DTag", "FirebaseHelper: FLogEvent -> " + eventName);

        Bundle bundle = getBasicBumdle();

        mFAnalytics.logEvent(eventName, bundle);
    }

    public static void FLogEventWithParam(String eventName, String paramName1, String paramValue1) {
        // Truncate to max param length
        String validParam1Value = getValidParamValue(paramValue1);

        Log.d("DTag", "FirebaseHelper: FLogEventWithParam -> " + eventName + " -> " + paramName1 + " : " + validParam1Value + " len(" + (validParam1Value == null ? 0 : validParam1Value.length()) + ")" );

        Bundle bundle = getBasicBumdle();
        // This is put after the basic keys, so a parameter named USER_ID, DATE_TIME or
        // MOBILE_PLATFORM overwrites that value.
        bundle.putString(paramName1, validParam1Value);

        Log.d("DTag", "FirebaseHelper: FLogEventWithParam -> bundle: " + bundle.toString());

        mFAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Works like FLogEventWithParam with two parameters; if both names are equal, the second value
     * wins.
     */
    public static void FLogEventWithParams(String eventName, String paramName1, String paramValue1, String paramName2, String paramValue2) {
        // Truncate to max param length
        String validParam1Value = getValidParamValue(paramValue1);
        String validParam2Value = getValidParamValue(paramValue2);
        Log.d("DTag", "FirebaseHelper: FLogEventWithParams -> " + eventName + " -> " + paramName1 + " : " + validParam1Value + ", " + paramName2 + " : " + validParam2Value );

        Bundle bundle = getBasicBumdle();
        bundle.putString(paramName1, validParam1Value);
        bundle.putString(paramName2, validParam2Value);

        mFAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Null and values of up to 99 characters pass unchanged. Longer values keep only their first
     * 99 characters, so a 150-character title is cut to characters 0 to 98.
     */
    private static String getValidParamValue(String paramValue) {
        String paramValueValid = paramValue;
        if (paramValue != null && paramValue.length() > eventParamLength) {
            paramValueValid = paramValue.substring(0, eventParamLength);
        }
        return paramValueValid;
    }
}
