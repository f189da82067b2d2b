package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.views.news.NewsContainerView;
import com.torlelor.android.tablet.views.stocks.MyStocksContainerView;
import com.torlelor.android.tablet.views.stocks.MyStocksStore;
import com.torlelor.android.tablet.widget.ConfigDlg;
import com.torlelor.android.tablet.widget.WidgetBB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.provider.SiblingStocksProvider;

/** The home-screen widget as a home screen runs it: bind, configure, services, taps into the app. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        stubs.server.StandInServer.start();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // a widget view is read only once fully drawn
        if (DatabaseManager.getInstance().isOpen()) {
            DatabaseManager.getInstance().close(); // a DB of an earlier test
        }
    }

    @After
    public void tearDown() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
    }

    /** The home screen binds a new widget (no onUpdate: the provider has a configure screen) and opens ConfigDlg. */
    private ActivityController<ConfigDlg> addWidget(int id) {
        widgets.bindAppWidgetId(id, new ComponentName(app, WidgetBB.class));
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(ConfigDlg.class, i).setup();
    }

    private void pick(ActivityController<ConfigDlg> dlg, int position) {
        shadowOf((ListView) dlg.get().findViewById(R.id.list)).performItemClick(position);
        dlg.pause().stop().destroy();
    }

    /** Delivers broadcasts and runs the services the app started, as the system would, until done or timeout. */
    private boolean runUntil(Callable<Boolean> done, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<Service> c = (Class<Service>) Class.forName(name);
                    services.put(name, Robolectric.buildService(c, i).create().get());
                }
                services.get(name).onStartCommand(i, 0, 1);
            }
            if (done.call()) {
                return true;
            }
        }
        return false;
    }

    private View view(int widgetId, int id) {
        View w = widgets.getViewFor(widgetId);
        return w == null ? null : w.findViewById(id);
    }

    private String text(int widgetId, int id) {
        View v = view(widgetId, id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private boolean shows(int widgetId, int panel) {
        View v = view(widgetId, panel);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** News, Edit, uncheck the category, Save: as a user changes the app's categories. */
    private static void uncheckAndSave(Main main, String title) {
        ViewFlipper pages = NewsTest.flipper(main);
        AppTestSupport.runUntil(main, m -> pages.isShown(), 20000);
        pages.getCurrentView().findViewById(R.id.btnHeaderRight).performClick();
        AppTestSupport.run(main, 1500);
        NewsTest.check((ListView) pages.getCurrentView().findViewById(R.id.list), title).performClick();
        pages.getCurrentView().findViewById(R.id.btnHeaderRight).performClick();
        AppTestSupport.run(main, 3000);
    }

    /** Whether the sparkline's white line has a pixel in the columns from..to-1. */
    private static boolean drawn(Bitmap b, int from, int to) {
        for (int x = from; x < to; x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == Color.WHITE) return true;
        return false;
    }

    private String styles() {
        return app.getSharedPreferences("BlpWidgetSettings", Context.MODE_PRIVATE).getString("WidgetStyles", "");
    }

    /** Taps a widget's button and waits until the field shows the expected text. */
    private boolean press(int widgetId, int button, int field, String expected) throws Exception {
        view(widgetId, button).performClick();
        return runUntil(() -> text(widgetId, field).equals(expected), 5000);
    }

    /** Taps the widget; the running app gets the tap's intent as the system delivers it. */
    private void openFrom(int widgetId, ActivityController<Main> c) {
        widgets.getViewFor(widgetId).performClick();
        c.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
    }

    @Test
    public void addWidgetStoresTheChosenStyleAndLeavingCancels() throws Exception {
        AppTestSupport.agreeEula();
        ActivityController<ConfigDlg> dlg = addWidget(21);
        ListView list = dlg.get().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("News", list.getAdapter().getItem(0));
        assertEquals("My Stocks", list.getAdapter().getItem(1));
        pick(dlg, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(dlg.get()).getResultCode());
        pick(addWidget(22), 0);

        ActivityController<ConfigDlg> left = addWidget(23);
        left.get().onBackPressed();
        left.pause();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
        assertTrue(left.get().isFinishing());

        assertTrue(runUntil(() -> shows(21, R.id.w_online) && shows(22, R.id.w_online), 20000));
        assertTrue(text(21, R.id.w_ticker).length() > 0);
        assertTrue(text(22, R.id.w_headline).length() > 0);
        assertTrue(("|" + styles() + "|").contains("|21|My Stocks|"));
        assertTrue(("|" + styles() + "|").contains("|22|News|"));
        assertTrue(!styles().contains("23"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the sparkline's pixels are drawn
    public void myStocksWidgetStepsThroughThePortfolioAndTapOpensMyStocks() throws Exception {
        AppTestSupport.agreeEula();
        Robolectric.setupContentProvider(SiblingStocksProvider.class, SiblingStocksProvider.AUTHORITY);
        ActivityController<Main> c = AppTestSupport.launchMain(); // kept for the widget's taps
        pick(addWidget(31), 1);
        assertTrue(runUntil(() -> shows(31, R.id.w_online), 20000));
        String first = text(31, R.id.w_ticker);
        assertTrue(Arrays.asList(SiblingStocksProvider.TICKERS).contains(first));
        for (int id : new int[] {R.id.w_current, R.id.w_high, R.id.w_low}) {
            assertTrue(text(31, id).matches("\\d+\\.\\d\\d"));
        }
        assertTrue(text(31, R.id.w_time).length() > 0);
        assertNotNull(((ImageView) view(31, R.id.w_chart)).getDrawable());
        Bitmap spark = ((BitmapDrawable) ((ImageView) view(31, R.id.w_chart)).getDrawable()).getBitmap();
        assertTrue(drawn(spark, 0, 30) && drawn(spark, 90, 100)); // the line runs across the whole sparkline

        assertTrue(runUntil(() -> !text(31, R.id.w_ticker).equals(first), 8000)); // by itself
        String second = text(31, R.id.w_ticker);
        assertTrue(press(31, R.id.w_prev, R.id.w_ticker, first));
        assertTrue(press(31, R.id.w_next, R.id.w_ticker, second));

        AppTestSupport.selectMenu(c.get(), 0);
        openFrom(31, c);
        AppTestSupport.run(c.get(), 1000);
        assertTrue(AppTestSupport.currentScreen(c.get()).getTag() instanceof MyStocksContainerView);
    }

    @Test
    public void newsWidgetPagesHeadlinesAndTapOpensTheStory() throws Exception {
        AppTestSupport.agreeEula();
        ActivityController<Main> c = AppTestSupport.launchMain(); // kept for the widget's taps
        pick(addWidget(41), 0);
        assertTrue(runUntil(() -> shows(41, R.id.w_online), 20000));
        assertEquals("Worldwide", text(41, R.id.w_category));
        assertTrue(text(41, R.id.w_timestamp).matches("(\\d+|1) (minute|hour)s? ago"));
        String first = text(41, R.id.w_headline);
        view(41, R.id.w_next).performClick();
        assertTrue(runUntil(() -> !text(41, R.id.w_headline).equals(first), 5000));
        String second = text(41, R.id.w_headline);
        assertTrue(press(41, R.id.w_prev, R.id.w_headline, first));
        assertTrue(press(41, R.id.w_next, R.id.w_headline, second));

        AppTestSupport.selectMenu(c.get(), 1);
        openFrom(41, c);
        NewsContainerView news = c.get().getNewsContainerPanel();
        WebView story = news.getNewsDetailView().getView().findViewById(R.id.webview);
        assertTrue(AppTestSupport.runUntil(c.get(), m -> shadowOf(story).getLastLoadDataWithBaseURL() != null
                && shadowOf(story).getLastLoadDataWithBaseURL().data.contains(second), 10000));
        c.pause().resume(); // the request is done: no jump back to the headlines
        AppTestSupport.run(c.get(), 1000);
        assertTrue(news.flipper.getCurrentView() == news.getNewsDetailView().getView());
    }

    @Test
    public void widgetsShowTheEulaUntilAgreedAndFollowTheAppsChanges() throws Exception {
        pick(addWidget(51), 1);
        pick(addWidget(52), 0);
        assertTrue(runUntil(() -> shows(51, R.id.w_EULA) && shows(52, R.id.w_EULA), 20000));

        Main main = AppTestSupport.startMain();
        main.findViewById(R.id.btnAgree).performClick();
        assertTrue(runUntil(() -> shows(51, R.id.w_online) && shows(52, R.id.w_online), 20000));
        assertEquals("GOOG:US", text(51, R.id.w_ticker)); // no sibling app: the default entry
        assertEquals("Worldwide", text(52, R.id.w_category));

        MyStocksStore.getInstance().addStock("BOLT:US", "Bolt Motors");
        assertTrue(runUntil(() -> text(51, R.id.w_ticker).equals("BOLT:US"), 15000));
        uncheckAndSave(main, "Worldwide");
        assertTrue(runUntil(() -> text(52, R.id.w_category).equals("Exclusive"), 15000));
        String top = text(52, R.id.w_headline);
        view(52, R.id.w_prev).performClick(); // one category: from its first headline PREV wraps to its last
        assertTrue(runUntil(() -> !text(52, R.id.w_headline).equals(top), 5000));
    }

    @Test
    public void firstRunImportsTheSiblingAppsPortfolio() {
        AppTestSupport.agreeEula();
        Robolectric.setupContentProvider(SiblingStocksProvider.class, SiblingStocksProvider.AUTHORITY);
        Main main = AppTestSupport.startMain();
        AppTestSupport.runUntil(main, m -> MyStocksStore.getInstance().getMyStocksList().length() > 0, 5000);
        assertEquals(String.join(",", SiblingStocksProvider.TICKERS), MyStocksStore.getInstance().getMyStocksList());
    }

    @Test
    public void emptyPortfolioShowsTheDefaultSecurity() throws Exception {
        AppTestSupport.agreeEula();
        Robolectric.setupContentProvider(SiblingStocksProvider.class, SiblingStocksProvider.AUTHORITY);
        AppTestSupport.startMain();
        MyStocksStore.getInstance().fullUpdateList(new ArrayList<MyStockItem>());
        pick(addWidget(61), 1);
        assertTrue(runUntil(() -> "GOOG:US".equals(text(61, R.id.w_ticker)), 20000));
    }
}
