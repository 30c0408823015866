/*
 * Starts the Fabric SDK with its Answers and Crashlytics kits, then sends custom analytics events
 * and caught exceptions. Every method only writes a debug log when the context is null.
 * initAnswersAndCrashlytics registers both kits in one call. Each logging method first starts
 * Fabric itself, with only the kit it needs, when Fabric is not yet initialized, so calling the
 * init method first is what puts both kits in place.
 */
package ch.lordaro.mtel.selfcare.helpers;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

public class FabricUtil {

    /**
     * Registers both kits together; once this has run, the lazy start-up in the logging methods is
     * skipped.
     */
    public static void initAnswersAndCrashlytics(Context context) {
        if(context == null) {
            Log.d("DTag", "FabricUtil: initAnswersAndCrashlytics -> NULL Context!");
        } else {
            String MODE = "RELEASE";

            // disabled(false) keeps crash reporting on; MODE only labels the log line below.
            CrashlyticsCore core = new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build();

            // Fabric.with registers both kits in a single call.
            Fabric.with(context, new Answers(),
                    new Crashlytics.Builder().core(core).build());

            Log.d("DTag", "FabricUtil: Answers & Crashlytics are INITIALIZED - in mode: " + MODE + "!");
        }
    }

    // Initializes Fabric with Answers if needed, then logs a custom event with one attribute
    public static void addFabricAnswerLog(Context context, String LOG_TITLE, String LOG_KEY, String LOG_VALUE) {
        // The event name gets a "_RELEASE" suffix, so the title "Login" is sent as
        // "Login_RELEASE".
        if(context == null) {
            Log.d("DTag", "FabricUtil: addFabricAnswerLog -> NULL Context!");
        } else {
            String MODE = "_RELEASE";

            if(!Fabric.isInitialized()) {
                Fabric.with(context, new Answers());
            }

            // Answers.getInstance is reached only after the check above has made sure Fabric is
            // initialized.
            Answers.getInstance().logCustom(new CustomEvent(LOG_TITLE + MODE).putCustomAttribute(LOG_KEY, LOG_VALUE));

            Log.d("DTag", "FabricUtil: addedAnswersLog: LOG_TITLE: " + (LOG_TITLE + MODE) + ", LOG_KEY: " + LOG_KEY + ", LOG_VALUE: " + LOG_VALUE);
        }
    }

    // Logs a custom event with number and string attributes (null values are skipped)
    public static void addFabricAnswerLog(Context context, String LOG_TITLE, Map<String, Number> numAttrs, Map<String, String> strAttrs) {
        if(context == null) {
            Log.d("DTag", "FabricUtil: addFabricAnswerLog -> NULL Context!");
        } else {
            String MODE = "_RELEASE";

            if(!Fabric.isInitialized()) {
                Fabric.with(context, new Answers());
            }

            CustomEvent customEvent = new CustomEvent(LOG_TITLE + MODE);

            // Null maps and null values are skipped, and the number attributes are added before
            // the string ones.
            if(numAttrs != null) {
                for (String key : numAttrs.keySet()) {
                    Number value = numAttrs.get(key);
                    if (value != null) {
                        customEvent.putCustomAttribute(key, value);
                    }
                }
            }

            if(strAttrs != null) {
                for (String key : strAttrs.keySet()) {
                    String value = strAttrs.get(key);
                    if (value != null) {
                        customEvent.putCustomAttribute(key, value);
                    }
                }
            }

            Answers.getInstance().logCustom(customEvent);

            Log.d("DTag", "FabricUtil: addedAnswersLog: LOG_TITLE: " + (LOG_TITLE + MODE) + ", " + numAttrs + ", " + strAttrs);
        }
    }

    public static void addFabricCrashlyticsLog(Context context, Exception e) {
        if(context == null) {
            Log.d("DTag", "FabricUtil: addFabricCrashlyticsLog -> NULL Context!");
        } else {
            // Starts Fabric with Crashlytics only when it is not yet running; otherwise the
            // existing setup is used as it is.
            if(!Fabric.isInitialized()) {
                CrashlyticsCore core = new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build();
                Fabric.with(context, new Crashlytics.Builder().core(core).build());
            }

            // Records a caught exception without crashing the app.
            Crashlytics.logException(e);
        }
    }

    /**
     * Same as the Exception overload, but for any Throwable, including an Error.
     */
    public static void addFabricCrashlyticsLog(Context context, Throwable t) {
        if(context == null) {
            Log.d("DTag", "FabricUtil: addFabricCrashlyticsLog -> NULL Context!");
        } else {
            if(!Fabric.isInitialized()) {
                CrashlyticsCore core = new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build();
                Fabric.with(context, new Crashlytics.Builder().core(core).build());
            }

            Crashlytics.logException(t);
        }
    }
}
