package com.torlelor.android.tablet.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.View;

/** Horizontal gradient bar filled up to a ratio of its width */
public class GradientBar extends View {

    /**
     * Gradient runs top to bottom from clrs[0] to clrs[1].
     */
    private int clrs[] = new int[2];
    private float ratio = 1;

    /** Simple constructor */

    public GradientBar(Context context) {
        super(context);
        // Only this constructor clears the background. Inflated bars keep any XML background.
        super.setBackgroundDrawable(null);
        init();
    }

    /** Constructor */

    public GradientBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** Does generic initialization */

    private final void init() {
        setClickable(false);
        setFocusable(false);

        // Make the colors full green & black.
        clrs[0] = Color.GREEN;
        clrs[1] = Color.BLACK;
    }

    /** Sets the gradient 1 color */

    public void setColor(int clr) {
        clrs[0] = clr;
        invalidate();
    }

    /** Sets the gradient 2 color */

    public void setColor2(int clr) {
        clrs[1] = clr;
        invalidate();
    }

    /** Sets the ratio of the gradient (1=full, 0=empty) */

    public void setRatio(float r) {
        ratio = r;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A NaN ratio draws nothing.
        if (Float.isNaN(ratio)) return;

        // A new drawable is built on each draw, so color changes take effect on the next
        // invalidate.
        GradientDrawable grad = new GradientDrawable(
                Orientation.TOP_BOTTOM, clrs);
        grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        Rect rc = canvas.getClipBounds();
        // Fill width is the clip width times the ratio. For example, width 200 and ratio 0.25 give
        // 50.
        int r = (int) (rc.width() * ratio);

        // Truncates only when the result lies within the clip. A ratio of 1 or more draws the full
        // clip width.
        if (r >= rc.left && r < rc.right) {
            // use smaller
            rc.right = r;
        }

        grad.setBounds(rc);
        grad.draw(canvas);
    }

}
