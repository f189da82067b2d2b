/*
 * Reads comScore settings from a bundled properties asset, starts the comScore library with them,
 * and builds a user id that is saved once and then reused. The getters hand out that id, a fixed
 * tablet site name and a lazily cached app version for use as analytics labels.
 */
package com.torlelor.android.tablet.mobile.analytics;

import android.content.Context;

import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.util.UUIDGenerator;
import com.comscore.analytics.comScore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ComscoreAnalytics
{
	public static final String DAxSiteNameHandset = "bloomberg-android-app-classic";
	public static final String DAxSiteNameTablet = "bloomberg-android-tablet-classic";

	private static final int AppID = 703;

	private String	COMSCORE_USER_ID				= "comscore_id";

	private String	mProdVersion					= null;
	private long	mTimeStamp;
	private String	mUserId;

	public ComscoreAnalytics(Context context)
	{
		InputStream istream = null;
		Properties props = new Properties();
		try
		{
			istream = context.getAssets().open("comScore.properties", Context.MODE_PRIVATE);
			props.load(istream);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			BloombergHelper.closeStream(istream);
		}

		// Initialize comScore with app context
		if (istream != null && !props.isEmpty())
		{
			comScore.setAppContext(context);
			comScore.setPublisherSecret(props.getProperty("PublisherSecret"));
			comScore.setPixelURL(props.getProperty("PixelURL") + "c2=" + props.getProperty("CustomerC2"));
			comScore.start();
		}

		// Must run before generateUserId, since a newly created id embeds this timestamp.
		mTimeStamp = BloombergHelper.now() / 1000;
		mUserId = generateUserId();
	}

	/**
	 * A saved id is reused across runs, so stored "abc.1234" returns "703.abc.1234"; only a null
	 * or empty setting makes a new one and saves it.
	 */
	private String generateUserId()
	{
		String ret = BloombergHelper.getInstance().getSettings(COMSCORE_USER_ID);
		if (BloombergHelper.isNullOrEmpty(ret))
		{
			ret = UUIDGenerator.getRandomUUID() + "." + mTimeStamp;
			BloombergHelper.getInstance().saveSettings(COMSCORE_USER_ID, ret);
		}

		return "703." + ret;
	}

	public String getProductName()
	{
		return DAxSiteNameTablet;
	}

	public String getProductVersion()
	{
		if (BloombergHelper.isNullOrEmpty(mProdVersion))
		{
			mProdVersion = BloombergHelper.getInstance().getVersion();
		}

		return mProdVersion;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public String getUserRegId()
	{
		return null;
	}

}
