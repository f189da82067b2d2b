/*
 * Result holder for a list of market groups, a long date and raw text; the list starts null.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;

public class MarketsResult
{
	public long date;
	public ArrayList<MarketItem> listMarkets;
	public String rawData;
}
