/*
 * Base screen that runs a ViewFlipper of sub-screens and handles activation state, status text,
 * spinner reference counting, ad sizing and swipe hooks; subclasses override the empty hooks.
 * show() pushes a child with a left slide and back() pops the top one with a right slide; when the
 * incoming animation ends, a listener posts a 10 ms delayed hand-off that deactivates the screen
 * saved in currentView and activates the one now showing, both read from view tags. Status text is
 * kept in statusbar and only pushed to the helper singleton while isDisplayed is true, which
 * onActivated sets and onDeactivated clears. The spinner count is guarded by lockSpinner because a
 * Timer thread may force it to zero after one minute.
 */
package com.torlelor.android.tablet.views;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.AdsLayout;
import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.entities.AdConfig;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *	Base class for all Bloomberg "screens" or views. 
 *  Manages sub-screens (child views) in the ViewFlip(per) BloombergView . 
 */
public class BloombergView {

	/**
	 * IDLE has the same value as FROM_FIRST_VIEW, so onActivated(IDLE) after a left slide passes
	 * the check in onActivated and calls showData.
	 */
	public static final int IDLE = 0;


	/**
	 * Origins passed to onActivated and onDeactivated; FROM_BACK is the only one that skips
	 * showData on activation and the only one that triggers clearData on deactivation.
	 */
	public static final int FROM_FIRST_VIEW = 0;
	public static final int FROM_MENU_CHOICE = 1;
	public static final int FROM_BACK = 2;
	public static final int FROM_START_AFTER_SUSPENDED = 3;


	/**
	 * Gates status text and spinner requests: both reach the activity only while this is true.
	 */
	public boolean isDisplayed = false;

	public Activity context;


	/**
	 * Not assigned in this class, yet getView and inside read it, so a subclass sets it.
	 */
	public ViewGroup container;

	
	protected ViewFlipper flipper;

	public Animation slideLeftIn;
	public Animation slideLeftOut;
	public Animation slideRightIn;
	public Animation slideRightOut;

	/**
	 * Last status text, kept while hidden so onActivated can show it again.
	 */
	private String statusbar;

	private static final String me = "BloombergView";
	
  /**
   * Sentinel meaning one of the four lazily computed ad sizes below is not yet known.
   */
  private static final int UNKNOWN = -1;

	private DateFormat localDateFormat, localTimeFormat;
  
  /**
   * Measured from the latest show request; when it runs out the timer forces the count to 0.
   */
  private static final long MAX_SPINNER_TTL = 60L * 1000L;  // One minute  
  private Object lockSpinner = new Object();
  /**
   * Pending spinner users; a show request is made on the change from 0 or less to positive, and a
   * hide request on the release that reaches 0.
   */
  private int spinnerRefCnt = 0;
  private Timer spinnerTimer = null;
  
  /**
   * The child that was showing before the latest show or back; the slide listeners read its tag to
   * deactivate that screen.
   */
  private View currentView = null;
  
  /**
   * P is portrait and L landscape; each is computed on first use and then kept.
   */
  private int adOffsetP = UNKNOWN, adOffsetL = UNKNOWN;
  private int adWidthP = UNKNOWN, adWidthL = UNKNOWN;
  
  /**
   * Only the two in-animations get listeners, so the deactivate and activate hand-off runs once
   * per slide.
   */
  public BloombergView(Activity context, ViewFlipper flipper) {
		this.flipper = flipper;
		this.context = context;
		this.localDateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.localTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		slideLeftIn.setAnimationListener(new SlideLeft());
		slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		slideRightIn.setAnimationListener(new SlideRight());
		slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
	}

	/**
	 * The text is always stored, but is only sent to the helper while this screen is displayed.
	 */
	protected void setStatusBar(String str) {
		statusbar = str;
		if (isDisplayed) {
		  BloombergHelper.getInstance().setStatus(statusbar);
		}
	}

	protected void showData() {

	}

	protected void clearData() {

	}

	public boolean onPrepareOptionsMenu (Menu menu) {
		return true;
	}

	protected void setStatusBar(Date lastUpdateTime) {
		setStatusBar(formatLastUpdatePrompt(lastUpdateTime));
	}

	/**
	 * Example: the resource text has a "%@" placeholder; an update from today fills it with the
	 * local time, one from any other day with the local date, judged by comparing day, month and
	 * year with the current time.
	 */
	protected String formatLastUpdatePrompt(Date time) {
		String dataDownloadPrompt;
		Date today = new Date();
		String tempstr = (String) context.getResources().getText(R.string.data_downloaded);

		if ((today.getDate() == time.getDate()) && (today.getMonth() == time.getMonth()) && (today.getYear() == time.getYear())) {
			dataDownloadPrompt = tempstr.replace("%@", localTimeFormat.format(time));
		} else {
			dataDownloadPrompt = tempstr.replace("%@", localDateFormat.format(time));
		}

		return dataDownloadPrompt;
	}

  // Notify the sub view its parent view is about to be viewed 
  
  public void preActivate(int fromWhere) {}
 
	/**
	 * The flag is set first because setStatusBar and restoreSpinnerIfNeeded both check it;
	 * showData then runs for every origin except FROM_BACK.
	 */
	public void onActivated(int fromWhere) {
	  isDisplayed = true;
		setStatusBar(statusbar);

    restoreSpinnerIfNeeded();
		
		if ((fromWhere == FROM_FIRST_VIEW) || (fromWhere == FROM_MENU_CHOICE) || (fromWhere == FROM_START_AFTER_SUSPENDED)) {
			showData();
		}
	}

	protected void setScreenOrientation() {
		boolean isTablet = BloombergHelper.getInstance().isTabletDevice();
		if (isTablet) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
	}

  /**
   * The spinner is hidden while isDisplayed is still true, since hideSpinnerIfNeeded checks it;
   * the reference count is left as is, so a later onActivated can show the spinner again.
   */
  public void onDeactivated(int fromWhere) {
    BloombergHelper.getInstance().setStatus("");
    if (fromWhere == FROM_BACK) {
      clearData();
    }
    hideSpinnerIfNeeded();
    isDisplayed = false;
	}
	
	
	/**
	 * Does nothing when v is already showing; otherwise the current child is disabled and saved, v
	 * is appended, and the last index is shown, so v becomes the top child.
	 */
	public void show(View v) {
    if (v != flipper.getCurrentView()) {
      flipper.getCurrentView().setEnabled(false);
      currentView = flipper.getCurrentView();
      flipper.addView(v);
      flipper.setInAnimation(slideLeftIn);
      flipper.setOutAnimation(slideLeftOut);
      flipper.setDisplayedChild(flipper.getChildCount() - 1);
    }
	}
	
	
	/**
	 * Saves the leaving child, shows the previous one with a right slide, re-enables it after
	 * show() disabled it, then removes the leaving child; the SlideRight listener still reads the
	 * saved child's tag afterwards.
	 */
	public void back() {
	  currentView = flipper.getCurrentView();
	  flipper.setInAnimation(slideRightIn);
	  flipper.setOutAnimation(slideRightOut);
	  flipper.showPrevious();
	  flipper.getCurrentView().setEnabled(true);
      flipper.removeView(currentView);
	}

	public void onBack() {}

	
	public ViewGroup getView() {
	  return container;
  }
	
  public void onResize() {
    Log.i(me, "onResize");
  }
	
  public void shutDown() {
    // Cancels any pending spinner timeout; the reference count is not changed.
    destroySpinnerTimer();
  }

  /**
   * get AdOffset of ads (to the left side of screen)
   */
  public int getAdOffset() {
    // Centres the ad: with a 1000 px dimension and a 600 px ad the offset is (1000 - 600) / 2 =
    // 200; portrait uses width pixels, landscape height pixels.
    if (BloombergHelper.getInstance().isPortraitMode()) {
      if (adOffsetP == UNKNOWN) {
        adOffsetP = (BloombergHelper.getInstance().getWidthPixels() - getAdWidth()) / 2;
      }
      return adOffsetP; 
    } else {
      if (adOffsetL == UNKNOWN) {
        adOffsetL = (BloombergHelper.getInstance().getHeightPixels() - getAdWidth()) / 2;
      }
      return adOffsetL;
    }
  }
  
  public int getAdWidth() {
    int ret;
    
    int rawWidth;
    if (BloombergHelper.getInstance().isPortraitMode()) {
      if (adWidthP == UNKNOWN) {
        // The raw width is the screen dimension minus a border on each side; AdsLayout then picks
        // a standard ad width from it.
        rawWidth = BloombergHelper.getInstance().getWidthPixels() - BloombergHelper.getBorderWidth() * 2;
        adWidthP = AdsLayout.getStandardAdWidth(rawWidth);
        Log.i(me, "Ads raw width is " + rawWidth + ". Use std ad of width " + adWidthP + " in P mode");
      }
      ret = adWidthP;
    } else {
      if (adWidthL == UNKNOWN) {
        rawWidth = BloombergHelper.getInstance().getHeightPixels() - BloombergHelper.getBorderWidth() * 2;
        adWidthL = AdsLayout.getStandardAdWidth(rawWidth);
        Log.i(me, "Ads raw width is " + rawWidth + ". Use std ad of width " + adWidthL + " in L mode");
      }      
      ret = adWidthL;
    }
    
    return ret;
  }
  
  
  /**
   * The base screen never hosts ads; a subclass that does overrides this together with hostAd and
   * ifCanShowAds.
   */
  public boolean canHostAd() {
    return false;
  }

  public void hostAd(AdMarvelView ad) {
    Log.w("BlpView", "This should NOT be called. Derived class need to handle this");
  }
  
  public boolean ifCanShowAds() {
    return false;
  }
  
  // Hosting ads in the main banner ad slot  
  protected void displayMainAds(AdConfig ad, AdConfig adL) {
    // Under the main activity's ad lock, the main ad is replaced only when the ad view is not
    // leased out, using ad in portrait and adL in landscape; with no main activity nothing
    // happens.
    Main main = BloombergHelper.getInstance().getMainActivity();
    if (main != null) {
      main.acquireAdLock();
      if (!main.isAdViewLeasedOut()) {
        main.clearMainAd();
        AdConfig cur = BloombergHelper.getInstance().isPortraitMode() ? ad : adL;
        main.displayMainAdWithWidth(getAdWidth(), cur);
      }    
      main.releaseAdLock();
    }
  }
  
  protected void clearMainAd() {
    // Same lock and lease rule as displayMainAds, but only clears.
    Main main = BloombergHelper.getInstance().getMainActivity();
    if (main != null) {
      main.acquireAdLock();
      if (!main.isAdViewLeasedOut()) {
        main.clearMainAd();
      }  
      main.releaseAdLock();
    }
  }
  

  public void onActivityInvisible() {
    
  }

  // MOTION TOUCH HANDLING

  public String getName() {
    return "BlpVw";
  }

  /**
   * Inherited class can commandeer the motion in place. 
   */
  public void onLeftSwipe(MotionCoordinates coordinates) {
  }
  
  public void onRightSwipe(MotionCoordinates coordinates) {
  }
  
  /**
   * For derived class
   * @return whether the coords are within this view vertically. 
   */
  protected boolean inside(MotionCoordinates coordinates) {
    // False if either the down or up point is above the view's top on screen, and false only if
    // both are below its bottom, so a swipe that starts inside and ends below still counts;
    // horizontal position is not checked.
    Rect rectf = new Rect();
    getView().getLocalVisibleRect(rectf);
    int[] v_location = new int[2];
    getView().getLocationOnScreen(v_location);
    
    if ((coordinates.downY < v_location[1]) || (coordinates.upY < v_location[1])) {
      return false;
    }
    if ((coordinates.downY > v_location[1] + rectf.bottom) && (coordinates.upY > v_location[1] + rectf.bottom)) {
      return false;
    }
    else {
      return true;
    }
  }

  // MESSAGING HELPERS
  
  protected void showStatusDownloading() {
    setStatusBar((String)context.getResources().getText(R.string.downloading));
  }
  
  protected void showStatusConnError() {
    setStatusBar((String)context.getResources().getText(R.string.error_connection));    
  }
  
  // SPINNER TOP-LEVEL OPERATION THAT USES SPINNER MGMT
  
  protected final int spinnerAddRef() {
    return spinnerAddRef(1);
  }
  
  /**
   * Example: count 0 with delta 1 gives 1 and a show request if displayed and allowed; count 1
   * with delta 1 gives 2 and no new request. A negative delta lowers the count, never hides the
   * spinner, and can take it below 0.
   */
  protected final int spinnerAddRef(int delta/* can be negative */) {
    int ret;
    synchronized (lockSpinner) {
      int oldCnt = spinnerRefCnt; 
      spinnerRefCnt += delta;
      Log.w(me, "spnrAdRf("+delta+"): "+spinnerRefCnt);
      if (oldCnt <= 0 && spinnerRefCnt > 0) {
        // Turn on spinner
        if (isDisplayed && isSpinnerAllowed()) {
          requestShowSpinnerNoLock();
        }
      }
      ret = spinnerRefCnt;
    }
    return ret;
  }
  
  /**
   * Never goes below 0; the spinner is hidden only on the step to 0 and only while displayed.
   */
  protected final int spinnerRelease() {
    int ret;
    synchronized (lockSpinner) {
      if (spinnerRefCnt > 0) { 
        spinnerRefCnt--;
        Log.w(me, "spnrRls: "+spinnerRefCnt);
        if (spinnerRefCnt == 0 && isDisplayed) {
          // Turn off spinner
          requestHideSpinnerNoLock();
        }
      }
      else {
        Log.w(me, "spnrRls: ignored. RefCnt is 0 already");
      }
      ret = spinnerRefCnt;
    }
    return ret;
  }
  
  /**
   * Called when this particular view is re-entering and activated state. 
   */
  protected void restoreSpinnerIfNeeded() {
    // The count survived the last onDeactivated, so a positive count means the spinner was still
    // wanted and is shown again.
    synchronized (lockSpinner) {      
      Log.w(me, "rstrSpnr: "+spinnerRefCnt);
      if (spinnerRefCnt > 0) {
        // Turn on spinner
        if (isDisplayed && isSpinnerAllowed()) {
          requestShowSpinnerNoLock();
        }
      }
    }
  }
  
  /**
   * Takes no spinner lock; the caller must hold it. 
   */ 
  private void requestShowSpinnerNoLock() {
    // Casts context to Main, so the activity must be of that type; each show request restarts the
    // one-minute timeout.
    Log.w(me, new StringBuilder("reqShowSpnr: cntx=").
        append((context == null) ? "null" : "not null").toString());
    // Turn on spinner
    if (context != null) {
      ((Main)context).requestShowSpinner();
      resetSpinnerTimerNoLock();
    }
  }
  

  protected void hideSpinnerIfNeeded() {
    // Hides the spinner without touching the count, so onActivated can restore it.
    synchronized (lockSpinner) {
      Log.w(me, "hdSpnr: "+spinnerRefCnt);
      if (spinnerRefCnt > 0) {
        // Turn off spinner
        if (isDisplayed) {
          requestHideSpinnerNoLock();
        }
      }
    }
  }
  
  /**
   * Unlike the show path, no timer is touched; a timeout that fires later with a count of 0 only
   * logs.
   */
  private void requestHideSpinnerNoLock() {
    Log.w(me, new StringBuilder("reqHdSpnr: cntx=").
        append((context == null) ? "null" : "not null").toString());
    if (context != null) {
      ((Main)context).requestHideSpinner();
    }     
  }
  
  
  private void destroySpinnerTimer() {
    Log.w(me, "dstrySpnrTmr");
    synchronized (lockSpinner) {
      destroySpinnerTimerNoLock();
    }
  }
  
  /**
   * Once cancelled a Timer cannot schedule again, so the field is nulled and
   * resetSpinnerTimerNoLock makes a new one.
   */
  private void destroySpinnerTimerNoLock() {
    if (spinnerTimer !=  null) {
      Log.w(me, "dstrySpnrNoLck. Tmr destroyed");
      spinnerTimer.cancel();
      spinnerTimer.purge();
      spinnerTimer=null;
    }
  }
  
  private void resetSpinnerTimerNoLock() {
    Log.w(me, "rstSpnrTmr");
    destroySpinnerTimerNoLock();
    spinnerTimer = new Timer();
    spinnerTimer.schedule(new TimerTask() {
      public void run() {
        // Runs on the Timer's own thread, which is why it takes the lock before reading or
        // resetting the count.
        synchronized (lockSpinner) {
          if (spinnerRefCnt > 0) {           
            spinnerRefCnt = 0;             // Force it to "OFF"
            Log.w(me, "rstSpnrTmr: refCnt ==> 0");
            if (isDisplayed) {             // Turn off spinner
              requestHideSpinnerNoLock();
            }
          }
          else {
            Log.w(me, "rstSpnrTmr: ignored. RefCnt is 0 already");
          }
        } // synchronized
      }        
    }, MAX_SPINNER_TTL);
  }
  
  /**
   * A subclass returning false keeps counting references but never shows the spinner.
   */
  protected boolean isSpinnerAllowed() {
    return true;
  }

  /**
   * The 10 ms post runs the hand-off on the flipper's thread after the animation: the saved
   * previous screen is deactivated and the new top one activated, both with IDLE; any exception,
   * such as a tag that is not a screen object, is only logged.
   */
  class SlideLeft implements Animation.AnimationListener {
    @Override
    public void onAnimationEnd(Animation animation) {
      flipper.postDelayed(new Runnable() {
        public void run() {
          try {
            ((BloombergView)currentView.getTag()).onDeactivated(IDLE);
            ((BloombergView)flipper.getCurrentView().getTag()).onActivated(IDLE);
          } catch (Exception e) {
            Log.e("BloombergView", "SlideLeft, run method");
          }
        }
      }, 10);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
  }

  /**
   * Same hand-off after a pop, but with FROM_BACK, so the screen leaving runs clearData and the
   * revealed screen does not rerun showData.
   */
  class SlideRight implements Animation.AnimationListener {
    @Override
    public void onAnimationEnd(Animation animation) {
      flipper.postDelayed(new Runnable() {
        public void run() {
          try {
            ((BloombergView)currentView.getTag()).onDeactivated(FROM_BACK);
            ((BloombergView)flipper.getCurrentView().getTag()).onActivated(FROM_BACK);
          } catch (Exception e) {
            Log.e("BloombergView", "SlideRight, run method");
          }
        }
      }, 10);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }
  }
}
