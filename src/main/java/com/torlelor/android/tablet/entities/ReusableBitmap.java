/*
 * Pairs an image URL with a bitmap, a status code and a last-access time, all public and mutable.
 * Status codes run from 0 to 6, with the minimum and maximum constants set to the first and last
 * of them.
 */
package com.torlelor.android.tablet.entities;

import android.graphics.Bitmap;

public class ReusableBitmap {
    public static final int STATUS_MIN_VALUE   = 0;
    public static final int STATUS_CACHE_HIT   = 0;
    public static final int STATUS_CACHE_MISS  = 1;
    public static final int STATUS_REQUESTED   = 2;
    public static final int STATUS_NO_PIXELS   = 3;
    public static final int STATUS_NOT_MANAGED = 4;
    public static final int STATUS_UNINITIALIZED  = 5;
    public static final int STATUS_NOT_AVAILABLE  = 6;
    public static final int STATUS_MAX_VALUE   = STATUS_NOT_AVAILABLE;
    
    public String   url = null;
    public int      status = STATUS_NOT_AVAILABLE;
    public Bitmap   bmp = null;
    public long     lastAccessTM = 0L;
    
    /**
     * Starts with STATUS_NOT_AVAILABLE, no bitmap and a last-access time of 0.
     */
    public ReusableBitmap(String u) {
        this(u, STATUS_NOT_AVAILABLE);
    }
    
    public ReusableBitmap(String u, int s) {
        url = u;
        status = s;
    }
}
