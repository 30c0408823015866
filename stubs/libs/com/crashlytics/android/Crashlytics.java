// Stand-in for Crashlytics: logs the exceptions it is given (with android.util.Log) instead of reporting them.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private final Answers answers = new Answers();
    private final CrashlyticsCore core;

    public Crashlytics() {
        this(new CrashlyticsCore.Builder().build());
    }

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected Kit[] getKits() {
        // Unlike the Crashlytics kit, whose kits also include Beta, only Answers and the core are
        // returned here.
        return new Kit[] {answers, core};
    }

    public static void logException(Throwable throwable) {
        CrashlyticsCore core = Fabric.getKit(CrashlyticsCore.class);
        if (core == null) {
            Log.w(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) prior to logging exceptions.");
        } else if (!core.isDisabled()) {
            Log.e(TAG, "Logged exception", throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return core == null ? new Crashlytics() : new Crashlytics(core);
        }
    }
}
