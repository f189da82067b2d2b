/*
 * Drives the tablet app's stocks sections end to end under Robolectric with a paused main looper.
 * Each test starts Main against StandInServer, sometimes seeding My Stocks through MyStocksStore,
 * then moves around with menu selections, clicks and key events. It asserts on the views shown and
 * on the stores behind them. The helpers share one pattern: top takes the screen on top of the
 * current section's flipper, and find walks it for a shown TextView by id and text. until, or
 * AppTestSupport.run, then advances the looper so queued work and server replies land before the
 * next assertion. Several tests restart Main to prove that settings and edits were saved.
 */
package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.entities.ChartDataPoint;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.news.NewsDetailsView;
import com.torlelor.android.tablet.views.stocks.MyStocksStore;
import com.torlelor.android.tablet.views.stocks.StocksDetailsView;
import com.torlelor.android.tablet.views.stocks.StocksFinderContainerView;

/** My Stocks, the security detail screen and Stock Finder, from the app's start with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = StocksTest.RealFlipper.class)
public class StocksTest {
    /**
     * Robolectric's own ViewAnimator shadow switches children without the slide animations, whose
     * listeners activate a pushed screen; this shadow leaves the platform's ViewAnimator as it is.
     */
    @Implements(ViewAnimator.class)
    public static class RealFlipper extends ShadowViewGroup {
    }

    /**
     * Qualifier sets that single tests use in place of the class-wide landscape one: the portrait
     * form of that size, and the portrait and landscape forms of the smaller size.
     */
    private static final String TEN_PORT = "w800dp-h1280dp-port-mdpi", SEVEN_PORT = "w600dp-h1024dp-port-mdpi",
            SEVEN_LAND = "w1024dp-h600dp-land-mdpi";

    /**
     * portfolio is read as flat triples of ticker String, position Double and price Double, so its
     * length must be a multiple of three. The numbers must be boxed Doubles: writing 0 instead of
     * 0.0 boxes an Integer and the cast fails. For example ("ACME:US", 12.3, 150.5) gives one item
     * named ACME:US with position 12.3 bought at 150.5.
     */
    private static Main start(Object... portfolio) {
        // Done before the server and Main start, so the new Main gets a fresh instance rather than
        // one left by an earlier test.
        SparklineChartDownloadManager.shutdownInstance(); // as Main.onDestroy: its thread and counts are static
        stubs.server.StandInServer.start();
        AppTestSupport.agreeEula();
        Main m = AppTestSupport.startMain();
        if (portfolio.length > 0) {
            ArrayList<MyStockItem> items = new ArrayList<MyStockItem>();
            for (int i = 0; i < portfolio.length; i += 3) {
                MyStockItem it = new MyStockItem();
                it.ticker((String) portfolio[i]);
                it.name(it.ticker());
                it.position((Double) portfolio[i + 1]);
                it.price((Double) portfolio[i + 2]);
                items.add(it);
            }
            // fullUpdateList replaces the whole stored list. With no arguments this step is
            // skipped, so a restart through start() keeps what earlier steps saved, which the
            // persistence checks depend on.
            MyStocksStore.getInstance().fullUpdateList(items);
        }
        return m;
    }

    /**
     * Fails the test unless the condition comes true within the 20000 limit handed to runUntil;
     * the condition is checked against the running app, not once.
     */
    private static void until(Main m, AppTestSupport.Condition c) {
        assertTrue(AppTestSupport.runUntil(m, c, 20000));
    }

    /** The screen on top of the current section's own flipper. */
    private static View top(Main m) {
        // Relies on the current section's screen holding a ViewFlipper with id flipper.
        // getCurrentView is the screen last pushed, so after a click that opens a detail view this
        // returns the new one.
        return ((ViewFlipper) AppTestSupport.currentScreen(m).findViewById(R.id.flipper)).getCurrentView();
    }

    /**
     * Gives null for a missing id, and also for a view that is not a TextView or is not shown.
     * Text assertions therefore check visibility as well: a hidden label reads as null, not as its
     * stale text.
     */
    private static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    /** Asserts the shown texts, given as pairs of view id and text. */
    private static void texts(View v, Object... idText) {
        // idText must alternate Integer ids and expected Strings; an odd length throws
        // ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < idText.length; i += 2) assertEquals(idText[i + 1], text(v, (Integer) idText[i]));
    }

    /** The shown view with this id and text below root, or null. */
    private static View find(View root, int id, String text) {
        // Searches depth first with children in order, so the first match in layout order wins.
        // isShown checks every ancestor, so views inside a hidden subtree are searched but never
        // match.
        if (root.getId() == id && root instanceof TextView && root.isShown()
                && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static void tap(Main m, View v) {
        // performClick calls the click listener directly with no touch events. The 1000 run
        // afterwards lets the looper process what the click posted, such as screen switches and
        // their animations.
        v.performClick();
        AppTestSupport.run(m, 1000);
    }

    /** The row (parent of the view with this id and text) once it is shown. */
    private static View row(final Main m, final int id, final String text) {
        // Waits on a fresh top(main) on each pass, because the screen on top can change while
        // waiting. It then repeats the search for the result instead of keeping a view from the
        // lambda.
        until(m, main -> find(top(main), id, text) != null);
        return (View) find(top(m), id, text).getParent();
    }

    static void back(Main m) {
        // Sends only ACTION_DOWN, straight to Main.onKeyDown rather than through dispatchKeyEvent,
        // so Back must be handled on key-down.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.run(m, 1000);
    }

    /** Taps a tab of the detail screen; returns the screen. */
    private static View tab(Main m, int i) {
        // Takes the children of the bar's first child at even indices only, so tab i is child 2*i;
        // for example, tab 2 is child 4.
        tap(m, ((ViewGroup) ((ViewGroup) top(m).findViewById(R.id.feature_bar_panel)).getChildAt(0)).getChildAt(2 * i));
        return top(m);
    }

    private static void type(Main m, String s) {
        ((EditText) top(m).findViewById(R.id.editText)).setText(s);
        AppTestSupport.run(m, 1500);
    }

    /** Starts the app, finds the ticker in Stock Finder and opens its detail screen. */
    private static Main openFromFinder(String query, String ticker, Object... portfolio) {
        Main m = start(portfolio);
        // Menu index 3 is the Stock Finder section and index 2 is My Stocks, as every test here
        // uses them.
        AppTestSupport.selectMenu(m, 3);
        type(m, query);
        // Finder results show the ticker in col1; the row, the parent of that text, is what takes
        // the click that opens the detail screen.
        tap(m, row(m, R.id.col1, ticker));
        // Screens carry their controller object as the view tag, which is how these tests tell a
        // detail screen from the others.
        assertTrue(top(m).getTag() instanceof StocksDetailsView);
        return m;
    }

    @Test
    @Config(qualifiers = TEN_PORT)
    public void myStocksRowsShowQuotesAndTheModeIsKept() {
        Main m = start("ACME:US", 12.3, 150.5, "GOOG:US", 0.0, 0.0);
        AppTestSupport.selectMenu(m, 2);
        View acme = row(m, R.id.ticker, "ACME:US");
        until(m, main -> "187.22".equals(text(acme, R.id.last)));
        // Value is position times last price: 12.3 x 187.22 = 2302.806, shown as 2.303K. P/L is
        // (187.22 - 150.5) x 12.3 = 36.72 x 12.3 = 451.656.
        texts(acme, R.id.netchng, "+0.19", R.id.pctchng, "+0.10%", R.id.position, "12.3", R.id.bought_at, "150.5",
                R.id.value, "2.303K", R.id.pl, "451.656");
        // GOOG:US was seeded with position 0 and price 0, and its value column shows a dash rather
        // than 0.
        assertEquals("-", text(row(m, R.id.ticker, "GOOG:US"), R.id.value));

        // btnHeaderRight2 switches the display mode. In the list mode each row shows markets_col2
        // and the header table_hdr_list appears.
        tap(m, top(m).findViewById(R.id.btnHeaderRight2));
        until(m, main -> text(row(main, R.id.ticker, "ACME:US"), R.id.markets_col2) != null);
        assertTrue(top(m).findViewById(R.id.table_hdr_list).isShown());
        // The mode is saved as the setting MyStksMd, here L after the switch. The restart below
        // without a portfolio checks that the list header comes back from that saved setting.
        assertEquals("L", BloombergHelper.getInstance().getSettings("MyStksMd"));
        m.finish();
        m = start();
        until(m, main -> top(main).findViewById(R.id.table_hdr_list).isShown());
    }

    @Test
    @Config(qualifiers = SEVEN_LAND)
    public void editChangesMovesDeletesAddsAndSaves() {
        new Instrumentation().setInTouchMode(true); // a finger on the screen
        Main m = start("ACME:US", 0.0, 1.0, "BOLT:US", 2.0, 2.0, "CRAN:US", 3.0, 3.0);
        AppTestSupport.selectMenu(m, 2);
        row(m, R.id.ticker, "ACME:US");
        // At this landscape size the read-only list uses the landscape table header.
        assertTrue(top(m).findViewById(R.id.table_hdr_landscape).isShown());
        // Taken before edit mode starts and used again later, so the same header view must serve
        // the whole edit session and the ones after it.
        View hdrEdit = top(m).findViewById(R.id.headerMyStocksEdit);
        // btnHeaderRight inside headerMyStocks enters edit mode, whose rows use the
        // mystock_edit_row ids.
        tap(m, top(m).findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderRight));
        EditText pos = (EditText) row(m, R.id.mystock_edit_row_ticker, "BOLT:US").findViewById(R.id.mystock_edit_row_position);
        EditText price = (EditText) ((View) pos.getParent()).findViewById(R.id.mystock_edit_row_price);
        pos.requestFocus(); // the second row's position; the first row's shows 0
        pos.setText("7");
        assertTrue(settles()); // the list lays itself out around the edited row once
        price.requestFocus();
        price.setText("99.5");
        // Focus leaves the price field before the move, so 99.5 has been typed and left, as a user
        // would, before the rows change.
        pos.requestFocus();
        // Moving BOLT:US up and then deleting CRAN:US leaves the order BOLT:US, ACME:US before the
        // add.
        tap(m, row(m, R.id.mystock_edit_row_ticker, "BOLT:US").findViewById(R.id.btn_my_stock_row_move_up));
        tap(m, row(m, R.id.mystock_edit_row_ticker, "CRAN:US").findViewById(R.id.btn_my_stock_row_delete));
        // The edit header's btnHeaderLeft opens the finder. DUNE:US picked there comes back as a
        // new edit row.
        tap(m, hdrEdit.findViewById(R.id.btnHeaderLeft));
        type(m, "DUNE");
        tap(m, row(m, R.id.col1, "DUNE:US"));
        row(m, R.id.mystock_edit_row_ticker, "DUNE:US");
        // The edit header's btnHeaderRight saves. The 2000 run lets the save finish before Main is
        // finished.
        tap(m, hdrEdit.findViewById(R.id.btnHeaderRight));
        AppTestSupport.run(m, 2000);

        m.finish();
        // The fresh Main reads the saved list, so the order and values asserted next come from
        // storage, not from the edit screen.
        m = start();
        AppTestSupport.selectMenu(m, 2);
        row(m, R.id.ticker, "DUNE:US");
        ArrayList<MyStockItem> l = MyStocksStore.getInstance().getList(false);
        // BOLT:US is moved above ACME:US, CRAN:US is deleted and DUNE:US is appended. BOLT:US
        // keeps the 7 and 99.5 typed into its row.
        assertEquals("[BOLT:US, ACME:US, DUNE:US]", tickers(l));
        assertEquals(7.0, l.get(0).position(), 0);
        assertEquals(99.5, l.get(0).price(), 0);

        tap(m, top(m).findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderRight));
        tap(m, row(m, R.id.mystock_edit_row_ticker, "DUNE:US").findViewById(R.id.btn_my_stock_row_delete));
        // Back leaves edit mode without saving, so the deletion of DUNE:US is dropped and the
        // stored list stays as it was.
        back(m);
        assertTrue(top(m).findViewById(R.id.panelMyStocks).isShown());
        assertEquals("[BOLT:US, ACME:US, DUNE:US]", tickers(MyStocksStore.getInstance().getList(false)));

        View edit = top(m).findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderRight);
        tap(m, edit);
        pos = (EditText) row(m, R.id.mystock_edit_row_ticker, "ACME:US").findViewById(R.id.mystock_edit_row_position);
        pos.requestFocus();
        pos.setText("5"); // still in the field when Back cancels the edit
        back(m);
        // Entering edit mode again and saving straight away must store the list as it was before
        // the cancelled edit. ACME:US at index 1 therefore keeps position 0, not the 5 left in its
        // field.
        tap(m, edit);
        tap(m, top(m).findViewById(R.id.headerMyStocksEdit).findViewById(R.id.btnHeaderRight));
        AppTestSupport.run(m, 2000);
        assertEquals(0.0, MyStocksStore.getInstance().getList(false).get(1).position(), 0);
    }

    @Test
    @Config(qualifiers = SEVEN_LAND)
    public void aPositionTypedIntoARowThatScrollsAwayIsSaved() {
        new Instrumentation().setInTouchMode(true);
        // Twenty holdings, TA:US to TT:US, each with position 1 + i and price 1. That is enough
        // rows that the edit list has to scroll.
        Object[] portfolio = new Object[60];
        for (int i = 0; i < 20; i++) {
            portfolio[3 * i] = "T" + (char) ('A' + i) + ":US";
            portfolio[3 * i + 1] = 1.0 + i;
            portfolio[3 * i + 2] = 1.0;
        }
        Main m = start(portfolio);
        AppTestSupport.selectMenu(m, 2);
        row(m, R.id.ticker, "TA:US");
        tap(m, top(m).findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderRight));
        // TB:US is the second row, stored with position 2, which the test overwrites with 77 while
        // the field has focus.
        EditText pos = (EditText) row(m, R.id.mystock_edit_row_ticker, "TB:US").findViewById(R.id.mystock_edit_row_position);
        pos.requestFocus();
        pos.setText("77");
        android.widget.ListView list = (android.widget.ListView) top(m).findViewById(R.id.listEdit);
        // Twenty scrolls of 100 pixels each, with the looper run between them, take TB:US's row
        // off screen before saving, so the list may reuse that row's view for another stock.
        for (int k = 0; k < 20; k++) {
            list.scrollListBy(100);
            AppTestSupport.run(m, 100);
        }
        tap(m, top(m).findViewById(R.id.headerMyStocksEdit).findViewById(R.id.btnHeaderRight));
        AppTestSupport.run(m, 2000);
        // Index 1 is TB:US; the 77 typed there must be saved even though its row left the screen.
        assertEquals(77.0, MyStocksStore.getInstance().getList(false).get(1).position(), 0);
    }

    /** Runs what the screen has queued; false when it keeps queuing more, as a layout that never settles does. */
    private static boolean settles() {
        // Steps the paused main looper one task at a time. The cap of 1000 tasks turns a layout
        // that keeps posting new work into a false result instead of an endless loop.
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
        return looper.isIdle();
    }

    private static String tickers(ArrayList<MyStockItem> l) {
        // Builds a string such as [BOLT:US, ACME:US] with ArrayList.toString, so assertions
        // compare order as well as members.
        ArrayList<String> t = new ArrayList<String>();
        for (MyStockItem i : l) t.add(i.ticker());
        return t.toString();
    }

    @Test
    public void detailShowsTheInfoPanelAndMovesUpAndDown() {
        Main m = start("ACME:US", 0.0, 0.0, "GOOG:US", 0.0, 0.0);
        AppTestSupport.selectMenu(m, 2);
        tap(m, row(m, R.id.ticker, "ACME:US"));
        View d = top(m);
        assertTrue(d.getTag() instanceof StocksDetailsView);
        until(m, main -> "187.22".equals(text(d, R.id.last)));
        // The tab strip is the first child of feature_bar_panel, the same view tab() clicks into.
        ViewGroup bar = (ViewGroup) ((ViewGroup) d.findViewById(R.id.feature_bar_panel)).getChildAt(0);
        assertEquals(0, bar.getChildAt(0).getLeft()); // the tabs fill the bar from its own edge
        assertEquals(bar.getWidth(), bar.getChildAt(bar.getChildCount() - 1).getRight());
        // The header title names the section the detail screen was opened from, here My Stocks.
        texts(d, R.id.headerTitle, "My Stocks", R.id.name, "Acme Widgets Inc", R.id.type, "Machinery  New York  USD",
                R.id.today_high, "190.08", R.id.year_high, "240.00", R.id.year_pe, "34.48", R.id.year_mkt_cap, "32.9B");
        // btnHeaderLeft2 steps to the next holding in the My Stocks order, ACME:US to GOOG:US, and
        // btnHeaderLeft steps back. The same detail view d is refilled each time, which is why the
        // waits read from d.
        tap(m, d.findViewById(R.id.btnHeaderLeft2));
        until(m, main -> "46.33".equals(text(d, R.id.last)) && "GOOG:US".equals(text(d, R.id.ticker)));
        tap(m, d.findViewById(R.id.btnHeaderLeft));
        until(m, main -> "187.22".equals(text(d, R.id.last)));
    }

    @Test
    @Config(qualifiers = SEVEN_PORT)
    public void chartTabDrawsFivePeriodsAndSwitches() {
        Main m = openFromFinder("Acme", "ACME:US");
        View d = top(m);
        // The chart tab opens on the 5 Year period, the fifth pagination dot. A non-empty high
        // value shows that the series has been drawn.
        until(m, main -> "5 Year".equals(text(d, R.id.my_stocks_big_chart_legend_period))
                && !text(d, R.id.my_stocks_big_chart_legend_high_value).isEmpty());
        // Pagination dots carry their drawable id as the tag, which is how the full dot is found.
        assertEquals(Integer.valueOf(R.drawable.paginationdot_full), d.findViewById(R.id.paginationdot4).getTag());
        double lowestVolume = Double.MAX_VALUE; // the volume pane is scaled from the lowest volume, not the first price
        // Index 4 of getChartData is the period shown as 5 Year, the same position as
        // paginationdot4, and the first result holds ACME:US's points.
        for (ChartDataPoint p : BloombergManager.getInstance().getChartData("ACME:US", 4).get(0).chartData) lowestVolume = Math.min(lowestVolume, p.volume);
        // getMinMax(false) is read as the volume pane's range, with the minimum as its first
        // entry. The 0.5 tolerance allows for rounding in the chart's scale.
        assertEquals(lowestVolume, ((ChartView) d.findViewById(R.id.my_Stocks_charts_text_layout_big)).getMinMax(false).get(0), 0.5);
        // Each sparkline picks a period by its index, so sparkline_0 switches the big chart to 1
        // Day, and paginationdot0 fills.
        tap(m, d.findViewById(R.id.sparkline_0));
        until(m, main -> "1 Day".equals(text(d, R.id.my_stocks_big_chart_legend_period)));
        assertEquals(Integer.valueOf(R.drawable.paginationdot_full), d.findViewById(R.id.paginationdot0).getTag());
        View big = d.findViewById(R.id.my_Stocks_charts_text_layout_big);
        // Builds a right-to-left drag across the big chart: down 10 px from its right edge, a move
        // through the middle, and up 10 px from its left edge. All three events share one down
        // time and sit at mid-height. The swipe takes the chart from 1 Day to 1 Month.
        long t = SystemClock.uptimeMillis();
        float y = big.getHeight() / 2f;
        int[] xs = { big.getWidth() - 10, big.getWidth() / 2, 10 };
        big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        big.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        big.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, xs[2], y, 0));
        until(m, main -> "1 Month".equals(text(d, R.id.my_stocks_big_chart_legend_period)));
        // The low value's time label is filled once the new period has been drawn.
        assertFalse(text(d, R.id.my_stocks_big_chart_legend_low_value_time).isEmpty());
    }

    @Test
    @Config(qualifiers = TEN_PORT)
    public void earningsTabShowsFiguresAndNotAvailable() {
        Main m = openFromFinder("Acme", "ACME:US");
        // Tab 1 of a stock's detail screen is the earnings table.
        View d = tab(m, 1);
        until(m, main -> "5.43".equals(text(d, R.id.value1)));
        // The market cap here, 32.90 in billions, matches the 32.9B the info panel shows for the
        // same stock.
        texts(d, R.id.value2, "1.37", R.id.value5, "34.48", R.id.label10, "Market Cap (Billions)", R.id.value10, "32.90", R.id.value14, "N.A.");
        // The current quarter label ends in a pair of two-digit numbers in parentheses, so the
        // pattern accepts any digits rather than one fixed value.
        assertTrue(text(d, R.id.label2).matches("Est. EPS Current Qtr \\(\\d\\d/\\d\\d\\)"));
    }

    @Test
    @Config(qualifiers = SEVEN_LAND)
    public void companyNewsListsHeadlinesAndOpensTheStory() {
        Main m = openFromFinder("Acme", "ACME:US");
        // Tab 2 of a stock's detail screen lists company news in news_list.
        View d = tab(m, 2);
        until(m, main -> ((ViewGroup) d.findViewById(R.id.news_list)).getChildCount() > 0);
        View story = ((ViewGroup) d.findViewById(R.id.news_list)).getChildAt(0);
        assertFalse(text(story, R.id.headline).isEmpty());
        tap(m, story);
        // Clicking a headline pushes a news detail screen, which is found by its tag.
        until(m, main -> top(main).getTag() instanceof NewsDetailsView);
    }

    @Test
    public void indexHasIndustryDrillDownAndMovers() {
        // ALPHA:IND is an index, whose tabs differ from a stock's: tab 1 drills down through the
        // index's sectors, tab 2 lists its movers.
        Main m = openFromFinder("ALPHA", "ALPHA:IND");
        View d = top(m);
        tab(m, 1);
        // Level 1 lists sectors beside a pie chart. Technology opens the level 2 industries, and
        // Software opens the level 3 members.
        View sector = row(m, R.id.markets_col2, "Technology");
        assertTrue(d.findViewById(R.id.pieChart).isShown());
        tap(m, sector);
        tap(m, row(m, R.id.markets_col2, "Software"));
        View level3 = d.findViewById(R.id.panelTableLevel3);
        until(m, main -> level3.isShown() && find(level3, R.id.markets_col2, "Ember") != null);
        // btn_back on level 3 returns to level 2 without leaving the detail screen.
        tap(m, level3.findViewById(R.id.btn_back));
        assertTrue(d.findViewById(R.id.panelTableLevel2).isShown());
        tap(m, row(m, R.id.markets_col2, "Software"));
        // level3 is the view found earlier; after going back and opening Software again it holds
        // the members once more. Clicking Ember's row pushes a second detail screen on top.
        tap(m, (View) find(level3, R.id.markets_col2, "Ember").getParent());
        View member = top(m);
        assertTrue(member.getTag() instanceof StocksDetailsView && member != d);
        until(m, main -> "184.70".equals(text(member, R.id.last)));

        // Back pops the member's screen, so top is d again when tab 2 is clicked.
        back(m);
        tab(m, 2);
        row(m, R.id.title, "Leaders");
        row(m, R.id.title, "Laggers");
        // The movers tab lists the index's members by ticker, EMBR:US among them, in the
        // securities panel.
        assertNotNull(find(d.findViewById(R.id.securities), R.id.ticker, "EMBR:US"));
    }

    @Test
    @Config(qualifiers = SEVEN_PORT)
    public void addFromDetailThenRemoveFromMyStocks() {
        // The portfolio holds only ACME:US, so the detail screen for EMBR:US shows the add button
        // btnHeaderRight2.
        Main m = openFromFinder("Ember", "EMBR:US", "ACME:US", 0.0, 0.0);
        View add = top(m).findViewById(R.id.btnHeaderRight2);
        assertTrue(add.isShown());
        // Adding shows a toast naming the ticker and hides the button, now that the stock is in
        // the list.
        tap(m, add);
        assertEquals("EMBR:US added to My Stocks", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isShown());
        assertTrue(MyStocksStore.getInstance().isInStockInList("EMBR:US"));

        AppTestSupport.selectMenu(m, 2);
        tap(m, row(m, R.id.ticker, "EMBR:US"));
        // Opened from My Stocks, the detail screen's btnHeaderRight asks to remove the stock in an
        // AlertDialog, confirmed with the positive button.
        tap(m, top(m).findViewById(R.id.btnHeaderRight));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove EMBR:US from My Stocks?", org.robolectric.Shadows.shadowOf(dlg).getMessage().toString());
        tap(m, dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(MyStocksStore.getInstance().isInStockInList("EMBR:US"));
        // After removal the My Stocks list still shows ACME:US and no longer shows EMBR:US.
        until(m, main -> find(top(main), R.id.ticker, "ACME:US") != null && find(top(main), R.id.ticker, "EMBR:US") == null);
    }

    @Test
    public void finderMatchesKeepsHistoryAndOpensFromTheSearchKey() {
        Main m = start();
        AppTestSupport.selectMenu(m, 3);
        // Emptied before searching, so entries from earlier in the run cannot fill the list; the
        // Clear History check at the end reads this same cache.
        BloombergManager.getInstance().clearStocksCache();
        type(m, "zzzz");
        // A query with no results shows a single row reading No Matches.
        row(m, R.id.text, "No Matches");
        type(m, "acme");
        tap(m, row(m, R.id.col1, "ACME:US"));
        assertEquals("Acme Widgets Inc", text(top(m), R.id.headerTitle));
        back(m);

        AppTestSupport.selectMenu(m, 1);
        // The search key pressed in another section, here menu 1, brings up the Stock Finder
        // container.
        m.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        AppTestSupport.run(m, 2000);
        assertTrue(AppTestSupport.currentScreen(m).getTag() instanceof StocksFinderContainerView);
        // With an empty query the finder lists its history, here ACME:US from the earlier open,
        // along with a Clear History row.
        View clear = row(m, R.id.row, "Clear History");
        assertNotNull(find(top(m), R.id.col1, "ACME:US"));
        // Clearing empties panelContent and the cache behind it.
        tap(m, clear.findViewById(R.id.row));
        assertEquals(0, ((ViewGroup) top(m).findViewById(R.id.panelContent)).getChildCount());
        assertTrue(BloombergManager.getInstance().getStocksCache().isEmpty());
    }

    @Test
    @Config(qualifiers = SEVEN_LAND)
    public void sparklinesComeFromEachRowsIntradayChart() {
        Main m = start("ACME:US", 0.0, 0.0, "GOOG:US", 0.0, 0.0);
        AppTestSupport.selectMenu(m, 2);
        for (String t : new String[] { "ACME:US", "GOOG:US" }) {
            // Each row's ChartView is bound to its own ticker, and the wait is for that ticker's
            // sparkline status from the download manager.
            assertEquals(t, ((com.torlelor.android.tablet.common.ChartView) row(m, R.id.ticker, t).findViewById(R.id.chart)).ticker);
            until(m, main -> SparklineChartDownloadManager.getInstance().getSparklineChartStatus(t) == 1);
        }
        // A comma-joined ticker list fetches both series for period 0 in one call. The results
        // come back in request order with 27 points each, and GOOG:US's last point is 46.33, the
        // last price its detail screen shows.
        ArrayList<ChartsResult> both = BloombergManager.getInstance().updateChartData("ACME:US,GOOG:US", 0);
        assertEquals(2, both.size());
        assertEquals("GOOG:US", both.get(1).ticker);
        assertEquals(27, both.get(0).chartData.size());
        assertEquals(27, both.get(1).chartData.size());
        assertEquals(46.33, both.get(1).chartData.get(26).value, 0.001);
    }

    @Test
    @Config(qualifiers = SEVEN_PORT)
    public void emptySearchAndNonNumericPositionAreHarmless() {
        // The portfolio has ACME:US at position 5, and opening ACME:US from the finder puts it in
        // the history, so the Clear History row appears later.
        Main m = openFromFinder("Acme", "ACME:US", "ACME:US", 5.0, 1.0);
        back(m);
        AppTestSupport.selectMenu(m, 2);
        AppTestSupport.selectMenu(m, 3);
        View clear = row(m, R.id.row, "Clear History");
        // Searching with an empty box leaves the history list and its Clear History row on screen.
        tap(m, top(m).findViewById(R.id.btnSearch));
        AppTestSupport.run(m, 1500);
        assertTrue(clear.isShown());

        AppTestSupport.selectMenu(m, 2);
        tap(m, top(m).findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderRight));
        EditText pos = (EditText) row(m, R.id.mystock_edit_row_ticker, "ACME:US").findViewById(R.id.mystock_edit_row_position);
        pos.requestFocus();
        // A non-numeric position is accepted by the field, and saving stores it as 0 instead of
        // failing, so position 5 becomes 0.
        pos.setText("abc");
        tap(m, top(m).findViewById(R.id.headerMyStocksEdit).findViewById(R.id.btnHeaderRight));
        AppTestSupport.run(m, 2000);
        assertEquals(0.0, MyStocksStore.getInstance().getList(false).get(0).position(), 0);
    }
}
