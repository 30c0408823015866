/*
 * Tests the stored session, the splash routing, sign-in and logout under Robolectric. They check
 * Token storage, MTelClient's static token and phone number, started activities, toasts, and the
 * Backend's request log and token validity. setUp resets the backend and clears MTelClient's
 * static session, so no test inherits another test's sign-in. MSISDN, SEED_TOKEN and lastToast are
 * package-visible and reused by SelfcareTest.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.LoginActivity;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored session, the launcher, sign-in and logout, run against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The seeded account and a token the backend accepts for it from the start.
     */
    static final String MSISDN = "436641234567";
    static final String SEED_TOKEN = "8f3c2a9d4b7e4e1f9a6c5d2b1e0f7a3c";

    private Context context;
    private Backend backend;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        backend = Backend.start().reset();
        // MTelClient keeps the session in static fields, which outlive a test.
        MTelClient.setTokenID(null);
        MTelClient.setPhoneNumber(context, null);
    }

    @Test
    public void tokenIsHandedOutOnlyForTheStoredMsisdnAndKeptObscured() throws Exception {
        Token.storeTokenAndMSISDN(context, SEED_TOKEN, MSISDN);
        assertEquals(SEED_TOKEN, Token.readTokenForMSISDN(context, MSISDN));
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs/.id.xml");
        String file = new String(Files.readAllBytes(prefs.toPath()), "UTF-8");
        // Neither value appears in plain text in the preferences file.
        assertFalse(file.contains(SEED_TOKEN) || file.contains(MSISDN));

        // Asking for another number returns null and also clears the store: afterwards both the
        // number and the token read as null.
        assertNull(Token.readTokenForMSISDN(context, "436509876543"));
        assertNull(Token.readMSISDN(context));
        assertNull(Token.readTokenForMSISDN(context, MSISDN));
    }

    @Test
    public void launcherOpensLoginWithoutSessionAndMainWithStoredOne() {
        Activity splash = AppDriver.launch(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted(splash, 1000).getComponent().getClassName());

        Token.storeTokenAndMSISDN(context, SEED_TOKEN, MSISDN);
        splash = AppDriver.launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(splash, 1000).getComponent().getClassName());
        // The splash loads the stored session into MTelClient.
        assertEquals(SEED_TOKEN, MTelClient.getTokenID());
        assertEquals(MSISDN, MTelClient.getPhoneNumber(context));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenStoresTheSession() {
        Activity login = AppDriver.launch(SplashActivity.class);
        login = AppDriver.launch(AppDriver.nextStarted(login, 1000));

        signIn(login, MSISDN, "");
        assertEquals(context.getString(R.string.toast_msg_validation_empty), lastToast());
        // An empty password is refused before any request is sent.
        assertTrue(backend.requests.isEmpty());

        signIn(login, MSISDN, "wrong");
        // Waits for a server reply and a toast other than the validation one, so the earlier toast
        // is not taken as the answer.
        AppDriver.settle(() -> !backend.requests.isEmpty() && !lastToast().isEmpty()
                && !lastToast().equals(context.getString(R.string.toast_msg_validation_empty)), 5000);
        assertEquals(context.getString(R.string.toast_msg_login_wrong_msisdn_or_pass), lastToast());
        assertFalse(login.isFinishing());

        // The number is given in national form with a space.
        signIn(login, "0664 1234567", "secret123");
        Intent main = AppDriver.nextStarted(login, 5000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String token = MTelClient.getTokenID();
        // The token the app kept in memory is one the backend issued and still accepts.
        assertTrue(backend.tokenValid(token));

        // A new start restores the session without signing in.
        MTelClient.setTokenID(null);
        Activity splash = AppDriver.launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(splash, 1000).getComponent().getClassName());
        assertEquals(token, MTelClient.getTokenID());
    }

    @Test
    public void logoutEndsTheServerSessionAndReturnsToLogin() {
        Token.storeTokenAndMSISDN(context, SEED_TOKEN, MSISDN);
        // Running the splash loads the stored session into MTelClient before the self-care screen
        // is launched directly.
        AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000);
        Activity selfcare = AppDriver.launch(MSelfcareActivity.class);

        NavigationView nav = selfcare.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Intent next = AppDriver.nextStarted(selfcare, 5000);

        // Logout posts to the API host, and the backend then no longer accepts the token.
        assertTrue(backend.requests.contains("POST api.example /selfcare/api/logout"));
        assertFalse(backend.tokenValid(SEED_TOKEN));
        assertNull(Token.readMSISDN(context));
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // The restarted splash finds no session and routes to login.
        assertEquals(LoginActivity.class.getName(),
                AppDriver.nextStarted(AppDriver.launch(next), 1000).getComponent().getClassName());
    }

    /**
     * Fills both fields and taps sign-in without waiting; callers wait for the outcome themselves.
     */
    private static void signIn(Activity login, String msisdn, String password) {
        ((EditText) login.findViewById(R.id.et_login_msisdn)).setText(msisdn);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    static String lastToast() {
        // Returns "" when there is no toast yet, so callers can compare the result without null
        // checks.
        if (ShadowToast.getLatestToast() == null) return "";
        // The app's toasts carry a custom view, so the text is read from its tv_msg_toast view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_msg_toast)).getText().toString();
    }
}
