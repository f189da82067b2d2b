/*
 * Formats a Unix time given in seconds as text, using a caller-supplied pattern and time zone, and
 * provides a fixed GMT-5 zone constant.
 */
package com.torlelor.android.tablet.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {

    public static final TimeZone TIMEZONE_GMT_5 = TimeZone.getTimeZone("GMT-5");

    @SuppressLint("SimpleDateFormat")
    public static String format(String format, int unixTime, TimeZone timeZone) {

        String s = "";

        // A zero time or a format the helper reports as null or empty returns the empty string.
        if (unixTime != 0 && !BloombergHelper.isNullOrEmpty(format)) {

            SimpleDateFormat df = new SimpleDateFormat(format);
            df.setTimeZone(timeZone);

            Calendar c = new GregorianCalendar();
            // Multiplying by 1000L widens to long first, because an int product would overflow for
            // any present-day seconds value.
            c.setTimeInMillis(unixTime * 1000L);
            c.setTimeZone(timeZone);

            s = df.format(c.getTime());

        }

        return s;

    }

}
