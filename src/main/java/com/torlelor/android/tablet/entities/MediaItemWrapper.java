/*
 * Describes one playable media entry, which is an ad, an on-demand item or a live stream. Entries
 * are built only through three factory methods, each fixing the ad and live flags. The private
 * constructor fills default ids and titles according to those flags, and the ad flag alone decides
 * getPublisher. URL and title can be changed later. The tagging strings (codes, names, keywords,
 * tickers) start null and are set through setters.
 */
package com.torlelor.android.tablet.entities;

import com.torlelor.android.tablet.util.BloombergHelper;

public class MediaItemWrapper {
	private String mUrl;
	private String mId;
	private long mLength;
	private String mTitle;
	private long mPublishDate;
	private boolean mIsAdvertisement;
	private boolean mIsLive;
	private String mNiCodes;
	private String mPeopleNames;
	private String mPeopleCodes;
	private String mKeywords;
	private String mCompanyTickers;
	
	private static final String PUBLISHER_OF_ADS = "Advertisement";
	private static final String PUBLISHER_OF_NON_ADS = "Bloomberg";
	private static final String DEF_ID_OF_ADS = null;
	private static final String DEF_TITLE_OF_ADS = "Advertisement";
	private static final long DEF_PUBLISH_DATE_OF_ADS = 0;
	
	private static final String DEF_ID_OF_LIVE = null;
	private static final String DEF_TITLE_OF_LIVE = "LiveTV";
	
	/**
	 * Ads get the fixed ad title and a publish date of 0; the URL, id and length are kept as
	 * given.
	 */
	public static MediaItemWrapper newAdvertisementInstance(String url, String id, long lengthInSec) {
		return new MediaItemWrapper(url, id, lengthInSec, DEF_TITLE_OF_ADS, DEF_PUBLISH_DATE_OF_ADS, true, false);
	}
	
	/**
	 * Neither flag is set, so no defaults apply and the id and name are stored exactly as given.
	 */
	public static MediaItemWrapper newVodInstance(String url, String id, long lengthInSec, String name, long publishDate) {
		return new MediaItemWrapper(url, id, lengthInSec, name, publishDate, false, false);
	}
	
	/**
	 * Live items always get the null default id, whatever the source.
	 */
	public static MediaItemWrapper newLiveInstance(String url, long lengthInSec, String title, long publishDate) {
		return new MediaItemWrapper(url, DEF_ID_OF_LIVE, lengthInSec, title, publishDate, false, true);
	}
	
	// instances are created through the factory methods only
	private MediaItemWrapper(String url, String id, long lengthInSec, String title, long publishDate, boolean isAdvertisement, boolean isLive) {
		mUrl = url;
		mId = id;
		// An ad id that is null or "" ends as the null default, so the two are stored alike.
		if(isAdvertisement && BloombergHelper.isNullOrEmpty(id)){
			mId = DEF_ID_OF_ADS;
		}
		mLength = lengthInSec;
		mTitle = title;
		if(isAdvertisement && BloombergHelper.isNullOrEmpty(title)){
			mTitle = DEF_TITLE_OF_ADS;
		}
		// A live item whose title is "" gets "LiveTV". An on-demand item keeps an empty title as
		// given.
		if(isLive && BloombergHelper.isNullOrEmpty(title)){
			mTitle = DEF_TITLE_OF_LIVE;
		}
		mPublishDate = publishDate;
		mIsAdvertisement = isAdvertisement;
		mIsLive = isLive;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url){
		mUrl = url;
	}
	
	public String getId() {
		return mId;
	}
	
	/**
	 * Returns the length passed to a factory, whose parameter is named in seconds.
	 */
	public long getDurationInSeconds() {
		return mLength;
	}
	
	public String getName() {
		return mTitle;
	}
	
	public void setName(String title){
		mTitle = title;
	}
	
	public long getPublishDate() {
		return mPublishDate;
	}
	
	public boolean isAdvertisement() {
		return mIsAdvertisement;
	}
	
	public boolean isLive() {
		return mIsLive;
	}
	
	/**
	 * Depends only on the ad flag. Ads report the ad publisher constant; every other item, live
	 * streams included, reports the non-ad constant.
	 */
	public String getPublisher() {
		return isAdvertisement() ? PUBLISHER_OF_ADS : PUBLISHER_OF_NON_ADS;
	}

	public String getNiCodes() {
		return mNiCodes;
	}

	public void setNiCodes(String niCodes) {
		mNiCodes = niCodes;
	}

	public String getPeopleNames() {
		return mPeopleNames;
	}

	public void setPeopleNames(String peopleNames) {
		mPeopleNames = peopleNames;
	}

	public String getPeopleCodes() {
		return mPeopleCodes;
	}

	public void setPeopleCodes(String peopleCodes) {
		mPeopleCodes = peopleCodes;
	}

	public String getKeywords() {
		return mKeywords;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public String getCompanyTickers() {
		return mCompanyTickers;
	}

	public void setCompanyTickers(String companyTickers) {
		mCompanyTickers = companyTickers;
	}
}
