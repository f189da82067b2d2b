/*
 * Runs the Movers tab: a list of market indices, each of which expands into its leader and laggard
 * securities with sparkline charts. On activation with no list, loadIndicesList fetches the index
 * list from the backend, falls back to the database, and keeps only indices that have movers.
 * loadData then queues one download task per index, and each finished task stores that index's
 * movers and percent-change ranges. All shared state is guarded by dataLock. listTS acts as a
 * generation stamp: loaders capture it and drop their work once it changes, and the adapter reads
 * through getItem, getStats and getMoversCount.
 */
package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.entities.MarketsResult;
import com.torlelor.android.tablet.entities.MoversChangeStats;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.managers.SparklineChartLifeCycleManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.managers.DownloadDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

//
// Control functionality for Movers tab.
//

public class MarketsMoversPane extends MarketsPane {
	
	// == Members
	private static final String me = "mktMvrPn";
	public static final int numMovers = 5;
	
	private Activity context;
	
	/**
	 * Static and set by the constructor, so getInstance returns the most recently built pane, or
	 * null before any is built.
	 */
	private static MarketsMoversPane instance = null;
	
	/**
	 * Replaced as a whole by setData or loadIndicesList and emptied in place by clearData, always
	 * while holding dataLock.
	 */
	private ArrayList<MarketSecurityItem> idxList;	// index list
	/**
	 * Keyed by the index's full ticker (Id, or px:WBTKR when Id is empty), including any exchange
	 * suffix, even though the download itself uses the cropped name.
	 */
	private Hashtable<String, ArrayList<MarketItem>> mvrsData;	// movers data
	/**
	 * Uses the same key as mvrsData and holds absolute percent-change ranges for scaling the
	 * sparklines.
	 */
	private Hashtable<String, MoversChangeStats> chngStats;
	/**
	 * Generation stamp of idxList, where 0 means there is no list. setData sets it to the current
	 * time and loadIndicesList sets it to the result date, so any change makes running loaders
	 * abort.
	 */
	private long listTS = 0;
	
	/**
	 * Started in the constructor, paused and resumed with activation, and shut down in shutDown;
	 * loadData queues its tasks here.
	 */
	private MoversDownloadManager mvrDnldMgr = null;
	private SparklineChartLifeCycleManager chrtMgr;
	
	// == Constructors and initialization
	public MarketsMoversPane(Activity context, ViewFlipper flipper, MarketsView owner) { 
		
		super(context, flipper, owner);
		
		Log.i(me, "being created");
		data = new ArrayList<>();
		instance = this;
		this.context = context;
		this.flipper = flipper;
		
		// Must be started before any loadData call can queue tasks on it.
		mvrDnldMgr = new MoversDownloadManager();
		mvrDnldMgr.start();
		
		chrtMgr = new SparklineChartLifeCycleManager();
		
		// creating pane layout
		int layoutRes = R.layout.movers_pane_pad_7;
		// Larger tablets get the wider layout.
		if (BloombergHelper.getInstance().isBigTabletDevice()) {
			layoutRes = R.layout.movers_pane_pad_10;
		}
		container = (ViewGroup)this.context.getLayoutInflater().inflate(layoutRes, null);
		
		BloombergHelper.getInstance().handleMoversColHeaderOnSamllTab(container);
		
		// members
		idxList = new ArrayList<MarketSecurityItem>();
		mvrsData = new Hashtable<String, ArrayList<MarketItem>>();
		chngStats = new Hashtable<String, MoversChangeStats>();
		// The tag lets code holding only the view find this pane.
		container.setTag(this);
		
		View hdr = container.findViewById(R.id.col_hdr);
		hdr.setBackgroundColor(context.getResources().getColor(R.color.black));
		list = (ExpandableListView)container.findViewById(R.id.list);
		adpt = new MoversAdapter(context, this);	
		// The group listener is registered before the adapter is attached, so the first groups
		// shown already report clicks.
		adpt.registerGroupItemListener(itemListener);
		list.setAdapter(adpt);
	}	
	
	// Get this pane instance
	public static MarketsMoversPane getInstance() { return instance; }
	
	// == Methods
	// Get pane name for user
	@Override
	public String getName() {
		return "Movers";
	}
	
	// Set data using a list of market items
	public void setData(ArrayList<MarketSecurityItem> list) {
		Log.i(me, "setData() with " + (list == null ? -1 : list.size()) + " items");
		
		// Empties the previous list first, so the adapter shows nothing while the new data loads.
		// A null or empty argument leaves the pane cleared and starts no load.
		clearData();
		if (list != null && list.size() > 0) {
			synchronized (dataLock) { 
				// Stores the caller's list by reference, so a later clearData empties that same
				// object.
				idxList = list; 
				// A fresh timestamp makes any loader still running for the old list abort at its
				// next check.
				listTS = Calendar.getInstance().getTimeInMillis();
			}
			((MoversAdapter)adpt).onNewIndicesList(context);
			
			loadData(true, true);
		}
		Log.i(me, "setData() done");
	}
	// Clear the list. Used very carefully!!! Need locks.
	@Override
	protected void clearData() {
		Log.i(me, "clrData() called");
		// Setting listTS to 0 makes a running loader stop at its first check and makes late
		// download results fail the stamp test. chngStats is not emptied here.
		synchronized (dataLock) { 
			idxList.clear(); 
			listTS = 0;
			mvrsData.clear();
			dataTS = 0;
		}
		((MoversAdapter)adpt).onDataChanged();
		Log.i(me, "clrData() done");
	}


	@Override
	protected void loadData(final boolean fromDB, final boolean fromBackend) {
		Log.i(me, "ldData(): called");
		
		setStatusBar((String)context.getResources().getText(R.string.downloading));
		// Balanced by spinnerRelease after the loop, which runs on a normal exit or after an
		// exception.
		spinnerAddRef();
		
		new Thread(new Runnable() {
			
			// runnable functionality
			public void run() {
				Log.i(me, "ldData(): thrd started");
				try {
					// Captured once and compared with listTS at each step, so this loader serves
					// only the list that existed when it started.
					long orgListTS = listTS;
					
					int cnt = 0;
					// Each pass takes the next index and queues its download without waiting for
					// it. The loop ends when every index is queued, the list is cleared or
					// replaced, or the connection is lost.
					while (true) {
						
						String tkr;
						synchronized (dataLock) {	// fetching index data
							if (listTS == 0 || idxList == null) {
								Log.w(me, "ldData(): abort 1. List seems to be empty now.");
								setStatusBar("");
								break;
							}
							if (orgListTS != listTS) {
								Log.w(me, "ldData(): abort 2. List seems to be changed.");
								setStatusBar("");
								break;
							}
							if (cnt >= idxList.size()) { // got data for all
								Log.i(me, "ldData(): done. All movers data loaded");
								setStatusBar("");
								break;
							}
							
							// The ticker is read under the lock, but the download runs outside it.
							MarketSecurityItem item = idxList.get(cnt++);	
							tkr = item.Id;
							if (tkr == null || tkr.length() == 0)
								tkr = item.Values.get("px:WBTKR");
						}
						
						// For example, "ABC:IND" is cropped to "ABC", and a ticker with no colon
						// is used as it is. A null ticker throws here, and the catch below ends
						// the loop.
						int pos = tkr.indexOf(':');	// cropping exchange from ticker
						String idx = (pos != -1) ? tkr.substring(0, pos) : tkr;
						
						// Checked before each index, so losing the connection stops queuing the
						// remaining indices.
						if (!BloombergManager.getInstance().isConnected()) {
							setStatusBar((String)context.getResources().getText(R.string.error_connection));
							Log.w(me, "ldData(): abort. Not connected");
							break;
						}
						
						final String tkr_copy = tkr;
						MoversDownloadManager.MoversDownloadTask task = new MoversDownloadManager.MoversDownloadTask(
								this, DownloadDataManager.PRIORITY_HIGH, idx) {
							
							@Override
							protected void beforeDownload() {
								// Every spinner reference taken here is released in afterDownload
								// or onCanceled.
								setStatusBar((String)context.getResources().getText(R.string.downloading));
								spinnerAddRef();
							}
							
							@Override
							protected void afterDownload(Object result) {
								boolean isErrMsgShown = false;
								spinnerRelease();
								if (result != null) {
									@SuppressWarnings("unchecked")
									ArrayList<MarketItem> d = (ArrayList<MarketItem>)result;
									Log.i(me, "ldData(): got mvr data " + (d == null ? 0 : d.size()));
									
									// searching for movers percent change range for sparklines
									int cnt = 0;
									MoversChangeStats stats = new MoversChangeStats();
									for (MarketItem marketItem : d) {
										// Both Float.MIN_VALUE and Float.MAX_VALUE are positive. A
										// group with no parseable non-zero change keeps these
										// extremes, so its min is larger than its max.
										float maxPct = Float.MIN_VALUE;
										float minPct = Float.MAX_VALUE;
										for (MarketSecurityItem item : marketItem.Securities) {
											String s = item.Values.get("px:PR052");
											try {
												Float V = Float.valueOf(s);
												// Ranges use absolute values and skip zero. For
												// example, "-2.5", "1.0" and "0" give a min of 1.0
												// and a max of 2.5.
												if (V < 0) V = new Float(-V.floatValue());
												float val = V.floatValue();
												if (val != 0.0f) {
													if (minPct > val) minPct = val;
													if (maxPct < val) maxPct = val;
												}
											}
											catch (NumberFormatException | NullPointerException e) { /* ignore parsing errors and missing values */ }
										}
										
										if (cnt == 0) {		// leaders
											stats.minPctLdrs = minPct;
											stats.maxPctLdrs = maxPct;
										}
										else {		// laggards
											stats.minPctLgrs = minPct;
											stats.maxPctLgrs = maxPct;
										}
										cnt++;
									}
									// searching for movers percent change range for sparklines is over
									
									synchronized (dataLock) {
										// Drops the result if the list was cleared or replaced
										// while this download was running.
										if (orgListTS != listTS) {
											Log.w(me, "ldData(): abort 3. List seems to be changed");
											return;
										}
										mvrsData.put(tkr_copy, d);
										chngStats.put(tkr_copy, stats);
										// The newest arrival time is stored as dataTS and passed
										// to the owner as the last update time.
										dataTS = Calendar.getInstance().getTimeInMillis();
										if (!isErrMsgShown)
											setStatusBar("");
										
										// update the last update time shown in tablet mode
										if(owner != null)
											owner.updateLastUpdateTimeInTabletMode(dataTS);
									}
									((MoversAdapter)adpt).onDataChanged();
								}
								else {
									// A null result shows a connection error for this index, while
									// other queued indices go on downloading.
									setStatusBar((String)context.getResources().getText(R.string.error_connection));
									Log.e(me, "ldData(): failed to get movers data for " + 
										getUrl() + ". Abort");
								}
							}
							
							@Override
							protected void onCanceled() {
								spinnerRelease();
							}
						};
						mvrDnldMgr.addTask(task);
						
					}
				}
				catch(Exception ex) {
					Log.i(me, "ldData(): excp: " + BloombergHelper.fmtExcp(ex));
				}
				spinnerRelease();
			}
		}).start();
	}
	
	// Pane actions on activated
	@Override
	public void onActivated(int from) {
		super.onActivated(from);
		Log.i(me, "ocActivated(" + from + ")");
		// Downloads paused by onDeactivated start again here.
		mvrDnldMgr.resume();
		SparklineChartDownloadManager.getInstance().resume();
		// Only the first activation, or one after clearData, loads the index list.
		if (listTS == 0 || idxList == null) {
			Log.i(me, "Need initial load data in onActivated");
			loadIndicesList(true, true);
		}
	}
	@Override
	public void onDeactivated(int to) {
		super.onDeactivated(to);
		Log.i(me, "onDeactivated(" + to + ")");
		// Pauses queued movers and chart downloads while the tab is hidden.
		mvrDnldMgr.pause();
		SparklineChartDownloadManager.getInstance().pause();
	}
	// Load Bloomberg index list to base movers data
	private void loadIndicesList(final boolean fromDB, final boolean fromBackend) {
		Log.i(me, "ldIdxLst(" + fromDB + ", " + fromBackend + ")");
		new Thread(new Runnable() {
			
			// runnable functionality
			public void run() {
				Log.i(me, "ldIdxLstThrd started");
				setStatusBar((String)context.getResources().getText(R.string.downloading));
				MarketsResult res = null;
				
				// The backend is tried first, and the database is used only when the backend gave
				// nothing and fromDB allows it.
				if (fromBackend)
					res = BloombergManager.getInstance().updateMarketData("weidata");
				if ((res == null || res.listMarkets.size() == 0) && fromDB) {
					res = BloombergManager.getInstance().getMarketData("weidata");
				}
				
				// processing index list
				if (res == null || res.listMarkets.size() == 0) {
					// A connection error is shown only when the backend was asked; an empty
					// database result just clears the status.
					if (fromBackend)
						setStatusBar((String)context.getResources().getText(R.string.error_connection));
					else	// not from backend
						setStatusBar("");
				}
				else {	// list was successfully loaded
					ArrayList<MarketSecurityItem> list = new ArrayList<MarketSecurityItem>();
					for (MarketItem marketItem : res.listMarkets) {
                        for (MarketSecurityItem securityItem : marketItem.Securities) {
                            String tkr = securityItem.Id;
                            if (tkr == null || tkr.length() == 0)
                                tkr = securityItem.Values.get("px:WBTKR");
                            // Only indices for which movers are available become groups.
                            if (BloombergHelper.isMoversAvailable(tkr))
                                list.add(securityItem);
                        }
					}
					synchronized (dataLock) {
						idxList = list;
						// The result's date serves as the generation stamp for this list.
						listTS = res.date;
					}
					((MoversAdapter)adpt).onNewIndicesList(context);
					// Movers download starts only after the new list is published to the adapter.
					loadData(true, true);
				}
				Log.i(me, "ldIdxLstThrd exit");
			}
		}).start();
	}
	
	// Get mover item for given index and child position
	public MarketSecurityItem getItem(int grpPos, int chldPos) {
		// Returns null when the list is empty, the group is out of range, or that index has no
		// movers yet.
		synchronized (dataLock) { 
			if (idxList == null || idxList.size() == 0)
				return null;
				
			if (grpPos >= 0 && grpPos < idxList.size()) { 
				MarketSecurityItem idx = idxList.get(grpPos);
				String tkr = idx.Id;
				if (tkr == null || tkr.length() == 0)
					tkr = idx.Values.get("px:WBTKR");
				ArrayList<MarketItem> mvrs = mvrsData.get(tkr);
				if (mvrs != null) { 
					int grpCnt = mvrs.size();
					// chldPos counts across all groups as one flat range. With two groups of 5,
					// chldPos 7 skips the first group and becomes 2, giving the third laggard.
					for (int i = 0; i < grpCnt; i++) { 
						int itemCnt = mvrs.get(i).Securities.size();
						if (chldPos < itemCnt)
							return mvrs.get(i).Securities.get(chldPos);
						else
							chldPos -= itemCnt;
					}
				}
			}
		}
		return null;
	}
	// Get movers change stats for index at given position
	public MoversChangeStats getStats(int grpPos) {
		synchronized (dataLock) { 
			if (idxList == null || idxList.size() == 0)
				return null;
			if (grpPos >= 0 && grpPos < idxList.size()) { 
				MarketSecurityItem idx = idxList.get(grpPos);
				String tkr = idx.Id;
				if (tkr == null || tkr.length() == 0)
					tkr = idx.Values.get("px:WBTKR");
				// Null until that index's download has finished.
				return chngStats.get(tkr);
			}
			return null;
		}
	}
	// Get total count of movers for index at given position
	public int getMoversCount(int grpPos) {
		synchronized (dataLock) { 
			if (idxList == null || idxList.size() == 0)
				return 0;
			if (grpPos >= 0 && grpPos < idxList.size()) { 
				MarketSecurityItem idx = idxList.get(grpPos);
				String tkr = idx.Id;
				if (tkr == null || tkr.length() == 0)
					tkr = idx.Values.get("px:WBTKR");
				ArrayList<MarketItem> mvrs = mvrsData.get(tkr);
				if (mvrs != null) { 
					int cnt = 0;
					int grpCnt = mvrs.size();
					// Sums the securities of all groups, leaders and laggards together.
					for (int i = 0; i < grpCnt; i++)
						cnt += mvrs.get(i).Securities.size();
					return cnt;
				}
			}
			return 0;
		}
	}
	// Get index at position
	public Object getIndex(int pos) {
		synchronized (dataLock) {
			if (idxList == null || idxList.size() == 0)
				return null;
			if (pos >= 0 && pos < idxList.size()) { 
				MarketSecurityItem item = idxList.get(pos);
				return item;
			}
			return null;
		}
	}
	// Get indices count
	public int getIndexCount() {
		synchronized (dataLock) { 
			return idxList == null ? 0 : idxList.size();
		}
	}
	
	public boolean isDataEmpty() {
		synchronized (dataLock) {
			return idxList == null || idxList.size() == 0;
		}
	}
	
	// Get index name by position
	public String getIndexName(int idx) {
		synchronized (dataLock) {
        // An out-of-range position returns a placeholder text instead of null.
        if (idx >= 0 && idx < idxList.size()) {
            MarketSecurityItem item = idxList.get(idx);
            return item.ShortName;
        } else {
            return "Bad idx" + idx;
        }
    }
	}
	
	// Free resources of movers, which are non visible
	public void onMoversRowReused(View v) { 
		View chv = v.findViewById(R.id.chart);
		if (chv != null) { 
			ChartView chart = (ChartView)chv;
			String tkr = chart.ticker;
			
			// cancels charts which have not been drawn yet
			if (tkr != null && tkr.length() > 0 && 
					!chart.hasChartBeenDrawn()) { 
				
				SparklineChartDownloadManager.getInstance().cancelTask(tkr, chart);
			}
			// The chart is unregistered in every case, so a reused row no longer receives data for
			// its old ticker.
			chrtMgr.removeChartViewByTicker(tkr);
			freeCachedChartResources(chart, tkr);
		}
	}

	// Handle list item click
	@Override
	public void onItemClicked(View v) { 
	Object tag = v.getTag();
	// Only child rows, which are securities, open a detail view; rows without that tag do nothing.
	if (tag instanceof com.torlelor.android.tablet.views.markets.MarketsDataAdapter.ChildItem) { 
		MarketsDataAdapter.ChildItem item = (MarketsDataAdapter.ChildItem)tag;
		String tkr = item.item.Id;
		if (tkr == null || tkr.length() == 0)
			tkr = item.item.Values.get("px:WBTKR");
		
		// The display name comes from px:DS192, and the ticker passed on is the clicked security's
		// ticker, not the index's.
		String name = item.item.Values.get("px:DS192");
		
		Log.i(me, "Item " + tkr + " was clicked");
		MarketsMetrics.reportMoverSelected(tkr);
		
		synchronized (dataLock) {
		// When the group exists and its movers are loaded, the detail view gets every mover of
		// that index, flattened across groups. Otherwise it gets a null list.
		if (item.grpPos >= 0 && item.grpPos < idxList.size()) { // index found
			MarketSecurityItem idx = idxList.get(item.grpPos);
			String idxTkr = idx.Id;
			if (idxTkr == null || idxTkr.length() == 0)
				idxTkr = idx.Values.get("px:WBTKR");
	        ArrayList<MarketItem> data = mvrsData.get(idxTkr);
	        if (data != null) {
	            // list for multiple securities in case of tablet
	            ArrayList<MarketSecurityItem> listSec = new ArrayList<MarketSecurityItem>();
	            for (int i1 = 0; i1 < data.size(); i1++) {
	                MarketItem item2 = data.get(i1);
	                listSec.addAll(item2.Securities);
	            }
	            Log.i(me, "Showing movers detail view for " + tkr);
	            owner.showIndexDetail(tkr, name, listSec);
	        } else {
	            Log.i(me, "Showing index detail view for " + tkr + " with NO list");
	            owner.showIndexDetail(tkr, name, null);
	        }
		} else {
			Log.w(me, "Showing security detail with null list");
			owner.showIndexDetail(tkr, name, null);
		}
		}
		}
		else {
			Log.w(me, "Item was clicked. But without tag can do nothing");
		}
	}
	
	// === Sparkline chart specific functionality ===
	@Override
	public void onChildViewReused(View v) { 
		onMoversRowReused(v);
	}
	
	// on child was bound to list
	@Override
	protected void onChildViewBound(View row, Object item) {
		if (item != null && item instanceof MarketSecurityItem) { 
			MarketSecurityItem itm = (MarketSecurityItem)item;
			String tkr = itm.Id;
			if (tkr == null || tkr.length() == 0)
				tkr = itm.Values.get("px:WBTKR");
			// The ticker is recorded as requested even when the row has no chart view.
			chrtMgr.addRequestedChartTicker(tkr);
			
			if (row != null) {
				// for charts we need to search ChartView
				View chrt = row.findViewById(R.id.chart);
				// Registering links the ticker to the view that should draw its sparkline.
				if (chrt != null && chrt instanceof ChartView) { 
					// register chart
					chrtMgr.addChartView(tkr, (ChartView)chrt);
				}
			}
		}
	}
	
	// refresh data callback
	@Override
	public void refresh() {
		Log.i(me, "refresh() called");
		
		// remove all requested tickers in order to reset status report
		chrtMgr.freeAllChartCachedResources();
		chrtMgr.resetAllRequestedChartStatus();
		
		super.refresh();
	}
	
	private void freeCachedChartResources(ChartView chart, String tkr) { 
		chart.freeCachedData();
		// Clearing the drawn flag lets a re-bound row draw again and lets a later reuse cancel its
		// download.
		chart.setChartHasBeenDrawn(false);
		Log.i(me, "Free res used by Sparkline chart for " + tkr);
	}
	
	// == Shutting down this pane and all included controls
	@Override
	public void shutDown() {
		Log.w(me, "shutting down...");
		// Stops the movers download manager before the base class shuts down.
		if (mvrDnldMgr != null) mvrDnldMgr.shutdown();
		Log.w(me, "Shut down.");
		super.shutDown();
	}
	
}
