/*
 * Holds one ad slot's configuration (a name, a site id and a URI) and is serializable. The kind of
 * ad is read from the name by substring tests, and findByName looks a config up in a list by its
 * exact name.
 */
package com.torlelor.android.tablet.entities;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class AdConfig implements Serializable {
	String name = null;
	String siteid = null;
	String uri = null;
	boolean isInterstitial = false;

	public AdConfig() {
	}
	
	public AdConfig(String name, String siteid, String uri) {
		this.name = name;
		this.siteid = siteid;
		this.uri = uri;
	}

	public AdConfig(String name, String siteid, String uri, boolean isInterstitial) {
		this(name, siteid, uri);
		this.isInterstitial = isInterstitial;
	}

	public String getName() {
		return name;
	}

	public String getSiteId() {
		return siteid;
	}

	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Scans the list in order and returns the first config whose name equals the given one,
	 * case-sensitively. Returns null when the list or name is null or nothing matches, so a
	 * duplicate name after the first is never returned.
	 */
	public static AdConfig findByName(final List<AdConfig> ads, final String name) {
		if (ads == null || name == null) return null;
		Iterator<AdConfig> iterator = ads.iterator();
		while (iterator.hasNext()) {
			AdConfig config = iterator.next();
			if(name.equals(config.name))
				return config;
		}
		return null;
	}

	/**
	 * Case-sensitive substring test on the name, so a config named "Preroll Portrait" matches both
	 * "Preroll" and "Portrait". isPortrait and isPreroll below apply the same test to fixed words.
	 */
	public boolean matchType(String adType) {
		return getName().contains(adType);
	}


	/**
	 * Check whether the ad is Pre-roll Portrait
	 */
	public boolean isPortrait() {
		return getName().contains("Portrait");
	}

	/**
	 * Check whether an ad can be Pre-roll
	 */
	public boolean isPreroll() {
		return getName().contains("Preroll");
	}

}
