/*
 * Player actions, each mapped to a short lowercase code that toString returns. Some codes differ
 * from the names, so AddToPlaylist gives "playlist" and ClosedCaptioningOn gives "ccon".
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum PlayerInteraction {
    Pause("pause"),
    Play("play"),
    Minimize("minimize"),
    ScreenChange("screenchange"),
    Skip("skip"),
    Stop("stop"),
    Scrub("scrub"),
    AirPlayOn("airplayon"),
    AirPlayOff("airplayoff"),
    AddToPlaylist("playlist"),
    ClosedCaptioningOn("ccon"),
    ClosedCaptioningOff("ccoff");;

    public String value;
    PlayerInteraction(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
}
