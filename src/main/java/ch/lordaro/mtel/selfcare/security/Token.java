/*
 * Keeps a token and the MSISDN it belongs to in one ObscuredSharedPreferences file, .id, opened in
 * private mode. Each private helper opens that file afresh and writes with commit, so a change is
 * stored by the time the call returns. The public methods are synchronized on the class and wrap
 * any failure in a RuntimeException. They tie the two values together: a token is handed out only
 * for the MSISDN stored with it, and a mismatch wipes both.
 */
package ch.lordaro.mtel.selfcare.security;

import android.content.Context;

import ch.lordaro.mtel.selfcare.MTelClient;

import java.io.IOException;

public class Token {
    private static final String ID_FILE = ".id";
    private static final String KEY_TOKEN = "tokenID";
    private static final String KEY_MSISDN = "MSISDN";
    /**
     * Shared by readTokenForMSISDN and readMSISDN; each overwrites it, and with a null context
     * each returns whatever the last call of either left here.
     */
    private static String result = null;

    private static String readTokenFromFile(Context context) throws IOException {
        ObscuredSharedPreferences pref = ObscuredSharedPreferences.getPrefs(context, ID_FILE, Context.MODE_PRIVATE);
        return pref.getString(KEY_TOKEN, null);
    }

    private static void storeToken2File(Context context, String token) throws IOException {
        ObscuredSharedPreferences pref = ObscuredSharedPreferences.getPrefs(context, ID_FILE, Context.MODE_PRIVATE);
        pref.edit().putString(KEY_TOKEN, token).commit();
    }

    private static void clearTokenFile(Context context) throws IOException {
        ObscuredSharedPreferences pref = ObscuredSharedPreferences.getPrefs(context, ID_FILE, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /**
     * Unlike the other public methods, this one does not check the context; the two values are
     * written by two separate commits.
     */
    public synchronized static void storeTokenAndMSISDN(Context context, String token, String MSISDN) {
        try {
            storeToken2File(context, token);
            storeMSISDN2File(context, MSISDN);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized static String readTokenForMSISDN(Context context, String MSISDN) {
        if (context != null) {
            try {
                String token = readTokenFromFile(context);
                String savedMSISDN = readMSISDNFromFile(context);
                // The comparison ignores case; a saved null, or a different argument including a
                // null one, clears the file and the in-memory token through clearTokenAndMSISDN
                // and yields null.
                if (savedMSISDN != null && savedMSISDN.equalsIgnoreCase(MSISDN)) {
                    result = token;
                } else {
                    clearTokenAndMSISDN(context);
                    result = null;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Clears the whole file, the MSISDN included, and the token kept in memory; a null context does
     * nothing.
     */
    public synchronized static void clearTokenAndMSISDN(Context context) {
        if (context != null) {
            try {
                clearTokenFile(context);
                MTelClient.setTokenID(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }



///////////////////////////////////
/////// MSISDN HANDLING ///////////
///////////////////////////////////

    public synchronized static String readMSISDN(Context context) {
        if (context != null) {
            try {
                result = readMSISDNFromFile(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Replaces only the MSISDN; a token already in the file stays, and readTokenForMSISDN then
     * returns it for this new number.
     */
    public synchronized static void storeMSISDN(Context context, String MSISDN) {
        if (context != null) {
            try {
                storeMSISDN2File(context, MSISDN);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void storeMSISDN2File(Context context, String MSISDN) throws IOException {
        ObscuredSharedPreferences pref = ObscuredSharedPreferences.getPrefs(context, ID_FILE, Context.MODE_PRIVATE);
        pref.edit().putString(KEY_MSISDN, MSISDN).commit();
    }

    private static String readMSISDNFromFile(Context context) throws IOException {
        ObscuredSharedPreferences pref = ObscuredSharedPreferences.getPrefs(context, ID_FILE, Context.MODE_PRIVATE);
        return pref.getString(KEY_MSISDN, null);
    }

}
