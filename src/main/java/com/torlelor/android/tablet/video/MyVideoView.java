/*
 * Extends VideoView so that each start or pause call also notifies an optional PlayPauseListener,
 * once the playback call itself has returned.
 */
package com.torlelor.android.tablet.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when playback starts or pauses.
 */
public class MyVideoView extends VideoView {

    private PlayPauseListener listener;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, start and pause behave exactly as in VideoView.
     */
    @Override
    public void start() {
        super.start();
        if (listener != null) {
            listener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) {
            listener.onPause();
        }
    }
}
