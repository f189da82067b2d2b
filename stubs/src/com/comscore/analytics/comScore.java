// Stand-in for the comScore analytics SDK, which no registry serves: it logs each call and keeps
// what it was given.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public final class comScore {
    private static final String TAG = "comScore";
    public static Context appContext;
    public static String publisherSecret;
    public static String pixelURL;
    public static boolean started;

    public static void setAppContext(Context context) {
        appContext = context;
        Log.i(TAG, "setAppContext");
    }

    public static void setPublisherSecret(String secret) {
        publisherSecret = secret;
        Log.i(TAG, "setPublisherSecret");
    }

    public static void setPixelURL(String url) {
        pixelURL = url;
        Log.i(TAG, "setPixelURL " + url);
    }

    public static void start() {
        started = true;
        Log.i(TAG, "start");
    }
}
