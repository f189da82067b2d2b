/*
 * Checks the Markets section end to end. Each test starts StandInServer, agrees to the EULA,
 * launches Main and taps the second menu item, then reads the summary screen's views. The helpers
 * walk fixed paths: the section's own flipper, its child 0 as the summary, and the pane
 * container's child 0 as the selected tab's expandable list. Tests wait with runUntil for data to
 * arrive rather than a fixed delay, and several run on a smaller 1024x600 configuration.
 */
package com.torlelor.android.tablet;

import static com.torlelor.android.tablet.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.GradientBar;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.views.markets.MarketsView;
import com.torlelor.android.tablet.views.stocks.StocksDetailsView;

/** Markets section from the app's start: its tabs, refresh, the detail screen and offline data. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MarketsTest {
    private Main main;

    @Before
    public void setUp() {
        stubs.server.StandInServer.start();
        // A fresh process has no sparkline downloads left from an earlier run.
        SparklineChartDownloadManager.shutdownInstance();
        AppTestSupport.agreeEula();
    }

    /** Starts the app and taps the Markets menu item. */
    private void openMarkets() {
        main = AppTestSupport.startMain();
        AppTestSupport.selectMenu(main, 1);
    }

    /** The Markets screen: the summary while no detail screen is pushed. */
    private ViewGroup markets() {
        // The section's inner flipper keeps the summary at child 0. This helper returns the
        // summary even while a detail screen is on top.
        ViewFlipper f = (ViewFlipper) AppTestSupport.currentScreen(main).findViewById(R.id.flipperPanel);
        return (ViewGroup) f.getChildAt(0);
    }

    private ExpandableListView list() {
        ViewFlipper panes = (ViewFlipper) markets().findViewById(R.id.pane_container);
        // Reads pane 0 of the container; the tab tests rely on the selected tab's list being
        // there.
        return (ExpandableListView) panes.getChildAt(0).findViewById(R.id.list);
    }

    private void tab(int id) {
        markets().findViewById(id).performClick();
        // 300 ms of clock lets the click's posted work run before the caller reads the list.
        AppTestSupport.run(main, 300);
    }

    /** Waits for the groups of the current tab, opens the first one and returns its first row. */
    private View firstRow() {
        // Waits until the adapter exists and group 0 has at least one child, for up to 15 s, which
        // runUntil stretches fourfold.
        assertTrue(AppTestSupport.runUntil(main, m -> list().getExpandableListAdapter() != null
                && list().getExpandableListAdapter().getGroupCount() > 0
                && list().getExpandableListAdapter().getChildrenCount(0) > 0, 15000));
        ExpandableListView l = list();
        // Clicking an expanded group collapses it, so the click is made only while group 0 is
        // closed.
        if (!l.isGroupExpanded(0)) {
            l.performItemClick(l.getChildAt(0), 0, 0);
        }
        AppTestSupport.run(main, 300);
        // Child 0 is the group header, so child 1 is the first row of the expanded group; this
        // holds only while group 0 is the top visible item.
        return l.getChildAt(1);
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.statusBar)).getText().toString();
    }

    @Test
    public void indicesShowGroupsRowsSparklinesAndLastUpdate() {
        openMarkets();
        View row = firstRow();
        ExpandableListView l = list();
        // Indices: three region groups, the first titled Americas, and the first row's values as
        // served.
        assertEquals(3, l.getExpandableListAdapter().getGroupCount());
        assertEquals("Americas", text(l.getChildAt(0), R.id.title));
        assertEquals("ALPHA", text(row, R.id.ticker));
        assertEquals("Alpha 30", text(row, R.id.name));
        assertEquals("15234.12", text(row, R.id.last));
        assertEquals("-54.74", text(row, R.id.chg));
        // Only the sign, the leading digits and the percent sign are fixed, so rounding in the
        // last digit may vary.
        assertTrue(text(row, R.id.pct).matches("-0\\.3\\d%"));
        assertNotEquals("-", text(row, R.id.time));
        ChartView chart = (ChartView) row.findViewById(R.id.chart);
        assertEquals("ALPHA:IND", chart.ticker);
        // The sparkline arrives later than the row, so the chart switches to sparkline mode only
        // after a wait.
        assertTrue(AppTestSupport.runUntil(main, m -> chart.isSparklineChart, 10000));
        assertTrue(text(markets(), R.id.last_update).startsWith("Last updated: "));

        // A click on the expanded header collapses the group again.
        l.performItemClick(l.getChildAt(0), 0, 0);
        assertFalse(l.isGroupExpanded(0));
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void moversShowLeadersAndLaggardsPerIndex() {
        openMarkets();
        tab(R.id.tab_movers);
        View row = firstRow();
        ExpandableListView l = list();
        // Movers: six groups, the first named after the Alpha 30 index, each holding at least six
        // stocks.
        assertEquals(6, l.getExpandableListAdapter().getGroupCount());
        assertEquals("Alpha 30", text(l.getChildAt(0), R.id.title));
        assertTrue(l.getExpandableListAdapter().getChildrenCount(0) >= 6);
        assertTrue(text(row, R.id.ticker).endsWith(":US"));
        assertTrue(text(row, R.id.pctchng).startsWith("+"));
        assertNotEquals("-", text(row, R.id.volume));
        assertTrue(text(row, R.id.last).length() > 0 && text(row, R.id.netchng).startsWith("+"));
        // A height above 0 shows the bar was laid out in the row, not only inflated.
        assertTrue(row.findViewById(R.id.bar) instanceof GradientBar && row.findViewById(R.id.bar).getHeight() > 0);
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void commoditiesBondsCurrenciesAndFuturesShowTheirRows() {
        openMarkets();
        tab(R.id.tab_commodities);
        assertTrue(text(firstRow(), R.id.last).length() > 1);
        tab(R.id.tab_bonds);
        View bond = firstRow();
        assertNotEquals("-", text(bond, R.id.price));
        assertNotEquals("-", text(bond, R.id.yield));
        assertNotEquals("-", text(bond, R.id.yld_chg));
        tab(R.id.tab_currencies);
        View cur = firstRow();
        // Each currency row has one column per currency, and the column for the row's own currency
        // must read 1.0000. indexOf maps the ticker to its column, so EUR gives 3 and then
        // R.id.EUR; an unknown ticker gives -1 and an index exception.
        int own = new int[] { R.id.CAD, R.id.USD, R.id.CHF, R.id.EUR, R.id.GBP, R.id.JPY }[java.util.Arrays
                .asList("CAD", "USD", "CHF", "EUR", "GBP", "JPY").indexOf(text(cur, R.id.ticker))];
        assertEquals("1.0000", text(cur, own));
        tab(R.id.tab_futures);
        assertTrue(text(firstRow(), R.id.ticker).length() > 0);
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void refreshDownloadsTheTabAgainAndShowsTheUpdateTime() {
        openMarkets();
        firstRow();
        // Stored date of the indices data before the refresh, compared after it.
        long stored = BloombergManager.getInstance().getMarketData("weidata").date;

        // Records every status-bar text, since the downloading text can appear and clear between
        // two polls of runUntil.
        java.util.List<String> shown = new java.util.ArrayList<>();
        ((TextView) main.findViewById(R.id.statusBar)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            public void onTextChanged(CharSequence t, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable t) { shown.add(t.toString()); }
        });
        markets().findViewById(R.id.btnHeaderLeft).performClick();
        // Done when the status has changed at least twice and is empty again: the download started
        // and then finished.
        assertTrue(AppTestSupport.runUntil(main, m -> shown.size() > 1 && status().isEmpty(), 15000));
        assertTrue(shown.contains(main.getString(R.string.downloading)));
        long now = BloombergManager.getInstance().getMarketData("weidata").date;
        assertTrue(now > stored);
        // The expected label formats the new date with the device's time format, as the screen
        // does.
        assertEquals("Last updated: " + DateFormat.getTimeFormat(main).format(new Date(now)),
                text(markets(), R.id.last_update));
        assertEquals(3, list().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void tappingAnIndexOrAMoverOpensItsDetailScreen() {
        openMarkets();
        firstRow().performClick();
        AppTestSupport.run(main, 1000);
        ViewFlipper f = (ViewFlipper) AppTestSupport.currentScreen(main).findViewById(R.id.flipperPanel);
        assertTrue(f.getCurrentView().getTag() instanceof StocksDetailsView);

        // Leaves the detail screen, which makes the summary current again in the same flipper f.
        StocksTest.back(main);
        assertTrue(f.getCurrentView().getTag() instanceof MarketsView);
        tab(R.id.tab_movers);
        firstRow().performClick();
        AppTestSupport.run(main, 1000);
        assertTrue(f.getCurrentView().getTag() instanceof StocksDetailsView);
    }

    @Test
    public void offlineEachTabShowsItsStoredData() {
        int[] tabs = { R.id.tab_indices, R.id.tab_movers, R.id.tab_commodities, R.id.tab_bonds,
                R.id.tab_currencies, R.id.tab_futures };
        openMarkets();
        for (int t : tabs) {
            tab(t);
            firstRow();
        }
        // The first run visits every tab online so each has data stored. Then Main is finished and
        // started again after ShellTest.offline().
        main.finish();
        ShellTest.offline();
        openMarkets();
        for (int t : tabs) {
            tab(t);
            assertTrue(AppTestSupport.runUntil(main, m -> list().getExpandableListAdapter().getGroupCount() > 0, 5000));
            // Each tab shows stored groups while the status bar shows the connection error text.
            assertEquals(main.getString(R.string.error_connection), status());
        }
    }

    @Test
    public void tappingTheShownTabAgainKeepsItsPane() {
        openMarkets();
        firstRow();
        View pane = ((ViewGroup) markets().findViewById(R.id.pane_container)).getChildAt(0);
        tab(R.id.tab_indices);
        // Re-tapping the selected tab keeps the same pane instance and its expanded group.
        assertTrue(pane == ((ViewGroup) markets().findViewById(R.id.pane_container)).getChildAt(0));
        assertTrue(list().isGroupExpanded(0));
    }
}
