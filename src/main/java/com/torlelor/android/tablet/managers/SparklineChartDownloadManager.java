/*
 * Process-wide singleton download manager for sparkline chart data. It keeps a per-ticker integer
 * status table that callers set, read and reset, and its nested task fetches chart series for a
 * URL through BloombergManager. Every access to the table synchronizes on the table itself.
 */
package com.torlelor.android.tablet.managers;

import com.torlelor.android.tablet.entities.ChartsResult;

import java.util.ArrayList;
import java.util.Hashtable;

public class SparklineChartDownloadManager extends DownloadDataManager
{
    /**
     * A missing entry reads as 0 in getSparklineChartStatus, so removing a ticker or calling
     * refresh returns it to that value.
     */
    private Hashtable<String,Integer> chartStatus = new Hashtable();
    private static SparklineChartDownloadManager mgr=null;

    public static synchronized SparklineChartDownloadManager getInstance()
    {
    	if(mgr==null )
    	{
    		mgr = new SparklineChartDownloadManager();
    	}
    	return mgr;
    }
    
    private SparklineChartDownloadManager()
    {
    	super(1);
    }    
    
    public String getName()
    {
        return "[SpklnChrt] ";
    }

    public void refresh()
    {
        synchronized( chartStatus )
        {
            chartStatus.clear();
        }        
    }
    
    public int getSparklineChartStatus( String tkr )
    {     
    	synchronized( chartStatus )
        {
    		Integer status = chartStatus.get( tkr );
    		
   		 	return (status==null) ? 0   : status;
        }
    }

    public void resetSparklineChartStatus( String tkr )
    {
    	synchronized( chartStatus )
        {
    			chartStatus.remove( tkr );  
        }
    }
    
    public void setSparklineChartStatus( String tkr, int s )
    {
    	synchronized( chartStatus )
        {
    		chartStatus.put( tkr, new Integer( s ) );
   		}
    }
    
    public void shutdown()
    {
        super.shutdown();
        // Dropping the static reference makes the next getInstance build a fresh manager with an
        // empty status table.
        mgr = null;
    }
    
    public static void shutdownInstance()
    {
        // Does nothing when no instance exists, so shutting down never creates one.
        if( mgr != null )
        {
            mgr.shutdown();
        }
    }
    
    public static abstract class SparklineChartDownloadTask extends DownloadDataTask
    {

		public SparklineChartDownloadTask(Object reqstr, int pri, String url) {
			super(reqstr, pri, url);
		}

		@Override
		protected Object downloadIt() 
		{
			ArrayList<ChartsResult> rtn = null;

			// The period is fixed at 0 for every sparkline request; only the URL varies.
			int period = 0;
			rtn = BloombergManager.getInstance().getForceChartData( getUrl(), period );
			return rtn;
		}

		@Override
		public String getName() {
			return "SpklnChrtDnldTsk";
		}

    }
}
