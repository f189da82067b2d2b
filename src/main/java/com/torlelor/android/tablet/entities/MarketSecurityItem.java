/*
 * One security with an id, short name, country and an initially empty string-to-string value map.
 */
package com.torlelor.android.tablet.entities;

import java.util.HashMap;

public class MarketSecurityItem
{
	public String                    Id;
	public String                    ShortName;
	public String                    Country;
	public HashMap<String, String>   Values     = new HashMap<String, String>();
}
