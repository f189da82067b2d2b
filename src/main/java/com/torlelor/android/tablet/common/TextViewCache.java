/*
 * Caches TextViews under string keys, where one key may hold several views. A key maps to a single
 * TextView until a second distinct view is cached, and from then on to an ArrayList of views.
 * Every read and write of the map happens while holding lock. Each method first turns the hint
 * into a key through getTextViewCacheKey, which returns the hint unchanged.
 */
package com.torlelor.android.tablet.common;

import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class TextViewCache {

    private final static String me = "TxtVwCache"; 

    private Object lock = new Object();

    /**
     * Key: key, Val: TextView || ArrayList<TextView>
     */
    public Hashtable<String, Object> key2TxtVwMap = new Hashtable<String, Object>();

    /**
     * Checks if a TextView for given hint exists in cache.
     * 
     * @param hint
     */
    public boolean doesTextViewExist(String hint) {

        boolean exist = false;
        // A null hint throws NullPointerException, since Hashtable rejects null keys.
        String key = getTextViewCacheKey(hint);

        synchronized (lock) {
            exist = key2TxtVwMap.containsKey(key);
        }
        return exist;
    }

    /**
     * Adds text view to list of TextViews to be cached.
     * 
     * @param hint
     * @param v
     */
    public void cacheTextView(String hint, TextView v) {

        String key = getTextViewCacheKey(hint);

        synchronized (lock) {

            // A new key stores the view itself. Views are compared with equals, so caching the
            // same view twice changes nothing.
            if (!key2TxtVwMap.containsKey(key)) {
                key2TxtVwMap.put(key, v);
            } else {

                Object val = key2TxtVwMap.get(key);
                if (val instanceof TextView) {

                    if (val.equals(v)) {
                        return;
                    }
                    // A second distinct view turns the entry into a list holding both.
                    ArrayList<TextView> vws = new ArrayList<TextView>();
                    vws.add((TextView) val);
                    vws.add(v);

                    key2TxtVwMap.put(key, vws);

                } else if (val instanceof ArrayList<?>) {

                    @SuppressWarnings("unchecked")
                    ArrayList<TextView> vws = (ArrayList<TextView>) val;

                    int cnt = vws.size();
                    // Check for existing view
                    for (int i = 0; i < cnt; ++i) {
                        if (vws.get(i).equals(v)) {
                            return;
                        }
                    }
                    vws.add(v);
                } else {
                    Log.e(me, "Unknown cache val type: " + val.getClass().toString());
                }
            }
        }
    }

    /**
     * Removes text view from the list of cached TextViews.
     * 
     * @param hint
     * @param v
     */
    public boolean removeTextView(String hint, TextView v) {

        boolean removed = false;
        String key = getTextViewCacheKey(hint);

        synchronized (lock) {

            if (key2TxtVwMap.containsKey(key)) {

                Object val = key2TxtVwMap.get(key);
                if (val instanceof TextView) {
                    if (v.equals(val)) {
                        key2TxtVwMap.remove(key);
                        removed = true;
                    }
                } else if (val instanceof ArrayList<?>) {

                    @SuppressWarnings("unchecked")
                    ArrayList<TextView> list = (ArrayList<TextView>) val;

                    // When the last view leaves a list, the key is dropped. A list left with one
                    // view stays a list and is not turned back into a single TextView.
                    if (list.remove(v)) {

                        // Empty slot removed from cache
                        if (list.size() == 0) {
                            key2TxtVwMap.remove(key);
                        }
                        removed = true;
                    }
                }
            }
        }
        // Returns false when the key is absent or the view is not cached under it.
        return removed;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<TextView> getCachedTextViews(String hint) {

        ArrayList<TextView> vws = null;

        String key = getTextViewCacheKey(hint);

        synchronized (lock) {

            if (key2TxtVwMap.containsKey(key)) {

                Object val = key2TxtVwMap.get(key);

                // Returns a new list, so callers can iterate it after the lock is released; null
                // means the key is absent.
                vws = new ArrayList<TextView>();

                if (val instanceof TextView) {
                    vws.add((TextView) val);
                } else if (val instanceof ArrayList<?>) {
                    vws.addAll((ArrayList<TextView>) val);
                } else {
                    Log.e(me, "Unknown cache val type: " + val.getClass().toString());
                    vws = null;
                }
            }
        }
        return vws;
    }

    public void clear() {

        synchronized (lock) {
            key2TxtVwMap.clear();
        }
    }

    /**
     * Identity mapping; overriding it changes the key every method uses.
     */
    protected String getTextViewCacheKey(String hint) {
        return hint;
    }
}
