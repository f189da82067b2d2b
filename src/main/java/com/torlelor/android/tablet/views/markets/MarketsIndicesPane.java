package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.managers.SparklineChartLifeCycleManager;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;

/** One of the pages within MarketsView. Displays a expandable list of market indices */
public class MarketsIndicesPane extends MarketsPane {
	private static final String me = "MktIdxPane";
	
	/** 
	 * Keeps track of requested chart tickers and the ChartViews bound to them.
	 * @see com.torlelor.android.tablet.common.ChartView
	 * @see com.torlelor.android.tablet.managers.SparklineChartDownloadManager
	 * @see com.torlelor.android.tablet.managers.SparklineChartLifeCycleManager
	 */
	private SparklineChartLifeCycleManager chrtMgr;
	
	/**
	 * Creates the pane
	 * @param cntxt This is used to inflate layout resource files
	 * @param vf
	 * @param mdv
	 */
	public MarketsIndicesPane(final Activity cntxt, final ViewFlipper vf, final MarketsView mdv) {
		super(cntxt, vf, mdv);
		Log.i(me, "being created");
		chrtMgr = new SparklineChartLifeCycleManager();
		int layoutId = R.layout.indices_pane_pad_7;
		if(BloombergHelper.getInstance().isBigTabletDevice()){
			layoutId = R.layout.indices_pane_pad_10;
		}
		// Inflated with no parent, so layout params from the root are not applied; the pane is
		// tagged on its container so code holding only the view can get back to the pane.
		container = (ViewGroup) cntxt.getLayoutInflater().inflate(layoutId, null);
		container.setTag(this);
		
		View v = container.findViewById(R.id.col_hdr);
		v.setBackgroundColor(cntxt.getResources().getColor(R.color.black));
		
		list = (ExpandableListView) container.findViewById(R.id.list);
		adpt = new IndicesAdapter(cntxt);
		// The group listener is registered before the adapter is attached to the list.
		adpt.registerGroupItemListener(itemListener);
		list.setAdapter(adpt);
	}
	
	@Override
	protected String getMarketCmd() {
		return "weidata";
	}

	@Override
	public String getName() {
		return "Indices";
	}

	@Override
	public void onActivated(int fromWhere) {
		super.onActivated(fromWhere);
		Log.i(me, new StringBuilder("ocActivated(").append(fromWhere).append(')').toString());
		// Sparkline downloads run only while this pane is active; onDeactivated pauses them.
		SparklineChartDownloadManager.getInstance().resume();
	}

	@Override
	public void onDeactivated(int fromWhere) {
		super.onDeactivated(fromWhere);
		Log.i(me, new StringBuilder("onDeactivated(").append(fromWhere).append(')').toString());
		SparklineChartDownloadManager.getInstance().pause();
	}
	
	/**
	 * Caller will notify when an view is reused. Meaning basically its
	 * expensive resources maybe reused as well and can be freed.
	 * @param iv The view with a ChartView embedded
	 */
	@Override
	public void onChildViewReused(final View iv) {
		// A reused row may still have a pending sparkline download; it is cancelled only if the
		// chart was never drawn, so a late result does not paint into a row now showing another
		// ticker.
		ChartView chartV = (ChartView) iv.findViewById(R.id.chart);
		if(null != chartV) {
			String tk = chartV.ticker;
			if(null != tk && 0 < tk.length()) {
				boolean areEquals = chartV.hasChartBeenDrawn();
				if(!areEquals) {
					SparklineChartDownloadManager.getInstance().cancelTask(tk, chartV);
				}
				// The ticker-to-view mapping is dropped for any non-empty ticker, drawn or not.
				chrtMgr.removeChartViewByTicker(tk);
			}
			// Cached chart data is freed even when the ticker is null or empty.
			freeCachedChartResources(chartV, tk);
		}
	}
	
	@Override
	protected void onChildViewBound(final View v, final Object child) {
		if((null != child) && (child instanceof MarketSecurityItem)) { // we are about to bind views
			MarketSecurityItem 	indexItem = (MarketSecurityItem) child;
			String ticker = indexItem.Id;
			// When the Id is null or empty, the "px:WBTKR" value is used as the ticker instead.
			if((null == ticker) || (ticker.length() == 0))
				ticker = indexItem.Values.get("px:WBTKR"); // ID is empty so take WB ticker
			
			// The ticker is recorded as requested even when no view is supplied.
			chrtMgr.addRequestedChartTicker(ticker); // add this ticker to chart requested list
			if(null != v) { // seems possible that in some group collapsing view will be gone
				View vw = v.findViewById(R.id.chart);
				if((vw != null) && (vw instanceof ChartView))
					chrtMgr.addChartView(ticker, ((ChartView) vw)); // add this ChartView to ticker's list of ChartViews
			}
		}
	}

	@Override
	protected void onItemClicked(final View v) {
		Object o = v.getTag();
		// These checks are defensive. Because we assign tags to views when creating views and binding to data
		if((null != o) && (o instanceof MarketsDataAdapter.ChildItem)) {
			MarketsDataAdapter.ChildItem ci = (MarketsDataAdapter.ChildItem) o;
			Log.i(me, new StringBuilder("Item ").append(ci.item.Id).append(" was clicked").toString());
			MarketsMetrics.reportIndexSelected(ci.item.Id);
			// Out-of-range group positions still open the detail, but with a null list instead of
			// the group's securities.
			if(ci.grpPos >= 0 && ci.grpPos < data.size()) {
				ArrayList<MarketSecurityItem> secs = data.get(ci.grpPos).Securities;
				Log.w(me, "Showing security detail with list of " + secs.size()  + " items");
				owner.showIndexDetail(ci.item.Id, ci.item.ShortName, secs);
			} else {
				Log.w(me, "Showing security detail with null list");
				owner.showIndexDetail(ci.item.Id, ci.item.ShortName, null);
			}
		} else {
			Log.w(me, "Item was clicked. But without tag can do nothing");
		}
	}

	@Override
	public void refresh() {
		Log.i(me, "refresh() called");
		// refreshing the pane means loading data and charts again
		if(BloombergManager.getInstance().isConnected()) {
			chrtMgr.freeAllChartCachedResources(); 
			chrtMgr.resetAllRequestedChartStatus();
		}
		super.refresh();
	}	
	
	private void freeCachedChartResources(final ChartView chartV, final String tk) {
		chartV.freeCachedData();
		chartV.setChartHasBeenDrawn(false); // ensure that if the view is
											// reused again chart will be
											// re-drawn
		Log.i(me, "Free res used by Sparkline chart for " + tk);
	}
}
