/*
 * Wraps a ViewFlipper whose children each carry a screen object in their view tag, and forwards
 * lifecycle, back navigation, resize, shutdown, ad-layout and swipe events to the screen on top.
 * The public flipper and container fields are set from outside before any flipper-reading method
 * is used; getTopView and shutDown check for a null flipper, most other methods do not. Back
 * navigation goes through the top screen's own back(), while revertToFirst pops the whole stack
 * straight to the first child with right-slide animations. Touch events enter through
 * detectSwiping and come back from the swipe detector as left or right swipe calls to the top
 * screen.
 */
package com.torlelor.android.tablet.views;

import android.app.Activity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.common.SwipeDetector;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 *  Contains multiple BlpViews (i.e., screens). Supports 
 *  transition animation between views/screens.  
 */
public class BloombergContainerView {
  /**
   * Log tag for the class; several methods shadow it with a local prefix string, so the tag is
   * reached as BloombergContainerView.me where both are needed.
   */
  private final static String me = "blpCntnrVw";
  
  /**
   * One child per screen depth, index 0 being the first screen; refresh, back and onResize cast
   * each child's tag without checking, so every tag there must be a screen object.
   */
  public ViewFlipper flipper = null; 
  public ViewGroup container;
  public Activity context;
  
  /**
   * Created in the constructor; its listener routes detected swipes to onLeftSwipe and
   * onRightSwipe.
   */
  protected SwipeDetector swipeDetector; 
  protected SwipeDetector.SwipeListener swipeListener; 

  /**
   * Loaded once in the constructor; in this class only the right-slide pair is used, by
   * revertToFirst.
   */
  protected Animation slideLeftIn;
  protected Animation slideLeftOut;
  protected Animation slideRightIn;
  protected Animation slideRightOut;
   
  /**
   * Swipe handling is wired before the animations load, so detectSwiping works as soon as
   * construction ends; flipper and container stay null until assigned.
   */
  public BloombergContainerView(Activity _context) {
    context = _context;
    configureSwipingHandling();     
    slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
    slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
    slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
    slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
  }

  /**
   * fromWhere is passed through unchanged to the screen's onActivated or onDeactivated.
   */
  public void refresh(boolean isActivated, int fromWhere) {
    Log.i(me, "refresh("+isActivated+", "+fromWhere+")");
    View current = flipper.getCurrentView();
    BloombergView temp = (BloombergView)current.getTag();
    if (isActivated) {
      temp.onActivated(fromWhere);
    }    
    else {
      temp.onDeactivated(fromWhere);
    }    
  }

  /**
   * Returns true when a deeper child was showing and that screen's back() was asked to pop it; at
   * index 0 it deactivates the first screen with FROM_BACK, calls close on the helper singleton
   * and returns false.
   */
  public boolean back() {
    boolean ret;
    if (flipper.getDisplayedChild() > 0) {
      BloombergView temp = (BloombergView)flipper.getCurrentView().getTag();
      temp.back();   // Give touched bloombergView to decide what to do in the back() method
      Log.i(me, "back() to previous view");
      ret = true;
    } 
    else {
      Log.i(me, "back() from last view");
      ((BloombergView)flipper.getCurrentView().getTag()).onDeactivated(BloombergView.FROM_BACK);
    
      BloombergHelper.getInstance().close();
      ret = false;
    }
    return ret; 
  }

  public boolean revertToFirst() {
    Log.i(me, "rvrtTo1st: childCount="+flipper.getChildCount()+", view="+flipper.getCurrentView());
    // With one child or the first already showing there is nothing to pop, so nothing changes and
    // false is returned.
    if (flipper.getChildCount() <= 1 || flipper.getDisplayedChild() == 0) {
      // There is no more subscreen to reverse to. Essentially a no-op. 
      return false;
    }

    Object tag = flipper.getCurrentView().getTag();
    if (tag instanceof BloombergView) {
      ((BloombergView)tag).onDeactivated(BloombergView.FROM_BACK);
    }

    flipper.setInAnimation(slideRightIn);
    flipper.setOutAnimation(slideRightOut);
    // Switching to child 0 before any removal means the child being removed is never the one on
    // screen.
    flipper.setDisplayedChild(0);

    // show() disables a child when a screen is pushed over it, so the first child is enabled again
    // here.
    flipper.getCurrentView().setEnabled(true);

    tag = flipper.getCurrentView().getTag();
    if (tag instanceof BloombergView) {
      ((BloombergView)tag).onActivated(BloombergView.FROM_BACK);    
    }
    // Remove the rest of the sub-screens
    while (flipper.getChildCount() > 1) { 
      flipper.removeViewAt(1);
    }
    return true;
  }
  
  public boolean onPrepareOptionsMenu (Menu menu) {
    return true;
  }
  
  public boolean isFirstPage() {
    return (flipper.getDisplayedChild() == 0); 
  }

  public ViewGroup getView() {
    return container;
  }
  
  public void onResize() {
    Log.i(me, "onResize()");
    // Let the top view handle resizing...
    ((BloombergView)flipper.getCurrentView().getTag()).onResize();
  }

  /**
   * Every child whose tag is a screen object gets shutDown and is counted; children with other
   * tags are skipped, and a null flipper only logs.
   */
  public void shutDown() {
    if (flipper != null) {
      int cnt = flipper.getChildCount();
      Log.w(me, "Shutting down "+cnt+" children views...");
      int cntNotified = 0;
      for (int i = 0; i < cnt; i++) {
        Object tag = flipper.getChildAt(i).getTag();
        if (tag instanceof BloombergView) {
          cntNotified++;
          ((BloombergView)tag).shutDown();
        }
      }
      Log.w(me, "shutdown() notified "+cntNotified+"/"+cnt+" children views");
    }
    else {
      Log.w(me, "shutdown() ignored. No child view in flipper!");
    }
  }

  // ads layout 
  
  public int getAdOffset() {    
    // The local prefix shadows the class tag and is only used by getActiveChild in its failure
    // log; with no screen on top the offset is 0.
    String me = "getAdOffset: ";
    BloombergView cur = getActiveChild(me);
    return (cur == null) ? 0 : cur.getAdOffset();
  }
  
  public int getAdWidth() {
    String me = "getAdWidth: ";
    BloombergView cur = getActiveChild(me);
    return (cur == null) ? 0 : cur.getAdWidth();    
  }
  
  public boolean canHostAd() {
    String me = "canHostAd: ";
    BloombergView cur = getActiveChild(me);
    return (cur == null) ? false : cur.canHostAd();    
  }

  public void hostAd(AdMarvelView ad) {
    String me = "hostAd: ";
    BloombergView cur = getActiveChild(me);
    if (cur != null) {
      cur.hostAd(ad);
    }
  }

  /**
   * No screen on top gives false with a warning; otherwise the screen decides.
   */
  public boolean ifCanShowAdsNow() {
    String me = "ifCanShowAdsNow: ";
    boolean ret;
    BloombergView cur = getActiveChild(me);
    if (cur == null) {
      Log.w(BloombergContainerView.me, new StringBuilder(me).append("NO. Cur vw is null!").toString());
      ret = false;
    } else {
      ret = cur.ifCanShowAds();
    }
    return ret;
  }
  
  /**
   * Unlike getTopView, this does not check for a null flipper; who is only a log prefix. Returns
   * null when no child is showing or the current tag is not a screen object.
   */
  private BloombergView getActiveChild(String who) {
    BloombergView ret;
    View current = flipper.getCurrentView();
    if (current == null) {
      Log.w(me, new StringBuilder(who).append("failed. No cur view").toString());
      ret = null;
    } else {
      Object tag = current.getTag();
      if (!(tag instanceof BloombergView)) {
        Log.w(me, new StringBuilder(who).append("failed. Cur view is not BlpView").toString());
        ret = null; 
      } else {
        ret = (BloombergView)tag;
      }
    }
    return ret;
  }
  
  public String getActiveViewName() {
    String me = "getActvVwName: ";
    BloombergView cur = getActiveChild(me);
    // "NoView" stands in as the name when there is no screen on top.
    return (cur == null) ? "NoView" : cur.getName();
  }
  
  // MOTION TOUCH HANDLING
  
  public void onActivityInvisible() {
    // Does nothing when no child is showing or its tag is not a screen object.
    View current = flipper.getCurrentView();
    if (current != null) {
      Object tag = current.getTag();
      if (tag instanceof BloombergView) {
        ((BloombergView)tag).onActivityInvisible();
      }
    }
  }
  
  /**
   * Notify the current view when we switch to it. 
   */
  public void preActivate(int fromWhere) {
    String me = "preActv: "; 
    BloombergView cur = getActiveChild(me);
    if (cur != null) cur.preActivate(fromWhere);
  }
  
  /**
   * Entry point for swipe detection. 
   */
  public void detectSwiping(MotionEvent event) {
    // The detector is given a null view; only the event is passed on.
    if (null != swipeDetector)
      swipeDetector.onTouch(null, event);
  }
  
  /**
   * Returns whether the specified view is the top view, i.e., whether it is
   *  visible. Returns false if there is no top view. 
   */
  public boolean isThisViewVisible(BloombergView vw) {
    boolean ret;
    BloombergView topChild = getTopView();
    if (topChild != null) {
      // A null argument gives false here, since a non-null top screen is the receiver of equals.
      ret = topChild.equals(vw);
    } else {
      ret = false;
    }
    return ret;
  }
  
  /**
   * 
   * @return blpVew on top. Can be NULL!  
   */
  public BloombergView getTopView() {
    BloombergView ret; 
    
    // Checks each link in turn, flipper, current child, tag type, and returns null at the first
    // gap, so it can be called before the flipper is set.
    if (null == flipper) {
      ret = null;
    } else {
      View current = flipper.getCurrentView();
      if (current == null) {
        ret = null;
      } else {
        Object tag = current.getTag();
        if (tag instanceof BloombergView) {
          ret = (BloombergView)tag;
        } else {
          ret = null;
        }
      }
    }
    
    return ret; 
  }
  
  private void configureSwipingHandling() {
    // The anonymous listener calls the container's protected methods, so a subclass can override
    // onLeftSwipe or onRightSwipe to change where swipes go.
    swipeListener = new SwipeDetector.SwipeListener() {
      @Override
      public void onLeftSwipe(MotionCoordinates coordinates) {
        BloombergContainerView.this.onLeftSwipe(coordinates);
      }

      @Override
      public void onRightSwipe(MotionCoordinates coordinates) {
        BloombergContainerView.this.onRightSwipe(coordinates);
      }
    };
    swipeDetector = new SwipeDetector();
    swipeDetector.registerClickListener(swipeListener);    
  }

  protected void onLeftSwipe(MotionCoordinates coordinates) {
    // Swipes go only to the screen on top; with none, the swipe is dropped.
    BloombergView topChild = getTopView();
    if (topChild != null) {
      topChild.onLeftSwipe(coordinates);
    }
  }
  
  protected void onRightSwipe(MotionCoordinates coordinates) {
    BloombergView topChild = getTopView();
    if (topChild != null) {
      topChild.onRightSwipe(coordinates);
    }
  }

}
