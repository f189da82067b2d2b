package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Web view that reports a filtered content height for each orientation. It ignores a height equal
 * to the previous story's, and when size changes bounce between two heights it holds the smaller
 * one.
 */
public class AdsWebView extends WebView {

    private static final String me = "AdsWebVw";

    // Layout cycle
    private static final long TM_CYCLE_MAX_LENGTH = 2000;
    private static final int CYCLE_CNT_THRESHOLD = 6;

    /**
     * Previous-story heights start at -1, so no real height is rejected before cacheContentHeight
     * first runs.
     */
    private int contentHeightPrevStoryP = -1;
    private int contentHeightPrevStoryL = -1;
    private int contentHeightCurStoryP = 0;
    private int contentHeightCurStoryL = 0;

    /*
     * Layout cycle detection
     */
    private int cycleWidth = 0;
    private int cycleHeight0 = 0;
    private int cycleHeight1 = 0;

    private int cycleHeight = 0;
    private int cycleCnt = 0;
    private long tmLastCycleStart = 0;

    private boolean cycleDetected = false;

    public AdsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsWebView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        String caller = "onMeasure: ";

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get measured dimension
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // A false result means the measured height equals the previous story's height, so the
        // stored current height is enforced instead.
        boolean isNewHeightTaken = setContentHeight(caller, h);

        // Enforce the correct measured dimension if the change is detected
        // or we are in a layout cycle
        if (!isNewHeightTaken || cycleDetected) {

            // In case of measurement issue, we return correct value
            int hEnforced = getCurHeightByOrientation();

            setMeasuredDimension(w, hEnforced);

            Log.e(me, caller + "measureDim enforced to " + w + "X" + hEnforced);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // The cycle height replaces the current height directly, because setContentHeight does not
        // update it while cycleDetected is set.
        if (detectLayoutCycle(w, h)) {
            cycleDetected = true;

            boolean isPortrait = BloombergHelper.getInstance().isPortraitMode();
            if (isPortrait) {
                contentHeightCurStoryP = cycleHeight;
            } else {
                contentHeightCurStoryL = cycleHeight;
            }

            Log.e(me, "#### Layout cycle detected! Height=" + cycleHeight);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int computeVerticalScrollRange() {

        String caller = "compVerScrlRng: ";
        int h = super.computeVerticalScrollRange();

        setContentHeight(caller, h);

        // The scroll range uses the same filtered height as measuring, not the value from super.
        return getCurHeightByOrientation();
    }

    /**
     * Set the new given height to store story instance and return true if the
     * new height is taken. A height equal to the previous story's height is
     * ignored.
     * 
     * @param h
     */
    public boolean setContentHeight(String who, int h) {

        boolean result = true;

        // In layout cycle case, we limit height to the smaller value of cycle
        if (cycleDetected) {

            // A height not in the cycle ends cycle mode and detection starts again
            if (isHeightWithinCycle(h)) {
                // Caps the height at the smaller of the two alternating heights.
                if (h > cycleHeight)
                    h = cycleHeight;
            } else {
                // This clears cycleDetected before the checks below, so this same height can
                // become the current one.
                breakOutCycleMode();
            }
        }

        boolean isPortrait = BloombergHelper.getInstance().isPortraitMode();

        if (isPortrait) {
            if (h != contentHeightPrevStoryP) {
                // A height counts as a repeat only against the previous story in the current
                // orientation.
                if (contentHeightCurStoryP != h && !cycleDetected) {
                    contentHeightCurStoryP = h;
                }
            } else {
                Log.w(me, who + " repeat prev heightP " + h + ". Ignored it. Still use cur " + contentHeightCurStoryP);
                result = false;
            }

        } else {
            if (h != contentHeightPrevStoryL) {
                if (contentHeightCurStoryL != h && !cycleDetected) {
                    contentHeightCurStoryL = h;
                }
            } else {
                Log.w(me, who + " repeat prev heightL " + h + ". Ignored it. Still use cur " + contentHeightCurStoryL);
                result = false;
            }
        }

        return result;
    }

    /**
     * Call this before a new story loads. Afterwards, a reported height equal to the old story's
     * is rejected in that orientation until the current height changes.
     */
    public void cacheContentHeight() {
        contentHeightPrevStoryP = contentHeightCurStoryP;
        contentHeightPrevStoryL = contentHeightCurStoryL;
    }

    /**
     * Returns true once six size changes at one width alternate A, B, A, B, A, B within
     * TM_CYCLE_MAX_LENGTH of the first. Repeating the other height of the pair leaves the count
     * unchanged, and any third height restarts counting from itself.
     */
    private boolean detectLayoutCycle(int w, int h) {

        boolean result = false;

        long tm = BloombergHelper.now();

        /**
         * Detect layout cycle alternating between two heights at the same
         * width, within 2 seconds of the cycle start
         */
        if (w != cycleWidth) {
            startNewCycle(w, h, tm);
        } else if (tm - tmLastCycleStart >= TM_CYCLE_MAX_LENGTH) {
            startNewCycle(w, h, tm);
        } else if (cycleCnt == 0) {
            // The count is 0 only after breakOutCycleMode.
            startNewCycle(w, h, tm);
        }

        // cycleCnt >= 1
        else {
            if (cycleCnt == 1) {
                // The second height is accepted whatever it is, even if it equals the first.
                cycleHeight1 = h;
                cycleCnt = 2;
            }
            // rule out infinite count
            else if (cycleCnt < CYCLE_CNT_THRESHOLD) {
                if (cycleCnt % 2 == 0) {
                    if (h == cycleHeight0) {
                        cycleCnt++;
                    } else if (h != cycleHeight1) {
                        startNewCycle(w, h, tm);
                    }
                } else {
                    if (h == cycleHeight1) {
                        cycleCnt++;
                    } else if (h != cycleHeight0) {
                        startNewCycle(w, h, tm);
                    }
                }
            } else {
                // Past the threshold the count stops growing. Staying within the pair keeps cycle
                // mode, and any other height restarts detection.
                if (!isHeightWithinCycle(h)) {
                    startNewCycle(w, h, tm);
                }
            }

            // Entering cycle mode
            if (cycleCnt == CYCLE_CNT_THRESHOLD) {
                // For example, alternating 800 and 760 gives a cycleHeight of 760.
                cycleHeight = (cycleHeight0 < cycleHeight1) ? cycleHeight0 : cycleHeight1;
            }

            result = (cycleCnt >= CYCLE_CNT_THRESHOLD);
        }

        return result;
    }

    private void startNewCycle(int w, int h, long tm) {
        cycleDetected = false;
        tmLastCycleStart = tm;
        cycleWidth = w;
        cycleHeight0 = h;
        cycleCnt = 1;
    }

    private void breakOutCycleMode() {
        cycleDetected = false;
        cycleCnt = 0;
    }

    private boolean isHeightWithinCycle(int h) {
        return (h == cycleHeight0 || h == cycleHeight1);
    }

    /**
     * Return the correct height value based on the current orientation.
     */
    private int getCurHeightByOrientation() {
        boolean isPortrait = BloombergHelper.getInstance().isPortraitMode();
        return isPortrait ? contentHeightCurStoryP : contentHeightCurStoryL;
    }

}
