package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.stub.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: the stand-in backend, then the app from its launcher under Robolectric (its host
 * here), following the screens it opens and saving a PNG of each to target/screens/. With
 * -Dlogin=MSISDN:PASSWORD it signs in on the login screen, then starts the launcher again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Numbers the screenshots, so the file names sort in visit order.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Started first, so the splash screen's first requests reach it.
        Backend.start();
        Activity screen = run(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class));
        String login = System.getProperty("login");
        // Runs only when the last screen is the login screen. login must contain a colon: the text
        // before the first one is the number, and the rest, colons included, is the password.
        if (login != null && screen != null && screen.findViewById(R.id.btn_login) != null) {
            ((EditText) screen.findViewById(R.id.et_login_msisdn)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) screen.findViewById(R.id.et_login_password)).setText(login.substring(login.indexOf(':') + 1));
            screen.findViewById(R.id.btn_login).performClick();
            // Signing in gets up to 5 s to open the next screen.
            Intent next = AppDriver.nextStarted(screen, 5000);
            if (next != null) run(next);
            // Starting again from the launcher shows the screens of a signed-in start.
            run(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class));
        }
    }

    /** Opens the screen of the intent and each screen it opens in turn; returns the last one. */
    private Activity run(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            activity = AppDriver.launch(intent);
            // An extra 1.5 s lets delayed posts and replies finish before the screenshot.
            AppDriver.settle(() -> false, 1500);
            String name = activity.getClass().getSimpleName();
            // shots is incremented before use, so the first file is numbered 1.
            File png = AppDriver.screenshot(activity, new File("target/screens", ++shots + "-" + name + ".png"));
            System.out.println("screen: " + name + (activity.isFinishing() ? " (finished)" : "") + " -> " + png);
            // The loop ends when a screen starts nothing within 1 s.
            intent = AppDriver.nextStarted(activity, 1000);
        }
        return activity;
    }
}
