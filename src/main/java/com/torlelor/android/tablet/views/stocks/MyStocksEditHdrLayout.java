/*
 * Places the edit screen's header labels (ticker, position, price) so that they line up with the
 * row columns. Left and right padding depend on whether the device is a big tablet. On each
 * layout, the width left after the padding, the two move icons with their spacing, and the delete
 * icon is split into four equal gaps that together take 20%, and three equal column widths. Each
 * label keeps its measured size, starts at its column's left edge and is centred vertically.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class MyStocksEditHdrLayout extends RelativeLayout {
    private static final int weightTicker = 100;
    private static final int weightPosition = 100;
    private static final int weightPrice = 100;
    /**
     * All weights are 100, so the total is 300 and each column gets a third of the width that
     * remains after the gaps.
     */
    private static final int weightTotal = weightTicker + weightPosition + weightPrice;

    private static final int numGaps = 4;
    private static final int gapRatio = 20;

    /**
     * These sizes are raw pixels and are not scaled for screen density.
     */
    private static final int widthUpDownIcon = 43;
    private static final int widthDelIcon = 34;

    private static final int spacingIcon = 9;
    private static final int paddingLeft10 = 30;
    private static final int paddingRight10 = 30;
    private static final int paddingLeft7 = 15;
    private static final int paddingRight7 = 15;

    private View ticker = null;
    private View position = null;
    private View price = null;

    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int wGap = 0;
    private int wTicker = 0;
    private int wPosition = 0;

    public MyStocksEditHdrLayout(Context context) {
        super(context);
        calculatePaddings();
    }

    public MyStocksEditHdrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        calculatePaddings();
    }

    public MyStocksEditHdrLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        calculatePaddings();
    }

    private void calculatePaddings() {
        boolean isBigtab = BloombergHelper.getInstance().isBigTabletDevice();
        paddingLeft = (isBigtab ? paddingLeft10 : paddingLeft7);
        paddingRight = (isBigtab ? paddingRight10 : paddingRight7);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are looked up once and cached; any label that is not found is simply skipped
        // below.
        if (ticker == null) ticker = findViewById(R.id.ticker);
        if (position == null)
            position = (TextView) findViewById(R.id.position);
        if (price == null) price = findViewById(R.id.price);

        calculateWeightedWidth(r - l);

        // The first column starts after the left padding, the two move icons, their spacing and
        // one gap; e.g. on a big tablet that is 30 + 86 + 9 + wGap.
        int x = paddingLeft + widthUpDownIcon * 2 + spacingIcon + wGap;
        int y, w, h;

        if (ticker != null) {
            w = ticker.getMeasuredWidth();
            h = ticker.getMeasuredHeight();
            // y is relative to this layout's own top, so each label is centred within the header's
            // height.
            y = (b - t - h) / 2;
            ticker.layout(x, y, x + w, y + h);
            // The step uses the computed column width rather than the measured width, so column
            // starts do not depend on label length.
            x += wTicker + wGap;
        }
        if (position != null) {
            w = position.getMeasuredWidth();
            h = position.getMeasuredHeight();
            y = (b - t - h) / 2;
            position.layout(x, y, x + w, y + h);
            x += wPosition + wGap;
        }
        if (price != null) {
            w = price.getMeasuredWidth();
            h = price.getMeasuredHeight();
            y = (b - t - h) / 2;
            price.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Example for a big tablet 1000 px wide: wLeft = 1000 - 30 - 86 - 9 - 34 - 30 = 811, wGap =
     * 811*20/100/4 = 40 (integer division), wLeft becomes 811 - 160 = 651, and wTicker = wPosition
     * = 651*100/300 = 217.
     */
    private void calculateWeightedWidth(int wTotal) {
        int wLeft = wTotal - paddingLeft - widthUpDownIcon * 2 - spacingIcon -
            widthDelIcon - paddingRight;
        wGap = wLeft * gapRatio / 100 / numGaps;
        wLeft = wLeft - wGap * numGaps;
        wTicker = wLeft * weightTicker / weightTotal;
        wPosition = wLeft * weightPosition / weightTotal;
    }
}
