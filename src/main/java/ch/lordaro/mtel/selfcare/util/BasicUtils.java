package ch.lordaro.mtel.selfcare.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Shared-preference access (all in the app's default preferences file), language switching,
 * keyboard and service helpers, and the blocking alert dialog.
 */
public class BasicUtils {

    private static final String DTAG = "DTag";
    private static final String KEY_LANGUAGE = "LANGUAGE";
    private static final String KEY_LOGOUT_FLAG = "LOGOUT_FLAG";
    /** Used when no language has been saved yet; it selects the default (m:tel) resources. */
    private static final String DEFAULT_LANGUAGE = "mtel";

    /** Alert types for showAlertMessage (8001 error and 8002 warning share the alert icon). */
    private static final int MSG_TYPE_INFO = 8003;

    public BasicUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every helper below uses this one default file, separate from any
        // ObscuredSharedPreferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // _____________SHARED_PREFERENCES_____________

    /** Returns the stored long, or -1 when none is stored. */
    public static long getLongVALUEFromSharedPrefs(Context context, String key) {
        // A stored -1 cannot be told apart from a missing value.
        return prefs(context).getLong(key, -1L);
    }

    public static void setLongVALUEToSharedPrefs(Context context, String key, long value) {
        // apply() writes to disk in the background; getters in this process see the new value at
        // once.
        prefs(context).edit().putLong(key, value).apply();
    }

    /** Returns the stored string, or null when none is stored. */
    public static String getStringVALUEFromSharedPrefs(Context context, String key) {
        // Throws ClassCastException if the key holds a non-string value.
        return prefs(context).getString(key, null);
    }

    public static void setStringVALUEToSharedPrefs(Context context, String key, String value) {
        // A null value removes the key, so a later get returns null.
        prefs(context).edit().putString(key, value).apply();
    }

    /** Same store as setStringVALUEToSharedPrefs. */
    public static void saveSharedPreferences(Context context, String key, String value) {
        setStringVALUEToSharedPrefs(context, key, value);
    }

    /** Returns the stored JSON object text parsed, or null when missing, empty or unparsable. */
    public static JSONObject loadJsonObjectFromSharedPrefs(Context context, String key) {
        String text = getStringVALUEFromSharedPrefs(context, key);
        // An empty stored string is treated like a missing one.
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            // Text holding a JSON array also fails here and gives null.
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.d(DTAG, "BasicUtils: loadJsonObjectFromSharedPrefs -> unparsable value for " + key);
            return null;
        }
    }

    public static void setLOGOUTFLAGToSharedPrefs(Context context, boolean loggedOut) {
        prefs(context).edit().putBoolean(KEY_LOGOUT_FLAG, loggedOut).apply();
    }

    /** True after a logout until the flag is set back to false; false when never set. */
    public static boolean getLOGOUTFLAGFromSharedPrefs(Context context) {
        return prefs(context).getBoolean(KEY_LOGOUT_FLAG, false);
    }

    // _____________LANGUAGE_____________

    /**
     * Applies the saved "LANGUAGE" (DEFAULT_LANGUAGE when none is saved) to the resources and
     * hands it to MTelClient, which sends it to the server as it is.
     */
    public static void loadAndSetLanguageLogic(Context context) {
        String lang = getStringVALUEFromSharedPrefs(context, KEY_LANGUAGE);
        // An empty saved value also falls back to the default.
        if (lang == null || lang.length() == 0) {
            lang = DEFAULT_LANGUAGE;
        }
        setNewLocale(context, lang);
        MTelClient.setLanguage(lang);
    }

    /**
     * Sets the locale of the context's resources (and of the application's) to lang. "mtel" is
     * not a language code; it is mapped to Serbian, which has no resource folder of its own and
     * so selects the default resources.
     */
    public static void setNewLocale(Context context, String lang) {
        if (context == null || lang == null) {
            return;
        }
        // Compared ignoring case. Any other value is used as a language code as it stands, for
        // example "en".
        Locale locale = new Locale(DEFAULT_LANGUAGE.equalsIgnoreCase(lang) ? "sr" : lang);
        // Process-wide: this also affects locale-dependent formatting that does not pass a Locale.
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        // Skipped when both share one Resources object, so it is not updated twice.
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateLocale(appContext.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Resources res, Locale locale) {
        // Works on a copy, so the current configuration object is not changed in place.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Only resources loaded afterwards use the new locale. Text already shown changes once its
        // views reload it.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    // _____________OTHER_____________

    /** True if a service of this app with the given fully qualified class name is running. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(String serviceClassName, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE means no limit on the number of entries returned.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Exact match on the fully qualified name; a simple class name never matches.
                if (info.service != null && serviceClassName.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hides the soft keyboard of the activity's focused view (or its window); null-safe. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null && activity.getWindow() != null) {
            // With nothing focused, the window's decor view still supplies a token, so the
            // keyboard can be hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a blocking alert (title and OK button) with the string msgStrID. type is 8001
     * (error), 8002 (warning) or 8003 (info) and picks the icon. A dialog needs a live
     * Activity: for any other context the message is shown as a toast instead, and for a null or
     * finishing context only dLogStr is logged.
     */
    public void showAlertMessage(Context context, int type, int msgStrID, String dLogStr) {
        // Showing a dialog on a finishing activity would fail, so that case falls through to
        // logging.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            // The title is the same for every type; only the icon differs.
            dlgAlert.setTitle(context.getString(R.string.dialog_title_info));
            // Any value other than 8003, not only 8001 and 8002, gets the alert icon.
            dlgAlert.setIcon(type == MSG_TYPE_INFO
                    ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
            dlgAlert.setMessage(context.getString(msgStrID));
            dlgAlert.setPositiveButton(context.getString(R.string.btn_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        } else if (context != null && !(context instanceof Activity)) {
            // A toast needs no activity window, so any non-activity context can show it.
            GUIUtils.DToast(context, msgStrID, dLogStr);
        } else {
            // Reached for a null context or a finishing activity; nothing is shown to the user.
            Log.d(DTAG, "BasicUtils: " + (dLogStr == null ? "showAlertMessage will not be shown!" : dLogStr));
        }
    }
}
