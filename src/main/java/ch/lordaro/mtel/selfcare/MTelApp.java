/*
 * Application entry point that starts crash reporting and Firebase when the process is created. It
 * also keeps a process-wide record of the current screen as a number, which getCurrentActivityName
 * maps to a readable name.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Application;
import android.util.Log;

import ch.lordaro.mtel.selfcare.helpers.FabricUtil;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

public class MTelApp extends Application {

    /**
     * Stays -1 until a screen sets it; any value outside 0–9 reads as "UNKNOWN ACTIVITY".
     */
    private static int currentActivityID = -1;

    // _____________GETTERS_SETTERS_____________ -------------------------------------------------------
    public static int getCurrentActivityID() {
        return currentActivityID;
    }

    /**
     * This instance method writes the shared static field, so a call through any Application
     * reference changes what every caller of the static getter sees.
     */
    public void setCurrentActivityID(int currentActivityID) {
        MTelApp.currentActivityID = currentActivityID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics is registered through Fabric first; FabricUtil then does further setup, and
        // Firebase is initialised last.
        Fabric.with(this, new Crashlytics());

        Log.d("DTag","+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Log.d("DTag","+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        Log.d("DTag","STATUS: VERSION_NAME: 1.3.28, DEBUG: false");
        FabricUtil.initAnswersAndCrashlytics(this);
        FirebaseApp.initializeApp(this);
        Log.d("DTag","MTelApp: FirebaseApp is INITIALIZED!");
    }

    /**
     * Translates currentActivityID into a fixed screen name, e.g. 5 gives "ConversationActivity".
     */
    public static String getCurrentActivityName() {
        String activityName = "";
        switch (currentActivityID) {
            case 0: activityName = "MainActivity"; break;
            case 1: activityName = "MContactsActivity"; break;
            case 2: activityName = "MNetFilmActivity"; break;
            case 3: activityName = "MRadioActivity"; break;
            case 4: activityName = "MSelfcareActivity"; break;
            case 5: activityName = "ConversationActivity"; break;
            case 6: activityName = "InCallActivity"; break;
            case 7: activityName = "SplashActivity"; break;
            case 8: activityName = "LoginActivity"; break;
            case 9: activityName = "VideoPlayerActivity"; break;
            default: activityName = "UNKNOWN ACTIVITY";
        }
        return activityName;
    }
}
