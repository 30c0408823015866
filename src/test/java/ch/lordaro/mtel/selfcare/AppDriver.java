package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app's screens as the Android host would: starts activities, lets the main looper and network settle, follows started activities. */
public final class AppDriver {

    private AppDriver() {}

    // The started services of the current test's application, by class name.
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Robolectric gives each test a new Application, so identity with this field tells whether the
     * map belongs to the current test.
     */
    private static Application servicesOwner;

    /** Creates, starts, resumes and shows the activity of this intent; the app's voice server setting points at this machine. */
    public static Activity launch(Intent intent) {
        // commit writes synchronously, so the setting is stored before the activity reads it in
        // onCreate.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("KEY_VOICE_SERVER", "127.0.0.1").commit();
        try {
            // The intent must be explicit; the activity class is loaded from its component name.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup drives create, start, postCreate, resume and makes the activity visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The condition is never true, so this always runs the full 300 ms.
            settle(() -> false, 300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Activity launch(Class<? extends Activity> type) {
        return launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Runs the main looper until the condition holds or the time is up; background work (network) goes on meanwhile,
     * and the looper's clock moves along with the real time that passes, so delayed posts run as on a device.
     */
    public static boolean settle(BooleanSupplier until, long millis) {
        // last starts at now, so the first idleFor advances the clock by about zero.
        long last = System.currentTimeMillis(), end = last + millis;
        while (true) {
            long now = System.currentTimeMillis();
            // The paused looper's clock moves by the real time elapsed since the last round, and
            // the tasks that fell due run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The condition is tested before the deadline, so even a zero wait checks it once.
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // Sleeping gives the background threads time to run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** As settle, and meanwhile runs the services that the app starts (see runStartedServices). */
    public static boolean settleWithServices(BooleanSupplier until, long millis) {
        return settle(() -> {
            // Services are run before each check, so work they start can satisfy the condition in
            // the same round.
            runStartedServices();
            return until.getAsBoolean();
        }, millis);
    }

    /**
     * Hands each intent given to startService to its service, as the host would: one instance per class, created on
     * its first start and destroyed once it stops itself or is stopped (stopService, taken first);
     * ActivityManager lists the running ones.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        services(app);
        // Stop requests are handled first, so a stop followed by a restart in the same round ends
        // with a new instance.
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStoppedService()) != null; ) {
            stop(intent.getComponent().getClassName());
        }
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    // The service is built with its first intent and created once; later starts
                    // reuse the same instance.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Every start passes flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
            // Only a stopSelf made during this command is seen here. Such a service is destroyed
            // and dropped, so its next start creates a new one.
            if (Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        // The list is rebuilt from the map on every call, replacing whatever ActivityManager
        // reported before.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        Shadows.shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Destroys the running service of this class, as the system does when it stops it (or the test ends). */
    public static void stopService(Class<? extends Service> type) {
        stop(type.getName());
    }

    private static void stop(String name) {
        // Goes through services(app), so a map left by an earlier test's application is cleared
        // rather than destroyed here.
        ServiceController<? extends Service> service = services(RuntimeEnvironment.getApplication()).remove(name);
        if (service != null) service.destroy();
    }

    /** The running services of this application; those of an earlier test's application are gone with it. */
    private static Map<String, ServiceController<? extends Service>> services(Application app) {
        // Identity comparison: an earlier test's controllers are dropped without destroy.
        if (servicesOwner != app) {
            services.clear();
            servicesOwner = app;
        }
        return services;
    }

    /** The next activity that the given one starts (waiting for it up to the time given), or null. */
    public static Intent nextStarted(Activity from, long millis) {
        Intent[] next = new Intent[1];
        // The array carries the result out of the lambda. getNextStartedActivity consumes the
        // intent, so a second call would not see it again.
        settle(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Saves a PNG of the activity's window. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1×1, since createBitmap rejects a zero size, as a window that is not laid out
        // yet would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file must have a parent directory. An existing directory is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
