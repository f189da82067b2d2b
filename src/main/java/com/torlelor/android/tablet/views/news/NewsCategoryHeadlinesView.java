/*
 * Shows the headlines of one news category as up to four large rows with summary and image,
 * followed by a scrolling list of plain title rows. Headlines come from the shared news store. A
 * listener registered at inflate time reacts to downloads for the current category by reloading
 * the cached list on a worker thread and rebuilding the rows on the UI thread. Story bodies
 * downloaded for the top rows fill in their summary, date and image. A lock guards the cached list
 * and its timestamp. That timestamp drives a single auto-refresh timer that asks the store again
 * once the cache ages past its life span.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.TextViewCache;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;
import com.torlelor.android.tablet.managers.DownloadDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class Description:
 * Displays all the headline item under one News category.
 * 
 */
public class NewsCategoryHeadlinesView extends BloombergView {
	private static final String me = "NewsCategoryHeadlinesView";
	private static final String empty = "";
	/**
	 * Sentinel telling scheduleNextAutorefresh to work out the wait from the cache age instead of
	 * using the given value; no real delay takes this value.
	 */
	private static final long DELAY_AUTO_CACL = -1;

	public int padding=8;

	/**
	 * Started in the constructor and shut down, with its tasks cancelled, in shutDown; the top
	 * rows queue story-body downloads here.
	 */
	public NewsBodyDownloadManager bodyDownloadManager =null;
	private NewsDataStoreListener newsDataStoreListener = null;

	/**
	 * Orientation at the last rebuild; onActivated compares it with the current one to decide
	 * whether the rows must be laid out again.
	 */
	private int curOrientation = -1;
	public RelativeLayout custHdl0_rel, custHdl1_rel, custHdl2_rel, custHdl3_rel;
	public CustomizedNewsHeadlineRowViewWithSumAndImg custHdl_0, custHdl_1, custHdl_2, custHdl_3;
	
	/**
	 * Reset on every rebuild: 4 in portrait, 2 in landscape.
	 */
	public int normHdlStartIdx=4;  //headlines before this idx are shown in the custom views
	
	public RelativeLayout normHdlLstRelLayout;
	public ScrollView normHdlLstScrlLayout;
	public LinearLayout normHdlLstLinLayout;
	public static int hdl_parts_tag_key = 0;
	
	public RelativeLayout catHdlsPanel;
	public int catHdlsPanel_w_10=0, catHdlsPanel_h_10=0;

	/**
	 * At most one timer exists, because scheduleNextAutorefresh frees the old one before creating
	 * a new one.
	 */
	private Timer autoRefreshTimer = null;
	/**
	 * In milliseconds; used both as the expiry age in shouldAskForData and as the retry delay
	 * after a failure.
	 */
	public static long HDL_LIFE_SPAN = 300000;  //5 mins of hdl cache life span
	
	/**
	 * Maps story ids to the title TextViews shown for them, so a story being read can be
	 * recolored; cleared on every rebuild and on shutDown.
	 */
	private TextViewCache sid2HdlViewMap;
	/**
	 * Tracks images bound into rows, so a row's previous image can be released before the row is
	 * reused or cleared.
	 */
	private NewsImageClient imgClnt=null;
	
	/** maximum length of the summary text shown in a headline row */
	public static final int MAX_SUM_LEN = 200;

	public NewsCategoryHeadlinesView(Activity ctx, ViewFlipper _flipper) {
		super(ctx, _flipper);

		curOrientation = BloombergHelper.getInstance().getScreenOrientation();
		
		// Keys join the current category title and the id, e.g. title "Markets" and id "ABC" give
		// "Markets_ABC"; currentCategory must be non-null whenever a key is built.
		sid2HdlViewMap = new TextViewCache() {
			protected String getTextViewCacheKey(String logicalKey) {
				return new StringBuilder(String.valueOf(currentCategory.title)).append("_").append(logicalKey).toString();
			}
		};
		
		imgClnt = new NewsImageClient("[newsCatHdlsVw] ");
		
		bodyDownloadManager = new NewsBodyDownloadManager(context);
		bodyDownloadManager.start();
		
		// Inflating also registers the store listener, so callbacks can arrive as soon as the
		// constructor returns.
		inflate_newsCatHhdlsScreenContainer();
	}

	public LinearLayout newsCatHdlsContainer;
	public Category currentCategory;
	public Category previousCategory;
	public LinearLayout newsCatHhdlsScreenContainer;

	/** right now we don't support category edit list */
	public View btnEdit;

	public Button btnRefresh;
	public TextView catName;
	public TextView txtTitle;
	private TextView txtLastUpdate;

	/**
	 * Set from hdlLstTS at each rebuild and shown in the last-update line.
	 */
	public Date lastUpdateDate=null;

	/**
	 * Guards currentCatHdlsLst and hdlLstTS, which the loader thread, the UI thread and download
	 * callbacks all touch.
	 */
	private Object hdlLstLock = new Object();
	public ArrayList<NewsListItem> currentCatHdlsLst = new ArrayList<NewsListItem>();
	/**
	 * Time in milliseconds of the cached list: the first item's date, or the load time if that
	 * date is 0; 0 means no list.
	 */
	private long hdlLstTS=0;

	/**
	 * Builds the screen from its layout, wires the header buttons, and prepares the four top rows
	 * identically, with summary and image turned on. Then it registers the store listener.
	 */
	public void inflate_newsCatHhdlsScreenContainer() {
		this.container = (ViewGroup) this.context.getLayoutInflater().inflate(R.layout.news_category_headlines_container, null);
		this.container.setBackgroundColor(this.context.getResources().getColor(R.color.mediumgray));

		this.newsCatHhdlsScreenContainer = (LinearLayout) this.container.findViewById(R.id.newsCatHhdlsScreenContainer);

		this.btnEdit = this.container.findViewById(R.id.btnHeaderRight);
		// Category editing is hidden.
		this.btnEdit.setVisibility(View.GONE);
		
		this.txtLastUpdate = (TextView) this.container.findViewById(R.id.last_update);
		this.txtTitle = (TextView) this.container.findViewById(R.id.headerTitle);
		this.txtTitle.setText((String) this.context.getResources().getText(R.string.news_headlines));
		this.btnRefresh = (Button) this.container.findViewById(R.id.btnHeaderLeft);
		this.btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewsCategoryHeadlinesView.this.refresh(true);
			}
		});

		this.newsCatHdlsContainer = (LinearLayout) this.container.findViewById(R.id.newsCatHdlsContainer);
		
		this.catHdlsPanel = (RelativeLayout) this.container.findViewById(R.id.catHdlsPanel);
		
		this.custHdl0_rel = (RelativeLayout) this.container.findViewById(R.id.custHdl_0);
		this.custHdl0_rel.setBackgroundColor(this.context.getResources().getColor(R.color.black));
		// Each top row view is the first child of its wrapper layout.
		this.custHdl_0 = (CustomizedNewsHeadlineRowViewWithSumAndImg) this.custHdl0_rel.getChildAt(0);
		this.custHdl_0.initParts();
		this.adjustTextSize(custHdl_0);
		this.custHdl_0.showSum=true;
		this.custHdl_0.showImg=true;
		
		this.custHdl1_rel = (RelativeLayout) this.container.findViewById(R.id.custHdl_1);
		this.custHdl1_rel.setBackgroundColor(this.context.getResources().getColor(R.color.black));
		this.custHdl_1 = (CustomizedNewsHeadlineRowViewWithSumAndImg) this.custHdl1_rel.getChildAt(0);
		this.custHdl_1.initParts();
		this.adjustTextSize(custHdl_1);
		this.custHdl_1.showSum=true;
		this.custHdl_1.showImg=true;

		this.custHdl2_rel = (RelativeLayout) this.container.findViewById(R.id.custHdl_2);
		this.custHdl2_rel.setBackgroundColor(this.context.getResources().getColor(R.color.black));
		this.custHdl_2 = (CustomizedNewsHeadlineRowViewWithSumAndImg) this.custHdl2_rel.getChildAt(0);
		this.custHdl_2.initParts();
		this.adjustTextSize(custHdl_2);
		this.custHdl_2.showSum=true;
		this.custHdl_2.showImg=true;

		this.custHdl3_rel = (RelativeLayout) this.container.findViewById(R.id.custHdl_3);
		this.custHdl3_rel.setBackgroundColor(this.context.getResources().getColor(R.color.black));
		this.custHdl_3 = (CustomizedNewsHeadlineRowViewWithSumAndImg) this.custHdl3_rel.getChildAt(0);
		this.custHdl_3.initParts();
		this.adjustTextSize(custHdl_3);
		this.custHdl_3.showSum=true;
		this.custHdl_3.showImg=true;
		
		this.normHdlLstLinLayout = (LinearLayout) this.container.findViewById(R.id.normHdlLstLinLayout);
		this.normHdlLstLinLayout.setBackgroundColor(this.context.getResources().getColor(R.color.black));
		
		// Only post-download and the headline outcomes for the current category, plus read events,
		// lead to any action; the other callbacks do nothing.
		this.newsDataStoreListener = new NewsDataStoreListener() {
			public void preDownload(String uri) {
			}
			public void postDownload(String uri, long TS) {
				Log.i(me, "postDnld(" + uri + ", " + TS + ")");
				processPostDownload(uri);
			}
			public void onDownloadCancelled(String uri) {
			}
			public void postRead(String sid) {
				processPostRead(sid);
			}
			public void onDownloadFailed(String uri) {
			}
			
			public void onDownloadHeadlinesFailed(String uri) {
				Log.i(me, "onDnldHdlsFailed(" + uri + ")");
				// On failure for the shown category: show the connection error, drop the spinner
				// reference taken by refresh, and retry after a full life span.
				if (isThisUrl4CurCategory(uri))	{
					showStatusConnError();
					spinnerRelease();

					scheduleNextAutorefresh(NewsCategoryHeadlinesView.HDL_LIFE_SPAN);
				}
			}
			
			public void onDownloadHeadlinesCancelled(String uri) {
			}
			
			public void onDownloadHeadlinesSuccess(String uri, long TS) {
				Log.i(me, "onDnldHdlsSuccess(" + uri + ", " + TS + ")");
				// The spinnerRelease here balances the spinnerAddRef in refresh;
				// updateHdlsOfCurCatAsync takes and releases its own reference.
				if (isThisUrl4CurCategory(uri))	{
					updateHdlsOfCurCatAsync();
					spinnerRelease();

				}
			}

			public void onCategoriesListAvailable() {
			}
			
			public void onNewsBeingRead(String sid) {
				handleNewsBeingRead(sid);
			}
		};
		// Registered once per inflate and unregistered in shutDown.
		NewsDataStore.getInstance().registerNewsDataStoreListener(newsDataStoreListener);
		
		catName = (TextView) this.container.findViewById(R.id.catHdlsViewCatName);
		// The container's tag points back to this view.
		this.container.setTag(this);
	}
	
	/**
	 * A category URI leads to a reload. A URI containing the story-body start URL is handled as a
	 * finished story download; both checks run independently.
	 */
	public void processPostDownload(String uri) {
		if (isThisUrl4CurCategory(uri)) {
			updateHdlsOfCurCatAsync();
			spinnerRelease();
		}
		
		if (uri.contains(ProxyManager.getInstance().getBdyStartUrl()))
			onStoryDownloaded(uri);
	}

	public void processPostRead(String sid) {
	}

	/**
	 * Returns true only when a row for the id is currently shown. The recoloring itself is posted
	 * to the UI thread.
	 */
	private boolean handleNewsBeingRead(String sid) {
		boolean rtn = false;
		String logPrefix = "hndlNewsBngRead(" + sid + ") ";

		if ((null != currentCategory) && (null != sid)) {
			if (sid2HdlViewMap.doesTextViewExist(sid)) {
				Log.i(me,  logPrefix + "sid matched. Change txt color");
				
				context.runOnUiThread(new Runnable() {
					public void run() {
						ArrayList<TextView> vws = sid2HdlViewMap.getCachedTextViews(sid);
 
						if (null != vws) {
							for (TextView v : vws)
								BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(v, true);
							
							vws.clear(); 
						}

					}
				});

				rtn = true;
			}
			else
				Log.i(me,  logPrefix + "ignored. Sid doesn't match.");
		}
		else
			Log.e(me, logPrefix + "ignored. Null cur cat or sid");

		return rtn;
	}
	
	/**
	 * Only the first four headlines are searched, since only the top rows show story details. The
	 * item is read under the lock and the rows are updated outside it.
	 */
	public void onStoryDownloaded(String uri){
		String sid = BloombergHelper.getSidFromNewsStoryUrl(uri);
		int idx = -1;
		NewsListItem item = null;
		synchronized (hdlLstLock) {
			idx = this.getHdlIdxInLst(sid, 4);
			if ((idx < 4) && (idx >= 0)) {
				item =  this.currentCatHdlsLst.get(idx);
			}
		}
		Log.e(me, "onStryDnld(" + uri + "): sid=" + sid + ", idx=" + idx);
		if ((idx < 4) && (idx >= 0)) {  //the idx matched must be of the custom top ones
			if (idx == 0) {
				showOneCustNewsHdlRowViewWithSumAndImg(this.custHdl_0, item, true, true);
			}
			else if (idx == 1) {
				showOneCustNewsHdlRowViewWithSumAndImg(this.custHdl_1, item, true, true);
			}
			else if (idx == 2) {
				showOneCustNewsHdlRowViewWithSumAndImg(this.custHdl_2, item, true, true);
			}
			else {
				showOneCustNewsHdlRowViewWithSumAndImg(this.custHdl_3, item, true, true);
			}
			NewsItem existItem = NewsDataStore.getInstance().getNewsStory(sid, true);
			// Featured-category rows take their summary and image from the headline itself, in
			// showOneCustNewsHdlRowViewWithSumAndImg, so the story is not applied to them here.
			if ((null != existItem) && !item.category.equalsIgnoreCase(NewsDataStore.featuredNewsCatName))
				this.setSumTimeImg(existItem);
		}
	}
	
	/**
	 * Result arrives later through the listener callbacks, not through a return value.
	 */
	public void askForHeadlinesOfCurrentCat() {
		String logPrefix = "ask4hdlsOfCurCat: ";

		if (null != currentCategory) {
			Log.i(me, logPrefix + "uri=" + currentCategory.uri + ", title=" + currentCategory.title);
			NewsDataStore.getInstance().updateHdlsOfOneCat(currentCategory.uri, currentCategory.title);
		}
		else
			Log.w(me, logPrefix + "ignored. curCat is null");
	}
	
	/**
	 * Rebuilds every row on the UI thread while holding the list lock, so the list cannot change
	 * during the rebuild.
	 */
	private void showHeadlinesOfCurrentCat() {
		Log.i(me, "showhdlsOfCurCat() in UI thrd");
		
		NewsCategoryHeadlinesView.this.context.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (hdlLstLock) {
					// An empty list shows a toast and leaves the current rows untouched.
					if (!doesCachedHdlsExist()) {  //if list is null or zero lenth, there is nothing to do
						Toast.makeText(NewsCategoryHeadlinesView.this.context, R.string.no_data, Toast.LENGTH_SHORT).show();
						Log.i(me, "showHeadlinesOfCurrentCat, lst is null or empty");
					}
					else {
						// Cleared first, so after the rebuild only the rows built here map ids to
						// views.
						if (null != sid2HdlViewMap) 
							sid2HdlViewMap.clear();
						
						curOrientation = BloombergHelper.getInstance().getScreenOrientation();
						NewsCategoryHeadlinesView.this.catName.setText(currentCategory.title.toUpperCase(Locale.US));
						
						int sz = currentCatHdlsLst.size(), sequenceCnt = 0;
						NewsListItem item = null;
						
						
						// In landscape only the first two items use top rows. E.g. with 10 items,
						// indices 0–1 go to top rows and 2–9 go to plain rows.
						if (BloombergHelper.getInstance().isPortraitMode()) {
							NewsCategoryHeadlinesView.this.normHdlStartIdx = 4;
						}
						else {
							NewsCategoryHeadlinesView.this.normHdlStartIdx = 2;
						}
					
						// Each top row is filled only while its index is below both the size and
						// normHdlStartIdx. E.g. portrait with 3 items fills rows 0–2 and builds no
						// plain rows.
						if ((sz > 0) && (NewsCategoryHeadlinesView.this.normHdlStartIdx > 0)) {  //hardcode to set top 4
							NewsListItem cust_item = currentCatHdlsLst.get(sequenceCnt);
							if (null != cust_item) {
								if (null != NewsCategoryHeadlinesView.this.custHdl_0.txt) {
									sid2HdlViewMap.cacheTextView(cust_item.sid, NewsCategoryHeadlinesView.this.custHdl_0.txt);
									showOneCustNewsHdlRowViewWithSumAndImg(NewsCategoryHeadlinesView.this.custHdl_0, cust_item, true, true);
								}
							}
			
							sequenceCnt++;
							if ((sz > sequenceCnt) &&(NewsCategoryHeadlinesView.this.normHdlStartIdx > sequenceCnt)) {
								cust_item = currentCatHdlsLst.get(sequenceCnt);
								if (null != cust_item) {
									if (null != NewsCategoryHeadlinesView.this.custHdl_1.txt) {
										sid2HdlViewMap.cacheTextView(cust_item.sid, NewsCategoryHeadlinesView.this.custHdl_1.txt);
										showOneCustNewsHdlRowViewWithSumAndImg(NewsCategoryHeadlinesView.this.custHdl_1, cust_item, true, true);
									}
								}
							}
			
							sequenceCnt++;
							if ((sz > sequenceCnt) &&(NewsCategoryHeadlinesView.this.normHdlStartIdx > sequenceCnt)) {
								cust_item = currentCatHdlsLst.get(sequenceCnt);
								if (null != cust_item) {
									if (null != NewsCategoryHeadlinesView.this.custHdl_2.txt) {
										sid2HdlViewMap.cacheTextView(cust_item.sid, NewsCategoryHeadlinesView.this.custHdl_2.txt);
										showOneCustNewsHdlRowViewWithSumAndImg(NewsCategoryHeadlinesView.this.custHdl_2, cust_item, true, true);
									}
								}
							}
			
							sequenceCnt++;
							if ((sz > sequenceCnt) &&(NewsCategoryHeadlinesView.this.normHdlStartIdx > sequenceCnt)) {
								cust_item = currentCatHdlsLst.get(sequenceCnt);
								if (null != cust_item) {
									if (null != NewsCategoryHeadlinesView.this.custHdl_3.txt) {
										sid2HdlViewMap.cacheTextView(cust_item.sid, NewsCategoryHeadlinesView.this.custHdl_3.txt);
										showOneCustNewsHdlRowViewWithSumAndImg(NewsCategoryHeadlinesView.this.custHdl_3, cust_item, true, true);
									}
								}
							}
						}
						
						if (NewsCategoryHeadlinesView.this.normHdlLstLinLayout.getChildCount() != 0)  //if already has views ...cleanup
							NewsCategoryHeadlinesView.this.normHdlLstLinLayout.removeAllViews();
						if (sz > NewsCategoryHeadlinesView.this.normHdlStartIdx) {
							int i=0, loopEnd=sz;
							
							// Plain rows stop at index 20. E.g. 30 items in portrait give indices
							// 4–19, i.e. 16 plain rows.
							if (loopEnd>20)
								loopEnd=20;
							
							ViewGroup one_norm_hdl_rel;
							CustomizedNewsHeadlineRowViewWithSumAndImg hdl_norm=null;
							for (i=NewsCategoryHeadlinesView.this.normHdlStartIdx; i<loopEnd; i++) {  //the ones before normHdlStartIdx are shown in the custom rows
								item = currentCatHdlsLst.get(i);
								
								// An id already shown in this rebuild is skipped, so duplicate ids
								// appear once.
								if (!sid2HdlViewMap.doesTextViewExist(item.sid)) {
									one_norm_hdl_rel = (ViewGroup) NewsCategoryHeadlinesView.this.context.getLayoutInflater().inflate(R.layout.news_cust_hdl_row_with_sum_img, null);
									hdl_norm = (CustomizedNewsHeadlineRowViewWithSumAndImg) one_norm_hdl_rel.getChildAt(0);
									hdl_norm.initParts();
									NewsCategoryHeadlinesView.this.adjustTextSize(hdl_norm);
									// Plain rows show neither summary nor image and never trigger
									// story downloads.
									hdl_norm.showSum=false;
									hdl_norm.showImg=false;
									showOneCustNewsHdlRowViewWithSumAndImg(hdl_norm, item, false, false);
									NewsCategoryHeadlinesView.this.normHdlLstLinLayout.addView(one_norm_hdl_rel);
									if (null != hdl_norm.txt)
										sid2HdlViewMap.cacheTextView(item.sid, hdl_norm.txt);
								}
							}
						}
						// The last-update line reflects the list timestamp, not the time of this
						// rebuild.
						NewsCategoryHeadlinesView.this.lastUpdateDate = new Date(hdlLstTS);
						NewsCategoryHeadlinesView.this.txtLastUpdate.setText(formatLastUpdatePrompt(lastUpdateDate));
					}
					NewsCategoryHeadlinesView.this.newsCatHdlsContainer.invalidate();
				}
			}
		});
	}

	/** show one headline item in the given headline row view */
	public void showOneCustNewsHdlRowViewWithSumAndImg(CustomizedNewsHeadlineRowViewWithSumAndImg hdlView, NewsListItem item, boolean _showImg, boolean _showSum) {
		// A null item only shows a toast; the row keeps its old content.
		if (item == null)
			Toast.makeText(context, "News headline item is empty.", Toast.LENGTH_SHORT).show();
		else {
			// Parts are initialised before any of them is touched below.
			hdlView.initParts();
			// If the row already shows this item, nothing is redone, which avoids rebinding the
			// image.
			if (!hdlView.areWeShowingThisNewsHdl(item))   //did we show this item already???...yes means do nothing
			{
				// Releases the row's previous image before the row is reused for another story.
				imgClnt.handlePrevDisplayImg(hdlView.img);
				//first: take care of storing cur rendering readable data fields
				hdlView.setSid(item.sid);
				hdlView.curOrientation = this.curOrientation;
				hdlView.showImg = _showImg;
				hdlView.showSum = _showSum;
				
				//second: put the data into the views
				hdlView.txt.setText(item.title);
				
				BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(hdlView.txt, item.read);
				
				// Only top rows fetch a summary and image. A plain row keeps just title, date, ago
				// text and the camera icon.
				if (_showImg && _showSum) {  //only selective image/sum showing headlines need to set these 
					NewsItem existItem = NewsDataStore.getInstance().getNewsStory(item.sid, true);
					// Non-featured items need the story body. If the store lacks it, the image is
					// cleared and a high-priority download keyed by guid is queued; its completion
					// returns through postDownload to onStoryDownloaded.
					if (!item.category.equalsIgnoreCase(NewsDataStore.featuredNewsCatName)) {
						if (existItem == null) {
							hdlView.img.setImageBitmap(null);
							hdlView.img.setTag(null);
							
							NewsBodyDownloadManager.NewsBodyDownloadTask task = new NewsBodyDownloadManager.NewsBodyDownloadTask(this, 
										DownloadDataManager.PRIORITY_HIGH,
										item.guid)
									{
										protected void beforeDownload() {
										}
										
										protected void afterDownload(Object tmp) {
											super.afterDownload(tmp);
										}
									};
							// The task carries the headline it was queued for.
							task.hdlItem = item;
							bodyDownloadManager.addTask(task);
						}
						else { // the article stroy is available
							// Story already in the store: summary and image are applied at once.
							hdlView.img.setImageBitmap(null);
							hdlView.img.setTag(null);
							
							this.setSumTimeImg(existItem);
						 }
					}
					else {  //set the featured headline's sum, time, agoStr... 
						// Featured items carry their own summary and image URL, so no body
						// download is needed.
						hdlView.img.setImageBitmap(null);
						hdlView.img.setTag(null);
						
						this.setSumTimeImg(item);
					}
				}  //end if: only show image/sum if these attrs are true
				
				// Date and ago text are refreshed for every row type.
				setDateAndAgoField(hdlView, item.pubDate);
				
				//show camera icon if this news has video
				if (item.videoEnabled)
					hdlView.camera.setVisibility(View.VISIBLE);
				else
					hdlView.camera.setVisibility(View.GONE);
				
				//third: bind tag and listen event to the whole hdl row view graphics position
				setTagsAndLsnr(hdlView, item);
			}  //end if: check if the current hdlItem is already displayed in view or not ...
		}  //end else: hdlItem is valid instance, thus we check if its showing or not
	}
	
	/**
	 * The click listener reads this tag to know which headline was tapped.
	 */
	public void setTagsAndLsnr(View _hdlView, NewsListItem _item){
		_hdlView.setTag(_item);
		_hdlView.setOnClickListener(hdlOnClickListener);		
	}
	
	/**
	 * Any exception from either step is printed and not rethrown; if setSumTime throws, setImg is
	 * skipped.
	 */
	public void setSumTimeImg(NewsListItem hdlItem){
		try{
			this.setSumTime(hdlItem);
			this.setImg(hdlItem);
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Precondition: the id must be among the first four headlines, otherwise no row matches.
	 */
	public void setSumTime(NewsListItem hdlItem) {

		CustomizedNewsHeadlineRowViewWithSumAndImg hdlView = this.matchRtnStoryWithCustHdlView(hdlItem.sid);
		hdlView.setSummary(hdlItem.description, MAX_SUM_LEN, true);
		
		setDateAndAgoField(hdlView, hdlItem.pubDate);
	}
	
	/**
	 * Passes featured=true, so the summary is kept whole, then binds the headline's image URL.
	 */
	public void setImg(NewsListItem hdlItem) {
		try {
			this.setSumTime(hdlItem.sid, hdlItem.description, hdlItem.pubDate, true);
			this.setImg(hdlItem.imageUrl, hdlItem.sid, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes featured=false, so only the text after "--" is shown. A story without an image object
	 * throws here, and the exception is printed.
	 */
	public void setSumTimeImg(NewsItem bdyItem) {
		try {
			this.setSumTime(bdyItem.sid, bdyItem.description, bdyItem.pubDate, false);
			this.setImg( bdyItem.getImage().getUrl(), bdyItem.sid, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For non-featured text everything up to and including the first "--" is dropped. E.g. "CITY
	 * -- Stocks rose" becomes " Stocks rose", keeping the leading space. setSummary receives the
	 * MAX_SUM_LEN limit.
	 */
	public void setSumTime(String sid, String sum, long pubDate, boolean featured){
		String txtValue;
		CustomizedNewsHeadlineRowViewWithSumAndImg hdlView = this.matchRtnStoryWithCustHdlView(sid);
		if(featured){
			txtValue = sum;
		} else {
			int pos = sum.indexOf("--");
			if(pos<0){
				 txtValue = sum;
			}else{
				txtValue = sum.substring(pos+2);
			}
		}
		hdlView.setSummary(txtValue, MAX_SUM_LEN, true);
	}
	
	/**
	 * A null or empty URL is only logged. Otherwise the image is bound into the matching top row,
	 * if one exists; the featured flag only appears in the log.
	 */
	public void setImg(String imgUrl, String sid, boolean featured) throws Exception{
		CustomizedNewsHeadlineRowViewWithSumAndImg view;
		String logPrefix = "setImg(" + imgUrl + ", sid=" + sid + ", " + featured + ") ";
		
		String url = null;
		if((null == imgUrl) || (imgUrl.length() == 0)) {
			Log.e(me, logPrefix + "imgurl is either null or zero in length");
		}
		else {
			url = imgUrl;
			
			view = this.matchRtnStoryWithCustHdlView(sid);
			if((null != view) && (null != view.img))
				imgClnt.bindImg(url, view.img);
		}
	}
	
	/**
	 * Indices 0–3 map to the four top rows; any other result, including -1, returns null.
	 */
	public CustomizedNewsHeadlineRowViewWithSumAndImg matchRtnStoryWithCustHdlView(String sid) {
		CustomizedNewsHeadlineRowViewWithSumAndImg hdlView = null;

		int idx = this.getHdlIdxInLst(sid, 4);
		if (idx == 0)
			hdlView = this.custHdl_0;
		else if (idx == 1)
			hdlView = this.custHdl_1;
		else if (idx == 2)
			hdlView = this.custHdl_2;
		else if (idx == 3)
			hdlView = this.custHdl_3;
		
		return hdlView;
	}
	
	/** 
	 * @return -1 if not in the list, rather than in the list, return valid idx
	 */    

	private int getHdlIdxInLst(String sid, int stopIdx) {
		// Scans the first min(size, stopIdx) items and returns the first match. E.g. an id at
		// index 5 with stopIdx 4 gives -1.
		int rtn = -1;
		
		if (this.doesCachedHdlsExist()) {
			int sz = this.currentCatHdlsLst.size();
			for (int i=0; i<sz && i<stopIdx; i++)
			{
				if (this.currentCatHdlsLst.get(i).sid.equals(sid)) {
					rtn = i;
					break;
				}
			}
		}
		
		return rtn;
	}

	public void displayCategories() {
		// right now we don't support edit category
	}
	
	/**
	 * Order matters: status and spinner reference first, then the request. The listener releases
	 * the reference on success or failure.
	 */
	public void refresh(boolean manual) {
		this.showStatusDownloading();
		this.spinnerAddRef();
		
		this.askForHeadlinesOfCurrentCat();
	}

	/**
	 * True when there is no cache, when the category differs, or when the cache is older than the
	 * life span. E.g. a list stamped 360000 ms ago exceeds 300000, giving true.
	 */
	public boolean shouldAskForData(Category cat) {
		boolean rtn=false;
		if (!doesCachedHdlsExist())  //no cache, so return true to ask data
			rtn = true;
		else if (cat.uri.equalsIgnoreCase(this.currentCategory.uri)) { // if same cat, if expired then true
			Date curDate = new Date();
			if (curDate.getTime() - this.hdlLstTS > HDL_LIFE_SPAN) {  //cache expired
				rtn = true;
			}
			else
				rtn = false;  //within 5 min, no more ask data
		}
		else
			rtn = true;
		
		Log.i(me, "shouldAsk4Data: rtns " + rtn);
		return rtn;
	}

	/**
	 * Stops the auto-refresh timer while the view is not active.
	 */
	public void onDeactivated(int mode) {
		super.onDeactivated(mode);
		
		freeAutoRefreshTimerIfNeeded();
	}

	@Override
	public void onActivated(int mode) {
		Log.i(me, "onActivated, called");
		super.onActivated(mode);
		
		NewsMetrics.reportOrientation("NewsCategoryView");
		// No cache means a first load from the store. Otherwise the rows are rebuilt only if the
		// orientation changed, and the timer is rescheduled from the cache age.
		if (!doesCachedHdlsExist()) {  //this is the initial load
			Log.i(me, "onActivated() initial load hdls data async");
			updateHdlsOfCurCatAsync();
		}
		else {  //this is not an initial load
			if (curOrientation != BloombergHelper.getInstance().getScreenOrientation())
				showHeadlinesOfCurrentCat();  //if orientation changes, screen needed to be re-arranged.

			this.scheduleNextAutorefresh(DELAY_AUTO_CACL);
		}
	}
	
	public void showData() {
		Log.i(me, "showData() called.");
	}

	/**
	 * Every resize rebuilds all rows for the new orientation.
	 */
	public void onResize() {
		super.onResize();
		NewsMetrics.reportOrientation("NewsCategoryView");

		showHeadlinesOfCurrentCat();
	}

	public void update() {
		Log.i(me, "update() called.");
	}

	public void setCurHdls() {

	}

	/**
	 * A category with the same URI is ignored. Otherwise the old one is remembered, and the list
	 * and display are emptied until new headlines load.
	 */
	public void setCat(Category _cat) {
		if (this.isSameCategory(_cat.uri))
			Log.w(me, "setCat: ignored. Same category");
		else {
			Log.i(me, "setCat: to new category: " + _cat.uri);
			if (null!=currentCategory)
				previousCategory = currentCategory;
			
			currentCategory=_cat;

			clearCachedHdlsList();
			clearDisplay();
		}
	}
	
	/**
	 * With the timestamp at 0, a computed auto-refresh delay becomes 0, because the age exceeds
	 * the life span.
	 */
	private void clearCachedHdlsList() {
		synchronized (hdlLstLock) {
			this.currentCatHdlsLst.clear();
			this.hdlLstTS=0;
		}
	}
	
	private boolean doesCachedHdlsExist() {
		return ((null != currentCatHdlsLst) && (currentCatHdlsLst.size()>0));
	}
	
	/**
	 * Runs on the worker thread started by updateHdlsOfCurCatAsync.
	 */
	private void loadHeadlinesOfCurCat() {
		String logPrefix = "ldHdlsOfCurCat: ";
		if (null == currentCategory)
			Log.e(me, logPrefix + "ignored. CurCat is null");
		else {
			Log.i(me, logPrefix + "getting hdls from store...");
			
			ArrayList<NewsListItem> lst = NewsDataStore.getInstance().getHeadlinesOfOneCategory(currentCategory.uri, currentCategory.title);
			// An empty store result leaves the previous list and timer unchanged.
			if ((null != lst) && (lst.size()>0)) {
				Log.i(me, logPrefix + "got " + lst.size() + " hdl items from store");
				synchronized (hdlLstLock) {
					long prevHdlLstTS = this.hdlLstTS;
					
					clearCachedHdlsList();
					currentCatHdlsLst.addAll(lst);
					hdlLstTS = currentCatHdlsLst.get(0).date;
					if (hdlLstTS == 0) {  //no date on the list, use the current time
						Date now = new Date();
						hdlLstTS = now.getTime();
					}
					
					// A newer list schedules the refresh from its age; otherwise the full life
					// span is waited. E.g. after setCat the previous timestamp is 0, so any loaded
					// list counts as newer.
					this.scheduleNextAutorefresh((prevHdlLstTS<hdlLstTS) ? DELAY_AUTO_CACL : HDL_LIFE_SPAN);
				}
				Log.i(me, "ldHdlsOfCurCat: hdlsTS set to " + new Date(hdlLstTS));
			}
			else
				Log.e(me, logPrefix + "got empty list from store");
		}
	}
	
	public void onActivityInvisible() {
		Metrics.reportLeaveAction("News");
	}
	
	/**
	 * Empties the category name, the four top rows and all plain rows, but not the cached list.
	 */
	public void clearDisplay() {
		if (null != this.catName)
			this.catName.setText(empty);

		_clearUpOnePanel(this.custHdl_0);
		_clearUpOnePanel(this.custHdl_1);
		_clearUpOnePanel(this.custHdl_2);
		_clearUpOnePanel(this.custHdl_3);
		
		if (null != this.normHdlLstLinLayout)
			this.normHdlLstLinLayout.removeAllViews();	
	}
	
	/**
	 * The previous image is released before the row is blanked.
	 */
	private void _clearUpOnePanel(CustomizedNewsHeadlineRowViewWithSumAndImg panel) {
		if (null != panel) {
			imgClnt.handlePrevDisplayImg(panel.img);
			if (null != panel.txt)
				panel.txt.setText(empty);
			if (null != panel.sum)
				panel.sum.setText(empty);
			if (null != panel.date)
				panel.date.setText(empty);
			if (null != panel.ago)
				panel.ago.setText(empty);
			if (null != panel.img) {
				panel.img.setImageBitmap(null);
				panel.img.setTag(null);
			}
			if (null != panel.camera)
				panel.camera.setVisibility(View.GONE);
			
			panel.showImg=false;
			panel.showSum=false;
			
			// Without a tag the click listener ignores the row.
			panel.setTag(null);
		}
	}
	
	/**
	 * The spinner reference is taken before the thread starts and released after the rebuild is
	 * posted; the posted UI work may still be pending then.
	 */
	private void updateHdlsOfCurCatAsync() {
		this.setStatusBar(empty);
		
		this.spinnerAddRef();
		Thread t = new Thread(new Runnable() {
			public void run() {  //run in seperate thread 
				Log.i(me, "updtHdlsOfCurCat in another thread...");

				updateScreenWithHdlsFromStore();
				spinnerRelease();
			}
		});

		t.start();
	}
	
	private void updateScreenWithHdlsFromStore() {
		this.loadHeadlinesOfCurCat();
		this.showHeadlinesOfCurrentCat();
	}
	
	/**
	 * The reference check covers both URIs being null; with no current category the result is
	 * false.
	 */
	private boolean isSameCategory(String catUri) {
		boolean same=false;
		
		if (null != currentCategory) {
			if (currentCategory.uri == catUri)
				same=true;
			else if (null != currentCategory.uri)
				same = currentCategory.uri.equals(catUri);
		}
		
		return same;
	}
	
	private void setDateAndAgoField(CustomizedNewsHeadlineRowViewWithSumAndImg hdlView, long date) {
		hdlView.date.setText(BloombergHelper.getInstance().newsDateString(date));
		hdlView.ago.setText(BloombergHelper.getInstance().newsAgoString(date));
	}
	
	/**
	 * The style can change the text color, so the current color is saved and restored, keeping the
	 * read or unread color. The color is restored even if applying the style throws.
	 */
	private void adjustTextSize(CustomizedNewsHeadlineRowViewWithSumAndImg hdlView) {
		if ((null != hdlView) && (null != hdlView.txt))
		{
			//keep the current text color after applying the style
			int clr = hdlView.txt.getTextColors().getDefaultColor();
			if (null != context) {
				try
				{
					hdlView.txt.setTextAppearance(context, R.style.hdl_big_10);
				}
				catch (Exception e) {
					Log.e(me, "adjstTxtSz() excp: " + BloombergHelper.fmtExcp(e));
				}
			}
			hdlView.txt.setTextColor(clr);
		}
	}
	
	/**
	 * Finds the tapped item's index in the current list under the lock, then opens the details
	 * view at that index for the current category.
	 */
	public View.OnClickListener hdlOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof NewsListItem) {
				NewsMetrics.reportReadNews("NewsCategoryView");
				
				NewsListItem item = (NewsListItem) tag;
				int hdlIdx = -1;
				
				synchronized (hdlLstLock) {
					hdlIdx = NewsDataStore.getInstance().getIdxOfHdlItemInGivenLst(currentCatHdlsLst, item);
				}
				
				NewsDetailsView newsDtlVw = ((Main) context).getNewsContainerPanel().getNewsDetailView();
				newsDtlVw.showTopNews(currentCategory.uri, hdlIdx);
				NewsCategoryHeadlinesView.this.show(newsDtlVw.getView());
			}
		}
	};
	
	private boolean isThisUrl4CurCategory(String url) {
		return ((null != this.currentCategory) && (BloombergHelper.getInstance().isURIsEqual(url, this.currentCategory.uri)));
	}
	
	/**
	 * For the sentinel, the delay is what remains of the life span. E.g. age 120000 gives 180000;
	 * age 300000 or more gives 0. Any existing timer is freed first.
	 */
	private void scheduleNextAutorefresh(long delay) {
		if (delay == DELAY_AUTO_CACL) {  //caller wants me to calculate
			Date now = new Date();
			long age = now.getTime() - this.hdlLstTS;
			Log.i(me, "age=" + age);
			if (age < HDL_LIFE_SPAN)
				delay = HDL_LIFE_SPAN - age;
			else
				delay = 0;
		}
		
		//reset all
		NewsCategoryHeadlinesView.this.freeAutoRefreshTimerIfNeeded();
		//schedule new
		NewsCategoryHeadlinesView.this.autoRefreshTimer = new Timer();
		NewsCategoryHeadlinesView.this.autoRefreshTimer.schedule(createAutoRefreshTask(), delay);
		Log.i(me, "Auto refresh timer scheduled at " + delay + " ms later...");
	}	

	/**
	 * Cancels and purges the timer, then drops it, so a later schedule creates a fresh one.
	 */
	private void freeAutoRefreshTimerIfNeeded() {
		if (null != autoRefreshTimer) {
			autoRefreshTimer.cancel();
			autoRefreshTimer.purge();
			autoRefreshTimer = null;
			Log.i(me, "Auto refresh timer freed.");
		}
	}	

	/**
	 * Runs on the timer thread. Status 0 refreshes, -1 stops the timer, and any other value
	 * retries after a full life span.
	 */
	private TimerTask createAutoRefreshTask() {
		return new TimerTask() {
			public void run() {
				Log.i(me, "autoRefreshTimer kicks in...");
				int refreshStatus = BloombergHelper.shouldAutoRefresh(me, NewsCategoryHeadlinesView.this);		
				if (refreshStatus==0) {
					NewsCategoryHeadlinesView.this.refresh(false);
				}
				else if (refreshStatus==-1) { //nothing to do
					NewsCategoryHeadlinesView.this.freeAutoRefreshTimerIfNeeded();
				} 	
				else { //try again later
					NewsCategoryHeadlinesView.this.scheduleNextAutorefresh(HDL_LIFE_SPAN);						
				}
			}
		};
	}
	
	/**
	 * Stops image loading, the timer and body downloads before unregistering the listener, then
	 * clears the id-to-view map.
	 */
	public void shutDown() {
		super.shutDown();
		
		Log.i(me, "shutting down...");

		imgClnt.shutdown();
		imgClnt.clean();
		
		freeAutoRefreshTimerIfNeeded();
		
		if (null != bodyDownloadManager) {
			bodyDownloadManager.shutdown();
			bodyDownloadManager.cancelAllTasks();
		}
		
		NewsDataStore.getInstance().unregisterNewsDataStoreListener(newsDataStoreListener);

		sid2HdlViewMap.clear();
	}
	
}
