/*
 * Keeps one shared in-memory copy of the user's stock list. Alongside it are a per-ticker count
 * map, a change timestamp and a next-prefix counter, all guarded by secListLock. Loading reads the
 * list and the last prefix through the manager singletons on a background thread, builds a
 * MyStocksList snapshot off-lock, then installs it on the UI thread via setMyStocksList before
 * notifying listeners. Single adds and removes write to the database and the memory list under
 * secListLock, then notify listeners after leaving that lock. Full and batch updates write only to
 * the database, broadcast an intent and reload the list asynchronously.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyStocksStore
{
	private static final String me = "MyStkStor";

	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance hands
	 * every caller this same object.
	 */
	private static MyStocksStore instance = new MyStocksStore();

	/**
	 * Guards only the listeners list, separately from secListLock, so listener bookkeeping and
	 * list data never wait on each other.
	 */
	private Object lsnrLock = new Object();

	public ArrayList<MyStocksStoreListener> listeners = new ArrayList<MyStocksStoreListener>();

	//--- MyStocks market data related ---
	private ArrayList<MyStockItem> myStocksList = new ArrayList<MyStockItem>();
	
	/**
	 * Set from BloombergHelper.now() on add, remove and every load, so callers can compare it with
	 * an earlier getListTS() value to detect a change.
	 */
	private long secListTS = 1;

	//helper map so that we get refCnt info
	private HashMap<String, Integer> mapSecurities = new HashMap<String, Integer>();
	
	// guards myStocksList, mapSecurities, nextPrefix and secListTS
	private Object secListLock = new Object();
	
	/**
	 * Passed to the database as the prefix of each new stock and post-incremented; a reload
	 * replaces it with the value computed in loadMyStocksList.
	 */
	private int nextPrefix = 0;

	private MyStocksStore()
	{
		Log.i(me, "Created.");
	}

	public static MyStocksStore getInstance()
	{
		return instance;
	}
	
	public void init()
	{
		Log.i(me, "Req store to be init in a diff thread");
		// Returns at once; callers learn the list is ready through onInitializationDone.
		initAsync();
	}
	
	private void initAsync()
	{
        (new Thread(new Runnable () {
            @Override
            public void run() {
                Log.i(me, "Start async init...");
                final MyStocksList newList = loadMyStocksList();
                
                final Activity act = ContextManager.getInstance().getActivity();
                // With no current activity, the loaded snapshot is dropped: the store keeps its
                // old list and no listener is told.
                if (act != null)
                {
                	// Both the swap and the notification run on the UI thread, so
                	// onInitializationDone callbacks arrive there.
                	act.runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                		    setMyStocksList(newList);
                		    notifyInitializationDone();
                		    Log.i(me, "Async init done. Store listeners notified.");
                        }
                	});
                }
            }
        }) ).start();
	}
	
	public void cleanUp()
	{
		Log.i(me, "Cleaning up...");
		synchronized (lsnrLock)
		{
			listeners.clear();
		}
		
		synchronized (secListLock)
		{
			myStocksList.clear();
			mapSecurities.clear();
		}
		Log.i(me, "Clean up done.");
	}
	
	public boolean addStock(String sec, String name)
	{
		MyStockItem newItem;
		synchronized (secListLock)
		{
			// The duplicate check is a lookup in mapSecurities, not a scan of the list.
			boolean isItAlreadyIn = isInStockListNoLock(sec);
			if (!isItAlreadyIn)
			{
				newItem = new MyStockItem();
				newItem.name(name);
				newItem.ticker(sec);
				newItem.position(0.0);
				newItem.price(0.0);
				newItem.statusId(DatabaseManager.STATUS_INSERT);
				
				// For example, if nextPrefix is 5, this item is stored with prefix 5 and the next
				// add gets 6.
				int newCnt = nextPrefix++;
				
				// The item is written while still marked STATUS_INSERT, and it receives its
				// database id here. Only the in-memory copy is then switched to STATUS_LIFE.
				updateMyStockItemInDB(newItem, newCnt);
				newItem.statusId(DatabaseManager.STATUS_LIFE);
				
				insertItemLocalByOrderNoLock(newItem);
				secListTS = getCurrentTS();
				Log.i(me, "addStk(" + sec + ") done. prefix is " + newCnt);
			}
			else
			{
				Log.w(me, "addStk(" + sec + ") ignored. Already in list");
				return false;
			}
		}
		// Listeners are called after secListLock is released, so a callback can use the store's
		// getters without contending with it.
		notifyOneStockAdded(newItem);
		return true;
	}
	
	/**
	 * removeStock runs on a fresh thread, so onDeleteOneStock arrives on that thread, not the UI
	 * thread.
	 */
	public void removeStockAsync(final String sec)
	{
		(new Thread(new Runnable () {
            @Override
            public void run() {
            	removeStock(sec);
            }
        }) ).start();
	}
	
	public boolean removeStock(String sec)
	{
		String s = "rmStk(" + sec + ") ";
		boolean found = false;
		MyStockItem item = null;
		synchronized (secListLock) 
		{
			Iterator<MyStockItem> it = myStocksList.iterator();
			while (it.hasNext())
			{
				item = ((MyStockItem) it.next());
				if (item.ticker().equals(sec))
				{
					found = true;
					
					// The item is marked deleted before the database call, so that write records a
					// deletion; prefix 0 is passed for it.
					item.statusId(DatabaseManager.STATUS_DELETE);
					secListTS = getCurrentTS();
					
					DatabaseManager.getInstance().updateMyStock(item, 0);
					
					// The loop breaks right after removing, so the iterator is never advanced over
					// the modified list.
					myStocksList.remove(item);
					// Decrements the ticker's count; once it reaches zero the key is dropped, and
					// isInStockInList then returns false.
					decSecurityRefCntNoLock(sec);
					Log.i(me, "rmStk(" + sec + ") done.");
					break;
				}
			}
			if (!found)
			{
				Log.w(me, "rmStk(" + sec + ") ignored. Not found in list");
				return false;
			}
		}
		notifyOneStockDeleted(item);
		return true;
	}
	
	public void fullUpdateList(ArrayList<MyStockItem> items)
	{
		// The memory list is not touched here; reloadListAsync reads the result back and listeners
		// get onMyStocksListChanged.
		DatabaseManager.getInstance().fullUpdateMyStocks(items);

		broadcastMyStocksChngdIntent();
		reloadListAsync();
	}
	
	public void batchUpdateList(ArrayList<MyStockItem> updtd, ArrayList<MyStockItem> deld)
	{
		boolean done = updateOneList(updtd);
		// If both lists are null, nothing is broadcast or reloaded.
		if (done | updateOneList(deld)) //non-short-circuit so both lists get updated
		{
			broadcastMyStocksChngdIntent();
			reloadListAsync();
		}
	}
	
	/**
	 * Reports true for any non-null list, even an empty one. It synchronizes on the caller's list
	 * object, not on a store lock.
	 */
	private boolean updateOneList(ArrayList<MyStockItem> list)
	{
		boolean updated = false;
		if (list != null)
		{
			synchronized (list) 
			{
				DatabaseManager.getInstance().updateMyStocks(list);
				updated = true;
			}
		}
		return updated;
	}
	
	/**
	 * With deepCopy true, each item is cloned through its copy constructor. With false, the new
	 * list shares the store's item objects, so changes to those items show up in the store.
	 */
	public ArrayList<MyStockItem> getList(boolean deepCopy)
	{
		ArrayList<MyStockItem> ref;
		synchronized (secListLock) 
		{
			ref = duplicateListNoLock(deepCopy);
		}
		Log.i(me, "getList() items rtnd: " + ref.size());
		return ref;
	}
	
	public long getListTS()
	{
		return secListTS;
	}
	
	public void reloadListAsync()
	{
		Log.i(me, "Req to reload list from DB...");
        (new Thread(new Runnable () {
            @Override
            public void run() {
                final MyStocksList newList = loadMyStocksList();
                Activity act = ContextManager.getInstance().getActivity();
                if (act != null)
                {
                	act.runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                		    setMyStocksList(newList);
                		    notifyListChanged();
                        }
                	});
                }
            }
        }) ).start();
	}
	
	public int getCount()
	{
		int cnt;
		synchronized (secListLock) 
		{
			cnt = myStocksList.size();
		}
		return cnt;
	}
	
	public MyStockItem getItem(int idx)
	{
		MyStockItem item = null;
		if (idx >= 0)
		{
			synchronized (secListLock) 
			{
				if (myStocksList != null)
				{
					if (idx < myStocksList.size())
					{
						item = myStocksList.get(idx);
					}
				}
			}
		}
		return item;
	}

	public boolean isInStockInList(String sec)
	{
		boolean isItIn;
		synchronized (secListLock) 
		{
			isItIn = isInStockListNoLock(sec);
		}
		Log.i(me, "Is sec " + sec + " in MyStocks list? " + isItIn);
		return isItIn;
	}
	
	/**
	 * Caller must hold secListLock.
	 */
	private boolean isInStockListNoLock(String sec)
	{
		return (mapSecurities.get(sec) != null);
	}

	/**
	 * Matches by equals(), so adding a listener equal to one already registered only logs a
	 * warning.
	 */
	public void registerMyStocksStoreListener(MyStocksStoreListener listener) {
		if (listener != null) {
			synchronized (lsnrLock) {
				boolean exists = false;
				for (int i=0; i<listeners.size(); i++)
				{
					if (listeners.get(i).equals(listener))
					{
						exists = true;
						Log.w(me, "regMyStkStorLsnr() ignored. Already exists. " + listener.getClass().toString());
						break;
					}
				}
				if (!exists)
				{
					listeners.add(listener);
					Log.i(me, "regMyStkStorLsnr() added. " + listener.getClass().toString());
				}
			}
		}
	}

	public void unregisterMyStocksStoreListener(MyStocksStoreListener listener) {
		if (listener != null) {
			synchronized (lsnrLock) {
				boolean removed = false;
				for (int i=0; i<listeners.size(); i++)
				{
					if (listeners.get(i).equals(listener)) {
						listeners.remove(i);
						removed = true;
						Log.i(me, "unregMyStkStorLsnr() OK. Removed. " + listener.getClass().toString());
						break;
					}
				}
				if (!removed)
				{
					Log.w(me, "unregMyStkStorLsnr() ignored. Not found. " + listener.getClass().toString());
				}
			}
		}
	}

	/**
	 * Callbacks run on the caller's thread with lsnrLock held, and so do those of the three notify
	 * methods below.
	 */
	protected void notifyInitializationDone() {
		synchronized (lsnrLock) {
			for (int i=0; i<listeners.size(); i++)
			{
				listeners.get(i).onInitializationDone();
			}
			Log.w(me, "Notified " + listeners.size() + " listeners that init done");
		}
	}

	protected void notifyListChanged() {
		synchronized (lsnrLock) {
			for (int i=0; i<listeners.size(); i++)
			{
				listeners.get(i).onMyStocksListChanged();
			}
			Log.w(me, "Notified " + listeners.size() + " listeners that list chngd");
		}
	}

	protected void notifyOneStockAdded(MyStockItem item) {
		synchronized (lsnrLock) {
			for (int i=0; i<listeners.size(); i++)
			{
				listeners.get(i).onAddOneStock(item);
			}
			Log.w(me, "Notified " + listeners.size() + " listeners that item added. " + item.ticker());
		}
	}

	protected void notifyOneStockDeleted(MyStockItem item) {
		synchronized (lsnrLock) {
			for (int i=0; i<listeners.size(); i++)
			{
				listeners.get(i).onDeleteOneStock(item);
			}
			Log.w(me, "Notified " + listeners.size() + " listeners that item del. " + item.ticker());
		}
	}
	
	private void broadcastMyStocksChngdIntent()
	{
		Context context = ContextManager.getInstance().getContext();
		if (context != null)
		{
			Intent intent = new Intent();
			// Sent after each single add and each full or batch update, so parts of the app
			// outside the listener list can react.
			intent.setAction("tablet.android.bloomberg.com.MY_STOCKS_CHANGED");
			context.sendBroadcast(intent);
			Log.i(me, "Broadcast MY_STOCKS_CHANGED event");
		}
		else
		{
			Log.w(me, "No context to broadcast myStocks change intent!");
		}
	}
	
	/**
	 * Holds a complete loaded state built without any lock, so setMyStocksList can install all
	 * four fields in one locked step.
	 */
	private class MyStocksList {
		ArrayList<MyStockItem> myStocksList;
		int nextPrefix;
		long secListTS;
		HashMap<String, Integer> mapSecurities;
		
		MyStocksList() {
			myStocksList = null;
			nextPrefix = 0;
			secListTS = 0;
			mapSecurities = null;
		}
	}
	
	private MyStocksList loadMyStocksList()
	{
		Log.i(me, "Loading MyStocks list...");
		MyStocksList newData = new MyStocksList();
		
		newData.myStocksList = BloombergManager.getInstance().getMyStocks();
		int lastPrefix = DatabaseManager.getInstance().getLastLoadedMyStocksPrefix();
		// This keeps nextPrefix at least the item count. For example, with 4 items and last prefix
		// 7 it becomes 8; with 4 items and last prefix 1 it becomes 4.
		if (lastPrefix >= (newData.myStocksList.size() - 1))
		{
			newData.nextPrefix = lastPrefix + 1;
		}
		else
		{
			newData.nextPrefix = newData.myStocksList.size();
		}
		newData.secListTS = getCurrentTS();

		Log.i(me, "Items loaded: " +
				((newData.myStocksList != null) ?
						String.valueOf(newData.myStocksList.size()) : "null")
				+ ", nxtPrfx=" + newData.nextPrefix);

		newData.mapSecurities = new HashMap<String, Integer>();
		// The counts go into a fresh map that no other thread sees yet, so no lock is needed.
		// Per-ticker logging is skipped because this map is not mapSecurities.
		for (MyStockItem stk : newData.myStocksList)
		{
			incSecurityRefCntNoLock(stk.ticker(), newData.mapSecurities);

			Metrics.reportEvent("MyStocks", "Securities", stk.ticker());
		}
		
		return newData;
	}

	
	/**
	 * All four fields are replaced under one lock, so a reader sees either the old state or the
	 * new one, never a mix.
	 */
	private void setMyStocksList(MyStocksList newList) {
		synchronized (secListLock) 
		{
			myStocksList = newList.myStocksList;
			nextPrefix = newList.nextPrefix;
			secListTS = newList.secListTS;
			mapSecurities = newList.mapSecurities;
	    }
	}

	private ArrayList<MyStockItem> duplicateListNoLock(boolean deepCopy) {
		ArrayList<MyStockItem> copy = new ArrayList<MyStockItem>();
		if (deepCopy)
		{
			MyStockItem item;
			int cnt = myStocksList.size();
			for (int i=0; i<cnt; i++)
			{
				item = new MyStockItem(myStocksList.get(i));
				copy.add(item);
			}
		}
		else
		{
			copy.addAll(myStocksList);
		}
		return copy;
	}

	private long getCurrentTS() {
		return BloombergHelper.now();
	}
	
	/**
	 * Tickers are joined with commas in list order; an empty list gives an empty string.
	 */
	public String getMyStocksList() {
		StringBuffer tickers = new StringBuffer();
		synchronized (secListLock) {
			for (MyStockItem item : myStocksList) {
				if (tickers.length() > 0) tickers.append(",");
				tickers.append(item.ticker());
			}
		}
		return tickers.toString();
	}

	private void updateMyStockItemInDB(MyStockItem item, int cnt)
	{
		long id = DatabaseManager.getInstance().updateMyStock(item, cnt);
		// Only an item without an id (-1) takes the database id, and only when the database
		// returned one other than -1.
		if (item.id == -1)
		{
			if (id != -1)
			{
				item.id = (int)id;
			}
		}
		broadcastMyStocksChngdIntent();
	}
	
	/**
	 * Appends at the end of the list and bumps the ticker's count. The caller must hold
	 * secListLock.
	 */
	private void insertItemLocalByOrderNoLock(MyStockItem item)
	{
		if (item != null) 
		{
			incSecurityRefCntNoLock(item.ticker(), mapSecurities);
			myStocksList.add(item);
		}
	}
	
	/**
	 * For example, with {IBM=1}, adding IBM stores 2, and a new ticker starts at 1. Only changes
	 * to mapSecurities are logged.
	 */
	private void incSecurityRefCntNoLock(String sec, HashMap<String, Integer> map)
	{
		Integer cnt = map.get(sec);
		String me = "incStkRefCnt(" + sec + ") ";
		if (cnt == null)
		{
			map.put(sec, new Integer(1));
			if (map == mapSecurities)
			{
				Log.w(MyStocksStore.me, me + "init as 1");
			}
		}
		else
		{
			map.put(sec, new Integer(cnt.intValue()+1));
			if (map == mapSecurities)
			{
				Log.w(MyStocksStore.me, me + "inc to " + (cnt.intValue()+1));
			}
		}
	}
	
	//if the count drops to 0, remove it from the map
	private void decSecurityRefCntNoLock(String sec)
	{
		// For example, a count of 2 becomes 1, while a count of 1 removes the key.
		Integer cnt = mapSecurities.get(sec);
		String me = "decStkRefCnt(" + sec + ") ";
		if (cnt != null)
		{
			if (cnt.intValue() >= 2)
			{
				mapSecurities.put(sec, new Integer(cnt.intValue()-1));
				Log.w(MyStocksStore.me, me + "dec to " + (cnt.intValue()-1));
			}
			else
			{
				mapSecurities.remove(sec);
				Log.w(MyStocksStore.me, me + "dec to 0 & rm from map");
			}
		}
		else
		{
			Log.w(MyStocksStore.me, me + "ignore. Not in map");
		}
	}
}
