// Stand-in for Fabric's Kit: a service (Crashlytics, Answers, ...) that Fabric.with sets up.
package io.fabric.sdk.android;

public abstract class Kit {

    /** Kits that come with this one (Crashlytics brings Answers and CrashlyticsCore). */
    protected Kit[] getKits() {
        return new Kit[0];
    }
}
