/*
 * Tracks sparkline ChartView objects by ticker, and separately the set of tickers whose charts
 * were requested, each in a Hashtable locked on itself. freeAllChartCachedResources releases the
 * cached data of registered views. resetAllRequestedChartStatus removes the download manager's
 * status for every requested ticker, so each one reads as 0 again.
 */
package com.torlelor.android.tablet.managers;

import android.util.Log;

import com.torlelor.android.tablet.common.ChartView;

import java.util.Enumeration;
import java.util.Hashtable;

public class SparklineChartLifeCycleManager {
    private static final String me = "spklLCMgr";
  
    private Hashtable<String, ChartView> usedChartVws = new Hashtable(); 
    private Hashtable<String, String>    allRequestedTkrs = new Hashtable();
    
    public boolean removeChartViewByTicker( String tkr )
    {
    	synchronized( usedChartVws )
        {
    		// Returns true only when a view was registered under the ticker.
    		return (usedChartVws.remove( tkr )!=null);
        }
    }
    
    public void addChartView( String tkr, ChartView vw )
    {
    	synchronized( usedChartVws )
        {
        	usedChartVws.put( tkr, vw );  
       	}
    }

    // Frees cached data of every registered chart that still shows the ticker it was registered for
    public void freeAllChartCachedResources()
    {   	
    	synchronized( usedChartVws )
    	{
    		Enumeration<String> tkrs = usedChartVws.keys();
    		
    		Log.i(me, "Free cached chart resources for "+usedChartVws.size()+" items");
    		while( tkrs.hasMoreElements() )
        	{
        		String tkr = tkrs.nextElement();
        		ChartView chart = usedChartVws.get( tkr );
        		// A view whose ticker field no longer matches the key it was registered under is
        		// skipped, leaving its cached data in place.
        		if( tkr.equals( chart.ticker ) )
    			{
        			freeCachedChartResources( chart, tkr );
    			}
        	}
    	}        
    }
    
    private void freeCachedChartResources( ChartView chart, String tkr )
    {
    	chart.freeCachedData();	
		// The drawn flag is cleared together with the data, so the view is not treated as drawn
		// once its data is gone.
		chart.setChartHasBeenDrawn( false );		
		Log.i(me, "Free res used by Sparkline chart for "+tkr);   
    }
  
    public void addRequestedChartTicker( String tkr )
    {
    	synchronized( allRequestedTkrs )
        {
    		// The ticker is both key and value, so the table acts as a set and repeated adds keep
    		// one entry.
    		allRequestedTkrs.put( tkr, tkr ); 
   		}
    }
    
    public void resetAllRequestedChartStatus()
    {
    	synchronized( allRequestedTkrs )
    	{
    		Enumeration<String> tkrs = allRequestedTkrs.keys();
    		
    		Log.i(me, "Earse download history of "+allRequestedTkrs.size()+" items");
    		while( tkrs.hasMoreElements() )
        	{
        		String tkr = tkrs.nextElement();
        		// The requested set itself is not cleared, so a later reset covers these tickers
        		// again.
        		SparklineChartDownloadManager.getInstance().resetSparklineChartStatus( tkr );
        	}
    	}    	
    }
}
