/*
 * Shows a news story screen. In the split layout, a story pane sits beside an expandable list of
 * headline categories, and header arrows, pane swipes and headline clicks move between stories. A
 * flipper path instead keeps one page per guid and loads stories on a background thread.
 * Navigation updates the adapter's current story first, then the arrow tints and the "x of y"
 * header, then asks the pane to show the story and requests ads. A reference-counted update lock
 * with a 20-second timeout refuses a new move while a story load is pending, and pane or thread
 * callbacks release it. Data store callbacks mark headlines read and redraw newly downloaded
 * categories, and a capped, most-recent-first list of read sids is persisted as a pipe-separated
 * string.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.common.CustomButton;
import com.torlelor.android.tablet.common.GroupItemListener;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.entities.NewsStatus;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Extends the app's base view and receives ad view events; the container it inflates is tagged
 * with this object so the container can lead back to it.
 */
public class NewsDetailsView
    extends BloombergView
    implements AdMarvelView.AdMarvelViewListener
{
// members
    private ArrayList<String> listItems = new ArrayList<String>();  // a list of all headline guids, formmated string
    /**
     * Cache parallel to listItems, one slot per flipper page; setData fills it with nulls and
     * showData stores each fetched story, so a page seen again reuses its story instead of
     * fetching.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
    private ViewFlipper flipperPanel;
    /**
     * Shared index into listItems, newsItems and the flipper children, -1 until setData finds a
     * guid; canFlipLeft and canFlipRight move it before the flipper is told, so it always names
     * the target page.
     */
    public int currentIndex = -1;
    private GestureDetector gestureDetector;
    private Animation slideLeftInTmp;
    private Animation slideLeftOutTmp;
    private Animation slideRightInTmp;
    private Animation slideRightOutTmp;
    /**
     * Set when a fling animation starts and cleared by the delayed task in OnEndAnimation; the
     * Send button returns early while it is set, and page touch listeners read it.
     */
    boolean isFlipping = false;
    private DateFormat localDateFormat;
    /**
     * Chooses between the story-pane path and the flipper path in the constructor, the Send
     * button, onArrowUpDown and showData.
     */
    private boolean isTablet = true;
    /**
     * Set once in the constructor; picks the larger layout resource and, in portrait, keeps the
     * title, divider and other-articles label visible.
     */
    private boolean isBigTab = false;
    /**
     * Story last shown: showData sets it on the flipper path, the Send button takes it from the
     * pane; getNewsItem and the email text read it.
     */
    private NewsItem item;
    private String categoryName;
    /**
     * Category uri from setData; part of its change test, and its file name is the ad target in
     * showData.
     */
    private String uri;
    private AdMarvelView newsAd;
    /**
     * Used only in setData's change test.
     */
    private boolean isCompanyNews;
    /**
     * Values are read times in milliseconds as strings; kept in step with readList so each sid is
     * recorded once.
     */
    private Hashtable<String,String> hdlReadHt = new Hashtable<String, String>();    // how we know if a news headline is read or not
    /**
     * Together with hdlReadHt it is capped at maxRedRecords by updateReadStatus and written out
     * through generateReadRecordStringInOrder.
     */
    private ArrayList<NewsStatus> readList = new ArrayList<NewsStatus>();       // order, most recent first.

// for news read status record
    public static int maxRedRecords = 100;
    /**
     * Settings key written by showPreNxtStory with the value "yes|" followed by the category name.
     */
    private static String NEWS_HDL_DIRTY = "NEWS_HDL_DIRTY";


// for tablet version UI
    private NewsStoryPane storyPane = null;
    /**
     * Receives the pane's download events; each end state (cancelled, failed, done) releases the
     * update lock that the navigation took.
     */
    private NewsStoryPaneListener storyPaneListener = null;

    private TextView title = null;
    private View divider = null;
    private TextView otherArticles = null;
    /**
     * Groups are categories and children are headlines or button rows, all supplied by adpt.
     */
    private ExpandableListView list = null;
    private GroupItemListener itemListener = null;
    /**
     * Holds the current category, current story, group expand status and load state; the arrows,
     * header title and list redraws all query it.
     */
    private NewsHeadlinesAdapter adpt = null;

    /**
     * Header text that shows "x of y" for the current story, or the news label when the adapter's
     * page number gives no valid pair.
     */
    private TextView hdrTitle = null;
    /**
     * Last state pushed to each arrow; enableUpButton and enableDownButton repaint only when a new
     * state differs from these.
     */
    private boolean isUpBtnEnabled = true;
    private boolean isDnBtnEnabled = true;
    CustomButton btnPageUp = null;
    CustomButton btnPageDown = null;
    /**
     * Page that was showing just before a fling starts; assigned in onFling.
     */
    View currentView = null;


// for multi-thread control
// a lock to synchronize story updates between the UI and background threads
    private Object lockUpdt = new Object();
    /**
     * acquireUpdtLock sets it to 1, addRefUpdtLock adds one per extra asynchronous holder,
     * releaseUpdtLock takes one away but never goes below 0.
     */
    private int updtRefCnt = 0; // value greater than 0 means someone holds the lock;
    /**
     * Milliseconds when the lock was last granted; reset to 0 when the count reaches 0 and
     * compared with maxLockHoldingTime to take over a stuck lock.
     */
    private long updtLockTs = 0; // timestamp

// for message in title bar
	private final String loadMore; // "Load More"
	/**
	 * One character per group, '1' for expanded; saveCatStatus fills it from the adapter,
	 * resetCatStatus empties it, applyCatStatus replays it in landscape.
	 */
	private String curStatus;		// packed expand status of the categories
	private final String loading;  // "Loading"


// consts
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    
    // touch states
	private static final int TOUCH_MODE_INITIAL_STATE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_HSCROLL = 0x40;
	private static final int TOUCH_MODE_VSCROLL = 0x20;

	private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
	

    private static final String catStatusKey = "NewsHdlGrpStatus";
    private static final String me = "NewsDtlVw";

// UI updates
    private static final int tintDisabled = Color.parseColor( "#80000000" );        // transparent-black
    /**
     * Zero alpha, so under SRC_ATOP the enabled button's background is left unchanged.
     */
    private static final int tintEnabled = Color.parseColor( "#00000000" );         // transparent

// For updtLock timeout
    private final static long maxLockHoldingTime = 1000 * 20;


// ctor
    public NewsDetailsView(Activity context, ViewFlipper flipper)
    {
        super( context, flipper );
		Log.i(me, "Being created");
		// loadCatStatus yields an empty string, so landscape starts with no saved expand state to
		// replay.
		curStatus = loadCatStatus();
		// Kept as strings because onNewsHeadlineClicked compares a clicked button row's label with
		// them to tell Load More from Loading.
		loadMore = context.getResources().getString( R.string.load_more );
		loading = context.getResources().getString( R.string.loadingDots );

        // Decided before inflating, since the larger and smaller tablets use different layout
        // resources.
        isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
        this.context = context;

       // layout depends on the device size
       container = (ViewGroup) this.context.getLayoutInflater().inflate(isBigTab ? R.layout.news_detail_pad_10 : R.layout.news_detail_pad_7, null );

        RelativeLayout hdr = (RelativeLayout) container.findViewById( R.id.headerNewsDetail );
        BloombergHelper.getInstance().dpiScaleStdHeader( hdr );

        hdrTitle = (TextView) hdr.findViewById( R.id.headerTitle );

        // Feeds MyGestureDetector, which scrolls the current flipper page and flips pages on fast
        // horizontal swipes.
        gestureDetector = new GestureDetector( new MyGestureDetector() );
        if( !isTablet )
        {
            // Flipper path: setData later adds one child per headline guid.
            flipperPanel = (ViewFlipper) container.findViewById( R.id.flipperPanel );
        }
        else
        {
            // The story pane needs this frame; if the layout has none, neither the pane nor its
            // listener is created.
            ViewGroup frame = (ViewGroup) container.findViewById( R.id.frame );
            if ( frame != null ) 
            {                
                frame.setBackgroundColor( context.getResources().getColor(R.color.black) );
                storyPane = new NewsStoryPane(context, flipper);
                // Cleared before being added, so the pane stays empty until a news list is given
                // to it.
                storyPane.clearPane();
                frame.addView( storyPane.getView() );

                storyPaneListener = new NewsStoryPaneListener() {
                    String me = "NewsStryPnLstnr ";

                    public void onNewsHeadlineClicked( NewsListItem item )  // tell me which story (in current category) is being shown
                    {
                        // Syncs the adapter's current story first, so the arrow state and "x of y"
                        // title computed next describe the story the pane is showing.
                        adpt.setCurStoryInCurCategory( item );
                        updateUpDnButtonUIState();
                        updateTitle();
                        storyPane.showThisStoryInList( item.guid );

                        displayMainAdsIfNeeded();
                    }

                    public void onDownloadStoryCancelled( String guid )
                    {
                        releaseUpdtLock( me + "cancelled" );
                        setStatusBar( "" );                   
                    }

                    public void onDownloadStoryFailed( String guid )
                    {
                        releaseUpdtLock( me + "failed" );
                        setStatusBar( context.getResources().getString(R.string.error_connection) );                   
                    }

                    public void postDownloadStory( String guid, long date)
                    {
                        Log.i(NewsDetailsView.me, "StoryPaneListener.postDownloadStory(" + guid + ") called" );
                        // The lock is released before the story is marked read; the status bar
                        // then shows the story's own date as passed by the pane.
                        releaseUpdtLock( me + "done" );
                        setStatusBar( new Date(date) );

                        // the story has been downloaded, so mark it as read
                        String sid = BloombergHelper.getSidFromGuid( guid );
                        // Marks the story read in the data store through its sid, which is derived
                        // from the guid.
                        NewsDataStore.getInstance().markNewsRead( sid );
                    }

                    public void preDownloadStory( String guid )
                    {
                        // Hides the single-story ad while the next story is downloading.
                        clearAd();
                        setStatusBar( context.getResources().getString(R.string.downloading) );                        
                    }
                };
                storyPane.registerNewsStoryPaneListener( storyPaneListener );
            }

            divider = (View) container.findViewById( R.id.divider );
            if( divider != null )
                divider.setBackgroundColor( context.getResources().getColor(R.color.mediumgray) );

            title = (TextView) container.findViewById( R.id.title2 );

            otherArticles = (TextView) container.findViewById( R.id.other_article );

            list = (ExpandableListView) container.findViewById( R.id.list );

            // Routes adapter events back here: row clicks go to onNewsHeadlineClicked, group
            // expand and collapse update status and metrics, reuse and bind need no work.
            itemListener = new GroupItemListener()
            {
                public void onItemClicked( View view )
                {
                    onNewsHeadlineClicked( view );
                }

                public void onChildViewReused( View view )
                {
                }

                public void onChildViewBound( View view, Object object )
                {
                }

                public void onGroupCollapsed( int position )
                {
                    onCategoryCollapsed( position );
                }

                public void onGroupExpanded( int position )
                {
                    onCategoryExpanded( position );
                }
            };

            // Two events matter here: a story being read updates the adapter's row, and a finished
            // download may refresh the headline list; the rest only log.
            storeListener = new NewsDataStoreListener()
            {
                public void onCategoriesListAvailable()
                {
                }

                // don't care
                public void onDownloadHeadlinesCancelled( String catUri ) 
                {
                    Log.i(me, "storeListener, onDownloadHeadlineCanceled, called once");
                }
                public void onDownloadHeadlinesFailed( String catUri ) 
                {
                    Log.i(me, "storeListener, onDownloadHeadlinesFailed, called once");
                }
                public void onDownloadHeadlinesSuccess( String catUri, long TS) 
                {
                    Log.i(me, "storeListener, onDownloadHeadlinesSuccess, called once");
                }

                public void postRead( String sid)
                {
                    Log.i(me, "storeListener, postRead, called once");
                }

                public void onNewsBeingRead( String sid )
                {
                    Log.i(me, "storeListener, onNewsBeingRead(" + sid + "), called once");
                    // Lets the adapter repaint the matching headline as read.
                    adpt.onNewsStoryRead( sid );
                }


                public void onDownloadCancelled( String uri )
                {
                }

                public void onDownloadFailed( String uri )
                {
                }

                public void postDownload( final String uri, long timestamp )
                {
                    // Any finished download whose uri contains "xml" triggers a check of the
                    // downloaded category's uri, on the UI thread.
                    if( uri.contains("xml") )
                        context.runOnUiThread( new Runnable() { public void run() { onCategoryDownloaded( uri ); } } );
                }

                public void preDownload( String uri )
                {
                }
            };

            // The adapter receives the same label strings that onNewsHeadlineClicked compares
            // against, so its button rows can be recognised on click.
            adpt = new NewsHeadlinesAdapter( context );
            adpt.registerGroupItemListener( itemListener );
            adpt.setLoadMoreBtnLable( loadMore );
            adpt.setLoadingBtnLable( loading );

            list.setAdapter( adpt );

            // Registered only after adpt exists, since onNewsBeingRead dereferences adpt.
            NewsDataStore.getInstance().registerNewsDataStoreListener( storeListener );

            // Applies the current orientation's visibility rules before the view is first shown.
            showHideViewsBasedOnOrientation();
        }


        // Locale-aware date format used for the status bar on the flipper path.
        localDateFormat = android.text.format.DateFormat.getDateFormat( context );

        btnPageDown = (CustomButton) container.findViewById( R.id.btnHeaderNewsDetailsViewPageDown );
        // Shared by the arrow button and its wider touch area, so either one moves to the next
        // story.
        final View.OnClickListener downListener = new View.OnClickListener()
        {
            public void onClick( View v )
            {
                NewsMetrics.reportNewsStoryViewAction( "NextStory" );
                onArrowUpDown( false );
            }
        };

        btnPageDown.setOnClickListener( downListener );


        // Optional wider hit area around the down arrow: its clicks act as the button, and its
        // touch listener mirrors press and release onto the button's look.
        View btnDownArea = container.findViewById( R.id.btnDownArea );
        if( btnDownArea != null ) {
            btnDownArea.setOnClickListener( downListener );
            btnDownArea.setOnTouchListener( new View.OnTouchListener()
                                            {
                                                public boolean onTouch( View v, MotionEvent evnt) {

                                                    // Move events are ignored, so dragging within the
                                                    // area does not toggle the forced pressed look.
                                                    if( ifActionAffectsState( evnt ) )
                                                    {
                                                        if( isPressAction( evnt ) )
                                                        {
                                                                    btnPageDown.forceButtonPressed(true);
                                                        }
                                                        else if( isDepressAction( evnt ) ) {
                                                                    btnPageDown.forceButtonPressed(false);
                                                        }

                                                    }

                                                    // Returning false leaves the event unconsumed, so
                                                    // the area's click listener still fires.
                                                    return false;
                                                }
                                            }
            );
        }
        
        
        
        // Same arrangement as the down arrow, moving to the previous story.
        btnPageUp = (CustomButton) container.findViewById( R.id.btnHeaderNewsDetailsViewPageUp );
        final View.OnClickListener upListener = new View.OnClickListener()
        {
            public void onClick( View v )
            {
                NewsMetrics.reportNewsStoryViewAction( "PrevStory" );
                onArrowUpDown( true );
            }
        };
        btnPageUp.setOnClickListener( upListener );

        View btnUpArea = container.findViewById( R.id.btnUpArea );
        if( btnUpArea != null ) {
            btnUpArea.setOnClickListener( upListener );
            btnUpArea.setOnTouchListener( new View.OnTouchListener()
                                            {
                                                public boolean onTouch( View v, MotionEvent evnt) {

                                                    if( ifActionAffectsState( evnt ) )
                                                    {
                                                        if( isPressAction( evnt ) )
                                                        {
                                                                    btnPageUp.forceButtonPressed(true);
                                                        }
                                                        else if( isDepressAction( evnt ) ) {
                                                                    btnPageUp.forceButtonPressed(false);
                                                        }

                                                    }

                                                    return false;
                                                }
                                            }
            );
        }
        final View btnSize = container.findViewById( R.id.btnHeaderNewsDetailsViewFontSize );

        // add a highlight backgroutnd if API is 3.0 or up
        if ( Build.VERSION.SDK_INT >= 11 ){
           btnSize.setBackgroundResource(R.drawable.std_highlight);
        }

        btnSize.setOnClickListener(new View.OnClickListener()
        {
            public void onClick( View v )
            {
                showPopup( btnSize );
            }
        });
        
        final View btnSend = container.findViewById( R.id.btnHeaderNewsDetailsViewRight );
        // add a highlight backgroutnd if API is 3.0 or up
        if ( Build.VERSION.SDK_INT >= 11 ){
           btnSend.setBackgroundResource(R.drawable.std_highlight);
        } 

        btnSend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // In the split layout the current story is taken from the pane; nothing is sent
                // while no story is known or a flip is animating.
                if( isTablet ) {
                    item = storyPane.getItem();
                }
                if ((item == null) || isFlipping) {
                    return;
                }
                
                NewsMetrics.reportNewsStoryViewAction( "Send" );

                // Subject is a prefix plus the filtered title; the body is an intro line, a blank
                // line, the filtered description and a closing string.
                String subject = (String) context.getResources().getText(R.string.bn) + " " + BloombergHelper.getInstance().filterText(item.title);
                String content = (String) context.getResources().getText(R.string.bloomberg_news_sent_from) + "\n\n" +
                        BloombergHelper.getInstance().filterText(item.description) +
                        (String) context.getResources().getText(R.string.find_out_more);
                BloombergHelper.getInstance().sendEmail( null, subject, content );
            }
        });

        if( !isTablet )
        {
            TextView txtTitle = (TextView) container.findViewById( R.id.headerNewsDetailsViewTitle );
            txtTitle.setText( (String) context.getResources().getText(R.string.news));
        }
        // Only the incoming animations get OnEndAnimation, so showData runs once per flip, after
        // the new page has slid in.
        slideLeftInTmp = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        slideLeftInTmp.setAnimationListener(new OnEndAnimation());
        slideLeftOutTmp = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);

        slideRightInTmp = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        slideRightInTmp.setAnimationListener(new OnEndAnimation());
        slideRightOutTmp = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);

        container.setTag( this ); // lets the container identify its view

        NewsDataStore.getInstance().registerListener( this );
    }

    // determine if a click is affecting the state(not action ) of a button
    private boolean ifActionAffectsState( MotionEvent evnt )
    {
            // True for down, up and cancel, the events that change whether the arrow should look
            // pressed.
            return isPressAction( evnt ) || isDepressAction( evnt );
    }

    private boolean isPressAction( MotionEvent evnt )
    {
            return evnt.getAction() == MotionEvent.ACTION_DOWN;

    }

    private boolean isDepressAction( MotionEvent evnt )
    {
            // Cancel counts as release, so the arrow's pressed look is reset when the gesture is
            // cancelled.
            int action = evnt.getAction();
            return( action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP );
    }


    /**
     * Returns the story last set by showData or the Send button; null before either has run.
     */
    public NewsItem getNewsItem(){
        return item;
    }

// called when font size button is clicked
    private void showPopup(View anchor) {
        // Popup with a small and a large button that step the story pane's font size; it stays
        // open across taps until a touch lands outside it.
        final PopupWindow popup = new PopupWindow( anchor.getContext() );
        LayoutInflater inf = context.getLayoutInflater();
        View layout = inf.inflate(R.layout.font_size, null);

        View btnSmall = layout.findViewById(R.id.btnFontSizeSmall);
        btnSmall.setOnClickListener(new View.OnClickListener()
        {
            public void onClick( View v) {
                storyPane.decreaseFontSize();
            }
        });

        View btnLarge = layout.findViewById(R.id.btnFontSizeLarge);
        btnLarge.setOnClickListener(new View.OnClickListener()
        {
            public void onClick( View v) {
                storyPane.increaseFontSize();
            }
        });

        // close the popup when touched outside
        popup.setTouchInterceptor( new View.OnTouchListener()
        {
            public boolean onTouch( View v, MotionEvent event )
            {
                if ( event.getAction() == MotionEvent.ACTION_OUTSIDE )
                {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        // A background drawable is set because the popup's outside-touch dismissal only works when
        // it has one.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives input while it is shown.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setContentView(layout);
        popup.showAsDropDown(anchor);
    }

    /**
     * Moves one story up or down, but only when the update lock is granted; a denied lock means a
     * previous move is still loading, and the press is dropped. In the split layout the adapter
     * moves first, then arrows and title update and the pane is asked for the new story. If the
     * pane reports that it did not start, the lock is released here; otherwise the pane listener
     * releases it when the download ends. At either end of the list the lock is released and
     * nothing else happens.
     */
    public void onArrowUpDown( boolean up)
    {
	    if( acquireUpdtLock( "arrowUpDn" ) )
            {	
                if( isTablet )
                {
                    if( up && adpt.hasPrevStory() )
                    {
                        adpt.goToAnotherStory( -1 ); // move up a story beyond group border, upwards
                        updateUpDnButtonUIState();
                        updateTitle();
                        if( !storyPane.showPrevStoryInList() ) {
                            releaseUpdtLock( "arrowUpDn" );
                        } else {
                            displayMainAdsIfNeeded();
                        }
                    }
                    else if( !up && adpt.hasNextStory() )
                    {
                        adpt.goToAnotherStory( 1 ); // move down a story beyond group border, downwards
                        updateUpDnButtonUIState();
                        updateTitle();
                        if( !storyPane.showNextStoryInList() ) {
                            releaseUpdtLock( "arrowUpDn" );
                        } else {
                            displayMainAdsIfNeeded();
                        }
                    }
                    else
                    {
                        releaseUpdtLock( "arrowUpDn" );
                        // do nothing 
                    }
                }
                else
                {
                // Flipper path: the bounds keep currentIndex within 0 and size-1; for example,
                // with 5 items at index 4 a down press falls to the else branch and only releases
                // the lock.
                if( !up && currentIndex < (newsItems.size() - 1) )
                {
                    currentIndex++;
                    // The lock held here passes into showData, whose thread releases it.
                    showPreNxtStory();
                    updateTitle();
                }
                else if( up && currentIndex > 0 )
                {
                    currentIndex--;
                    showPreNxtStory();
                    updateTitle();
                }
                else
                    releaseUpdtLock( "arrowUpDn" );

                }

            }
    }    

    /**
     * Flips to currentIndex, shows its story from cache or a fetch, records its guid as read, and
     * stores the category name under the dirty key in settings.
     */
    public void showPreNxtStory()
    {
        flipperPanel.setDisplayedChild( currentIndex );
        showData();
        updateReadStatus( listItems.get( currentIndex ) );
        BloombergHelper.getInstance().saveSettings( NEWS_HDL_DIRTY, "yes|" + categoryName );
    }

    /**
     * Puts the story's sid at the front of the read records with the current time, unless it is
     * already recorded, then sorts and hands the whole record string to the database manager. With
     * 100 sids already stored, a new sid first evicts the last readList entry and its table key. A
     * sid already present keeps its first read time.
     */
    public void updateReadStatus( String itemGuid )
    {

        // Both collections are recreated if null, so the method works even before
        // getNewsReadStatus has run.
        if( hdlReadHt == null )
            hdlReadHt = new Hashtable<String, String>();
        if( readList == null )
            readList = new ArrayList<NewsStatus>();

        Date date = new Date();
        String itemSid = BloombergHelper.getSidFromGuid( itemGuid );

        // The empty case performs the same insert without the capacity check.
        if( hdlReadHt.size() == 0 )
        {
            NewsStatus st = new NewsStatus( itemSid, 1, date.getTime() );
            hdlReadHt.put( itemSid, date.getTime() + "" );
            readList.add( 0, st );
        }
        else if( !hdlReadHt.containsKey( itemSid ) )
        {
            int size = hdlReadHt.size();
            if( size >= maxRedRecords ){
                  NewsStatus sta = readList.get( size - 1 );
                  readList.remove( size - 1 );
                  hdlReadHt.remove( sta.sid );
            }
            NewsStatus st = new NewsStatus( itemSid, 1, date.getTime() );
            hdlReadHt.put( itemSid, date.getTime() + "" );
            readList.add( 0, st );
        }

        // NewsStatus.sort fixes the order, and the record string below is written in that order.
        NewsStatus.sort( readList );

        // call update in Databasemanager - it does the save
        DatabaseManager.getInstance().updateNewsStatus( generateReadRecordStringInOrder() );

    }

    /**
     * Builds "sid time" pairs joined by '|' in readList order; for example entries (a, 1000) and
     * (b, 900) give "a 1000|b 900". An empty list gives an empty string. getNewsReadStatus parses
     * this same shape.
     */
    public String generateReadRecordStringInOrder()
    {
        String recordString = "";
        int counter = 0;
        for( NewsStatus state : readList ){
            if( counter == 0 )
                recordString += state.sid;
            else
                recordString = recordString + '|' + state.sid;

            recordString = recordString + ' ' + state.time;
            counter++;
        }     
        return recordString;
    }

// from string stored in persistent memory
    // if no persistent mem, nothing will happen
    public void getNewsReadStatus(){
        // Merges the stored records into the table and the list, skipping sids that are already
        // known.
        String recordString = BloombergManager.getInstance().getNewsStatus();

        if( recordString == null || recordString.length() == 0 )
            return;

        // The bar is escaped because split takes a regular expression; each token is then cut at
        // its first space, so "a 1000" gives sid "a" and time 1000. Tokens with no space, or a
        // space at position 0, are skipped, and a time that is not a number makes parseLong throw.
        String[] statusTokens = recordString.split("\\|");
        int numItems = statusTokens.length;

        for( int i =0; i < numItems; i++ )
        {
            // each record is "<sid> <timestamp>"
            String fields = statusTokens[i];
            int idx = fields.indexOf( " " );
            if( idx > 0 )
            {
                String sid = fields.substring( 0,idx );
                String sdt = fields.substring( idx +1 );

                if( sid != null && sid.length() !=0 )
                {
                    NewsStatus item = new NewsStatus( sid, 1, Long.parseLong(sdt));
                    if( !hdlReadHt.containsKey( sid ) )
                    {
                        // Appended at the end rather than the front; the sort below puts the list
                        // in order.
                        readList.add( item );
                        hdlReadHt.put( sid, sdt );
                    }
                }
            }
        }

        NewsStatus.sort( readList );
    }


    /**
     * Loads the top-news data into the adapter at headline hdlIdx, then updates the title, the
     * other-articles label, the story pane, the arrows and the header. The pane gets the current
     * category's headlines from the data store. If no category is found, the raw top string
     * becomes the title, the pane is not touched, and the update lock is released here rather than
     * by the pane listener. In portrait only group 0 is expanded; in landscape the current
     * category is expanded and selected, and every other expanded group is collapsed, with the
     * adapter's stored status kept in step.
     */
    public void showTopNews( String top, int hdlIdx)
    {
        adpt.clearCachedHdls();
        adpt.setTopNewsData( top, hdlIdx );
        String catUpper;
        Category cat = adpt.getCurCategory();

        if( cat != null )
        {
            catUpper = cat.title.toUpperCase( Locale.US );
        }
        else
        {
            Log.e(me, "showTopNews(" + top + ", " + hdlIdx + ") cat NOT found");
            catUpper = top;
        }
        
        boolean storyPaneSet = false;

        // tablet only
        if( title != null )
            title.setText( catUpper );

        if( storyPane != null && cat != null )
        {
            ArrayList<NewsListItem> list = NewsDataStore.getInstance().getHeadlinesOfOneCategory( cat.uri, cat.title );
            storyPane.setNewsList( top, catUpper, list, hdlIdx );
            storyPaneSet = true;
        }

        if( otherArticles != null )
        {
            String prefix = context.getResources().getString( R.string.other_articles );
            otherArticles.setText( prefix + "\n" + catUpper );
        }

        // Any saved expand status belongs to the previous data set, so it is discarded.
        resetCatStatus();
        updateUpDnButtonUIState();
        updateTitle();

        if( list != null )
        {
            if( BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT )
                list.expandGroup( 0 );
            else
            {
                int chosenCatIdx = adpt.getCurCategoryIdx();
                // if curCat is collaped, then expand it
                int totalGrps = adpt.getGroupCount();

                for( int i = 0; i< totalGrps; i++ )
                {
                    if( i == chosenCatIdx )
                    {
                        if( !list.isGroupExpanded( chosenCatIdx ) ) 
                        {
                            adpt.setGroupStatus( chosenCatIdx, true );
                            list.expandGroup( chosenCatIdx );
                        }

                        final int curCatIdx = chosenCatIdx;
                        // Posted, so the selection runs after the list has processed the expand.
                        list.post( new Runnable()
                            {
                                public void run()
                                {
                                    list.requestFocusFromTouch(); // needed before we setSel(), else it's ignored!
                                    list.setSelection( curCatIdx );
                                }
                            }
                        );
                    }
                    else if( list.isGroupExpanded( i ) )
                    {
                        // The adapter's status is updated together with the list call, so the
                        // saved status matches what is drawn.
                        adpt.setGroupStatus( i, false );
                        list.collapseGroup( i );
                    }

                }
            }
        }

        // release updt lock if storyPane was not set
        if( !storyPaneSet )
            releaseUpdtLock( "NewsDtlVw setNewsLst" );

    } // end showTopNews()


    /**
     * Shows a caller-supplied headline list as one category named catName, starting at hdlIdx. The
     * pane receives the list as it is; the adapter receives it wrapped in a single group whose new
     * Category has only a title, and group 0 is expanded. As in showTopNews, the lock is released
     * here only when no pane exists to release it later.
     */
    public void setNewsList( String top, String catName, ArrayList<NewsListItem> list, int hdlIdx )
    {
        String catUpper = catName.toUpperCase(Locale.US);
        Log.w(me, "setNewsLst: catName=[" + catUpper + "]");

        boolean storyPaneSet = false;

        // tablet only
        if( title != null )
        {
            Log.w(me, "B4 set title to " + catUpper);
            title.setText( catUpper );
            Log.w(me, "After set title to " + catUpper);
        }
        
        if( storyPane != null )
        {
            storyPane.setNewsList( top, catName, list, hdlIdx );
            storyPaneSet = true;
        }

        if( otherArticles != null )
        {
            String prefix = context.getResources().getString( R.string.other_articles );
            otherArticles.setText( prefix + "\n" + catUpper );
        }

        // Here list is the parameter, which hides the list view field; that is why the expand
        // below uses this.list.
        if( list != null )
        {
            ArrayList<ArrayList<NewsListItem>> catList = new ArrayList<ArrayList<NewsListItem>>();
            catList.add( list );
            Category cat = new Category();
            cat.title = catName;
            ArrayList<Category> cats = new ArrayList<Category>();
            cats.add( cat );
            adpt.setData( catList, cats, 0, hdlIdx );
            if( this.list != null )
                this.list.expandGroup( 0 );
        }

        updateUpDnButtonUIState();
        updateTitle();

        // release updt lock if storyPane was not set
        if( !storyPaneSet )
            releaseUpdtLock( "NewsDtlVw setNewsLst" );
    }


    /**
     * Flipper path: rebuilds the pages only when the category, guid list, company flag or uri
     * differs from the last call; otherwise it just moves to the guid. A rebuild clones the items,
     * resets newsItems to one null per item, and inflates one page per item. currentIndex becomes
     * the position of the last item equal to guid, and keeps its old value if none matches.
     */
    public void setData( String guid, ArrayList<String> items, boolean isCompanyNews, String catName, String uri) 
    {
        // A null catName, items or uri always counts as a change.
        if( catName == null || !catName.equals(categoryName) || items == null || !items.equals(listItems) || isCompanyNews != this.isCompanyNews || uri == null || !uri.equals(this.uri))
        {
            this.isCompanyNews = isCompanyNews;
            listItems = (ArrayList<String>) items.clone();

            newsItems = new ArrayList<NewsItem>();

            categoryName = catName;
            this.uri = uri;

            int count = 0;
            Log.i(me, "setData("+ (guid == null ? "null" : guid) + ", items.size=" + (items == null ? 0 : items.size()) + ", catName" + 
                    (catName == null ? "null" : catName) + ", uri=" + (uri == null ? "null" : uri) );
            // Every item is scanned, so among duplicates the last match wins; a null guid throws
            // here.
            for ( String item : items ) 
            {
                if( guid.compareTo( item ) == 0 )
                    currentIndex = count;
                count++;
            }

            flipperPanel.removeAllViews();
            View view;
            final int ttl = items.size();


            for (int i = 0; i < ttl; i++) {
                view = context.getLayoutInflater().inflate(R.layout.news_details_content, null);
                view.setOnTouchListener( new View.OnTouchListener()
                {
                	// consume the touch only while flipping
                    public boolean onTouch( View v, MotionEvent event )
                    {
                        // Each page's touch listener returns the inverse of isFlipping as its
                        // result.
                        return !isFlipping;
                    }
                });
                LinearLayout panel = (LinearLayout) view.findViewById(R.id.panelContent);
                // False marks the page as not yet filled; showData reads this tag to choose
                // between the cached story and a fetch.
                panel.setTag(false);
                ScrollView scroller = (ScrollView) view.findViewById(R.id.scroller);
                scroller.setSmoothScrollingEnabled(true);
                this.flipperPanel.addView(view);
                // Keeps newsItems as long as the flipper's child list, so showData can store a
                // story by index.
                this.newsItems.add(null);
            }
            flipperPanel.setDisplayedChild( currentIndex );

            updateTitle();
            Log.i(me, "after setData, flipperPannel.size=" + flipperPanel.getChildCount() );
        }
    else
    {
        Log.i(me, "setData() for the same category " + catName +". Just change curIndex");
        // same category, just change index
        int newIdx = items.indexOf(guid);
        if( newIdx != -1 )
        {
            currentIndex = newIdx;
            flipperPanel.setDisplayedChild( currentIndex );
        }
    }


    }

    /**
     * Clears all data from the view.
     */
    @Override
    protected void clearData()
    {
        // Only logs; pages and cached stories are left in place.
        Log.i(me, "Clearing data");
    }

    /**
     * Shows data on the view.
     */
    @Override
    protected void showData() 
    {
    // Flipper path only: the story fetch runs on a new thread so the blocking network call stays
    // off the UI thread, and the views are filled back on the UI thread.
    if( !isTablet )
    {
        clearAd();
        setStatusBar(context.getResources().getString(R.string.downloading));
        Thread thread = new Thread() 
        {
            public void run() {

			// The index is read once, so a later change to currentIndex cannot split this load
			// across two pages.
			int tmpCurrentIndex = currentIndex;
            View view = flipperPanel.getChildAt(tmpCurrentIndex);
            if( view == null )
            {
                Log.e("NewsDetailsView::showData()::run()", "view is null");
                Log.e("NewsDetailsView::showData()::run()", "curIdx=" + tmpCurrentIndex + ", flipper.size=" + flipperPanel.getChildCount() );
            }
            else
            {
                final LinearLayout panelDetails = (LinearLayout) view.findViewById(R.id.panelContent);

                // The tag is true only after a story has been stored for this page.
                boolean tag = Boolean.parseBoolean(panelDetails.getTag().toString());

                boolean done = false;
                if (tag) 
                {
                    item = newsItems.get(tmpCurrentIndex);
                    if (item != null) {
                        setStatusBar(localDateFormat.format(new Date(item.date)));
                        done = true;
                    }
                }
                if (!done) 
                {
                    Log.i(me, "showData, call BloombergManager, getNews to get story" + listItems.get(tmpCurrentIndex).toString());

                    // Blocking fetch by guid. A null result shows a connection error, resets the
                    // page's tag and cache slot, and releases the thread's count before returning.
                    item = BloombergManager.getInstance().getNews(listItems.get(tmpCurrentIndex).toString(), true );
                    if ( item == null ) 
                    {
                        final String errInfo = "showData() getNews() failed";
                        setStatusBar(context.getResources().getString(R.string.error_connection));
                        panelDetails.setTag(false);

                        newsItems.set( tmpCurrentIndex, null);
                        releaseUpdtLock( errInfo );
                        return;                  
                    }
                }

                setStatusBar(localDateFormat.format(new Date(item.date)));
                panelDetails.setTag(true);

                newsItems.set(tmpCurrentIndex, item);

                // content is ready; show it and the ad on the UI thread
                final String forAdTiming = "showData() for runOnUi";
                addRefUpdtLock( forAdTiming );
                context.runOnUiThread(new Runnable() 
                {
                    public void run() 
                    {
                        // Views can be changed only on the UI thread, so the page is rebuilt here:
                        // a header row with the title, then a row with the description.
                        panelDetails.removeAllViews();
                        TextView header = (TextView) context.getLayoutInflater().inflate( R.layout.news_details_row_header, null );
                        header.setText(item.title);
                        header.setTag("header");
                        panelDetails.addView(header);

                        TextView description = (TextView) context.getLayoutInflater().inflate( R.layout.news_details_row_item, null );                

                        description.setText(item.description);
                        description.setTag("desc");
                        panelDetails.addView(description);

                        setStatusBar(localDateFormat.format(new Date(item.date)));
                        // The UI task releases its own count before it requests the ad, whose
                        // target is the file name of the category uri.
                        releaseUpdtLock( "showData() runOnUi" );

                        // set ad
                        displayAd( new File( uri ).getName(), null );
                    }
                });  // runOnUi done
                releaseUpdtLock( "showData()'s own thrd" );

            } // else

        } // run done
        };

        // Lock counts, with the caller already holding 1: this addRef for the thread makes 2 and
        // the release below makes 1. The thread's addRef for the UI task makes 2 again, and the UI
        // task and the thread each release one, ending at 0. On a failed fetch the thread releases
        // its count and returns, which also ends at 0.
        addRefUpdtLock( "showData()'s own thrd");
        thread.start();
        releaseUpdtLock( "showData() itself" );
    }
    }


    /**
     * Finds the activity's ad view on first use and caches it; if there is none, nothing happens.
     * The view is hidden, a BANDWIDTH target of HIGH or LOW is added, and a new ad is requested
     * for the site id of the news ad config for this basename and orientation. onReceiveAd shows
     * it later. Any exception is logged and swallowed.
     */
    private void displayAd(String uriBasename, Map<String,String> targetParams) {
        try {
            if (newsAd == null) {
                if (context != null) {
                    newsAd = (AdMarvelView) context.findViewById(R.id.ad);
                }

                if (newsAd == null)
                    return;
            }
            // A null basename becomes an empty string before the config lookup.
            if (uriBasename == null) {
                uriBasename = "";
            }

            newsAd.setDisableAnimation(true);
            newsAd.setVisibility(View.INVISIBLE);
            if( targetParams == null )
                targetParams = new HashMap<String,String>();
            targetParams.put("BANDWIDTH", BloombergHelper.getInstance().isHighBandwidth() ? "HIGH" : "LOW");
            newsAd.requestNewAd(targetParams, "YOUR_ADMARVEL_PARTNER_ID",
                    AdMarvelHelper.getNewsAdConfig(uriBasename,
                            BloombergHelper.getInstance().isPortraitMode()).getSiteId());

            newsAd.setListener(this);
        } catch (Exception e) {
            android.util.Log.e("Bloomberg: NewsDetailsView", "Error in displayAd: " + e.toString());
        }
    }

    public void clearAd() {
    if( newsAd != null )
        newsAd.setVisibility(View.GONE);
    }

    /**
     * Has a side effect: when a previous page exists it also moves currentIndex, so onFling can
     * pass currentIndex straight to the flipper. At index 0 it returns false and leaves the index
     * alone.
     */
    public boolean canFlipLeft() {
        int temp = currentIndex - 1;
        if (temp >= 0) {
            currentIndex = temp;
            return true;
        }
        return false;
    }

    /**
     * The same for the next page; for example, at index 2 of 3 items it returns false and the
     * index stays 2.
     */
    public boolean canFlipRight() {
        int temp = currentIndex + 1;
        if (temp < listItems.size()) {
            currentIndex = temp;
            return true;
        }
        return false;
    }
    
    // //////////////////////////////////////////////////////////////////////
    // //AdMarvel View Listener\\///////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////
    public void onClickAd(AdMarvelView arg0, String arg1) {
        Log.i("Bloomberg:AdMarvel:News", "Ad clicked.");
    }

    public void onFailedToReceiveAd(AdMarvelView arg0, int arg1, com.admarvel.android.ads.AdMarvelView.ErrorReason arg2) {
        Log.e("Bloomberg:AdMarvel:News", "Failed to receve ad.");
    }

    /**
     * Reacts only to the cached ad view: the view is made visible, brought to the front and given
     * the fade animation, whose end sets it to GONE again.
     */
    public void onReceiveAd(AdMarvelView ad) {
        Log.i("Bloomberg:AdMarvel:News", "Received ad.");
        if (ad == newsAd) {
            Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade);
                        fade.setAnimationListener( new Animation.AnimationListener() 
                        {
                        public void onAnimationEnd( Animation paramAnimation) 
                        {
                        	if( newsAd != null )
                        		newsAd.setVisibility(View.GONE);
                        }
                        public void onAnimationRepeat(Animation paramAnimation) {
                        }
                        public void onAnimationStart(Animation paramAnimation) {
                        }
                        });
            newsAd.startAnimation( fade );
            newsAd.setVisibility(View.VISIBLE);
            newsAd.bringToFront();
        }
    }


    public void onRequestAd(AdMarvelView ad) {
        Log.i("Bloomberg:AdMarvel:News", "Requesting ad.");
    }

    /**
     * Non-blocking try-lock. It grants when the count is 0, or when the holder has kept the lock
     * longer than 20 s; a grant sets the count to exactly 1 and restarts the timestamp. For
     * example, after a grant at t=0, a call at t=5000 ms is denied and a call at t=20001 ms is
     * granted, discarding any outstanding counts. A caller that gets false must not release.
     */
    public boolean acquireUpdtLock( String who )
    {
        boolean ret = true;
        synchronized( lockUpdt )
        {
	    boolean canAcquire = true;
	    // if someone holds the lock,
	    // check timeout
            if( updtRefCnt != 0 )
	    {
	        // The timeout is measured from the last grant; addRefUpdtLock does not restart it.
	        if( new Date().getTime() - updtLockTs > maxLockHoldingTime )
		    canAcquire = true;
		else
		    canAcquire = false;
            }

            if( !canAcquire ) 
            {
                Log.i(me, who + " acquireUpdtLock() denied" );
                ret = false;
            }
            else
            {
            	updtRefCnt = 1;
		updtLockTs = new Date().getTime();
                Log.i(me, who + " acquireUpdtLock() granted" );
            }
        } // end synch block
        return ret;
    }

    /**
     * Adds a holder without checking the count or the timeout; used before handing work to another
     * thread, so the lock stays held until that work releases it. Returns the new count.
     */
    public int addRefUpdtLock( String who )
    {
        synchronized( lockUpdt )
        {
            updtRefCnt ++;
            Log.i(me, who + " addRefUpdtLock: cur is " + updtRefCnt);
            return updtRefCnt;
        }
    }

    /**
     * Lowers the count, never below 0, and clears the timestamp when it reaches 0, so the next
     * acquire is granted at once. Extra releases at 0 change nothing.
     */
    public void releaseUpdtLock( String who )
    {
        synchronized( lockUpdt )
        {
	    // basically, releasing a lock that noone acquires is a bug(well, timeout is a different story).
	    if( updtRefCnt > 0 )
    	        updtRefCnt --;
	    
    	    if (updtRefCnt == 0 )
	    {
    		updtLockTs = 0;
	    }
	        
            Log.i(me, who + " releaseUpdtLock: cur is " + updtRefCnt);
        }
    }


    /**
     * Runs after a size or orientation change. The pane is resized first so later scaled
     * measurements use the new size, and the ad view is given back before visibility is
     * recomputed. Portrait expands group 0; landscape replays the saved group status and makes
     * sure the current category's group is expanded. The list is then redrawn and ads are
     * requested again.
     */
    public void onResize() {
        super.onResize();
	Log.i( me, "onResize()");

        NewsMetrics.reportOrientation( "NewsStoryView" );
        storyPane.onResize(); // be there so that later dpiScaled() would has new dimensions 
        storyPane.returnAdMarvelVw();

        showHideViewsBasedOnOrientation();

        if(BloombergHelper.getInstance().isPortraitMode())
        {
            list.expandGroup( 0 );
	}
        else
        {
            applyCatStatus();
            // Stays 0, the first group, unless the orientation is reported as landscape.
            int curCatIdx = 0;
            if( BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE )
            {
                // if curCat is collaped, then expand it
                curCatIdx = adpt.getCurCategoryIdx();
            }
            if( !list.isGroupExpanded( curCatIdx ))
                list.expandGroup( curCatIdx );
        }

        adpt.reDrawHeadlineList();

        displayMainAdsIfNeeded();
    }

    // this for tablet only.
    private void showHideViewsBasedOnOrientation()
    {
        // In portrait the big tablet keeps the title area and uses a list with no divider, while
        // the smaller tablet hides the title, divider, label and list. In landscape the title and
        // label are hidden and the divider shown; the smaller tablet also shows the list again.
        if( BloombergHelper.getInstance().isPortraitMode() )
        {
            if( isBigTab ) // big tablet can show the title area
            {
                showHideView( title, View.VISIBLE );
                showHideView( divider, View.VISIBLE );
                showHideView( otherArticles, View.VISIBLE );

                if( list != null )
                    list.setDividerHeight( 0 ); // or will show black stroke
            }
            else if( isTablet )
            {
                showHideView( title, View.GONE );
                showHideView( divider, View.GONE );
                showHideView( otherArticles, View.GONE );
                showHideView( list, View.GONE );
            }
        }
        else
        {
            if( isBigTab )
            {
                showHideView( title, View.GONE );
                showHideView( divider, View.VISIBLE );
                showHideView( otherArticles, View.GONE );

                if( list != null )
                    list.setDividerHeight( 1 ); // keep consistentcy
            }
            else if( isTablet )
            {
                showHideView( title, View.GONE );
                showHideView( divider, View.VISIBLE );
                showHideView( otherArticles, View.GONE );
                showHideView( list, View.VISIBLE );
            }
        }
    }

    /**
     * Tolerates null, since either layout may lack some of these views; visibility is set only
     * when it changes.
     */
    private void showHideView( View v, int mode )
    {
        if( v != null ) {

            int vis = v.getVisibility();
            if( vis != mode )
                v.setVisibility( mode );
        }
    }

    /**
     * Handles a click on a list row whose tag is an adapter ChildItem. A row without a story is a
     * button: Load More fully loads that group and redraws, while Loading and any other label are
     * only logged. A story row, in portrait or in the current category, goes straight to the pane.
     * A row in another category hands the pane that category's headlines starting at the clicked
     * position, and the title is relabelled. Afterwards the adapter's current story, the arrows
     * and the header title are updated.
     */
    private void onNewsHeadlineClicked( View view )
    {
        Object tag = view.getTag();

        // safe guard
        if( !(tag instanceof NewsHeadlinesAdapter.ChildItem ) )
        {
            Log.w(me, "Item was clicked. But without tag can do nothing" );
            return;
        }

        NewsHeadlinesAdapter.ChildItem item = (NewsHeadlinesAdapter.ChildItem) tag;

        // case 1: user clicks the "load more" button;
        if( item.item == null )
        {
            if( item.btnLabel != null )
            {
                if( loadMore.equals( item.btnLabel ) )
                {
                    Log.i(me, loadMore + " btn was clicked" );
                    
                    NewsMetrics.reportNewsStoryViewAction( "LoadMore" );
                    adpt.fullyLoadCategory( item.grpPos );
                    adpt.reDrawHeadlineList();
                }
                else if( loading.equals(item.btnLabel) )
                    Log.w(me, "Click on \"Loading\" label ignored" );
                else
                    Log.w(me, "Unexpacted btn " + item.btnLabel + " was clicked" );
                    
            }
            else
            {
                Log.w(me, "Invalid ChldItem tag: Both item & btnLabel are null" );            
            }

            return;
        }

        // case 2: user clicks a headline;
        Log.i(me, "Item [" + item.item.title + "] " + item.item.sid + " was clicked" );
        

        NewsMetrics.reportNewsStoryViewAction( "ReadNews" );
        
        if( BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT )
        {
            storyPane.showThisStoryInList( item.item.guid );
            displayMainAdsIfNeeded();
        }
        else
        {
            if( adpt.isCurCategory( item.grpPos ) )
            {
                storyPane.showThisStoryInList( item.item.guid );
                displayMainAdsIfNeeded();
            }    
            else
            {
                Category cat = adpt.getCategoryByGroupPos( item.grpPos );
                ArrayList<NewsListItem> list = adpt.getHeadlinesOfOneCategory( item.grpPos);
                storyPane.setNewsList( cat.uri, cat.title, list, item.chldPos );
                displayMainAdsIfNeeded();

                String catUpper = cat.title.toUpperCase(Locale.US);
                if( title != null )
                    title.setText( catUpper );

                if( otherArticles != null )
                {
                String prefix = context.getResources().getString( R.string.other_articles );
                otherArticles.setText( prefix + "\n" + catUpper );
                }
            }

        }
        adpt.setCurStory( item.grpPos, item.chldPos );
        updateUpDnButtonUIState();
        updateTitle();


        // the headline may still be drawn as unread although it is read already; redraw it
        if( view instanceof NewsHeadlineListRowLayout )
        {
            NewsHeadlineListRowLayout headLineView = (NewsHeadlineListRowLayout) view;
            // A white headline text is taken to mean the row is drawn unread; if the data store
            // already counts the sid as read, the item is flagged read and the list redrawn.
            if( headLineView.getHeadline().getCurrentTextColor() == Color.WHITE )
            { 
                if( NewsDataStore.getInstance().isHeadlineRead( item.item.sid ) )
                {
                    item.item.read = true;
                    adpt.reDrawHeadlineList();
                }
            }
        }

    }

    /**
    * SimpleOnGestureListener that provides the View Flingers.
    *
    */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) 
        {
            // Each gesture starts in DOWN, so its first scroll picks a direction again.
            mTouchMode = TOUCH_MODE_DOWN;
            return true;
        }

        // when user scroll by L/R
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, 
            float distanceY) 
        {
            // The distances run from the gesture's down event, not from the previous scroll step.
            int dx = (int) e1.getX() - (int) e2.getX();
            int dy = (int) e1.getY() - (int) e2.getY();
            if( mTouchMode == TOUCH_MODE_DOWN )
            {
                int absDX = Math.abs( dx );
                int absDY = Math.abs( dy );
            
                
                // Horizontal only when the horizontal distance is at least twice the vertical one:
                // dx 100 with dy 40 is horizontal, dx 100 with dy 60 is vertical.
                if( absDX >= absDY * 2 )
                    mTouchMode = TOUCH_MODE_HSCROLL;
                else
                    mTouchMode = TOUCH_MODE_VSCROLL;
            }

			int tmpCurrentIndex = currentIndex;
            View view = flipperPanel.getChildAt(tmpCurrentIndex);
            
            view.scrollBy(dx, dy);

            return true;
        }

        // when user fling 
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            // A fling that drifts more than 250 px vertically is ignored, however fast it is.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return result;

            try 
            { 
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    // When it returns true, canFlipRight has already advanced currentIndex.
                    if (!canFlipRight())
                        return result;
					
                    try {
							flipperPanel.setInAnimation(slideLeftInTmp);
							flipperPanel.setOutAnimation(slideLeftOutTmp);
							currentView = flipperPanel.getCurrentView();
							isFlipping = true;
							// The animations are set only for this one change and cleared right
							// after, so other page switches through setDisplayedChild do not
							// slide.
							flipperPanel.setDisplayedChild(currentIndex);
							flipperPanel.setInAnimation(null);
							flipperPanel.setOutAnimation(null);
							result = true;
                        }
                        catch(Exception ex){android.util.Log.e("Bloomberg: NewsDetailsView", "Error in onFling0: " + ex.toString());}
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    if (!canFlipLeft())
                        return result;
                        try {
                            flipperPanel.setInAnimation(slideRightInTmp);
                            flipperPanel.setOutAnimation(slideRightOutTmp);
                            currentView = flipperPanel.getCurrentView();
                            isFlipping = true;
                            flipperPanel.setDisplayedChild(currentIndex);
							flipperPanel.setInAnimation(null);
							flipperPanel.setOutAnimation(null);
							result = true;
                        }
                        catch(Exception ex){android.util.Log.e("Bloomberg: NewsDetailsView", "Error in onFling1: " + ex.toString());}
                }
            } catch (Exception e) {
                android.util.Log.e("Bloomberg: NewsDetailsView", "Error in onFling: " + e.toString());
            }
            // Always reports the fling as handled, whether or not the page changed.
            return true;
        }
    }

    /**
     * Listener on the incoming slide animations: once a page has slid in, it waits 10 ms on the
     * flipper's handler, then loads that page's story through showData and clears isFlipping.
     */
    class OnEndAnimation implements Animation.AnimationListener{

        public void onAnimationEnd(Animation animation) {
            flipper.postDelayed(new Runnable() {

                    @Override
                    public void run() 
                    {
                        showData();
                        isFlipping = false;
                    }
            },10);
        }

        public void onAnimationRepeat(Animation animation) {
            // Do Nothing            
        }

        public void onAnimationStart(Animation animation) {
            // Do Nothing
        }

    }

    /**
     * Each time the view becomes active it reports the orientation, reapplies visibility, redraws
     * the headlines, repaints both arrow tints, requests ads, and forwards the event to the pane.
     */
    public void onActivated( int fromWhere )
    {
        super.onActivated( fromWhere );

        Log.i( me, "onActivated("+fromWhere+")" );

            NewsMetrics.reportOrientation( "NewsStoryView" );

        showHideViewsBasedOnOrientation();

            adpt.reDrawHeadlineList();

        // Repaints both arrows from the stored flags, since enableUpButton and enableDownButton
        // skip repainting when the state has not changed.
        enforceButtonState();
        
        displayMainAdsIfNeeded();

        if( storyPane != null )
            storyPane.onActivated( fromWhere );
    }

    public void onDeactivated( int fromWhere )
    {
        Log.i(me, "onDeactivated("+fromWhere +") called");
        super.onDeactivated( fromWhere );

        // After the base class has deactivated, the shared ad view is given back and the main ad
        // is cleared.
        clearMainAdIfNeeded();

    }

    private void saveCatStatus()
    {
        // Updates only the in-memory string; called after a user expand or collapse, except for
        // group 0 in portrait.
        curStatus = adpt.getPackedStatus();
        Log.i(me, "status changed to " + curStatus);
    }

    private String loadCatStatus()
    {
        // Always empty, so applyCatStatus has nothing to replay until a group is toggled.
        return "";
    }

    private void resetCatStatus()
    {
        curStatus = "";
    }

    /**
     * In landscape, character i of curStatus sets group i: '1' expands it and any other character
     * collapses it, so "101" expands groups 0 and 2 and collapses group 1. Groups past the
     * string's length are left as they are. Portrait only expands group 0.
     */
    private void applyCatStatus()
    {
	// expand one with their own deisres, collapse others
        if( BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT )
        {
	    // Expand 1st grp beause story is about to show in this grp.
            Log.i(me, "appCatStatus: P mode. Just expand grp 0" );
            list.expandGroup( 0 );
        }
        else
        {
            Log.i(me, "appCatStatus: L mode. " + curStatus );

            // assign grpStatus from the saved string.
            for( int i = 0; i< curStatus.length(); i++ )
            {
                boolean expand = false;
                if( curStatus.charAt( i ) == '1' )
                    expand = true;

                adpt.setGroupStatus( i, expand ); // store info , no need to call expand/colapse

                if( expand )
                    list.expandGroup( i );
                else
                    list.collapseGroup( i );

                Log.i(me, "appCatStatus: L mode. grp " + i + " status is " + expand );
            }
        }
    }

    // from Listener
    private void onCategoryCollapsed( int grpPos )
    {
        // Group 0 in portrait holds the shown story's category and is left alone; any other
        // collapse resets that group's load state in the adapter and saves the status.
        if( grpPos == 0 && BloombergHelper.getInstance().isPortraitMode() )
            ; // do nothing
        else
        {
            adpt.resetCatLoadStatus( grpPos );

            saveCatStatus();
        }
    }

    // from Listener
    private void onCategoryExpanded( int grpPos )
    {
            // Every expand is reported to metrics, with the category title when it is known,
            // before the portrait group-0 exception applies.
            NewsMetrics.reportNewsStoryViewAction( "ExpandCategory" );

            Category cat = adpt.getCategoryByGroupPos( grpPos );
            if( cat != null )
                NewsMetrics.reportCategoryExpanded( cat.title );

        if( grpPos == 0 && BloombergHelper.getInstance().isPortraitMode() )
            ; // do nothing
        else
            saveCatStatus();
    }

    // called from store listener postDownload()
    private void onCategoryDownloaded( String catUri )
    {
        // Redraws the headline list only in TOP_STORE mode, in landscape, and when the category's
        // group is visible and expanded.
        String me2 = "onCatDnld(" + catUri + ") ";
        if( adpt.getMode() != NewsHeadlinesAdapter.MODE_TOP_STORE )
            Log.i(me, me2 + "ignored. Adpt is not in TOP_STORE mode" );
        else if( BloombergHelper.getInstance().getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE )
            Log.i(me, me2 + "ignored in P mode" );
        else
        {
            // only redraw when the cat is expanded.
            int catIdx = NewsDataStore.getInstance().getIdxOfCatInSelectedList( catUri );
            // The data store's category index is mapped to a group position; a negative position
            // means the category has no visible group.
            if( adpt.isValidCatIdx( catIdx ) )
            {
                int grpPos = adpt.catIdx2GrpPos( catIdx );
                if( grpPos < 0 )
                    Log.i(me, me2 + "do nothing as cat is not visible" );
                else if( list.isGroupExpanded( grpPos ) )
                {
                    Log.i(me, me2 + "start to redraw list" );
                    adpt.reDrawHeadlineList();
                }
                else
                    Log.i(me, me2 + "do nothing as cat is collapsed" );
            }    
            else
                Log.e(me, me2 + "ignored. Idx " + catIdx + " out of range"  );
        }
    }

    /**
     * Assigned in the constructor, and only in the split layout.
     */
    private NewsDataStoreListener storeListener;


    public void shutDown()
    {
        Log.w(me, "Shutting down...");

        // The pane is shut down before the base class.
        if( storyPane != null )
            storyPane.shutDown();

        super.shutDown();

        Log.w(me, "Shut down.");
    }

    /**
     * Left offset in pixels that centres the ad under the story pane. Portrait: border + max(0,
     * (pane - ad) / 2) + margin; with border 2, pane 700, ad 728 and margin 10 this gives 2 + 0 +
     * 10 = 12. Landscape measures from the right, using the helper's height in pixels as the total
     * width: with total 1280, border 2, pane 700, margin 10 and ad 600 it gives 568 + 50 = 618.
     */
    public int getAdOffset()
    {
        int adOffset=0;
        int adW = getAdWidth();
        int lt = BloombergHelper.getBorderWidth();

        if(BloombergHelper.getInstance().isPortraitMode())
        {
            int tmpX = (NewsDetailLayout.getStoryPaneWidth() - adW)/2;
            adOffset = lt + (tmpX < 0 ? 0 : tmpX) + NewsDetailLayout.getMargin();
        }
        else
        {
            int totalWidth = BloombergHelper.getInstance().getHeightPixels();

            // no scrollbar
            adOffset=totalWidth - lt - NewsDetailLayout.getStoryPaneWidth() - NewsDetailLayout.getMargin(); // offset of adViewPanel

            int tmpX = (NewsDetailLayout.getStoryPaneWidth() - adW)/2;
            adOffset += (tmpX < 0 ? 0 : tmpX);
        }
        return adOffset;        
    } 
    
    public int getAdWidth(){ return NewsDetailLayout.getAdsWidth(); }

    private void displayMainAdsIfNeeded()
    {
        // The current category's uri is the ad basename, or null when it is unknown, and configs
        // for both orientations are passed on.
        if( ifNeedShowMainAds() )
        {
            String basename=null;
            if( adpt != null && adpt.getCurCategory() != null && adpt.getCurCategory().uri != null )
            {
                basename = adpt.getCurCategory().uri;
            }

            displayMainAds( AdMarvelHelper.getNewsAdConfig( basename, true ), AdMarvelHelper.getNewsAdConfig( basename, false ) );
        }
    }

    private boolean ifNeedShowMainAds()
    {
        // Always true, so main ads are requested on every navigation and activation.
        return true;
    }
    
//
// the following 4 functions override ones in class BloombergView
//
    public boolean canHostAd() { return true; }

    /**
     * Runs on the UI thread. Under the main activity's ad lock, it leases the shared ad view to
     * this view if nobody has leased it, then passes whatever ad view the main activity returns to
     * the story pane. The lock is released whether or not a view was found.
     */
    public void hostAd( AdMarvelView adMarvelVw )
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                Log.i(me, "Hosting ad by myself...");
    
                Main main = BloombergHelper.getInstance().getMainActivity();
                if( main != null )
                {
                	main.acquireAdLock();
                	if( !main.isAdViewLeasedOut() )
		                main.leaseAdMarvelView( me );

                    AdMarvelView adVw = main.getAdView();
                    if( adVw == null )
                        Log.e(me, "hostAd() Can NOT get AdMarvelVw from Main." );
                    else
                        storyPane.hostAd( adVw );

                	main.releaseAdLock();
                }
                else
                {
                    Log.e(me, "hostAd() can NOT get Main" );
                }
            }
        };
        context.runOnUiThread( task );
    }

    public boolean ifCanShowAds(){ return true; }

    // called in onDeactivated()
    protected void clearMainAdIfNeeded()
    {
        // Under the ad lock, the pane gives back the ad view and the main ad is cleared.
        if( ifNeedShowMainAds() )
        {
            Main main = BloombergHelper.getInstance().getMainActivity();
            if( main != null )
            {
            		main.acquireAdLock();

            	 	// when not my AdView, the 2 clear cmds would be of no effect
            	 	storyPane.returnAdMarvelVw();
                main.clearMainAd();

                main.releaseAdLock();
            }
        }
    }

    public String getName()
    {
        return "NewsStory";
    }


    public void onActivityInvisible()
    {
        Metrics.reportLeaveAction( "News" );
    }

    /**
     * A left swipe on the pane goes to the previous story and a right swipe to the next, through
     * the same locked path as the arrows.
     */
    public void onLeftSwipe( MotionCoordinates coordinates )
    {
        Log.i( me, "LEFT swipe on story pane" );
        NewsMetrics.reportNewsStoryViewAction( "Swipe" );
        onArrowUpDown( true );
    }


    public void onRightSwipe( MotionCoordinates coordinates )
    {
        Log.i( me, "RIGHT swipe on story pane" );
        NewsMetrics.reportNewsStoryViewAction( "Swipe" );
        onArrowUpDown( false );
    }

    private void updateUpDnButtonUIState() 
    {
        // Each arrow is enabled from the adapter's test for a neighbouring story in that
        // direction.
        enableUpButton( adpt.hasPrevStory() );
        enableDownButton( adpt.hasNextStory() );
    }

    /**
     * Decodes the adapter's packed page number into a zero-based index x and a total y and shows
     * "x+1 of y"; for example, x 2 and y 10 give "3 of 10". An x outside 0..y-1, or a y of 0 or
     * less, falls back to the news label.
     */
    private void updateTitle() 
    {
        if( hdrTitle != null ) 
        {
            int pageNo = adpt.getPageNumber();
            int x = adpt.parseCurStoryIdxFromPageNumber(pageNo);
            int y = adpt.parseTotalStoryCntFromPageNumber(pageNo);
            if( x < 0 || y<=0 || x >= y)
            {
            	hdrTitle.setText( context.getResources().getString(R.string.news) );
            }
            else
            {
                String ttl = String.format("%d of %d", x+1, y);
                hdrTitle.setText(ttl);
            }
        }
    }


    /**
     * Changes the tint and the pressed image only when the state changes; an enabled arrow gets
     * the highlighted pressed image, a disabled one the plain arrow.
     */
    private void enableUpButton( boolean enable ) 
    {
        if( isUpBtnEnabled != enable ) 
        {
            isUpBtnEnabled = enable;
            enforceButtonState( btnPageUp, isUpBtnEnabled );
            btnPageUp.imageResourcePressed( enable ? context.getResources().getDrawable(R.drawable.nav_arrow_up_ro ) : context.getResources().getDrawable(R.drawable.nav_arrow_up ) );
        }
    }

    private void enableDownButton( boolean enable ) 
    {
        if( isDnBtnEnabled != enable ) 
        {
            isDnBtnEnabled = enable;
            enforceButtonState( btnPageDown, isDnBtnEnabled );
            btnPageDown.imageResourcePressed( enable ? context.getResources().getDrawable(R.drawable.nav_arrow_down_ro ) : context.getResources().getDrawable(R.drawable.nav_arrow_down ) );
        }
    }


    private void enforceButtonState()
    {
        enforceButtonState( btnPageUp, isUpBtnEnabled );
        enforceButtonState( btnPageDown, isDnBtnEnabled );

    }

    /**
     * Applies the filter with SRC_ATOP: the transparent tint leaves the background as it is, and
     * the half-black tint darkens only its drawn pixels.
     */
    private void enforceButtonState(Button btn, boolean enable )
    {
        btn.getBackground().setColorFilter( enable ? tintEnabled : tintDisabled, PorterDuff.Mode.SRC_ATOP );
    }
    
}
