// Stand-in for Fabric: keeps the kits of the first Fabric.with call, as the real one ignores later calls.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric singleton;

    private final Map<Class<?>, Kit> kits = new HashMap<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Fabric fabric = new Fabric();
            // Kits are only recorded here; unlike Fabric, none is initialized or started.
            for (Kit kit : kits) {
                fabric.add(kit);
            }
            singleton = fabric;
            Log.d(TAG, "Initialized with kits " + fabric.kits.keySet());
        } else {
            Log.d(TAG, "Already initialized; kits of this call ignored");
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    /** The kit of that class, or null when Fabric or the kit was not set up. */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return singleton == null ? null : kitClass.cast(singleton.kits.get(kitClass));
    }

    private void add(Kit kit) {
        kits.put(kit.getClass(), kit);
        for (Kit bundled : kit.getKits()) {
            add(bundled);
        }
    }
}
