/*
 * Sends video analytics by building a one-entry parameter map and passing it to Metrics.onEvent
 * under an event name. Reports cover the live TV hour, titles, sources, categories and play
 * lengths, and play lengths are first turned into range labels. The featured and news-article
 * event constants hold the same string, so reports for both go out under one event name, and only
 * the parameter key and value separate them. Every call is independent and keeps no state.
 */
package com.torlelor.android.tablet.video;

import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VideoMetrics {

    // params - actions
    public static final String METRICS_PARAM_ACTION = "Action";

    // video types
    public static final String METRICS_PARAMVAL_FEATURED = "TopVideo";
    public static final String METRICS_PARAMVAL_FEATURED_AUTO = "TopVideoAuto";
    public static final String METRICS_PARAMVAL_NEWS = "News";
    public static final String METRICS_PARAMVAL_COMPANY_NEWS = "CompanyNews";

    // Live TV
    public static final String METRICS_EVENT_LIVE_TV = "LiveTV";

    // Featured Video
    public static final String METRICS_EVENT_FEATURED_VIDEO = "VideoPlayback";

    // News Article Video
    public static final String METRICS_EVENT_NEWS_ARTICLE_VIDEO = "VideoPlayback";
    /**
     * Parameter keys used in the maps; each report puts exactly one of these.
     */
    public static final String METRICS_PARAM_CATEGORY = "Category";
    public static final String METRICS_PARAM_SOURCE = "Source";
    public static final String METRICS_PARAM_HOUR = "Hour";
    public static final String METRICS_PARAM_TITLE = "Title";

    /**
     * The time is converted by BloombergHelper.ny2LocalTime before the hour is read.
     */
    public static void reportLiveTVHour(long time) {

        Map<String, String> map = new HashMap<String, String>();

        Date nyTime = BloombergHelper.ny2LocalTime(time);
        // Date.getHours reads the hour in the device's default time zone.
        int hour = nyTime.getHours();

        // Pads single-digit hours to two characters, so 7 becomes "07" and 14 stays "14".
        map.put(METRICS_PARAM_HOUR, hour >= 10 ? Integer.toString(hour) : "0" + hour);
        Metrics.onEvent(METRICS_EVENT_LIVE_TV, map);

    }

    public static void reportLiveTVTitle(String value) {

        reportVideoTitle(value, METRICS_EVENT_LIVE_TV);
    }

    public static void reportLiveTVPlayLength(long millisec) {

        reportVideoPlayLength(millisec, METRICS_EVENT_LIVE_TV);
    }

    public static void reportFeaturedVideoTitle(String value) {

        reportVideoTitle(value, METRICS_EVENT_FEATURED_VIDEO);
    }

    public static void reportFeaturedPlayLength(long millisec) {

        reportVideoPlayLength(millisec, METRICS_EVENT_FEATURED_VIDEO);
    }

    public static void reportNewsArticleVideoTitle(String value) {

        reportVideoTitle(value, METRICS_EVENT_NEWS_ARTICLE_VIDEO);
    }

    public static void reportNewsArticleVideoPlayLength(long millisec) {

        reportVideoPlayLength(millisec, METRICS_EVENT_NEWS_ARTICLE_VIDEO);
    }

    /**
     * Shared by the title methods; the title value goes into the map as given.
     */
    private static void reportVideoTitle(String value, String event) {

        Map<String, String> map = new HashMap<String, String>();
        map.put(METRICS_PARAM_TITLE, value);
        Metrics.onEvent(event, map);

    }

    /**
     * The bucket label is sent under the "Action" key, not under a length key.
     */
    private static void reportVideoPlayLength(long millisec, String event) {

        Map<String, String> map = new HashMap<String, String>();

        String val = formatPlayTime(millisec);

        map.put(METRICS_PARAM_ACTION, val);
        Metrics.onEvent(event, map);

    }

    public static void reportNewsArticleVideoCategory(String cat) {

        Map<String, String> map = new HashMap<String, String>();
        map.put(METRICS_PARAM_CATEGORY, cat);
        Metrics.onEvent(METRICS_EVENT_NEWS_ARTICLE_VIDEO, map);

    }

    public static void reportNewsArticleVideoSource(String src) {

        Map<String, String> map = new HashMap<String, String>();
        map.put(METRICS_PARAM_SOURCE, src);
        Metrics.onEvent(METRICS_EVENT_NEWS_ARTICLE_VIDEO, map);

    }

    public static void reportFeaturedVideoSource(String src) {

        Map<String, String> map = new HashMap<String, String>();
        map.put(METRICS_PARAM_SOURCE, src);
        Metrics.onEvent(METRICS_EVENT_FEATURED_VIDEO, map);

    }

    /**
     * Each upper bound is inclusive and each lower bound exclusive, so exactly 60000 ms is "1-5"
     * and 300000 ms is still "1-5". For example, 450000 ms, which is 7.5 minutes, passes the first
     * three tests only at the 600000 check and gives "5:01-10". Anything under 60000, including
     * negative values, gives "Less than 1 minute".
     */
    private static String formatPlayTime(long millisec) {

        String val;

        if (millisec < 60000) {
            val = "Less than 1 minute";
        } else if (millisec <= 300000) {
            val = "1-5";
        } else if (millisec <= 600000) {
            val = "5:01-10";
        } else if (millisec <= 900000) {
            val = "10:01-15";
        } else if (millisec <= 1200000) {
            val = "15:01-20";
        } else if (millisec <= 1800000) {
            val = "20:01-30";
        } else if (millisec <= 3600000) {
            val = "30:01-60";
        } else {
            val = "More than 60 minutes";
        }

        return val;
    }

}
