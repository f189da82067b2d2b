/*
 * Declares the two callbacks MyMediaController calls after showing or hiding its controls.
 */
package com.torlelor.android.tablet.video;

public interface VisibilityListener {

    public void onShown();

    public void onHidden();
}
