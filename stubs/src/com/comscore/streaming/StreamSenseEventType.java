// Stand-in for the comScore streaming SDK's event types (see StreamSense).
package com.comscore.streaming;

public enum StreamSenseEventType {
    BUFFER, PLAY, PAUSE, END, CUSTOM
}
