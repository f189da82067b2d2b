/*
 * Lays out one bond row and fills it from a market security item. updateData copies the item's
 * short name, ticker and five keyed values into the text fields. onLayout then places those fields
 * by their measured sizes on the same weighted column grid as the bond header. Portrait stacks
 * name over ticker, price over price change and yield over yield change. Landscape puts all seven
 * fields on one vertically centred line, and 5-inch tablets collapse the ticker. getRowHeight and
 * adjustLayout supply the row height and text styles for each orientation.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class BondRowLayout extends SecurityRowLayout {
    private static final int weightTotalP = 110;
    private static final int weightNameColP = 40;
    private static final int weightTimeColP = 20;
    private static final int weightPriceColP = 25;
    private static final int weightYieldColP = 25;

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

    private static final int paddingLeft = 9;
    private static final int paddingRight = 9;
    /**
     * paddingTop is the top inset for the stacked portrait lines. spacingLine is the extra space
     * between the two lines and is zero here.
     */
    private static final int paddingTop = 6;

    private static final int gapWP = 32;
    private static final int gapWL = 32;
    private static final int spacingLine = 0;
    /**
     * These are unscaled row heights for 7-inch and 10-inch devices in portrait and landscape.
     * getRowHeight multiplies them by the helper's DPI scaling ratio.
     */
    private static final int height7P = 60;
    private static final int height10P = 75;
    private static final int height7L = 55;
    private static final int height10L = 60;

    private TextView ticker = null;
    private TextView name = null;
    private TextView time = null;
    private TextView price = null;
    private TextView prc_chg = null;
    private TextView yield = null;
    private TextView yld_chg = null;
    private View line = null;
    /**
     * These cache the scaled row heights. The value -1 means a height has not been computed yet.
     */
    private int heightP = -1;
    private int heightL = -1;
    public BondRowLayout(Context context) {
        super(context);
    }

    public BondRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BondRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The base layout runs first. Every field is then moved using the size it got in the
        // measure pass.
        super.onLayout(changed, left, top, right, bottom);
        boolean is5inTab = BloombergHelper.getInstance().is5InchTablet();
        // now layout the fields properly
        if (ticker == null) ticker = (TextView)this.findViewById(R.id.ticker);
        if (name == null) name = (TextView)this.findViewById(R.id.name);
        if (time == null) time = (TextView)this.findViewById(R.id.time);
        if (price == null) price = (TextView)this.findViewById(R.id.price);
        if (prc_chg == null) prc_chg = (TextView)this.findViewById(R.id.prc_chg);
        if (yield == null) yield = (TextView)this.findViewById(R.id.yield);
        if (yld_chg == null) yld_chg = (TextView)this.findViewById(R.id.yld_chg);
        if (line == null) line = this.findViewById(R.id.line);
        if (BloombergHelper.getInstance().isPortraitMode()) {
            // This uses the same column arithmetic as the header, so values sit under their
            // headings. In an 800 px row the time column ends at 414, price at 601 and yield at
            // 788.
            int totalRemainingWidth = right - left - (paddingLeft+paddingRight+numGapsP*gapWP);
            int widthColName = totalRemainingWidth * weightNameColP / weightTotalP;
            int widthColTime = totalRemainingWidth * weightTimeColP / weightTotalP;
            int widthColPrice = totalRemainingWidth * weightPriceColP / weightTotalP;
            int widthColYield = totalRemainingWidth * weightYieldColP / weightTotalP;
            int runningXRight = paddingLeft + widthColName + gapWP + widthColTime;
            int w = 0;
            int h = 0;
            int x = 0;
            int y = 0;
            if (time != null) {
                w = time.getMeasuredWidth();
                h = time.getMeasuredHeight();
                x = runningXRight - w;
                y = 0;
                // On 5-inch tablets the time is centred vertically. Elsewhere it sits on the first
                // line.
                if (is5inTab) {
                    y = ((bottom - top) - h)/2;
                }
                else {
                    y = paddingTop;
                }
                time.layout(x, y, x + w, y + h);
            }
            int heightName = 0;
            y = paddingTop;
            int gapMin = 16;
            // The name may extend into the time column but must stop 16 px before the time text.
            // The time's measured width is still held in w, or 0 if there is no time view. At 800
            // px with a 60 px time, 249 + 32 + 124 - 16 - 60 = 329, so the name ends at 338 and
            // the time starts at 354.
            int maxNameCol = widthColName + gapWP + widthColTime - gapMin - w;
            if (name != null) {
                if (is5inTab) {
                    w = name.getMeasuredWidth();
                    // On a 5-inch tablet a name that is too wide may use two lines. It is measured
                    // again at exactly maxNameCol width with unbounded height. The taller result
                    // is centred vertically, since no ticker line is shown there.
                    if (w > maxNameCol) {
                        name.setMaxLines(2);
                        name.setSingleLine(false);
                        name.measure(MeasureSpec.makeMeasureSpec(maxNameCol, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        w = name.getMeasuredWidth();
                    }
                    heightName = name.getMeasuredHeight();
                    x = paddingLeft;
                    y = ((bottom - top) - heightName)/2;
                    name.layout(x, y, x + w, y + heightName);
                }
                else {
                    w = name.getMeasuredWidth();
                    // Elsewhere the name keeps one line and is clipped to the allowed width.
                    if (w > maxNameCol) w = maxNameCol;
                    heightName = name.getMeasuredHeight();
                    x = paddingLeft;
                    name.layout(x, y, x + w, y + heightName);
                }
            }
            if (ticker != null) {
                if (!is5inTab) {
                    w = ticker.getMeasuredWidth();
                    h = ticker.getMeasuredHeight();
                    x = paddingLeft;
                    // The ticker takes the second line, directly under the name. heightName stays
                    // 0 when the name view is missing.
                    y = paddingTop + heightName + spacingLine;
                    ticker.layout(x, y, x + w, y + h);
                }
                else {
                    // A zero-size layout hides the ticker without changing its visibility.
                    ticker.layout(0, 0, 0, 0);
                }
            }
            // The price column starts one gap after the time column and spans its weighted width.
            // Price and its change are right-aligned to that column's right edge.
            int runningXLeft = paddingLeft + widthColName + gapWP + widthColTime + gapWP;
            runningXRight = runningXLeft + widthColPrice;
            int heightPrice = 0;
            y = paddingTop;
            if (price != null) {
                w = price.getMeasuredWidth();
                heightPrice = price.getMeasuredHeight();
                x = runningXRight - w;
                price.layout(x, y, x + w, y + heightPrice);
            }
            if (prc_chg != null) {
                w = prc_chg.getMeasuredWidth();
                h = prc_chg.getMeasuredHeight();
                x = runningXRight - w;
                // y still holds paddingTop, so the change line starts right under the price. With
                // no price view, the change moves up to the first line.
                y = y + heightPrice + spacingLine;
                prc_chg.layout(x, y, x + w, y + h);
            }
            int heightYield = 0;
            // The yield column starts one gap after the price column and stacks the same way.
            runningXLeft = runningXRight + gapWP;
            runningXRight = runningXLeft + widthColYield;
            y = paddingTop;
            if (yield != null) {
                w = yield.getMeasuredWidth();
                heightYield = yield.getMeasuredHeight();
                x = runningXRight - w;
                yield.layout(x, y, x + w, y + heightYield);
            }
            if (yld_chg != null) {
                w = yld_chg.getMeasuredWidth();
                h = yld_chg.getMeasuredHeight();
                x = runningXRight - w;
                y = y + heightYield + spacingLine;
                yld_chg.layout(x, y, x + w, y + h);
            }
        }
        else {
            // This is the same landscape grid as the header. A 1280 px row leaves 1070 px, giving
            // ticker 175, name 235, time 109, and 137 for each remaining column.
            int totalRemainingWidth = right - left - (paddingLeft+paddingRight+numGapsL*gapWL);
            int widthColTicker = totalRemainingWidth * weightTickerColL / weightTotalL;
            int widthColName = totalRemainingWidth * weightNameColL / weightTotalL;
            if (is5inTab) {
                widthColName = widthColName + widthColTicker + gapWL;
                widthColTicker = 0;
            }

            int widthColTime = totalRemainingWidth * weightTimeColL / weightTotalL;
            int widthColPrice = totalRemainingWidth * weightPriceColL / weightTotalL;
            int widthColPrcChg = totalRemainingWidth * weightPrcChgColL / weightTotalL;
            int widthColYield = totalRemainingWidth * weightYieldColL / weightTotalL;
            int widthColYldChg = totalRemainingWidth * weightYldChgColL / weightTotalL;

            int runningX = paddingLeft;
            int w = 0;
            int h = 0;
            int y = 0;
            if (ticker != null) {
                if (!is5inTab) {
                    w = ticker.getMeasuredWidth();
                    // The ticker is clipped to its column width.
                    if (w > widthColTicker) w = widthColTicker;
                    h = ticker.getMeasuredHeight();
                    y = ((bottom - top) - h)/2;
                    ticker.layout(runningX, y, runningX + w, y + h);
                    // runningX moves past the ticker column only here. When the ticker view is
                    // absent, the name and every later edge start from the left padding.
                    runningX = runningX + widthColTicker + gapWL;
                }
                else {
                    ticker.layout(0, 0, 0, 0);
                }
            }
            if (name != null) {
                w = name.getMeasuredWidth();
                // The name may run into the gap before the time column, stopping 16 px short of
                // its end. At 1280 px that allows 235 + 32 - 16 = 251 px.
                if (w > widthColName + gapWL - 16) w = widthColName + gapWL - 16;
                h = name.getMeasuredHeight();
                y = ((bottom - top) - h)/2;
                name.layout(runningX, y, runningX + w, y + h);
            }
            // With a ticker this gives 9 + 175 + 32 + 235 + 32 + 109 = 592, the time column's
            // right edge, matching the header. Each later field is right-aligned, and the edge
            // advances by a column width plus one gap.
            runningX = runningX + widthColName + gapWL + widthColTime;
            if (time != null) {
                w = time.getMeasuredWidth();
                h = time.getMeasuredHeight();
                y = ((bottom - top) - h)/2;
                time.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColPrice + gapWL;
            if (price != null) {
                w = price.getMeasuredWidth();
                h = price.getMeasuredHeight();
                y = ((bottom - top) - h)/2;
                price.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColPrcChg + gapWL;
            if (prc_chg != null) {
                w = prc_chg.getMeasuredWidth();
                h = prc_chg.getMeasuredHeight();
                y = ((bottom - top) - h)/2;
                prc_chg.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColYield + gapWL;
            if (yield != null) {
                w = yield.getMeasuredWidth();
                h = yield.getMeasuredHeight();
                y = ((bottom - top) - h)/2;
                yield.layout(runningX - w, y, runningX, y + h);
            }
            runningX = runningX + widthColYldChg + gapWL;
            if (yld_chg != null) {
                w = yld_chg.getMeasuredWidth();
                h = yld_chg.getMeasuredHeight();
                y = ((bottom - top) - h)/2;
                yld_chg.layout(runningX - w, y, runningX, y + h);
            }
        }
        // the seperator line
        if (line != null) {
            // Draws a one-pixel line along the bottom of the row, in the row's own coordinates and
            // across its full width.
            line.layout(0, bottom - top - 1, right - left, bottom - top);
        }
    }

    @Override
    public int getRowHeight() {
        // Both heights are computed once and cached. For example, a 10-inch device with a ratio of
        // 1.5 gets 75 * 1.5 = 112 in portrait and 60 * 1.5 = 90 in landscape, truncated by the int
        // cast.
        if (heightP == -1) {
            heightP = (int)((BloombergHelper.getInstance().isBigTabletDevice() ? height10P : height7P)*BloombergHelper.getInstance().getDPIScalingRatio());
        }
        if (heightL == -1) {
            heightL = (int)((BloombergHelper.getInstance().isBigTabletDevice() ? height10L : height7L)*BloombergHelper.getInstance().getDPIScalingRatio());
        }
        // Any orientation other than portrait gets the landscape height.
        return BloombergHelper.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? heightP : heightL;
    }

    @Override
    public void adjustLayout(int newOrientation) {
        // Text styles for the ticker and both change fields are chosen by device size, 10-inch
        // styles on big tablets and 7-inch ones otherwise. They are passed with the new
        // orientation to the inherited adjustTextStyle. The ticker gets two styles and each change
        // field gets four.
        boolean isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
        if (ticker == null) ticker = (TextView)this.findViewById(R.id.ticker);
        if (ticker != null) {
            adjustTextStyle(ticker, newOrientation, isBigTab ? R.style.T06_10 : R.style.T05_7,
                                                    isBigTab ? R.style.T15_10 : R.style.T18_7);
        }
        if (prc_chg == null) prc_chg = (TextView)this.findViewById(R.id.prc_chg);
        if (prc_chg != null) {
            adjustTextStyle(prc_chg, newOrientation, isBigTab ? R.style.T05_10 : R.style.T04_7,
                                                     isBigTab ? R.style.T04_10 : R.style.T03_7,
                                                     isBigTab ? R.style.T16_10 : R.style.T16_7,
                                                     isBigTab ? R.style.T17_10 : R.style.T17_7);
        }
        if (yld_chg == null) yld_chg = (TextView)this.findViewById(R.id.yld_chg);
        if (yld_chg != null) {
            adjustTextStyle(yld_chg, newOrientation, isBigTab ? R.style.T05_10 : R.style.T04_7,
                                                     isBigTab ? R.style.T04_10 : R.style.T03_7,
                                                     isBigTab ? R.style.T16_10 : R.style.T16_7,
                                                     isBigTab ? R.style.T17_10 : R.style.T17_7);
        }
    }

    public void updateData(MarketSecurityItem item) {
        // The views are looked up here too, because the adapter fills a freshly inflated row
        // before its first layout.
        if (name == null) name = (TextView)this.findViewById(R.id.name);
        if (name != null) name.setText(item.ShortName);
        if (ticker == null) ticker = (TextView)this.findViewById(R.id.ticker);
        if (ticker != null) {
            // If the id contains :GOV anywhere, its last four characters are dropped, so ABC:GOV
            // shows as ABC. Other ids are shown unchanged.
            if (item.Id.indexOf(":GOV") != -1) {
                ticker.setText(item.Id.substring(0, item.Id.length() - 4)); // strip the ":GOV" suffix
            }
            else {
                ticker.setText(item.Id);
            }
        }
        if (time == null) time = (TextView)this.findViewById(R.id.time);
        // The remaining fields show values taken from the item's Values under fixed keys. The row
        // does no formatting of its own.
        if (time != null) time.setText(item.Values.get("px:UTIME"));
        if (price == null) price = (TextView)this.findViewById(R.id.price);
        if (price != null) price.setText(item.Values.get("px:PR005"));
        if (prc_chg == null) prc_chg = (TextView)this.findViewById(R.id.prc_chg);
        if (prc_chg != null) prc_chg.setText(item.Values.get("px:PR051"));
        if (yield == null) yield = (TextView)this.findViewById(R.id.yield);
        if (yield != null) yield.setText(item.Values.get("px:YL004"));
        if (yld_chg == null) yld_chg = (TextView)this.findViewById(R.id.yld_chg);
        if (yld_chg != null) yld_chg.setText(item.Values.get("px:YL054"));
    }
}
