/*
 * Places the cells of one index row in the markets list by hand, sharing the row width out by
 * fixed gaps and integer column weights. updateData fills the texts and starts the sparkline chart
 * for a MarketSecurityItem; onLayout then places the measured views. Portrait stacks two lines per
 * column (name over ticker, last over time, change over percent), while landscape puts everything
 * on one vertically centred line. View references are cached by whichever of onLayout, updateData
 * or adjustLayout looks them up first.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.util.BloombergHelper;

public class IndicesRowLayout extends SecurityRowLayout {
    // remember the views rather than keep finding them
    private TextView ticker = null;
    private TextView name = null;
    private TextView last = null;
    private TextView time = null;
    private TextView chg = null;
    private TextView pct = null;
    private ChartView chart = null;
    private View arrow = null;
    // some fixed values used for layout
    private static final int paddingChart = 12;
    /**
     * Top of the first portrait text line; the second line starts at paddingTop plus the first
     * line's measured height plus spacingLine.
     */
    private static final int paddingTop = 6;
    private static final int paddingArrow = 12;
    // left and right padding
    private static final int paddingLeft = 9;
    private static final int paddingRight = 9;
    /**
     * Portrait merges name and last into one column of weight 45, so 661 usable px gives 661*45/95
     * = 313 px, where the header's separate columns give 173+139 = 312.
     */
    private static final int weightNameColP = 25;
    private static final int weightLastColP = 20;
    private static final int weightChgColP = 20;
    private static final int weightTodayColP = 30;
    // total weighting
    private static final int weightTotalP = 95; // weightNameColP +
                                                // weightLastColP +
                                                // weightChgColP +
                                                // weightTodayColP
    private static final int numGapsP = 3;
    // gap between columns
    private static final int gapWP = 32;

    /**
     * These must add up to weightTotalL, and they match IndicesHdrLayout's landscape weights,
     * which keeps headings over their cells; changing one side alone breaks that.
     */
    private static final int weightTickerColL = 15;
    private static final int weightNameColL = 14;
    private static final int weightLastColL = 11;
    private static final int weightTimeColL = 11;
    private static final int weightChgColL = 11;
    private static final int weightPctColL = 11;
    private static final int weightTodayColL = 19;

    // total weighting
    private static final int weightTotalL = 92; // weightTickerColL +
                                                // weightNameColL +
                                                // weightLastColL +
                                                // weightTimeColL + weightChgColL
                                                // + weightPctColL +
                                                // weightTodayColL
    private static final int numGapsL = 6;
    // gap between columns
    private static final int gapWL = 32;

    /**
     * Base row heights for 7-inch and 10-inch devices in portrait and landscape, before
     * getRowHeight scales them by the DPI ratio.
     */
    private static final int height7P = 60;
    private static final int height7L = 55;

    private static final int height10P = 75;
    private static final int height10L = 60;

    // in our horizontal layout lines of text can butt together - this is the
    // space manually added
    private static final int spacingLine = 0;
    // minimum gap kept between two texts sharing a column
    private static final int gapMin = 16;

    // row heights in pixels, computed on first use
    private int heightP = -1;
    private int heightL = -1;

    public IndicesRowLayout(Context context) {
        super(context);
    }

    public IndicesRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicesRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Places children from their measured sizes after RelativeLayout's own pass; name and ticker
     * are capped so they stop at least gapMin short of the text right-aligned on the same line of
     * their column.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (null == ticker) {
            ticker = (TextView) findViewById(R.id.ticker);
        }
        if (null == name) {
            name = (TextView) findViewById(R.id.name);
        }
        if (null == last) {
            last = (TextView) findViewById(R.id.last);
        }
        if (null == time) {
            time = (TextView) findViewById(R.id.time);
        }
        if (null == chg) {
            chg = (TextView) findViewById(R.id.chg);
        }
        if (null == pct) {
            pct = (TextView) findViewById(R.id.pct);
        }
        if (null == chart) {
            chart = (ChartView) findViewById(R.id.chart);
        }
        if (null == arrow) {
            arrow = findViewById(R.id.arrow);
        }
        // Portrait example, 800 px wide, not a 5-inch tablet: usable 661, name/last 313, change
        // 139, chart 208; the first column's right edge is 9+313+32 = 354, Change ends at
        // 354+32+139 = 525, and the chart spans 557 to 765.
        if (BloombergHelper.getInstance().isPortraitMode()) {
            int layoutWidth = r - l;
            int usableWidth =
                    layoutWidth - (numGapsP * gapWP + paddingArrow + paddingLeft + paddingRight + 13);
            int weight = weightTotalP;
	
            int widthColNameLast =
                    (usableWidth * (weightNameColP + weightLastColP)) / weight;
            int widthColChg = (usableWidth * weightChgColP) / weight;
            int widthColChart = (usableWidth * weightTodayColP) / weight;
            // On a 5-inch tablet the name/last column grows by 38 px, pushing Change right; the
            // chart's left edge subtracts the 38 again, so the chart keeps its place.
            int extraGap = BloombergHelper.getInstance().is5InchTablet() ? 38 : 0;

            int w, h;
            // width of the name/last column including the gap after it
            int fullColNameLast = widthColNameLast + gapWP + extraGap;
            // hanging last on the 2nd column - I'm interested in the right
            // edge of that column, good for layout
            int curColRight = paddingLeft + fullColNameLast;
	
            int curX;
            int curY = paddingTop;
            int heightLast = 0;
	
            // Column 2: Last (first since we need to determine its width and
            // height for planning)
            int widthLast = 0;
            // Last is placed first because its measured width limits how wide the name may be.
            if (null != last) {
                widthLast = last.getMeasuredWidth();
                heightLast = last.getMeasuredHeight();
                curX = curColRight - widthLast;
                last.layout(curX, curY, curX + widthLast, curY + heightLast);
            }
	
            // Column 1: Sec Name
            int heightName = 0;
            curX = paddingLeft;
            if (null != name) {
                w = name.getMeasuredWidth();
                // With fullColNameLast 345 and an 80 px Last, the name gets at most 345-16-80 =
                // 249 px; it is laid out narrower than it measured rather than measured again.
                if (w > (fullColNameLast - gapMin - widthLast)) {
                    w = fullColNameLast - gapMin - widthLast;
                }
                heightName = name.getMeasuredHeight();
                name.layout(curX, curY, curX + w, curY + heightName);
            }
	
            // Column 2: Time - Right Below Last
            int widthTime = 0;
            if (null != time) {
                widthTime = time.getMeasuredWidth();
                h = time.getMeasuredHeight();
                curX = curColRight - widthTime;
                // Time sits directly under Last, right-aligned to the same edge.
                curY = paddingTop + heightLast + spacingLine;
                time.layout(curX, curY, curX + widthTime, curY + h);
            }
	
            // Column 1: Ticker - Below Name
            if (null != ticker) {
                w = ticker.getMeasuredWidth();
                // Ticker shares its line with Time, so it is capped against Time's width the same
                // way Name is capped against Last.
                if (w > (fullColNameLast - gapMin - widthTime)) {
                    w = (fullColNameLast - gapMin - widthTime);
                }
                h = ticker.getMeasuredHeight();
                curX = paddingLeft;
                curY = paddingTop + heightName + spacingLine;
                ticker.layout(curX, curY, curX + w, curY + h);
            }
	
            // Now... Column 3: Change - first move over a column
            curColRight += gapWP + widthColChg;
            curY = paddingTop;
            int heightChg = 0;
            if (null != chg) {
                w = chg.getMeasuredWidth();
                heightChg = chg.getMeasuredHeight();
                curX = curColRight - w;
                chg.layout(curX, curY, curX + w, curY + heightChg);
            }
	
            // Below Change: "Change Percent"
            if (null != pct) {
                w = pct.getMeasuredWidth();
                h = pct.getMeasuredHeight();
                curX = curColRight - w;
                curY = paddingTop + heightChg + spacingLine;
                pct.layout(curX, curY, curX + w, curY + h);
            }
	
            // The chart takes the today column's width and the row height less 2*paddingChart,
            // centred vertically, e.g. a 60 px row gives a 36 px chart at y = 12; its left edge is
            // one gap past Change.
            if (null != chart) {
                w = widthColChart;
                h = b - t - (2 * paddingChart);
                curX = curColRight + gapWP - extraGap;
                curY = (b - t - h) / 2;
                chart.layout(curX, curY, curX + w, curY + h);
            }
        } else {
            // Landscape example, 1280 px wide, not a 5-inch tablet: usable 1045; ticker 170, name
            // 159, last, time, change and percent 124 each, chart 215.
            int layoutWidth = r - l;
            int usableWidth =
                    layoutWidth - (numGapsL * gapWL + paddingArrow + paddingLeft + paddingRight + 13);
            int weight = weightTotalL;
	
            int widthColTicker = (usableWidth * weightTickerColL) / weight;
            int widthColName = (usableWidth * weightNameColL) / weight;
            int widthColLast = (usableWidth * weightLastColL) / weight;
            int widthColTime = (usableWidth * weightTimeColL) / weight;
            int widthColChg = (usableWidth * weightChgColL) / weight;
            int widthColPct = (usableWidth * weightPctColL) / weight;
            int widthColChart = (usableWidth * weightTodayColL) / weight;
	
            // On a 5-inch tablet the name/last span widens by 48 px and starts 16 px earlier, so
            // Last, Time, Change and Percent end 32 px further right, and the chart gives the 32
            // back to keep its left edge.
            boolean isSmallTab = BloombergHelper.getInstance().is5InchTablet();
            int extraGapLarge = isSmallTab ? gapWL : 0;
            int extraGapSmall = isSmallTab ? gapWL / 2 : 0;

            int curX = paddingLeft;
            int curY;
            int w, h;
            int widthLast = 0;

            // Column 1: Ticker
            if (null != ticker) {
                w = ticker.getMeasuredWidth();
                h = ticker.getMeasuredHeight();
                curY = (b - t - h) / 2;
                ticker.layout(curX, curY, curX + w, curY + h);
            }

            // Column 2: Name and Last - Last hangs on the right edge
            int fullColNameLast =
                    widthColName + gapWL + extraGapLarge + extraGapSmall + widthColLast;
            curX += widthColTicker - extraGapSmall + gapWL + fullColNameLast;
            if (null != last) {
                widthLast = last.getMeasuredWidth();
                h = last.getMeasuredHeight();
                curY = (b - t - h) / 2;
                last.layout(curX - widthLast, curY, curX, curY + h);
            }
            // back to the left edge of the column for Name
            curX -= widthColLast + extraGapLarge + extraGapSmall + gapWL + widthColName;
            if (null != name) {
                w = name.getMeasuredWidth();
                if (w > (fullColNameLast - gapMin - widthLast)) {
                    w = fullColNameLast - gapMin - widthLast;
                }
                h = name.getMeasuredHeight();
                curY = (b - t - h) / 2;
                name.layout(curX, curY, curX + w, curY + h);
            }

            // Column 3: Time
            curX += fullColNameLast + gapWL + widthColTime;
            if (null != time) {
                w = time.getMeasuredWidth();
                h = time.getMeasuredHeight();
                curY = (b - t - h) / 2;
                time.layout(curX - w, curY, curX, curY + h);
            }

            // Column 4: Change
            curX += widthColChg + gapWL;
            if (null != chg) {
                w = chg.getMeasuredWidth();
                h = chg.getMeasuredHeight();
                curY = (b - t - h) / 2;
                chg.layout(curX - w, curY, curX, curY + h);
            }

            // Column 5: Percent change
            curX += widthColPct + gapWL;
            if (null != pct) {
                w = pct.getMeasuredWidth();
                h = pct.getMeasuredHeight();
                curY = (b - t - h) / 2;
                pct.layout(curX - w, curY, curX, curY + h);
            }

            // Column 6: Chart
            curX += -extraGapLarge + gapWL;
            if (null != chart) {
                w = widthColChart;
                h = b - t - (2 * paddingChart);
                curY = (b - t - h) / 2;
                chart.layout(curX, curY, curX + w, curY + h);
            }
        }
    }

    /**
     * Both heights are computed on the first call only, scaled by the DPI ratio and truncated,
     * e.g. 75 on a 10-inch device at ratio 1.5 gives 112; afterwards the cached value for the
     * current orientation is returned.
     */
    @Override
    public int getRowHeight() {
        if (-1 == heightP) {
            int height = height7P;
            if (BloombergHelper.getInstance().isBigTabletDevice()) {
                height = height10P;
            }
            heightP =
                    (int) (height * BloombergHelper.getInstance().getDPIScalingRatio());
        }
        if (-1 == heightL) {
            int height = height7L;
            if (BloombergHelper.getInstance().isBigTabletDevice()) {
                height = height10L;
            }
            heightL =
                    (int) (height * BloombergHelper.getInstance().getDPIScalingRatio());
        }

        return (BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) ? heightP
                : heightL;
    }

    /**
     * Restyles only ticker, time and percent, passing the _10 styles when isBigTabletDevice is
     * true and the _7 styles otherwise; ticker and time get two styles each, percent four, and
     * adjustTextStyle decides how orientation chooses among them.
     */
    @Override
    public void adjustLayout(int orientation) {
        boolean nineteenPointFiveInchTablet =
                BloombergHelper.getInstance().isBigTabletDevice();

        if (null == ticker) {
            ticker = (TextView) findViewById(R.id.ticker);
        }
        if (null != ticker) {
            adjustTextStyle(ticker, orientation, nineteenPointFiveInchTablet ? R.style.T06_10
                    : R.style.T05_7,
                    nineteenPointFiveInchTablet ? R.style.T15_10 : R.style.T18_7);
        }
        if (null == time) {
            time = (TextView) findViewById(R.id.time);
        }
        if (null != time) {
            adjustTextStyle(time, orientation, nineteenPointFiveInchTablet ? R.style.T06_10
                    : R.style.T05_7,
                    nineteenPointFiveInchTablet ? R.style.T15_10 : R.style.T18_7);
        }
        if (null == pct) {
            pct = (TextView) findViewById(R.id.pct);
        }
        if (null != pct) {
            adjustTextStyle(pct, orientation, nineteenPointFiveInchTablet ? R.style.T05_10
                    : R.style.T04_7,
                    nineteenPointFiveInchTablet ? R.style.T04_10 : R.style.T03_7,
                    nineteenPointFiveInchTablet ? R.style.T16_10 : R.style.T16_7,
                    nineteenPointFiveInchTablet ? R.style.T17_10 : R.style.T17_7);
        }
    }

    /**
     * Does its own view lookups because IndicesAdapter calls it right after inflating a row,
     * before any onLayout; item and item.Id are dereferenced without a null check.
     */
    public void updateData(MarketSecurityItem item) {
        if (null == name) {
            name = (TextView) findViewById(R.id.name);
        }
        if (null != name) {
            name.setText(item.ShortName);
        }
        if (null == ticker) {
            ticker = (TextView) findViewById(R.id.ticker);
        }
        if (null != ticker) {
            // need to remove the trailing ':IND'
            int pos = item.Id.indexOf(":IND");
            if (pos >= 0) {
                ticker.setText(item.Id.substring(0, pos));
            } else {
                ticker.setText(item.Id);
            }
        }
        if (null == last) {
            last = (TextView) findViewById(R.id.last);
        }
        if (null != last) {
            last.setText(item.Values.get("px:PR005"));
        }
        if (null == time) {
            time = (TextView) findViewById(R.id.time);
        }
        if (null != time) {
            time.setText(item.Values.get("px:UTIME"));
        }
        if (null == chg) {
            chg = (TextView) findViewById(R.id.chg);
        }
        if (null != chg) {
            chg.setText(item.Values.get("px:PR051"));
        }
        if (null == pct) {
            pct = (TextView) findViewById(R.id.pct);
        }
        if (null != pct) {
            pct.setText(item.Values.get("px:PR052"));
        }
        if (null == chart) {
            chart = (ChartView) findViewById(R.id.chart);
        }
        if (null != chart) {
            // The chart and the download-status lookup use the full Id, suffix included, unlike
            // the ticker text.
            String sym = item.Id;
            chart.setTicker(sym);
            final int gotChart =
                    SparklineChartDownloadManager.getInstance()
                            .getSparklineChartStatus(sym);
            // A non-zero status marks the chart as already drawn, and the same status is handed on
            // to getSparklineChart2.
            chart.setChartHasBeenDrawn(gotChart != 0);
            chart.getSparklineChart2(sym, gotChart);
        }
    }
}
