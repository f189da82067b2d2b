package com.torlelor.android.tablet;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Starts the app as a user does, with the EULA agreed or not, and lets its threads and timers run.
 */
public class AppTestSupport {

    public static void agreeEula() {
        RuntimeEnvironment.getApplication().getSharedPreferences(BloombergHelper.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(Main.EULA_KEY, "agree").commit();
    }

    /**
     * Launches Main on a device's settings and runs it until its first section shows (or the EULA,
     * when not agreed), keeping its controller.
     */
    public static ActivityController<Main> launchMain() {
        // A device has this setting; Robolectric's settings start empty.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        if (c.get().findViewById(R.id.eula).getVisibility() != View.VISIBLE) {
            runUntil(c.get(), new Condition() {
                public boolean done(Main m) {
                    View f = m.findViewById(R.id.flipperPanel);
                    return f.getVisibility() == View.VISIBLE && ((android.view.ViewGroup) f).getChildCount() > 0;
                }
            }, 20000);
        }
        return c;
    }

    /** Launches Main as launchMain does. */
    public static Main startMain() {
        return launchMain().get();
    }

    public interface Condition {
        boolean done(Main main);
    }

    /**
     * Runs the main looper, 100 ms of clock at a time, until the condition holds or time is up.
     * The timeout is stretched fourfold, so that a slow or busy machine still gets there.
     */
    public static boolean runUntil(Main main, Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + 4 * timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.done(main)) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for the given time of clock, letting background threads work. */
    public static void run(Main main, long ms) {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Taps a bottom-menu item: 0 News, 1 Markets, 2 My Stocks, 3 Stock Finder, 4 About. */
    public static void selectMenu(Main main, int item) {
        ((android.view.ViewGroup) main.findViewById(R.id.mainMenu)).getChildAt(item * 2).performClick();
        run(main, 1000);
    }

    /** The text of a TextView below the given view. */
    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** The view of the section or screen that the main flipper shows now. */
    public static View currentScreen(Main main) {
        return ((android.widget.ViewFlipper) main.findViewById(R.id.flipperPanel)).getCurrentView();
    }
}
