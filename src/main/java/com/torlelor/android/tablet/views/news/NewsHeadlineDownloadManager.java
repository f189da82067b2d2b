/*
 * Downloads lists of news headlines per category on top of the queued download machinery it
 * inherits, and keeps a per-category integer status beside them. A single shared instance is
 * created lazily from the activity held by ContextManager. Each NewsHeadlineDownloadTask first
 * notifies NewsDataStore. It then fetches the list through ProxyManager and saves it with
 * DatabaseManager. Finally it reports either a failure or the downloaded list to NewsDataStore.
 * The status table is read and written only while holding its own lock, so refresh, get, reset and
 * set can be called from any thread.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;

import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.managers.DownloadDataManager;
import com.torlelor.android.tablet.managers.ProxyManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class NewsHeadlineDownloadManager extends DownloadDataManager
{
	public static String me = "NewsHeadlineDownloadManager";
	public static String startUrl = "http://mobapp.newsprovider.example/apps/business/news/headlines?category=";
	
	private static NewsHeadlineDownloadManager mgr = null;
	
	/**
	 * Status value per category name; a category with no entry reads as 0.
	 */
	private Hashtable<String, Integer>  newsHeadlineStatus = new Hashtable<String, Integer>();

	public NewsHeadlineDownloadManager(Activity activity)
	{
		super(3);
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two managers.
	 */
	static public synchronized NewsHeadlineDownloadManager getInstance()
	{
		if(mgr == null)
		{
			mgr = new NewsHeadlineDownloadManager(ContextManager.getInstance().getActivity());
		}
		return mgr;
	}
	
	static public synchronized void shutdownInstance()
	{
		if(mgr != null)
		{
			mgr.shutdown();
		}
	}
	
	public String getStartUrl()
	{
		return startUrl;
	}
	
	public String getName()
	{
		return "[NewsHeadline] ";
	}
	
	public void refresh()
	{
		synchronized(newsHeadlineStatus)
		{
			newsHeadlineStatus.clear();
		}
	}
	
	/**
	 * Returns 0 when the category has never been set, or was cleared by refresh or
	 * resetNewsHeadlineStatus.
	 */
	public int getNewsHeadlineStatus(String cat)
	{	
		synchronized(newsHeadlineStatus)
		{
			Object o = newsHeadlineStatus.get(cat);
			int ret = (o == null) ? 0 : ((Integer) o).intValue();
			return ret;
		}	
	}
	
	public void resetNewsHeadlineStatus(String cat)
	{
		synchronized(newsHeadlineStatus)
		{
			newsHeadlineStatus.remove(cat);
		}	
	}
	
	/**
	 * Overwrites any earlier status for the same category.
	 */
	public void setNewsCategoryStatus(String cat, int status)
	{
		synchronized(newsHeadlineStatus)
		{
			newsHeadlineStatus.put(cat, new Integer(status));
		}
	}
	
	public static boolean isHeadlineUrl(String url) {
		return ProxyManager.isNewsHeadlineUrl(url);
	}

	/**
	 * One download job for one headline category, carrying the category title alongside the URL
	 * handed to the base task.
	 */
	public static class NewsHeadlineDownloadTask extends DownloadDataManager.DownloadDataTask
	{
		public boolean fromDB = false;
		public String url;
		public String title;
		
		public NewsHeadlineDownloadTask(Object o, int pri, String url, String title, boolean fromDB)
		{			
			super(o, pri, url);
			this.fromDB = fromDB;
			this.url = url;
			this.title = title;
		}
		
		protected void beforeDownload()
		{
			NewsDataStore.getInstance().onBeforeDownloadHdls(getUrl(), title);
		}
		
		protected Object downloadIt() 
		{
			ArrayList rtn;
			// A title containing the featured category name takes the featured request with topic
			// index 0 and ignores the URL; every other title is fetched by URL and title.
			if(title.contains(NewsDataStore.featuredNewsCatName))
				rtn = ProxyManager.getInstance().getFeaturedHeadlinesOfOneTopic(0);
			else
				rtn = ProxyManager.getInstance().getNewsList(getUrl(), title);
			// The fetched list is written to the database before it is returned, so it is stored
			// before afterDownload passes it to NewsDataStore.
			DatabaseManager.getInstance().updateNewsList(rtn);
			return rtn;
		}

		public String getName()
		{
			return "NewsHdlDnldTsk";
		}
		
		protected void afterDownload(Object o)
		{
			// A null result or an empty list is treated as a failed download for this category.
			if(o == null ||(o instanceof List && ((List)o).size() == 0))
			{
				NewsDataStore.getInstance().onHdlsOfOneCatDnldFailed(getUrl(), title);
			}
			else
			{
				ArrayList lst = (ArrayList)o;
				long s;
				if(lst != null && lst.size() != 0)
				{
					// The timestamp passed on is the date field of the first item in the list.
					s = ((NewsListItem)lst.get(0)).date;
				}
				else
				{
					Date d = new Date();
					s = d.getTime();
				}
				NewsDataStore.getInstance().onHdlsOfCatBeenDownloaded(getUrl(), title, s, lst);
			}
		}
		
	}
	
}
