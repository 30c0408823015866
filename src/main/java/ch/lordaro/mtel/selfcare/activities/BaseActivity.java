/*
 * Base for the app's activities that tells VoiceService whether the app is in the foreground: each
 * resume sends a "state" request with isBackground false, and each pause sends one with true. It
 * also clears the app's current activity ID on pause; subclasses such as ConversationActivity set
 * their own ID after calling super.onResume.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.voice.service.VoiceService;

public class BaseActivity extends AppCompatActivity {

    // ****************************************************************************
    // *                                                                          *
    // *  ACTIVITY Parent - Callbacks                                          *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" ACTIVITY Parent - Callbacks ">

    @Override
    protected void onResume() {
        super.onResume();

        // Sent during super.onResume of a subclass, so the service hears of the foreground before
        // the subclass's own resume code runs.
        voiceState(false);
    }

    @Override
    protected void onPause() {
        ((MTelApp) getApplication()).setCurrentActivityID(-1);
        // The ID is cleared before super.onPause, so a paused activity leaves -1 behind whatever
        // ID it set in onResume.
        super.onPause();

        voiceState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    // </editor-fold>

    // ****************************************************************************
    // *                                                                          *
    // *  SECTION Pefrorm Voice State API call                                     *
    // *                                                                          *
    // ****************************************************************************
    // <editor-fold defaultstate="collapsed" desc=" Section API ">
    private void voiceState(boolean isBackground) {
        // Start the service
        Intent mVoiceServiceIntent = new Intent(this, VoiceService.class);
        // Each startService call delivers a new intent, starting the service if needed; the
        // "state" action and the isBackground extra carry the foreground flag.
        mVoiceServiceIntent.putExtra("action", "state");
        mVoiceServiceIntent.putExtra("isBackground", isBackground);
        startService(mVoiceServiceIntent);
    }
    // </editor-fold>
}
