package com.torlelor.android.tablet.entities;

// Fields are named after the search service's field codes.
public class SearchItem {
	/**
	 * Public fields with no defaults, so any of them may be null.
	 */
	public String DS202;
	public String DS213;
	public String DS520;
	public String DS290;
	public String WBTKR;
}
