/*
 * Checks the version check when the installed version, set to 0.9 before each test, is older than
 * the server's latest. The expected latestVersion and latestVersionUrl are read from
 * stubs/data/app.properties. The update helper clicks Update and expects a VIEW intent for that
 * URL and a finishing activity. The tests cover the offer from About and the automatic check on
 * resume, which runs at start and again only once a day has passed.
 */
package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.FileReader;
import java.time.Duration;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The version check with an installed app older than the server's latest version. The app reads
 * its version once per process, so these tests run in a class (a JVM) of their own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShellUpdateTest {
    /**
     * Holds latestVersion and latestVersionUrl. The offer text and the update URL are checked
     * against these values.
     */
    private final Properties server = new Properties();

    @Before
    public void installAnOlderVersion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.torlelor.android.tablet").versionName = "0.9";
        try (FileReader in = new FileReader("stubs/data/app.properties")) {
            server.load(in);
        }
    }

    /**
     * Update must open the latest version's URL and close the app. Both tests end through this
     * path.
     */
    private void update(Main main, AlertDialog offer) {
        assertEquals("Update", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.run(main, 200);
        Intent get = ShellTest.nextIntent();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals(server.getProperty("latestVersionUrl"), get.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckFromAboutOffersTheNewerVersion() {
        String offerText = "A new version " + server.getProperty("latestVersion") + " of";
        Main main = ShellTest.launch().get();
        // The check made at start shows the offer first. It is cancelled so the About check's own
        // dialog can be awaited.
        ShellTest.awaitDialog(main, offerText).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the check at start
        AppTestSupport.selectMenu(main, 4);
        AppTestSupport.currentScreen(main).findViewById(R.id.btnCheckUpgrade).performClick();
        AlertDialog offer = ShellTest.awaitDialog(main, offerText);
        assertEquals("Cancel", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        update(main, offer);
    }

    @Test
    public void checkOnResumeOffersTheNewerVersionAtStartThenOnceADay() {
        String offerText = "A new version " + server.getProperty("latestVersion") + " of";
        ActivityController<Main> c = ShellTest.launch();
        Main main = c.get();
        AlertDialog offer = ShellTest.awaitDialog(main, offerText);
        // The offer made on resume cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(offer).isCancelable());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.run(main, 200);
        assertFalse(offer.isShowing());

        c.pause().resume(); // within 24 hours: no new check
        AppTestSupport.run(main, 3000);
        // The latest dialog is still the dismissed one, which shows that no second check raised a
        // new offer.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

        // Moving the last check back by 25 hours puts it more than a day in the past, so the next
        // resume checks again.
        main.lastVersionCheck -= Duration.ofHours(25).toMillis(); // a day later: the app reads the wall clock
        c.pause().resume();
        update(main, ShellTest.awaitDialog(main, offerText));
    }
}
