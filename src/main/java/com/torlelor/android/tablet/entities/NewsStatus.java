/*
 * Read state and time for one news item, identified by its sid. A static helper sorts a list of
 * these by time.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewsStatus
{
    public String sid;
    public int    read;
    public long   time;
    
    public NewsStatus(String _sid, int _read, long _time)
    {
        sid  = _sid;
        read = _read;
        time = _time;
    }
    
    /**
     * Compares the times directly instead of subtracting, so a difference too large for an int
     * cannot flip the sign.
     */
    static final Comparator<NewsStatus> TIME_ORDER = new Comparator<NewsStatus>() {
        @Override
        public int  compare(NewsStatus n1, NewsStatus n2) {
            return n1.time < n2.time ? -1 : (n1.time == n2.time ? 0 : 1);
        }
    };
    /**
     * Sorts in place, earliest time first. Collections.sort is stable, so entries with equal times
     * keep their relative order.
     */
    public static void  sort(ArrayList<NewsStatus> statusList)
    {
        Collections.sort(statusList, TIME_ORDER);
    }
}
