// Stand-in for the comScore streaming analytics SDK, which no registry serves: it keeps the
// persistent, clip and play-list labels it is given, logs each notification and keeps the last
// ones, so a run or a test can see what the player reported.
package com.comscore.streaming;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamSense {
    private static final String TAG = "StreamSense";
    /** Every notification since start: the event type and all labels in force then. */
    public static final List<Map<String, String>> notifications = new ArrayList<Map<String, String>>();

    /** A set of labels: a clip or a play list. */
    public static class Labeled {
        private final Map<String, String> labels;

        Labeled(Map<String, String> labels) {
            this.labels = labels;
        }

        public Map<String, String> getLabels() {
            return labels;
        }
    }

    private final Map<String, String> labels = new HashMap<String, String>();
    private Labeled clip;
    private Labeled playlist;

    public void reset() {
        labels.clear();
        clip = null;
        playlist = null;
    }

    public void setLabel(String key, String value) {
        labels.put(key, value);
    }

    public void setLabels(Map<String, String> values) {
        labels.putAll(values);
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setClip(Map<String, String> values) {
        clip = values == null ? null : new Labeled(new HashMap<String, String>(values));
    }

    public Labeled getClip() {
        return clip;
    }

    public void setPlaylist(Map<String, String> values) {
        playlist = values == null ? null : new Labeled(new HashMap<String, String>(values));
    }

    public Labeled getPlaylist() {
        return playlist;
    }

    public void notify(StreamSenseEventType type, long position) {
        notify(type, null, position);
    }

    public void notify(StreamSenseEventType type, Map<String, String> eventLabels, long position) {
        Map<String, String> all = new HashMap<String, String>(labels);
        if (playlist != null) {
            all.putAll(playlist.getLabels());
        }
        if (clip != null) {
            all.putAll(clip.getLabels());
        }
        if (eventLabels != null) {
            all.putAll(eventLabels);
        }
        all.put("event", type.name());
        all.put("position", Long.toString(position));
        synchronized (notifications) {
            notifications.add(all);
        }
        Log.i(TAG, "notify " + all);
    }
}
