/*
 * Described group of securities whose list starts empty, so items can be appended at once.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;

public class MarketItem
{
	public String Description;
	public ArrayList<MarketSecurityItem> Securities = new ArrayList<MarketSecurityItem>();
}
