/*
 * Shows the stock movers for one security as sections of rows, each section with a header, ticker,
 * price fields, a sparkline chart and a bar sized by percent change. setSecurity only records the
 * security and stamps secTS. updateData calls showData, which clears the rows and calls loadData
 * when secTS is newer than dataTS. loadData fetches on a background thread and builds the rows in
 * a posted UI-thread task. curSecurity, secTS, data, dataTS and loadDataInProgress are shared
 * between the UI thread and the loader thread and are guarded by dataLock. A row click opens
 * StocksDetailsView with every mover loaded.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.GradientBar;
import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StockMoversView extends BloombergView implements PaneInterface {
	
	// Constants
    private static final String me = "idxMvrVw";
    /**
     * Count passed to getStockMovers with each request.
     */
    private static final int    cntMovers = 5;

    // Data
    private Object              dataLock = new Object();
    private String              curSecurity;
    /**
     * showData reloads only when secTS is greater than dataTS; for example, secTS=1000 and
     * dataTS=900 loads, while dataTS=1200 skips.
     */
    private long				secTS = 0; // timestamp when the security was set
    private ArrayList<MarketItem>    data;
    private long				dataTS = 0; // data pulled from data source timestamp
    /**
     * Set under dataLock by a loader thread; any other loader thread started while it is true
     * returns at once.
     */
    private boolean             loadDataInProgress = false;
    
 
    // UI
    private Activity			context;
    /**
     * Created on the first row click and reused for every later click.
     */
    private StocksDetailsView   stocksDetailsView;
    
    /**
     * Holds the section header and row views that clearDisplay empties.
     */
    private ViewGroup 			rowContainer = null;
    
    // Listeners
	private PaneListener		listener = null;
	
	/**
	 * Picks the 7-inch or 10-inch layout by device size, and tags the container so the view maps
	 * back to this object.
	 */
	public StockMoversView(Activity context, ViewFlipper flipper) {
	    super(context, flipper);
        Log.i(me, "being created");
        
        this.context = context;
        this.flipper = flipper;
        
        int resId = R.layout.my_stocks_movers_pane_pad_7;
        if(BloombergHelper.getInstance().isBigTabletDevice()) {
            resId = R.layout.my_stocks_movers_pane_pad_10;
       }
		container = (ViewGroup)this.context.getLayoutInflater().inflate(resId, null);
		container.setBackgroundColor(context.getResources().getColor(R.color.black));

		rowContainer = (ViewGroup)container.findViewById(R.id.securities);
		
		BloombergHelper.getInstance().handleMoversColHeaderOnSamllTab(container);
		
        container.setTag(this);
	}

	protected void showData() {
        
        Log.i(me, "showData() called");
        // if no movers are available for the security, display "no data" msg
        if(!BloombergHelper.isMoversAvailable(curSecurity)) {
            clearDisplay();
            
            View row = context.getLayoutInflater().inflate(R.layout.text_row_pad_10, null);
            TextView text = (TextView)row.findViewById(R.id.text);
            text.setText(context.getResources().getString(R.string.noDataString));
            rowContainer.addView(row);
            return;
        }
        
        synchronized(dataLock) {
            // Equal stamps count as fresh, so after clearData, with both at 0, nothing loads until
            // setSecurity sets a new secTS.
            if(secTS <= dataTS) {
                Log.i(me, "showData() abort. Data is still fresh. secTS=" + secTS + ", dataTS=" + dataTS);
                return;
            }
        }
        
        // Old rows are removed before the download starts, so they are not shown while it runs.
        clearDisplay();
        loadData();
	}
	
	/**
	 * A null security clears everything when one is set and is ignored otherwise. The same
	 * security is ignored. A new one is stored and stamped, but nothing loads until showData runs.
	 */
	public void setSecurity(String sec, String name) {
        String me2 = "setSec(" + sec + ") ";
        Log.i(me, "setSecurity(" + sec + ", " + name + ")");

        synchronized(dataLock) {
            if(sec == null && curSecurity != null) {
                Log.i(me, me2 + "equals to clrData()");
                clearData();
                return;
            }
            
            if(sec == null || sec.equals(curSecurity)) {
                Log.i(me, me2 + "ignored. Sec no change");
                return;
            }
    
            curSecurity = sec;
            secTS = Calendar.getInstance().getTimeInMillis();
            // Reported only when the security actually changes, not on ignored calls.
            SecurityDetailMetrics.reportSecurity("MoversSecurity", curSecurity);
            Log.i(me, me2);
        }
    }
	
	@Override
	protected void clearData() {
	    Log.i(me, "clrData() called");
	    synchronized(dataLock) {
	        curSecurity = null;
	        secTS = 0;
	        data = null;
	        dataTS = 0;
	    }
	    clearDisplay();
	}
	
	private void clearDisplay() {
	    if(rowContainer != null) {
	        rowContainer.removeAllViews();
	    }
	}
	
	/**
	 * Returns without starting a thread when there is no security; otherwise it shows the
	 * downloading status and starts a new loader thread on every call.
	 */
	private void loadData() {
	    if(curSecurity == null || curSecurity.length() == 0) {
	        Log.w(me, "ldData(): ignored. curSecurity is null or empty");
	        return;
	    }
	    
	    Log.i(me, "ldData(): called for " + curSecurity);
	    setStatusBar((String)context.getResources().getText(R.string.downloading));
	    
	    Thread thread = new Thread() {
	        public void run() {
	            Log.i(me, "ldData(): thrd started");
	            boolean endPending = false;
	            try {
	                String sec = null;
	                long reqTS = 0;
	                synchronized(dataLock) {
	                    if(loadDataInProgress) {
	                        Log.w(me, "ldData(): abort. Already being loaded");
	                        return;
	                    }
	                    loadDataInProgress = true;
	                    // Security and stamp are copied under the lock, so a setSecurity call
	                    // during the fetch can be detected afterwards by comparing secTS with
	                    // reqTS.
	                    sec = curSecurity;
	                    reqTS = secTS;
	                }
	                
	                if(sec == null || sec.length() == 0) {
	                    Log.w(me, "ldData(): abort. scurSecurity is null or empty.");
	                    loadDataInProgress = false;
	                    return;
	                }

	                // Take only the part before ":"
	                int pos = sec.indexOf(':');
	                if(-1 != pos) {
	                    sec = sec.substring(0, pos);
	                }

	                notifyDownloadDataStart();
	                // Stays true only while getStockMovers runs, so the catch block sends the end
	                // notification that matches the start one.
	                endPending = true;
	                ArrayList<MarketItem> d = BloombergManager.getInstance().getStockMovers(sec, cntMovers);
	                endPending = false;
	                notifyDownloadDataEnd();
	                Log.i(me, "ldData(): got mvr data. " + (d==null?0:d.size()));

	                boolean secChanged;
	                synchronized(dataLock) {
	                    // A result for a security replaced during the fetch is dropped and the
	                    // current security is loaded instead.
	                    secChanged = (secTS != reqTS);
	                    if(!secChanged) {
	                        data = d;
	                        // Stamped on arrival of a result, so only a setSecurity call after this
	                        // point makes the UI update below skip. A failed fetch stays stale.
	                        if(d != null) {
	                            dataTS  = Calendar.getInstance().getTimeInMillis();
	                        }
	                    }
	                    // Cleared before showData is posted, so the loader thread that showData
	                    // starts is not rejected as already running.
	                    loadDataInProgress = false;
	                }
	                // The security changed during the fetch, so showData runs again on the UI
	                // thread; since secTS is now greater than dataTS, it fetches the new security.
	                if(secChanged) {
	                    if(curSecurity != null) {
	                        context.runOnUiThread(new Runnable() {
	                            public void run() {
	                                showData();
	                            }
	                        });
	                    }
	                    return;
	                }
	                
                    // update UI on UI thread
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            // A failed fetch leaves the rows cleared and shows the connection
                            // error instead.
                            if(data == null) {
                                setStatusBar((String)context.getResources().getText(R.string.error_connection));
                                return;
                            }
                            
                            synchronized(dataLock) {
                                // Checked again on the UI thread, because setSecurity may have run
                                // between posting this task and running it.
                                if(secTS > dataTS) {    // request rejected
                                    Log.w(me, "Security changed b4 data come back. Update ignored");
                                    return;
                                }
                            }
                            
                            int   layoutResHdr = R.layout.movers_section_hdr_pad_7;
                            int   layoutResRow = R.layout.movers_row_pad_7;
                            if(BloombergHelper.getInstance().isBigTabletDevice()) {
                            	layoutResHdr = R.layout.movers_section_hdr_pad_10;
                            	layoutResRow = R.layout.movers_row_pad_10;
                            }

                            // display each block one by one
                            int count = 0;
                            for(MarketItem marketItem : data) {
                                // add the section header
                                ViewGroup secHdr = (ViewGroup)context.getLayoutInflater().inflate(layoutResHdr, null);
                                TextView title = (TextView)secHdr.findViewById(R.id.title);
                                if(title != null) {
                                    int i = (count == 0) ? R.string.leaders : R.string.laggers;
                                    String s = (String)context.getResources().getText(i);
                                    title.setText(s);
                                    Log.i(me, "ldData(): create sec hdr: " + s);
                                    rowContainer.addView(secHdr);
                                } else {
                                    Log.e(me, "ldData(): failed to find title in secHdr");
                                }
                                
                                 // add each qualifying security in a row
                                 
                                // to store and keep track of the rows and bars for later adjust bar length
                                // based on the ratio
                                ArrayList<GradientBar> bars = new ArrayList<GradientBar>();
                                ArrayList<Float>       vals = new ArrayList<Float>();
                                // maxPct starts at the smallest positive float and minPct at the
                                // largest, and only positive non-zero values update them; a
                                // section with no such values gives every bar NaN below.
                                float maxPct = Float.MIN_VALUE;
                                float minPct = Float.MAX_VALUE;

                                // pull each value and put it in the row
                                for(MarketSecurityItem securityItem : marketItem.Securities) {
                                    Log.i(me, "ldData(): create row for " + securityItem.Values.get("px:WBTKR"));
                                    View row = context.getLayoutInflater().inflate(layoutResRow, null);

                                    // The ticker is used for the ticker text, the chart lookup and
                                    // the click target.
                                    String sym = securityItem.Values.get("px:WBTKR");

                                    TextView tkr = (TextView)row.findViewById(R.id.ticker);
                                    if(tkr != null) {
                                        tkr.setText(sym);
                                    }
                                    
                                    TextView name = (TextView)row.findViewById(R.id.name);
                                    if(name != null) {
                                        name.setText(securityItem.Values.get("px:DS192"));
                                    }

                                    TextView last = (TextView)row.findViewById(R.id.last);
                                    if(last != null) {
                                        last.setText(securityItem.Values.get("px:PR005"));
                                    }
                                    
                                    TextView time = (TextView)row.findViewById(R.id.time);
                                    if(time != null) {
                                        time.setText(securityItem.Values.get("px:UTIME"));
                                    }
                                    
                                    TextView netchng = (TextView)row.findViewById(R.id.netchng);
                                    if(netchng != null) {
                                        netchng.setText(securityItem.Values.get("px:PR051"));
                                    }
                                    
                                    TextView pctchng = (TextView)row.findViewById(R.id.pctchng);
                                    if(pctchng != null) {
                                        pctchng.setText(securityItem.Values.get("px:PR052"));
                                    }
                                    
                                    TextView volume = (TextView)row.findViewById(R.id.volume);
                                    if(volume != null) {
                                        volume.setText(securityItem.Values.get("px:PR013"));
                                    }
                                    
                                    // add a chart
                                    // we set ticker first then get the actual chart data
                                    ChartView chart = (ChartView)row.findViewById(R.id.chart);
                                    if(chart != null) {
                                        chart.setTicker(sym);
                                        // A non-zero status from the download manager marks the
                                        // chart as already drawn, and the same status is passed to
                                        // the chart's fetch call.
                                        int paint_action = SparklineChartDownloadManager.getInstance().getSparklineChartStatus(sym);
                                        chart.setChartHasBeenDrawn(paint_action != 0);
                                        chart.getSparklineChart2( sym, paint_action);
                                    }
                                    
                                    // read the change % and set the bar to be "up" or "down"
                                    GradientBar bar = (GradientBar)row.findViewById(R.id.bar);
                                    // Direction comes from the text alone: "-2.5" gets the down
                                    // color, while "3.1" or a missing value gets the up color.
                                    String pct = securityItem.Values.get("px:PR052");
                                    // Each row adds exactly one entry to bars and one to vals, so
                                    // the two lists stay index-aligned for the ratio pass.
                                    bars.add(bar);
                                    if(pct != null && pct.startsWith("-")) {
                                        bar.setColor(BloombergHelper.getInstance().getMarketDownColor());
                                    } else {
                                        bar.setColor(BloombergHelper.getInstance().getMarketUpColor());
                                    }
                                    
                                    // keep track of min and max % and save them for later calculation
                                    // of each bar strength, if they don't contain valid data
                                    // give them NaN because the value will be calculated latter
                                    try {
                                        // For example, "-2.5" is stored as 2.5, "0" as NaN, and
                                        // text that is not a number as NaN; a null value makes
                                        // Float.valueOf throw NullPointerException, which also
                                        // stores NaN.
                                        Float V = Float.valueOf(pct);
                                        if (V < 0) {
                                            V = new Float(-V.floatValue());
                                        }
                                        if (V.floatValue() != 0.0f) {
                                            if (minPct > V) {
                                                minPct = V;
                                            }
                                            if (maxPct < V) {
                                                maxPct = V;
                                            }
                                            vals.add(V);
                                        } else {
                                            vals.add(Float.NaN);
                                        }
                                    } catch(NumberFormatException e) {
                                        vals.add(Float.NaN);
                                    } catch(NullPointerException e) {
                                        vals.add(Float.NaN);
                                    }
                                    
                                    // The row's tag carries its item, so the click listener reads
                                    // the ticker and name of the row that was clicked.
                                    row.setTag(securityItem);
                                    row.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Security clicked, set the security on details view
                                            String sec = ((MarketSecurityItem)v.getTag()).Values.get("px:WBTKR");
                                            Log.i(me, "Mvr item " + sec + " clicked");
                                            
                                            if(sec == null || sec.length() == 0) {
                                                Log.e(me, "But can NOT get security ticker. Ignored!");
                                                return;
                                            }
                                            
                                            // Report metrics
                                            SecurityDetailMetrics.reportSecurity("MoverSelected", sec);

                                            if(stocksDetailsView == null) {
                                                stocksDetailsView = new StocksDetailsView(context, flipper, 3);
                                            }
                                            String name = ((MarketSecurityItem)v.getTag()).Values.get("px:DS192");
                                            // The details view gets every mover, with Id and
                                            // ShortName filled in, not only the clicked one.
                                            ArrayList<MarketSecurityItem> listSecs = getAllMovers();
                                            stocksDetailsView.setSecurity2(sec, name, listSecs);
                                            show(stocksDetailsView.getView());
                                        }
                                    });
                                    row.setFocusable(true);
                                    row.setClickable(true);
                                    
                                    rowContainer.addView(row);
                                }
                                
                                // now that min and max range are known, calculate the strength for each row
                                float maxLen = maxPct - minPct;
                                int   num = bars.size();
                                for(int i = 0; i < num; i++) {
                                    if(vals.get(i).isNaN()) {
                                        bars.get(i).setRatio(Float.NaN);
                                    } else {
                                        // scale the ratio into the 10% to 100% range of length
                                        // a single value or equal values get the full length
                                        float ratio = (maxLen > 0) ? 0.1f + ((vals.get(i) - minPct) / maxLen) * 0.9f : 1.0f;
                                        bars.get(i).setRatio(ratio);
                                    }
                                }
                                
                                count++;
                            }
                            
                            // On success the status bar shows the time the rows were built.
                            setStatusBar(new Date());
                            Log.i(me, "DataDisplayed");
                        }
                    });
	            } catch (Exception ex ) {
	                // Any failure clears the in-progress flag, sends a pending end notification
	                // and shows the connection error on the UI thread.
	                Log.i(me, "ldData(): excp: " + ex.getMessage());
	                ex.printStackTrace();
	                loadDataInProgress = false;
	                if(endPending) {
	                    notifyDownloadDataEnd();
	                }
	                context.runOnUiThread(new Runnable() {
	                    public void run() {
	                        setStatusBar((String)context.getResources().getText(R.string.error_connection));
	                    }
	                });
	            }
	        }
	    };
	    thread.start();
	}
	
    // Called by main thread to build a list of all movers
    private ArrayList<MarketSecurityItem> getAllMovers() {
        // Returns an empty list when nothing is loaded; otherwise it flattens all sections in
        // order.
        ArrayList<MarketSecurityItem> result = new ArrayList<MarketSecurityItem>();
        
        synchronized(dataLock) {
            if(data == null) {
                return result;
            }
            
            for(MarketItem marketItem : data) {
                for(MarketSecurityItem securityItem : marketItem.Securities) {
                    // Create the derived fields
                    if(securityItem.Id == null || securityItem.Id.length() == 0) {
                        // Blank Id and ShortName are written back into the shared items, so later
                        // calls and the details view see them already set.
                        securityItem.Id = securityItem.Values.get("px:WBTKR");
                    }
                    if(securityItem.ShortName == null || securityItem.ShortName.length() == 0) {
                        securityItem.ShortName = securityItem.Values.get("px:DS192");
                    }
                    
                    // Add to result list
                    result.add(securityItem);
                }
            }

        }
        
        return result;
    }
	
	@Override 
	public void updateData() {
	    // Refresh goes through showData, so it reloads only when the security changed since the
	    // last successful load.
	    showData();
	}
	
	@Override
    public void clear() {
        clearData();
    }
	
	@Override
    public void setPaneListener(PaneListener l) {
        // Receives the start and end notifications for each fetch; null disables them.
        listener = l;
    }
	
	@Override
	public void onResize() {
	    // The orientation metric is reported after the base class handles the resize.
	    super.onResize();
	    Log.i(me, "onresize()");
	    SecurityDetailMetrics.reportOrientation("MoversView");
	}
    @Override
    public void onActivated(int fromWhere) {
        Log.i(me, "ocActivated(" + fromWhere + ")");
		// Sparkline downloads resume before base activation and pause after base deactivation.
		SparklineChartDownloadManager.getInstance().resume();
		super.onActivated(fromWhere);
		SecurityDetailMetrics.reportOrientation("MoversView");
    }
	
    @Override
    public void onDeactivated(int fromWhere) {
        super.onDeactivated(fromWhere);
        Log.i(me, "onDeactivated(" + fromWhere + ")");
		SparklineChartDownloadManager.getInstance().pause();
    }

    private void notifyDownloadDataStart() {
        if(null != listener) {
            // Both notifications pass null as their argument.
            listener.onPaneStartLoadingData(null);
        }
    }
    
    private void notifyDownloadDataEnd() {
        if(null != listener) {
            listener.onPaneLoadDataEnd(null);
        }
    }

}
