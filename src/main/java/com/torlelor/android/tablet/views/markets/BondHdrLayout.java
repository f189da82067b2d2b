/*
 * Positions the bond list's column headings on the same weighted column grid that the bond rows
 * use. The RelativeLayout pass sizes and places each heading first. onLayout then looks the
 * headings up once and splits the width left after padding and gaps into columns by fixed weights.
 * It moves each heading so the bond heading starts at its column and the rest are right-aligned to
 * their column's right edge, all centred vertically. Portrait has four columns and hides both
 * change headings, while landscape has seven and shows them.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class BondHdrLayout extends RelativeLayout {
    /**
     * Portrait weights for name, time, price and yield add up to weightTotalP. Each column gets
     * its share of the width left after padding and gaps.
     */
    private static final int weightTotalP = 110;
    private static final int weightNameColP = 40;
    private static final int weightTimeColP = 20;
    private static final int weightPriceColP = 25;
    private static final int weightYieldColP = 25;

    /**
     * Landscape weights for ticker, name, time, price, price change, yield and yield change add up
     * to 195, that is 32 + 43 + 20 + 4 * 25. numGapsP and numGapsL count the gaps between columns,
     * one fewer than the columns.
     */
    private static final int weightTotalL = 195;
    private static final int numGapsP = 3;
    private static final int numGapsL = 6;
    private static final int weightTickerColL = 32;
    private static final int weightNameColL = 43;
    private static final int weightTimeColL = 20;
    private static final int weightPriceColL = 25;
    private static final int weightPrcChgColL = 25;
    private static final int weightYieldColL = 25;
    private static final int weightYldChgColL = 25;
    /**
     * The column gap and the paddings are plain pixel counts and are not scaled for screen density
     * here.
     */
    private static final int gapWP = 32;
    private static final int gapWL = 32;

    private static final int paddingLeft = 9;
    private static final int paddingRight = 9;

    /**
     * The headings are looked up on the first layout and kept. Any heading the layout lacks stays
     * null and is skipped.
     */
    private View bond = null;
    private View time = null;
    private View price = null;
    private View prc_chg = null;
    private View yield = null;
    private View yld_chg = null;

    public BondHdrLayout(Context context) {
        super(context);
    }

    public BondHdrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BondHdrLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The base pass runs first, so every heading already has a size. The code below only moves
        // the headings, reading getWidth and getHeight rather than measuring again.
        super.onLayout(changed, left, top, right, bottom);
        if (bond == null) bond = this.findViewById(R.id.bond);
        if (time == null) time = (TextView)this.findViewById(R.id.time);
        if (price == null) price = this.findViewById(R.id.price);
        if (prc_chg == null) prc_chg = this.findViewById(R.id.pr_chg);
        if (yield == null) yield = (TextView)this.findViewById(R.id.yield);
        if (yld_chg == null) yld_chg = this.findViewById(R.id.yld_chg);
        if (BloombergHelper.getInstance().isPortraitMode()) {
            // For an 800 px header this leaves 800 - (9 + 9 + 3 * 32) = 686 px. Integer division
            // gives name 249, time 124, price 155 and yield 155. The 3 px lost to truncation end
            // up at the right edge.
            int totalRemainingWidth = right - left - (paddingLeft+paddingRight+numGapsP*gapWP);
            int widthColName = totalRemainingWidth * weightNameColP / weightTotalP;
            int widthColTime = totalRemainingWidth * weightTimeColP / weightTotalP;
            int widthColPrice = totalRemainingWidth * weightPriceColP / weightTotalP;
            int widthColYield = totalRemainingWidth * weightYieldColP / weightTotalP;
            if (bond != null) {
                int w = bond.getWidth();
                int h = bond.getHeight();
                int x = paddingLeft;
                // Centres the heading within the header's height.
                int y = ((bottom - top) - h) / 2;
                bond.layout(x, y, x + w, y + h);
            }
            // This is the right edge of the time column, 9 + 249 + 32 + 124 = 414 in the 800 px
            // example. Headings are right-aligned to it so they sit over right-aligned row values.
            int runningXRight = paddingLeft + widthColName + gapWP + widthColTime;
            if (time != null) {
                int w = time.getWidth();
                int h = time.getHeight();
                int x = runningXRight - w;
                int y = ((bottom - top) - h) / 2;
                time.layout(x, y, x + w, y + h);
            }
            // The price column ends at 414 + 32 + 155 = 601 in the example. The yield column below
            // then ends at 601 + 32 + 155 = 788.
            runningXRight += gapWP + widthColPrice;
            if (price != null) {
                int w = price.getWidth();
                int h = price.getHeight();
                int x = runningXRight - w;
                int y = ((bottom - top) - h) / 2;
                price.layout(x, y, x + w, y + h);
            }
            runningXRight += gapWP + widthColYield;
            if (yield != null) {
                int w = yield.getWidth();
                int h = yield.getHeight();
                int x = runningXRight - w;
                int y = ((bottom - top) - h) / 2;
                yield.layout(x, y, x + w, y + h);
            }
            // Portrait has no change columns, so their headings are hidden. The landscape branch
            // makes them visible again after a rotation.
            if (prc_chg != null) prc_chg.setVisibility(GONE);
            if (yld_chg != null) yld_chg.setVisibility(GONE);
        }
        else {
            boolean is5inTab = BloombergHelper.getInstance().is5InchTablet();
            // For a 1280 px header this leaves 1280 - (18 + 6 * 32) = 1070 px. That gives ticker
            // 175, name 235, time 109, and 137 for each of the four price and yield columns.
            int totalRemainingWidth = right - left - (paddingLeft+paddingRight+numGapsL*gapWL);
            int widthColTicker = totalRemainingWidth * weightTickerColL / weightTotalL;
            int widthColName = totalRemainingWidth * weightNameColL / weightTotalL;
            // On 5-inch tablets the ticker column is folded into the name column, 235 + 175 + 32 =
            // 442 in the example. The bond heading then starts at the left padding, and every
            // later right edge stays where it would otherwise be.
            if (is5inTab) {
                widthColName = widthColName + widthColTicker + gapWL;
                widthColTicker = 0;
            }

            int widthColTime = totalRemainingWidth * weightTimeColL / weightTotalL;
            int widthColPrice = totalRemainingWidth * weightPriceColL / weightTotalL;
            int widthColPrcChg = totalRemainingWidth * weightPrcChgColL / weightTotalL;
            int widthColYield = totalRemainingWidth * weightYieldColL / weightTotalL;
            int widthColYldChg = totalRemainingWidth * weightYldChgColL / weightTotalL;

            // Otherwise the bond heading starts after the ticker column and its gap, at 9 + 175 +
            // 32 = 216.
            int runningX = paddingLeft + (is5inTab ? 0 : (widthColTicker + gapWL));
            if (bond != null) {
                int w = bond.getWidth();
                int h = bond.getHeight();
                int y = ((bottom - top) - h)/2;
                bond.layout(runningX, y, runningX + w, y + h);
            }
            // The time column ends at 216 + 235 + 32 + 109 = 592. Each later column adds its width
            // plus one gap, giving 761, 930, 1099 and 1268.
            runningX = runningX + widthColName + gapWL + widthColTime;
            if (time != null) {
                int w = time.getWidth();
                int h = time.getHeight();
                int y = ((bottom - top) - h)/2;
                time.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColPrice + gapWL;
            if (price != null) {
                int w = price.getWidth();
                int h = price.getHeight();
                int y = ((bottom - top) - h)/2;
                price.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColPrcChg + gapWL;
            if (prc_chg != null) {
                // The change heading is made visible again because the portrait branch sets it to
                // GONE.
                prc_chg.setVisibility(VISIBLE);
                int w = prc_chg.getWidth();
                int h = prc_chg.getHeight();
                int y = ((bottom - top) - h)/2;
                prc_chg.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColYield + gapWL;
            if (yield != null) {
                int w = yield.getWidth();
                int h = yield.getHeight();
                int y = ((bottom - top) - h)/2;
                yield.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColYldChg + gapWL;
            if (yld_chg != null) {
                yld_chg.setVisibility(VISIBLE);
                int w = yld_chg.getWidth();
                int h = yld_chg.getHeight();
                int y = ((bottom - top) - h)/2;
                yld_chg.layout(runningX - w, y, runningX, y + h);
            }
        }
    }
}
