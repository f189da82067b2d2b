package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;
import com.torlelor.android.tablet.views.stocks.StocksDetailsView;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class hosts "MarketsIndicesPane", "MarketsMoversPane", "CommoditiesPane", "BondPane", "CurrencyPane" and "FuturesPane"
 * By default, Indices is displayed.
 *
 *
 */
public class MarketsView extends BloombergView {
  /**
   * The TAB_* values double as indexes into tabResIds, tabBtns and panes, so their order must
   * match tabResIds.
   */
  private static final String TAG = "MktVw";

  private Activity context;

  /** Indices, Movers, Commodities, Bonds, Currency, Futures */
  private static final int TAB_UNKNOWN = -1;
  private static final int TAB_INDICES = 0;
  private static final int TAB_MOVERS = 1;
  private static final int TAB_COMMODITIES = 2;
  private static final int TAB_BONDS = 3;
  private static final int TAB_CURRENCIES = 4;
  private static final int TAB_FUTURES = 5;
  /**
   * Stays TAB_UNKNOWN (-1) until the constructor's switchToTab(). Methods that index
   * panes[curTabIdx] depend on that call.
   */
  private int curTabIdx = TAB_UNKNOWN;

  /** Used to manage/draw all tabs */
  private static final int tabResIds[] = {
      R.id.tab_indices, R.id.tab_movers, R.id.tab_commodities, R.id.tab_bonds,
      R.id.tab_currencies, R.id.tab_futures };

  private TextView[] tabBtns = null;
  private MarketsPane [] panes = null;

  private int clrBgTabNormal;
  private int clrBgTabHighlight;

  private TextView lstUpdt;
  
  private ViewFlipper paneContainer;
  private Button btnLeftMarkets;
  
  //==========resource controllers====================
  private StocksDetailsView indexDetailsView;

  //===================================
  
  public MarketsView(Activity context, ViewFlipper flipper) {
    super(context, flipper);

    Log.i(TAG, "Being created");

    this.context = context;

    int id = R.layout.markets_summary_pad_7;
    if(BloombergHelper.getInstance().isBigTabletDevice() == true) {
    	id = R.layout.markets_summary_pad_10;
    }
    container = (ViewGroup) this.context.getLayoutInflater().inflate(id, null);
    container.setBackgroundColor(context.getResources().getColor(R.color.mediumgray));
    container.setTag(this);

    lstUpdt = (TextView) container.findViewById(R.id.last_update);

    RelativeLayout hdr = (RelativeLayout) container.findViewById(R.id.headerMarkets);
    BloombergHelper.getInstance().dpiScaleStdHeader(hdr);

    paneContainer = (ViewFlipper) container.findViewById(R.id.pane_container);
    paneContainer.setBackgroundColor(context.getResources().getColor(R.color.black));

    btnLeftMarkets = (Button)(container.findViewById(R.id.headerMarkets).findViewById(R.id.btnHeaderLeft));
    if (btnLeftMarkets != null) {
      btnLeftMarkets.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i(TAG, "REFRESH btn clicked");
          refreshData();
        }
      });
    }

    // All UI ready. Now set up the tab bar and the panes
    //**********************************************************************************
    clrBgTabNormal = context.getResources().getColor(android.R.color.transparent);
    clrBgTabHighlight = context.getResources().getColor(R.color.black);

    // Scale the tab bar height by the DPI ratio
    View tabBar = container.findViewById(R.id.tab_bar);
    ViewGroup.LayoutParams lp = tabBar.getLayoutParams();
    if (lp != null) {
      // Height is scaled by the DPI ratio. For example, 48 px with a ratio of 1.5 becomes 72 px.
      lp.height = (int) (lp.height * BloombergHelper.getInstance().getDPIScalingRatio());
      tabBar.setLayoutParams(lp);
    }

    tabBtns = new TextView[tabResIds.length];

    for (int t = 0; t < tabResIds.length; t++) {
      tabBtns[t] = (TextView) container.findViewById(tabResIds[t]);
      if (tabBtns[t] != null) {
        // The tab index is stored as the tag and read back by the click handler to pick the pane.
        tabBtns[t].setTag(new Integer(t));
        tabBtns[t].setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            String nm = "unknown";
            if (v instanceof TextView) {
              nm = ((TextView) v).getText().toString();
            }
            Log.i(TAG, "TAB " + nm + " is clicked");
            switchToTab((Integer) v.getTag());

          };
        });
      }
    }

    // Sized like tabResIds so each tab index maps to one pane.
    panes = new MarketsPane[tabResIds.length];

    // Now hook up with individual data source
    panes[TAB_INDICES] = new MarketsIndicesPane(context, paneContainer, this);
    panes[TAB_MOVERS] = new MarketsMoversPane(context, paneContainer, this);
    panes[TAB_COMMODITIES] = new CommoditiesPane(context, flipper, this);
    panes[TAB_BONDS] = new BondPane(context, flipper, this);
    panes[TAB_CURRENCIES] = new CurrencyPane(context, flipper, this);
    panes[TAB_FUTURES] = new FuturesPane(context, flipper, this);    

    // curTabIdx is still -1 here, so switchToTab() adds the Indices view without activating it.
    // Activation happens in onActivated().
    switchToTab(TAB_INDICES);


    indexDetailsView = new StocksDetailsView(context, flipper, 1);
    
  }


  /**
   * In this class's implementation, it will activate the currently displayed pane.
   */
  @Override
  public void onActivated(int activatedFor) {
    super.onActivated(activatedFor);
    
    Log.i(TAG, "onActivated(" + activatedFor + ")");

    // The container holds at most one pane view, and its tag is cast to the pane's BloombergView.
    if (paneContainer.getChildCount() > 0) {
      BloombergView bv = (BloombergView)(paneContainer.getChildAt(0).getTag());
      bv.onActivated(0);
    }
    displayMainAds();
    // Relies on curTabIdx having been set by the constructor.
    Metrics.reportAction("Markets", panes[curTabIdx].getName());
  }


  /**
   * In this class implementation, the deactivation operation clears the main ad
   */
  @Override
  public void onDeactivated(int deactivatedReason) {
    super.onDeactivated(deactivatedReason);
    clearMainAd();
  }


  @Override
  protected void clearData() {
    Log.i(TAG, "clearData() called");

    // Unassigned slots are skipped.
    for (int i = 0; i < panes.length; i++) {
      if (panes[i] != null) {
        panes[i].clearData();
      }
    }

    container.refreshDrawableState();
  }


  @Override
  protected void showData() {
  }


  /**
   * Refreshes the current pane on a worker thread
   */
  private void refreshData() {
    // Spawn worker thread to trigger data fetching
    new Thread(new Runnable() {
      public void run() {
        if (panes[curTabIdx] != null) {
          Metrics.reportRefreshAction("Markets", panes[curTabIdx].getName());
          panes[curTabIdx].refresh();
        }
      }
    }).start();
  }


  /** Update ui for tab bar item */
  private void UpdateTabBarUI(int newTabId) {
    // Must run before curTabIdx changes, because it un-highlights the tab at the old index.
    if (newTabId == curTabIdx) {
      Log.w(TAG, "updtTabBarUI(" + newTabId + ") ignored. Same tab");
      return;
    }

    Log.i(TAG, "updtTabBarUI: From " + curTabIdx + " to " + newTabId);

    // Change the bkg of tabs
    if (curTabIdx >= 0) {
      tabBtns[curTabIdx].setBackgroundColor(clrBgTabNormal);
    }
    if (newTabId >= 0) {
      tabBtns[newTabId].setBackgroundColor(clrBgTabHighlight);
    }
  }


  /**
   * Make newTabId the currently displayed tab. It changes the background drawable of the old and
   * new tabs, deactivates the old tab pane if there is one and reactivate the new tab pane.
   */
  private void switchToTab(int newTabId) {
    if (newTabId == curTabIdx) {
      Log.w(TAG, "swch2Tab(" + newTabId + ") ignored. Same tab");
      return;
    }

    Log.i(TAG, "swch2Tab: From " + curTabIdx + " to " + newTabId);

    UpdateTabBarUI(newTabId);

    // Deactivates the pane currently shown before its view is removed.
    if (paneContainer.getChildCount() > 0) {
      Log.i(TAG, "Deactiave previous tab " + curTabIdx);
      ((BloombergView) paneContainer.getChildAt(0).getTag()).onDeactivated(0);
    }

    // Make new tab show. It needs the right pane to be added to Pad's pane container
    int prevTabIdx = curTabIdx;
    curTabIdx = newTabId;
    // Only the new pane's view is kept, so child 0 is always the current pane.
    paneContainer.removeAllViews();
    if (panes[curTabIdx] != null && panes[curTabIdx].getView() != null) {
      paneContainer.addView(panes[curTabIdx].getView());
    }

    if(paneContainer.getChildCount() > 0)
    {
	    paneContainer.setDisplayedChild(0);

	    Log.i(TAG, "Make tab " + newTabId + " visible");

	 // Make the new tab show, if we have previous tab. Note: if we do not have prev active tab,
	    // this mechanism can not work as the actual visibility is dependent on View's visible

	    if (prevTabIdx >= 0) {
	      ((BloombergView) paneContainer.getChildAt(0).getTag()).onActivated(0);
	      Log.i(TAG, "Tab " + curTabIdx + " activated");
	    displayMainAds();
	    Metrics.reportAction("Markets", panes[curTabIdx].getName());
	    }
    }else
    {
    	Log.w(TAG, "Tab " + curTabIdx + " is not supported yet!");
    }

  }

  @Override
  public void onResize() {
    Log.i(TAG, "onResize(). curPane is " + curTabIdx);

    // Only the visible pane re-runs its orientation logic. Other panes catch up when activated.
    if (panes[curTabIdx] != null) {
      panes[curTabIdx].onResize();
    }
    
    // Re-check ad layout after the orientation change
    displayMainAds();
  }


  // ------------------Other publically accessed APIs---------------------
  /**
   * Update timestamp text label in Tablet mode. Only UI-Thread is allowed to call
   * @param dateInMS Timestamp in UTC millisecond, derived from Date.getTime()
   */
  public void updateLastUpdateTimeInTabletMode(long dateInMS) {
    // 0 means no data, so the label is blanked instead of showing the epoch.
    if (dateInMS == 0L) {
      lstUpdt.setText("");
    } else {
      Date rcvdDate = new Date(dateInMS);
      lstUpdt.setText(formatLastUpdatePrompt(rcvdDate));
    }
  }
  /**
   * Handle clicking event on the index list. Shows the details view with the
   * initial detail info for that security
   */
  public void showIndexDetail(String fullSymbol, String shortName, ArrayList<MarketSecurityItem> indices) {
    Log.i(TAG, "showIndexDetail(" + fullSymbol + ", " + shortName + ", "
        + ((indices != null) ? "list of " + indices.size() : "null") + ")");

    indexDetailsView.setSecurity2(fullSymbol, shortName, indices);
    show(indexDetailsView.getView());
  }
  
  @Override
  public void shutDown() {
    Log.w(TAG, "ShutDown each market panes...");
    // Each non-null pane is shut down before this view's own shutdown.
    for (int i = 0; i < panes.length; i++) {
      if (panes[i] != null) {
        panes[i].shutDown();
      }
    }
    
    Log.w(TAG, "All panes shutdown.");
    super.shutDown();
  }
  
  private void displayMainAds() {
    displayMainAds(AdMarvelHelper.getMarketAdConfig(true), AdMarvelHelper.getMarketAdConfig(false));
  }

  @Override
  public void onActivityInvisible() {
    Metrics.reportLeaveAction("Markets");
  }
  
  @Override
  public String getName() {
	  // Relies on curTabIdx being a valid tab, which the constructor ensures.
	  return panes[curTabIdx].getName();
  }
  
  @Override
  public boolean ifCanShowAds(){
	  return true;
  }
}
