/*
 * Result holder for a list of per-stock string maps, a long date and raw text; the list starts
 * null.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;
import java.util.HashMap;

public class MyStocksResult
{
    public long date;
    public ArrayList<HashMap<String,String>> stocksData;
    public String rawData;
}
