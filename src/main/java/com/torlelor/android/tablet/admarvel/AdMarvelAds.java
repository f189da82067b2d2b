package com.torlelor.android.tablet.admarvel;

import com.torlelor.android.tablet.util.BloombergHelper;

import java.io.Serializable;

/**
 * Ad response populated by a default Gson instance, so each field name must match its JSON key
 * exactly. Only the setters shown can change values after parsing; streamurl, clickurl and length
 * are set only from the JSON.
 */
public class AdMarvelAds implements Serializable {

    /**
     * Fixed so serialized instances stay readable when fields are added or removed.
     */
    private static final long serialVersionUID = -4821046606768777835L;
    
    private static final String LOG_PREFIX ="AdMrvl: ";    
    
    private String streamurl;
    private String streamwifiurl;
	private String stream3g;
	private String clickurl;
	private String streamwifiurlhls;
	private String stream3ghls;
 
	private int length;

	public AdMarvelAds() {
		super();
	}

	/**
	 * @return the streamurl
	 */
	public String getStreamUrl() {
		return streamurl;
	}

	/**
	 * @return the streamwifiurl, or the streamurl if no wifi url is set
	 */
	public String getStreamwifiurl() {
		// Returns null only when both the wifi URL and streamurl are unset.
		return !BloombergHelper.isNullOrEmpty(streamwifiurl) ? streamwifiurl : streamurl;
	}

    /**
     * @param streamwifiurl the streamwifiurl to set
     */
    public void setStreamwifiurl(String streamwifiurl) {
        this.streamwifiurl = streamwifiurl;
    }
    
    /**
     * @return the stream3g
     */
	public String getStream3g() {
		return stream3g;
    }

	/**
	 * @param stream3g the stream3g to set
	 */
	public void setStream3g(String stream3g) {
		this.stream3g = stream3g;
	}

    /**
     * @return the streamwifiurlhls
     */
    public String getStreamwifiurlhls() {
        return streamwifiurlhls;
    }

    /**
     * @param streamwifiurlhls the streamwifiurlhls to set
     */
    public void setStreamwifiurlhls(String streamwifiurlhls) {
        this.streamwifiurlhls = streamwifiurlhls;
    }

    /**
     * @return the stream3ghls
     */
    public String getStream3ghls() {
        return stream3ghls;
    }

    /**
     * @param stream3ghls the stream3ghls to set
     */
    public void setStream3ghls(String stream3ghls) {
        this.stream3ghls = stream3ghls;
    }

	public int getLength() {
		return length;
	}

	public String getClickUrl() {
		return clickurl;
	}

}
