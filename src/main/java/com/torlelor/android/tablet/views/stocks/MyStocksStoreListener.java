package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.entities.MyStockItem;

/**
 * All notifications from the {@link MyStocksStore} are forwarded to all
 * interested listeners that have been added to the store through
 * the store's {@link MyStocksStore#registerMyStocksStoreListener(MyStocksStoreListener)} method. 
 * 
 */
public interface MyStocksStoreListener
{

    /**
     * Called when the data for the MyStocks list is ready for use
     */
    public void onInitializationDone();
    
    /**
     * Called when the MyStocks ticker list/content changed
     */
    public void onMyStocksListChanged();
        
    /**
     * Called when a single stock has been added to the list
     * @param item the stock that was added
     */
    public void onAddOneStock(MyStockItem item);
    
    /**
     * Called when a single stock has been removed from the list
     * @param item the stock that was removed
     */
    public void onDeleteOneStock(MyStockItem item);
    
}
