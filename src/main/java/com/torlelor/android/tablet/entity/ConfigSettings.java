/*
 * Serializable holder for ad settings read as plain public fields, with a last-update timestamp
 * kept behind a setter and getter.
 */
package com.torlelor.android.tablet.entity;

import com.torlelor.android.tablet.entities.AdConfig;

import java.io.Serializable;
import java.util.List;

public class ConfigSettings implements Serializable {
	/**
	 * Stays 0 until setLastUpdateTS is called.
	 */
	private long lastUpdateTS = 0;	
	public String firstVideoShowsAd;
	public String prerollFrequency;
	public String platform;
	public List<AdConfig> ads;
	
	public void setLastUpdateTS(long ts) {
		lastUpdateTS = ts;
	}
	
	public long getLastUpdateTS() {
		return lastUpdateTS;
	}	
}
