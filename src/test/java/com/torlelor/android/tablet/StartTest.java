/*
 * Checks the first steps of the app. With no saved EULA answer it shows the EULA and hides the
 * menu. Agreeing stores "agree" and shows a splash, then a menu of 9 items opened on News.
 * Disagreeing stores an empty answer and finishes the activity. The menu opens each section, and
 * the last section used is reopened at the next start. The setting helper reads those stored
 * values straight from the app's preferences.
 */
package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.markets.MarketsContainerView;
import com.torlelor.android.tablet.views.news.NewsContainerView;
import com.torlelor.android.tablet.views.stocks.MyStocksContainerView;
import com.torlelor.android.tablet.views.stocks.StocksFinderContainerView;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartTest {

    /**
     * Returns the raw stored string, or null if the key was never written.
     */
    private static String setting(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(BloombergHelper.SETTINGS, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * This test overrides the class's screen size with a smaller landscape one.
     */
    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void coldStartShowsEula() {
        // The EULA is not agreed first, so this is the app's first-ever start.
        Main main = AppTestSupport.startMain();
        assertTrue(main.findViewById(R.id.eula).isShown());
        assertTrue(main.findViewById(R.id.btnAgree).isShown());
        assertTrue(main.findViewById(R.id.btnDisagree).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.mainMenu).getVisibility());
    }

    @Test
    public void agreeShowsSplashThenMenuAndNews() {
        Main main = AppTestSupport.startMain();
        main.findViewById(R.id.btnAgree).performClick();
        assertEquals("agree", setting(Main.EULA_KEY));
        assertEquals(View.GONE, main.findViewById(R.id.eula).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash).getVisibility());

        // After 4000 ms the splash has ended and the menu is shown.
        AppTestSupport.run(main, 4000);
        assertEquals(View.GONE, main.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainMenu).getVisibility());
        assertEquals(9, ((ViewGroup) main.findViewById(R.id.mainMenu)).getChildCount());
        // With no section saved, News opens first.
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof NewsContainerView);
    }

    @Test
    public void menuOpensEachSectionAndTheLastOneComesBack() {
        AppTestSupport.agreeEula();
        Main main = AppTestSupport.startMain();
        Class<?>[] sections = { NewsContainerView.class, MarketsContainerView.class,
                MyStocksContainerView.class, StocksFinderContainerView.class };
        // The sections are visited from last to first, so every selection, News included, replaces
        // a screen of another kind and proves the switch.
        for (int i = sections.length - 1; i >= 0; i--) {
            AppTestSupport.selectMenu(main, i);
            assertTrue(sections[i].isInstance(AppTestSupport.currentScreen(main).getTag()));
        }
        AppTestSupport.selectMenu(main, 4);
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof AboutView);

        // Markets is chosen last, so the new Main must reopen Markets rather than News or About.
        AppTestSupport.selectMenu(main, 1);
        main.finish();
        main = AppTestSupport.startMain();
        assertTrue(AppTestSupport.currentScreen(main).getTag() instanceof MarketsContainerView);
    }

    @Test
    public void disagreeClearsTheSettingAndCloses() {
        Main main = AppTestSupport.startMain();
        main.findViewById(R.id.btnDisagree).performClick();
        AppTestSupport.run(main, 200);
        // Disagreeing writes an empty answer instead of removing the key, which would make setting
        // return null.
        assertEquals("", setting(Main.EULA_KEY));
        assertTrue(main.isFinishing());
    }
}
