package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.GroupItemListener;
import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.entities.MarketsResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;

/**
 * Generic pane for all markets-related tabs, such as:
 * - Indices, Movers, Bonds, Currencies, Commodities
 *
 * Derived classes should provide data adapter to implement its own data type.
 *
 */
public class MarketsPane extends BloombergView {
  private static final String TAG = "mktsPane";

  //==================================

  /** All data related members in this class should be guarded by this lock */
  protected Object dataLock = new Object();

  /* Cached market data */
  protected ArrayList<MarketItem> data = null;
  /** timestamp associated with the data */
  protected long dataTS = 0;


  //==================================

  protected ExpandableListView list = null;
  /** Listener object to handle child-level events */
  protected GroupItemListener itemListener = null;

  protected MarketsDataAdapter adpt = null;

  protected MarketsView owner = null;

  

  //==================================
  // Functions to handle user's explicit expand/collapse action
  private String statusKey = null;
  /**
   * Once true, the default orientation-based expand/collapse is skipped in both onResize() and
   * handleGroupStatus(). It is set from a saved status at construction or by any expand/collapse.
   */
  private boolean hasUserChangedStatus = false;
  /**
   * Packed status with one character per group in position order, where '1' means expanded. For
   * example "101" means groups 0 and 2 are expanded.
   */
  private String prevStatus = null;

  //==================================
  public MarketsPane(Activity context, ViewFlipper flipper, MarketsView owner) {
    super(context, flipper);

    this.owner = owner;

    // Forward child- and group-level events to this pane's overridable handlers
    itemListener = new GroupItemListener() {
      @Override
      public void onChildViewReused(View v) {
        MarketsPane.this.onChildViewReused(v);
      }

      @Override
      public void onChildViewBound(View v, Object obj) {
        MarketsPane.this.onChildViewBound(v, obj);
      }

      @Override
      public void onGroupCollapsed(int groupPosition) {
        MarketsPane.this.onGroupCollapsed(groupPosition);
      }

      @Override
      public void onGroupExpanded(int groupPosition) {
        MarketsPane.this.onGroupExpanded(groupPosition);
      }

      @Override
      public void onItemClicked(View v) {
        MarketsPane.this.onItemClicked(v);
      }
    };

    // When we are created again, check whether an explicit status already exists for user
    // If so, if needs to be shown regardless of screen orientation
    prevStatus = loadGroupStatus();
    // A null or empty saved status counts as no user choice, so the default logic applies.
    hasUserChangedStatus = (prevStatus != null && prevStatus.length() > 0);
    Log.i(TAG, "hasUsrChngdStatus=" + hasUserChangedStatus + ", prev=" + prevStatus);
  }


  /**
   * Refresh data.
   * Subclass should override it for more handling.
   */
  protected void redrawData() {
    Log.i(TAG, "redrwData() with " + ((data != null) ? data.size() : -1) + " items");

    // adpt is null unless a subclass assigns it before data is drawn or cleared.
    adpt.setData(data);

    // After drawing completed. Handle default expand/collapse logic and/or user status
    this.handleGroupStatus();
  }

  // Override to clear specific data with "data" list
  @Override
  protected void clearData() {
    Log.i(TAG, "clrData() called");

    super.clearData();

    // Cleared under dataLock so it cannot interleave with the worker thread in loadData() swapping
    // in new data.
    synchronized (dataLock) {
      data = null;
      dataTS = 0L;
    }

    adpt.setData(null);

    Log.i(TAG, "clrData() done");
  }


  /**
   * Fetches market data from the backend and/or the local DB on a worker thread, then redraws
   * the pane on the UI thread.
   */
  protected void loadData(final boolean fromDB, final boolean fromBackend) {
    Log.i(TAG, "ldData(): called");

    // Derived classes supply the command; null means there is nothing to load
    final String cmd = getMarketCmd();
    if (cmd == null) {
      Log.e(TAG, "ldData(): abort. No actual cmd provided by derived class");
      return;
    }

    // The status bar shows "downloading" until the worker either clears it or replaces it with the
    // error text.
    setStatusBar((String) context.getResources().getText(R.string.downloading));

    // Balanced by spinnerRelease() in the worker once fetching is finished.
    spinnerAddRef();

    // For simplicity: worker threads don't support cancel
    new Thread(new Runnable() {
      public void run() {
        Log.i(TAG, "ldData(): thrd started");
        boolean released = false;
        try {
          MarketsResult res = null;
          boolean isErrMsgShown = false;

          if (fromBackend) {
            res = BloombergManager.getInstance().updateMarketData(cmd);
          }

          // In case of failure, display message. Existing data is not wiped off
          if (res == null) {
            setStatusBar((String) context.getResources().getText(R.string.error_connection));
            isErrMsgShown = true;
            // Now we either have no data or stale data. Check if we need to try DB option
            if (fromDB) {
              // The DB is read only when the backend gave nothing or was not asked. The error
              // message stays shown even if the DB has data.
              res = BloombergManager.getInstance().getMarketData(cmd);
            }
          }

          spinnerRelease();
          released = true;

          // Data fetching logic is complete. Regardless of where the data comes from, handle in common way
          if (res != null && res.listMarkets != null && res.listMarkets.size() > 0) {
            synchronized (dataLock) {
              data = res.listMarkets;
              dataTS = res.date;

              Log.i(TAG, "ldData(): got markets data " + ((data == null) ? 0 : data.size()) + " for " + cmd);
            }

            // Copied into a final local so the UI-thread runnable can read it.
            final boolean shownErr = isErrMsgShown;

            // Post to UI thread
            context.runOnUiThread(new Runnable() {
              public void run() {
                Log.i(TAG, "updtUI exec in UI thread");
                // Drawing under dataLock keeps the worker from replacing data while the adapter is
                // being filled.
                synchronized (dataLock) {
                  redrawData();

                  // Keeps the connection error visible when the data shown came from the DB
                  // fallback.
                  if (!shownErr) {
                    setStatusBar("");
                  }

                  if (owner != null) {
                    owner.updateLastUpdateTimeInTabletMode(dataTS);
                  }
                }
                Log.i(TAG, "updtUI exited");
              }
            });

          } else {
            // Display failed message if not already
            if (!isErrMsgShown) {
              setStatusBar((String) context.getResources().getText(R.string.error_connection));
            }

            Log.e(TAG, "ldData(): failed to get markets data for " + cmd + ". Abort");
          }
        } // Execution of thread code

        catch (Exception ex) {
          Log.i(TAG, "ldData(): excp: " + ex.getMessage());
          ex.printStackTrace();
          if (!released) {
            spinnerRelease();
          }
          setStatusBar((String) context.getResources().getText(R.string.error_connection));
        }
      } // Runnable
    }).start();
  }


  // Return the cmd to be used for fetching market data. Derived class should override if it needs
  // to work with loadData(boolean, boolean) call
  protected String getMarketCmd() {
    // Returning null makes loadData() return without fetching.
    return null;
  }


  /** Used by BloombergView dealing with homogeneous children */
  @Override
  public String getName() {
    // Also used to build the settings key and in metrics. Subclasses override it so each pane
    // keeps its own saved group status.
    return "Dummy Pane";
  }

  /** Overridden to provide markets-specific handling */
  @Override
  public void onActivated(int activatedFor) {
    super.onActivated(activatedFor);

    Log.i(TAG, "onActivated(" + activatedFor + ")");

    if (owner != null) {
      owner.updateLastUpdateTimeInTabletMode(dataTS);
    }

    // Load data initially if there is none yet
    if (dataTS == 0 || data == null) {
      Log.i(TAG, "Need initial load data in onActivated");
      this.loadData(true, true);
    }

    this.onResize();
  }

  /**
   * A easy-to-use API to refresh the market data. This will always work with backend to retrieve new
   * data, regardless of whether the data is within valid period.
   */
  public void refresh() {
    Log.i(TAG, "refresh() called");
    // Skips the DB, so on failure the error is shown and the current data is kept.
    loadData(false /*fromDB*/, true /*fromBackend*/);
  }

  /**
   * When a child view is reused, it needs to be re-bound with user-provided item click listener.
   * Nothing is taken care of in here
   * @param v
   */
  protected void onChildViewReused(View v) {
  }

  /**
   * After a view is (re)bound to a data item, this method will be called.
   * @param v
   */
  protected void onChildViewBound(View v, Object data) {
  }

  protected void onGroupCollapsed(int groupPosition) {
    saveGroupStatus();
  }

  protected void onGroupExpanded(int groupPosition) {
    saveGroupStatus();

    // Report it for evaluation purpose
    String grpName = adpt.getGroupName(groupPosition);
    MarketsMetrics.reportGroupExpanded(getName(), grpName);
  }

  /** Save/Persist the expansion status of all groups */
  private void saveGroupStatus() {
    if (statusKey == null) {
      statusKey = getStatusKey();
    }

    // A single expand or collapse stores the state of every group and turns off default logic from
    // then on.
    hasUserChangedStatus = true;
    prevStatus = adpt.getPackedStatus();
    Log.i(TAG, "status changed to " + prevStatus);

    // Persisted under the pane's key so it is restored when the pane is created again.
    BloombergHelper.getInstance().saveSettings(statusKey, prevStatus);
  }

  private String loadGroupStatus() {
    if (statusKey == null) {
      statusKey = getStatusKey();
    }

    return BloombergHelper.getInstance().getSettings(statusKey);
  }

  private String getStatusKey() {
    // For example, a pane named "Dummy Pane" uses the key "Dummy Pane_grpStatus".
    return getName() + "_grpStatus";
  }

  protected void onItemClicked(View v) {
  }

  private void handleGroupStatus() {
    // First, check if we have user-specified expand/collapse status
    if (hasUserChangedStatus) {
      // Only groups marked '1' are touched. Groups marked otherwise keep whatever state the list
      // already has.
      int grpCnt = prevStatus.length();

      // Restore group expand/collapse status. Expanded items will be listed in string
      for (int g = 0; g < grpCnt; g++) {
        if (prevStatus.charAt(g) == '1') {
          // Mark the group as expanded to make state consistent with child view building
          adpt.setGroupStatus(g, true);
          list.expandGroup(g);
        }
      }
    } else {
      // No specific expand/collapse logic from user. Handle the app-provided logic
      handleDefaultGroupLogic();
    }
  }

  /**
   * Default expand/collapse logic when user does not decide it: the first group is expanded in
   * portrait mode and collapsed in landscape mode.
   */
  private void handleDefaultGroupLogic() {
    // With no groups there is nothing to expand or collapse.
    if (adpt.getGroupCount() > 0) {
      if (BloombergHelper.getInstance().isPortraitMode()) {
        adpt.setGroupStatus(0, true);
        list.expandGroup(0);

        Log.i(TAG, "1st group expanded in Portrait mode by default");
      } else {
        adpt.setGroupStatus(0, false);
        list.collapseGroup(0);

        Log.i(TAG, "1st group collapsed in Landscape mode by default");
      }
    }
  }

  // ---------------------Overridden BloombergView APIs---------------------
  @Override
  public void onResize() {
    Log.i(TAG, "onResize");

    // If user has already done explicit expand/collapse, don't do default logic
    if (!hasUserChangedStatus) {
      // Reapplied on each resize so the first group follows the new orientation.
      handleDefaultGroupLogic();
    }

    MarketsMetrics.reportOrientation(getName());
  }
}
