/*
 * Checks the version check against a server that no longer supports the installed version, and
 * against a server that does not answer. Before each test the reported versionName is set to 0.4.
 * At launch, a dialog saying the version "is no longer supported" must appear; it cannot be
 * cancelled, and its Quit button finishes Main. With the server stopped, the About screen's check
 * button must show the "Unable to contact" dialog.
 */
package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The version check with an installed app older than the oldest version the server still
 * supports (a class of its own, since the app reads its version once per process), and with the
 * server down.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShellForcedUpdateTest {

    /**
     * Robolectric's mutable package info is changed before Main is created, so the app reads 0.4
     * as its installed version in both tests.
     */
    @Before
    public void installAnUnsupportedVersion() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.torlelor.android.tablet").versionName = "0.4";
    }

    @Test
    public void forcedUpdateAtStartOffersOnlyUpdateOrQuit() {
        Main main = ShellTest.launch().get();
        AlertDialog forced = ShellTest.awaitDialog(main, "is no longer supported");
        // Not cancelable means Back or an outside touch cannot dismiss it, which leaves Quit and
        // the positive button as the only ways out.
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals("Quit", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's handling is given 200 ms on the paused looper before isFinishing is read.
        AppTestSupport.run(main, 200);
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckWithTheServerDownSaysItCannotContactIt() {
        // The server is stopped before Main starts, and ShellTest.launch is not used here because
        // it starts the server again.
        stubs.server.StandInServer.stop();
        AppTestSupport.agreeEula();
        Main main = AppTestSupport.startMain();
        // Menu index 4 is About, as StartTest checks.
        AppTestSupport.selectMenu(main, 4);
        AppTestSupport.currentScreen(main).findViewById(R.id.btnCheckUpgrade).performClick();
        ShellTest.awaitDialog(main, "Unable to contact update service.");
    }
}
