/*
 * Covers the parts around the sections: the About screen and its buttons, the update check,
 * crash-log capture and the offer to send it at the next start, the banner ad, analytics events,
 * and key navigation including a turn to portrait. The static helpers are shared with
 * ShellUpdateTest and ShellForcedUpdateTest. launch brings up Main with the server running,
 * awaitDialog pumps the looper until a matching dialog shows, event searches the recorded
 * analytics maps, and frames draws the window so animations advance. Each test launches Main first
 * and drives it through these helpers.
 */
package com.torlelor.android.tablet;

import static com.torlelor.android.tablet.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.admarvel.android.ads.AdMarvelView;
import com.flurry.android.FlurryAgent;
import com.torlelor.android.tablet.admarvel.AdMarvelSiteId;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergContainerView;
import com.torlelor.android.tablet.views.markets.MarketsContainerView;
import com.torlelor.android.tablet.views.stocks.StocksFinderContainerView;

/** The shell around the sections: About, version check, crash log, banner ad, metrics, keys. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShellTest {

    /** Starts the app with the EULA agreed and the stand-in server up, keeping its controller. */
    static ActivityController<Main> launch() {
        // The server is started before Main so that the version check run at start gets an answer.
        stubs.server.StandInServer.start();
        AppTestSupport.agreeEula();
        // The app reopens the last used section: Markets, whose banner ad these tests watch.
        RuntimeEnvironment.getApplication().getSharedPreferences(BloombergHelper.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString("STICKYMENU", "1").commit();
        // The controller is returned instead of the activity so callers can drive lifecycle steps
        // and configuration changes.
        return AppTestSupport.launchMain();
    }

    /**
     * Robolectric removes the intent it returns from its queue and gives null when none is left,
     * so an assertNull here means no activity was started since the last call.
     */
    static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for a shown dialog whose message contains the text. */
    static AlertDialog awaitDialog(Main main, String text) {
        // The predicate re-reads the latest dialog on every pass, because a later dialog replaces
        // an earlier one, and the wait is limited to 20000. String.valueOf turns a missing message
        // into "null", so contains is never called on null.
        AppTestSupport.runUntil(main, m -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        }, 20000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The check is repeated after the wait so a timeout fails with the message that was
        // actually showing.
        assertTrue(String.valueOf(shadowOf(d).getMessage()), d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text));
        return d;
    }

    /**
     * The event name is stored under the empty-string key, so event("PageView", "PageType",
     * "Markets") matches a map holding ""="PageView" and "PageType"="Markets". It returns the
     * first match in recorded order, or null if nothing matches.
     */
    static Map<String, String> event(String name, String key, String value) {
        // The list's monitor is held during the scan, which matches any writer that synchronizes
        // on the same list.
        synchronized (FlurryAgent.events) {
            for (Map<String, String> e : FlurryAgent.events) {
                if (name.equals(e.get("")) && value.equals(e.get(key))) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * With no active network info the app sees no connection, and this lasts for the rest of the
     * test.
     */
    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lays out and draws the screen frame by frame, so view animations (the ad's fade) run. */
    static void frames(Main main, long ms) {
        View root = main.getWindow().getDecorView();
        int w = main.getResources().getDisplayMetrics().widthPixels;
        int h = main.getResources().getDisplayMetrics().heightPixels;
        // The bitmap has the display's full size, so the whole decor view is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        // There is one pass per 100 ms: frames(main, 1000) runs 10 measure, layout, draw and run
        // cycles.
        for (long t = 0; t < ms; t += 100) {
            // The view is measured and laid out again on every pass, so views shown or resized
            // since the previous frame are drawn at their new bounds.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            root.draw(canvas);
            AppTestSupport.run(main, 100);
        }
    }

    /** How the ad events name the view that shows the ad: the active pane, L for landscape. */
    static String adHost(Main main) {
        // The current screen's tag is its container view. The "L" is fixed, so this name is only
        // right in landscape, which is where these tests call it.
        return ((BloombergContainerView) AppTestSupport.currentScreen(main).getTag()).getActiveViewName() + "L";
    }

    static void key(Main main, int code) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // 500 ms lets the key's handling finish before the test looks at the screen.
        AppTestSupport.run(main, 500);
    }

    @Test
    public void aboutShowsVersionAndCopyrightAndItsButtonsWork() {
        Main main = launch().get();
        AppTestSupport.selectMenu(main, 4);
        View about = AppTestSupport.currentScreen(main);
        // The expected strings are built from the app's own version, so this test does not depend
        // on which version is installed.
        String version = BloombergHelper.getInstance().getVersion();
        assertEquals("Version " + version, text(about, R.id.version));
        assertTrue(text(about, R.id.copyright).contains("" + Calendar.getInstance().get(Calendar.YEAR)));

        about.findViewById(R.id.btnQuestionsOrFeedback).performClick();
        // Feedback sends a chooser that wraps the actual ACTION_SEND intent, so the mail is read
        // from EXTRA_INTENT.
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback Tablet (" + version + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.btnBloombergCom).performClick();
        Intent web = nextIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http", web.getData().getScheme());

        about.findViewById(R.id.btnTermsAndConditions).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.eula), shadowOf(terms).getTitle().toString());
        assertEquals(main.getText(R.string.eula_info).toString(), shadowOf(terms).getMessage().toString());
        // The terms dialog is dismissed so it does not stay open over the later steps.
        terms.dismiss();

        CheckBox box = (CheckBox) about.findViewById(R.id.newsCheckbox);
        assertTrue(box.isChecked());
        // Unticking takes effect at once. The relaunch below then shows that the choice is kept
        // across activity instances.
        box.performClick();
        assertFalse(main.shouldPreloadStories());
        main.finish();
        main = launch().get();
        assertFalse(main.shouldPreloadStories());
        AppTestSupport.selectMenu(main, 4);
        assertFalse(((CheckBox) AppTestSupport.currentScreen(main).findViewById(R.id.newsCheckbox)).isChecked());
    }

    @Test
    public void updateCheckFromAboutSaysLatestOrUnreachable() {
        Main main = launch().get();
        AppTestSupport.selectMenu(main, 4);
        View check = AppTestSupport.currentScreen(main).findViewById(R.id.btnCheckUpgrade);
        check.performClick();
        // The installed version is not changed here, so the server reports it as the latest.
        AlertDialog latest = awaitDialog(main, "You are running the latest version.");
        latest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.run(main, 200);
        assertFalse(latest.isShowing());

        // The same button is clicked again, now with no network, so the second dialog must come
        // from losing the connection.
        offline();
        check.performClick();
        awaitDialog(main, "Unable to contact update service.");
        // When the service cannot be reached, no update page is opened.
        assertNull(nextIntent());
    }

    @Test
    public void crashIsLoggedPassedOnAndOfferedAtNextStart() throws Exception {
        ConsumerTabletApplication app = (ConsumerTabletApplication) RuntimeEnvironment.getApplication();
        // The JVM-wide handler is saved and restored in finally, so later tests in the same JVM
        // get back the handler they had.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        try {
            // The recording handler is installed before onCreate, so the handler the app installs
            // has it to pass exceptions on to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
            app.onCreate(); // as at process start: the app puts itself before the default handler
            // The crash runs twice: round 0 accepts the offer to send the log and round 1 declines
            // it.
            for (int run = 0; run < 2; run++) {
                Thread crash = new Thread(() -> {
                    throw new IllegalStateException("crash 1234");
                });
                crash.start();
                // join returns only after the thread's uncaught exception has gone through both
                // handlers, so passedOn is set when it is read.
                crash.join();
                assertEquals("crash 1234", passedOn[0].getMessage());

                Main main = launch().get();
                Dialog dlg = ShadowDialog.getLatestDialog();
                assertTrue(dlg.isShowing());
                ListView choices = (ListView) dlg.findViewById(R.id.choice_list);
                assertEquals(main.getString(R.string.yes), choices.getAdapter().getItem(0));
                assertEquals(main.getString(R.string.no), choices.getAdapter().getItem(1));
                choices.performItemClick(null, run, run); // Yes, then No
                // Yes starts a chooser with the crash mail inside it, and No starts nothing.
                Intent sent = nextIntent();
                if (run == 0) {
                    Intent mail = sent.getParcelableExtra(Intent.EXTRA_INTENT);
                    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: crash 1234"));
                    assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.email_crash_log_subject)));
                } else {
                    assertNull(sent);
                }
                assertFalse(dlg.isShowing());
                // The log file is deleted after either answer. Because of that, the offer in round
                // 1 can only come from the second crash.
                assertFalse(app.getFileStreamPath(Constants.STACK_TRACE_LOG_FILE).exists());
                main.finish();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void bannerAdFadesInAboveTheMenuAndIsDismissed() {
        Main main = launch().get();
        AdMarvelView ad = (AdMarvelView) main.findViewById(R.id.mainAd);
        // One second of drawn frames lets the ad load and its fade-in run.
        frames(main, 1000);
        // The server's config names no Markets slot, so the built-in tablet id is asked for.
        assertEquals(AdMarvelSiteId.MARKETS_TABLET_L.siteId, ad.lastSiteId);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        // The ad's bottom edge must not go below the top of the menu.
        assertTrue(ad.getBottom() <= main.findViewById(R.id.mainMenu).getTop());
        View dismiss = main.findViewById(R.id.btn_dismiss_ads);
        assertEquals(View.VISIBLE, dismiss.getVisibility());

        dismiss.performClick();
        // INVISIBLE rather than GONE means the ad and its button keep their place in the layout.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals(View.INVISIBLE, dismiss.getVisibility());
        assertNotNull(event("Ads", "DismissAds", adHost(main)));
    }

    @Test
    public void usageMetricsReachTheAnalytics() {
        // The event list is cleared first, so every match below comes from this launch.
        FlurryAgent.events.clear();
        ActivityController<Main> c = launch();
        Main main = c.get();
        // "No" marks a cold launch. The resume at the end must log "Yes", and event tells the two
        // apart by value.
        Map<String, String> start = event("StartMode", "ReturningFromSuspension", "No");
        assertEquals(BloombergHelper.getInstance().getVersion(), start.get("Version"));
        assertNotNull(event("PageView", "PageType", "Markets"));
        // The ad needs drawn frames before its first child can be clicked.
        frames(main, 1000);
        AdMarvelView ad = (AdMarvelView) main.findViewById(R.id.mainAd);
        ad.getChildAt(0).performClick();
        assertNotNull(event("Ads", "OpenAds", adHost(main)));

        AppTestSupport.selectMenu(main, 4);
        assertNotNull(event("PageView", "PageType", "About"));
        assertNotNull(event("About", "About", "Orientation-L"));
        AppTestSupport.currentScreen(main).findViewById(R.id.btnBloombergCom).performClick();
        assertNotNull(event("About", "Action", "WebSite"));

        // A full stop and restart is needed. That is the path whose resume logs a return from
        // suspension.
        c.pause().stop().restart().start().resume();
        assertNotNull(event("StartMode", "ReturningFromSuspension", "Yes"));
    }

    @Test
    public void keysMoveThroughTheAppAndTurningRelaysIt() {
        ActivityController<Main> c = launch();
        Main main = c.get();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.mainMenu);
        menu.requestFocus();
        assertTrue(menu.isFocused());
        // Focus starts on the menu, so the keys below act on its items.
        key(main, KeyEvent.KEYCODE_ENTER); // before any arrow: stays on the current section
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof MarketsContainerView);
        for (int i = 0; i < 3; i++) {
            key(main, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        key(main, KeyEvent.KEYCODE_DPAD_UP); // back to the section shown
        for (int i = 0; i < 6; i++) {
            key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // The center key opens the item the arrows reached, and the assert pins that item to
        // About.
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof AboutView);
        // Back from About returns to the section that was open before it.
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof MarketsContainerView);

        // The old first item is kept so the rotation can be shown to rebuild the menu's views
        // instead of reusing them.
        View oldItem = menu.getChildAt(0);
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-mdpi");
        // Setting the qualifiers alone does not notify the activity. The configuration change
        // delivers the new portrait configuration to it.
        c.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        AppTestSupport.run(main, 500);
        assertTrue(BloombergHelper.getInstance().isPortraitMode());
        assertTrue(menu.getChildAt(0) != oldItem);
        assertEquals(9, menu.getChildCount());
        AdMarvelView ad = (AdMarvelView) main.findViewById(R.id.mainAd);
        // After the turn, the ad is requested again with the portrait Markets site id.
        assertEquals(AdMarvelSiteId.MARKETS_TABLET_P.siteId, ad.lastSiteId);

        key(main, KeyEvent.KEYCODE_SEARCH);
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof StocksFinderContainerView);
        assertFalse(main.isFinishing());
        key(main, KeyEvent.KEYCODE_BACK);
        // Back from the stock finder finishes the activity, unlike Back from About above, which
        // returned to Markets.
        assertTrue(main.isFinishing());
    }

    @Test
    public void feedbackWithoutNetworkOnlySaysSo() {
        Main main = launch().get();
        AppTestSupport.selectMenu(main, 4);
        // Clearing after launch leaves only events from the click onward, so the null check at the
        // end concerns this click alone.
        FlurryAgent.events.clear();
        offline();
        AppTestSupport.currentScreen(main).findViewById(R.id.btnQuestionsOrFeedback).performClick();
        awaitDialog(main, "No network connection.");
        // Without a network, no mail chooser is started and no Feedback event is logged; only the
        // dialog appears.
        assertNull(nextIntent());
        assertNull(event("About", "Action", "Feedback"));
    }
}
