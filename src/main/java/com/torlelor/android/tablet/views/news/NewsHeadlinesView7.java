/*
 * Shows the 7-inch tablet news headline screen: an expandable list of headlines for each selected
 * category, topped by a featured story drawn in a WebView and a collapsible video strip. The
 * constructor builds the views, registers a listener with the news data store and starts a refresh
 * timer that re-arms itself through RefreshHandler. Store callbacks update the status bar, the
 * last-update label, the featured panel and the list. Row bind and reuse events keep a map from
 * story sid to the TextViews showing it, so those views can be recoloured once the story is read.
 * Clicking a row or the featured panel opens the news detail view, and shutDown saves the packed
 * group expand state before releasing listeners, the timer and the WebView.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.GroupItemListener;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.TextViewCache;
import com.torlelor.android.tablet.common.TimeStampListener;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.managers.VideoStripManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * 7 inch Pad UI
 * 
 */
public class NewsHeadlinesView7 extends BloombergView {
	/**
	 * Log tag for every Log call here; it is also passed to the helper's auto-refresh check in
	 * refresh.
	 */
	private final static String me = "NewsHdlsVw7";
	/**
	 * Settings key for the packed group expand state, one character per group, written by
	 * saveCategoryGroupStatus and read by loadCategoryGroupStatus.
	 */
	private static final String catStatusKey = "NewsHdlGrpStatus7";
	private NewsDataStoreListener2 newsDataStoreListener = null;
	
	public Date lastUpdateDate = null;
	/**
	 * Auto-refresh period: 2 * 60 * 1000 = 120000 ms, two minutes.
	 */
	private long updateInterval = 2*60*1000 ;
	/**
	 * Limit handed to the helper along with the story description when the featured page's summary
	 * is built.
	 */
	public int MAX_SUM_STRING_LENGTH = 200 ;

	
	/**
	 * Started in the constructor; shutDown stops it and cancels its tasks.
	 */
	NewsBodyDownloadManager bodyDownloadManager = null ;

	/**
	 * Drives auto refresh; its sleep method drops any pending message before queueing a new one.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();

	private View btnEdit;

	private Button btnRefresh;
	// combined list
	private ExpandableListView list = null;
	private NewsHdlsAdapter7 hdlAdapter = null;
	private GroupItemListener itemListener = null;
	// featured news panel
	private WebView featuredPanel2 = null;
	private String css = null;
	private String cssClrRead = null;
	private String cssClrUnread = null;
	private String featuredHtml = null;
	private NewsListItem featuredItem = null;
	private String downloadPrompt = null;
	private String connErrorPrompt = null;
	// key=sid of news story, val=TextView objs that display this news
	private TextViewCache sid2HdlViewMap = new TextViewCache();
	
	/**
	 * Set once saved group state has been applied, so processPreDownload replays it only on the
	 * first headline download or after the category selection changes.
	 */
	private boolean catStatusHandled = false;
	/**
	 * Becomes true when the user expands or collapses a group or when saved state is restored;
	 * after that, automatic expansion on resize and on first download is skipped.
	 */
	private boolean hasUserChangedCatStatus = false ;
	private TextView txtLastUpdate;
	
	private NewsImageClient imgClnt = new NewsImageClient("[newsHdlsVw7] ") ;
	public LinearLayout webViewHeader;
	private VideoStripManager videoStripManager  ; 
	// for video strip 
	private View videoStripTitleBar ;
	private View videoStripView ;
	// for video strip collapse / expand
	private boolean isVideoStripExpanded = BloombergHelper.getInstance().isVideoStripExpanded();

	/**
	 * Layout inflation comes first so the list and adapter exist before refreshHeadlines uses
	 * them. Setting lastUpdateDate to the epoch makes the first refreshHeadlines call see the
	 * interval as elapsed and refresh at once.
	 */
	public NewsHeadlinesView7(Activity context, ViewFlipper flipper) {
		super(context, flipper);
		inflateContainerLayout();
		bodyDownloadManager = new NewsBodyDownloadManager(context);
		bodyDownloadManager.start();
		
		lastUpdateDate = new Date(0); 
		refreshHeadlines();
	}

	/**
	 * Either refreshes now and re-arms the timer for a full interval, or only re-arms it for the
	 * rest of the interval. Example: last update 30000 ms ago gives a sleep of 120000 - 30000 =
	 * 90000 ms. Any refresh result other than -1 re-arms the timer; with -1 nothing is queued, so
	 * auto refresh waits for the next onActivated.
	 */
	private void refreshHeadlines() {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		if (currentTime > lastUpdateDate.getTime() + updateInterval ){
			Log.i(me, "Auto refresh handler kicks in...");
			
			if (refresh(false) != -1) {
					mRedrawHandler.sleep(updateInterval);
					Log.i(me, "schedule auto refresh to be " + updateInterval+"ms later");
			}	
		} else {
			mRedrawHandler.sleep(updateInterval-(currentTime-lastUpdateDate.getTime()));
		 }
	}
	
	/**
	 * Wires the header buttons, registers the store listener and builds the list. The featured
	 * WebView is added as the first list header, then a layout holding the video strip title bar
	 * and strip, then the adapter.
	 */
	public void inflateContainerLayout() {
		container = (ViewGroup) ((LayoutInflater)context.getLayoutInflater()).inflate(R.layout.news_hdl_pad_7, null);
		RelativeLayout hdr = (RelativeLayout)container.findViewById(R.id.headerNews);
		BloombergHelper.getInstance().dpiScaleStdHeader(hdr);
		btnEdit = container.findViewById(R.id.btnHeaderRight);
		if (btnEdit != null){
			// The highlight background is applied only from Honeycomb on.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			      btnEdit.setBackgroundResource(R.drawable.std_highlight);
			}
			btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Metrics.reportAction("News", "Edit");
					displayCategories();
				}
			});
		}
		
		txtLastUpdate = (TextView)container.findViewById(R.id.last_update);
		
		btnRefresh = (Button) container.findViewById(R.id.btnHeaderLeft);
		if (btnRefresh != null){
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Metrics.reportAction("News", "Refresh");
					refresh(true);
				}
			});
		}

		// Each callback logs and forwards to a process or handle method of this view; the cancel,
		// headline-success and category-list callbacks only log.
		newsDataStoreListener = new NewsDataStoreListener2() {

			@Override
			public void preDownload(String url) {
				Log.i(me, "preDnld() called");
				// This word reaches setDownloadingStatus, so the status bar shows the downloading
				// prompt followed by "category".
				processPreDownload(url, "category ");
			}
			@Override
			public void preDownload2(String url, String catName) {
				Log.i(me, "preDnld2() called");
				processPreDownload(url, catName);
			}

			@Override
			public void postDownload(String url, long date) {
				Log.i(me, "postDnld() called. url=" + url + ", date=" + new Date(date));
				processPostDownload(url, date);
			}

			@Override
			public void onDownloadFailed(String url) {
				Log.i(me, "onDnldFailed() called");
				processDownloadFailed(url);
			}

			@Override
			public void onDownloadCancelled(String url) {
				Log.i(me, "onDnldCancelled() called");
			}

			@Override
			public void postRead(String sid) {
				Log.i(me, "postRead(" + sid + ") called");
				processPostRead(sid);
			}

			@Override
			public void onDownloadHeadlinesFailed(String uri) {
				Log.i(me, "onDnldHdlFailed() called. url=" + uri);
				processDownloadHeadlinesFailed(uri);
			}
			@Override
			public void onDownloadHeadlinesFailed2(String uri, String catName) {
				Log.i(me, "onDnldHdlFailed2() called. url=" + uri + ", cat=" + catName);
				// The category name is dropped; both headline failure callbacks take the same
				// path.
				processDownloadHeadlinesFailed(uri);
			}

			@Override
			public void onDownloadHeadlinesCancelled(String uri) {
				Log.i(me, "onDnldHdlCancelled() called. uri=" + uri);
			}

			@Override
			public void onDownloadHeadlinesSuccess(String uri, long TS) {
				Log.i(me, "onDnldHdlOK() called. uri=" + uri + ", TS=" + TS);
			}

			@Override
			public void onNewsBeingRead(String sid) {
				Log.i(me, "onNewsBeingRead(" + sid + ") called");
				handleNewsBeingRead(sid);
			}

			@Override
			public void onCategoriesListAvailable() {
				Log.i(me, "onCatLstAvailable() called");
			}
		};
		
		
		// Paired with the unregister call in shutDown.
		NewsDataStore.getInstance().registerNewsDataStoreListener(newsDataStoreListener);

		list = (ExpandableListView) container.findViewById(R.id.list);
		if (list != null) {
			list.setBackgroundColor(context.getResources().getColor(R.color.black));
			list.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {
				}
			});
			
			// Reuse and bind events keep the sid-to-TextView map current; expand, collapse and
			// click go to the category and headline handlers.
			itemListener = new GroupItemListener() {
				@Override
				public void onChildViewReused(View v) {
					handleNewsRowReuse(v);
				}
				
				@Override
				public void onChildViewBound(View v, Object obj) {
					handleNewsRowBound(v, obj);
				}
				
				@Override
				public void onGroupCollapsed(int groupPosition) {
					onCategoryCollapsed(groupPosition);
				}
				
				@Override
				public void onGroupExpanded(int groupPosition) {
					onCategoryExpanded(groupPosition);
				}
				
				@Override
				public void onItemClicked(View v) {
					onNewsHeadlineClicked(v);
				}
			};
			
			// 5-inch devices get a different stylesheet; the text is then passed through the
			// helper's pt2pxInCss.
			css = context.getResources().getString( BloombergHelper.getInstance().is5InchTablet() ? R.string.news_hdl_css_pad_5 : R.string.news_hdl_css_pad_7);
			css = BloombergHelper.pt2pxInCss(css);
			// Only one of these two colour rules goes into each featured page, picked by the
			// story's read flag.
			cssClrRead = context.getResources().getString(R.string.news_hdl_clr_read_css_pad_7);
			cssClrUnread = context.getResources().getString(R.string.news_hdl_clr_unread_css_pad_7);
			
			webViewHeader = (LinearLayout)((LayoutInflater)context.getLayoutInflater()).inflate
					(R.layout.newsheadlinesheaderview, null);
			// TOP NEWS
			featuredPanel2 = new WebView(context) {
				// Reloading the last built page on every size change makes the featured content
				// lay out again at the new size, for example after rotation.
				protected void onSizeChanged(int w, int h, int oldw, int oldh) {
					super.onSizeChanged(w, h, oldw, oldh);
					Rect bounds = new Rect();
					this.getDrawingRect(bounds);
					if (featuredHtml != null) {
						loadFeaturedHtml(featuredHtml);
					}
				}
			};
			featuredPanel2.setClickable(true);
			featuredPanel2.setFocusable(true);
			// Starts the page at 100 percent scale.
			featuredPanel2.setInitialScale(100);
			WebSettings settings = featuredPanel2.getSettings();
			settings.setJavaScriptEnabled(true);

			// The name "JavaCallback" must match window.JavaCallback in the script built by
			// createFeaturedHtmlPage. That script calls onFeaturedPanelClicked() and logTrace()
			// through it. Before Jelly Bean MR1 page script could reach any public method, and
			// through reflection anything else, so the bridge is added only from that version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				featuredPanel2.addJavascriptInterface(new  FeaturedWebViewJSInterface(), "JavaCallback");
			
			ViewGroup.LayoutParams lp = featuredPanel2.getLayoutParams();
			// A newly created WebView has no params yet, so list params with full width and
			// wrapped height are made for its use as a list header.
			if (lp == null) {
				lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			featuredPanel2.setLayoutParams(lp);
			featuredPanel2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.std_highlight));
			featuredPanel2.setBackgroundColor(context.getResources().getColor(R.color.black));
			BloombergHelper.disableHardwareAccelerationOnView(featuredPanel2);
			featuredPanel2.setVisibility(View.VISIBLE);
			list.addHeaderView(featuredPanel2);
			
			// The title bar reuses the category group header layout so it looks like a category
			// row; clicking it toggles the strip.
			videoStripTitleBar = LayoutInflater.from(context).inflate(R.layout.news_headline_group_hdr_pad_7, null, false);
			((TextView)videoStripTitleBar.findViewById(R.id.title)).setText("TOP VIDEOS");
			ImageView icon = (ImageView) videoStripTitleBar.findViewById(R.id.icon);
			if (icon != null) {
				icon.setImageResource(isVideoStripExpanded ? R.drawable.collapse_arrow_down: R.drawable.collapse_arrow_right );
			}
			
			videoStripTitleBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expandORcollapse();
				}
			});
			webViewHeader.addView(videoStripTitleBar);
					
			videoStripManager = VideoStripManager.getInstance();
			videoStripManager.initialize(context, container, imgClnt, isVideoStripExpanded);
			
			videoStripView = videoStripManager.getVideoStripView();
			// An Android View can have only one parent, so if the manager's strip view is already
			// attached somewhere, a new strip is created for this header.
			if ( videoStripView.getParent() != null ){
				videoStripView = videoStripManager.createVideoStrip();
			}
			
			webViewHeader.addView(videoStripView);
			
			list.addHeaderView(webViewHeader);
			// With the strip turned off both title and body are hidden; with it on but collapsed
			// only the body is hidden, leaving the title to expand it.
			if (!BloombergHelper.getInstance().isVideoStripChecked() ){
				disableVideoStrip();
			}else {
				if ( !isVideoStripExpanded ) {
					videoStripView.setVisibility(View.GONE);
				}
			}
			videoStripManager.loadVideoStripData();
			// END TOP NEWS
			hdlAdapter = new NewsHdlsAdapter7(context);
			
			String loading = context.getResources().getString(R.string.loadingDots);
			hdlAdapter.setLoadingBtnLable(loading);
			hdlAdapter.registerGroupItemListener(itemListener);
			hdlAdapter.resetAdapter();
			
			list.setAdapter(hdlAdapter);
			
			// The check skips timestamps that would not move the label forward;
			// updateLastUpdateStatus repeats it under its lock.
			tsChngListener = new TimeStampListener(){
				@Override
				public void onTimeStampChanged(long ts) {
					if ( lastUpdateDate.getTime() < ts ) {
						updateLastUpdateStatus(ts);
					}	
				}
			};
			hdlAdapter.registerTimeStampListener(tsChngListener);
		}

		container.setTag(this);
	}

	/**
	 * Flips the local flag, swaps the arrow icon, shows or hides the manager's current strip view
	 * and passes the new state to the manager.
	 */
	private void expandORcollapse() {
		isVideoStripExpanded = !isVideoStripExpanded;
		ImageView icon = (ImageView) videoStripTitleBar.findViewById(R.id.icon);
		if (icon != null) {
			icon.setImageResource(isVideoStripExpanded ? R.drawable.collapse_arrow_down
					: R.drawable.collapse_arrow_right);
		}
		
		if (isVideoStripExpanded) {
			videoStripManager.getVideoStripView().setVisibility(View.VISIBLE);
		} else {
			videoStripManager.getVideoStripView().setVisibility(View.GONE);
		}
		videoStripManager.setVideoStripExpanded(isVideoStripExpanded);
	}
	
	/**
	 * After a resize, group 0 is opened or closed again to suit the orientation, unless the user
	 * or a restored saved state has already set the groups.
	 */
	@Override
	public void onResize() {
		Log.i(me, "onResize() called");
		super.onResize();
		NewsMetrics.reportOrientation("HeadlinesView");
		
		if (shouldAutoExpandCats()){
			autoExpandCategory() ;
		}
	}


	/**
	 * refreshHeadlines restarts the timer that onDeactivated cancelled; if the interval has not
	 * elapsed, only the remainder is waited.
	 */
	@Override
	public void onActivated(int mode) {
		NewsMetrics.reportOrientation("HeadlinesView");
		super.onActivated(mode);
		refreshHeadlines();
	}

	/**
	 * Removing what 0 drops the one message RefreshHandler.sleep can have pending.
	 */
	@Override
	public void onDeactivated(int mode) {
		clearData();
		// kill auto refresh timer
		mRedrawHandler.removeMessages(0);
		super.onDeactivated(mode);
	}
	
	@Override
	public void showData() {
	}

	@Override
	public void clearData() {
	}

	/**
	 * Acts only on headline URLs. On the first one, or after the selection changed, the saved
	 * string is replayed per character: '1' expands the group and anything else collapses it.
	 * Example: "101" expands groups 0 and 2 and collapses group 1. A null or empty string falls
	 * back to auto-expansion.
	 */
	private void processPreDownload(String url, String catName) {
		int type = NewsDataStore.getNewsUrlType(url);
		if (type == NewsDataStore.NEWS_URL_HEADLINES) {
			if (catStatusHandled == false || NewsDataStore.getInstance().isCategorySelectionChanged()) {
				catStatusHandled = true;
				String status = loadCategoryGroupStatus();
				if ((status != null) && (status.length() != 0)) {
					// A restored state counts as a user choice, so later resizes do not
					// auto-expand.
					markUserChangedCatStatus();
					for (int i = 0; i < status.length(); i++) {
						if (status.charAt(i) == '1') {
							list.expandGroup(i);
						} else {
							list.collapseGroup(i);
						}
					}
				} else {
					if (shouldAutoExpandCats()){
						autoExpandCategory();
					}
				}
				// Resetting the flag makes a selection change trigger the replay once, not on
				// every download.
				NewsDataStore.getInstance().markCategorySelectionChanged(false);
			}
			setDownloadingStatus(catName);
		}

	}
	
	/**
	 * A headline list URL: the featured one feeds the top panel and any other redraws the list.
	 * Then the video strip URL. Other types are ignored.
	 */
	public void processPostDownload(String url, long date) {
		int type = NewsDataStore.getNewsUrlType(url);
		if (type == NewsDataStore.NEWS_URL_HEADLINES) {
			if (ProxyManager.isFeaturedNewsHeadlineUrl(url)) {
				onFeaturedNewsHeadlinesAvailable();
			} else {
				hdlAdapter.reDrawHeadlineList();			
			}
			// The label only advances; an older date than the stored one is ignored.
			updateLastUpdateStatus(date);
			clearDownloadingStatus();
		} else if ( type == NewsDataStore.NEWS_URL_VIDEO_STRIP ) {
			// The status text is set before the strip data load and cleared right after it.
			setStatusBar("Updating Top Videos");
			videoStripManager.loadVideoStripData();
			setStatusBar("");
		} 
		
	}

	private void processDownloadFailed(String url) {
		int type = NewsDataStore.getNewsUrlType(url);
		if (type == NewsDataStore.NEWS_URL_HEADLINES) {
			processDownloadHeadlinesFailed(url);
		}
	}

	/**
	 * For the featured URL the panel is still rebuilt from whatever the store holds for that
	 * category; in every case the status bar then shows the connection error prompt.
	 */
	private void processDownloadHeadlinesFailed(String url) {
		// featured?
		if (ProxyManager.isFeaturedNewsHeadlineUrl(url)) {
			onFeaturedNewsHeadlinesAvailable();
		}

		setDownloadingErrorStatus();
	}

	private TimeStampListener tsChngListener ;

	/**
	 * Synchronized so two callers cannot interleave the compare and the set. Example: stored 1000,
	 * date 900 is ignored; date 1500 is stored and a label update is posted. The posted Runnable
	 * reads the shared Date when it runs, so it shows the newest value. Without an Activity the
	 * date is stored but the label is left unchanged.
	 */
	private synchronized void updateLastUpdateStatus(long date){
		if ( date  > lastUpdateDate.getTime() ) {
			lastUpdateDate.setTime(date); 
			Activity act = ContextManager.getInstance().getActivity();
			if (act != null) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txtLastUpdate.setText( formatLastUpdatePrompt(lastUpdateDate));
					}
				});
			}
		}
	}

	public void processPostRead(String sid) {
	}
	
	/**
	 * Bridge object that page script reaches as window.JavaCallback.
	 */
	private class FeaturedWebViewJSInterface {
		FeaturedWebViewJSInterface() {
		}
		 
		/**
		 * Bridge calls arrive on a WebView background thread, so the detail view is opened through
		 * runOnUiThread. It shows story 0 of the category at index 0 of the selected list, which
		 * this code treats as the featured one.
		 */
		@JavascriptInterface
		public void onFeaturedPanelClicked() {
			if (featuredItem != null) {
				Log.i(me, "Featured Item [" + featuredItem.title + "] " + featuredItem.sid + " was clicked");
				Metrics.reportAction("News", "ReadNews");
				Category cat = NewsDataStore.getInstance().getCatInSelectedListByIdx(0);
				if (cat != null) {
					Activity act = ContextManager.getInstance().getActivity();
					if (act != null) {
						final String uri = cat.uri;
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NewsDetailsView newsDtlVw = ((Main) context).getNewsContainerPanel().getNewsDetailView();
								newsDtlVw.showTopNews(uri, 0);
								show(newsDtlVw.getView());
							}
						});
					} else {
						Log.e(me, "No Activity to launch news story screen.");
					}
				} else {
					Log.e(me, "Failed to get Featured Category");
				}
			} else {
				Log.e(me, "featuredItem is null");
			}
		}
		/**
		 * Receives the messages the page script sends each time it changes the background colour.
		 */
		@JavascriptInterface
		public void logTrace(String log) {
			Log.e(me, "JavaScript trace: " + log);
		}
	}

	/**
	 * Always tells the adapter the story was read, then recolours any cached TextViews for the sid
	 * on the UI thread. Returns true only when the map held views for the sid. Only in that case
	 * is the featured item marked read and repainted, and only if its sid matches.
	 */
	private boolean handleNewsBeingRead(final String sid) {
		boolean ret = false;
		String me2 = "hndlNewsBngRead(" + sid + ") ";
		if (sid == null) {
			Log.e(me, me2 + "ignored. Null cur cat or sid");
		} else {
			hdlAdapter.onNewsStoryRead(sid);
			if (sid2HdlViewMap.doesTextViewExist(sid) == false) {
				Log.i(me, me2 + "ignored. Sid doesn't match.");
			} else {
				Log.i(me, me2 + "sid matched. Change txt color");
				context.runOnUiThread(new Runnable() {
					public void run() {
						ArrayList<TextView> vws = sid2HdlViewMap.getCachedTextViews(sid);
						if (vws != null) {
							for (TextView v : vws) {
								// A cached view may since show another story, so only views whose
								// tag still equals this sid are recoloured.
								if (sid.equals(v.getTag())) {
									BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(v, true);
								}
							}
							vws.clear();
						}
					}
				});
				if ((featuredItem != null) && (featuredItem.sid != null) && (sid.equals(featuredItem.sid))) {
					featuredItem.read = true;
					repaintFeaturedNewsPanel();
				}
				ret = true;
			}
		}
		return ret;
	}

	
	private void setFeaturedNewsClickLsnr(View view, final NewsListItem _item, final String catUri, final int hdlIdx) {
		view.setClickable(true);
		view.setTag(_item);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Metrics.reportAction("News", "ReadNews");
				NewsDetailsView newsDtlVw = ((Main) context).getNewsContainerPanel().getNewsDetailView();
				newsDtlVw.showTopNews(ProxyManager.getDefFeaturedNewsUri(), hdlIdx);
				show(newsDtlVw.getView());
			}
		});
	}
	
	
	/**
	 * Hands the editor the current packed expand state, loads its categories, appends it to the
	 * flipper and slides to it as the last child.
	 */
	public void displayCategories() {
		NewsCategoryEditView vw = new NewsCategoryEditView(context, flipper);
		
		vw.setCategoryGroupStatus(hdlAdapter.getPackedStatus());
		
		vw.loadCategories();
		flipper.addView(vw.getView());

		flipper.setInAnimation(slideLeftIn);
		flipper.setOutAnimation(slideLeftOut);
		hideSpinnerIfNeeded();
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
	}

	@Override
	public void back() {
		((Main) context).getNewsContainerPanel().back();
	}
	
	/**
	 * Returns 0 when a refresh was started. A manual refresh skips the helper's check; a non-zero
	 * reason from that check cancels the refresh and goes back to refreshHeadlines, where -1 stops
	 * rescheduling.
	 */
	private int refresh(boolean manualRefresh) {
		int reason = 0;
		if (!manualRefresh) {
			reason = BloombergHelper.shouldAutoRefresh(me,this);
		}
		if (reason == 0) {
			// Cached headlines are cleared before the new fetch starts.
			hdlAdapter.clearCachedHdls();
			refreshHeadlinesOfSelectedCats();
			// on manual refresh, also refresh the video strip if it is enabled
			if ( manualRefresh ){
				if ( BloombergHelper.getInstance().isVideoStripChecked()  ) {
					NewsDataStore.getInstance().refreshVideoStrip(); 
				}
			}
		}
		return reason;
	}
	
	/**
	 * The store fetch runs on a new thread, so this returns at once and neither waits for nor
	 * reports the outcome.
	 */
	private void refreshHeadlinesOfSelectedCats() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				 NewsDataStore.getInstance().getHeadlinesOfCategories();
			}
		});
		th.start();
	}
	
	/**
	 * Releases images, header views and the WebView, the store listener, the body downloader, the
	 * timer, then the adapter. Group state is saved before the adapter shuts down because the
	 * packed status is read from the adapter.
	 */
	@Override
	public void shutDown() {
		super.shutDown();
		Log.i(me, "shutting down...");
		if ( imgClnt != null ) {
			imgClnt.shutdown();
			imgClnt.clean();
		}
		
		clearWebViewHeader();
		
		NewsDataStore.getInstance().unregisterNewsDataStoreListener(newsDataStoreListener);
		if (bodyDownloadManager != null) {
			bodyDownloadManager.shutdown();
			bodyDownloadManager.cancelAllTasks();
		}
		
		if (mRedrawHandler != null) {
			mRedrawHandler.removeMessages(0);
		}
		
		if (hdlAdapter != null) {
			saveCategoryGroupStatus();
			hdlAdapter.unregisterGroupItemListener(itemListener);
			hdlAdapter.unregisterTimeStampListener(tsChngListener);
			hdlAdapter.shutdown();
		}
		resetDisplayedHdlCache();
		
	}

	/**
	 * Empties the header layout and destroys the featured WebView so it releases its resources.
	 */
	private void clearWebViewHeader() {
		if (webViewHeader != null){
			webViewHeader.removeAllViews();
			webViewHeader = null;
		}
		if ( videoStripTitleBar != null){
			videoStripTitleBar = null;
		}
		// videoStrip view should be kept alive.  
		if ( featuredPanel2 != null ){
			featuredPanel2.destroy();
			featuredPanel2 = null;
		}
	}

	/**
	 * Any collapse or expand counts as a user choice and turns off automatic expansion.
	 */
	private void onCategoryCollapsed(int grpPos) {
		markUserChangedCatStatus();
	}

	private void onCategoryExpanded(int grpPos) {
		markUserChangedCatStatus();
		Metrics.reportAction("News", "ExpandCategory");
		Category cat = hdlAdapter.getCategoryByGroupPos(grpPos);
		if (cat != null) {
			NewsMetrics.reportCategoryExpanded(cat.title);
		}
	}

	/**
	 * The row's tag must be a ChildItem. Its group position is mapped to an index in the selected
	 * categories, and the detail view opens at the child position within that category. A missing
	 * tag, item or category only logs.
	 */
	private void onNewsHeadlineClicked(View v) {
		Object tag = v.getTag();
		if (tag instanceof NewsHdlsAdapter7.ChildItem) {
			NewsHdlsAdapter7.ChildItem item = (NewsHdlsAdapter7.ChildItem) tag;
			if (item.item != null) {
				Log.i(me, "Item [" + item.item.title + "] " + item.item.sid + " was clicked");
				Metrics.reportAction("News", "ReadNews");

				int catIdx = hdlAdapter.groupPosition2CatIdx(item.grpPos);
				Category cat = NewsDataStore.getInstance().getCatInSelectedListByIdx(catIdx);
				if (cat != null) {
					NewsDetailsView newsDtlVw = ((Main) context).getNewsContainerPanel().getNewsDetailView();
					newsDtlVw.showTopNews(cat.uri, item.chldPos);
					show(newsDtlVw.getView());
				} else {
					Log.e(me, "Failed to get Category of grpPos=" + item.grpPos);
				}
			} else {
				Log.e(me, "Tag.item is null");
			}
		} else {
			Log.w(me, "Item was clicked. But without tag can do nothing");
		}
	}
	
	/**
	 * The sid tag set here is how handleNewsRowReuse later finds the entry. Map access is guarded
	 * by the map's own lock here and in the removal and reset methods.
	 */
	private void keepTrackDisplayedHdl(String sid, TextView v) {
		if ((sid != null) && (v != null)) {
			synchronized (sid2HdlViewMap) {
				sid2HdlViewMap.cacheTextView(sid, v);
				v.setTag(sid);
				Log.i(me, "add displayed hdl pair: sid=" + sid + ", v=" + v);
			}
		}
	}
	
	/**
	 * The tag is cleared only when the pair was actually in the map.
	 */
	private void removeDisplayedHdl(String sid, TextView v){
		if ((sid != null) && (v != null)) {
			synchronized (sid2HdlViewMap) {
				if (sid2HdlViewMap.removeTextView(sid, v)) {
					v.setTag(null); // since the relationship between news story
									// sid and this view has been removed, then
									// remove the tag also
					Log.w(me, "rmDisplayHdl pair: sid=" + sid + ", v=" + v);
				}
			}
		}
	}
	
	private void resetDisplayedHdlCache() {
		synchronized (sid2HdlViewMap) {
			sid2HdlViewMap.clear();
		}
		Log.i(me, "displayed hdl cache cleared.");
	}

	/**
	 * When a row is recycled, the sid tag on its headline TextView locates the row's old map
	 * entry.
	 */
	private void handleNewsRowReuse(View v){
		if (v instanceof NewsHeadlineListRowLayout) {
			TextView hdl = (TextView) ((NewsHeadlineListRowLayout) v).findViewById(R.id.headline);
			if (hdl != null) {
				Object tag = hdl.getTag();
				if (tag instanceof String) {
					String sid = (String) tag;
					removeDisplayedHdl(sid, hdl);
				}
			}
		}
	}

	/**
	 * Both the headline and time TextViews of a bound row are cached under the story sid, so both
	 * change colour when it is read. Items without a sid are not tracked.
	 */
	private void handleNewsRowBound(View v, Object obj) {
		if ( (v instanceof NewsHeadlineListRowLayout) && (obj instanceof NewsListItem) ) {
			NewsListItem item = (NewsListItem)obj;
			String sid = item.sid;
			if (sid != null) {
				TextView hdl = (TextView) ((NewsHeadlineListRowLayout) v).findViewById(R.id.headline);
				if (hdl != null) {
					keepTrackDisplayedHdl(sid, hdl);
				}
				TextView ago = (TextView) ((NewsHeadlineListRowLayout) v).findViewById(R.id.time);
				if (ago != null) {
					keepTrackDisplayedHdl(sid, ago);
				}
			}
		}
	}
	
	/**
	 * Reads the featured category's headlines on a background thread and binds the first one on
	 * the UI thread. A null or empty result leaves the panel showing the previous item.
	 */
	private void onFeaturedNewsHeadlinesAvailable() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				String me2 = "onFtrdNewsHdlsAvail: ";
				int idx = hdlAdapter.getFeaturedNewsCategoryIdx();
				final ArrayList<NewsListItem> hdls = NewsDataStore.getInstance().getHeadlinesOfOneCategory(idx);
				if (hdls == null) {
					Log.e(me, me2 + "abort. Got null from store");
				} else if (hdls.size() == 0) {
					Log.e(me, me2 + "abort. Got empty list from store");
				} else {
					Activity act = ContextManager.getInstance().getActivity();
					if (act != null) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								NewsListItem item = hdls.get(0);
								bindFeaturedNews(item);
							}
						});
					}
				}
			}
		});
		th.start();

	}
	
	private void bindFeaturedNews(final NewsListItem item) {
		Log.i(me, "bindFeaturedNews: " + item.title);
		featuredItem = item;
		repaintFeaturedNewsPanel();
	}

	/**
	 * Keeps the built page in featuredHtml so onSizeChanged can reload it later.
	 */
	private void repaintFeaturedNewsPanel() {
		featuredHtml = createFeaturedHtmlPage(featuredItem);
		Log.i(me, featuredHtml);
		loadFeaturedHtml(featuredHtml);

	}
	
	/**
	 * The panel is cleared first, and the base URL includes the current time in milliseconds, so
	 * each load gets a different base URL.
	 */
	private void loadFeaturedHtml(String html) {
		clearFeaturedPanel();
		String baseUrl = "http://www.news.example/" + Calendar.getInstance().getTimeInMillis() + "/";
		featuredPanel2.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}

	/**
	 * Builds the page from the script, the stylesheet with its read or unread colour rule, an
	 * optional image, headline, summary, date, time-ago text and an optional video icon. Title,
	 * summary and image URL are HTML-encoded.
	 */
	private String createFeaturedHtmlPage(NewsListItem item) {
		StringBuffer sb = new StringBuffer(256);
			
			// A body click calls onFeaturedPanelClicked through the bridge. Mouse down sets the
			// page background to #FF0000 and mouse up sets it back to #000000, and each change is
			// logged through logTrace.
			sb.append("<html><head><script type=\"text/javascript\">function onBodyClicked() { window.JavaCallback.onFeaturedPanelClicked(); } function chngBg(clr) { document.bgColor = clr; window.JavaCallback.logTrace('Chng clr to'+clr); } function mouseUp() { chngBg('#000000'); } function mouseDn() { chngBg('#FF0000'); } document.onmousedown = mouseDn; document.onmouseup = mouseUp;</script>");
			sb.append(css);
			if (item.read) {
				sb.append(cssClrRead);
			} else {
				sb.append(cssClrUnread);
			}
			sb.append("</head><body onclick=\"onBodyClicked()\">");
					
		if (item.imageUrl != null) {
			sb.append("<table id=\"tbl\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"left\"><tr><td><img class=\"attch\" src=\"");
			sb.append(TextUtils.htmlEncode(item.imageUrl));
			sb.append("\" height=\"");
			// Height is 145 scaled by the DPI ratio and the image's height-to-width ratio.
			// Example: ratio 1.5 and an image 400 wide by 300 high gives 145.0*1.5*300/400 =
			// 163.125, cast to 163. No width is given, so the image keeps its aspect ratio.
			int height = (int)(145.0*BloombergHelper.getInstance().getDPIScalingRatio()*item.imgHeight/item.imgWidth);
			sb.append(height);
			sb.append("\" ");
			sb.append("/></td></tr>");
			sb.append("</table>");
		}

		sb.append("<div class=\"headline\">");
		sb.append(TextUtils.htmlEncode(item.title));
		sb.append("</div>");

		sb.append("<div class=\"summary\">");
		sb.append(TextUtils.htmlEncode(BloombergHelper.preProcessSummaryText(item.description, MAX_SUM_STRING_LENGTH)));
		sb.append("</div>");

		sb.append("<div class=\"time\"><span class=\"date\">");
		// The publish date is converted by the helper, then shown both as a formatted date and as
		// a time-ago string.
		Date pubDate = BloombergHelper.ny2LocalTime(item.pubDate);

		sb.append(BloombergHelper.getInstance().fmtLocalData(pubDate));

		sb.append("</span><span class=\"T02\">");
		sb.append(BloombergHelper.getInstance().fmtTimeAgoString(pubDate));

		sb.append("</span>");
		if (item.videoEnabled) {
			try {
				// The android_res file URL loads the icon from the app's packaged drawables.
				sb.append("&nbsp;<img src=\"file:///android_res/drawable/icon_video.png\">");
			} catch (Exception e) {
			}
		}

		sb.append("</div>");
		sb.append("</body></html>");
		return sb.toString();
	}
	
	private void updateFeaturedNewsTextMappings(final String sid) {
	}
	
	private void clearFeaturedPanel() {
		featuredPanel2.clearView();
	}
	
	/**
	 * The prompt is read once and cached. If there is no Activity yet, nothing is shown and the
	 * next call tries again. A null catName leaves the prompt followed by a trailing space.
	 */
	private void setDownloadingStatus(String catName) {
		if (downloadPrompt == null) {
			Activity act = ContextManager.getInstance().getActivity();
			if (act != null) {
				downloadPrompt = act.getResources().getText(R.string.downloading).toString();
			}
		}
		if (downloadPrompt != null) {
			setStatusBar(downloadPrompt + " " + (catName == null ? "" : catName));
		}
	}
	
	private void clearDownloadingStatus() {
		setStatusBar("");
	}
	
	/**
	 * Same lazy lookup and caching as setDownloadingStatus, for the connection error text.
	 */
	private void setDownloadingErrorStatus() {
		if (connErrorPrompt == null) {
			Activity act = ContextManager.getInstance().getActivity();
			if (act != null) {
				connErrorPrompt = act.getResources().getText(R.string.error_connection).toString();
			}
		}
		if (connErrorPrompt != null) {
			setStatusBar(connErrorPrompt);
		}
	}
	
	@Override
	public void onActivityInvisible() {
		Metrics.reportLeaveAction("News");
	}
	
	/**
	 * Unlike the Refresh button, this goes through the auto-refresh check, and it does not touch
	 * the timer.
	 */
	public void requestRefresh() {
		refresh(false);
	}

	private void saveCategoryGroupStatus() {
		String status  = hdlAdapter.getPackedStatus();
		saveCategoryGroupStatus(status);
	}
	
	/**
	 * Static; writes any packed string under the key that loadCategoryGroupStatus reads.
	 */
	public static void saveCategoryGroupStatus(String status) {
			Log.i(me, "Category group status saved as " + status);
			BloombergHelper.getInstance().saveSettings(catStatusKey, status);
	}

	private String loadCategoryGroupStatus() {
		return BloombergHelper.getInstance().getSettings(catStatusKey);
	}
	
	private boolean shouldAutoExpandCats() {
		return !hasUserChangedCatStatus;
	}
	
	private void markUserChangedCatStatus() {
		hasUserChangedCatStatus = true;
	}

	/**
	 * Bound to the Looper of the thread that creates this view. Each message calls
	 * refreshHeadlines, which queues the next one, so the messages form a repeating timer.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			refreshHeadlines();
		}

		/**
		 * Removing pending what 0 first keeps at most one timer message queued, however often this
		 * is called.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	/**
	 * Always targets group 0 and marks it open in the adapter; in portrait the list group is
	 * expanded, and otherwise it is collapsed.
	 */
	private void autoExpandCategory() {
		int catIdx = 0 ;
		if (BloombergHelper.getInstance().isPortraitMode()) {
			hdlAdapter.setGroupStatus(catIdx, true);
			list.expandGroup(catIdx);
		} else {
			hdlAdapter.setGroupStatus(catIdx, true);
			list.collapseGroup(catIdx);
		}
	}
	/**
	 * The views stay in the header while hidden, so enableVideoStrip can show them again.
	 */
	public void disableVideoStrip() {
		if (videoStripTitleBar != null) {
			videoStripTitleBar.setVisibility(View.GONE);
		}
		if (videoStripView != null) {
			videoStripView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The body's visibility follows the local expanded flag, but the forced reload depends on the
	 * helper's stored expanded flag.
	 */
	public void enableVideoStrip() {
		if (videoStripTitleBar != null) {
			videoStripTitleBar.setVisibility(View.VISIBLE);
		}
		if (videoStripView != null) {
			videoStripView.setVisibility(isVideoStripExpanded ? View.VISIBLE : View.GONE);
		}
		if ( BloombergHelper.getInstance().isVideoStripExpanded() ) {
			NewsDataStore.getInstance().forceReloadVideoStripData();
		}
	}
	
}
