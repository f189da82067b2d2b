package com.torlelor.android.tablet;

/**
 * Holds only constants shared between classes; nothing here is computed at run time.
 */
public class SharedConstants {
	/**
	 * These are the shared constants between different classes
	 * 
	 */
	// Constants

	// settings file name
	public static final String SETTINGS_FILE = "com.torlelor.android.tablet.consumer.settings";
	public static final String PRELOAD_KEY = "com.torlelor.android.tablet.consumer.settings.preload_key";

	// cache folder of the downloaded cache files
	public static final String CACHE_FOLDER = "cache";

	// cache folder of the downloaded image files
	public static final String IMG_CACHE_DIR = "images";

	/*
	 * Intent extra key names for passing data between View and activities
	 */
	public static final String EXTRA_URLS = "urls";
	/**
	 * Extra key names must match exactly between the sender and the receiver of an Intent.
	 */
	public static final String EXTRA_TITLES = "titles";
	public static final String EXTRA_CATEGORY_NAME = "CategoryName";
	public static final String EXTRA_SOURCE = "Source";
	public static final String EXTRA_SITE_ID = "SiteID";
	public static final String EXTRA_SHOW_TITLE = "showTitle";
	public static final String EXTRA_ADS_MODE = "AdsMode";
	public static final String EXTRA_STREAM_TYPE = "StreamType";
	public static final String EXTRA_STREAM_URL = "streamUrl";

	/**
	 * Both timeouts are in milliseconds: 5 seconds to connect, 15 seconds to read.
	 */
	public static final int SHORT_CONNECT_TIMEOUT = 5000; // connection timeout
	public static final int SHORT_READ_TIMEOUT = 15000; // read timeout

	/**
	 * The name to be used for logging facility
	 */
	public static final String LOG_TAG = "Bloomberg";

	/**
	 * Default image url path for newly created stories
	 */
	public static final String DEF_IMAGE_URL_L = "http://www.images.example/images/defaultL";
	public static final String DEF_IMAGE_URL_P = "http://www.images.example/images/defaultP";

	/**
	 * The l suffix makes the last multiply long. 24*60*60*1000 = 86,400,000 milliseconds.
	 */
	public static final long MS_PER_DAY = 24 * 60 * 60 * 1000l;
	public static final long MS_PER_HOUR = 60 * 60 * 1000l;
	public static final long MS_PER_MINUTE = 60 * 1000l;
	public static final long MS_PER_SECOND = 1000l;
	/**
	 * Same value as MS_PER_HOUR, 3,600,000 milliseconds.
	 */
	public static final long ONE_HOUR_MILLIS = 60 * 60 * 1000l;
	
	/**
	 * 10*1000 is an int widened to long: 10,000 milliseconds.
	 */
	public static final long PLAY_CONTROLLER_TTL = 10*1000; // timeout in ms

	/*
	 * ads loading modes supported by the app
	 */
	// no ads for the story at all
	public static final String ADS_MODE_NONE = "none";
	// ads shown the first time the user steps into the story
	public static final String ADS_MODE_FIRST = "first";
	// ads will be shown each time the story is shown
	public static final String ADS_MODE_EVERY = "every";

	/*
	 * Types of streams.
	 */
	// live tv streaming
	public final static String STREAM_TYPE_LIVE_TV = "LiveTV";

	// scrolling articles and icons
	public final static String STREAM_TYPE_NEWS_ARTICLE = "NewsArticle";

	// featured videos
	public final static String STREAM_TYPE_FEATURED = "Featured";
}
