/*
 * Stream categories whose toString returns a short or hyphenated code, so VideoOnDemand gives
 * "vod" and PreRoll gives "pre-roll".
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum StreamType {
    PreRoll("pre-roll"),
    VideoOnDemand("vod"),
    LiveTV("live-tv"),
    LiveEvent("live-event"),
    MidRoll("mid-roll"),
    Audio("aud"),
    NotPreDefined("not-pre-defined");
    
    public String value;
    StreamType(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }

}
