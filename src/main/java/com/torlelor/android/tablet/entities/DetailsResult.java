/*
 * Result holder pairing a string-keyed data map with a long date and raw text.
 */
package com.torlelor.android.tablet.entities;

import java.util.HashMap;

public class DetailsResult {
	public HashMap<String,String> stocksData;
	public long                   date;
	public String				  rawData;

}
