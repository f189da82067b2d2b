/*
 * Carries the result of a version check, as a freshness code and an update URL, together with the
 * settings that control a nag message. The boolean settings are stored as 0 or 1 ints behind
 * boolean accessors. hashCode sums the message and nag fields, so two results with the same
 * message settings hash alike.
 */
package com.torlelor.android.tablet.entities;

/**
 * Holds the version freshness, the latest version url and the
 * settings needed to display user nag messages.
 */
public class VersionResult {

	public static final String	DEFAULT_LATEST_VERSION_URL	= "http://m.news.example/android/app.apk";
	/**
	 * Equals VERSION_ERROR, so an instance built with the no-arg constructor reports an error
	 * freshness until it is set.
	 */
	public static final int     DEFAULT_FRESHNESS            = -1;
	/**
	 * Freshness codes run from -1 to 3.
	 */
	public static final int VERSION_ERROR = -1;
	public static final int VERSION_LATEST = 0;
	public static final int VERSION_FRESH = 1;
	public static final int VERSION_STALE = 2;
	public static final int VERSION_EXPIRED = 3;
	
	private String message = null;
	private String labelCustomBtn = null;
	private String urlCustomBtn = null;
	private String latestVersion = null;
	/**
	 * 24*60*60*1000 is 86,400,000 milliseconds. It is computed in int arithmetic, fits in int, and
	 * is then widened to long.
	 */
	private long nagFrequency= 24*60*60*1000; // default is once every 24 hrs.
	/**
	 * Never null, because it starts empty and the setter turns null into "".
	 */
	private String msgId = "";
	private int maxNagCount = 5;  //default is 5
	private int showMsgEverytime = 0;  //default is show once
	private int hideCancelBtnForMessage = 0;  // should the cancel button be visible for this message.
	private int msgCountB4ResetApp = 0;   // how many times message is shown before app behavior is reset.
	
	private int	versionFreshness	= DEFAULT_FRESHNESS;
	private String	latestVersionUrl	= DEFAULT_LATEST_VERSION_URL;

	public VersionResult() {
	}

	/**
	 * Sets only the freshness and URL, and every nag field keeps its default.
	 */
	public VersionResult(int versionFreshness, String latestVersionUrl) {
		this.versionFreshness = versionFreshness;
		this.latestVersionUrl = latestVersionUrl;
	}

	public int getVersionFreshness() {
		return versionFreshness;
	}

	public void setVersionFreshness(int versionFreshness) {
		this.versionFreshness = versionFreshness;
	}

	public String getLatestVersionUrl() {
		return latestVersionUrl;
	}

	public void setLatestVersionUrl(String latestVersionUrl) {
		this.latestVersionUrl = latestVersionUrl;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String msg) {
		this.message = msg;
	}
	public String getCustomBtnLabel() {
		return labelCustomBtn;
	}
	public void setCustomBtnLabel(String label) {
		this.labelCustomBtn = label;
	}
	public String getCustomBtnUrl() {
		return urlCustomBtn;
	}
	public void setCustomBtnUrl(String url) {
		this.urlCustomBtn = url;
	}

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String ver) {
        this.latestVersion = ver;
    }
	
	public long getNagFrequency() {
	    return nagFrequency;
	}
	
	public void setNagFrequency(long nagFreq) {
		nagFrequency = nagFreq;
	}


	public String getMessageId() {
		return msgId;
	}

	public void setMessageId(String newId) {
		msgId = (newId == null)? "" : newId ;
	}
	
	
	public long getMaxNagCount() {
		return maxNagCount;
	}

	public void setMaxNagCount(int nagCount) {
		this.maxNagCount = nagCount;
	}
	
	public boolean showMsgEverytime() {
		return (showMsgEverytime != 0);
	}

	public void setShowMsgEverytime(boolean show) {
		// false stores 0 and true stores 1, which the getter reads back through != 0.
		showMsgEverytime = (show == false)? 0 : 1;
	}

	public boolean hideCancelBtnForMessage() {
		return (hideCancelBtnForMessage != 0);
	}

	public void setHideCancelBtnForMessage(boolean hide) {
		hideCancelBtnForMessage = (hide == false)? 0 : 1;
	}
	
	public int getMsgCountB4ResetApp() {
 		return msgCountB4ResetApp;
 	}
 
 	public void setMsgCountB4ResetApp(int count) {
 		msgCountB4ResetApp = count;
 	}
 	

	/**
	 * Adds each field's hash, so field order does not matter and overflow wraps. Integer and small
	 * positive Long hashes equal their values, so the defaults contribute 86,400,000 from
	 * nagFrequency and 5 from maxNagCount. versionFreshness, latestVersionUrl and latestVersion
	 * are not included.
	 */
	@Override
	public int hashCode() {
	    int ret = 0;
	    ret += (message != null)? message.hashCode()  :  0;
	    ret += (labelCustomBtn !=  null)? labelCustomBtn.hashCode() : 0;
	    ret += (urlCustomBtn != null) ? urlCustomBtn.hashCode() : 0;
	    ret += Long.valueOf(nagFrequency).hashCode();
	    ret += (msgId != null)? msgId.hashCode() : 0;
	    ret += Integer.valueOf(maxNagCount).hashCode();
	    ret += Integer.valueOf(showMsgEverytime).hashCode();
	    ret += Integer.valueOf(hideCancelBtnForMessage).hashCode();
	    ret += Integer.valueOf(msgCountB4ResetApp).hashCode();
	    return ret;
	}
}
