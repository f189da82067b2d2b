/*
 * Expandable-list adapter with one group per selected news category (the featured category at
 * index 0 is left out) and one child row per headline in that category. Headlines come from the
 * news data store when first needed and are cached by category URI. A story-id map points to the
 * same item objects, so read flags change in place, and both maps are guarded by locking
 * cachedCatHdls. A store listener registered in the constructor resets the adapter when categories
 * arrive. When a headline download fails, it loads that category from the database in the
 * background. shutdown must be called to unregister the listener and release the image client.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.BlpDataAdapter;
import com.torlelor.android.tablet.common.TimeStampListener;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class NewsHdlsAdapter7 extends BlpDataAdapter {
	private static final String me = "newsHdlsAdpt7";
	
	/**
	 * Tag attached to each child row: item is set for headline rows and btnLabel for loading-hint
	 * rows, and the other field stays null.
	 */
	public class ChildItem {
        public int grpPos;
        public int chldPos;
        public NewsListItem item;
        public String btnLabel;
        public ChildItem(int g, int c, NewsListItem i, String lbl){
            grpPos = g;
            chldPos = c;
            item = i;
            btnLabel = lbl;
        }
    }
	
	/**
	 * Maps category URI to its headline list; it is also the lock for both cache maps.
	 */
	private HashMap<String, ArrayList<NewsListItem>> cachedCatHdls = new HashMap<String, ArrayList<NewsListItem>>();
    /**
     * Maps story id to the cached item; the first item cached for an id is kept, so markStoryRead
     * changes only that object.
     */
    private HashMap<String, NewsListItem> mapSid2Item = new HashMap<String, NewsListItem>();
    /**
     * Newest headline date seen so far; it only rises, under tsLsnrLock, in the background
     * database load.
     */
    private long hdlTS = 0L;
    /**
     * Guards tsListeners and updates of hdlTS.
     */
    private Object tsLsnrLock = new Object();
    private NewsImageClient imgClnt = new NewsImageClient("["+me+"]");
    /**
     * Must be set through setLoadingBtnLable before rows are drawn for a category that has not
     * been downloaded, because getItem copies it with new String, which rejects null.
     */
    private String loadingLabel;
    private ArrayList<TimeStampListener> tsListeners = new ArrayList<TimeStampListener>();
	
	public static HorizontalScrollView h = null;

    /**
     * Of these callbacks, only the category-list and headline-failure ones do anything.
     */
    private NewsDataStoreListener storeListener = new NewsDataStoreListener2() {
		
		@Override
		public void postRead(String storyId) {
			// do nothing
		}
		
		@Override
		public void postDownload(String uri, long date) {
		}
		
		@Override
		public void preDownload(String uri) {
			// do nothing
		}
		
		@Override
		public void preDownload2(String uri, String title) {
			// do nothing
		}
		
		@Override
		public void onCategoriesListAvailable() {
			Log.i(me, "onCatLstAvailable()");
			onNewsCategoryListAvailable();
		}
		
		@Override
		public void onDownloadCancelled(String uri) {
			// do nothing
		}
		
		@Override
		public void onDownloadFailed(String uri) {
			// do nothing
		}
		
		@Override
		public void onDownloadHeadlinesCancelled(String uri) {
			// do nothing
		}
		
		@Override
		public void onDownloadHeadlinesFailed(String uri) {
			Log.i(me, "onDnldHdlFailed() called. uri="+uri);
		}
		
		@Override
		public void onDownloadHeadlinesFailed2(final String uri, final String title) {
			Log.i(me, "onDnldHdlFailed2() called. uri="+uri);
			
			// The database fallback runs only when nothing is cached for this URI, so a later
			// failure never replaces a list that is already shown.
			if (getCachedHeadlinesOfOneCat(uri) == null) {
				Log.i(me, "Hdls of cat "+uri+" not in cache. Try to async lod from DB...");

				final String uriCat = uri;
				final String title2 = title;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The database read runs on a new thread, keeping it off the caller's
						// thread.
						ArrayList<NewsListItem> hdls = NewsDataStore.getInstance().getHeadlinesOfOneCategory(uriCat, title2);
						if (hdls != null && hdls.size() > 0) {
							Log.i(me, "Got hdls of "+title2+" frm DB. Cache it.");
							// The first headline's date is taken as this list's timestamp.
							// Listeners are told only when it is newer, and they are called on
							// this background thread while the lock is held.
							long thisTS = hdls.get(0).date;
							synchronized(tsLsnrLock) {
								if (hdlTS < thisTS) {
									hdlTS = thisTS;
									notifyTimeStampChanged();
								}
							}

							// The list is cached before the repaint is posted, so the redrawn rows
							// find it without another database read.
							cacheHdls(uriCat, hdls);
							
							asyncRepaintViews();
						}
					}
				}).start();
			} else {
				Log.i(me, "Do nothing. Hdls already in cache.");
			}
		}
		
		@Override
		public void onDownloadHeadlinesSuccess(String uri, long totalDownloadedItemCount) {
		}
		
		@Override
		public void onNewsBeingRead(String storyId) {
		}
	};
	
	public NewsHdlsAdapter7(Context context) {
		super(context);
		
		NewsDataStore.getInstance().registerNewsDataStoreListener(storeListener);
	}
	
	/**
	 * Removes the store listener and the image client, and empties both cache maps under their
	 * lock.
	 */
	public void shutdown() {
		NewsDataStore.getInstance().unregisterNewsDataStoreListener(storeListener);
		if (imgClnt != null) {
			imgClnt.shutdown();
			imgClnt.clean();
		}
		
		synchronized(cachedCatHdls) {
			cachedCatHdls.clear();
			mapSid2Item.clear();
		}
	}
	
	@Override
	public Object getChild(int grpPos, int chldPos) {
		return getItem(grpPos, chldPos);
	}

	@Override
	public int getChildrenCount(int grpPos) {
		// Defaults to one row, so a missing or not-yet-downloaded category still shows a single
		// hint row.
		int ret = 1;
		final String me2 = "getChldCnt("+grpPos+") ";
		
		Category cat = getCategoryByGroupPos(grpPos);
		if (cat == null) {
			Log.e(me, me2+"No cat for grpPos "+grpPos+". Rtn 1");
		} else {
			// The download check uses the title, while the cache is keyed by URI. On a cache miss,
			// the count reads from the database on the calling thread.
			if (NewsDataStore.getInstance().hasHdlsOfACatBeenDownloaded(cat.title)) {
				ret = getNumOfHdlsOfACat(cat.uri, cat.title);
				Log.i(me, me2+"rtns "+ret+". Show all");
			} else {
				Log.i(me, me2+" Cat not downloaded yet. Show hint");
			}
		}
		
		return ret;
	}
	
	/**
	 * Null or empty URLs are ignored, so a row without an image keeps whatever the image view
	 * holds.
	 */
	public void setImg(ImageView img, String imgUrl) throws Exception {
		if (img != null && imgUrl != null && imgUrl.length() > 0)
			imgClnt.bindImg(imgUrl, img, 200);

	}
	
	@Override
	public Object getGroup(int grpPos) {
		return getCategoryByGroupPos(grpPos);
	}

	@Override
	public View getGroupView(int grpPos, boolean isExpanded, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.news_headline_group_hdr_pad_7, parent, false);
		} else {
			v = convertView;
		}
		// Remembers the group view only when the position fits the array sized by resetAdapter.
		if (grpPos >= 0 && grpViews != null && grpPos < grpViews.length) {
			grpViews[grpPos] = v;
		}
		
        Category i = getCategoryByGroupPos(grpPos);
        v.setTag(i);
        
        TextView text = (TextView)v.findViewById(R.id.title);
        if (text != null)
        	text.setText((i!=null?i.title.toUpperCase(Locale.US):""));

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        if (icon != null)
        	icon.setImageResource(isExpanded ? R.drawable.collapse_arrow_down : R.drawable.collapse_arrow_right);
        
        return v;
    }
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
	
	public Category getCategoryByGroupPos(int grpPos) {
		int catIdx = groupPosition2CatIdx(grpPos);
		Category ret = NewsDataStore.getInstance().getCatInSelectedListByIdx(catIdx);
		return ret;
	}
	
	@Override
	public int getGroupCount() {
		// Selected categories minus the featured one; clamped because zero selected would give -1.
		int ret = getDisplayedNumCats(NewsDataStore.getInstance().getNumberOfSelectedCats());
		if (ret < 0)
			ret = 0;
		return ret;
	}
	
	@Override
	public boolean isEmpty() {
		int ret = getDisplayedNumCats(NewsDataStore.getInstance().getNumberOfSelectedCats());
		return ret<=0;
	}

	@Override
	protected String getGroupName(int grpPos) {
        Category i = getCategoryByGroupPos(grpPos);
        String s = i!=null?i.title.toUpperCase(Locale.US):null;
        return s;
	}
	
	/**
	 * Reallocating both arrays drops the stored group views and status flags, and sizes them to
	 * the current category count.
	 */
	public void resetAdapter() {
		int size = getDisplayedNumCats(NewsDataStore.getInstance().getNumberOfSelectedCats());
		if (size < 0)
			size = 0;
		grpViews = new View[size];
		status = new boolean[size];
		
		Log.i(me, "reseting adpt with "+size+" cats from store");
		
		asyncRepaintViews();
	}

	/**
	 * Returns a headline, a copy of the loading label for categories not downloaded yet, or null
	 * for an unknown category or an out-of-range index.
	 */
	public Object getItem(int grpPos, int chldPos) {
		Object ret = null;
		
		Category cat = getCategoryByGroupPos(grpPos);
		if (cat == null)
			return null;
		
		if (NewsDataStore.getInstance().hasHdlsOfACatBeenDownloaded(cat.title)) {
			ret = getHdlOfACatByIdx(cat.uri, cat.title, chldPos);
		} else {
			ret = new String(loadingLabel);
		}
		return ret;
	}
	
	@Override
	public View getChildView(int grpPos, int chldPos, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        // A recycled view is reused only if it is a headline row, and its old content is cleared
        // before rebinding.
        if (convertView != null && convertView instanceof NewsHeadlineListRowLayout) {
            v = convertView;
            notifyChildViewReused(v);
            ((NewsHeadlineListRowLayout)v).onLayoutReused(); // to clean up old content
        } else {
            v = inflater.inflate(R.layout.news_headline_list_row_pad_7, parent, false);
        }
        
        v.setOnClickListener(myListener);
        Object obj =  getItem(grpPos, chldPos);
        if (obj instanceof NewsListItem ) {
            v.setTag(new ChildItem(grpPos,chldPos,(NewsListItem)obj,null));
            notifyChildViewBound(v, (NewsListItem)obj);
        } else if (obj instanceof String){
            v.setTag(new ChildItem(grpPos,chldPos,null,(String)obj));
        }

        ((NewsHeadlineListRowLayout)v).updateData(obj);
        
        return v;
	}
	
	public void reDrawHeadlineList() {
		asyncRepaintViews();
	}
	
	/**
	 * Checks a raw store index, which still counts the featured category at 0, against the number
	 * of selected categories.
	 */
	public boolean isValidCatIdx(int catIdx) {
		return catIdx >= 0 && catIdx < NewsDataStore.getInstance().getNumberOfSelectedCats();
	}

	public void setLoadingBtnLable(String lbl) {
		loadingLabel = lbl;
	}

	public void onNewsStoryRead(String storyId) {
		markStoryRead(storyId);
	}

	public void clearCachedHdls() {
		Log.i(me, "ClearCachedHdls!!!!");
		synchronized(cachedCatHdls) {
			cachedCatHdls.clear();
			mapSid2Item.clear();
		}
	}
	
	/**
	 * Replaces the list for this URI but adds only story ids not already mapped.
	 */
	private void cacheHdls(String catUri, ArrayList<NewsListItem> hdls) {
		Log.i(me, "Caching hdls of "+catUri);
		synchronized (cachedCatHdls) {
			cachedCatHdls.put(catUri, hdls);
			int cnt = hdls.size();
			for (int i = 0; i < cnt; i++) {
				if (!mapSid2Item.containsKey(hdls.get(i).sid)) {
					mapSid2Item.put(hdls.get(i).sid, hdls.get(i));
				}
			}
		}
	}
	
	private ArrayList<NewsListItem> getCachedHeadlinesOfOneCat(String catUri) {
		synchronized (cachedCatHdls) {
			return cachedCatHdls.get(catUri);
		}
	}
	
	private int getCachedNumOfHdlsOfOneCat(String catUri) {
		ArrayList<NewsListItem> list = getCachedHeadlinesOfOneCat(catUri);
		// -1 means nothing is cached, which is kept apart from a cached list that is empty.
		return list==null ? -1 : list.size(); 
	}
	
	private int getNumOfHdlsOfACat(String catUri, String catTitle) {
		int num = getCachedNumOfHdlsOfOneCat(catUri);
		if (num == -1) {
			// not cached
			ArrayList<NewsListItem> hdls = NewsDataStore.getInstance().getHeadlinesOfOneCategory(catUri, catTitle);
			if (hdls != null) {
				cacheHdls(catUri, hdls);
				num = hdls.size();
			} else {
				num = 0;
			}
		}
		return num;
	}
	
	private ArrayList<NewsListItem> getHeadlinesOfOneCategory(String catUri, String catTitle) {
		ArrayList<NewsListItem> hdls = getCachedHeadlinesOfOneCat(catUri);
		if (hdls != null) {
			return hdls;
		}
		
		hdls = NewsDataStore.getInstance().getHeadlinesOfOneCategory(catUri, catTitle);
		if (hdls != null) {
			cacheHdls(catUri, hdls);
		}
		
		return hdls;
	}
	
	private NewsListItem getHdlOfACatByIdx(String catUri, String catTitle, int hdlIdx) {
		NewsListItem hdl = null;
		
		ArrayList<NewsListItem> hdls = getHeadlinesOfOneCategory(catUri, catTitle);
		if (hdls == null) {
			Log.e(me, "getHdlOfACatByIdx: Failed to get hdls of :"+catUri+", "+catTitle+", idx="+hdlIdx);
		} else {
			// An index past the list end returns null, for example when the list changed after the
			// row count was taken.
			if (hdlIdx >= 0 && hdlIdx < hdls.size())
				hdl = hdls.get(hdlIdx);
			else
				Log.e(me, "getHdlOfACatByIdx: Bad Idx: "+catUri+", "+catTitle+", idx="+hdlIdx+" vs "+hdls.size());
		}
		
		return hdl;
	}
	
	/**
	 * Returns true only when an unread cached story becomes read; unknown ids and stories already
	 * read return false. No repaint is triggered here.
	 */
	private boolean markStoryRead(String sid) {
		final String me2 = "mrkStryRd("+sid+") ";
		boolean ret = false;
		
		synchronized(cachedCatHdls) {
			NewsListItem item = mapSid2Item.get(sid);
			if (item != null) {
				if (item.read)
					Log.i(me, me2+"ignored. Story already read");
				else {
					Log.i(me, me2+"read flag turns to TRUE");
					item.read = true;
					ret = true;
				}
			}
		}
		
		return ret;
	}

	private void onNewsCategoryListAvailable() {
		resetAdapter();
	}


	public int groupPosition2CatIdx(int grpPosition) {
		// group positions skip the featured category at index 0
		int catIdx;
		// Group 0 maps to category 1, because the featured category sits at index 0.
		catIdx = grpPosition + 1;
		
		return catIdx;
	}
	
	public int getFeaturedNewsCategoryIdx() {
		return 0;
	}
	
	private int catIdx2GroupPosition(int catIdx) {
		// catIdx: 0  --------  groupPosition: -1
		// catIdx: 1  --------  groupPosition: 0
		// catIdx: 2  --------  groupPosition: 1
		// catIdx: 3  --------  groupPosition: 2
		return catIdx - 1;
	}
	
	/**
	 * Remove the featured news category, which is dedicated one, and won't be in the catlog list
	 */
	private int getDisplayedNumCats(int rawNum) {
		// For example 5 selected categories give 4 groups, and 0 gives -1, which callers clamp.
		return rawNum - 1;
	}
	
	/*-- time stamp of headlines
	------------------------------------------------*/
	public long getHeadlinesTS() {
		// Stays 0 until a background database load raises it.
		return hdlTS;
	}
	
	/**
	 * Duplicates are found with equals, and a null or duplicate listener returns false.
	 */
	public boolean registerTimeStampListener(TimeStampListener lsnr) {
		if (lsnr != null) {
			synchronized(tsLsnrLock) {
				for (int i = 0; i < tsListeners.size(); i++) {
					if (tsListeners.get(i).equals(lsnr)) {
						Log.w(me, "regTmStmpLsnr() ignored. Already exists. "+lsnr.getClass().toString());
						return false;
					}
				}
				
				tsListeners.add(lsnr);
				Log.i(me, "regTmStmpLsnr() added. "+lsnr.getClass().toString());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes the first listener equal to the argument and returns false if none matches.
	 */
	public boolean unregisterTimeStampListener(TimeStampListener lsnr) {
		if (lsnr != null) {
			synchronized(tsLsnrLock) {
				for (int i = 0; i < tsListeners.size(); i++) {
					if (tsListeners.get(i).equals(lsnr)) {
						tsListeners.remove(i);
						Log.i(me, "unregTmStampLsnr() OK. Removed. "+lsnr.getClass().toString());
						return true;
					}
				}
				
				Log.w(me, "unregTmStmpLsnr() ignored. Not found. "+lsnr.getClass().toString());
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Takes tsLsnrLock again, which is fine from the background load because Java monitors are
	 * reentrant.
	 */
	private void notifyTimeStampChanged() {
		synchronized(tsLsnrLock) {
			for (int i = 0; i < tsListeners.size(); i++) {
				tsListeners.get(i).onTimeStampChanged(hdlTS);
				Log.i(me, "Notify lisnr of TS changed. "+tsListeners.get(i).getClass().toString());
			}
		}
	}
	
	private void asyncRepaintViews() {
		// With no current activity the repaint is dropped, and observers are only notified on that
		// activity's UI thread.
		Activity act = ContextManager.getInstance().getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					notifyChangeToObservers();
				}
			});
		}
	}
    
}
