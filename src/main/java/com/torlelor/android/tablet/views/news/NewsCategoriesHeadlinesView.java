/*
 * Shows a tablet news screen with six category slots. Each slot gets up to three headlines, and a
 * tap opens the category, the story or the category editor. The constructor inflates the layout,
 * registers a data store listener, starts the body downloader, picks the shown categories, labels
 * the slots and forces a headline refresh. A refresh takes one spinner reference for each shown
 * category and asks the data store for its headlines. The listener's postDownload and failure
 * callbacks release those references and redraw the matching slot through showHeadlinesOfCat.
 * RefreshHandler re-runs refreshHeadlines every five minutes until onDeactivated or shutDown
 * removes its message. shownCategories is shared between listener callbacks and view methods, and
 * most readers hold catLstLock.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.TextViewCache;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;
import com.torlelor.android.tablet.managers.DownloadDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Each child of newsCatsContainer is a ViewGroup whose first child is a
 * NewsCategoryContainerLayout, and slot index i means child i.
 */
public class NewsCategoriesHeadlinesView extends BloombergView
{
	private static final String me = "NewsCategoriesHeadlinesView";

	private Button btnRefresh;
	private View btnEdit;
	private TextView txtTitle;
	private TextView txtLastUpdate;

	/**
	 * Slot count: showCategories writes to children 0 through 5 of newsCatsContainer, so the
	 * layout must have at least this many.
	 */
	public static final int NUMOFCATSPERSCREEN = 6;

	private NewsCustomRelativeLayout newsCatsContainer;

    final NewsCategoriesHeadlinesView thisView = this;

	private NewsDataStoreListener newsDataStoreListener = null;
	public Date lastHeadlinesUpdateDate = null;
	/**
	 * 5 * 60 * 1000 = 300000 ms, used both as the auto refresh period and as the staleness limit
	 * in refreshHeadlines.
	 */
	private long headlinesUpdateInterval = 5 * 60 * 1000;

	
	/**
	 * Codes returned by getDataCallbackType, one per kind of URL.
	 */
	private int DATA_CALLBACK_TYPE_CATS_DOWNLOAD = 0;
	private int DATA_CALLBACK_TYPE_CATS_EDIT = 1;
	private int DATA_CALLBACK_TYPE_HDL_DOWNLOAD = 2;
	private int DATA_CALLBACK_TYPE_HDL_READ = 3;
	private int DATA_CALLBACK_TYPE_BDY_DOWNLOAD = 4;	
	
	/**
	 * Summary length limit passed to setItem for the first headline of a slot.
	 */
	public int MAX_SUM_STRING_LENGTH = 200;	

	
	public NewsCategoryHeadlinesView catHdlsView = null;

	/**
	 * Replaced as a whole by the constructor and by onCategoriesListAvailable, and iterated under
	 * catLstLock by the refresh and redraw loops.
	 */
	List<Category> shownCategories = new ArrayList<Category>();
	private Object catLstLock = new Object();
 
	
	/**
	 * Uri of each category placed in a slot during the last showCategories pass. Only key presence
	 * is checked, and the map is cleared and rebuilt on every pass.
	 */
	private HashMap<String, String> catsOnScreen = new HashMap<String, String>();
	
	NewsCategoryDownloadManager categoryDownloadManager = null;
	
	NewsBodyDownloadManager bodyDownloadManager = null;
	
	private boolean isCategoriesShown ;
	
    private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	/**
	 * Story sid to the headline text views showing it, so a read notification can recolor them.
	 * Cleared whenever the slots are relabeled.
	 */
	private TextViewCache sid2HdlViewMap;
	
	// image client to take care of image displaying
	private NewsImageClient imgClnt;
	
    /**
     * Order matters: bodyDownloadManager is started before setData because setData can reach
     * showHeadlinesOfCat, which may queue body downloads.
     */
    public NewsCategoriesHeadlinesView(Activity context, ViewFlipper flipper, List<Category> initShownCategories)
    {
        super(context, flipper);
        Log.i(me, "creating..." );

        this.context = context;
        this.flipper = flipper;
        
        isCategoriesShown = false;
        
        sid2HdlViewMap = new TextViewCache();
        
		inflateContainerLayout();
		
		catHdlsView = new NewsCategoryHeadlinesView(this.context, flipper);
		
		imgClnt = new NewsImageClient("[newsCatsHdlsVw] ");
		imgClnt.setImageClientListener(new NewsImageClient.ImageClientListener() {
			public void onImageUpdated(String url, ImageView img)
			{
				markScreenDirty();
			}
		});
		
		bodyDownloadManager = new NewsBodyDownloadManager(this.context);		
		bodyDownloadManager.start();
 
		// A null or empty argument falls back to the data store's list.
		if (initShownCategories == null || initShownCategories.size() == 0)
			shownCategories = NewsDataStore.getInstance().getShownCategories();
		else
			shownCategories = initShownCategories;

		setData();

		// start with a last update date far in the past
		lastHeadlinesUpdateDate = new Date(0);		
		// Forced, so headlines are requested at once and the next auto refresh is scheduled a full
		// interval later.
		refreshHeadlines(true);
        Log.i(me, "created");
    }
    
    
    /**
     * Refreshes when forced or when the interval has passed since lastHeadlinesUpdateDate,
     * otherwise schedules the remainder. Example: last update at T and now T+120000 ms leaves
     * 300000 - 120000 = 180000 ms before the next check.
     */
    private void refreshHeadlines(boolean isForced)
    {
    	long now = Calendar.getInstance().getTimeInMillis();    	
    	if (isForced  ||  now > lastHeadlinesUpdateDate.getTime() + headlinesUpdateInterval)
    	{
    		if(isForced){
    			Log.w(me, "forced refresh...");	
    		}else{
    			Log.i(me, "Auto refresh handler kicks in...");
    		}
			int cats = refresh(isForced);    			
			
			// A -1 from refresh stops auto refresh until the next call here. Any other result,
			// including a skipped refresh, keeps the cycle going.
			if (cats != -1)
			{
				mRedrawHandler.sleep(headlinesUpdateInterval);
				Log.i(me, "schedule auto refresh to be " + headlinesUpdateInterval + "ms later");
			}
    	}   
    	else
    	{
			mRedrawHandler.sleep(headlinesUpdateInterval - (now - lastHeadlinesUpdateDate.getTime()));
    	}
    }
 
    
    /**
     * Builds the container view, wires the header buttons and registers the data store listener.
     * It must run before any slot is touched, because newsCatsContainer is looked up here.
     */
    public void inflateContainerLayout()
    {
        container = (ViewGroup)context.getLayoutInflater().inflate(R.layout.news_tablet_cats_hdls, null);

        
        // display category list
        btnEdit = container.findViewById(R.id.btnHeaderRight);
        
        // The highlight background is applied only on API level 11 and above.
        if (Build.VERSION.SDK_INT >= 11)
        	btnEdit.setBackgroundResource(R.drawable.std_highlight);
        
        btnEdit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	Metrics.reportAction("News", "Edit");
                displayCategories();
            }
        });        
        
        // last update time
        txtLastUpdate = (TextView) container.findViewById(R.id.last_update);
        
        // Set the title 
        txtTitle = (TextView)container.findViewById(R.id.headerTitle);
        txtTitle.setText((String) context.getResources().getText(
                R.string.news_headlines));

        // Initialize the refresh button
        btnRefresh = (Button)container.findViewById(R.id.btnHeaderLeft);
        
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	Metrics.reportAction("News", "Refresh");
                refresh(true);
            }
        });
        
        newsCatsContainer = (NewsCustomRelativeLayout)container.findViewById(R.id.newsCatsContainer);
        
        // The listener connects data store events to this view. Only postDownload,
        // onDownloadHeadlinesFailed, onNewsBeingRead and onCategoriesListAvailable have bodies.
        newsDataStoreListener = new NewsDataStoreListener()
        {
        	public void preDownload(String url) {
        	}
            public void postDownload(String url, long date)
            {
            	processPostDownload(url);
            }
            public void onDownloadFailed(String url) 
            {
            }
            public void onDownloadCancelled(String url) {}
            public void postRead(String sid) 
            {
            	processPostRead(sid);
            }

            // Releases one spinner reference for each shown category with this uri, the same count
            // refreshHeadlinesOfShownCats took, so the spinner does not stay on after a failure.
            public void onDownloadHeadlinesFailed(String uri) 
            {
                for (int n = countShownCats(uri); n > 0; n--)
                {
                	setStatusBar(context.getResources().getText(R.string.error_connection).toString());
                	spinnerRelease();
                }
            	
            }
            public void onDownloadHeadlinesCancelled(String uri) {}
    		public void onDownloadHeadlinesSuccess(String uri, long nTS) 
    		{
    		}
    		
            public void onNewsBeingRead(String sid)
            {
            	handleNewsBeingRead(sid);
            }
            // Swaps the list under the lock but does not redraw. The new list is used on the next
            // setData, refresh or repaint.
            public void onCategoriesListAvailable()
            {
            	synchronized(catLstLock)
            	{
	            	shownCategories = NewsDataStore.getInstance().getShownCategories();            	
            	}     
            }
        };
        NewsDataStore.getInstance().registerNewsDataStoreListener(newsDataStoreListener);
        
        // The tag lets code holding only the container view reach this object.
        container.setTag(this);
    }
    
    /**
     * Sets isCategoriesShown even for an empty list, so processPostDownload will not try to
     * relabel later. Slot labeling runs on the UI thread.
     */
    public void showCategories(final List<Category> categoriesToShow)
    {	
    	Log.i(me, "Show categories in selected range.");
    	isCategoriesShown = true;
    	if (categoriesToShow == null || categoriesToShow.size() == 0)
    		return;
    	
        // runOnUiThread runs the runnable at once on the UI thread and posts it otherwise. From
        // another thread, the title lookups made by askForHeadlinesOfShownCats below can see the
        // previous slot labels.
        context.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// Update UI with just headlines that are ready
    			int indexOfCatContainer = 0;
    			
    			sid2HdlViewMap.clear();
    			
    			catsOnScreen.clear();
    			
				for (Category cat : categoriesToShow)
				{
					// Only the first six checked categories get a slot. Unchecked ones are skipped
					// without using a slot.
					if (indexOfCatContainer < NUMOFCATSPERSCREEN)
					{
						if (cat.checked)
						{
							ViewGroup catContainerRelativeLayout = (ViewGroup) newsCatsContainer.getChildAt(indexOfCatContainer);
							NewsCategoryContainerLayout catContainer = (NewsCategoryContainerLayout)catContainerRelativeLayout.getChildAt(0);
							catContainer.initParts();
							
							if (cat != null)
							{
								// The featured style goes only to the first slot, and only when
								// the data store gives this uri id 0. The featured title keeps its
								// case and gets no tap handler.
								if(indexOfCatContainer == 0 && NewsDataStore.getInstance().getCategoryId(NewsDataStore.getInstance().getCategories(),cat.uri) == 0){
									catContainer.setFeatured(true);
									catContainer.catNameTextView.setText(cat.title);
								}else{

									catContainer.setFeatured(false);
									
									// Other titles are upper-cased with Locale.US.
									// getIdxOfCatDisplayed compares titles ignoring case, so slot
									// lookup still matches.
									catContainer.catNameTextView.setText(cat.title.toUpperCase(Locale.US));
									final String catUri = cat.uri;
									catContainer.catNamePanel.setOnClickListener(new View.OnClickListener()
									{
										public void onClick(View v)
										{
											showCatHdlsView(catUri, true);
										}
									});
								}
								
								catsOnScreen.put(cat.uri, "Y");
							}
							
							indexOfCatContainer++;
						}
					}
					else
						break;
				}
				
				// Unfilled slots get a prompt that opens the category editor, and their three
				// headline panels are hidden.
				if (indexOfCatContainer < NUMOFCATSPERSCREEN){
					for(int i=indexOfCatContainer; i< NUMOFCATSPERSCREEN; i++){
						ViewGroup catContainerRelativeLayout = (ViewGroup) newsCatsContainer.getChildAt(i);
						NewsCategoryContainerLayout catContainer = (NewsCategoryContainerLayout)catContainerRelativeLayout.getChildAt(0);
						catContainer.initParts();
						catContainer.catNameTextView.setText("Tap to add news");
						catContainer.catNamePanel.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Metrics.reportAction("News", "Edit");
								displayCategories();
							}
						});
							
						catContainer.hdl_0_panel.setVisibility(View.INVISIBLE);
						catContainer.hdl_1_panel.setVisibility(View.INVISIBLE);
						catContainer.hdl_2_panel.setVisibility(View.INVISIBLE);
					}
				}

				markScreenDirty();
				newsCatsContainer.invalidate();
            }
        });
        
        askForHeadlinesOfShownCats();
    }
    
    /**
     * Requests a redraw with images for every shown category. Categories not on screen are dropped
     * inside showHeadlinesOfCat.
     */
    public void askForHeadlinesOfShownCats()
    {
		synchronized(catLstLock)
		{
			if (shownCategories != null)
			{				
				for (Category cat : shownCategories)
					if (cat != null && cat.uri != null)
					{
						showHeadlinesOfCat(cat.uri, true);
					}
			}
		}    
    }
    
    /**
     * Same as askForHeadlinesOfShownCats but without image requests. Headline rows already showing
     * the same item are left untouched anyway.
     */
    public void onRepaint()
    {    	
		synchronized(catLstLock)
		{
			if (shownCategories != null)
			{
				for (Category cat : shownCategories)
					if (cat != null)
					{
						showHeadlinesOfCat(cat.uri, 	// category uri
											false);		// show image or not
					}
			}
		}
    }

 /**
  * Maps url to its index in the selected list, then to its Category, then to a slot by title. With
  * no category or no slot it returns without taking a spinner reference. Otherwise the reference
  * taken here is released at the end of the UI runnable.
  */
 public void showHeadlinesOfCat(
            final String url, 
            final boolean askImg)
	{
		String s = "showHdlsOfCat(" + url + ", askImg=" + askImg + ") "; 
		final int idx_by_hdl = NewsDataStore.getInstance().getIdxOfCatInSelectedList(url);
		
		final Category cat = NewsDataStore.getInstance().getCatInSelectedListByIdx(idx_by_hdl);
		if (cat == null)
		{
			Log.e(me, "showHdlsOfcat(" + url + "): aborted. Failed to get cat!");
			return;
		}
		
		final int idx = getIdxOfCatDisplayed(cat);
		
		if (idx == -1)
			return;
		spinnerAddRef();
 
			// Read on the calling thread and captured by the runnable, so the UI thread only binds
			// views.
			final ArrayList<NewsListItem> lst = NewsDataStore.getInstance().getHeadlinesOfOneCategory(cat.uri, cat.title);
			context.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	            	// Update UI with just headlines that are ready
	            	ViewGroup catContainerRelativeLayout = (ViewGroup) newsCatsContainer.getChildAt(idx);
					NewsCategoryContainerLayout catContainer = (NewsCategoryContainerLayout)catContainerRelativeLayout.getChildAt(0);
					catContainer.curOrientation = BloombergHelper.getInstance().getScreenOrientation();
						
					// Here the featured style follows the category's position in the selected
					// list, while showCategories also requires slot 0.
					if (idx_by_hdl == 0)
						catContainer.setFeatured(true);
					else
						catContainer.setFeatured(false);
					
					if (lst != null && lst.size() != 0) 
					{
						catContainer.hidePromptIfNeeded();

						// Skipped when the slot already shows this item, so the image and click
						// handler are not rebound on every repaint.
						if(!catContainer.hdl_0.areWeShowingThisNewsHdl(lst.get(0)))	
						{
							// The old image is handed back to the image client before the row is
							// reused.
							imgClnt.handlePrevDisplayImg(catContainer.hdl_0.img);
							catContainer.setItem(catContainer.hdl_0, lst.get(0), MAX_SUM_STRING_LENGTH, true);							
							setTagsAndLsnr(catContainer.hdl_0, lst.get(0), cat.uri, 0);	

							final NewsListItem item = lst.get(0);
							
							if (askImg)
							{
								// A featured slot uses the headline's own imageUrl. A normal slot
								// needs the image from the story body, which may have to be
								// downloaded first.
								if(catContainer.isFeatured()){
									String imgUrl = item.imageUrl;	
									try
									{
										ImageView imgView = catContainer.hdl_0.img;
										setImg(imgView, imgUrl, item);
									}
									catch (Exception e)
									{
										Log.e(me, "" + e.toString());
									}
									catContainer.requestLayout();
								}else{
									final ImageView imgView = catContainer.hdl_0.img;
									final NewsItem newsBody = 
										NewsDataStore.getInstance().getNewsStory(item.sid, false);
		
									if (newsBody != null)
									{
										Log.i(me, "Got light version of news story from Store: sid=" + item.sid);
										try
										{
											setImg(imgView, newsBody.getImage().getUrl(), item);
										}
										catch (Exception e)
										{
											Log.e(me, "setImg excp1: url=" + 
													(newsBody.getImage() != null ? newsBody.getImage().getUrl() : "null") +
													". " + BloombergHelper.fmtExcp(e));
										}
									}
									else
									{
										try
										{
											// A null url binds nothing, so the previous image
											// stays until the download below supplies one.
											setImg(imgView, null, item);
										}
										catch (Exception e)
										{
											Log.e(me, "setImg excp2: " + BloombergHelper.fmtExcp(e));
											e.printStackTrace();
										}
										
										// this body doesn't exist yet. need to download: download news item
										NewsBodyDownloadManager.NewsBodyDownloadTask task =
											new NewsBodyDownloadManager.NewsBodyDownloadTask(
											this, DownloadDataManager.PRIORITY_HIGH, lst.get(0).guid) {
											protected void beforeDownload() {
											}
											
											protected void afterDownload(Object result)
											{
												super.afterDownload(result);
												
												NewsItem bdyItem = (NewsItem)result;
												if (bdyItem != null && bdyItem.getImage() != null)
												{
													final String imgUrl = bdyItem.getImage().getUrl();
													if (imgUrl != null  &&  imgUrl.length() != 0)
														try
														{
															setImg(imgView, imgUrl, item);
														}
														catch (Exception e)
														{
															Log.e(me, "setImg excp2: url=" + imgUrl + ". " + BloombergHelper.fmtExcp(e));
															e.printStackTrace();
														}
												}
											}
										};							
										
										task.hdlItem = lst.get(0);
										bodyDownloadManager.addTask(task);
		
									}
								}
							}				
						}
						
				    	// Cached even when the row was not rebound, because showCategories clears
				    	// the cache on every relabel.
				    	sid2HdlViewMap. cacheTextView(lst.get(0).sid, catContainer.hdl_0.txt);
						
						 
						// A featured slot shows only its first headline, and rows 1 and 2 are
						// filled only for normal slots.
						if (!catContainer.isFeatured()){
							if (lst.size() > 1)
							{
								if(!catContainer.hdl_1.areWeShowingThisNewsHdl(lst.get(1)))	
								{
									catContainer.setNormalItem(catContainer.hdl_1, lst.get(1));
									 
									setTagsAndLsnr(catContainer.hdl_1, lst.get(1), cat.uri, 1);
								}
								
						    	sid2HdlViewMap. cacheTextView(lst.get(1).sid, catContainer.hdl_1.txt);															
							}
	
							if (lst.size() > 2)
							{
								if(!catContainer.hdl_2.areWeShowingThisNewsHdl(lst.get(2)))	
								{
									catContainer.setNormalItem(catContainer.hdl_2, lst.get(2));
									 
									setTagsAndLsnr(catContainer.hdl_2, lst.get(2), cat.uri, 2);	
								}
								
						    	sid2HdlViewMap. cacheTextView(lst.get(2).sid, catContainer.hdl_2.txt);									
							}
						}
						catContainer.invalidate();
						
						// Taken from the first headline's date of the category drawn last, not
						// from the time of the fetch, and it also feeds the staleness check in
						// refreshHeadlines.
						lastHeadlinesUpdateDate = new Date(lst.get(0).date);
						txtLastUpdate.setText(formatLastUpdatePrompt(lastHeadlinesUpdateDate));
					}
					else if (!BloombergManager.getInstance().isConnected())
						catContainer.showPrompt(context.getResources().getString(R.string.unableToLoadHeadlines));
	
					markScreenDirty();
					
            		spinnerRelease();
	            }
        	});	
	}  
	
	/**
	 * Does nothing for a null view or a null or empty url. Otherwise the image client binds the
	 * url to the view.
	 */
	public void setImg (final ImageView view, final String url, final NewsListItem item) throws Exception
	{
		if(view!=null){
			if(url!=null && url.length()>0)
				imgClnt.bindImg(url, view);
		}
	}

    public void onResize()
    {
    	Log.i(me, "onResize call once");
        super.onResize();
		NewsMetrics.reportOrientation("HeadlinesView");
		setData();
    }

    /**
     * Relabels slots first, then refreshes only if the container will not reset this view, then
     * shows the pagination icons.
     */
    public void onActivated(int mode)
    {
		NewsMetrics.reportOrientation("HeadlinesView");
		setData();
		
		NewsContainerView parent = getNewsContainerPanel(context);
		if (parent != null && parent.willHeadlinesViewReset())
		{
			Log.w(me, "Refresh skipped due to RESET flag is set!");
		}
		else		
			refreshHeadlines(false);
		
		super.onActivated(mode);
		
		showPaginationIcons();
    }
    
    public void onDeactivated(int mode) 
    {
    	clearData();
    	// Removes the pending auto refresh, so the cycle resumes only through onActivated's
    	// refreshHeadlines call.
    	mRedrawHandler.removeMessages(0);
    	super.onDeactivated(mode);
    	hidePaginationIcons();
    }
    
    public void showData() 
    {
    }
	
	public void clearData() 
	{
	}
	
	/**
	 * Holding catLstLock while showCategories re-enters it in askForHeadlinesOfShownCats works
	 * because Java monitors are reentrant. An empty list returns before the first-run setting is
	 * saved.
	 */
	public void setData()
	{
		synchronized(catLstLock)
		{
			if(shownCategories == null || shownCategories.size() == 0) return;
				
			showCategories(shownCategories);
		}
		BloombergHelper.getInstance().saveSettings(NewsDataStore.FIRST_RUN, "first");
	}
	
	public void saveCatRange(int startIdx, int endIdx)
	{
		NewsDataStore.getInstance().saveCatRange(startIdx, endIdx);
	}
	
	/**
	 * Redraws the whole list. Unlike setData(), it saves the first-run setting even when the list
	 * is empty.
	 */
	public void setData(final int startIdx, final int endIdx)
	{
		synchronized(catLstLock)
		{
			showCategories(shownCategories);		
		}
		BloombergHelper.getInstance().saveSettings(NewsDataStore.FIRST_RUN, "first");
	}
	
	/**
	 * Handles three cases. A category list URL relabels the slots. A headline URL for a category
	 * not in a slot only releases its spinner references. Anything else releases one reference,
	 * clears the status bar and redraws that category's slot with images.
	 */
	public synchronized void processPostDownload(final String url)
	{
		if (ProxyManager.isNewsCategoryListUrl(url))
		{
			showCategories(NewsDataStore.getInstance().getShownCategories());
		}
		else if (catsOnScreen.size() != 0 && catsOnScreen.get(url) == null)
		{
			// not a category shown on screen: still release the reference that
			// refreshHeadlinesOfShownCats took for it
			for (int n = countShownCats(url); n > 0; n--)
				spinnerRelease();
		}
		else
		{
	        spinnerRelease();
	        // Keeps a connection error message visible instead of clearing it.
	        if (!BloombergHelper.getInstance().getTextOfStatusBar().equals(context.getResources().getText(R.string.error_connection).toString()))
	        	setStatusBar("");	        
			
	        if (!isCategoriesShown)
	        	showCategories(NewsDataStore.getInstance().getShownCategories());
	        showHeadlinesOfCat(url, true);
		}	
	}
	
	public void processPostRead(final String sid)
	{
	}
	
	/*
	 * Returns
	 * 		true: if <b>sid</b> has a cached headline view. 
	 * */
	private boolean handleNewsBeingRead(final String sid) 
	{
		final String me2 = "hndlNewsBngRead(" + sid + ") ";
		
		if (!sid2HdlViewMap.doesTextViewExist(sid))
		{
			Log.i(me, me2 + "ignored. Sid doesn't match.");
			return false;
		}
		
		Log.i(me, me2 + "sid matched. Change txt color");
		
		context.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	final ArrayList<TextView> vws = sid2HdlViewMap.getCachedTextViews(sid);
            	if (vws != null)
            	{
					for (TextView v : vws)
						BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(v, true);
					
					vws.clear();
            	}
            }
        });
		
		return true;
	}
	
	public boolean isHdlVisible(String sid)
	{
		return sid2HdlViewMap.doesTextViewExist(sid);
	}
	
	/**
	 * Checks run in this order, so a URL matching several patterns gets the earliest code.
	 * Anything unmatched counts as a read.
	 */
	public int getDataCallbackType(String url)
	{
		if (ProxyManager.isNewsCategoryListUrl(url))
			return DATA_CALLBACK_TYPE_CATS_DOWNLOAD;
		else if (url.contains(NewsHeadlineDownloadManager.getInstance().getStartUrl()))
			return DATA_CALLBACK_TYPE_HDL_DOWNLOAD;
		else if (url.contains(ProxyManager.getInstance().getBdyStartUrl()))
			return DATA_CALLBACK_TYPE_BDY_DOWNLOAD;
		else if (url.contains("Category Edit"))
			return DATA_CALLBACK_TYPE_CATS_EDIT;
		else
			return DATA_CALLBACK_TYPE_HDL_READ;
	}
	
	/**
	 * The category is looked up by uri in the selected list. An unknown uri is logged and nothing
	 * opens.
	 */
	public void showCatHdlsView(final String uri, final boolean fromDB)
	{
		// get current category
		final int idx = NewsDataStore.getInstance().getIdxOfCatInSelectedList(uri);
		final Category cat = NewsDataStore.getInstance().getCatInSelectedListByIdx(idx);

		Metrics.reportAction("News","Category");		
		if (cat == null)
		{
			Log.e(me, "showCatHdlsView: aborted. No category matches this uri: " + uri);
			return;
		}
		
		NewsMetrics.reportCategoryOpened(cat.title);
		catHdlsView.setCat(cat);
		show(catHdlsView.getView());
	}

	/**
	 * Tags the row with its item. The listener opens the details view at row hdlIdx (0 to 2) of
	 * catUri, and only when the tag is a NewsListItem.
	 */
	private void setTagsAndLsnr(View view, NewsListItem _item, final String catUri, final int hdlIdx) 
	{
		view.setTag(_item);
		view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	Metrics.reportAction("News","ReadNews");
            	
            	Object tag = view.getTag();
            	if (tag instanceof NewsListItem)
            	{
            		// Clicked on news story view
                    NewsDetailsView newsDtlVw = getNewsContainerPanel(context).getNewsDetailView();
                    newsDtlVw.showTopNews(catUri, hdlIdx);
                    show(newsDtlVw.getView());
            	}
            }
        });		
	}

	/**
	 * Returns the first slot whose label equals the title ignoring case, or -1. Example: title
	 * "Markets" matches the label "MARKETS". The scan stops early at a slot with no container or
	 * label.
	 */
	public int getIdxOfCatDisplayed(Category cat)
	{
		int idx = -1;
		String catText = "";
		for (int index = 0; index < newsCatsContainer.getChildCount(); index++){
			NewsCategoryContainerLayout catContainer = (NewsCategoryContainerLayout)((ViewGroup) newsCatsContainer.getChildAt(index)).getChildAt(0); 
			if(catContainer!=null && catContainer.catNameTextView!=null){
				catText = (String)catContainer.catNameTextView.getText();
				if(cat.title.equalsIgnoreCase(catText)){
					idx = index;
					break;
				}
			}else{
				break;
			}
		}
		return idx;
	}


	/**
	 * A new edit view is built and loaded on each call.
	 */
	public void displayCategories() 
	{
		NewsCategoryEditView vw = new NewsCategoryEditView(context, flipper);
		vw.loadCategories();
		show(vw.getView());
	}	
	  
    /**
     * Forced calls always return 0 and fetch. Otherwise shouldAutoRefresh decides, and only 0
     * starts a fetch.
     */
    private int refresh(boolean bForce)
	{
		int rtn = bForce ? 0 : BloombergHelper.shouldAutoRefresh(me, this);
		if (rtn == 0)
		{
			refreshHeadlinesOfShownCats();
		}		
		
		return rtn;
	}
    
	/**
	 * How many shown categories have this uri: refreshHeadlinesOfShownCats takes one spinner
	 * reference for each of them.
	 */
	private int countShownCats(String uri)
	{
		int n = 0;
		synchronized(catLstLock)
		{
			if (shownCategories != null)
				for (Category cat : shownCategories)
					if (cat != null && BloombergHelper.getInstance().isURIsEqual(cat.uri, uri))
						n++;
		}
		return n;
	}

	/**
	 * Takes exactly one spinner reference per non-null shown category before asking for its
	 * headlines. The callbacks above must give back the same number.
	 */
	private void refreshHeadlinesOfShownCats()
	{
		setStatusBar((String) context.getResources().getText(R.string.downloading));
		
		synchronized(catLstLock)
		{
			if (shownCategories != null)
			{
				for (Category cat : shownCategories)
				{
					if (cat != null)
					{
						spinnerAddRef();
						
						// refresh this cat
						NewsDataStore.getInstance().getHeadlinesOfOneCatByDataManager(cat, false);						
					}
				}
			}
		}    		
	}
	
	/**
	 * Ceiling division: 12 categories need 2 screens, 13 need 3, and 0 need 0.
	 */
	public int getNumOfScreensForSelectedCats(int totalSelCats)
	{
		int totalNeeded = 0;
		if (totalSelCats % NUMOFCATSPERSCREEN == 0)
		{
			totalNeeded = totalSelCats / NUMOFCATSPERSCREEN;
		}
		else
		{
			totalNeeded = (totalSelCats / NUMOFCATSPERSCREEN) + 1;
		}
		return totalNeeded;
	}
	
	
	/**
	 * Finds the banner child tagged "paginationTable". Returns null when there is no banner, it is
	 * empty, or no child has that tag.
	 */
	public TableLayout getPaginationTableFromBannerLayout()
	{
		RelativeLayout banner = (RelativeLayout)(context.findViewById(R.id.banner));
		if (banner == null || banner.getChildCount() == 0)
			return null;
		else
		{
			TableLayout paginationTable = null;
			
			for (int i=0; i<banner.getChildCount(); i++)
			{
				View v = banner.getChildAt(i);
				if (v != null  &&  v.getTag() != null  &&  v.getTag().equals("paginationTable"))
				{
					paginationTable = (TableLayout)v;
					break;
				}
			}
			
			return paginationTable;
		}
	}
	
	/**
	 * banner is non-null whenever a table was found, because the lookup returns null without a
	 * banner.
	 */
	public void showPaginationIcons()
	{
		RelativeLayout banner = (RelativeLayout)(context.findViewById(R.id.banner));
		TableLayout paginationTable = getPaginationTableFromBannerLayout();
		if (paginationTable != null)
		{
			paginationTable.setVisibility(View.VISIBLE);
			banner.invalidate();
		}
	}
	
    public void hidePaginationIcons()
    {
		RelativeLayout banner = (RelativeLayout)(context.findViewById(R.id.banner));
		TableLayout paginationTable = getPaginationTableFromBannerLayout();
		if (paginationTable != null)
		{
			paginationTable.setVisibility(View.INVISIBLE);
			banner.invalidate();
		}
    }
    
    /**
     * Returns the index of the first category whose uri matches ignoring case, or -1.
     */
    public int getCategoryId(List<Category> categoriesList, String uri){
		int catId = -1;
			for(int i=0; i<categoriesList.size(); i++){
				Category cat = categoriesList.get(i);
				if(cat.uri.equalsIgnoreCase(uri)){
					catId = i;
					break;
				}
			}
		return catId;
    }

	public void back() {
		// We handle it by sending back to the container view
        NewsContainerView parent = getNewsContainerPanel(context);
        parent.back();
	}
	
	/**
	 * Unregisters the listener so data store callbacks stop reaching this view, stops both
	 * download managers, then drops any pending auto refresh.
	 */
	public void shutDown()
	{
		super.shutDown();
		
		Log.i(me, "shutting down...");
		
		if (imgClnt != null)
		{
			imgClnt.shutdown();
			imgClnt.clean();
		}
		
		NewsDataStore.getInstance().unregisterNewsDataStoreListener(newsDataStoreListener);
		
		if (catHdlsView != null)
			catHdlsView.shutDown();
		
		if (sid2HdlViewMap != null)
			sid2HdlViewMap.clear();
		
		if (shownCategories != null)
			shownCategories.clear();
		
		if (categoryDownloadManager != null)
		{
			categoryDownloadManager.shutdown();
			categoryDownloadManager.cancelAllTasks();
		}
		
		if (bodyDownloadManager != null)
		{
			bodyDownloadManager.shutdown();
			bodyDownloadManager.cancelAllTasks();
		}
		
		if (mRedrawHandler != null)
			mRedrawHandler.removeMessages(0);
	}
	
	private void markScreenDirty()
	{
		newsCatsContainer.markLayoutDirty(true);
	}

    private NewsContainerView getNewsContainerPanel(Activity context)
	{
		return ((Main) context).getNewsContainerPanel();
	}
    
   /**
    * Created at field initialization, so it uses the Looper of the thread that constructs the
    * view. Message 0 is the only one used.
    */
   class RefreshHandler extends Handler
    {
	   @Override
	   public void handleMessage(Message msg)
	   {
		   refreshHeadlines(false);
	   }
	   /**
	    * Removes any pending message before posting, so at most one auto refresh is queued at a
	    * time.
	    */
	   public void sleep(long delayMillis)
       {
          this.removeMessages(0);
          sendMessageDelayed(obtainMessage(0), delayMillis);
       }
    }
}
