/*
 * Lays out the column headings above the indices list by hand. RelativeLayout first places the
 * children, then onLayout moves each heading to a column worked out from fixed pixel paddings and
 * gaps plus integer weights that share out the remaining width. Portrait uses four columns and
 * hides the Time and Percent headings. Landscape uses seven weighted slots, shows those headings
 * again and leaves the first (ticker) slot without a heading. The constants and arithmetic mirror
 * IndicesRowLayout, so for the same width each heading sits on the edge of its row cell, within a
 * pixel of rounding in portrait.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class IndicesHdrLayout extends RelativeLayout {
    // remember the views rather than keep finding them
    private View index = null;
    private View last = null;
    private View time = null;
    private View chg = null;
    private View pct = null;
    private View today = null;

    /**
     * Fixed pixel widths that, with the literal 13 in onLayout, come off the width before the
     * weights share it out; portrait removes 3*32+12+9+9+13 = 139.
     */
    private static final int paddingArrow = 12;
    // left and right padding
    private static final int paddingLeft = 9;
    private static final int paddingRight = 9;
    // column weighting (sums of these should = <total> below)
    private static final int weightNameColP = 25;
    private static final int weightLastColP = 20;
    private static final int weightChgColP = 20;
    private static final int weightTodayColP = 30;
    private static final int weightTotalP = 95; // weightNameColP +
                                                // weightLastColP +
                                                // weightChgColP +
                                                // weightTodayColP
    private static final int numGapsP = 3;
    // gap between columns
    private static final int gapWP = 32;

    /**
     * Landscape weights add up to weightTotalL (14+15+11+11+11+11+19 = 92); the ticker weight
     * reserves a leading slot with no heading so the rest line up with the row cells.
     */
    private static final int weightNameColL = 14;
    private static final int weightTickerColL = 15;
    private static final int weightLastColL = 11;
    private static final int weightTimeColL = 11;
    private static final int weightChgColL = 11;
    private static final int weightPctColL = 11;
    private static final int weightTodayColL = 19;
    // total weighting
    private static final int weightTotalL = 92;
    /**
     * Six gaps separate the seven landscape slots, ticker through today.
     */
    private static final int numGapsL = 6;
    // gap between columns
    private static final int gapWL = 32;

    public IndicesHdrLayout(Context context) {
        super(context);
    }

    public IndicesHdrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicesHdrLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after RelativeLayout's own pass and then overrides each heading's position, using the
     * size that pass gave it (getWidth/getHeight) and centring it vertically at (b - t - h) / 2.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each heading is looked up and cached on the first pass that finds it; while an id is
        // absent the field stays null, the lookup repeats each pass and that heading is skipped.
        if (null == index) {
            index = findViewById(R.id.index);
        }
        if (null == last) {
            last = findViewById(R.id.last);
        }
        if (null == time) {
            time = (TextView) findViewById(R.id.time);
        }
        if (null == chg) {
            chg = findViewById(R.id.chg);
        }
        if (null == pct) {
            pct = (TextView) findViewById(R.id.pct);
        }
        if (null == today) {
            today = findViewById(R.id.today);
        }
        // Portrait example, 800 px wide, not a 5-inch tablet: usable 661, columns 173/139/139/208;
        // Last ends at 9+173+32+139 = 353, Change at 353+32+139 = 524, Today at 524+32+208 = 764,
        // leaving 36 px = 9+12+13 plus 2 lost to truncation.
        if (BloombergHelper.getInstance().isPortraitMode()) {
        	
            int layoutWidth = r - l;
            int usableWidth =
                    layoutWidth - (numGapsP * gapWP + paddingArrow + paddingLeft + paddingRight + 13);
	
            // With 661 usable pixels, the name column is 661*25/95 = 173, since integer division
            // truncates.
            int widthColName = (usableWidth * weightNameColP) / weightTotalP;
            int widthColLast = (usableWidth * weightLastColP) / weightTotalP;
            int widthColChg = (usableWidth * weightChgColP) / weightTotalP;
            int widthColToday = (usableWidth * weightTodayColP) / weightTotalP;   
            // On a 5-inch tablet Last and Change shift 38 px right; Today subtracts the 38 again,
            // so only the two middle headings move.
            int extraGap = BloombergHelper.getInstance().is5InchTablet() ? 38 : 0;

            int w, h;
            
            // Column 1: Index Name
            int curX = paddingLeft;
	
            if (null != index) {
                w = index.getWidth();
                h = index.getHeight();
                int curY = (b - t - h) / 2;
                index.layout(curX, curY, curX + w, curY + h);
            }
	
            // Column 2: Last
            curX += widthColName + gapWP + extraGap + widthColLast;
            // From here on curX is a column's right edge, and Last, Change and Today end exactly
            // there.
            if (null != last) {
                w = last.getWidth();
                h = last.getHeight();
                int curY = (b - t - h) / 2;
                last.layout(curX - w, curY, curX, curY + h);
            }

            // Column 3: Change
            curX += gapWP + widthColChg;
            if (null != chg) {
                w = chg.getWidth();
                h = chg.getHeight();
                int curY = (b - t - h) / 2;
                chg.layout(curX - w, curY, curX, curY + h);
            }

            // Column 4: Today
            curX += gapWP - extraGap + widthColToday;
            if (null != today) {
                w = today.getWidth();
                h = today.getHeight();
                int curY = (b - t - h) / 2;
                today.layout(curX - w, curY, curX, curY + h);
            }

            // N/A columns
            if (null != time) time.setVisibility(View.GONE);
            // Portrait has no Time or Percent column; this GONE is undone by the landscape branch,
            // which sets both headings VISIBLE on every pass.
            if (null != pct) pct.setVisibility(View.GONE);
        } else {
            // Landscape example, 1280 px wide, not a 5-inch tablet: usable 1280-235 = 1045; slots
            // are ticker 170, name 159, last, time, change and percent 124 each, today 215.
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
            int widthColToday = (usableWidth * weightTodayColL) / weight;
            

            // On a 5-inch tablet Index starts 16 px further left and Last ends 32 px further right
            // (-16+16+32); Time, Change and Percent follow Last, and Today takes the 32 back so it
            // stays put.
            boolean isSmallTab = BloombergHelper.getInstance().is5InchTablet();
            int extraGapLarge = isSmallTab ? gapWL : 0;
            int extraGapSmall = isSmallTab ? gapWL / 2 : 0;

            int w, h;

            // Column 2: Index Name (after the ticker column)
            int curX = paddingLeft + widthColTicker + gapWL - extraGapSmall;
	
            if (null != index) {
                w = index.getWidth();
                h = index.getHeight();
                int curY = (b - t - h) / 2;
                index.layout(curX, curY, curX + w, curY + h);
            }
            
            // Column 3: Last
            curX += widthColName + extraGapSmall + gapWL;
            // Last ends at 211+159+32+124 = 526 in the example.
            curX += extraGapLarge + widthColLast;
            if (null != last) {
                w = last.getWidth();
                h = last.getHeight();
                int curY = (b - t - h) / 2;
                last.layout(curX - w, curY, curX, curY + h);
            }
	
            // Column 4: Time
            curX += widthColTime + gapWL;
            if (null != time) {
                time.setVisibility(View.VISIBLE);
                w = time.getWidth();
                h = time.getHeight();
                int curY = (b - t - h) / 2;
                time.layout(curX - w, curY, curX, curY + h);
            }

            // Column 5: Change
            curX += widthColChg + gapWL;
            if (null != chg) {
                w = chg.getWidth();
                h = chg.getHeight();
                int curY = (b - t - h) / 2;
                chg.layout(curX - w, curY, curX, curY + h);
            }

            // Column 6: Percent change
            curX += widthColPct + gapWL;
            if (null != pct) {
                pct.setVisibility(View.VISIBLE);
                w = pct.getWidth();
                h = pct.getHeight();
                int curY = (b - t - h) / 2;
                pct.layout(curX - w, curY, curX, curY + h);
            }

            // Column 7: Today
            curX += -extraGapLarge + gapWL + widthColToday;
            if (null != today) {
                w = today.getWidth();
                h = today.getHeight();
                int curY = (b - t - h) / 2;
                today.layout(curX - w, curY, curX, curY + h);
            }
        }
    }
}
