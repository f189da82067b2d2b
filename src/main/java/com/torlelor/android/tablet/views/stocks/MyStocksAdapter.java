/*
 * Adapts the list held by the MyStocksStore singleton to an Android list view and fills each row
 * with pricing data looked up by ticker. Store callbacks, pricing updates, column changes and view
 * type changes all end in notifyChangeToObservers, which calls each observer's onChanged on the UI
 * thread of the Activity context. Rows are inflated once and then reused. Each bind applies the
 * current layout mode, pushes the item and its pricing map into the row, and tells
 * ListItemListener objects about reuse, binding and clicks. Observers and listeners sit in
 * separate lists, each guarded by its own lock object, and cleanUp detaches the adapter from the
 * store that the constructor registered with.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ListItemListener;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.entities.MyStocksResult;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * List adapter for the user's stocks, backed by MyStocksStore.
 */
public class MyStocksAdapter extends BaseAdapter {
	/**
	 * Log tag for every message from this adapter.
	 */
	private static final String me = "myStksAdpt";
	
	protected Context	context = null;
	
	/**
	 * Guards observers; every read or write of that list holds this lock.
	 */
	private Object obsvLock = null;
	private ArrayList<DataSetObserver> observers = null;
	
	/**
	 * One shared click handler for all inflated rows; it passes the clicked row view to each
	 * registered ListItemListener in order.
	 */
	protected View.OnClickListener myListener = null;

	/**
	 * Guards listeners, which receive click, reuse, bind and list-change callbacks.
	 */
	private Object lsnrLock = null;
	private ArrayList<ListItemListener> listeners = null;
	
	private MyStocksStoreListener	storeListener = null;
	/**
	 * Pricing maps keyed by ticker; setPricingData replaces the contents as a whole, and the map
	 * object itself serves as the lock.
	 */
	private HashMap<String, HashMap<String, String>> pricingData = null;
	
	/**
	 * Selected column indices set through setColumnIdx; a change to any of them triggers a redraw.
	 */
	private int colIdx1 = 0;
	private int colIdx2 = 0;
	private int colIdx3 = 0;
	
	// view type for this adapter
	public final static int	VIEW_TYPE_DETAIL = 0;
	public final static int	VIEW_TYPE_LIST = 1;
	public final static int	VIEW_TYPE_LANDSCAPE = 2;
	/**
	 * Layout mode applied to every row in adjustRowLayoutIfNeeded; starts in list mode.
	 */
	private int	curViewType = VIEW_TYPE_LIST;
	
	/**
	 * A value of -1 makes getRowResId choose the layout from the device size.
	 */
	private static int rowResId = -1;
	
	/**
	 * Constructor
	 * 
	 * @param context The context used to inflate rows and post updates to the UI thread
	 */
	public MyStocksAdapter(Context context){
		this.context = context;
		
		// The locks and lists are created before the store listener is registered, so store
		// callbacks never find them null.
		obsvLock = new Object();
		observers = new ArrayList<DataSetObserver>();
		
		lsnrLock = new Object();
		listeners = new ArrayList<ListItemListener>();
		
		myListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(me, "List Item click detected");
				
				synchronized(lsnrLock) {
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onItemClicked(v);
					}
				}
			}
		};
		
		// register a listener with the store so that changes to the
		// stock list are passed on to observers and item listeners
		storeListener = new MyStocksStoreListener() {
			@Override
			public void onInitializationDone() {
				Log.i(me, "MyStksStore init done notified.");
				notifyChangeToObservers();
				notifyItemListChanged();
			}

			@Override
			public void onMyStocksListChanged() {
				Log.i(me, "MyStksStore lst chngd notified.");
				notifyChangeToObservers();
				notifyItemListChanged();
			}

			@Override
			public void onAddOneStock(MyStockItem item) {
				Log.i(me, "MyStksStore add one notified. " + item.ticker());
				notifyChangeToObservers();
				notifyItemListChanged();
			}

			@Override
			public void onDeleteOneStock(MyStockItem item) {
				Log.i(me, "MyStksStore del one notified. " + item.ticker());
				notifyChangeToObservers();
				notifyItemListChanged();
			}
		};
		
		// This registration holds the adapter inside the store until cleanUp is called.
		MyStocksStore.getInstance().registerMyStocksStoreListener(storeListener);
		
		pricingData = new HashMap<String, HashMap<String, String>>();
		
		MyStocksRowLayout.init();
	}
	
	public void cleanUp() {
		// Only the store registration is undone; observers, listeners and pricing data stay as
		// they are.
		MyStocksStore.getInstance().unregisterMyStocksStoreListener(storeListener);
		Log.i(me, "cleandUp()");
	}
	
	@Override
	public int getCount() {
		// The count comes straight from the store, so the list follows store changes once
		// observers are told.
		int cnt = MyStocksStore.getInstance().getCount();
		return cnt;
	}

	@Override
	public Object getItem(int position) {
		MyStockItem itm = getMyStockItem(position);
		return itm;
	}
	
	private MyStockItem getMyStockItem(int idx) {
		return MyStocksStore.getInstance().getItem(idx);		
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when items above it are added or
		// deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyStocksRowLayout v;
		
		if (null != convertView) {
			// Listeners hear about reuse before the row is rebound below, so they can drop state
			// tied to the previous item.
			notifyViewReused(convertView);
			v = (MyStocksRowLayout) convertView;
		}
		else {
			int rowRsc = getRowResId();
			// Inflated against parent for its layout params but not attached, since the list view
			// attaches rows itself; the holder cache and click setup run only on this path.
			v = (MyStocksRowLayout) LayoutInflater.from(context).
					inflate(rowRsc, parent, false);
			
			((MyStocksRowLayout)v).initViewHolderCache();
			
			v.setClickable(true);
			v.setFocusable(true);
			v.setOnClickListener(myListener);
		}
		
		// Order matters: the layout mode is set before data is written, and listeners hear about
		// the bind only after the row is filled.
		adjustRowLayoutIfNeeded(v);
		updateRowData(v, position);
		notifyViewBound(v, getItem(position));
		
		return v;
	}
	
	private static int getRowResId() {
		// While rowResId stays -1, the layout is chosen on each call: 10-inch layout for big
		// tablets, then 5-inch, else 7-inch.
		if (rowResId == -1) {
			return BloombergHelper.getInstance().isBigTabletDevice() ? 
					R.layout.my_stocks_summary_row_pad_10 :
					BloombergHelper.getInstance().is5InchTablet() ?
							R.layout.my_stocks_summary_row_pad_5 :
							R.layout.my_stocks_summary_row_pad_7;
		}
		return rowResId;
	}
	
	private void adjustRowLayoutIfNeeded(View v) {
		if (v instanceof MyStocksRowLayout) {
			int modeToChange;
			// Maps view types to row modes one to one (detail 0, list 1, landscape 2); any other
			// value falls back to list mode 1.
			switch(curViewType) {
				case VIEW_TYPE_DETAIL:
					modeToChange = 0;
				break;
				case VIEW_TYPE_LIST:
					modeToChange = 1;
				break;
				case VIEW_TYPE_LANDSCAPE:
					modeToChange = 2;
				break;
				default:
					modeToChange = 1;
				break;
			}
			((MyStocksRowLayout)v).changeLayoutMode(modeToChange);
		}
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Null is ignored, and an observer already present by equals is not added twice, so a
		// double registration still yields one onChanged per change.
		if (observer == null)
			return;
		
		synchronized(obsvLock) {
			for (int i = 0; i < observers.size(); i++) {
				if (observers.get(i).equals(observer)) {
					Log.w(me, "regDatSetObsv() ignored. Already exists. " + observer.getClass().toString());
					return;
				}
			}
			
			observers.add(observer);
			Log.i(me, "regDatSetObsv() added. " + observer.getClass().toString());		
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer == null)
			return;
		
		synchronized(obsvLock) {
			// Only the first equal entry is removed; an unknown observer only logs a warning.
			for (int i = 0; i < observers.size(); i++) {
				if (observers.get(i).equals(observer)) {
					observers.remove(i);
					Log.i(me, "unregDatSetObsv() OK. Removed. " + observer.getClass().toString());
					return;
				}
			}
			
			Log.w(me, "unregDatSetObsv() ignored. Not found. " + observer.getClass().toString());	
		}
	}
	
	protected void notifyChangeToObservers() {
		// With a context that is not an Activity there is no UI thread to post to, so no observer
		// is told at all.
		if (!(context instanceof Activity)) {
			return;
		}
		
		((Activity)context).runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					synchronized(obsvLock) {
						for (int i = 0; i < observers.size(); i++) {
							observers.get(i).onChanged();
							Log.i(me, "Notify observer of change. " + observers.get(i).getClass().toString()); 
						}
					}
				}
			}
		);
	}
	
	/**
	 * Same null and duplicate rules as registerDataSetObserver, under lsnrLock.
	 */
	public void registerListItemListener(ListItemListener listener) {
		if (listener == null)
			return;
		
		synchronized(lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).equals(listener)) {
					Log.w(me, "regItmLsnr() ignored. Already exists. " + listener.getClass().toString());
					return;
				}
			}
			
			listeners.add(listener);
			Log.i(me, "regItmLsnr() added. " + listener.getClass().toString());		
		}
	}

	public void unregisterListItemListener(ListItemListener listener) {
		if (listener == null)
			return;
		
		synchronized(lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i).equals(listener)) {
					listeners.remove(i);
					Log.i(me, "unregItmLsnr() OK. Removed. " + listener.getClass().toString());
					return;
				}
			}
			
			Log.w(me, "unregItmLsnr() ignored. Not found. " + listener.getClass().toString());	
		}
	}

	/**
	 * These notify methods call listeners on the caller's thread while holding lsnrLock.
	 */
	protected void notifyViewReused(View v) {
		synchronized(lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onViewReused(v);
			}
		}		
	}

	protected void notifyViewBound(View v, Object myStockItem) {
		synchronized(lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onViewBound(v, myStockItem);
			}
		}		
	}
	
	protected void notifyItemListChanged() {
		synchronized(lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onItemListChanged();
			}
		}		
	}
	
	//********** Data related methods **********
	
	private void updateRowData(MyStocksRowLayout row, int pos) {
		MyStockItem myStock = getMyStockItem(pos);
		// A missing item or ticker becomes an empty ticker; setPricingData never stores an empty
		// key, so such rows get null pricing data.
		String	tkr = (myStock != null) ? myStock.ticker() : "";
		if (tkr == null)
			tkr = "";
		
		HashMap<String, String> dat = getPricingData(tkr);
		// Tagging the row with its item lets code that holds only the view, such as onItemClicked
		// receivers, read the bound item.
		row.setTag(myStock);
		row.updateData(myStock, dat, colIdx1);
	}
	
	public void setColumn1Index(int idx) {
		// Only a real change redraws; setting the same index again does nothing.
		if (colIdx1 != idx) {
			Log.i(me, "Col 0 sel chngd from " + colIdx1 + " to " + idx);
			colIdx1 = idx;
			notifyChangeToObservers();
		}
	}

	public void setColumn2Index(int idx) {
		if (colIdx2 != idx) {
			Log.i(me, "Col 1 sel chngd from " + colIdx2 + " to " + idx);
			colIdx2 = idx;
			notifyChangeToObservers();
		}
	}

	public void setColumn3Index(int idx) {
		if (colIdx3 != idx) {
			Log.i(me, "Col 2 sel chngd from " + colIdx3 + " to " + idx);
			colIdx3 = idx;
			notifyChangeToObservers();
		}
	}
	
	/**
	 * colIdx 0, 1 and 2 select the first, second and third column; any other value is ignored.
	 */
	public void setColumnIdx(int colIdx, int newSel) {
		if (colIdx == 0) {
			setColumn1Index(newSel);
		}
		else if (colIdx == 1) {
			setColumn2Index(newSel);
		}
		else if (colIdx == 2) {
			setColumn3Index(newSel);
		}
	}
		
	public void setPricingData(MyStocksResult msRes) {
		// A null result or null stocksData leaves the current pricing data untouched.
		if (msRes == null) {
			Log.e(me, "setPrcDat(nul). Abort");
			return;
		}
		if (msRes.stocksData== null) {
			Log.w(me, "setPrcDat: stkDat is null. Abort");
			return;
		}
		
		int cnt = msRes.stocksData.size();
		int cntAdded = 0;
		
		// Clearing and refilling under the lock means getPricingData never sees a half-built map.
		synchronized(pricingData) {
			// remove all existing data
			pricingData.clear();
			
			for (int i = 0; i < cnt; i++) {
				HashMap<String, String>	tmpData = msRes.stocksData.get(i);
				
				String tkr = getTicker(tmpData);
				// Entries without a ticker are dropped, and a repeated ticker keeps its later
				// entry; for entries [A, no ticker, A again] the map ends as {A: second entry}
				// with cntAdded 2, since cntAdded counts puts.
				if (tkr != null && tkr.length() > 0) {
					pricingData.put(tkr, tmpData);
					cntAdded++;
				}
			}
		}
		
		Log.i(me, "setPrcDat data pt added: " + cntAdded);
		notifyChangeToObservers();
	}
	
	/**
	 * Debug helper that logs every key and value of one pricing entry at warning level.
	 */
	@SuppressWarnings("unused")
	private void dumpHashMap(HashMap<String, String> data) {
		Set<String> keys = data.keySet();
		
		Log.w(me, "Dump of Hashmap:");
		for (String key : keys) {
			Log.w(me, " Key=" + key + ", val=" + data.get(key));
		}
	}
	
	/**
	 * Rows show no pricing data after this until the next setPricingData.
	 */
	public void clearPricingData() {
		synchronized(pricingData) {
			pricingData.clear();
		}
		notifyChangeToObservers();
	}
	
	private HashMap<String, String> getPricingData(String tkr) {
		synchronized(pricingData) {
			return pricingData.get(tkr);
		}
	}
	
	private String getTicker(HashMap<String, String> data) {
		// The ticker is read from the px:WBTKR field of a pricing entry; a null entry gives null.
		return (data != null) ? data.get("px:WBTKR") : null;
	}
	
	//********* View type related methods *********
	
	public void setViewType(final int vwType) {
		final String me2 = "setVwTp(" + vwType + "): "; 
		
		// Valid types are 0 to 2, detail through landscape; anything else is logged and ignored.
		if (!isValidViewType(vwType)) {
			Log.e(me, me2 + "ignore. Invalid view type");
			return;
		}
				
		if (curViewType != vwType) {
			Log.i(me, me2 + "Old vwType is " + curViewType);
			Thread thd;
			// The new type is set and observers are notified from a new thread; the redraw is then
			// posted to the UI thread, so curViewType can still hold the old value right after
			// this returns.
			thd = new Thread(new Runnable() {
				@Override
				public void run() {
					curViewType = vwType;
					notifyChangeToObservers();
				}
			});
			thd.start();
		}
		else {
			Log.i(me, me2 + "ignored. ViewType unchanged");
		}
	}
	
	private boolean isValidViewType(int type) {
		// Depends on the three view type constants being the contiguous values 0, 1 and 2.
		return (type >= VIEW_TYPE_DETAIL) && (type <= VIEW_TYPE_LANDSCAPE);
	}
}
