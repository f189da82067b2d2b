/*
 * Extends the platform media controller so that one registered VisibilityListener is told when the
 * controls show or hide. Each override runs the platform behavior first and then notifies the
 * listener, if one is set.
 */
package com.torlelor.android.tablet.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MyMediaController extends MediaController {

    private VisibilityListener mListener;

    public MyMediaController(Context context) {

        super(context);
    }

    public MyMediaController(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    /**
     * Replaces any earlier listener, and null stops notifications.
     */
    public void setVisibilityListener(VisibilityListener listener) {

        mListener = listener;
    }

    @Override
    public void show() {

        super.show();

        if (mListener != null) {
            mListener.onShown();
        }
    }

    @Override
    public void show(int timeout) {

        super.show(timeout);

        if (mListener != null) {
            mListener.onShown();
        }
    }

    @Override
    public void hide() {

        super.hide();

        if (mListener != null) {
            mListener.onHidden();
        }
    }

}
