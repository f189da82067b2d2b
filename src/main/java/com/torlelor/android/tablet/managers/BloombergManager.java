/*
 * Singleton facade that screens call for categories, news, market, stock and chart data, sitting
 * between the local DatabaseManager cache and the remote ProxyManager. The update methods fetch
 * through the proxy and write what they get back into the database, while getMarketData,
 * getStocksDetails, getMyStocksDetails and getChartData read only the database. The getForce
 * methods choose between the two by the age of the cached record. Category writes run on
 * background threads and are then announced by broadcastSimpleMessage. A list of pending Intents,
 * locked on itself, lets callers queue, find and remove operations.
 */
package com.torlelor.android.tablet.managers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.entities.DetailsResult;
import com.torlelor.android.tablet.entities.IndustryItem;
import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.entities.MarketsResult;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.entities.MyStocksResult;
import com.torlelor.android.tablet.entities.NewsArtifact;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.entities.SearchItem;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.news.NewsDataStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BloombergManager {
	/**
	 * Created when the class loads, so getInstance needs no locking and never returns null.
	 */
	private static BloombergManager instance = new BloombergManager();
	private static final String me = "BlpMgr";
	/**
	 * Age limits checked in getForceChartData against ChartsResult.date: 1*60*1000 = 60,000 ms for
	 * intra-day charts, and 2*60*60*1000 = 7,200,000 ms for every chart type.
	 */
	private static final long maxDayChartAge = 1*60*1000;	// mills
	private static final long maxOtherChartAge = 2*60*60*1000;
	
	public static BloombergManager getInstance() {
		return instance;
	}	
	
	/**
	 * Fills hashCategories from the stored categories so that a later updateCategories can tell
	 * which proxy titles are new.
	 */
	public void initialize()
	{
		getCategories();
	}
	
  ArrayList<Category> listCategories = null;
	/**
	 * Titles seen so far, used as keys only (values are empty strings); updateCategories passes on
	 * to the database only titles missing from it.
	 */
	HashMap<String, Object> hashCategories = new HashMap<String, Object>();
	
	
	/**
	 * Returns the database list and records each title in hashCategories; titles already present
	 * are left as they are.
	 */
	public ArrayList<Category> getCategories() {
		ArrayList<Category> items = DatabaseManager.getInstance().getCategories();
		
		//Save them to a hashmap
		for(Category item : items) {
			if(!hashCategories.containsKey(item.title))
				hashCategories.put(item.title, "");
	}
		
		return items;
}
	
  /**
   * Fetches categories from the proxy, keeps those whose exact title is not yet in hashCategories,
   * stores them and re-reads the database so the result includes them. If the proxy returns null,
   * the list read at the start is returned unchanged. Two proxy entries with the same title add
   * only the first.
   */
  public ArrayList<Category> updateCategories() {
		ArrayList<Category> items = DatabaseManager.getInstance().getCategories();
		ArrayList<Category> res = ProxyManager.getInstance().getCategories();
		ArrayList<Category> newItems = new ArrayList<Category>();
		
		if(res != null) {
			for(Category item : res) {
				//Check if an item already exists
				if(!hashCategories.containsKey(item.title)) {
					hashCategories.put(item.title, "");
					newItems.add(item);
				}
			}
			
			// Called even when newItems is empty.
			DatabaseManager.getInstance().updateCategories(newItems);
			items = DatabaseManager.getInstance().getCategories();
	}
		
		return items;
  }

	/**
	 * Sends a broadcast Intent with msg as its action and no extras; with no context from
	 * ContextManager it only logs an error.
	 */
	public void broadcastSimpleMessage(String msg) {
		Context ctx = ContextManager.getInstance().getContext();
		if(null==ctx)
		{
			Log.e(me, "No context to broadcast msg: " + msg);
			}
		else
		{
			Intent broadcast = new Intent();
			broadcast.setAction(msg);
			ctx.sendBroadcast(broadcast);
			Log.i(me, "Broadcast msg: " + msg);
		}
	}

	public void broadcastCategoryChangedMsg() {
		broadcastSimpleMessage("tablet.android.bloomberg.com.NEWS_CATEGORY_CHANGED");
	}	
	
	/**
	 * Returns once the thread starts; the database write and the category-changed broadcast happen
	 * later on that thread, and an exception there is only logged, so the caller sees no error.
	 * The lock is held only while the thread is created and started.
	 */
	public synchronized void updateCategory(final Category item)
	{
		Thread th = new Thread() {
		@Override
		public void run() {
				try {
					DatabaseManager.getInstance().updateCategory(item);
					broadcastCategoryChangedMsg();
				}
				catch (Exception ex)
				{
					Log.e(me, "updtCat excp: " + BloombergHelper.fmtExcp(ex));
				}
			}
		};
		th.start();
	}
	
	/**
	 * Same pattern as updateCategory for a whole list: write on a new thread, then broadcast.
	 */
	public synchronized void updateCategories(final ArrayList<Category> items) {
		Thread thread = new Thread() {
			public void run() {
				try {
					DatabaseManager.getInstance().updateCategories(items);
					broadcastCategoryChangedMsg();
				}
				catch (Exception ex)
				{
					Log.e(me, "updtCat2 excp: " + BloombergHelper.fmtExcp(ex));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * urlString is unused; the list comes only from the database rows for title.
	 */
	public ArrayList<NewsListItem> getNewsList(String urlString, String title) {
		ArrayList<NewsListItem> items = DatabaseManager.getInstance().getNewsList(title);

		return items;
	}
	
	/**
	 * Returns true when there is no context or the check throws, so an unknown state counts as
	 * online; with a context, a null active network gives false.
	 */
	public boolean 	isConnected() {
		
		boolean conn = false;
		Context ctx = ContextManager.getInstance().getContext();
		
		if(null==ctx)
		{
			Log.i(me, "NO context in ContextManager. Assuming connected");
			conn = true;
		}
		else
		{
			try
			{
				ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = connMgr.getActiveNetworkInfo();
				if (ni != null)
				{
					conn = ni.isConnected();
				}
			}
			catch(Exception ex)
			{
				Log.i(me, "Excp when checking conn state. Assuming connected");
				conn = true;
			}
    		Log.i(me, "Connected: " + conn);
	}
	    return conn;
	}
	
	public String getNewsStatus() {
		String recordString = DatabaseManager.getInstance().getNewsStatusRecords();
		
		return recordString;
} 

	/**
	 * With fromDB true the database list is returned as is. Otherwise the proxy result is returned
	 * in its place, even when it is null. The featured category is fetched by its topic 0 call.
	 */
	public ArrayList<NewsListItem> updateNewsList(String urlString, String title, boolean fromDB) {
		ArrayList<NewsListItem> itemsDb = getNewsList(urlString, title);
		if (!fromDB) {
			ArrayList<NewsListItem> items;
			if(title.equals(NewsDataStore.featuredNewsCatName)) {
				//Special since it has only one topic
				items = ProxyManager.getInstance().getFeaturedHeadlinesOfOneTopic(0);
		}
		else {
				items = ProxyManager.getInstance().getNewsList(urlString, title);
		}
			
			if (items != null)
			{
				//
				//Check if they are identical records
				//
				boolean identical = false;
				// The lists match only with equal size and equal title and sid at each position.
				// Cached [A,B] against proxy [A,B] only refreshes the date, while [A,B] against
				// [B,A] rewrites the table.
				if (itemsDb != null) {
					int cntDnLst = itemsDb.size();
					int cntProxy = items.size();
					if (cntDnLst == cntProxy) {
						identical = true;
						for (int i = 0; i < cntProxy; i++) {
							if (!(itemsDb.get(i).title.equals(items.get(i).title) && itemsDb.get(i).sid.equals(items.get(i).sid))) {
								identical = false;
								break;
				}
			}
		}
		}
			
				if (identical) {
					//Just update the date
					DatabaseManager.getInstance().updateNewsListDate(title);
		}
				else {
					//Update the table
					DatabaseManager.getInstance().updateNewsList(items);
				}
			}
			itemsDb = items;
		}
		
		return itemsDb;
	}

	public ArrayList<NewsListItem> getRelatedNewsList(String urlString) {
		return ProxyManager.getInstance().getRelatedNewsList(urlString);
	}

	//Story from the DB, or from the proxy if it is not cached
	public NewsItem getNews(String urlString, boolean fullStory) {
		NewsItem temp = null;
		Log.i(me, "getNews, urlString=" + urlString);

		// The sid taken from urlString is the database key, and a story fetched from the proxy is
		// stored under that same sid so the next call finds it.
		String id = BloombergHelper.getSidFromGuid(urlString);
		temp = DatabaseManager.getInstance().getNews(id, fullStory);
		
		// If we can't match the particular id, then pull it from the proxy
		if (temp == null || temp.description == null)
		{
			// A row with a null description also counts as a miss, so rows stored without a body
			// are fetched again.
			temp = ProxyManager.getInstance().getNews(urlString);
			if (temp != null)
			{
				DatabaseManager.getInstance().updateNews(temp, id);
			}
			else
			{
				temp = null;
			}
		}
		
		return temp;
	}

	//with smart video update checking. When video is missing, try prxy again
	public NewsItem getNews2(String urlString, boolean fullStory) {
		NewsItem temp = null;
		Log.i(me, "getNews2, urlString=" + urlString);

		String id = BloombergHelper.getSidFromGuid(urlString);
		temp = DatabaseManager.getInstance().getNews(id, fullStory);
		// If we can't match the particular id, then pull it from the proxy
		if (temp == null || temp.description == null)
		{
		temp = ProxyManager.getInstance().getNews(urlString);
			
		if (temp != null)
		{
			DatabaseManager.getInstance().updateNews(temp, id);
		}
		else
		{
				temp = null;	// technically a noop
		}
		}
		else {
			// Available from DB. Check whether the cached story has video streams.
			if (getInstance().isConnected()) {
				// Only when online, a cached story with no VIDEO artifacts triggers one proxy
				// fetch. The cache is replaced only if that fetch has at least one video;
				// otherwise the cached story is returned.
				List<NewsArtifact> streams = temp.getArtifacts(NewsArtifact.ArtifactType.VIDEO);
				if (streams == null || streams.size() == 0) {
					Log.w(me, "getNews2: cached story from DB misisng video. Try prxy...");
					NewsItem temp2 = ProxyManager.getInstance().getNews(urlString);
					if (temp2 != null)
					{
						streams = temp2.getArtifacts(NewsArtifact.ArtifactType.VIDEO);
						if (streams != null && streams.size() > 0)
						{
							Log.w(me, "getNews2: Found video from prxy. Updt cache in DB");
							DatabaseManager.getInstance().updateNews(temp2, id);
							temp = temp2;
							// note the 'temp' may have no description.
						}
						else
						{
							Log.e(me, "getNews2: No video from prxy neither");
						}
					}
				}
			}
		}
		
		return temp;
	}

	//
	//
	//Market data screen
	public MarketsResult updateMarketData(String urlString) {
		// The key is the text after the last '/', so "a/b/c" gives "c"; with no '/' lastIndexOf
		// gives -1 and the whole string is used.
		String privateId = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length());
		
		MarketsResult result = ProxyManager.getInstance().getMarketData(urlString);
		// A result without rawData is handled like a failed fetch: nothing is stored and null is
		// returned.
		if (result != null && result.rawData != null) {
			DatabaseManager.getInstance().updateMarketData(result.rawData, privateId);
		}
		else { //if any errors, result is null, so null it
			result = null;
		}
		//
		return result;
		
	}
	public MarketsResult getMarketData(String urlString) {
		MarketsResult res;
		
		String privateId = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length());
		// Same key as in updateMarketData, so the two must derive it the same way.
		res = DatabaseManager.getInstance().getMarketData(privateId);
		if(res==null) {
			Log.i(me, "getMktDta: Not in database");
			res = null;
	}
		else {
			Log.i(me, "getMktDta: From database");
		}
		
		return res;
}
	
	//
	//
	public DetailsResult getStocksDetails(String urlString) {
		DetailsResult res;

		// Unlike the market data methods, the whole urlString is the key here and in
		// updateStocksDetails.
		String privateId = urlString;
		res = DatabaseManager.getInstance().getStocksDetails(privateId);
		if(res==null) {
			Log.i(me, "getStkDtl: Not in database. " + urlString);
			res = null;
		}
		else {
			Log.i(me, "getStkDtl: From database. " + urlString);
		}
		
		return res;
}

	public DetailsResult updateStocksDetails(String urlString) {
		String 			privateId = urlString;
		DetailsResult 	result = ProxyManager.getInstance().getStocksDetails(urlString);

		if(result != null && result.rawData != null) {
			DatabaseManager.getInstance().updateStockDetails(result, privateId);
	}
		else { //if any errors, result is null, so null it
			result = null;
	}
		//
		return result;	
	}
	
	//
	//Get the stock details for the MyStocks list
	public MyStocksResult getMyStocksDetails(String urlString){
		// The MyStocks list and the widget share one read and store path and differ only by the
		// key "1" or "2" their results are kept under.
		return getMyStocksDetails(urlString, "1");
	}
	public MyStocksResult getWidgetDetails(String urlString){
		return getMyStocksDetails(urlString, "2");
	}
	
	/**
	 * urlString is only logged; the lookup is by privateId.
	 */
	private MyStocksResult getMyStocksDetails(String urlString, String privateId){
		MyStocksResult res;
		
		res = DatabaseManager.getInstance().getMyStocksDetails(privateId);
		if(res==null) {
			Log.i(me, "getMyStkDtl: Not in database. " + urlString);
			res = null;
	}
		else {
			Log.i(me, "getMyStkDtl: From database. " + urlString);
		}
		
		return res;
	}
	
	public MyStocksResult updateMyStocksDetails(String urlString) {
		return updateMyStocksDetails(urlString, "1");
	}
	public MyStocksResult updateWidgetDetails(String urlString) {
		return updateMyStocksDetails(urlString, "2");
	}
	/**
	 * Fetches by urlString and stores under privateId; a null result or null rawData leaves the
	 * database untouched and returns null.
	 */
	private MyStocksResult updateMyStocksDetails(String urlString, String privateId) {
		
		MyStocksResult 	result = ProxyManager.getInstance().getMyStocksDetails(urlString);
		if(result != null && result.rawData != null) {
			DatabaseManager.getInstance().updateMyStockDetails(result, privateId);
}
		else { //if any errors, result is null, so null it
			result = null;
}
		//
		return result;
}
	
	/**
	 * Goes straight to the proxy and is not cached.
	 */
	public ArrayList<MarketItem> getStockMovers(String ticker, int datapoints) {
		ArrayList<MarketItem> results = ProxyManager.getInstance().getStockMovers(ticker, datapoints);
		
		return results;
	}
	
	public HashMap<String, IndustryItem> getIndustryMovers(String urlString) {
		HashMap<String, IndustryItem> results = ProxyManager.getInstance().getIndustryMovers(urlString);
		
		return results;
	}
	
	public ArrayList<SearchItem> searchItems(String urlString) {
		ArrayList<SearchItem> results = ProxyManager.getInstance().searchItems(urlString);
		
		return results;
	}
	
	public void addStocksCacheItem(SearchItem item) {
		DatabaseManager.getInstance().addStocksCacheItem(item);
	}
	
	public ArrayList<SearchItem> getStocksCache() {
		
		return DatabaseManager.getInstance().getStocksCache();
	}

	public void clearStocksCache() {
		
		DatabaseManager.getInstance().clearStocksCache();
	}

	/**
	 * A missing database list becomes an empty list, so callers never get null.
	 */
	public ArrayList<MyStockItem> getMyStocks() {
		ArrayList<MyStockItem> result = DatabaseManager.getInstance().getMyStocks();
		if(result==null)
			result = new ArrayList<MyStockItem>();
		
		return result;
	}
	
	public void updateMyStocks(ArrayList<MyStockItem> myStocks) {
		DatabaseManager.getInstance().updateMyStocks(myStocks);
	}
		
	public DetailsResult getForceStockDetails(String tag) {
		// Age is the current time minus res.date in milliseconds: a record 90,000 ms old is
		// fetched again, one 30,000 ms old is returned. With nothing cached, a failed fetch gives
		// null.
		DetailsResult res = getInstance().getStocksDetails(tag);
		if(res==null) {
			//No local data. Get from web
			res = getInstance().updateStocksDetails(tag);
	}
		else if ((new Date().getTime() - res.date) > 60*1000) {
			//Data older than a minute: refresh it from the web, keep the cached copy on failure
			DetailsResult restemp = getInstance().updateStocksDetails(tag);
			if(restemp != null)
				res = restemp;
	}
		
		return res;
}
	
	// type to separate intra-day vs. multi-day charts
	private static final int INTRA_DAY = 0;
	
	// tag can be a single ticker symbol or a comma separated list of tickers
	public ArrayList<ChartsResult> getChartData(String tag, int type) {
		// Returns one entry per ticker in the order given, each null when the database has none; a
		// null or empty tag gives an empty list, not null.
		ArrayList<ChartsResult> resultList = new ArrayList<ChartsResult>();
		//If there aren't any tags in the watchlist, don't even bother db or proxy
		if (tag == null || tag.length() == 0) {
			Log.e(me, "Invalid tag: " + tag);
			return resultList;
	}
		
		//We have a list of tickers. We need to split it into individual tickers before querying any data
		if (tag.indexOf(',') > 0) {
			// Splitting happens only when a comma appears after the first character, so ",A" is
			// looked up whole. "A,,B" queries an empty ticker in the middle, and a trailing comma
			// adds nothing because split drops trailing empty strings.
			String[] tickerList = tag.split(",");
			int numTickers = tickerList.length;
			
			for (int i = 0; i < numTickers; i++) {
				ChartsResult result = DatabaseManager.getInstance().getChartData(tickerList[i], type);
				resultList.add(result);
		}
	}
		else {
			resultList.add(DatabaseManager.getInstance().getChartData(tag, type));
	}
		
		return resultList;
}
	
	// this method forces the update of the cache
	public ArrayList<ChartsResult> updateChartData(String tag, int type) {
		// The proxy takes the whole tag at once; each returned chart is stored under its own
		// ticker and period with its exchange offsets and last-trade time. A null proxy result
		// stores nothing and is returned as null.
		ArrayList<ChartsResult> resultList = ProxyManager.getInstance().getChartData(tag, type);

		if (resultList != null) {
			int numTickers = resultList.size();
			
			for (int i = 0; i < numTickers; i++) {
				ChartsResult result = resultList.get(i);
				DatabaseManager.getInstance().updateChartData(result.ticker, result.period, result.rawData, 
															  result.date, result.exchOpenOffset, result.exchCloseOffset, result.utmLastTrade);
	}
		}
		
		return resultList;
	}
	
	// this method forces the throw to proxy depending on how old the data is
	public ArrayList<ChartsResult> getForceChartData(String tag, int type){
		
		ArrayList<ChartsResult> resLst = getChartData(tag, type);
		// Only the first entry is checked, so for a list of tickers a missing chart for a later
		// ticker does not by itself trigger a fetch.
		if (resLst == null || resLst.size() == 0 || resLst.get(0) == null || resLst.get(0).chartData == null || resLst.get(0).chartData.size() == 0){
			//No local data. Get from web
			resLst = updateChartData(tag, type);
		    Log.i(me, "getFrcChrtDta: FROM WEB 1. " + tag);
	}
		else { //the age of the first result decides
			boolean needUpdate = false;
			long age = (new Date().getTime() - resLst.get(0).date);

			// Intra-day charts refresh after 60,000 ms, and any type after 7,200,000 ms: a
			// multi-day chart 3 hours old (10,800,000 ms) is fetched again, while one 1 hour old
			// is kept.
			if (type==INTRA_DAY  && age > maxDayChartAge) {
				needUpdate=true;
           }

			if (age > maxOtherChartAge) {
				needUpdate=true;
	}
			if(needUpdate) {
				//Data is too old: refresh from web, keep the cached copy on failure
				ArrayList<ChartsResult> restempLst = updateChartData(tag, type);
				if(restempLst != null) {
					resLst = restempLst;			
					Log.i(me, "getFrcChrtDta: FROM WEB 2. " + tag);
	}
				else {
					Log.i(me, "getFrcChrtDta FROM DB 3. " + tag);
				}
			}
			else {
				Log.i(me, "getFrcChrtDta FROM DB 4. " + tag);
			}
		}
		
		return resLst;
	}
	
	//
	//
	//Blp intents
	ArrayList<Intent>	pendingOps = new ArrayList<Intent>();
	
	//
	// returns position of new intent in list
	public int putPendingOp(Intent it) {
		// pendingOps is the lock for every queue method; the returned index goes stale once an
		// earlier entry is consumed.
		synchronized(pendingOps) {
			pendingOps.add(it);
			return pendingOps.size()-1;
	}
	}
	
	// will return earliest pending intention if "cmd" is null.  
  // Otherwise will scan for match
	public Intent getPendingOp(String cmd) {
		Intent it = null;
	
		synchronized(pendingOps) {
			if (pendingOps.size() == 0){
				it = null;
			}
			else {
				// Compares cmd with each intent's "cmd" string extra and returns the first match
				// without removing it; null if nothing matches.
				if (cmd != null) {
					// locate intent with matching cmd
					for(int i=0; i<pendingOps.size(); i++) {
						Intent tmp = pendingOps.get(i);
						if(tmp!=null) {
							String opCmd = tmp.getStringExtra("cmd");
							if(cmd.equals(opCmd)) {
								it = tmp;
								break;
							}
	}
	}
				}
				else {
					it = pendingOps.get(0);	// return earliest
	}
	}
			
			return it;
	}
	}
	
	/**
	 * Removes the first entry equal to it through List.remove; returns false for null or an intent
	 * not in the list.
	 */
	public boolean consumePendingOp(Intent it) {
		boolean rslt = false;

		synchronized (pendingOps) {
			if (it != null) {
				//Remove the first instance of the intent
				if (pendingOps.contains(it)) {
					pendingOps.remove(it);
					rslt = true;
}
	}
		}
			return rslt;

	}

	public boolean hasPendingOp() {
		boolean pending = false;
		synchronized (pendingOps) {
			pending = (pendingOps.size() > 0);
		}
		return pending;
	}
}
