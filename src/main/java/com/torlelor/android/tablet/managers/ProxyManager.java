/*
 * Fetches and parses remote data for the tablet app: news headlines and story bodies, category
 * lists, config and ad feeds, market and stock quotes, industry trees, charts, symbol search,
 * version checks and images. Most GET fetches go through sendRequest, which checks connectivity,
 * appends a cached device-info query parameter built by appendInfoToURL and returns the response
 * body only on HTTP 200, or null. Each caller then parses that body with Gson, a kXML pull parser
 * or a line reader and closes the stream. Security property keys are renamed to "px:"-prefixed
 * field names through a mapping loaded from a raw resource, which the market, mover and stock
 * parsers share. Most callers report a missing response or a failure as null rather than by
 * throwing, and an instance created at class load is exposed through getInstance.
 */
package com.torlelor.android.tablet.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelAds;
import com.torlelor.android.tablet.admarvel.AdMarvelAdsJsonParser;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.ChartDataPoint;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.entities.DetailsResult;
import com.torlelor.android.tablet.entities.IndustryItem;
import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.entities.MarketsResult;
import com.torlelor.android.tablet.entities.MyStocksResult;
import com.torlelor.android.tablet.entities.NewsArtifact;
import com.torlelor.android.tablet.entities.NewsArtifact.ArtifactType;
import com.torlelor.android.tablet.entities.NewsArtifactPhotoAsset;
import com.torlelor.android.tablet.entities.NewsArtifactPhotoAsset.AssetType;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.entities.NewsStories;
import com.torlelor.android.tablet.entities.NewsStory;
import com.torlelor.android.tablet.entities.SearchItem;
import com.torlelor.android.tablet.entities.SecurityWEIGroups;
import com.torlelor.android.tablet.entities.SecurityWEIGroups.SecurityWEIGroup;
import com.torlelor.android.tablet.entities.SecurityWEIGroups.SecurityWEIItem;
import com.torlelor.android.tablet.entities.VersionResult;
import com.torlelor.android.tablet.entities.VideoContentItem;
import com.torlelor.android.tablet.entities.VideoContentItem.VideoStream;
import com.torlelor.android.tablet.entities.VideoTVFeatureStrip;
import com.torlelor.android.tablet.entities.VideoTVFeatureStrip.PositionalVideoContent;
import com.torlelor.android.tablet.entity.ConfigSettings;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.news.NewsDataStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class ProxyManager {
	/**
	 * Used in checkVersionFreshness: any version containing ".TEST" after its first character is
	 * sent to the check service as this value instead.
	 */
	public static final String VERSION_PREFIX_TESTING = "0.9.TEST";
	
	/**
	 * A version ending with this suffix sends VER_CHK_MODE_MARKET_PLACE as the mode in the version
	 * check request; every other version sends VER_CHK_MODE_OTHERS.
	 */
	public static final String VERSION_SUFFIX_MARKET_PLACE = ".100";
	public static final String VER_CHK_MODE_OTHERS = "constab";
	public static final String VER_CHK_MODE_MARKET_PLACE = "constabmkt";
	public static final String ADMARVEL_URL_STEM = "http://ads.admarvel.com/fam/postGetAd.php?timeout=15000&phone_headers=HTTP_USER_AGENT%3D%3EAndroid";
	public static final String MOBAPP_DATA_SERVER_APP_CONFIG_URL = "http://content-api.example/apps/config/biz?platform=androidtablet&outfields=ads";
	/**
	 * Device-portal base: getStoryIDTokenName maps URLs containing it to the "sid" token, and
	 * chart and online image requests are built on it.
	 */
	private static final String M_BLOOMBERG_DATA_SERVER_URL = "http://device-portal.example/android/";
	/**
	 * Base for most content requests; URLs containing it, but not the device-portal base, use the
	 * "storyid" token in getStoryIDTokenName.
	 */
	private static final String MOBAPP_DATA_SERVER_URL = "http://content-api.example/apps/";
	/**
	 * Category headlines URL: getNewsList appends the category id to it, and isNewsHeadlineUrl
	 * accepts any URL that starts with it.
	 */
	public static final String MOBAPP_DATA_SERVER_NEWS_HEADLINES_URL = MOBAPP_DATA_SERVER_URL + "business/news/headlines?category=";
	/**
	 * Only exact equality with this string marks a featured headline URL, so any extra parameter
	 * makes isFeaturedNewsHeadlineUrl return false.
	 */
	public static final String MOBAPP_DATA_SERVER_URL_FEATURED_NEWS = MOBAPP_DATA_SERVER_URL
		+ "servlet/GetFeaturedNews?mode=headlines&product=biz&storyformat=json&Outfields=ET,UT,HL,SID,SUM,ATTS";
	public static final String MOBAPP_DATA_SERVER_NEWS_CATEGORIES_URL = MOBAPP_DATA_SERVER_URL
		+ "business/newscategories";
	public static final String MOBAPP_DATA_SERVER_URL_NEWS_BODY_URL = MOBAPP_DATA_SERVER_URL
		+ "business/news/fullstory?storyid=";
	/**
	 * Story body base; guids built by getFeaturedHeadlinesOfOneTopic start with it, which makes
	 * getNews route them to the XML parser in getNewsFromWDS.
	 */
	public static final String WDS_NEWS_BODY_URL = "http://story-data.example/bb/rssstory?sid=";
	/**
	 * isNewsVideoStripUrl compares against this string ignoring case, and getNewsVideoStrip
	 * fetches it directly.
	 */
	public static final String MOBAPP_DATA_SERVER_NEWS_VIDEO_STRIP_URL = MOBAPP_DATA_SERVER_URL
		+ "business/tvpromo?platform=androidtablet";
	/**
	 * Upper bound, in characters, of each comma-separated ticker batch in getMyStocksDetails; it
	 * limits the list before URL encoding, not the full request URL.
	 */
	private static final int MAX_LEN_MY_STKS_URL = 512;
	private static final String LOG_TAG = "prxyMgr";

	/**
	 * Created when the class loads and handed out by getInstance.
	 */
	private static ProxyManager instance = new ProxyManager();
	/**
	 * 240 × 500 = 120,000 ms, two minutes, used as both the connect and the socket timeout for
	 * every client sendRequest builds.
	 */
	private int connection_Timeout = 240 * 500;
	/**
	 * Filled once in the constructor and shared by each client that sendRequest creates.
	 */
	private HttpParams my_httpParams = null;

	/**
	 * Hands one fixed id and password to the networking stack's authentication callback, but only
	 * a limited number of times, so repeated challenges with rejected credentials end instead of
	 * repeating without limit.
	 */
	public class HttpAuthenticator extends Authenticator {
		private String mID;
		private String mPassword;
		/**
		 * Count of credentials handed out since the last reset; nothing resets it automatically,
		 * so clearretryCount or setRetryCount must be called before the authenticator is reused.
		 */
		private int mRetryCount = 0;
		/**
		 * The default of 1 allows a single attempt per reset.
		 */
		private int mMaxRetryCount = 1;

		HttpAuthenticator(String id, String password) {
			super();

			mID = id;
			mPassword = password;
		}

		public void clearretryCount() {
			mRetryCount = 0;
		}
		public void setRetryCount(int count) {
			mRetryCount = count;
		}
		public final int getRetryCount() {
			return mRetryCount;
		}

		public void setMaxRetryCount(int count) {
			mMaxRetryCount = count;
		}
		public final int getMaxRetryCount() {
			return mMaxRetryCount;
		}

		/**
		 * Returns null once mRetryCount reaches mMaxRetryCount, which tells the caller no
		 * credentials are available; with the defaults the first call returns credentials and
		 * raises the count to 1, and the second call returns null.
		 */
		protected PasswordAuthentication getPasswordAuthentication() {
			PasswordAuthentication pa = null;

			if (mRetryCount < mMaxRetryCount) {
				mRetryCount++;

				// mPassword must be non-null here, since toCharArray is called on it.
				pa = new PasswordAuthentication(mID, mPassword.toCharArray());
			}

			return (pa);
		}
	}

	/**
	 * Both timeouts come from connection_Timeout, so a stalled connect or a stalled read each give
	 * up after two minutes.
	 */
	public ProxyManager() { 
		my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
		HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);
	}

	public String getBdyStartUrl() {
		return (WDS_NEWS_BODY_URL);
	}

	/**
	 * Fetches the featured headlines and maps each non-dummy story to a list item. Returns null
	 * for an index outside NewsDataStore.featuredTOPCodes, an empty topic code, no response or any
	 * parse failure; an empty list means the response held only dummy stories or none. The index
	 * is validated, but getFeaturedNewsUri returns the same URL for every index.
	 */
	public ArrayList<NewsListItem> getFeaturedHeadlinesOfOneTopic(int topicIdx) {
        if ((topicIdx < 0) || (topicIdx >= NewsDataStore.featuredTOPCodes.size()))
            return null;
        String topicName = NewsDataStore.featuredTOPCodes.get(topicIdx);
        if (topicName == null || topicName.length() == 0)
            return null;
        String urlString = getFeaturedNewsUri(topicIdx);

        if (urlString == null || urlString.length() == 0)
            return null;

		ArrayList<NewsListItem> listNews = new ArrayList<NewsListItem>();
		InputStream in = null;
		try {
			in = sendRequest(urlString);
			if (in == null)
				return null;

            Gson gson = new GsonBuilder().create();
            // Gson returns null for an empty body, which makes the next line throw and the catch
            // turn the result into null.
            NewsStories stories = gson.fromJson(new InputStreamReader(in), NewsStories.class);
            
			Iterator<NewsStory> iter = stories.getStories().iterator();
            while (iter.hasNext()) {
            	NewsStory news = iter.next();
            	//If the news is dummy news, dont' add it.
            	if(BloombergHelper.isDummyHeadline(news.getHeadline())) {
            		continue;
            	}
            
				NewsListItem item = new NewsListItem();

				// Both category and privateId are the fixed "Featured" tag, unlike getNewsList,
				// which uses the caller's category name.
				item.category = "Featured";
				item.privateId = "Featured";
				item.title = news.getHeadline();
				item.description = news.getSummary();
				item.sid = news.getIdentifier().getId();
				// The guid is the story-body base followed by the story id, and link repeats it;
				// getNews later sees that base and parses the story with getNewsFromWDS.
				item.guid = getBdyStartUrl() + item.sid;
				item.link = item.guid;
				// The feed's date is in seconds; the long literal keeps the product in long
				// arithmetic, so 1,300,000,000 s becomes 1,300,000,000,000 ms without int
				// overflow.
				item.pubDate = news.getDate() * 1000L;
				// Records when the item was fetched, separate from its publication time.
				item.date = Calendar.getInstance().getTimeInMillis();
				
				// Only the first photo asset supplies the thumbnail; a story without photo assets
				// keeps the item's default image fields.
				List<NewsArtifactPhotoAsset> assets = news.getAssets(AssetType.PHOTO);
				if(assets != null){
					Iterator<NewsArtifactPhotoAsset> assetIter = assets.iterator();
					if(assetIter.hasNext()){
						NewsArtifactPhotoAsset asset = assetIter.next();
						item.imageUrl = asset.getUrl();
						item.imageDes = "Photo";
						item.imgWidth = asset.getWidth();
						item.imgHeight = asset.getHeight();
					}
				}

				listNews.add(item);
            }
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a malformed body, discards the partial list, so callers get
			// null rather than a truncated list.
			listNews = null;
		} finally {
			// Runs on every exit from the try, including the early return of null when no stream
			// arrived.
			BloombergHelper.closeStream(in);
		}

		return (listNews);
	}

	/**
	 * Returns the instance created at class load.
	 */
	public static ProxyManager getInstance() {
		return (instance);
	}

	public String getStartUrl() {
		return (MOBAPP_DATA_SERVER_URL);
	}

	/**
	 * Reads the stream line by line and rejoins the lines with "\n", so line endings become \n and
	 * a final newline is always added; for example "a\r\nb" becomes "a\nb\n". On an IOException
	 * the text read so far is returned, and the reader wrapping the stream is passed to
	 * closeStream at the end.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		try {
			while (true) {
				String line = reader.readLine();

				if (line == null)
					break;
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "cnvtStrm2Str excp: " + BloombergHelper.fmtExcp(e));
		} finally {
			BloombergHelper.closeStream(reader);
		}

		return (sb.toString());
	}

	/**
	 * Issues a GET with the device-info parameter appended and returns the response body only for
	 * HTTP 200. It returns null when the connectivity check fails, the status is anything else or
	 * the request throws; errors inside the request are logged, not rethrown. The caller owns the
	 * returned stream and must close it.
	 */
	public InputStream sendRequest(String urlString) throws IOException {
		InputStream in = null;

		// When the connectivity check reports no connection, no request is made and null is
		// returned.
		if (BloombergManager.getInstance().isConnected()) {
			// A new client per call, sharing the timeout parameters set in the constructor.
			DefaultHttpClient client = new DefaultHttpClient(my_httpParams);
			client.getConnectionManager().closeIdleConnections(120, TimeUnit.SECONDS);
			HttpGet myConnection = null;
			HttpResponse response = null;
	
			// Logs the URL before the device-info parameter is appended.
			Log.d( LOG_TAG, "request='" + urlString + "'" );

			try {
				// Appending the parameter inside the try means an error while building it is
				// logged and yields null like any other request failure.
				myConnection = new HttpGet(appendInfoToURL(urlString));

				response = client.execute(myConnection);
	
				// Any other status leaves in null, and that response's body is not read.
				if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
					in = response.getEntity().getContent();
			} catch (Exception e) {
				Log.e(LOG_TAG, "sndReq excp: " + BloombergHelper.fmtExcp(e));
				e.printStackTrace();
				Log.e(LOG_TAG, "No connectivity - check your data connection.");
			}
		}

		return (in);
	}

	/**
	 * Cached, already URL-encoded device-info parameter; appendInfoToURL builds it on first use
	 * and reuses it for every later request.
	 */
	private String urlSuffixInfo;

	/**
	 * Appends the cached parameter, joining with '?' when the URL has no query yet and with '&'
	 * otherwise; a URL ending in "?category=7" therefore gets "&" followed by the parameter.
	 */
	private String appendInfoToURL(String urlString) throws IOException {
		if (urlSuffixInfo == null) {
			StringBuilder temp = new StringBuilder("");

			// Start with DEVICE and MODEL, which roughly identify the device
			temp.append((Build.DEVICE + "_" + Build.MODEL).replace(" ", "_"))
					.append(',');
			Context ctx = ContextManager.getInstance().getContext();
			// Without a context a placeholder id is sent instead of the device id; the parameter
			// is cached anyway, so the placeholder stays for the life of the process.
			if (ctx == null)
				temp.append("dummy_dev_id");
			else {
				String dev_id = android.provider.Settings.Secure.getString(
						ctx.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
				Log.i(LOG_TAG, "Android ID=[" + dev_id + "]");
				temp.append(dev_id);
			}
			temp.append(',');
			//OS
			temp.append("Android").append(',');
			// OS version
			temp.append(Build.VERSION.CODENAME.replace(" ", "_")).append(',');
			// bb version
			temp.append(BloombergHelper.getInstance().getVersion().toLowerCase());
			// Locale()
			temp.append(',');
			temp.append(java.util.Locale.getDefault().toString());
			// Language
			temp.append(',');
			temp.append(java.util.Locale.getDefault().getLanguage());

			// The whole comma-separated list is encoded as one query value, so its commas become
			// %2C; UTF-8 is a charset every Java platform must support, so the encoding exception
			// is not expected.
			urlSuffixInfo = "bbandrver=" + URLEncoder.encode(temp.toString(), "UTF-8");

			Log.i(LOG_TAG, "created " + urlSuffixInfo);
		}

		// Chooses the joiner by looking for any '?' in the URL.
		String s = (urlString.indexOf('?') == -1) ? (urlString + "?") : (urlString + "&");

		return (s + urlSuffixInfo);
	}

	/**
	 * POSTs xmlData as UTF-8 XML and returns the body on status 200, otherwise null; unlike
	 * sendRequest, connection and I/O errors reach the caller. When flag_20_50 is true the connect
	 * and read timeouts become 5 s and 15 s; otherwise the connection's own defaults apply.
	 */
	public InputStream sendPostRequest(String url, String xmlData,
			boolean flag_20_50) throws IOException {
		InputStream in = null;

		if (BloombergManager.getInstance().isConnected()) {
			URL u = new URL(appendInfoToURL(url));

			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The length header counts encoded bytes, not characters, because a non-ASCII
			// character takes more than one byte in UTF-8.
			byte[] buff = xmlData.getBytes("UTF8");
			con.setRequestProperty("Content-Length", String.valueOf(buff.length));
			if (flag_20_50) {
				con.setConnectTimeout(5000);
				con.setReadTimeout(15000);
			}
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.connect();
			OutputStream out = con.getOutputStream();

			out.write(buff);
			out.flush();
			// The body is fully written and the output closed before getResponseCode, which waits
			// for the server's reply.
			out.close();

			int responseCode = con.getResponseCode();
			if (responseCode == 200)
				in = con.getInputStream();
		}

		return (in);
	}

	/**
	 * True for any non-empty URL that ends in ".xml", starts with the category headlines prefix or
	 * equals the featured-news URL; null or empty input gives false.
	 */
	public static boolean isNewsHeadlineUrl(String url) {
		boolean b = false;

		if ((url != null) && (url.length() != 0)) {
			if (url.endsWith(".xml") ||
				url.startsWith(MOBAPP_DATA_SERVER_NEWS_HEADLINES_URL) ||
				isFeaturedNewsHeadlineUrl(url)) {
				b = true;
			}
		}

		return (b);
	}

	/**
	 * Exact, case-sensitive comparison; equals is called on url, so a caller other than
	 * isNewsHeadlineUrl must pass a non-null value.
	 */
	public static boolean isFeaturedNewsHeadlineUrl(String url) {
		return url
				.equals(MOBAPP_DATA_SERVER_URL_FEATURED_NEWS);
	}

	/**
	 * Only an exact match with the categories URL counts; null or empty input returns false.
	 */
	public static boolean isNewsCategoryListUrl(String url) {
		boolean b = false;

		if (url != null && url.length() != 0)
			b = url.equals(MOBAPP_DATA_SERVER_NEWS_CATEGORIES_URL);

		return b;
	}

	/**
	 * A story URL is one starting with either story-body base; getNews makes its own parser choice
	 * with contains on the second base.
	 */
	public static boolean isNewsStoryUrl(String url) {
		boolean b = false;

		if ((url != null) && (url.length() != 0)) {
			if (url.startsWith(MOBAPP_DATA_SERVER_URL_NEWS_BODY_URL) ||
				url.startsWith(WDS_NEWS_BODY_URL)) {
				b = true;
			}
		}

		return (b);
	}

	/**
	 * Compares ignoring case, so a URL differing only in letter case still matches; null or empty
	 * input returns false.
	 */
	public static boolean isNewsVideoStripUrl(String url) {
		boolean b = false;

		if ((url != null) && (url.length() != 0)) {
			b = url.equalsIgnoreCase(MOBAPP_DATA_SERVER_NEWS_VIDEO_STRIP_URL);
		}

		return (b);
	}

	/**
	 * Returns the same featured URL whatever the topic index, so every featured topic fetches the
	 * same feed.
	 */
	public static String getFeaturedNewsUri(int topic) {
        return ProxyManager.MOBAPP_DATA_SERVER_URL_FEATURED_NEWS;
    }

	public static String getDefFeaturedNewsUri() {
		return getFeaturedNewsUri(0);
	}

	/**
	 * Picks the query parameter that carries a story id: "sid" for device-portal URLs, "storyid"
	 * for content URLs, and null otherwise or for null input. The device-portal base is tested
	 * first, so a URL containing both bases gets "sid".
	 */
	public static String getStoryIDTokenName(String url) {
		String IDTokenName = null;

		if (url != null) {
			if (url.contains(M_BLOOMBERG_DATA_SERVER_URL)) {
				IDTokenName = "sid";
            } else if (url.contains(MOBAPP_DATA_SERVER_URL)) {
				IDTokenName = "storyid";
			}
		}

		return IDTokenName;
	}

	/**
	 * Fetches an ad feed from uri and parses it with the ad JSON parser. Returns null when there
	 * is no response or on any failure; errors are logged only when the helper's log check allows
	 * the ERROR level.
	 */
	public AdMarvelAds loadAdMarvelAds(String uri) {
		InputStream in = null;
		InputStreamReader reader = null;
		AdMarvelAds ads = null;

		try {
			in = sendRequest(uri);
			if (in == null)
				return null;

			reader = new InputStreamReader(in);
			ads = AdMarvelAdsJsonParser.parse(reader);
		} catch (IOException e) {
			if (BloombergHelper.isLogEnabled("Bloomberg",
					Log.ERROR, LOG_TAG))
				Log.e("Bloomberg", "prxyMgrldAds IOexcp: ", e);
		} catch (Exception e) {
			if (BloombergHelper.isLogEnabled("Bloomberg",
					Log.ERROR, LOG_TAG))
				Log.e("Bloomberg", "prxyMgrLdAds excp: ", e);
		} finally {
			// The reader is closed first and then the raw stream, which covers a stream whose
			// reader was never built; each close swallows its own exception so one failure cannot
			// skip the other.
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
				}
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
		}

		return ads;
	}
	
	/**
	 * Fetches the app config JSON into ConfigSettings and stamps it with the helper's current
	 * time, so callers can judge how old the settings are. Returns null when there is no response
	 * or on any failure.
	 */
	public ConfigSettings getConfigSettings() {
		ConfigSettings settings = null;
		InputStream in = null;

		try {
	        String url = MOBAPP_DATA_SERVER_APP_CONFIG_URL;
			in = sendRequest(url);
			if (in == null) {
				return null;
			}
			
            Gson gson = new GsonBuilder().create();
            settings = gson.fromJson(new InputStreamReader(in), ConfigSettings.class);
            if(settings != null) {
            	// Set the update timestamp
            	settings.setLastUpdateTS(BloombergHelper.now());
            }
		} catch (IOException e) {
			Log.e(LOG_TAG, "getCats IOexcp: " + BloombergHelper.fmtExcp(e));
		} catch (Exception e) {
			Log.e(LOG_TAG, "getCats excp: " + BloombergHelper.fmtExcp(e));
		} finally {
			BloombergHelper.closeStream(in);
		}
        
		return (settings);
	}

	/**
	 * Gson target shapes for the categories response; fields are matched by name to the JSON keys
	 * id, title and forceSelect. getCategories parses a bare array of NewsCategory, not this
	 * wrapper.
	 */
	public static class NewsCategories {
        ArrayList<NewsCategory> settings;
        
        public static class NewsCategory {
            String id;
            String title;
			boolean forceSelect;
        }
    }

	/**
	 * Builds the category list with a fixed Featured entry first, followed by one Category per
	 * server entry in response order. Returns null, dropping the Featured entry too, when no
	 * response arrives or parsing fails; an empty server array gives a list holding only Featured.
	 */
	public ArrayList<Category> getCategories() {
		ArrayList<Category> listCategories = new ArrayList<Category>();

		// Add the 'Featured' category as the first category,
		// always with 0 as its order.

		Category ftCat = new Category();
		ftCat.checked = false;
		ftCat.expanded = false;
		ftCat.shown = false;
		ftCat.more = false;
		ftCat.order = 0;
		ftCat.title = NewsDataStore.featuredNewsCatName;
		// The Featured entry stores the full featured URL, while server categories store just
		// their id, which getNewsList later appends to the headlines prefix.
		ftCat.uri = ProxyManager.getDefFeaturedNewsUri();

		listCategories.add(ftCat);

		InputStream in = null;
		try {
			String url = MOBAPP_DATA_SERVER_NEWS_CATEGORIES_URL;

			in = sendRequest(url);

			if (in == null) {
				return null;
			}
			
            Gson gson = new GsonBuilder().create();
            // Gson returns null for an empty body, which makes the loop throw and the method
            // return null.
            NewsCategories.NewsCategory[] newsCategories = gson.fromJson(new InputStreamReader(in), NewsCategories.NewsCategory[].class);
            for (NewsCategories.NewsCategory newsCategory : newsCategories) {
                Category category = new Category(null, null, false, false, false);
                category.title = newsCategory.title;
                // Only the id is stored as uri; getNewsList prefixes it with the headlines URL.
                category.uri = newsCategory.id; 
				// The server's forceSelect becomes the initial checked state.
				category.checked = newsCategory.forceSelect;
                listCategories.add(category);
            }
		} catch (IOException e) {
			Log.e(LOG_TAG, "getCats IOexcp: " + BloombergHelper.fmtExcp(e));
			listCategories = null;
		} catch (Exception e) {
			Log.e(LOG_TAG, "getCats excp: " + BloombergHelper.fmtExcp(e));
			listCategories = null;
		} finally {
			BloombergHelper.closeStream(in);
		}
        
		return (listCategories);
	}

	/**
	 * Fetches the headlines of one category: urlString is the category id appended to the
	 * headlines prefix, and catName labels each item. Dummy headlines are dropped; null is
	 * returned for an empty id, no response or any failure.
	 */
	public ArrayList<NewsListItem> getNewsList(String urlString, String catName) {
		if ((urlString == null) || (urlString.length() == 0))
			return (null);
		ArrayList<NewsListItem> listNews = new ArrayList<NewsListItem>();

		InputStream in = null;
		try {
			String url = MOBAPP_DATA_SERVER_NEWS_HEADLINES_URL + urlString;

			in = sendRequest(url);
			if (in == null) {
				return null;
			}
			
            Gson gson = new GsonBuilder().create();
            NewsStories stories = gson.fromJson(new InputStreamReader(in), NewsStories.class);
            
			Iterator<NewsStory> iter = stories.getStories().iterator();
            while(iter.hasNext()){
            	NewsStory news = iter.next();
            	//If the news is dummy news, dont' add it.
            	if(BloombergHelper.isDummyHeadline(news.getHeadline())) {
            		continue;
            	}
            
				NewsListItem item = new NewsListItem();

				item.category = catName;
				item.title = news.getHeadline();
				
				item.description = news.getSummary();
				
				// A missing long URL becomes an empty string, so link is never null.
				if(news.getLongurl() != null)
					item.link = news.getLongurl();
				else
					item.link = "";
				item.guid = news.getJsonurl();
				// The raw date is passed to the helper's getDate1000 as a decimal string, and
				// getTime on the returned Date gives pubDate in milliseconds.
				item.pubDate = BloombergHelper.getInstance().getDate1000(Long.toString(news.getDate())).getTime();
				// The story id is the text after the last '=' in the JSON URL, so
				// "...fullstory?storyid=ABC123" gives "ABC123"; with no '=' lastIndexOf returns -1
				// and the whole guid is used. A null JSON URL throws here and makes the whole list
				// null.
				item.sid = item.guid.substring(item.guid.lastIndexOf("=")+1, item.guid.length());
				item.date = Calendar.getInstance().getTimeInMillis();
				item.privateId = catName;
				
				// Boolean.TRUE.equals treats a missing video flag as false without unboxing a
				// null.
				item.videoEnabled = Boolean.TRUE.equals(news.getHasVideo());

				listNews.add(item);
            }
		} catch (Exception e) {
			e.printStackTrace();
			listNews = null;
		} finally {
			BloombergHelper.closeStream(in);
		}

		return (listNews);
	}

	/**
	 * Fetches headlines about one ticker and builds items as getNewsList does, except that
	 * category and privateId come from the ticker and description holds the headline rather than
	 * the summary. Returns null for an empty ticker, no response or any failure.
	 */
	public ArrayList<NewsListItem> getRelatedNewsList(String trkrname) {
		if ((trkrname == null) || (trkrname.length() == 0))
			return (null);

		String urlString = null;

		try {
			// The ticker is URL-encoded so spaces or symbols in it stay one query value.
			urlString = MOBAPP_DATA_SERVER_URL + "business/news/headlines?ticker="
					+ URLEncoder.encode(trkrname, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e(LOG_TAG, "getRltdNews encoding excp: "
					+ BloombergHelper.fmtExcp(e1));

			urlString = null;
		}

		ArrayList<NewsListItem> listNews = new ArrayList<NewsListItem>();
		InputStream in = null;
		try {
			in = sendRequest(urlString);
			if (in == null) {
				return null;
			}
			
            Gson gson = new GsonBuilder().create();
            NewsStories stories = gson.fromJson(new InputStreamReader(in), NewsStories.class);
            
			Iterator<NewsStory> iter = stories.getStories().iterator();
            while(iter.hasNext()){
            	NewsStory news = iter.next();
            	//If the news is dummy news, dont' add it.
            	if(BloombergHelper.isDummyHeadline(news.getHeadline())) {
            		continue;
            	}
            
				NewsListItem item = new NewsListItem();

				item.category = trkrname;
				item.title = news.getHeadline();
				// description repeats the headline here.
				item.description = news.getHeadline();
				if(news.getLongurl() != null)
					item.link = news.getLongurl();
				else
					item.link = "";
				item.pubDate = BloombergHelper.getInstance().getDate1000(Long.toString(news.getDate())).getTime();
				item.guid = news.getJsonurl();
				item.sid = item.guid.substring(item.guid.lastIndexOf("=")+1, item.guid.length());
				try{
					// A null or non-Boolean flag leaves videoEnabled false, and the inner try
					// keeps one item's flag error from discarding the whole list.
					if(news.getHasVideo() != null && (news.getHasVideo() instanceof Boolean))
						item.videoEnabled = news.getHasVideo();
					else
						item.videoEnabled = false;
				}catch(Exception e){
					e.printStackTrace();
				}

				listNews.add(item);
            }
		} catch (IOException e) {
			Log.e(LOG_TAG, "getRltdNews IOexcp: " + BloombergHelper.fmtExcp(e));
			listNews = null;
		} catch (Exception e) {
			Log.e(LOG_TAG, "getRltdNews excp: " + BloombergHelper.fmtExcp(e));
			listNews = null;
		} finally {
			BloombergHelper.closeStream(in);
		}
        
		return (listNews);
	}

	/**
	 * Loads one story body. URLs containing the story-body base go to getNewsFromWDS; others are
	 * fetched as JSON and only the first story is used. Returns null for null or empty input, no
	 * response, an empty story list or a failure.
	 */
	public NewsItem getNews(String urlString) {
		if ((urlString == null) || (urlString.length() == 0))
			return (null);

		NewsItem item = null;

		if (urlString.contains(WDS_NEWS_BODY_URL)){
			item = getNewsFromWDS(urlString);
		}
		else {
			// The story id is taken from the last parameter of the passed-in url
			String id = urlString.substring(urlString.lastIndexOf("=")+1, urlString.length());
			
			InputStream in = null;
			try {
				in = sendRequest(urlString);
				if (in == null) {
					return null;
				}
				
	            Gson gson = new GsonBuilder().create();
	            NewsStories storyList = gson.fromJson(new InputStreamReader(in), NewsStories.class);
	            if(storyList != null && storyList.getStories() != null && storyList.getStories().size() != 0){
	            	NewsStory newsStory = storyList.getStories().get(0);
	            	item = new NewsItem();
	            	item.title = newsStory.getHeadline();
	            	item.description = newsStory.getBody();
					item.pubDate = BloombergHelper.getInstance().getDate1000(Long.toString(newsStory.getDate())).getTime();
					item.date = new Date().getTime();
					
					// The parsed story's artifacts are handed to the item as they are.
					item.setArtifacts(newsStory.getArtifacts());
	            }
			} catch(Exception e){
				Log.e(LOG_TAG, "getNews excp: " + BloombergHelper.fmtExcp(e));
			} finally{
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The sid comes from the request URL, not the response, and is set only when a story
			// was found.
			if (item != null)
				item.sid = id; 
		}

		return item;
	}

	/**
	 * Fetches the video strip and fills each item's 3G and Wi-Fi stream URLs: live items and
	 * HLS-capable devices use the delivery URLs, while other items pick tagged streams. Live items
	 * on devices without live-TV support are removed after the loop. Returns null when no response
	 * arrives; a failure after parsing still returns the strip as processed so far.
	 */
	public VideoTVFeatureStrip getNewsVideoStrip() {
		
		VideoTVFeatureStrip newsVideoStrip = null;
		String url = MOBAPP_DATA_SERVER_NEWS_VIDEO_STRIP_URL;
		InputStream in = null;
		
		try {

			in = sendRequest(url);

			if (in == null) {
				return null;
			}
			
			// Parse the response to create a new VideoTVFeatureStrip.
            Gson gson = new GsonBuilder().create();
            newsVideoStrip = gson.fromJson(new InputStreamReader(in), VideoTVFeatureStrip.class);
            
            // Set the 3G and WiFi streaming URLs of every video item in the strip.
            
            Boolean supportHLS = BloombergHelper.checkIfDeviceSupportHls();
		
            // Removals are collected and applied after the loop, because removing from content
            // while the for-each iterates it would throw ConcurrentModificationException.
            ArrayList<PositionalVideoContent> posContentToRemove = new ArrayList<PositionalVideoContent>();
      		for (PositionalVideoContent positionalContent : newsVideoStrip.content) {
      		    // Empty slots and slots without an item are skipped and stay in the strip.
      		    if (positionalContent == null || positionalContent.item == null) {
                    continue;
                }
      		    VideoContentItem contentItem = positionalContent.item;
                boolean is3GSet = false;
                boolean isWifiSet = false;

                if (VideoStripManager.isLiveTVItem(positionalContent.item)) {
                    // If Device supportLiveTV then set iPhone3GURL and iPhoneWifiURL for streaming.
                    if (BloombergHelper.checkIfDeviceSupportLiveTV() == true) {
                   
                        contentItem.videoStreamURL3G = contentItem.iPhoneDelivery3GURL;
                        contentItem.videoStreamURLWifi = contentItem.iPhoneDeliveryURL;
                    }
                    else {
                        // This live item still gets its URLs, but it is removed from the strip
                        // after the loop.
                        posContentToRemove.add(positionalContent);
                        contentItem.videoStreamURL3G = contentItem.iPhoneDelivery3GURL;
                        contentItem.videoStreamURLWifi = contentItem.iPhoneDeliveryURL;
                    }
                }
                else {
                    // If device supports HLS stream
                    if (supportHLS) {
                        contentItem.videoStreamURL3G = contentItem.iPhoneDelivery3GURL;
                        contentItem.videoStreamURLWifi = contentItem.iPhoneDeliveryURL;
                    }
                    // For news video
                    else {
                        // The news video may not contain any VideoStreams at all.
                        if (contentItem.videoStreams == null ||
                            contentItem.videoStreams.size() == 0) {
                            continue;
                        }
                        
                        // The first stream carrying each tag with a non-empty URL wins, later
                        // matches are ignored, and the loop stops once both are found. Streams
                        // without tags are skipped, and a tag with no match leaves that URL field
                        // as it was.
                        for (VideoStream vs : contentItem.videoStreams) {
                            if (vs == null || vs.tags == null || vs.tags.size() == 0) {
                                continue;
                            }
                            
                            // Checking the Tags list below is to find the array entry
                            // which has the tag "android-tb-3G",
                            // this value will be used to play video on Cellular network
                            
                            if (!is3GSet && vs.tags.contains("android-tb-3G")) {
        	        					if (vs.url != null && vs.url.length() > 0) {
                                    contentItem.videoStreamURL3G = vs.url;
                                    is3GSet = true;
                                }
        				    }
        				    
        				    // Checking the Tags list below, is to find the array entry,
        				    // which has the tag "android-tb-WIFI", this value will be used to play video on WIFI network
                            
        				    if (!isWifiSet && vs.tags.contains("android-tb-WIFI")) {
        	        					if (vs.url != null && vs.url.length() > 0) {
                                    contentItem.videoStreamURLWifi = vs.url;
                                    isWifiSet = true;
                                }
        				    }
        				    
        				    if (is3GSet && isWifiSet) {
        				        break;
        				    }
        				}
	                }
                }
            }
			
      		newsVideoStrip.content.removeAll(posContentToRemove);
      		
		} catch (Exception e){
			Log.e(LOG_TAG, "getNews excp: " + BloombergHelper.fmtExcp(e));
		} finally{
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return newsVideoStrip;
			
	}

	// Sets either the tagged 3G/WiFi URLs or the HLS URLs of a video,
	// depending on whether the device supports HLS or not.
	
	public void setVideoStreamingURLs(NewsArtifact newsArtifact) {
	    
	    // The article must have a major video asset, since its embed code is read at once; the
	    // asset is updated in place and left untouched when the lookup returns nothing or fails.
	    NewsArtifactPhotoAsset majorVideoAsset = newsArtifact.getMajorVideoAsset();
	    
        // The embed code is appended to the query without URL encoding.
        String url_base = MOBAPP_DATA_SERVER_URL + "get_by_embedcode_p?"
            + "embedcode=" + majorVideoAsset.getOoyala_id();

        InputStream in = null;
        String url = url_base;
        
        try {
            in = sendRequest(url);
            if (in == null) {
                return;
            }
            
            Gson gson = new GsonBuilder().create();
            VideoContentItem contentItem = gson.fromJson(new InputStreamReader(in), VideoContentItem.class);
            boolean supportHLS = BloombergHelper.checkIfDeviceSupportHls();

            // Gives up when nothing parsed, or when the device lacks HLS and there are no streams
            // to choose from; an HLS device only needs the two delivery URLs.
            if (contentItem == null || (!supportHLS && (contentItem.videoStreams == null || contentItem.videoStreams.size() == 0))) {
                return;
            }
            
            if (supportHLS) {
                majorVideoAsset.setUrlWifi(contentItem.iPhoneDeliveryURL);
                majorVideoAsset.setUrl3G(contentItem.iPhoneDelivery3GURL);
            }
            else {
                boolean is3GSet = false;
                boolean isWifiSet = false;
                // Same tag selection as in getNewsVideoStrip: the first non-empty URL per tag wins
                // and the loop ends once both are set.
                for (VideoStream vs : contentItem.videoStreams) {
                    if (vs == null || vs.tags == null || vs.tags.size() == 0) {
                        continue;
                    }
                    if (!is3GSet && vs.tags.contains("android-tb-3G")) {
                        if (vs.url != null && vs.url.length() > 0) {
                            majorVideoAsset.setUrl3G(vs.url);
                            is3GSet = true;
                        }
                    }
                    
                    if (!isWifiSet && vs.tags.contains("android-tb-WIFI")) {
                        if (vs.url != null && vs.url.length() > 0) {
                            majorVideoAsset.setUrlWifi(vs.url);
                            isWifiSet = true;
                        }
                    }
                    if (is3GSet && isWifiSet) {
                        break;
                    }
                }
            }
            
        } catch (Exception e){
            Log.e(LOG_TAG, "getNews excp: " + BloombergHelper.fmtExcp(e));
        } finally{
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return;
            
    }

	/**
	 * Parses an RSS-style XML story with a pull parser into one NewsItem. Two flags track whether
	 * the parser is inside an item or an image element; text under item fills title and
	 * description, and text under image fills a photo asset that is attached as an artifact when
	 * the image closes. Returns null when no stream arrives or no item, image or pubDate element
	 * is seen; otherwise the sid is the text after the last '=' in the URL.
	 */
	public NewsItem getNewsFromWDS(String urlString) {
        NewsItem item = null;
        NewsArtifact imgArtifact = null;
        NewsArtifactPhotoAsset imgAsset = null;
        
        // The story id is the last parameter of the url
        String id = urlString.substring(urlString.lastIndexOf("=") + 1, urlString.length());
        
        InputStream in = null;
        try {
            in = sendRequest(urlString);
            if (in == null) {
                return null;
            }

            InputStreamReader streamReader = new InputStreamReader(in);

            KXmlParser pullParser = new KXmlParser();
            pullParser.setInput(streamReader);
           
            // The first event is read before the loop so the switch always has a current event.
            int eventType = pullParser.next();

            boolean enteredItem = false;
            boolean enteredImg = false;
            
            while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                            case XmlPullParser.START_TAG:
                                    String currentTag = pullParser.getName();
                                    // Inside an item every start tag is treated as a child whose
                                    // text follows, and next moves onto that text. Because this
                                    // branch is tested first, an image tag nested inside an item
                                    // is handled as a plain child and never opens an image.
                                    if (enteredItem) {
                                            pullParser.next();
                                            String text = pullParser.getText();

                                            if (currentTag.compareTo("title") == 0) {
                                                    item.title = text;
                                            } else if (currentTag.compareTo("description") == 0) {
                                                    item.description = text;
                                            }
                                    }
                                    
                                    else if (enteredImg) {
                                        pullParser.next();
                                        String text = pullParser.getText();

                                        if (currentTag.compareTo("url") == 0) {
                                                imgAsset.setUrl(text);
                                        } else if (currentTag.compareTo("description") == 0) {
                                                imgAsset.setDesc(text);
                                        }
                                        else if (currentTag.compareTo("width") == 0) {
                                            try {
                                                imgAsset.setWidth(Integer.parseInt(text));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        else if (currentTag.compareTo("height") == 0) {
                                            try {
                                                imgAsset.setHeight(Integer.parseInt(text));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    
                                    else if (currentTag.compareTo("item") == 0) {
                                            // Whichever of item, image or pubDate comes first
                                            // creates the NewsItem, so all of them fill one shared
                                            // item whatever their order; the fetch time is
                                            // recorded on each item tag.
                                            enteredItem = true;
                                            if (item == null)
                                                item = new NewsItem();
                                            item.date = new Date().getTime();
                                    }
                                    else if (currentTag.compareTo("image") == 0) {
                                        enteredImg = true;
                                        if (item == null)
                                            item = new NewsItem();
                                        
                                        // Add this artifact (with a single photo asset) to the NewsArtifact rolodex
                                        // (array) of this item.
                                        
                                        imgArtifact = new NewsArtifact();
                                        // A new artifact and photo asset per image element; the
                                        // child tags fill the asset, and both are attached when
                                        // the image closes.
                                        imgAsset = new NewsArtifactPhotoAsset();
                                        imgAsset.setType(AssetType.PHOTO.name());
                                    }
                                    else if (currentTag.compareTo("pubDate") == 0) {
                                            // pubDate is read only outside item and image, because
                                            // the two branches above take every tag while their
                                            // flag is set. Date.parse turns the text into
                                            // milliseconds; a parse failure is printed and leaves
                                            // pubDate unchanged.
                                            try {
                                                    pullParser.next();
                                                    if (item == null)
                                                        item = new NewsItem();
                                                    item.pubDate = Date.parse(pullParser.getText());
                                            } catch (Exception e) {
                                                    e.printStackTrace();
                                            }
                                    }

                                    break;

                            case XmlPullParser.END_TAG:
                                    // Leaving an item stops later tags from being copied into
                                    // title and description.
                                    if (pullParser.getName().compareTo("item") == 0) {
                                            enteredItem = false;
                                    }
                                    else if (pullParser.getName().compareTo("image") == 0) {
                                        enteredImg = false;
                                        
                                        // add image asset to imgArtifact
                                        // and add imgArtifact to its indexed 
                                        // news artifact
                                        
                                        imgArtifact.setCaption(imgAsset.getDesc());
                                        // Caption and title both take the image description and
                                        // the artifact URL repeats the asset URL, so each image
                                        // artifact carries exactly one photo.
                                        imgArtifact.setTitle(imgAsset.getDesc());                                        
                                        imgArtifact.setType(ArtifactType.PHOTO.name());
                                        imgArtifact.setUrl(imgAsset.getUrl());
                                        imgArtifact.addAsset(imgAsset);
                                        item.getArtifacts().add(imgArtifact);                                    
                                    }                             
                                    
                                    break;
                    }

                    // Moves past the current event; after a start tag whose text was read above,
                    // this steps beyond that text.
                    eventType = pullParser.next();
                    
            }   // end of while loop
            
        } catch (IOException e1) {
                Log.e(LOG_TAG, "getNews IOexcp: " + BloombergHelper.fmtExcp(e1));
        } catch (Exception e) {
                Log.e(LOG_TAG, "getNews excp: " + BloombergHelper.fmtExcp(e));
        } finally {
                BloombergHelper.closeStream(in);
        }
        
		// The sid is applied only when some element created the item.
		if(item != null) {
			item.sid = id; 
	    }
		
		return item;
	}	// getNewsFromWDS
	
	/**
	 * Fetches market data for the given type and keeps both the raw text and the parsed groups.
	 * Returns null when no response arrives; after an exception the result is still returned with
	 * its date set and its raw or parsed data possibly missing.
	 */
	public MarketsResult getMarketData(String urlString) {
		MarketsResult result = new MarketsResult();

		// The timestamp is the request time, set before fetching.
		result.date = new Date().getTime();

		// The type is appended as given, without URL encoding.
		String url = "http://content-api.example/apps/servlet/AccessServlet?type=" + urlString;
        Log.i(LOG_TAG,"Request is: "+url);
		InputStream in = null;
		try {
			in = sendRequest(url);
			if (in != null) {
				String s = convertStreamToString(in);

				result.rawData = s;
				result.listMarkets = parseMarketData(s);
				Log.i(LOG_TAG, "Got response for :"+url);
			} else {
				// A missing response makes the whole result null rather than an empty result.
				result = null;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "getMktDta(" + url + ") IOexcp: " + BloombergHelper.fmtExcp(e));
		} catch (Exception e) {
			Log.e(LOG_TAG, "getMktDta(" + url + ") excp: " + BloombergHelper.fmtExcp(e));
		}

		return (result);
	}

	/**
	 * Parses the string as JSON with Gson into one MarketItem per group, each holding one
	 * MarketSecurityItem per security with its properties copied into Values. Any failure stops
	 * parsing and returns the items built so far, possibly none.
	 */
	public ArrayList<MarketItem> parseMarketData(String xmlData) {
		ArrayList<MarketItem> listMarkets = new ArrayList<MarketItem>();

		try {
            Gson gson = new GsonBuilder().create();
            SecurityWEIGroups groups = gson.fromJson(xmlData, SecurityWEIGroups.class);
            
			Iterator<SecurityWEIGroup> iterator = groups.getGroups().iterator();
			
			while(iterator.hasNext()){
				MarketItem item = new MarketItem();
				SecurityWEIGroup securityGroup = iterator.next();

				item.Description = securityGroup.getName();
				
				Iterator<SecurityWEIItem> securityIter = securityGroup.getSecurities().iterator();
				while(securityIter.hasNext()){
					SecurityWEIItem security = securityIter.next();
					
					MarketSecurityItem securityItem = new MarketSecurityItem();
					securityItem.Id = security.getId();
					securityItem.ShortName = security.getShortName();
					securityItem.Country = security.getCountry();
			
					// Values receives the property keys after renaming, so a key matching an
					// outfield's display name is stored as "px:" plus that outfield's name.
					mapPropertiesInSecurityWEIItem(securityItem.Values, security);

					item.Securities.add(securityItem);
				}
				
				listMarkets.add(item);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "prsMktDta excp: " + BloombergHelper.fmtExcp(e));
		}
		
		return (listMarkets);
	}
	
	/**
	 * Copies each property of the security into the map, renaming a key to "px:" plus the outfield
	 * name when the raw-resource mapping has an outfield with that display name; unmatched keys
	 * are kept as they are. The mapping resource is loaded and parsed again on every call. A
	 * failure on one property is printed and the remaining properties are still copied.
	 */
	private void mapPropertiesInSecurityWEIItem(HashMap<String, String> securityItemValues, SecurityWEIItem security){
		if( security.getProperties() != null){
			SecurityWEIGroups wei_outfields = loadMobAppToCalcrFields();
			String propKey;
			Enumeration<?> e = security.getProperties().propertyNames();
			while (e.hasMoreElements()) {
				propKey = (String) e.nextElement();
				if(propKey != null){
					try {
						// A non-String value throws ClassCastException here, which the catch below
						// turns into a skipped key.
						String propValue = (String) security.getProperties().get(propKey);
						if(wei_outfields != null && wei_outfields.getOutfieldWithDisplayName(propKey) != null){
							propKey = "px:" + wei_outfields.getOutfieldWithDisplayName(propKey).getName();
						}
						securityItemValues.put(propKey, propValue);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Requests company info for the given ticker list with a fixed outfield list and returns the
	 * raw text plus a flattened map. Returns null when no response arrives; after an exception a
	 * result is still returned with its date set.
	 */
	public DetailsResult getStocksDetails(String urlString) {
		String logPrefix = "getStkDtl(" + urlString + ") ";

		try {
			// The whole ticker list is encoded as one companies value, so its commas become %2C.
			urlString = "http://content-api.example/apps/servlet/WDSWrapperServlet?type=companyinfo&companies="
					+ URLEncoder.encode(urlString, "UTF-8")
					+ "&format=json&outfields="
					+ URLEncoder
							.encode(
									"DS520,PR005,PR006,PR051,PR052,DS318,PR007,PR008,PR013,HS001,RT012,HS002,RR900,UTIME,RR902,PR006,RR906,ZEPSCQ,ZCQEPS,ZEPSNQ,ZNQEPS,ZEPSCY,ZCYEPS,RR901,ZCYEGR,ZPECYE,DS381,DS377,RR029,PR238,DV025,DV014,DV024,DS202,DS197,DS004",
									"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e(LOG_TAG, logPrefix + "encoding excp: " + BloombergHelper.fmtExcp(e1));
		}

		DetailsResult result = new DetailsResult();
		result.date = new Date().getTime();

		InputStream in = null;
		try {
			Log.i(LOG_TAG, "Request is " + urlString);
			in = sendRequest(urlString);
			if (in != null) {
				String s = convertStreamToString(in);

				result.rawData = s;
				result.stocksData = parseStocksDetails(s);
			} else {
				result = null;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, logPrefix + "IO excp: " + BloombergHelper.fmtExcp(e));
		} catch (Exception e) {
			Log.e(LOG_TAG, logPrefix + "excp: " + BloombergHelper.fmtExcp(e));
		}

		return (result);
	}

	/**
	 * Turns each item's public fields into map entries by reflection, renaming keys through the
	 * outfield mapping. All items write into the same map, so with several items each key holds
	 * the value from the last one. Returns null when SecurityItem has no public fields; a body
	 * Gson maps to null throws to the caller during iteration.
	 */
	public HashMap<String, String> parseStocksDetails(String s) {
		HashMap<String, String> stocksData = new HashMap<String, String>();
        
        // Parse the response to create a new SecurityItems.
        Gson gson = new GsonBuilder().create();
        SecurityItems securityItems = gson.fromJson(s, SecurityItems.class);

		SecurityWEIGroups wei_outfields = loadMobAppToCalcrFields();

		// getFields lists only public fields, including inherited ones, and each becomes a key.
		Field[] fields = SecurityItems.SecurityItem.class.getFields();

		if( fields == null || fields.length == 0 )
			return null;

		Iterator<SecurityItems.SecurityItem> iterator = securityItems.getItems().iterator();

		while(iterator.hasNext()){
			SecurityItems.SecurityItem item = iterator.next();
			
			for(Field field : fields){
				String key = field.getName();
				
				// "-" remains the value only when the reflective read throws; a null field value
				// is stored as null.
				String value = "-";
				try {
					value = (String)field.get(item);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if(wei_outfields != null && wei_outfields.getOutfieldWithDisplayName(key) != null){
					key = "px:" + wei_outfields.getOutfieldWithDisplayName(key).getName();
				}
				stocksData.put(key, value);
			}

	    }

	return (stocksData);
	}

	/**
	 * Requests the members of the ticker's index, at most datapoints of them sorted by PR052, and
	 * builds MarketItems the same way parseMarketData does. Returns null when no response arrives
	 * or on any failure.
	 */
	public ArrayList<MarketItem> getStockMovers(String ticker, int datapoints) {
		String logPrefix = "getStkMvr(" + ticker + ") ";
		ArrayList<MarketItem> listStockMovers = new ArrayList<MarketItem>();

		try {
			// datapoints becomes the Count parameter, and each part is URL-encoded on its own.
			ticker = "http://content-api.example/apps/servlet/AccessServlet?type=indexmembers&Ticker="
					+ URLEncoder.encode(ticker, "UTF-8")
					+ "&format=json&Outfields="
					+ URLEncoder.encode(
									"WBTKR,DS192,DS520,PR005,PR052,PR051,PR013,UTIME",
									"UTF-8") + "&Count="
					+ URLEncoder.encode(Integer.toString(datapoints), "UTF-8")
					+ "&SortBy=" + URLEncoder.encode("PR052", "UTF-8");		
        } catch (UnsupportedEncodingException e1) {
			Log.e(LOG_TAG, logPrefix + "encoding excp: " + BloombergHelper.fmtExcp(e1));
		}

		InputStream in = null;
		try {
			in = sendRequest(ticker);
			if (in == null) {
				return null;
			}
			
            Gson gson = new GsonBuilder().create();
            SecurityWEIGroups groups = gson.fromJson(new InputStreamReader(in), SecurityWEIGroups.class);
            
			// A body Gson maps to null makes this line throw, which yields a null result.
			Iterator<SecurityWEIGroup> iterator = groups.getGroups().iterator();
			
			while(iterator.hasNext()){
				MarketItem item = new MarketItem();
				SecurityWEIGroup securityGroup = iterator.next();

				item.Description = securityGroup.getName();
				
				Iterator<SecurityWEIItem> securityIter = securityGroup.getSecurities().iterator();
				while(securityIter.hasNext()){
					SecurityWEIItem security = securityIter.next();
					
					MarketSecurityItem securityItem = new MarketSecurityItem();
					securityItem.Id = security.getId();
					securityItem.ShortName = security.getShortName();
					securityItem.Country = security.getCountry();
					mapPropertiesInSecurityWEIItem(securityItem.Values, security);
					
					item.Securities.add(securityItem);
				}
				
				listStockMovers.add(item);
			}			
		} catch (IOException e) {
			Log.e(LOG_TAG, logPrefix + "IOexcp: " + BloombergHelper.fmtExcp(e));
			listStockMovers = null;
		} catch (Exception e) {
			Log.e(LOG_TAG, logPrefix + "excp: " + BloombergHelper.fmtExcp(e));
			listStockMovers = null;
		} finally {
			BloombergHelper.closeStream(in);
		}

		return (listStockMovers);
	}

	/**
	 * Loads the raw mapping resource and parses it as JSON with Gson; each outfield links a
	 * display name to the field name used in "px:" keys. Returns null on any failure, including a
	 * missing context, and callers then keep keys unrenamed.
	 */
	private SecurityWEIGroups loadMobAppToCalcrFields(){
		SecurityWEIGroups wei_outfields = null;
		try {
			InputStream is = ContextManager.getInstance().getContext().getResources().openRawResource(R.raw.mobapptocalcr);
			// The buffer is sized from available(), which is taken as the length of the whole
			// resource.
			byte[] buffer = new byte[is.available()];			
			while (is.read(buffer) != -1);		
			Gson gson = new GsonBuilder().create();
			
			// new String(buffer) decodes the bytes with the platform default charset.
			wei_outfields = gson.fromJson(new String(buffer), SecurityWEIGroups.class);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return wei_outfields;
	}

	
	/**
	 * Requests up to 30 members of the index sorted by WBTKR and builds the industry tree with
	 * parseIndustryMovers. Returns null when no response arrives or on any failure, including a
	 * member lacking one of the seven mapped keys.
	 */
	public HashMap<String, IndustryItem> getIndustryMovers(String djTicker) {
		HashMap<String, IndustryItem> listIndustryMovers = null;
		
		String logPrefix = "getIndMvr(" + djTicker + ") ";

		try {
			djTicker = "http://content-api.example/apps/servlet/AccessServlet?type=indexmembers&Ticker="
					+ URLEncoder.encode(djTicker, "UTF-8")
					+ "&format=json&Outfields="
					+ URLEncoder.encode(
									"DS199,DS202,WBTKR,DS192,PR005,PR051,PR052",
									"UTF-8") + "&Count="
					+ URLEncoder.encode("30", "UTF-8")
					+ "&SortBy=" + URLEncoder.encode("WBTKR", "UTF-8");		
        } catch (UnsupportedEncodingException e1) {
			Log.e(LOG_TAG, logPrefix + "encoding excp: " + BloombergHelper.fmtExcp(e1));
		}

		InputStream in = null;
		String xmlData;
		try {
			in = sendRequest(djTicker);
			if (in != null) {
				xmlData = convertStreamToString(in);
				
				listIndustryMovers = parseIndustryMovers(xmlData);
			} 		
		} catch (IOException e) {
			Log.e(LOG_TAG, logPrefix + "IOexcp: " + BloombergHelper.fmtExcp(e));
		} catch (Exception e) {
			Log.e(LOG_TAG, logPrefix + "excp: " + BloombergHelper.fmtExcp(e));
		}

		return (listIndustryMovers);
	}

    /**
     * Builds a three-level tree keyed by DS199, then DS202, then WBTKR from the mapped member
     * properties. Level-3 leaves keep each member's own PR005, PR051 and PR052, while levels 1 and
     * 2 add up PR005 and PR051 over their members and derive PR052 from the sums. Every member
     * must have all seven px: keys with numeric price fields, or the method throws.
     */
    public HashMap<String, IndustryItem> parseIndustryMovers(String rawData) {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        Gson gson = new GsonBuilder().create();
        SecurityWEIGroups groups = gson.fromJson(rawData, SecurityWEIGroups.class);

        Iterator<SecurityWEIGroup> iterator = groups.getGroups().iterator();

        while (iterator.hasNext()) {
            SecurityWEIGroup securityGroup = iterator.next();

            Iterator<SecurityWEIItem> securityIter = securityGroup
                    .getSecurities().iterator();
            while (securityIter.hasNext()) {
                SecurityWEIItem security = securityIter.next();

                HashMap<String, String> securityItemValues = new HashMap<String, String>();
                // Renaming through the mapping produces the px: keys read below.
                mapPropertiesInSecurityWEIItem(securityItemValues, security);
                result.add(securityItemValues);
            }
        }

        HashMap<String, IndustryItem> industryItems = new HashMap<String, IndustryItem>();

        for (HashMap<String, String> item : result) {

            String DS199 = item.get("px:DS199").toString();
            String DS202 = item.get("px:DS202").toString();
            String WBTKR = item.get("px:WBTKR").toString();
            String DS192 = item.get("px:DS192").toString();
            double PR005 = Double.parseDouble(item.get("px:PR005").toString());
            double PR051 = Double.parseDouble(item.get("px:PR051").toString());
            double PR052 = Double.parseDouble(item.get("px:PR052").toString());

            IndustryItem industryItemFirst;
            if (!industryItems.containsKey(DS199)) {
                industryItemFirst = new IndustryItem();
                industryItemFirst.level = 1;
                industryItemFirst.DS199 = DS199;
                industryItems.put(DS199, industryItemFirst);
            } else {
                industryItemFirst = industryItems.get(DS199);
            }

            IndustryItem industryItemSecond;
            // Reads the second level through the map rather than through industryItemFirst; both
            // refer to the same object.
            if (!industryItems.get(DS199).subItems.containsKey(DS202)) {
                industryItemSecond = new IndustryItem();
                industryItemSecond.level = 2;
                industryItemSecond.DS202 = DS202;
                industryItems.get(DS199).subItems.put(DS202,
                        industryItemSecond);
            } else {
                industryItemSecond = industryItems.get(DS199).subItems
                        .get(DS202);
            }

            // A ticker already present keeps its first leaf, but its numbers are still added to
            // the sums below.
            if (!industryItems.get(DS199).subItems.get(DS202).subItems
                    .containsKey(WBTKR)) {
                IndustryItem industryItemThird = new IndustryItem();
                industryItemThird.level = 3;
                industryItemThird.hasSubItems = false;
                industryItemThird.DS192 = DS192;
                industryItemThird.WBTKR = WBTKR;
                industryItemThird.PR005 = PR005;
                industryItemThird.PR051 = PR051;
                industryItemThird.PR052 = PR052;
                industryItems.get(DS199).subItems.get(DS202).subItems.put(
                        WBTKR, industryItemThird);
            }

            // Level-2 change percent: with summed PR005 of 110 and summed PR051 of 10, the prior
            // value is 110 − 10 = 100 and PR052 becomes 100 × 10 / 100 = 10. A prior value of zero
            // gives Infinity or NaN in double division.
            industryItemSecond.PR005 += PR005;
            industryItemSecond.PR051 += PR051;
            double currentDayPrice = industryItemSecond.PR005;
            double lastDayPrice = currentDayPrice - industryItemSecond.PR051;
            double sum = currentDayPrice - lastDayPrice;
            double temp = sum / lastDayPrice;
            industryItemSecond.PR052 = 100 * temp;

            // Same computation for level 1, over every member of the DS199 group.
            industryItemFirst.PR005 += PR005;
            industryItemFirst.PR051 += PR051;
            currentDayPrice = industryItemFirst.PR005;
            lastDayPrice = currentDayPrice - industryItemFirst.PR051;
            sum = currentDayPrice - lastDayPrice;
            temp = sum / lastDayPrice;
            industryItemFirst.PR052 = 100 * temp;
        }
        return industryItems;
    }

	/**
	 * Fetches company info for a comma-separated ticker list, splitting it into batches of at most
	 * MAX_LEN_MY_STKS_URL characters, and merges both the parsed rows and the raw JSON arrays.
	 * Returns null for a null or empty list; otherwise a result whose stocksData stays null if no
	 * batch succeeded.
	 */
	public MyStocksResult getMyStocksDetails(String urlString) {
		String logPrefix = "getMyStkDtl(" + urlString + ") ";
		MyStocksResult result;

		if ((urlString == null) || (urlString.length() == 0)) {
			Log.e(LOG_TAG, logPrefix + urlString + ") Bad arg");

			return (null);
		}

		result = new MyStocksResult();
		result.date = new Date().getTime();
		result.rawData = null;
		result.stocksData = null;

		String leftOvers = urlString;
		StringBuilder sb = new StringBuilder();
		String url;
		// Counts batches so that a first batch which is also the only one can keep its text
		// directly as rawData.
		int batch = 0;

		while (true) {
			if (leftOvers.length() == 0)
				break;

			// Scans back from index 512 to the nearest comma and cuts there; for a 700-character
			// list whose last comma at or before index 512 sits at 505, the batch is characters
			// 0–504 and the rest starts at 506. A list with no comma in that range ends the loop
			// and leaves the remaining tickers unrequested.
			if (leftOvers.length() > MAX_LEN_MY_STKS_URL) {
				int splitAt = MAX_LEN_MY_STKS_URL;

				while (splitAt > 0) {
					if (leftOvers.charAt(splitAt) == ',')
						break;
					splitAt--;
				}

				if (splitAt <= 0) {
					Log.e(LOG_TAG, logPrefix + leftOvers + ") Bad fmt. Can not find delimitor.");

					break;
				}

				url = leftOvers.substring(0, splitAt);
				// Skipping one past splitAt drops the comma between batches.
				leftOvers = leftOvers.substring(splitAt + 1);
			} else {
				url = leftOvers;
				leftOvers = "";
			}

			Log.i(LOG_TAG, logPrefix + "Request batch " + url);

			// Each batch is encoded as one companies value, with a shorter outfield list than
			// getStocksDetails uses.
			try {
				url = "http://content-api.example/apps/servlet/WDSWrapperServlet?type=companyinfo&companies="
						+ URLEncoder.encode(url, "UTF-8")
						+ "&format=json&outfields="
						+ URLEncoder
								.encode("WBTKR,UTIME,DS520,PR005,PR051,PR052,PR007,PR008",
										"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				Log.e(LOG_TAG, logPrefix + "encoding excp: " + BloombergHelper.fmtExcp(e1));

				// Skip this batch but go on with the remaining ones
				batch++;
				continue;
			}

			InputStream in = null;
			try {
				in = sendRequest(url);
				if (in != null) {
					String s = convertStreamToString(in);

					// The first successful batch starts the merged data: a sole batch keeps its
					// text as rawData, otherwise it seeds the builder that later batches are
					// spliced into.
					if (result.stocksData == null) {	// first time
						if ((batch == 0) && (leftOvers.length() == 0))
							result.rawData = s;
						else
							sb.append(s);

						result.stocksData = parseMyStocksDetails(s);
                    } else {    // stocksData is not null,place pointer in front of last "]", and insert new body data

                        // Splices the new array into the merged text: the builder is cut at its
                        // last ']', a comma is added, and the new text follows from just after its
                        // first '['; for example {"x":[a,b]} plus {"x":[c]} becomes {"x":[a,b,c]}.
                        int lastPos = sb.lastIndexOf("]");	
                        if (lastPos != -1) {
                            int firstPos = s.indexOf("[");
                            if (firstPos != -1) {
                                sb.setLength(lastPos);
                                sb.append(",");
                                sb.append(s,firstPos+1, s.length());
                            }
                        }
                        // parseMyStocksDetails returns null when SecurityItem has no public
                        // fields, and addAll then throws, which the catch below logs.
                        result.stocksData.addAll(parseMyStocksDetails(s));
                    }
                }
			} catch (IOException e) {
				// A failed batch is logged and skipped; the batches before and after it still
				// contribute.
				if (e != null) {
					Log.e(LOG_TAG, logPrefix + url + ") IOExcp: " + BloombergHelper.fmtExcp(e));
				}
			} catch (Exception e) {
				if (e != null) {
					Log.e(LOG_TAG, logPrefix + url + ") excp2: " + BloombergHelper.fmtExcp(e));
				}
			}

			batch++;
		}

		// The merged text from several batches becomes rawData only when at least one batch
		// succeeded.
		if ((result != null) && (result.rawData == null)
				&& (sb.length() > 0)) {
			result.rawData = sb.toString();
		}

		return (result);
	}

	/**
	 * Works like parseStocksDetails but builds a separate map per item, so each ticker keeps its
	 * own values. Returns null when SecurityItem has no public fields.
	 */
	public ArrayList<HashMap<String, String>> parseMyStocksDetails(String s) {
		ArrayList<HashMap<String, String>> myStocks = new ArrayList<HashMap<String, String>>();

        Gson gson = new GsonBuilder().create();
        SecurityItems securityItems = gson.fromJson(s, SecurityItems.class);

		SecurityWEIGroups wei_outfields = loadMobAppToCalcrFields();

		Field[] fields = SecurityItems.SecurityItem.class.getFields();

		if( fields == null || fields.length == 0 )
			return null;

		Iterator<SecurityItems.SecurityItem> iterator = securityItems.getItems().iterator();

		while(iterator.hasNext()){
			SecurityItems.SecurityItem item = iterator.next();
			
			
			HashMap<String, String> stocksData = new HashMap<String, String>();
			for(Field field : fields){
				String key = field.getName();
				
				String value = "-";
				try {
					value = (String)field.get(item);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				if(wei_outfields != null && wei_outfields.getOutfieldWithDisplayName(key) != null){
					key = "px:" + wei_outfields.getOutfieldWithDisplayName(key).getName();
				}
				stocksData.put(key, value);
			}
			
			myStocks.add(stocksData);
		}
		return (myStocks);
	}

	/**
	 * Searches symbols with the query, asking for the first 30 matches, and parses the XML reply:
	 * each px:Security element becomes a SearchItem whose child tags fill WBTKR, DS520, DS290,
	 * DS213 and DS202. Items are added when their closing tag is reached; null is returned when no
	 * response arrives or parsing fails.
	 */
	public ArrayList<SearchItem> searchItems(String criteria) {
		String logPrefix = "srchItm(" + criteria + ") ";

		try {
			criteria = "http://device-portal.example/android/apps/wds/SymbolSearch.asp?Query="
					+ URLEncoder.encode(criteria, "UTF-8") + "&From=1&Count=30";
		} catch (UnsupportedEncodingException e1) {
			Log.e(LOG_TAG, logPrefix + "encoding excp: " + BloombergHelper.fmtExcp(e1));
		}

		Log.i(LOG_TAG, logPrefix);

		ArrayList<SearchItem> listItems = new ArrayList<SearchItem>();
		InputStream in = null;
		try {
			in = sendRequest(criteria);
			if (in != null) {
				InputStreamReader streamReader = new InputStreamReader(in);

				KXmlParser pullParser = new KXmlParser();
				pullParser.setInput(streamReader);
				SearchItem item = null;

				int eventType = pullParser.next();

				boolean enteredItem = false;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String str = pullParser.getName();
						// Inside a security the text after each child start tag is read, and
						// children with other names are ignored.
						if (enteredItem) {
							pullParser.next();
							String text = pullParser.getText();

							if (str.compareTo("px:WBTKR") == 0)
								item.WBTKR = text;
							else if (str.compareTo("px:DS520") == 0)
								item.DS520 = text;
							else if (str.compareTo("px:DS290") == 0)
								item.DS290 = text;
							else if (str.compareTo("px:DS213") == 0)
								item.DS213 = text;
							else if (str.compareTo("px:DS202") == 0)
								item.DS202 = text;
						} else if (str.compareTo("px:Security") == 0) {
							enteredItem = true;
							item = new SearchItem();
						}
						break;
					case XmlPullParser.END_TAG:
						if (pullParser.getName().compareTo("px:Security") == 0) {
							enteredItem = false;
							listItems.add(item);
						}
						break;
					}

					eventType = pullParser.next();
				}
			} else {
				listItems = null;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, logPrefix + "IOexcp: " + BloombergHelper.fmtExcp(e));
			listItems = null;
		} catch (Exception e) {
			Log.e(LOG_TAG, logPrefix + "excp: " + BloombergHelper.fmtExcp(e));
			listItems = null;
		} finally {
			BloombergHelper.closeStream(in);
		}

		return (listItems);
	}

	/**
	 * Builds the chart request for one or more comma-separated tickers and parses it with
	 * parseChartData. A period equal to one of the four chart constants sets the time range; any
	 * other value requests intraday fields instead. An empty ticker gives an empty list, while a
	 * missing response gives null.
	 */
	public ArrayList<ChartsResult> getChartData(final String ticker, int period) {
        if (ticker == null || ticker.length() == 0) {
            Log.e(LOG_TAG, "getChrtDta : tag is null or empty");
            return new ArrayList<ChartsResult>();
        }
        String timePeriod = null;
        if (period == BloombergHelper.CHART_MONTH) {
             timePeriod = "1M";
            }
            else if (period == BloombergHelper.CHART_6MONTH) {
             timePeriod = "6M";
            }
            else if (period == BloombergHelper.CHART_1YEAR) {
             timePeriod = "1Y";
            }
            else if (period == BloombergHelper.CHART_5YEAR) {
             timePeriod = "5Y";
            }
        String url_base = ProxyManager.M_BLOOMBERG_DATA_SERVER_URL
            + "apps/data.asp?pid=webpxta&Securities=";
        String url = "";

        InputStream in = null;
        try {
            url = url_base + URLEncoder.encode(ticker, "UTF-8");
            if (timePeriod != null) {
                // Tablets ask for PR013-H as the third historical field, other devices for UTIME.
                if (BloombergHelper.getInstance().isTabletDevice()) {
                    url += "&TimePeriod=" + URLEncoder.encode(timePeriod, "UTF-8")
                        + "&Outfields=" + URLEncoder.encode("HDATE,PR005-H,PR013-H", "UTF-8");
                } else {
                url += "&TimePeriod=" + URLEncoder.encode(timePeriod, "UTF-8")
                    + "&Outfields=" + URLEncoder.encode("HDATE,PR005-H,UTIME", "UTF-8")   ;
                }
            }
            else {
                // With no time period only the intraday fields ITIME and PR005-I are requested.
                url += "&Outfields=" + URLEncoder.encode("ITIME,PR005-I", "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "getChrtDta excp: " + BloombergHelper.fmtExcp(e));
        }

        ArrayList<ChartsResult> listCharts = null;

        try {
            in = sendRequest(url);
            if (in == null) {
                // when in == null, we view that getChartData went fail
                return null;
            }
            listCharts = parseChartData(in, ticker, period);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getChrtDta excp: " + BloombergHelper.fmtExcp(e));

        } finally {
            BloombergHelper.closeStream(in);
        }

 		return listCharts;
	}

	/**
	 * Reads the chart text line by line into one ChartsResult per security. A line starting with
	 * '=' closes the current security, and the lines after it belong to the next ticker in the
	 * comma list. A header line containing "DataPoint" sets the field count and exchange times;
	 * other lines without '=' are data points of quote-separated time, price and optional volume.
	 * An "Error:" first line gives an empty list, and a read or parse failure returns the results
	 * completed so far.
	 */
	public synchronized ArrayList<ChartsResult> parseChartData(InputStream is,
			String trkrName, int period) {
		String line;
		ChartsResult chartsResult = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		ArrayList<ChartsResult> resultList = new ArrayList<ChartsResult>();

        // Defaults in seconds after midnight: 9:30 is 34,200 and 16:30 is 59,400.
        int exchangeOpenOffset = 9 * 3600 + 30 * 60;
        int exchangeCloseOffset = 16 * 3600 + 30 * 60;
        long uTime = 0L;    // epoch time for market's last trade reporting

        // parsing the ticker of bb securities to be an arrayList
        // (if the request is single security, then the tag will have
        // no ",", otherwise parse it)
        ArrayList<String> resultTrackList = new ArrayList<String>();
        // "A,B" gives [A, B]; a comma at index 0 is not treated as a separator, so ",A" stays one
        // ticker.
        if (trkrName.indexOf(",") > 0) {
            String[] queryTrkrList = trkrName.split(",");
            for (String trkr : queryTrkrList)
                resultTrackList.add(trkr.trim());
        } else
            resultTrackList.add(trkrName.trim());

        int trkrCounter = 0; // counting the different securities
        int i = 0;
        int numberOfDataFields = 0;
        try {
        while ((line = reader.readLine()) != null) {
            // i is bumped only by lines that reach the end of the loop, so only the first line is
            // checked for an error.
            if (i == 0 && line.startsWith("Error:")) {
                return resultList;
            }
            if (chartsResult == null) {
                chartsResult = new ChartsResult();
                // A terminator beyond the number of tickers makes this get throw, and the catch
                // then returns the results completed so far.
                chartsResult.ticker = resultTrackList.get(trkrCounter);
                chartsResult.period = period;
            }
            // A line starting with '=' ends the current security: its raw text, fetch time and
            // exchange offsets are stored and it is added to the results.
            if (line.indexOf("=") == 0) {
                chartsResult.rawData = sb.toString();
                chartsResult.date = new Date().getTime();
                chartsResult.exchOpenOffset = exchangeOpenOffset;
                chartsResult.exchCloseOffset = exchangeCloseOffset;
                resultList.add(chartsResult);
                // Set after the result is added to the list, which still takes effect because the
                // list holds the same object.
                chartsResult.utmLastTrade = uTime;

                // For intraday (period 0) nySecOffsetToLocalDate turns the open offset and the
                // last-trade time into a date, and close is open plus the session length; with the
                // default offsets close = open + (59,400 − 34,200) × 1000 = open + 25,200,000 ms.
                if (period == 0) {
                    chartsResult.exchOpen = BloombergHelper.nySecOffsetToLocalDate(chartsResult.exchOpenOffset,
                        uTime).getTime();
                    chartsResult.exchClose = chartsResult.exchOpen +
                        (chartsResult.exchCloseOffset - chartsResult.exchOpenOffset) * 1000L;
                    Log.e(LOG_TAG, "eO=" + chartsResult.exchOpen + ", eC=" + chartsResult.exchClose);
                }
                trkrCounter++;
                chartsResult = null;
                sb.setLength(0);
                continue;
            }
            
            // read exchange start/end offsets, in seconds
            if (trkrCounter == 0 && line.indexOf("DataPoint") > 0) {
                String[] pieces = line.split("\"");
                String[] dataFieldsWithLabels = pieces[2].split(",");
                numberOfDataFields = dataFieldsWithLabels.length;
                exchangeOpenOffset = 9 * 3600 + 30 * 60;
                // Resets to the defaults before reading the pairs, so a header without them keeps
                // 9:30, 16:30 and a zero last-trade time.
                exchangeCloseOffset = 16 * 3600 + 30 * 60;
                uTime = 0L;
                for (int index = 3; index < pieces.length; index++) {
                    String[] excTimeSupplement = pieces[index].split("=");
                    if (excTimeSupplement.length == 2) {
                        if (excTimeSupplement[0].equals("ExchangeStartTime")) {
                            exchangeOpenOffset = Integer.parseInt(excTimeSupplement[1]);
                        } else if (excTimeSupplement[0].equals("ExchangeEndTime")) {
                            exchangeCloseOffset = Integer.parseInt(excTimeSupplement[1]);
                        } else if (excTimeSupplement[0].equals("UTIME")) {
                            uTime = Long.parseLong(excTimeSupplement[1]);
                        }
                    }
                }
                Log.e(LOG_TAG, "PrseChrtData: eOt=" + exchangeOpenOffset + ", eCt=" + exchangeCloseOffset +
                    ", uT=" + uTime);
            }
            // split each line into string array

            if (line.indexOf("IDataPoint") >= 0 || line.indexOf("HDataPoint") >= 0
                || line.indexOf("=") >= 0) {
                // if this line has info about the tag, then ignore it (for
                // Intraday)
            } else {
                // Lines reaching here hold no '=' and no IDataPoint or HDataPoint marker, so they
                // are data points.
                String[] pieces = line.split("\"");
                double tempVolume = -1.0;
                // Data lines are skipped until a header with at least two fields has been seen.
                if (numberOfDataFields < 2) {
                    // ignore this line because we don't have the data needed (market is closed or other reasons)
                    continue;
                }
                // Piece 0 is the time and piece 1 the price; the volume stays −1.0 when piece 2 is
                // missing, empty or not a number.
                Date dataDate = BloombergHelper.getInstance().getDateFromGraphTime(pieces[0],uTime);
                double dataPrice = Double.parseDouble(pieces[1]);
                if (numberOfDataFields >= 3)
                    tempVolume = -1.0; // no vol data -> set to -1.0
                if (pieces.length >= 3 && pieces[2] != null && pieces[2].length() > 0 && pieces[2].charAt(0) == ' ') {
                    pieces[2] = pieces[2].trim();
                }
                if (pieces.length >= 3 && pieces[2] != null && pieces[2].length() > 0) {
                    try {
                        tempVolume = Double.parseDouble(pieces[2]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ChartDataPoint dataPoint = new ChartDataPoint(dataPrice, tempVolume,
                        dataDate);
                // add each data line to the chart data
                chartsResult.chartData.add(dataPoint);
                // Raw lines are joined with '-' and stored as rawData when the security closes.
                sb.append(line + "-");
            }
            i++;
	}
        } catch (IOException e) {
            Log.e(LOG_TAG, "prsChrtDat excp: " + BloombergHelper.fmtExcp(e));
        } catch (Exception e) {
			e.printStackTrace();
		}

		return (resultList);
	}

	/**
	 * Sends a SOAP version check describing the build, device and screen, and parses the reply
	 * into a VersionResult. It never returns null: a failed post, a non-200 reply or a parse error
	 * yields a default VersionResult. isFastAction selects sendPostRequest's short 5 s connect and
	 * 15 s read timeouts.
	 */
	public synchronized VersionResult checkVersionFreshness(boolean isFastAction) {
		String serviceUrl = "http://device-portal.example/android/VersionManager.asmx";

		// The dpi and screen size go into the request, so the device check runs first while the
		// size is still unset.
		if (BloombergHelper.scrnSize == 0.0f) {
			// Make sure the size of the device is calculated.
			BloombergHelper.getInstance().checkDevice();
		}
		
		String xmlRequestStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
		 "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
		   "<soap:Body>"+
		     "<VersionCheck2 xmlns=\"http://version-check.example/\">"+
		       "<version>";
		String version = BloombergHelper.getInstance().getVersion();
		// ".TEST" found after the first character replaces the whole version with the testing
		// prefix, so every test build reports the same version.
		if( version.indexOf(".TEST") > 0 )
			version = VERSION_PREFIX_TESTING;
		xmlRequestStr += version;
		xmlRequestStr += "</version>";
		xmlRequestStr += "<mode>";
		// Tested on the version actually sent, after the testing substitution above.
		if(version.endsWith(VERSION_SUFFIX_MARKET_PLACE)) {
		  xmlRequestStr += VER_CHK_MODE_MARKET_PLACE;
		} else {
		  xmlRequestStr += VER_CHK_MODE_OTHERS;
		}
		// dpi and size are formatted with one decimal using the default locale, and the API level
		// is the numeric SDK_INT.
		xmlRequestStr += "</mode>"+
		       "<make>" + Build.MANUFACTURER + "</make>"+
		       "<model>" + Build.MODEL + "</model>"+
		       "<dpi>" + 
		       String.format("%.1f", BloombergHelper.dpi) + 
		       "</dpi>"+
		       "<size>" + 
		       String.format("%.1f", BloombergHelper.scrnSize) + 
		       "</size>"+
		       "<apiLevel>" + 
		           Build.VERSION.SDK_INT + 
		       "</apiLevel>"+
		     "</VersionCheck2>"+
		   "</soap:Body>"+
		 "</soap:Envelope>";

		InputStream in = null;
		
		try {
			in = sendPostRequest(serviceUrl, xmlRequestStr, isFastAction);
		} catch (Exception e) {
			Log.i("ProxyManager:checkVersionFreshness:sendPostRequest",
					"Error:" + e.getLocalizedMessage());
			in = null;
		}
		
		if (in != null) {
			try{		
				String xmlResputStr = convertStreamToString(in);
				
				return (parseVersionResponse(xmlResputStr));
			}catch (Exception e) {
				Log.i("ProxyManager:checkVersionFreshness:parseInt",
						"Error:" + e.getLocalizedMessage());				
			}
		}
		
		return(new VersionResult());
	}

	/**
	 * Reads the text after each start tag and stores it by tag name, ignoring case. Numeric tags
	 * are guarded: negative NagFrequency and MaxNagCount are ignored, ShowEverytime and HideCancel
	 * turn on only for non-zero values, and MsgCountB4ResetApp is kept when non-zero. A
	 * non-numeric Freshness has no inner guard, so it ends parsing and only the fields read before
	 * it are kept.
	 */
	private synchronized VersionResult parseVersionResponse(String xmlString) {
		KXmlParser pullParser= new KXmlParser();
		VersionResult versionResult = new VersionResult();
		
		try {
			StringReader reader=new StringReader(xmlString);
			pullParser.setInput(reader);
			int eventType = pullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String currentTag = pullParser.getName();
					if (currentTag != null) {
						// Consumes the next event to read the tag's text, so a start tag that
						// directly follows another is used up here and never examined as a tag;
						// missing text becomes an empty string.
						pullParser.next();
						String text = pullParser.getText();
						if (text == null) {
							text = "";
						}
						
						if (currentTag.compareToIgnoreCase("Freshness") == 0) {
							versionResult.setVersionFreshness(Integer
									.parseInt(text));
						} else
						if (currentTag.compareToIgnoreCase("LatestVersionUrl") == 0) {
							versionResult.setLatestVersionUrl(text);
						} else if (currentTag.compareToIgnoreCase("Message") == 0) {
							versionResult.setMessage(text);
						} else if (currentTag.compareToIgnoreCase("CustomBtnLabel") == 0) {
							versionResult.setCustomBtnLabel(text);
						} else if (currentTag.compareToIgnoreCase("CustomBtnUrl") == 0) {
							versionResult.setCustomBtnUrl(text);
						} else if (currentTag.compareToIgnoreCase("LatestVersion") == 0) {
							versionResult.setLatestVersion(text);
						} else if (currentTag.compareToIgnoreCase("NagFrequency") == 0) {
							try {
								long after =
									Long.parseLong(text);
								if(after >= 0) {
									versionResult.setNagFrequency(after);
								}
							} catch (Exception e) {
							}
						} else if (currentTag.compareToIgnoreCase("MessageId") == 0) {
							versionResult.setMessageId(text);
						} else if (currentTag.compareToIgnoreCase("MaxNagCount") == 0) {
							try {
								int count =
									Integer.parseInt(text);
								if(count >= 0) {
									versionResult.setMaxNagCount(count);
								}
							} catch (Exception e) {
							}
						} else if (currentTag.compareToIgnoreCase("ShowEverytime") == 0) {
							try {
								int everytime =
									Integer.parseInt(text);
								if(everytime != 0) {
									versionResult.setShowMsgEverytime(true);
								}
							} catch (Exception e) {
							}
						} else if (currentTag.compareToIgnoreCase("HideCancel") == 0) {
							try {
								int hideCancel = Integer.parseInt(text);
								if (hideCancel != 0) {
									versionResult.setHideCancelBtnForMessage(true);
								}
							} catch (Exception e) {
							}
						} else if (currentTag
								.compareToIgnoreCase("MsgCountB4ResetApp") == 0) {
							try {
								int msgCountB4ResetApp = Integer
										.parseInt(text);
								if (msgCountB4ResetApp != 0) {
									versionResult
											.setMsgCountB4ResetApp(msgCountB4ResetApp);
								}
							} catch (Exception e) {
							}
						}
					}
					break;
				}
				eventType = pullParser.next();
			}
			
		} catch (Exception e) {
			Log.i("ProxyManager:checkVersionFreshness:parseInt",
					"Error:" + e.getLocalizedMessage());
		}

		return(versionResult);				
	}
	
	/**
	 * Loads a named PNG from the device portal's image folder through sendRequest and decodes it
	 * as a Drawable named after it; exceptions are logged and leave the result null.
	 */
	public Drawable getOnlineImageResource(String name) {
		Drawable drawable = null;
		String url = M_BLOOMBERG_DATA_SERVER_URL + "images/" + name + ".png";
	    
	    InputStream in = null;
	    try {
	    	in = sendRequest(url);
	    	drawable = Drawable.createFromStream(in, name);
	    } catch (Exception exception) {
	        Log.e("Bloomberg:ProxyManager:getOnlineImageResource", "Failed to acquire image: " + exception.toString());
        } finally {
            BloombergHelper.closeStream(in);
        }
	    
	    return drawable;
	}

	/**
	 * Downloads and decodes a bitmap directly with HttpURLConnection, without sendRequest, so
	 * neither the connectivity check nor the device-info parameter applies. Returns null for a
	 * null, empty or malformed URL, an I/O error or a failed decode.
	 */
	public Bitmap getImage(String url) {
		Bitmap bmImg = null;

		String logPrefix = "getImg(" + url + ") ";

		if(url == null || url.length() == 0) {
			Log.e(LOG_TAG, logPrefix + "failed. url is null or empty");

			return (bmImg);
		}

		URL urlAddress = null;

		try {
			urlAddress = new URL(url);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, logPrefix + "bad url. " + BloombergHelper.fmtExcp(e));

			return (bmImg);
		}

		HttpURLConnection conn = null;
		InputStream is = null;

		try {
			conn= (HttpURLConnection) urlAddress.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();

			try {
				bmImg = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				Log.e(LOG_TAG, logPrefix + "decode bmp excp: " + BloombergHelper.fmtExcp(e));
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, logPrefix + "http conn exce: " + BloombergHelper.fmtExcp(e));
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "prxyMgrexcp when close InputStream. " + BloombergHelper.fmtExcp(e));
				}

			// Disconnecting after the stream is closed releases the connection on every path that
			// opened one.
			if (conn != null)
				conn.disconnect();
		}

		return (bmImg);
	}

}
