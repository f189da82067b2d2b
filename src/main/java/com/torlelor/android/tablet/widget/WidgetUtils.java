/*
 * Stateless static helpers for the widget code. They convert between integer lists and arrays,
 * turn a past timestamp into a localized "time ago" phrase, and read the stored news timestamp.
 * They also load and save one widget-styles string in a private preferences file. The two style
 * methods share the same file and key, so loadWidgetStyles returns whatever saveWidgetStyles last
 * stored, and "" before any save.
 */
package com.torlelor.android.tablet.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.views.news.NewsView;

import java.util.ArrayList;
import java.util.Date;

class WidgetUtils {

    private static final String widgetSettings = "BlpWidgetSettings";
    private static final String widgetStyles = "WidgetStyles";

    /**
     * Puts a space after every value, trailing one included, so {3, 7} gives "3 7 "; null and an
     * empty array both give "".
     */
    public static String intArray2String(int[] arr) {
        if (arr != null) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i < arr.length; ++i) {
                sb.append(arr[i]);
                sb.append(" ");
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Never returns null: a null or empty list gives a zero-length array; a null element would
     * throw while unboxing.
     */
    public static int[] ArrayList2IntArray(ArrayList<Integer> intL) {
        int rtn[];
        if (intL == null || intL.size() == 0) {
            rtn = new int[0];
        } else {
            rtn = new int[intL.size()];
            for (int i=0; i<rtn.length; ++i) {
                rtn[i] = intL.get(i);
            }
        }
        return rtn;
    }

    /**
     * @param referenceTime the time of the last update
     * @return  A string representing the time passed between now and the last update, in nice format
     */
    public static String lastUpdateTime(Context cntx, Date referenceTime, String caller_name) {
        long minutesSinceLastUpdate = 0;
        String result = "";

        Date now = new Date();
        // Integer division truncates before Math.round sees the value, so 119,999 ms gives 1
        // minute; a null referenceTime throws here, outside the try block.
        minutesSinceLastUpdate = Math.round(((now.getTime() - referenceTime.getTime()) / 60000));
        if (minutesSinceLastUpdate < 0) {
            // we're confused, the timestamp is in the future..
            result = "";
        }
        else {
            try {
                // Bands: under 60 minutes gives minutes, under 1440 gives hours, otherwise days;
                // e.g. 150 minutes gives 150 / 60 = 2 hours, again truncated.
                if (minutesSinceLastUpdate < 60) {
                    // minutes
                    if (minutesSinceLastUpdate == 1)
                        result = (String)cntx.getResources().getText(R.string.minute_ago);
                    else
                        result = ((String)cntx.getResources().getText(R.string.plural_minute_ago)).replace(
                                "%d", String.valueOf(minutesSinceLastUpdate));
                } else if (minutesSinceLastUpdate < 1440) {
                    // hours
                    int hours = (int)Math.round(minutesSinceLastUpdate / 60);
                    // Exactly one uses the singular text; other counts replace "%d" in the plural
                    // text with the number.
                    if (hours == 1)
                        result = (String)cntx.getResources().getText(R.string.hour_ago);
                    else
                        result = ((String)cntx.getResources().getText(R.string.plural_hour_ago)).replace(
                                "%d", String.valueOf(hours));
                } else {
                    // days, but lets stop here if too old
                    int days = (int)Math.round(minutesSinceLastUpdate / 1440);
                    // At 7 days (10,080 minutes) or more, result stays "", so very old updates
                    // show no text.
                    if (days < 7) {
                        if (days == 1)
                            result = (String)cntx.getResources().getText(R.string.day_ago);
                        else
                            result = ((String)cntx.getResources().getText(R.string.plural_day_ago)).replace(
                                    "%d", String.valueOf(days));
                    }
                }
            }
            catch (Exception e) {
                // Any exception while reading or casting resource text is logged under the
                // caller's tag, and the method returns "".
                Log.e(caller_name, "lastUpdateTime() excp: " + e.toString());
                result = "";
            }
        }
        return result;
    }
    /**
     * A missing value reads as "", which fails to parse, so an absent or non-numeric timestamp
     * returns 0.
     */
    public static long getNewsTimeStamp(Context cntx) {
        SharedPreferences mySharedPreferences = cntx.getSharedPreferences("BloombergSettings", Activity.MODE_PRIVATE);
        String dateStr = mySharedPreferences.getString(NewsView.NEWS_DATE, "");

        long retval;
        try {
            retval = Long.valueOf(dateStr);
        } catch (Exception ex) {
            retval = 0;
        }
        return retval;
    }

    public static String loadWidgetStyles(Context cntx) {
        SharedPreferences settings = cntx.getSharedPreferences(widgetSettings,
                Activity.MODE_PRIVATE);
        return settings.getString(widgetStyles, "");
    }

    public static void saveWidgetStyles(Context cntx, String styles) {
        SharedPreferences settings = cntx.getSharedPreferences(widgetSettings,
                Activity.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putString(widgetStyles, styles);
        // commit writes synchronously, so a later loadWidgetStyles sees the new value.
        editor.commit();
    }

}
