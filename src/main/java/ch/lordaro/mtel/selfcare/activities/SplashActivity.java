package ch.lordaro.mtel.selfcare.activities;

import android.content.Intent;
import android.os.Bundle;

import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

/**
 * Entry screen: the launcher, and where logout lands. It restores what nothing else restores
 * (language, MSISDN and token) and then hands over to the main screen, or to login when there is
 * no stored session or the user logged out. It has no layout and finishes at once.
 */
public class SplashActivity extends BaseActivity {

    private void _____________ACTIVITY_METHODS_____________(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog("onCreate");

        // Sets the app locale and MTelClient's language from the saved "LANGUAGE" pref.
        BasicUtils.loadAndSetLanguageLogic(this);
        restoreSession();

        // Created after the session is restored, so its cached USER_ID is the stored number.
        FirebaseHelper fb = new FirebaseHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLog("onResume");
        ((MTelApp)getApplication()).setCurrentActivityID(7);

        // This reads the in-memory token, so a token set by login earlier in this process also
        // counts, unless a logout state is stored.
        if(isLoggedIn()){
            gotoActivity(MainActivity.class);
        }else{
            gotoActivity(LoginActivity.class);
        }
    }

    private void _____________SESSION_____________(){}

    /**
     * The token is handed out only for the stored MSISDN. Without a full session, and after a
     * logout, the in-memory values are left as they are (login sets them).
     */
    private void restoreSession() {
        String msisdn = Token.readMSISDN(this);
        String token = null;
        if(msisdn != null && !msisdn.isEmpty()){
            // A token is looked up only under a non-empty stored number.
            token = Token.readTokenForMSISDN(this, msisdn);
        }
        // The logout state is checked here too, so a token kept after logout never goes back into
        // memory.
        if(token != null && !token.isEmpty() && !isLoggedOut()){
            DLog("restoreSession -> msisdn: " + msisdn);
            MTelClient.setPhoneNumber(this, msisdn);
            MTelClient.setTokenID(token);
        }else{
            DLog("restoreSession -> no stored session");
        }
    }

    /**
     * Logout sets the LOGOUT flag and GUI_LOGIN_STATE "CLEAR"; either one means logged out.
     */
    private boolean isLoggedOut() {
        return BasicUtils.getLOGOUTFLAGFromSharedPrefs(this)
                || "CLEAR".equals(BasicUtils.getStringVALUEFromSharedPrefs(this, "GUI_LOGIN_STATE"));
    }

    private boolean isLoggedIn() {
        String token = MTelClient.getTokenID();
        return token != null && !token.isEmpty() && !isLoggedOut();
    }

    private void _____________OTHER_____________(){}

    private void gotoActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
        // Finished so Back never lands on this screen, which has no layout.
        finish();
    }

    private void DLog(String msg){
    }
}
