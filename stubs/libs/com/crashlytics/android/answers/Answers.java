// Stand-in for Fabric Answers: logs the custom events it is given (with android.util.Log).
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final String TAG = "Answers";

    /** The kit set up by Fabric.with (on its own or inside Crashlytics), else null. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "Logged custom event: " + event);
    }
}
