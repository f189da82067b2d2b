/*
 * Runs the app's main screen. Startup waits on a stored license-agreement setting and shows a
 * splash. It then builds five content panels and swaps them into a ViewFlipper, driven by a bottom
 * menu, DPAD keys, widget intents or queued pending operations. Startup is a chain: initApp sets
 * things up on a worker thread and posts initialize() to the UI thread; splashHandler hides the
 * splash after 2000 ms, and initHandler, 500 ms later, sets initDone and picks the first panel
 * from a pending news-story op or the saved menu index. A banner ad view is shared with the panels
 * through a lease/return protocol and a separate lock. An offline ad covers the disconnected case
 * and a popup dialog shows interstitial ads. Lifecycle callbacks also drive a daily
 * version-freshness check, a crash-log email prompt and teardown of the manager singletons.
 */
package com.torlelor.android.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.common.AlertDlg;
import com.torlelor.android.tablet.common.CustomButton;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.AdConfig;
import com.torlelor.android.tablet.entities.VersionResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.ConfigManager;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.managers.VideoStripManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergContainerView;
import com.torlelor.android.tablet.views.BloombergView;
import com.torlelor.android.tablet.views.markets.MarketsContainerView;
import com.torlelor.android.tablet.views.news.NewsContainerView;
import com.torlelor.android.tablet.views.news.NewsDataStore;
import com.torlelor.android.tablet.views.news.NewsHeadlineDownloadManager;
import com.torlelor.android.tablet.views.stocks.MyStocksContainerView;
import com.torlelor.android.tablet.views.stocks.MyStocksStore;
import com.torlelor.android.tablet.views.stocks.StocksFinderContainerView;
import com.torlelor.android.tablet.widget.WidgetMetrics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Main extends Activity implements AdMarvelView.AdMarvelViewListener 
{
    /**
     * Message.what codes for the two startup handlers. INIT also marks the startup call of
     * processPendingOps and is the mode passed to refresh, preActivate and onActivated.
     */
    private static final int INIT = 1;
    private static final int STOPSPLASH = 0;
    
    private static final String me = "Main";
    /**
     * Settings key holding MenuId.asInt() as a string; initHandler reads it back to reopen the
     * last panel, falling back to NEWS.
     */
    private static final String STICKYMENU = "STICKYMENU";
    private static final String KEY_ALWAYS_CHECK_PROMO = "AlwaysCheckPromo";
    /**
     * The value "agree" under this key means the agreement was accepted; pressing disagree stores
     * an empty string instead.
     */
    public static final String EULA_KEY = "eula2";
    /**
     * Indexed by MenuId.asInt(), so this order must stay in step with the enum codes 0 to 4.
     */
    private static final String[] METRICS_PAGETYPE = {"News", "Markets", "MyStocks", "StocksFinder", "About"};
    /**
     * Static, so isScreenOff can be read without an instance; it holds the last screen broadcast
     * seen while MyScreenReceiver was registered.
     */
    private static boolean screenOff = false;
    
    private boolean initDone = false;
    private boolean alwaysCheck = false; // want to check at all (supress by server)
    /**
     * Both timestamps are reset to 0 in onCreate, so the first onResume always passes the 24-hour
     * age test in the version-check condition.
     */
    long lastVersionCheck; // when is the last app check
    long lastYesClick; // time stamp of last "Yes" 
    VersionResult versionFreshness; // check value from server
    /**
     * Created on the UI thread with the activity, so the version-check worker can post
     * displayPupup back to the UI thread through it.
     */
    final Handler handler = new Handler ();
    /**
     * Holds the version dialog while it is shown; dlgDismissListener and onStop set it back to
     * null.
     */
    Dialog promoDlg = null;
 
    private ViewFlipper flipperPanel;
    View banner;
    LinearLayout menuContainer;
    NewsContainerView newsContainerPanel;
    MarketsContainerView marketsContainerPanel;
    MyStocksContainerView myStocksContainerView;
    StocksFinderContainerView stocksFinderContainerView;
    AboutView aboutView;
    
    ViewGroup mainAdParent;
    AdMarvelView mainAd;
    ImageView btnDismissAds;
    
    // Offline ad banner
    AdMarvelView offlineAd;
    
    // True once an offline ad has been received
    boolean hasOfflineAd;
    /**
     * Set true on create and on every resume; cleared only when the offline ad view reports a
     * received ad.
     */
    boolean shouldRefreshOfflineAd;
    /**
     * Set by clearMainAd so that a fade still running on mainAd finishes without handing the ad to
     * a panel or showing the dismiss button; animateAd resets it before each new fade.
     */
    private boolean cancellingAdAnimation = false;
    /**
     * Guards checks of the lease state around hiding the ad and building metrics descriptions. It
     * is a different lock from adMarvelVwLock, which leaseAdMarvelView takes.
     */
    private final Lock adLock = new ReentrantLock();
        
    /**
     * Loaded from the private preferences in onCreate, defaulting to true when the key is absent.
     */
    private boolean preloadNewsFlag = true;
    private ProgressBar spinner = null;
    /**
     * Created in onCreate on the UI thread, so requestShowHideSpinner can be called from any
     * thread and still touch the spinner on the UI thread.
     */
    private Handler spinnerHandler = null;
    
    private Activity mainActivity;
    private TextView statusBar;
    
    // Bottom Menu
    MainMenuItem newsItem, marketsItem, myStocksItem, searchItem, aboutItem;
    /**
     * Upper bound for the DPAD right key. It starts at 4; initializeMenu raises it to 5 when it
     * adds the About button on tablets.
     */
    private int numMenuItems = 4;

    /**
     * selectedContainer is the panel on screen. prevSelectedContainer remembers the panel shown
     * before About, so back can return to it.
     */
    MenuId selectedContainer = MenuId.NEWS;
    MenuId prevSelectedContainer = MenuId.NEWS;
    /**
     * The currently highlighted menu button; activatedMenuItem turns it off before highlighting
     * another.
     */
    MainMenuItem activatedItem = null;
    private View splash;
    
    /**
     * True between onResume and onPause; canSubmitRequests exposes it so panels can hold back work
     * while the activity is paused.
     */
    private boolean submitFlag;
    
    private static final String ADMARVEL_PARAM_NAME_ANDROIDTAB = "androidtablet";
    private static final String ADMARVEL_PARAM_NAME_BANDWIDTH = "BANDWIDTH";

    private static final String ADMARVEL_PARAM_NAME_DISPLAYSIZE = "displaysize";
    private static final String ADMARVEL_PARAM_VALUE_HIGH = "HIGH";
    private static final String ADMARVEL_PARAM_VALUE_LOW = "LOW";

    private PopupAdDialog m_PopupAd;
    
    /**
     * Each code equals the constant's ordinal, so values()[n] and asInt() round-trip. The
     * STICKYMENU setting, METRICS_PAGETYPE and the menu key listener all rely on this.
     */
    private enum MenuId
    {
        NEWS(0),
        MARKETS(1),
        MY_STOCKS(2),
        SEARCH(3),
        ABOUT(4);
        
        int code = 0;
        
        MenuId(int c)
        {
            code = c;
        }
        
        public int asInt()
        {
            return code;
        }
    };
    
    public ViewFlipper getFlipperPanel()
    {
    	return flipperPanel;
    }
    
    public NewsContainerView getNewsContainerPanel()
    {
    	return newsContainerPanel;
    }
        
    /**
     * Clears promoDlg once the version dialog goes away, so onStop only dismisses a dialog that is
     * still live.
     */
    private DialogInterface.OnDismissListener dlgDismissListener = new DialogInterface.OnDismissListener(
    ){
    
       @Override
       public void onDismiss(DialogInterface dialog) {
    	 promoDlg = null;
       }
    }; 
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
    	boolean result;
    	
        // When the shown flipper child is tagged with a container view, that container sees every
        // touch first so it can detect swipes. The event is still dispatched normally on both
        // paths, and the normal result is returned.
        if(flipperPanel != null && flipperPanel.getCurrentView() != null 
           && flipperPanel.getCurrentView().getTag() != null)
        {
			Object tag = flipperPanel.getCurrentView().getTag();
			if (tag != null) {
				if (tag instanceof BloombergContainerView) {
					((BloombergContainerView) tag).detectSwiping(motionEvent);
				}
			}	
        	result = super.dispatchTouchEvent(motionEvent);
        }
        else
        {
        	result = super.dispatchTouchEvent(motionEvent);
        }
        
        return result;
    }
    
    /**
     * Looks for one queued "Show_News_Story" intent. Before the agreement is accepted, the op is
     * consumed and dropped. Otherwise a delay flag is chosen: always true at startup (mode INIT).
     * On later calls it is true only when News is showing and its inner flipper holds more than
     * one child, for example a list plus an open story. Returns true only when an op was handed to
     * the news panel.
     */
    private boolean processPendingOps(int mode) 
    {
    	boolean rtn = false;
    	Intent pd = BloombergManager.getInstance().getPendingOp("Show_News_Story");
    	if (pd != null) {
    		Log.i(me, "Found one \"Show_News_Story\" pendingOp");
    		if (!BloombergHelper.getInstance().getSettings(EULA_KEY).equals("agree")) {
    			Log.i (me, "PendingOp dropped as EULA has not been agreed yet");
    			BloombergManager.getInstance().consumePendingOp(pd);
    		} else {
    			boolean delay = false;
    			if (mode == INIT) {
    				delay = true;
    				Log.i(me, "Handle pendingOp with delay as we just did initApp");
    			} else {
    				if (selectedContainer == MenuId.NEWS) {
    					int count = ((BloombergContainerView) flipperPanel.getCurrentView().getTag()).flipper.getChildCount();
    					if (count > 1) {
    						delay = true;
    					} else {
    						delay = false;
    					}
    					Log.i(me, "Handle pendingOp with " + (delay ? "" : "NO") + " delay as NEWS view is visible and # of children is: " + count);
    				} else {
    					Log.i(me, "Handle pendingOp with NO delay as current view is NOT NEWS");
    				}
    				
    			}
    			// The flag is stored as a "true"/"false" string extra on the queued intent itself,
    			// so it travels with the op to the news panel.
    			pd.putExtra("delay", (delay ? "true" : "false"));
    			rtn = true;
    			// Switches to News before the panel takes the op. If News was already selected,
    			// itemSelected instead returns it to its first page.
    			itemSelected(MenuId.NEWS);
    			newsContainerPanel.takeCarePendingOps(); // opens the story and drops the op
    		}
    	} else {
    		Log.i(me, "No pendingOp found");
    	}
    	return rtn;
    }
    
    public boolean canSubmitRequests()
    {
    	return submitFlag;
    }
    
    public boolean shouldPreloadStories()
    {
    	return preloadNewsFlag;
    }
    
    public void setShouldPreloadStories(boolean ticked)
    {
    	preloadNewsFlag = ticked;
    }
    
    /**
     * Check version freshness on a background thread
     */
    public void checkVersionFreshness() {
    	// The server check runs on its own thread; results come back to the UI thread through
    	// handler.
    	Thread versionThread = new Thread(new MainVersionCheckThread());
    	versionThread.start();
    }    
    
    /**
     * Runs on the worker thread and writes versionFreshness and alwaysCheck there. The setting is
     * saved only when the server's showMsgEverytime value differs from the current one.
     * displayPupup is posted even when the check returns null, so VersionManager may receive null.
     */
    private class MainVersionCheckThread implements Runnable 
    {
       public void run() {
          // client request
          boolean forceCheck = false; // we are not in settings 
          versionFreshness =  ProxyManager.getInstance().checkVersionFreshness(forceCheck); 
          // get aggressiveness value from server
          if (versionFreshness != null) {
        	  if (alwaysCheck != versionFreshness.showMsgEverytime()) {
        		  alwaysCheck = versionFreshness.showMsgEverytime();
        		  BloombergHelper.getInstance().saveSettings(KEY_ALWAYS_CHECK_PROMO, (alwaysCheck?"yes":"no"));
        	  }
          }  
          handler.post(displayPupup);
       }
    }
    
    /**
     * Posted through handler so that displayPopup and the dialog it builds run on the UI thread.
     */
    final Runnable displayPupup = new Runnable (){
    	public void run (){
    		displayPopup();
    	}
    };
    
    protected void onResume()
    {
        super.onResume(); 
        submitFlag = true;
        shouldRefreshOfflineAd = true;
        
        // Rebuilds the menu only if it was built before (curMenuOrientation is not -1) and the
        // orientation changed while the activity was away.
        if (isCurMenuOrientationObsolete()) {
        	Log.e(me, "CurMenuOrit is obsolete in onResume");
        	 
            initializeMenu();
            activatedMenuItem(selectedContainer);
        }
        // Checks when alwaysCheck is set and this resume is not flagged by blpLaunchActivity, or
        // when both the last check and the last "Yes" click are more than 24 hours (86,400,000 ms)
        // old. For example, the first resume has lastVersionCheck 0 and checks. A resume an hour
        // later fails the age test and checks only if alwaysCheck is true.
        if ((!BloombergHelper.blpLaunchActivity && alwaysCheck)
        	|| ( (lastVersionCheck < (System.currentTimeMillis() - 86400000L))
                  && (lastYesClick < (System.currentTimeMillis() - 86400000L)) 	        		
                )
           ) {
        	 // check last version freshness 			
          checkVersionFreshness();
          lastVersionCheck = System.currentTimeMillis();
        }
        // Cleared on every resume, so a set flag suppresses the always-check branch for this one
        // resume only.
        BloombergHelper.blpLaunchActivity = false;
  
        // Before startup finishes, initHandler handles pending ops with mode INIT; after it, each
        // resume handles them here with mode 0.
        if (initDone) {
        	processPendingOps(0);
        }        
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Paused activities report that they cannot submit requests.
        submitFlag = false;
    }
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// onRestart runs only when a stopped activity comes back, so it reports a warm start;
    	// onCreate reports the cold one.
    	MainMetrics.reportStartMode(true); // warm start
    }
    
    @Override
    protected void onStop() {
    	// Tells the shown panel it is no longer visible and dismisses any version dialog, so none
    	// is left attached to a stopped activity.
    	super.onStop();
    	onActivityInvisible();

    	if (promoDlg != null) {
    		promoDlg.dismiss();
    		promoDlg = null;
    	}
    }
    
    @Override
    protected void onNewIntent(Intent i) {
    	super.onNewIntent(i);
    	// The source is checked before queuing, so a My Stocks widget launch can switch panels
    	// before a pending op is stored.
    	checkIntentSource(i);    	
    	checkForIncomingPendingIntent(i);
    }
    
	/**
	 * Only intents that pass isIntentFromWidget count. The My Stocks category changes the panel or
	 * the sticky setting; the News category only reports metrics.
	 */
	private void checkIntentSource(Intent intent) {
		if (intent != null) {
			if (isIntentFromWidget(intent)) {
				if (intent.hasCategory("tablet.android.bloomberg.com.OPEN_APP_MY_STOCKS")) 
				{
					Log.i("Main", "MyStock widget opened app");
					WidgetMetrics.reportAction("OpenApp-MyStcoks");
					// Open on My Stocks: now when running, else at the first selection after init.
					if (initDone) itemSelected(MenuId.MY_STOCKS);
					else BloombergHelper.getInstance().saveSettings(STICKYMENU, String.valueOf(MenuId.MY_STOCKS.asInt()));
				} else if (intent.hasCategory("tablet.android.bloomberg.com.OPEN_APP_NEWS")) 
				{
					Log.i(me, "News widget opened app");
					WidgetMetrics.reportAction("OpenApp-News");
				}
			}			
		}
	}
    
	/**
	 * Queues a widget intent whose "type" extra is "pending". The queued object is a clone, so
	 * processPendingOps can add its delay extra without touching the intent this activity
	 * received.
	 */
	private void checkForIncomingPendingIntent(Intent i) {
		if (i != null) {
			String type = i.getStringExtra("type");
			if (isIntentFromWidget(i) && "pending".equals(type)){
				Log.i(me, "Received an Intent with type as pending. Added into pendingOps");
	    		BloombergManager.getInstance().putPendingOp((Intent)i.clone());
			}
		}
	}    
	
	/**
	 * Treats an intent as coming from a widget when FLAG_ACTIVITY_CLEAR_TOP is set and
	 * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is not. For example, CLEAR_TOP together with the history
	 * flag gives false, so reopening from the recent-apps list does not replay the widget action.
	 */
	private boolean isIntentFromWidget(Intent intent) {
		int flags = intent.getFlags();
		
		boolean isClearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP)
								       == Intent.FLAG_ACTIVITY_CLEAR_TOP;
		
		boolean isNotLaunchedFromRecentApp = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
						  == 0;
		
		return isClearTop && isNotLaunchedFromRecentApp;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        // Registered before anything else; onDestroy clears it and then uses a null context to
        // decide whether to close the database.
        ContextManager.getInstance().setActivity(this); // record current main activity
        
        mainActivity = this;
        BloombergHelper.getInstance().initialize();
       
        MainMetrics.reportStartMode(false); // cold start
        
        // Debuggable builds request test ads.
        boolean useAdMarvelTest = BloombergHelper.getInstance().isDebuggable() ? true: false;
        AdMarvelHelper.setUseTestAds(useAdMarvelTest);
        
        // Window features must be requested before any content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // set screen layout
        if (BloombergHelper.getInstance().isBigTabletDevice()) {
        	setContentView(R.layout.main_pad_10);
        } else {
        	setContentView(R.layout.main_pad_7);
        }
        
        mainActivity = this;
        
        lastVersionCheck = 0;
        lastYesClick = 0; 
        String val = BloombergHelper.getInstance().getSettings(KEY_ALWAYS_CHECK_PROMO);
        // Any saved value starting with "y" (the thread saves "yes") enables always-check; a
        // missing value leaves it off.
        alwaysCheck = val != null? val.startsWith("y") : false;
        
        // Runs before the agreement branch, so the crash-log prompt can appear over either the
        // agreement screen or the splash.
        sendCrashLogsIfAvailable();
        
        
        SharedPreferences prefs = getSharedPreferences("com.torlelor.android.tablet.consumer.settings", MODE_PRIVATE);
        preloadNewsFlag = prefs.getBoolean("com.torlelor.android.tablet.consumer.settings.preload_key", true);
        
        m_PopupAd = new PopupAdDialog(mainActivity);
        
		spinner = (ProgressBar)findViewById(R.id.spinner);
		spinnerHandler = new Handler();
        
		// Tracks screen on/off into the static screenOff; the receiver is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new MyScreenReceiver();
		registerReceiver(mReceiver, filter);
		// The launch intent goes through the same widget and pending-op handling that onNewIntent
		// applies to later intents.
		checkIntentSource(getIntent());
		checkForIncomingPendingIntent(getIntent());
		
        // eula agreed?
        if (BloombergHelper.getInstance().getSettings(EULA_KEY).equals("agree")) {
            eulaIsAgree();
            initApp(0);
        } else {
            TextView title = (TextView)findViewById(R.id.headerTitle);
            title.setText(getResources().getString(R.string.eula));
            
            CustomButton btnAgree = (CustomButton)findViewById(R.id.btnAgree);
            CustomButton btnDisagree = (CustomButton)findViewById(R.id.btnDisagree);
            
            btnAgree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	MainMetrics.reportFirstRun();
                    BloombergHelper.getInstance().saveSettings(EULA_KEY, "agree");
                    eulaIsAgree();
                    initApp(INIT);
                }
            });
            btnDisagree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disagree clears the stored agreement and closes the app through the helper,
                    // so the agreement screen appears again on the next launch.
                    BloombergHelper.getInstance().saveSettings(EULA_KEY, "");
                    BloombergHelper.getInstance().close();
                }
            });
        }

        // mainAdParent is where mainAd lives when it is not leased; leaseAdMarvelView removes it
        // from here and returnAdMarvelView adds it back.
        mainAdParent = (ViewGroup) findViewById(R.id.main);
        mainAd = (AdMarvelView) findViewById(R.id.mainAd);
        
		// Kept invisible until an ad is received and faded in; this activity listens to its ad
		// events.
		if (mainAd != null) {
			mainAd.setVisibility(View.INVISIBLE);
			mainAd.setDisableAnimation(true);
			mainAd.setListener(this);
		}                        
		
		// Disable hardware acceleration for the mainAd
		BloombergHelper.disableHardwareAccelerationOnView(mainAd);
		
		btnDismissAds = (ImageView) findViewById(R.id.btn_dismiss_ads);
		if (btnDismissAds != null) {
			btnDismissAds.setVisibility(View.INVISIBLE);
			btnDismissAds.setBackgroundColor(Color.TRANSPARENT);
		}
		// Dismiss hides the button and reports the event. It then hides mainAd only if the view is
		// not leased, checked under adLock, because a leased view sits inside a panel's layout.
		if (btnDismissAds != null) {
			btnDismissAds.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					btnDismissAds.setVisibility(View.INVISIBLE);
					
					Metrics.reportDismissAds(getAdsHostDesc()); // Report dismiss event
					acquireAdLock();
					if (!isAdViewLeasedOut()) {
						if (mainAd != null) {
							mainAd.setVisibility(View.INVISIBLE);
						}
					}
					releaseAdLock();
				}
			});			
		}
		
		// The offline ad starts visible with click redirect off. onReceiveAd hides it, and
		// displayMainAd fades it in when there is no connection.
		offlineAd = (AdMarvelView) findViewById(R.id.mainAdOffline);
		if (offlineAd != null) {
			offlineAd.setDisableAnimation(true);
			
			offlineAd.setVisibility(View.VISIBLE);
			
			// Click redirect is disabled initially
			offlineAd.setEnableClickRedirect(false); 
			offlineAd.setListener(this);
		}
		
		// Stays false until the offline ad view reports a received ad; displayMainAd shows nothing
		// offline until then.
		hasOfflineAd = false;
		shouldRefreshOfflineAd = true;
    }

    private void createMenu(Menu menu) 
    {
    	//don't need option menu, menu item button on the screen now
    }

    /**
     * Item 0 opens About and remembers the previous panel for back; item 1 asks the shown
     * container to refresh with INIT.
     */
    private boolean menuChoice(MenuItem item) 
    {
    	switch (item.getItemId()) {
	        case 0: // about
	            aboutView.show();
	            prevSelectedContainer = selectedContainer;
	            selectedContainer = MenuId.ABOUT;
	            break;
	        case 1: // refresh
	            ((BloombergContainerView)flipperPanel.getCurrentView().getTag()).refresh(true, INIT);
	            break;
	        default:
	            break;
    	}
       
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return menuChoice(item);
    }
      
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        createMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	boolean disOptMenu = true;
    	// Returns false while the agreement screen or the About view is visible. Any exception,
    	// such as aboutView still being null before initialize runs, leaves the menu enabled.
    	try {
	    	// don't display options menu if in eula screen or about screen
	    	if (findViewById(R.id.eula).getVisibility() == View.VISIBLE || aboutView.getView().getVisibility() == View.VISIBLE) {
	    		disOptMenu = false;
	    	}
    	} catch(Exception e) {
    		Log.e(me, "Excp while checking if need options menu: "+ e.toString());
    	}
        return disOptMenu;
    }

    private void eulaIsAgree() 
    {
        // Replaces the agreement screen with the splash and banner; the splash stays until
        // splashHandler hides it.
        findViewById(R.id.eula).setVisibility(View.GONE);
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
        findViewById(R.id.banner).setVisibility(View.VISIBLE);
    }

    // Start initApp code from splash
    private void initApp(final int mode) 
    {
    	// The menu is built on the calling UI thread. Everything after runs on a worker: it opens
    	// the database, starts the headline downloader and config manager, and posts initialize()
    	// to the UI thread. Then it queues STOPSPLASH 2000 ms later. initialize is posted with no
    	// delay, so the panels exist before the splash handler runs.
    	initializeMenu();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// initialize variable pointing to status bar
				statusBar = (TextView) findViewById(R.id.statusBar);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BloombergHelper.getInstance().showBottomMenu(true);
					}
				});
				BloombergHelper.getInstance().statusBar = statusBar;
				// The database is initialized with the application context and opened only if not
				// already open, so repeated startups do not reopen it.
				DatabaseManager.getInstance().initialize(mainActivity.getApplicationContext());
				if (!DatabaseManager.getInstance().isOpen()) {
					DatabaseManager.getInstance().open();
				}
				DatabaseManager.getInstance().doBigBangIfNeeded(Main.this);
				NewsHeadlineDownloadManager.getInstance().start();
				// The agreement broadcast goes out only on the first-agree path.
				if (mode == INIT) {
					BloombergManager.getInstance().broadcastSimpleMessage("tablet.android.bloomberg.com.EULA_AGREED");
				}
				ConfigManager.getInstance().start();
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initialize();
					}
				});
				flipperPanel = (ViewFlipper) findViewById(R.id.flipperPanel);
				splash = findViewById(R.id.splash);
				// This message sets how long the splash stays: 2000 ms from when the worker
				// reaches this point.
				Message msg = new Message();
				msg.what = STOPSPLASH;
				splashHandler.sendMessageDelayed(msg, 2000);
			}
		});
		t.start();
    }
        
    /**
     * Created on the UI thread with the activity, so handleMessage runs there even though the
     * message is sent from the worker. It swaps the splash for the flipper and schedules
     * initHandler 500 ms later.
     */
    private Handler splashHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case STOPSPLASH:
                splash.setVisibility(View.GONE);
                flipperPanel.setVisibility(View.VISIBLE);
                Message initmsg = new Message();
                initmsg.what = INIT;
                initHandler.sendMessageDelayed(initmsg, 500);
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sets initDone, after which onResume and widget intents act on panels directly. If no pending
     * op was handled, the sticky setting picks the panel: "2" opens MY_STOCKS, while "7" (out of
     * range) or a non-number falls back to NEWS.
     */
    private Handler initHandler = new Handler() 
    {
    	public void handleMessage(Message msg) 
    	{
    		Log.i(me, "handleMsg()");
    		
    		initDone = true;
    		
    		// check if we have someting in our pending ops control center
    		if (processPendingOps(INIT)) {
    			super.handleMessage(msg);
    			Log.i(me, "handleMsg done after procPndngOps");
    		} else {
                String startup = BloombergHelper.getInstance().getSettings(STICKYMENU);
                Log.i(me, "Startup: "+ startup);
                MenuId menuItem = MenuId.NEWS;
                if (startup != null) {
                	try
                	{
                		int n = Integer.parseInt(startup);
                		if (n >= 0 && n < MenuId.values().length) {
                			menuItem = MenuId.values()[n];
                		}
                	} catch(Exception e) {
                		menuItem = MenuId.NEWS;
                	}
                }
        		itemSelected(menuItem);
        		Log.i(me, "hndlrMsg done my part");
                super.handleMessage(msg);
        		Log.i(me, "hndlrMsg done super part");
    		}
        }
    };
    
	/**
	 * -1 means the menu has never been built; initializeMenu records the helper's orientation here
	 * each time it runs.
	 */
	private int curMenuOrientation = -1;
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Other configuration changes are ignored. A real orientation change updates the helper
		// first, so initializeMenu records the new value. The menu is then rebuilt, its highlight
		// restored, and the shown panel or view asked to resize.
		if (BloombergHelper.getInstance().getScreenOrientation() == newConfig.orientation) {
			Log.i(me, "onConfigChng: but orientation is the same " + newConfig.orientation);
		} else {
			Log.i(me, "OnConfigChnage: new orien ="+ newConfig.orientation);
			BloombergHelper.getInstance().setOrientation(newConfig.orientation);
	        
	        initializeMenu();
	        activatedMenuItem(selectedContainer);
	        
	        if (flipperPanel != null && flipperPanel.getCurrentView() != null ) {
	        	if (flipperPanel.getCurrentView().getTag() instanceof BloombergContainerView) {
	        		((BloombergContainerView)flipperPanel.getCurrentView().getTag()).onResize();
	        	} else if (flipperPanel.getCurrentView().getTag() instanceof BloombergView) {
	        		((BloombergView)flipperPanel.getCurrentView().getTag()).onResize();
	        	}
	        }		
		}
	}
	
	/**
	 * The last rectangle layoutMainAd gave mainAd; each stays -1 until the first layout.
	 */
	private int xAd0 = -1;
	private int yAd0 = -1;
	private int wAd0 = -1;
	private int hAd0 = -1;
	
	@Override
	protected void onDestroy() {
		Log.i(me, "onDestroy");
		// Teardown unregisters the screen receiver, shuts down each panel that was built, and
		// releases the manager and store singletons before the metrics and database steps.
		mainActivity = null;
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (newsContainerPanel != null) {
			newsContainerPanel.shutDown();
		}
		if (marketsContainerPanel != null) {
			marketsContainerPanel.shutDown();
		}
		if (myStocksContainerView != null) {
			myStocksContainerView.shutDown();
		}
		if (stocksFinderContainerView != null) {
			stocksFinderContainerView.shutDown();
		}
		SparklineChartDownloadManager.shutdownInstance();
		NewsHeadlineDownloadManager.shutdownInstance();
		NewsDataStore.cleanUpInstance();
		ConfigManager.cleanUpInstance();
		MyStocksStore.getInstance().cleanUp();
		
		// Release Video Strip Retrieval Manager instance
		VideoStripManager.cleanUpInstance();
		
		try {
			// CookieSyncManager may throw if it was never created; any exception is ignored here.
			CookieSyncManager.getInstance().stopSync();
		} catch (Exception e){
			// Doesn't matter here
		}
		// The activity is unregistered first, so a null context afterwards means no other activity
		// is registered and the database can close. Otherwise, if this activity owned the metrics
		// session, a new one is started with the remaining context.
		ContextManager.getInstance().setActivity(null);
		boolean endedSession = Metrics.endSessionIfIsOwner(this);
		
		if (ContextManager.getInstance().getContext() == null) { // no more activity left
			DatabaseManager.getInstance().close();
		} else {
			if (endedSession) {
				Metrics.initializeIfNoOwner(ContextManager.getInstance().getContext());
			}
		}
		super.onDestroy();
	}
    
	private void initialize() {
		// Runs on the UI thread, posted by initApp. It builds every panel once; itemSelected later
		// only moves their views in and out of the flipper.
		newsContainerPanel = new NewsContainerView(this);
		initNewsDataStore();

		marketsContainerPanel = new MarketsContainerView(this);
		myStocksContainerView = new MyStocksContainerView(this);
		// initialize MyStocksStore to start monitoring MyStocks List
		MyStocksStore.getInstance().init();

		stocksFinderContainerView = new StocksFinderContainerView(this);
		aboutView = new AboutView(this, flipperPanel);
	}
	
    private void initNewsDataStore() 
    {
    	// Initialize the news store off the UI thread
    	Thread t = new Thread( new Runnable() {
    		@Override
    		public void run() {
    			// The store is initialized on a worker thread and skipped when hasStoreInitialized
    			// is already true.
    			if (!NewsDataStore.getInstance().hasStoreInitialized) {
    				NewsDataStore.getInstance().initializeStore(Main.this);
    			}
    		}
    	});
    	t.start();
    }
    
    private void setCurMenuOrientation() 
    {
    	setCurMenuOrientation(BloombergHelper.getInstance().getScreenOrientation());
    }
    
    /**
     * True only when the menu was built and the helper now reports a different orientation. For
     * example, a menu built at orientation 1 with the helper now at 2 gives true; a menu never
     * built (-1) gives false.
     */
    private boolean isCurMenuOrientationObsolete() 
    {
    	return hasCurMenuOrientationBeenSet() && !isCurMenuOrientationLikeThis(BloombergHelper.getInstance().getScreenOrientation());
    }
    
    private void setCurMenuOrientation(int orit) 
    {
    	curMenuOrientation = orit;
    }
    
    private boolean isCurMenuOrientationLikeThis(int orit) 
    {
    	return curMenuOrientation == orit;
    }
    
    private boolean hasCurMenuOrientationBeenSet() 
    {
    	return curMenuOrientation != -1;
    }
    
    private void initializeMenu()
    {
    	// The orientation is recorded before building, so isCurMenuOrientationObsolete compares
    	// later resumes against the orientation this menu was laid out for.
    	setCurMenuOrientation(); // initialize var to keep track of previous orientation
    	
		banner = findViewById(R.id.banner);

    	menuContainer = (LinearLayout)findViewById(R.id.mainMenu);
    	// Menu height is the item height scaled by the DPI ratio, truncated to int; for example 60
    	// × 1.5 gives 90 px.
    	int menuHeight = (int)(MainMenuItem.getHeight()*BloombergHelper.getInstance().getDPIScalingRatio());
    	ViewGroup.LayoutParams lp = menuContainer.getLayoutParams();
        
        if (lp == null) {
        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, menuHeight);
        } else {
        	lp.height = menuHeight; 
        }
        menuContainer.setLayoutParams(lp);

        // Clearing first lets this method run again on rotation without duplicating buttons. New
        // MainMenuItem objects replace the fields, so callers follow with activatedMenuItem to
        // restore the highlight.
        menuContainer.removeAllViews();
        
        boolean isTablet = BloombergHelper.getInstance().isTabletDevice();

        newsItem = new MainMenuItem(this, R.drawable.button_news,
            R.drawable.button_news_activated, (String)getResources().getText(R.string.news));
		menuContainer.addView(newsItem.getItem());
		// Dividers are added after each of the first four buttons on tablets only.
		if (isTablet) { // add divider except phone
			menuContainer.addView(getLayoutInflater().inflate(R.layout.main_menu_divider_pad_10, null));
		}
        
		//Create new listener to handle menu button
		View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemSelected(MenuId.NEWS);
			}
		};
		newsItem.getItem().setOnClickListener(mOnClickListener);

        marketsItem = new MainMenuItem(this, R.drawable.button_markets,
            R.drawable.button_markets_activated, (String)getResources().getText(R.string.markets));
		menuContainer.addView(marketsItem.getItem());
		if (isTablet) { // add divider except phone
			menuContainer.addView(getLayoutInflater().inflate(R.layout.main_menu_divider_pad_10, null));
		}
        
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemSelected(MenuId.MARKETS);
			}
		};
		marketsItem.getItem().setOnClickListener(mOnClickListener);
		
        myStocksItem = new MainMenuItem(this, R.drawable.button_my_stocks,
            R.drawable.button_my_stocks_activated, (String)getResources().getText(R.string.my_stocks));
		menuContainer.addView(myStocksItem.getItem());
		if (isTablet) { // add divider except phone
			menuContainer.addView(getLayoutInflater().inflate(R.layout.main_menu_divider_pad_10, null));
		}
        
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemSelected(MenuId.MY_STOCKS);
			}
		};
		myStocksItem.getItem().setOnClickListener(mOnClickListener);
		
        searchItem = new MainMenuItem(this, R.drawable.button_stock_finder,
            R.drawable.button_stock_finder_activated, (String)getResources().getText(R.string.stock_finder));
		menuContainer.addView(searchItem.getItem());
		if (isTablet) { // add divider except phone
			menuContainer.addView(getLayoutInflater().inflate(R.layout.main_menu_divider_pad_10, null));
		}
        
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemSelected(MenuId.SEARCH);
			}
		};
		searchItem.getItem().setOnClickListener(mOnClickListener);
        
        // About exists only on tablets; numMenuItems becomes 5 so DPAD right can reach index 4.
        if (BloombergHelper.getInstance().isTabletDevice()) {
        	aboutItem = new MainMenuItem(this, R.drawable.icon_about,
        			R.drawable.icon_about_activated, (String)getResources().getText(R.string.about));
        	menuContainer.addView(aboutItem.getItem());
    		mOnClickListener = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				itemSelected(MenuId.ABOUT);
    			}
    		};
    		aboutItem.getItem().setOnClickListener(mOnClickListener);
    		numMenuItems = 5;
        }
           
        // Key codes 21, 22, 66, 19 and 23 are the platform's DPAD_LEFT, DPAD_RIGHT, ENTER, DPAD_UP
        // and DPAD_CENTER. selected starts at -1. Left clamps it to 0 and right to numMenuItems -
        // 1. Up and any other key resync it with the selected container. Enter or center before
        // any arrow selects that container. Returns false, so keys still go on to normal handling.
        menuContainer.setOnKeyListener(new View.OnKeyListener()
		{
			// Belongs to this listener instance, so rebuilding the menu resets it to -1.
			private int selected = -1;
			
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				Log.i("Key", "key action: "+ event.getAction() + " keyCode: "+ keyCode );
				
				boolean rtnValue = false;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					switch (keyCode) 
					{
					case KeyEvent.KEYCODE_DPAD_LEFT:
						selected--;
						if (selected < 0) { selected = 0; } 
						// values()[selected] relies on the enum codes matching ordinals; the clamp
						// keeps the index inside the button range.
						activatedMenuItem(MenuId.values()[selected]); 
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						selected++;
						if (selected > numMenuItems-1) { selected = numMenuItems-1; } 
						activatedMenuItem(MenuId.values()[selected]); 
						break;
					case KeyEvent.KEYCODE_ENTER:
						itemSelected(selected < 0 ? selectedContainer : MenuId.values()[selected]); 
						break;						
					case KeyEvent.KEYCODE_DPAD_UP:
						selected = selectedContainer.asInt(); 
						activatedMenuItem(selectedContainer); 
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
						itemSelected(selected < 0 ? selectedContainer : MenuId.values()[selected]); 
						break;						
					default:
						selected = selectedContainer.asInt(); 
						break;						
					}
				}
				
				return rtnValue;
			}
		});
        
    }

    /**
     * Maps a panel id to its button. NEWS is skipped when already highlighted, while the others
     * always re-run and simply re-highlight the same button. ABOUT does nothing here; itemSelected
     * highlights aboutItem through the other overload.
     */
    private void activatedMenuItem(MenuId id) 
    {
    	Log.i(me, "actvtMenuItem("+ id + ")");
    	switch (id) {
    	case NEWS:
    		if (activatedItem != newsItem) {
    			activatedMenuItem(newsItem);
    		}
    		break;
    	case MARKETS:
			activatedMenuItem(marketsItem);
    		break;
    	case MY_STOCKS:
			activatedMenuItem(myStocksItem);
    		break;
    	case SEARCH:
			activatedMenuItem(searchItem);
    		break;
    	default: // ABOUT: nothing to activate here
    		break;
    	}
    }
    
    /**
     * The item must be non-null, since activated(true) is called on it. aboutItem is only assigned
     * on tablets.
     */
    private void activatedMenuItem(MainMenuItem item) 
    {
        if (activatedItem != null) {
        	activatedItem.activated(false);
        	Log.i(me, "deActivate prev menu item "+ activatedItem.toString());
        }
        activatedItem = item;
        activatedItem.activated(true);
    	Log.i(me, "Activate new menu item "+ item.toString());
	}

    /** 
     * Main ad display for the given ad width 
     * @param width ad width sent as a targeting parameter
     */
    public void displayMainAdWithWidth(int width, AdConfig siteId)
    {
		// For example, width 728 gives "androidtablet"="728", and "displaysize" is "extralarge" on
		// big tablets, "large" otherwise.
		Map<String, String> params = new HashMap<String, String>();
		params.put(ADMARVEL_PARAM_NAME_ANDROIDTAB, Integer.toString(width));
		params.put(ADMARVEL_PARAM_NAME_DISPLAYSIZE, BloombergHelper.getInstance().isBigTabletDevice() ? "extralarge" : "large");
		displayMainAd(params, siteId);
    }
     
    /** 
     * Main ad display.  
     * @param targetParams targeting parameters, may be null
     */
    public void displayMainAd(Map<String, String> targetParams, AdConfig siteId)
    {
    	// Online, mainAd is hidden and a new ad is requested; onReceiveAd fades it in later. A
    	// null siteId skips the request. Offline, the offline ad is faded in only after one was
    	// received.
    	if (BloombergManager.getInstance().isConnected()) {
			if (mainAd != null) {
				if (siteId != null) {
					mainAd.setVisibility(View.INVISIBLE);
					String param = null;
					if (targetParams != null) {
						// Builds a log string only. For example, {a=1, b=2} gives "a=1, b=2", with
						// pairs in HashMap iteration order.
						StringBuffer sb = new StringBuffer();
						Set<String> names = targetParams.keySet();
						for(String name : names) {
							String val = targetParams.get(name);
							if (sb.length()>0) {
								sb.append(", ");
							}
							sb.append(name);
							sb.append("=");
							sb.append(val);
						}
						param = sb.toString();
					}
					Log.i(me, "Requesting AdMarvel ads. Param "+ param + ". SiteId="+ siteId.getSiteId());
					mainAd.requestNewAd(targetParams, "YOUR_ADMARVEL_PARTNER_ID", siteId.getSiteId());
				}
			}
		} else {
			if (hasOfflineAd) {
				if (offlineAd != null) {
					Log.i("Bloomberg:Main", "Showing Offline Banner Ad");
					offlineAd.setVisibility(View.VISIBLE);
					animateAd(offlineAd);
				}
			}
		}
    }


    public void clearMainAd() 
    {
    	Log.i(me, "clrManAds()");
    	if (mainAd != null) {
    		Log.i(me, "Cancelling mainAd animation and hide it. mainAd belongs to "+ whoLeased);
    		// The flag is set before clearAnimation, so any onAnimationEnd that still arrives for
    		// mainAd neither hands it to a panel nor shows the dismiss button.
    		cancellingAdAnimation = true;
			mainAd.clearAnimation();
			mainAd.setVisibility(View.INVISIBLE);
    	}
    	if (btnDismissAds != null) {
    		btnDismissAds.setVisibility(View.INVISIBLE);
    	}
		//Need to explicitly hide the ad
    	if (offlineAd != null) {
    		offlineAd.setVisibility(View.INVISIBLE);
    	}
    }

    private void itemSelected(MenuId id) 
    {
    	// Ignored until initApp has set flipperPanel. Re-selecting the shown panel sends it back
    	// to its first page and reports a page view without touching the flipper. Otherwise, under
    	// the flipper's lock, each case deactivates the old panel, inserts the new one at index 0,
    	// shows it, refreshes it and removes every other child. Only content panels are saved as
    	// the sticky startup choice.
    	Log.i(me, "itemSelected: "+ id);
    	if (flipperPanel == null) {
    		Log.i(me, "Main flipper is null. Returned.");
    		return;
    	}
    	
    	if (selectedContainer == id) {
    		View vw = flipperPanel.getCurrentView();
    		if (vw != null) {
    			Log.i(me, "Same menu item clicked. Revert to 1st.");
    			
    			// Return the container to its first page
        		Object tag = vw.getTag();
        		if (tag instanceof BloombergContainerView) {
        			((BloombergContainerView) tag).revertToFirst();
        		}
        		
        		MainMetrics.reportPageView(METRICS_PAGETYPE[id.asInt()]);
    			return;
    		}
    	}
    	
    	switch (id) {
    	case NEWS:
    		// Works for NEWS only because that overload skips NEWS when it is already highlighted;
    		// the other cases pass their button directly.
    		activatedMenuItem(id);
    		selectedContainer = id;
    		
    		synchronized (flipperPanel) {
	        	// Deactivation must run while the old panel is still the current child. Trace:
	        	// flipper [old, story] showing story, add new at 0 gives [new, old, story],
	        	// display 0, remove 1..2, leaving [new].
	        	deactivateCurContainerView();
	            flipperPanel.addView(newsContainerPanel.getView(), 0);
	            // Show view at 0 position of ViewFlipper
	        	
	            flipperPanel.setDisplayedChild(0);
	            
				((BloombergContainerView) flipperPanel.getCurrentView().getTag()).refresh(true, 1);
				
				// Remove children 1-end of ViewFlipper (remove story pages)
				removeUnusedViewsFromFlipper();
    		}
    		Log.i(me, "Save startup: "+ String.valueOf(id.asInt()));
    		// ABOUT below does not save this setting, so startup always reopens the last content
    		// panel, never About.
    		BloombergHelper.getInstance().saveSettings(STICKYMENU, String.valueOf(id.asInt()));
    		MainMetrics.reportPageView(METRICS_PAGETYPE[id.asInt()]);
    		break;
    	case MARKETS:
    		activatedMenuItem(marketsItem);
    		selectedContainer = id;
    		
    		 synchronized (flipperPanel) {
		        deactivateCurContainerView();
		    	flipperPanel.addView(marketsContainerPanel.getView(),  0);
		    	
		    	// Show view at 0 position of ViewFlipper
		    	flipperPanel.setDisplayedChild(0);
		    	
		    	((BloombergContainerView) flipperPanel.getCurrentView().getTag()).refresh(true, 1);
		    	removeUnusedViewsFromFlipper();
    		 }
    		
    		Log.i(me, "Save startup: "+ String.valueOf(id.asInt()));
    		BloombergHelper.getInstance().saveSettings(STICKYMENU, String.valueOf(id.asInt()));
    		MainMetrics.reportPageView(METRICS_PAGETYPE[id.asInt()]);
    		break;
    	case MY_STOCKS:
    		activatedMenuItem(myStocksItem);
    		selectedContainer = id;
    		
    		synchronized (flipperPanel) {
		        deactivateCurContainerView();
    		
		    	flipperPanel.addView(myStocksContainerView.getView(), 0);
		    	// My Stocks and Stock Finder are prepared before being shown; the other panels are
		    	// only refreshed.
		    	myStocksContainerView.preActivate(INIT);
		    	
		    	// Show view at 0 position of ViewFlipper
		    	flipperPanel.setDisplayedChild(0);
		    	
		    	((BloombergContainerView) flipperPanel.getCurrentView().getTag())
		    			.refresh(true, 1);
		    	removeUnusedViewsFromFlipper();
    		}
    		Log.i(me, "Save startup: "+ String.valueOf(id.asInt()));
    		BloombergHelper.getInstance().saveSettings(STICKYMENU, String.valueOf(id.asInt()));
    		MainMetrics.reportPageView(METRICS_PAGETYPE[id.asInt()]);
    		break;
    	case SEARCH:
    		activatedMenuItem(searchItem);
    		selectedContainer = id;
    		
    		synchronized (flipperPanel) {
	    		deactivateCurContainerView();
	            flipperPanel.addView(stocksFinderContainerView.getView(), 0);
	            stocksFinderContainerView.preActivate(INIT);
	            
	        	// Show view at 0 position of ViewFlipper
	        	flipperPanel.setDisplayedChild(0);

				((BloombergContainerView) flipperPanel.getCurrentView().getTag())
						.refresh(true, 1);

				removeUnusedViewsFromFlipper();
    		}
    		Log.i(me, "Save startup: "+ String.valueOf(id.asInt()));
    		BloombergHelper.getInstance().saveSettings(STICKYMENU, String.valueOf(id.asInt()));
    		MainMetrics.reportPageView(METRICS_PAGETYPE[id.asInt()]);
    		break;
    	case ABOUT:
    		activatedMenuItem(aboutItem);
    		// Remembers where to return when back is pressed in About.
    		prevSelectedContainer = selectedContainer;
    		selectedContainer = id;
    		
    		synchronized (flipperPanel)	{
		        deactivateCurContainerView();
		        flipperPanel.addView(aboutView.getView(), 0);
		    	
		        // Show view at 0 position of ViewFlipper
		    	flipperPanel.setDisplayedChild(0);
		    	// About is a plain view, so it is activated directly instead of through the
		    	// container refresh.
		    	aboutView.onActivated(INIT);
		    	removeUnusedViewsFromFlipper();
    		}
    		MainMetrics.reportPageView(METRICS_PAGETYPE[id.asInt()]);
    		break;
    	default:
    		break;
    	}
    }
    	      
    private void deactivateCurContainerView()
    {
    	// Tells the shown container it is going away via refresh(false, 1); a view tagged with
    	// anything else is left alone.
    	if (flipperPanel != null)
    	{
    		View curView = flipperPanel.getCurrentView();
    		if (curView != null )
    		{
    			Object tag = flipperPanel.getCurrentView().getTag();
    			if (tag instanceof BloombergContainerView) {
    				((BloombergContainerView) tag).refresh(false, 1);
    			}           
    		}
    	}
    }
    
    // Remove children 1-end of ViewFlipper (remove story pages)
    private void removeUnusedViewsFromFlipper()
    {
		// For example, 3 children gives removeViews(1, 2), leaving only the panel at index 0.
		int cntVws = flipperPanel.getChildCount();
		if (cntVws > 1)
		{
	        flipperPanel.removeViews(1, cntVws-1);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean rtnValue = true;
    	
    	// While the helper marks an external activity, every key goes straight to default
    	// handling.
    	if (BloombergHelper.getInstance().IsExternalActivity) {
	    	rtnValue = super.onKeyDown(keyCode, event);
	    	return rtnValue;
    	}
    	
		// Back outside the agreement screen is handed to the shown panel and always reported as
		// consumed. Back on the agreement screen falls to the third branch: a non-repeat press
		// calls back(), which before startup sends the user home and consumes it. If back()
		// returns false, default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
			&& findViewById(R.id.eula).getVisibility() != View.VISIBLE)
		{	
			Log.i(me, "keydown: "+ keyCode);
			// Once finishing, back is reported as not handled.
			if (isFinishing()) {
				return false;				
			}
			switch (selectedContainer) {
			case NEWS:
		        if (newsContainerPanel != null) {
		            if (newsContainerPanel.back()) {
		            	newsContainerPanel.isFirstPage();
		            }
		        }
				break;
			case MARKETS:
		        if (marketsContainerPanel != null) {
		            if (marketsContainerPanel.back()) {
		            	marketsContainerPanel.isFirstPage();
		            }
		        }
				break;
			case MY_STOCKS:
		        if (myStocksContainerView != null) {
		            if (myStocksContainerView.back()) {
		            	myStocksContainerView.isFirstPage();
		            }
		        }
				break;
			case SEARCH:
		        if (stocksFinderContainerView != null) {
		            if (stocksFinderContainerView.back()) {
		            	stocksFinderContainerView.isFirstPage();
		            }
		        }
				break;
			case ABOUT:
		        if (aboutView != null) {
		            aboutView.back();
		            // Leaving About re-selects the remembered panel and then clears the flipper's
		            // in and out animations.
		            itemSelected(prevSelectedContainer); // restore old state
		            
					flipperPanel.setOutAnimation(null);
					flipperPanel.setInAnimation(null);
		        }
				break;
			default:
				break;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) 
		{
			// The search key jumps straight to the Stock Finder panel.
			itemSelected(MenuId.SEARCH);
    	}
		else if (keyCode == KeyEvent.KEYCODE_BACK 
			&& event.getRepeatCount() == 0 
			&& back()) {
		}   
		else
		{
	    	rtnValue = super.onKeyDown(keyCode, event);
		}
 			
        return rtnValue;
    }
    
    public boolean back()
    {
    	boolean rtnValue = false;
        // Before initDone, launches the home screen instead of finishing the activity and returns
        // true; after startup it returns false.
        if (!initDone) {
            Intent HomeIntent = new Intent();

            HomeIntent.setAction(Intent.ACTION_MAIN);
            HomeIntent.addCategory(Intent.CATEGORY_HOME);

            startActivity(HomeIntent);
            rtnValue = true;
        }
    	return rtnValue;
    }
    
    /**
     * Do animation on advertisements.
     * @param v View to animate
     */
	private synchronized void animateAd(final AdMarvelView v) {
		// The fade's end decides where the ad goes. For mainAd, unless cancelled, a current
		// container that can host ads takes the view via hostAd; otherwise the dismiss button is
		// brought to the front and shown. Any other view, such as the offline ad, is set invisible
		// once the fade ends.
		Animation fade = AnimationUtils.loadAnimation(this, R.anim.fade_in_ads);

		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (v == mainAd) {
					if (cancellingAdAnimation) {
						Log.i(me, "Ads animation cancelled.");
						// do nothing here
					} else {
						Log.i(me, "Ads animation end.");
						
						if (flipperPanel != null && flipperPanel.getChildCount()!= 0) {
							View curVw = flipperPanel.getCurrentView();
							Object tag = curVw.getTag();
							if (tag instanceof BloombergContainerView && ((BloombergContainerView)tag).canHostAd()) {
								Log.i(me, "Current active view will take care of ads now...");
								((BloombergContainerView)tag).hostAd(mainAd);
								return;
							} 
						}
						btnDismissAds.bringToFront();
	    				btnDismissAds.setVisibility(View.VISIBLE);						
					}
				} else {
					v.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		Log.i(me, "Starting ads animation...");
		// Reset before each start so an earlier clearMainAd does not suppress this fade.
		cancellingAdAnimation = false;
		v.startAnimation(fade);
		v.setVisibility(View.VISIBLE);
		v.bringToFront();
	}

	
    @Override
    public void onClickAd(AdMarvelView view, String url) {
    	// The metrics description names the host view, orientation and lease state at the moment
    	// of the click.
    	Log.i("Bloomberg:AdMarvel:Main", "Ad clicked.");

    	// Metrics
    	Metrics.reportOpenAds(getAdsHostDesc());
    }

    @Override
    public void onFailedToReceiveAd(AdMarvelView v, int errorCode, AdMarvelView.ErrorReason reason) {
    	if (v == mainAd) {
    		Log.e("Bloomberg:AdMarvel:Main", "Failed to receve main ad. err="+ errorCode +". reason="+ reason);
    	} else if (v == offlineAd) {
    		Log.e("Bloomberg:AdMarvel:Main", "Failed to receve offline ad. err="+ errorCode +". reason="+ reason);
    	}
    }

    @Override
    public void onReceiveAd(AdMarvelView v) {
    	// A received main ad is faded in only if the shown container allows ads now. A received
    	// offline ad is hidden and marked available, which stops further refresh flags until the
    	// next resume.
    	if (v == mainAd) {
    		Log.i("Bloomberg:AdMarvel:Main", "Received main ad.");
    		if (ifCanShowAdsNow()) {
    			animateAd(v);
    		}
    		if (!hasOfflineAd || shouldRefreshOfflineAd) {
    			Log.w(me, "Do not request for offline ads for now. Maybe will do so later");
    		}
    	} else if (v == offlineAd) {    		
    		Log.i("Bloomberg:AdMarvel:Main", "Received offline ad.");
    		offlineAd.setVisibility(View.INVISIBLE);
       		hasOfflineAd = true;
       		shouldRefreshOfflineAd = false;
     	}
    }
    
    private boolean ifCanShowAdsNow() {
    	// False when there is no flipper, no current view, or the current view is not tagged with
    	// a container; otherwise the container decides.
    	boolean rtn = false;
    	String noAds = "Don't show ads ";
		if (flipperPanel == null) {
			Log.w(me, noAds + "as flipper panel is null");
		} else {
			View curVw = flipperPanel.getCurrentView();
			if (curVw == null) {
				Log.w(me, noAds + "as current view is null");
			} else {
	    		Object tag = curVw.getTag();
				if (tag instanceof BloombergContainerView) {
					rtn = ((BloombergContainerView)tag).ifCanShowAdsNow();
					if (!rtn) {
						Log.w(me, noAds + "as current view say so.");
					}
				} else {
					Log.w(me, noAds + "as cur view is NOT container view");
				}
			}
		}
		return rtn;
    }
    
    @Override
    public void onRequestAd(AdMarvelView v) {
    	if (v == mainAd) {
    		Log.i("Bloomberg:AdMarvel:Main", "Requesting main ad.");
    	} else if (v == offlineAd) {
    		Log.i("Bloomberg:AdMarvel:Main", "Requesting main offline ad.");
    	}
    }

    public void measureMainAd() 
    {
    	String prefix = "measureAd: ";
    	// Only a visible mainAd is measured. Its width comes from the shown container's getAdWidth
    	// (0 when there is none), and its height from AdsLayout.getStandardAdheight for that
    	// width, both as exact specs.
    	if (mainAd == null || mainAd.getVisibility() != View.VISIBLE) {
    		Log.w(me, prefix + "ignored. mainAd is null or invisible");
    		return;
    	}
    	int wAd = 0;
    	if (flipperPanel != null && flipperPanel.getChildCount()!= 0) {
    		Object tag = flipperPanel.getCurrentView().getTag();
    		if (tag instanceof BloombergContainerView) {
    			wAd = ((BloombergContainerView)tag).getAdWidth();
    		}
    	}
    	final int stdAdH = AdsLayout.getStandardAdheight(wAd);

    	mainAd.measure(View.MeasureSpec.makeMeasureSpec(wAd, View.MeasureSpec.EXACTLY),
    				   View.MeasureSpec.makeMeasureSpec(stdAdH, View.MeasureSpec.EXACTLY));
    	
    	// measure ads dismiss button
    	if (btnDismissAds != null) {
    		int wSpec = 0;
    		int hSpec = 0;
    		ViewGroup.LayoutParams lp = btnDismissAds.getLayoutParams();
    		if (lp != null) {
    			// The dismiss button is measured at exactly twice its layout width and height
    			// unless a dimension is WRAP_CONTENT. For example, 20×20 params give exact 40×40;
    			// a WRAP_CONTENT side falls back to an unspecified spec below.
    			if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
    				wSpec = View.MeasureSpec.makeMeasureSpec(lp.width*2, View.MeasureSpec.EXACTLY);
    			}
    			if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
    				hSpec = View.MeasureSpec.makeMeasureSpec(lp.height*2, View.MeasureSpec.EXACTLY);
    			}
    			Log.e(me, "LP of AdsDismissBtn is "+ lp.width + "X" + lp.height);
    		}
    		if (wSpec == 0) {
    			wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    		}
    		if (hSpec == 0) {
    			hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    		}
    		btnDismissAds.measure(wSpec, hSpec);	
    	}
    }
    
    public void layoutMainAd(int l, int t, int r, int b) 
    {
    	String prefix = "layoutAd: ";
    	// Uses the sizes from measureMainAd, so that must run first in the same pass. y is the
    	// parent height minus the menu height, the banner height when visible, the ad height and 8
    	// more. For example, 1200 − (90 + 50 + 90) − 8 = 962.
    	if (mainAd == null || mainAd.getVisibility() != View.VISIBLE) {
    		Log.w(me, prefix + "ignored. mainAd is null or invisible");
    		return;
    	}
    	if (flipperPanel == null) {
    		Log.w(me, prefix + "ignored. Flipper is null");
    	} else if (flipperPanel.getChildCount()== 0) {
    		Log.w(me, prefix + "ignored. Flipper is empty");
    	} else {
    		Object tag = flipperPanel.getCurrentView().getTag();
    		if (!(tag instanceof BloombergContainerView))  {
    			Log.w(me, prefix + "ignored. Cur view is not containerVw");
    		} else {
		    	int wAd = mainAd.getMeasuredWidth();
		    	int hAd = mainAd.getMeasuredHeight();
		    	
		    	final int x = ((BloombergContainerView)tag).getAdOffset();
	    		final int y = b - t - (menuContainer.getHeight() + (banner.getVisibility() == View.VISIBLE ? banner.getHeight() : 0) + hAd) - 8;
	    		mainAd.layout(x, y, x+wAd, y+hAd);
	    		Log.i(me, "Layout mainAd at "+ x +","+ y +" size "+ wAd +"X"+ hAd);
	    		xAd0 = x; yAd0 = y;
	    		wAd0 = wAd; hAd0 = hAd;
	    		// layout ads dismiss button
	    		int wBtn = btnDismissAds.getMeasuredWidth();
	    		int hBtn = btnDismissAds.getMeasuredHeight();
	    		int padR = btnDismissAds.getPaddingRight();
	    		int padB = btnDismissAds.getPaddingBottom();
	    		// The button's right edge is x + wAd + padR and its bottom is y + padB, so it sits
	    		// on the ad's top-right corner, shifted by the button's own padding.
	    		btnDismissAds.layout(x +wAd-wBtn+padR, y-hBtn+padB, x+wAd+padR, y+padB);
	    		Log.i(me, "Layout mainAd dismiss btn at "+ (x +wAd-wBtn+padR) +","+ (y-hBtn+padB) 
	    				+" size "+ wBtn +"X"+ hBtn);    		
    		} 
    	}
    }

    private void displayPopup (){
    	// Uses the last server result, which may be null. The dialog is not cancelable, so the
    	// user must choose, and both choices finish the activity. Update also records lastYesClick
    	// first.
    	VersionManager vm = new VersionManager (versionFreshness, 0);
    	if (vm.shouldShowVersionDialog()){
    		VersionUpdateListener vl= new VersionUpdateListener (){
    			
 				@Override
				public void onDenyForceUpdate(String newVer) {
					// Denied force update, need to exit
					Main.this.finish();
				}
				
				@Override
				public void onUpdate(String newVer) {
					lastYesClick = System.currentTimeMillis();
					Main.this.finish();
				}
    		};
    		vm.setVersionUpdateListener(vl);
    		Dialog dlg = vm.createVersionDialog(this);
    		dlg.setCancelable(false);
    		dlg.setOnDismissListener(dlgDismissListener);
    		dlg.show();
    		promoDlg = dlg;
    	}
    }

    // AdMarvelView and access. Need to lock when accessing shared var
    private boolean adMarvelVwAvailable = true;
    /**
     * Name of the current holder, used only in log messages; it is null when the view is
     * available.
     */
    private String whoLeased = null;
    private Object adMarvelVwLock = new Object();
    /**
     * Only one holder at a time. The first caller gets mainAd detached from mainAdParent, ready to
     * add to its own layout. A second caller gets null until the first returns it. The check and
     * the change happen together under adMarvelVwLock.
     */
    public AdMarvelView leaseAdMarvelView(String who) 
    {
    	synchronized(adMarvelVwLock) {
    		AdMarvelView v = null;
    		if (!adMarvelVwAvailable) {
    			Log.e(me, "AdMarvelVw is already leased to "+ whoLeased);
    		} else {
    			whoLeased = who;
    			mainAdParent.removeView(mainAd);
    			adMarvelVwAvailable = false;
    			v = mainAd;
    			Log.i(me, "leaseAdMarvelVw() to "+ who);
    		}
    		return v;
    	}
    }

    public void returnAdMarvelView(AdMarvelView vw) {
    	// Only mainAd is accepted back. It is detached from any parent first, because a view that
    	// already has a parent cannot be added to another. It is then re-added to mainAdParent as
    	// GONE and marked available.
    	if (vw != mainAd) {
    		Log.e(me, "rtnAdMarvelVw ignored. Not the one we leased out. "+ vw);
    		return;
    	}
    	Log.i(me, "AdMarvelVw rtn on behalf of "+ whoLeased);
    	if (mainAd.getParent() != null) {
    		Log.e(me, "AdMarvelVw.parent() is not null. Force to detach");
    		((ViewGroup) mainAd.getParent()).removeView(mainAd);
    	}
    	adMarvelVwAvailable = true;
    	whoLeased = null;
    	mainAd.setVisibility(View.GONE);
    	mainAdParent.addView(mainAd);
    }
    
    /**
     * Calls must pair with releaseAdLock on the same thread, since a ReentrantLock throws
     * IllegalMonitorStateException when a thread that does not hold it unlocks.
     */
    public void acquireAdLock() {
    	adLock.lock();
    }
    public void releaseAdLock() {
    	adLock.unlock();
    }
    
    public boolean isAdViewLeasedOut() {
    	return !adMarvelVwAvailable;
    }
    
    public AdMarvelView getAdView() {
    	return mainAd;
    }
    
    private String getAdsHostDesc() {
		// The result is the active view name plus "P" or "L", with "Leased" before the letter when
		// the ad is leased out. For example, no current view in landscape while leased gives
		// "UnknownLeasedL".
		String ornt = BloombergHelper.getInstance().isPortraitMode() ? "P" : "L";
		acquireAdLock();
		if (isAdViewLeasedOut()) {
			ornt = "Leased"+ ornt;
		}
		releaseAdLock();
		String desc = "Unknown";
		if (flipperPanel == null) {
			return desc + ornt;
		} else {
			View curVw = flipperPanel.getCurrentView();
			if (curVw == null) {
				return desc + ornt;
			} else {
	    		Object tag = curVw.getTag();
				if (tag instanceof BloombergContainerView) {
					desc = ((BloombergContainerView) tag).getActiveViewName();
				} else if (tag instanceof BloombergView){
					desc = ((BloombergView) tag).getName();
				}
				return desc + ornt;
			}
		}    	
    }
    
    private void onActivityInvisible() {
		// Forwards the stop to whichever container or plain view is shown so it can pause its own
		// work.
		if (flipperPanel != null) {
			View curVw = flipperPanel.getCurrentView();
			if (curVw != null) {
				Object tag = curVw.getTag();
				if (tag instanceof BloombergContainerView) {
					((BloombergContainerView)tag).onActivityInvisible();
				} else if (tag instanceof BloombergView){
					((BloombergView) tag).onActivityInvisible();
				}
			}
		}
    }
    
    /**
     * Keeps the static screenOff in step with the screen on/off broadcasts registered in onCreate.
     */
    private class MyScreenReceiver extends BroadcastReceiver 
    {
    	@Override 
    	public void onReceive(Context context, Intent intent) 
    	{
    		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
    		{ 
    			screenOff = true;
    		} 
    		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
    		{ 
    			screenOff = false;
    		} 
    	} 
    }
    
    public static boolean isScreenOff()
    {
    	return screenOff;
    }
    
	/**
	 * Full-screen interstitial dialog. requestAd starts a request, onReceiveAd shows the dialog,
	 * and closing it through onStop requests the main banner with the saved banner site.
	 * m_requesting blocks overlapping requests until an ad arrives, the request fails, or the
	 * dialog is dismissed.
	 */
	public class PopupAdDialog extends Dialog 
		implements AdMarvelView.AdMarvelViewListener, android.view.View.OnClickListener 
	{
		private boolean m_requesting;
		private AdMarvelView m_popAd;
		private Button m_btn;
		private AdConfig m_bannerSiteId;
		
		public PopupAdDialog(Context context) 
		{
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.custom_dialog);
			m_requesting = false;
			
			m_popAd = (AdMarvelView) findViewById(R.id.popupAd);
			m_popAd.setDisableAnimation(true);
			m_popAd.setVisibility(View.INVISIBLE);
			m_popAd.setListener(this);
			
			m_btn = (Button) findViewById(R.id.button_dismiss);
			m_btn.setVisibility(View.VISIBLE);
    		m_btn.bringToFront();
			m_btn.setOnClickListener(this);
			
			// The window is stretched to fill the screen after the content view is set.
			getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}		
		
        @Override
        public void onStart()
        {
	        // Showing the dialog reveals the received ad on top of the layout.
	        m_popAd.setVisibility(View.VISIBLE);
    		m_popAd.bringToFront();
        }
		
        @Override
        public void onStop()
        {
        	// display main banner ad
        	Main.this.displayMainAd(null, m_bannerSiteId);
	    }
	    
		/**
		 * A private helper, not the dialog's own dismiss callback. It clears the request flag and
		 * dismisses only when showing. On a failed request the dialog is not showing, so onStop
		 * does not run and the banner is requested once, by the failure handler.
		 */
		private void onDismiss()
		{
	        m_requesting = false;
	        if (isShowing()) {
	        	m_popAd.setVisibility(View.GONE);
	            dismiss();
	        }
		}
		
		public void requestAd(AdConfig interSiteId, AdConfig bannerSiteId) 
		{
			// skip if a request is already pending
			if (!m_requesting) {
				// Both site configs are needed: interSiteId is read right away, and bannerSiteId
				// is kept for the banner request after the dialog closes or the request fails.
				m_requesting = true;
				
				m_bannerSiteId = bannerSiteId;
				
				Map<String, String> targetParams = new HashMap<String, String>();
				// Targeting sends "BANDWIDTH" as "HIGH" or "LOW", depending on the helper's
				// bandwidth check.
				String s = BloombergHelper.getInstance().isHighBandwidth() ? ADMARVEL_PARAM_VALUE_HIGH : ADMARVEL_PARAM_VALUE_LOW;
				targetParams.put(ADMARVEL_PARAM_NAME_BANDWIDTH, s);
						
				Log.i(me, "Request popAds: "+ ADMARVEL_PARAM_NAME_BANDWIDTH +"="+ s + ", siteId="+ interSiteId.getSiteId());
				
				m_popAd.requestNewAd(targetParams, "YOUR_ADMARVEL_PARTNER_ID", interSiteId.getSiteId());
			}
		}

		@Override		
		public void onClickAd(AdMarvelView view, String url) {}
		
	    @Override
	    public void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelView.ErrorReason reason)
	    {
	    	// in this case, dismiss this dialog, request for bannerAds instead
	    	Log.e(me, "Failed to receive popAds. err="+ errorCode +", reason=" + reason);
	    	Log.i(me, "Try to request bannerAds: " + m_bannerSiteId.getSiteId());
	    	// The banner request and the dismiss are moved onto the UI thread, since they change
	    	// views.
	    	runOnUiThread(new Runnable() 
	    	{
				public void run() {
					Main.this.displayMainAd(null, m_bannerSiteId);
					onDismiss();
				}
			});
	    }
				
		@Override		
		public void onReceiveAd(AdMarvelView view) 
		{		
			// Clearing the flag here allows the next requestAd; show() then triggers onStart,
			// which reveals the ad.
			m_requesting = false;
			show();
		}
									
		@Override		
		public void onRequestAd(AdMarvelView arg0) {}
		
		public void onClick(View v) {
			onDismiss();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
	        boolean toReturn = false;
	        // Back closes the popup through onDismiss and is consumed; other keys get default
	        // dialog handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            onDismiss();
	            toReturn = true;
	        } else {
	            toReturn = super.onKeyDown(keyCode, event);
	        }
	        return toReturn;
		}
	}
	
	public void sendCrashLogsIfAvailable() 
	{
		// The prompt appears only when a crash file exists in app-private storage; both answers
		// delete it, so each file is offered once.
		if (crashLogsAvailable()) {
			promptUserToSendCrashLogs();
		}
	}
	
	private boolean crashLogsAvailable() 
    {
    	boolean crashLogsAvailable;
    	InputStream inputStream = null;
    	
		try {
			// Existence is tested by opening the file: FileNotFoundException means no crash log.
			// The stream is closed on success.
			inputStream = openFileInput("consumer.tablet.stacktrace");
			crashLogsAvailable = true;
    	} catch (FileNotFoundException e) {
    		crashLogsAvailable = false;
    	} finally {
    		if (inputStream != null) {
    			try {
    				inputStream.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    	
    	return crashLogsAvailable;
    }
	
	private void promptUserToSendCrashLogs()
	{
		// 12 = yes | no buttons
		AlertDlg.alert(
			getResources().getString(R.string.send_crash_log_title), 
			getResources().getString(R.string.send_crash_log_message), 
			12, true, this, new AlertDlg.AlertListener() 
			{
				@Override
				public void onCanceled() 
				{
					onButtonClicked(8);
				}

				@Override
				public void onButtonClicked(int btn) 
				{
					// On the yes button, the file's contents are emailed with a subject made of
					// the localized title, the app version and " (DEBUG)" for debuggable builds.
					// The file is deleted on yes and on no; cancel is routed to no.
					if (btn == 4) { // yes
						BloombergHelper bloombergHelper = BloombergHelper.getInstance();
						
			    		String stackTrace = getStackTrace();
			    		String toAddress = "crashlogs@reports.example";
			    		String subject = getResources().getText(R.string.email_crash_log_subject).toString() + 
			    				" " + BloombergHelper.getInstance().getVersion() + 
	    					(BloombergHelper.getInstance().isDebuggable() ? " (DEBUG)" : "");
			    				
						bloombergHelper.sendEmail(toAddress, subject, stackTrace);
						
						deleteStaleStackTraceFile();
					} else if (btn == 8) { // no
						deleteStaleStackTraceFile();
					}
				}
			});
	}

	private String getStackTrace() 
    {
    	InputStream inputStream = null;
    	// Returns "" when the file cannot be opened. Each line read gets a trailing newline, so
    	// two lines "a" and "b" give "a\nb\n". Read errors are printed and whatever was read so
    	// far is returned.
    	String stackTrace = "";
    	
    	try {
    		inputStream = openFileInput("consumer.tablet.stacktrace");

    		if ( inputStream != null )  {
    			InputStreamReader inputReader = new InputStreamReader(inputStream);
    			BufferedReader bufferedReader = new BufferedReader(inputReader);
    			String receiveString = "";
    			while ( (receiveString = bufferedReader.readLine()) != null ) {
    				stackTrace += (receiveString + "\n");
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (inputStream != null) {
    			try {
    				inputStream.close();
    			} catch (Exception e) {
    			}
    		}
    	}

    	return stackTrace;
    }	
	
	private void deleteStaleStackTraceFile()
	{
		// Delete the stale stack trace file
		boolean fileDeleted = deleteFile("consumer.tablet.stacktrace");
		if (fileDeleted) {
			Log.i(me, "Stale stack trace file deleted successfully");
		} else {
			Log.i(me, "Attempted to delete stale stack trace file, but couldn't");
		}
	}
	
	public boolean isThisViewVisible(BloombergView vw)
	{
		// A shown container decides whether it is showing vw; a plain view counts as visible only
		// when it equals vw. False when there is no flipper or current view.
		boolean visible = false;
		if (flipperPanel != null) {
			View curVw = flipperPanel.getCurrentView();
			if (curVw != null) {
				Object tag = curVw.getTag();
				if (tag instanceof BloombergContainerView) {
					visible = ((BloombergContainerView)tag).isThisViewVisible(vw);
				} else if (tag instanceof BloombergView) {
					visible = tag.equals(vw);
				}
			}
		}
		return visible;
	}
	
	/**
	 * Set in onCreate and unregistered in onDestroy only when non-null.
	 */
	private BroadcastReceiver mReceiver = null;
	
	public void requestShowSpinner()
	{
		Log.w(me, "reqShowSpnr");
		requestShowHideSpinner(true);
	}
	
	public void requestHideSpinner()
	{
		Log.w(me, "reqHideSpnr");
		requestShowHideSpinner(false);
	}
	
	private void requestShowHideSpinner(final boolean show) 
	{
		Log.w(me, "reqShowHideSpnr: "+ show + ". Post msg to hndlr...");		
		// Posted to spinnerHandler so visibility changes run on the UI thread. Show brings the
		// spinner to the front and makes it VISIBLE; hide uses GONE so it takes no layout space.
		spinnerHandler.post(new Runnable() {
			@Override
			public void run()
			{
				Log.w(me, "reqShowHideSpnr: "+ show +". Inside handler code. spinner is "+ (spinner == null ? "null" : "good"));
		        if (spinner != null) {
			        if (show) { spinner.bringToFront(); }
		        	spinner.setVisibility(show ? View.VISIBLE: View.GONE);
		        }
			}
		});
	}

}
