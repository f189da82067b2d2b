// Stand-in for the Flurry analytics SDK, which no registry serves: it records each call to the
// log and keeps the events, so a run or a test can see what the app reported.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    /** Every event reported since start: its name, and its parameters under the key "". */
    public static final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
    public static String sessionKey;

    public static void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        sessionKey = null;
        Log.i(TAG, "onEndSession");
    }

    public static void onEvent(String event) {
        onEvent(event, null);
    }

    public static void onEvent(String event, Map<String, String> parameters) {
        Map<String, String> entry = new HashMap<String, String>();
        if (parameters != null) {
            entry.putAll(parameters);
        }
        entry.put("", event);
        synchronized (events) {
            events.add(entry);
        }
        Log.i(TAG, "onEvent " + event + " " + parameters);
    }
}
