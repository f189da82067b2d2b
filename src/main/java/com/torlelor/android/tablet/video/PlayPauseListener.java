/*
 * Declares two callbacks, one for play and one for pause.
 */
package com.torlelor.android.tablet.video;

public interface PlayPauseListener {

    public void onPlay();

    public void onPause();
}
