/*
 * Singleton manager for downloading news story bodies that also tracks an integer status per key.
 * Status calls lock on the map itself. Each nested task fetches a story through the proxy manager
 * and passes any non-null result to the news data store, together with its URL and a story id
 * taken from that URL.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;

import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.DownloadDataManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.Hashtable;

public class NewsBodyDownloadManager extends DownloadDataManager {
	private static NewsBodyDownloadManager mgr = null;
	private Hashtable<String, Integer> newsBodyStatus = new Hashtable<String, Integer>();
	
	NewsBodyDownloadManager(Activity act) {
		super(1);
	}

	/**
	 * Created lazily on first call; the method is synchronized, so concurrent first calls create
	 * only one instance.
	 */
	static public synchronized NewsBodyDownloadManager getInstance() {
		if (mgr == null) {
			mgr = new NewsBodyDownloadManager(ContextManager.getInstance().getActivity());
		}
		return mgr;
	}
	
	@Override
	public String getName() {
		return "[NewsBody] ";
	}

	public void refresh() {
		synchronized (newsBodyStatus) {
			newsBodyStatus.clear();
		}		
	}
	
	public int getNewsBodyyStatus(String key) {
		synchronized (newsBodyStatus) {
			Integer ret = newsBodyStatus.get(key);
			// A key that is absent reads as 0, so after refresh or resetNewsBodyStatus every
			// affected key reports 0.
			return ret == null ? 0 : ret.intValue();
		}
	}

	public void resetNewsBodyStatus(String key) {			
		synchronized (newsBodyStatus) {
			newsBodyStatus.remove(key);
		}		
	}
	
	public void setNewsBodyStatus(String key, int status) {
		synchronized (newsBodyStatus) {
			newsBodyStatus.put(key, new Integer(status));
		}		
	}
	
	public static class NewsBodyDownloadTask extends DownloadDataTask {

		NewsListItem hdlItem;
		
		public NewsBodyDownloadTask(Object reqstr, int pri, String url) {
			super(reqstr, pri, url);	
		}		
		
		@Override
		protected Object downloadIt() {
			// perform download
			return ProxyManager.getInstance().getNews(getUrl());
		}

		@Override
		public String getName() {
			return "NewsBdyDnldTsk";
		}
		
		@Override
		protected void afterDownload(Object downloadResult) {
			// A null result leaves the data store untouched.
			if (null != downloadResult) {
				String id = getStoryId();
				
				NewsDataStore.getInstance().onStoryBeenDownloaded(getUrl(), id, (NewsItem) downloadResult);
			}
		}		
		
		public String getStoryId() {
			// The story id is read from the URL, which is treated as a guid.
			String strUrl = getUrl();
			return BloombergHelper.getSidFromGuid(strUrl);
		}
	}
}
