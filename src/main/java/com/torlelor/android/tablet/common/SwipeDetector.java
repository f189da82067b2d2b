/*
 * Recognises horizontal swipes in two ways and tells registered listeners about them. As a gesture
 * listener, onFling judges a swipe from the two fling events and their X velocity. onTouch instead
 * pairs each down event with the next up event and compares the distance moved. Both use the same
 * two static thresholds, computed from the device size and DPI scaling ratio reported by the
 * shared helper. Listeners are kept in a list guarded by lsnrLock and notified in registration
 * order.
 */
package com.torlelor.android.tablet.common;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

    public interface SwipeListener {

        void onLeftSwipe(MotionCoordinates coord);

        void onRightSwipe(MotionCoordinates coord);

    }

    private static final String me = "swpDtr";
    /**
     * Minimum travel along the swipe axis, in pixels; -1 means not yet computed, which the
     * constructor checks.
     */
    private static float minDistanceinPixels = -1;
    private static float maxOffPathinPixels = -1;
    /**
     * Minimum absolute X velocity for onFling, in the pixels-per-second units GestureDetector
     * supplies.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Start of the current touch, set on each down event and read at the next up event.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    private Object lsnrLock = new Object();
    private ArrayList<SwipeListener> listeners = new ArrayList<SwipeListener>();

    static {
        // Computed at class load; the constructor recomputes any value still at -1.
        calMinDistanceinInch();
        calMaxOffPathinPixel();
    }

    public SwipeDetector() {
        if (minDistanceinPixels == -1) {
            calMinDistanceinInch();
        }
        if (maxOffPathinPixels == -1) {
            calMaxOffPathinPixel();
        }
    }

    private static void calMinDistanceinInch() {
        float sz = BloombergHelper.getInstance().getDeviceSize();
        float d;
        // Distance in inches by screen size: above 8.5 gives 2.2, above 6.8 up to 8.5 gives 1.8,
        // and anything at or below 6.8 gives 1.2. For a size of 7 and a scaling ratio of 2, the
        // result is 160 * 1.8 * 2 = 576 pixels.
        if (sz > 8.5) {
            d = 1.1f * 2;
        } else if (sz > 6.8 && sz <= 8.5) {
            d = 1.8f;
        } else if (sz >= 4.5 && sz <= 6.8) {
            d = 0.6f * 2;
        } else {
            d = 0.6f * 2;
        }
        SwipeDetector.minDistanceinPixels = (float) (160.0f * d * BloombergHelper
                .getInstance().getDPIScalingRatio());
    }

    private static void calMaxOffPathinPixel() {
        // 160 pixels scaled by the same ratio, so a ratio of 1.5 allows 240 pixels of drift.
        SwipeDetector.maxOffPathinPixels = (float) (160.0 * BloombergHelper
                .getInstance().getDPIScalingRatio());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        boolean result = false;
        try {
            if (Math.abs(e1.getY() - e2.getY()) > maxOffPathinPixels) {
                return false;
            }

            // e1 is the down event and e2 the current one, so a positive e1.x - e2.x means the
            // finger moved left. Listeners get null coordinates from this path. An exception
            // thrown here, even by a listener, is caught, and the method returns false because
            // result is set only after the listener call.
            if (e1.getX() - e2.getX() > minDistanceinPixels
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                onLeftSwipe(null);
                result = true;
            } else if (e2.getX() - e1.getX() > minDistanceinPixels
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                onRightSwipe(null);
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private void onLeftSwipe(MotionCoordinates coord) {
        // Listeners run while lsnrLock is held, so a registration from another thread waits until
        // every listener has returned.
        synchronized (lsnrLock) {
            for (int i = 0; i < listeners.size(); i++) {
                Log.i(me, "notify LEFT swipe. "
                        + BloombergHelper.stripPkgName(listeners.get(i)
                        .getClass().toString()));
                listeners.get(i).onLeftSwipe(coord);
            }
        }
    }

    private void onRightSwipe(MotionCoordinates coord) {
        synchronized (lsnrLock) {
            for (int i = 0; i < listeners.size(); i++) {
                Log.i(me, "notify RIGHT swipe. "
                        + BloombergHelper.stripPkgName(listeners.get(i)
                        .getClass().toString()));
                listeners.get(i).onRightSwipe(coord);
            }
        }
    }

    private void onTopToBottomSwipe() {
        Log.i(me, "onTopToBottomSwipe!");
    }

    private void onBottomToTopSwipe() {
        Log.i(me, "onBottomToTopSwipe!");
    }

    public void registerClickListener(SwipeListener l) {
        // Null is ignored, and a listener equal to one already present is not added again, so each
        // is notified once per swipe.
        if (l != null) {
            synchronized (lsnrLock) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i).equals(l)) {
                        Log.w(me, "regSwpLsnr() ignored. Already exists. "
                                + l.getClass().toString());
                        return;
                    }
                }
                listeners.add(l);
                Log.i(me,
                        "regSwpLsnr() added. " + l.getClass().toString());
            }
        }
    }

    public void unregisterClickListener(SwipeListener l) {
        if (l != null) {
            synchronized (lsnrLock) {
                boolean removed = false;
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i).equals(l)) {
                        // Only the first match is removed; registration keeps duplicates out.
                        listeners.remove(i);
                        removed = true;
                        Log.i(me, "unregSwpLsnr() OK. Removed. "
                                + l.getClass().toString());
                        break;
                    }
                }
                if (!removed) {
                    Log.w(me, "unregSwpLsnr() ignored. Not found. "
                            + l.getClass().toString());
                }
            }
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every down and up event, whether or not a swipe was reported, and false
        // for all other actions.
        boolean isSwiped = true;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                break;
            }

            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up, so a finger moving right gives a negative deltaX. With
                // a 288-pixel minimum and 160-pixel drift limit, down (500, 300) and up (100, 320)
                // give deltaX 400 and deltaY -20, so onRightSwipe gets both points.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                if (Math.abs(deltaX) > minDistanceinPixels
                        && Math.abs(deltaY) < maxOffPathinPixels) {
                    if (deltaX < 0) {
                        onLeftSwipe(new MotionCoordinates(downX, upX, downY,
                                upY));
                        // Breaking here skips the vertical test, which only logs.
                        break;
                    }
                    if (deltaX > 0) {
                        onRightSwipe(new MotionCoordinates(downX, upX, downY,
                                upY));
                        break;
                    }
                } else {
                    Log.i(me,
                            "Swipe was only " + Math.abs(deltaX)
                                    + " long, need at least "
                                    + minDistanceinPixels);
                }

                if (Math.abs(deltaY) > minDistanceinPixels
                        && Math.abs(deltaX) < maxOffPathinPixels) {
                    if (deltaY < 0) {
                        onTopToBottomSwipe();
                        break;
                    }
                    if (deltaY > 0) {
                        onBottomToTopSwipe();
                        break;
                    }
                } else {
                    Log.i(me,
                            "Swipe was only " + Math.abs(deltaX)
                                    + " long, need at least "
                                    + minDistanceinPixels);
                }
                break;
            }
            default:
                // A second finger, as in a pinch, makes the gesture no swipe: the up event may
                // belong to the other finger.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                    // NaN makes deltaX NaN at the next up event, and every comparison with NaN is
                    // false, so that up reports no swipe; the next down event resets the value.
                    downX = Float.NaN;
                }
                isSwiped = false;
        }
        return isSwiped;
    }
}
