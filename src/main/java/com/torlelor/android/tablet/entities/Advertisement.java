/*
 * Plain mutable record for one advertisement, whose public fields are filled directly or through
 * makeImageAd.
 */
package com.torlelor.android.tablet.entities;

public class Advertisement {
	public String source;
	
	public String image_url;
	public int width;
	public int height;
	
	public String click_url;
	
	public String type;
	
	public String id;
	public String key;
	
	/**
	 * Fixes type to "image" and leaves id and key null, so callers that need them must assign the
	 * fields afterwards.
	 */
	public static Advertisement makeImageAd(String source, String image_url, int width, int height, String click_url) {
		Advertisement ad = new Advertisement();
		ad.source = source;
		ad.image_url = image_url;
		ad.width = width;
		ad.height = height;
		ad.click_url = click_url;
		
		ad.type = "image";
		
		return ad;
	}
}
