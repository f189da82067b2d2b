/*
 * Runs stock-movers downloads through the shared download-manager base class: each
 * MoversDownloadTask fetches market items for its own URL, passing the movers pane's numMovers
 * setting, and hands the list back as its task result.
 */
package com.torlelor.android.tablet.views.markets;

import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.DownloadDataManager;

import java.util.ArrayList;

/**
 * A manager for handling movers data download.
 *
 *
 */
public class MoversDownloadManager extends DownloadDataManager {

  public MoversDownloadManager() {
    super(3);
  }

  @Override
  public String getName() {
    return "[Mvrs] ";
  }
  
  /**
   * Abstract, so it is used only through subclasses; this class fixes the task name and the
   * download step.
   */
  public static abstract class MoversDownloadTask extends DownloadDataTask {

    public MoversDownloadTask(Object requestor, int priority, String url) {
      super(requestor, priority, url);
    }

    @Override
    public String getName() {
      return "MvrsDnldTsk";
    }


    @Override
    protected Object downloadIt() {
      ArrayList<MarketItem> rtn = null;
      // The list is returned as a plain Object, so whoever reads the task result must cast it back
      // to ArrayList<MarketItem>.
      rtn = BloombergManager.getInstance().getStockMovers(this.getUrl(), MarketsMoversPane.numMovers);
      return rtn;
    }
  }

}
