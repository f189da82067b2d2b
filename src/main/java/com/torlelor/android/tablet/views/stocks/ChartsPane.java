/*
 * Builds and drives a stock chart pane with one large chart and five sparkline charts for 1 day, 1
 * month, 6 months, 1 year and 5 years, indexed 0 to 4. Chart data is fetched on background threads
 * through BloombergManager and kept in a synchronized map keyed by ticker and range index; only
 * view updates are posted back with runOnUiThread. getChartsData fetches the day range and the
 * longest long range that has data, then cuts the 1-month, 6-month and 1-year series out of that
 * range by date. Taps on a sparkline and swipes on the big chart change big_chart_id, which the
 * big chart, its min/max legend, the legend colours and the pagination dots all read. Orientation
 * changes re-inflate the chart layout and rebind every view field.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.common.SwipeDetector;
import com.torlelor.android.tablet.entities.ChartDataPoint;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements PaneInterface through setSecurity, clear, setPaneListener and updateData; the pane's
 * root view is container, inherited from BloombergView and tagged with this pane.
 */
public class ChartsPane extends BloombergView implements PaneInterface{
    
    /**
     * Log tag used by most of this class's log calls.
     */
    private static final String me = "chrtPane";

	/**
	 * Holds 1 for portrait or 2 for landscape once the constructor has run; -1 exists only before
	 * that. It is compared with BloombergHelper's screen orientation to detect rotation, and
	 * drawBigChart and drawBigChartLegend read it to pick layout-specific rendering.
	 */
	public int curOrientation = -1;
	public boolean layoutDirty = false;
	public boolean isIndex=true;
	public int screen_width=0;
    public int screen_height=0;
    public float big_chart_sparkline_chart_ratio=0.67f;
    public float portrait_chart_height_portion_legend=0.2f;
    public float portrait_chart_height_portion_charts=0.7f;
    public float portrait_chart_height_portion_indicators=0.1f;
    public float landscape_chart_width_portion_legend=0.2f;
    public float landscape_chart_width_portion_charts=0.8f;
    public float landscape_chart_height_portion_charts=0.9f;
    public float landscape_chart_height_portion_indicators=0.1f;
    public int big_chart_legend_relative_layout_width=0;
    public int big_chart_legend_relative_layout_height=0;
    public int big_chart_legend_row_height=0;
    public int chart_relative_layout_width=0;
    public int chart_relative_layout_height=0;
    public int big_chart_width=0;
    public int big_chart_height=0;
    public int small_chart_width=0;
    public int small_chart_height=0;
    public int small_chart_legend_width=0;
    public int chart_indicator_width=0;
    public int chart_indicator_height=0;
    
    /**
     * Activity used for layout inflation, resources and runOnUiThread.
     */
    public Activity context;
    /**
     * Current security ticker and prefix of every res key; showData substitutes a default ticker
     * when it is null or empty.
     */
    public String Tag;
    
    /**
     * Chart cache keyed as ticker + "_" + range index, for example "TICKER_3" for the 1-year
     * series. The loader thread writes it and drawing threads read it, so get, put and size are
     * synchronized; other HashMap methods are not overridden. Entries are only added or
     * overwritten and never removed, so series for earlier tickers stay in the map.
     */
    private HashMap<String, ChartsResult> res = new HashMap<String, ChartsResult>() {
        public synchronized ChartsResult get(Object key) { return super.get(key); }
        public synchronized ChartsResult put(String key, ChartsResult value) { return super.put(key, value); }
        public synchronized int size() { return super.size(); }
    };
    
    /**
     * Number of sparkline ranges; showAnotherChart wraps big_chart_id within 0 to this value minus
     * 1.
     */
    public static int NUMBER_OF_SMALL_CHARTS = 5;
    /**
     * Range index, 0 to 4, currently shown in the big chart. It is set to 4 on inflation and
     * changed by sparkline taps and swipes. setFlipIndicator and getLegendTimeText read it rather
     * than an argument, so it must be updated before they are called.
     */
    public int big_chart_id;
    /**
     * Receives start and end notifications around each chart download; may stay null.
     */
    private PaneListener listener = null;
    
    public RelativeLayout chart_legend_relative_layout;
    public TableLayout big_chart_legend_table;
    public TextView big_chart_legend_period;
    public TextView big_chart_legend_high;
    public TextView big_chart_legend_low;
    public TextView big_chart_legend_high_value;
    public TextView big_chart_legend_low_value;
    public TextView big_chart_legend_hight_time;
    public TextView big_chart_legend_low_time;
    public TextView big_chart_legend_empty;
    public RelativeLayout flip_indicator_relative_layout;
    public TableLayout flip_indicator_table;
    public ChartView chart_big_chartview;
    public ChartView chart_sparkline_table_chartview0;
    public ChartView chart_sparkline_table_chartview1;
    public ChartView chart_sparkline_table_chartview2;
    public ChartView chart_sparkline_table_chartview3;
    public ChartView chart_sparkline_table_chartview4;
    public TextView chart_sparkline_table_chartview_legend0;
    public TextView chart_sparkline_table_chartview_legend1;
    public TextView chart_sparkline_table_chartview_legend2;
    public TextView chart_sparkline_table_chartview_legend3;
    public TextView chart_sparkline_table_chartview_legend4;
    public ImageView paginationdot0;
    public ImageView paginationdot1;
    public ImageView paginationdot2;
    public ImageView paginationdot3;
    public ImageView paginationdot4;
    public ProgressBar chart_progress_bar_big;
    public ProgressBar chart_progress_bar_sparkle0;
    public ProgressBar chart_progress_bar_sparkle1;
    public ProgressBar chart_progress_bar_sparkle2;
    public ProgressBar chart_progress_bar_sparkle3;
    public ProgressBar chart_progress_bar_sparkle4;

    public LinearLayout panelContent;
    /**
     * The swipe callbacks, gesture detector and touch listener are created once in the constructor
     * and reattached to each new big chart view after the layout is rebuilt.
     */
    private SwipeDetector.SwipeListener swipeListener ;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    
    /**
     * Legend text colours, resolved once from resources: white marks the selected range and orange
     * marks the others.
     */
    private int clrWhite;
    private int clrOrange;
    
    /**
     * The container layout must be inflated before chart_panel_layout, because that method adds
     * the chart layout into the panelContent found inside the container. The touch listener is
     * only built here; onActivated and changeOrientation attach it to the big chart. A left swipe
     * moves to the next range index and a right swipe to the previous one.
     */
    public ChartsPane(Activity context,  ViewFlipper flipper) {
    	super(context, flipper);
    	this.context = context;

        clrWhite = context.getResources().getColor(R.color.white);
        clrOrange = context.getResources().getColor(R.color.orange);

        BloombergHelper helper = BloombergHelper.getInstance();
        // 1 = portrait, 2 = landscape
        if (helper.isPortraitMode()) {
            inflate_container_layout(1);
            curOrientation = 1;
        } 
        else {
            inflate_container_layout(2);
            curOrientation = 2;
        }
        chart_panel_layout(curOrientation);
        
        swipeListener = new SwipeDetector.SwipeListener() {
            public void onLeftSwipe(MotionCoordinates coordinates) {
                Log.i(me, "Left swipe on chart pane");
                SecurityDetailMetrics.reportChartViewParam("Swipe");
                showAnotherChart(1);
            }

            public void onRightSwipe(MotionCoordinates coordinates) {
                Log.i(me, "Right swipe on chart pane");
                SecurityDetailMetrics.reportChartViewParam("Swipe");
                showAnotherChart(-1);
            }           
        };
               
        SwipeDetector sd = new SwipeDetector();
        sd.registerClickListener(swipeListener);
        // SwipeDetector serves as the gesture callback, and the touch listener forwards every
        // event on the big chart to it, returning whether the detector consumed the event.
        gestureDetector = new GestureDetector(sd);
        gestureListener = new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
              return gestureDetector.onTouchEvent(event);
          }
        };

        // Stores this pane as the container's tag, so the pane can be recovered from the view with
        // getTag().
        container.setTag(this);
    }

    /**
     * Replaces container with the portrait shell layout for 1 or the landscape one for any other
     * value, paints it black and looks up panelContent inside it. It also resets the big chart to
     * range 4, the five-year range.
     */
    public void inflate_container_layout(int orientation) {

        if (orientation == 1) {
            container = (ViewGroup) context.getLayoutInflater().inflate(R.layout.security_details_tablet_p_10, null);
        }
        else {
            container = (ViewGroup) context.getLayoutInflater().inflate(R.layout.security_details_tablet_l_10, null);
        }
        
        container.setBackgroundColor(context.getResources().getColor(R.color.black));
        
        panelContent = (LinearLayout) container.findViewById(R.id.panelContent);
        
  	    big_chart_id = 4;
    }
    
    /**
     * Rebuilds only on a real orientation change. The new layout starts with empty chart views, so
     * showData is called right after to redraw from the cache or start a load.
     */
    public void onResize() {
        if (!hasOrientationChanged()) {
            Log.i(me, "onResize() do nothing. Orientation doesn't change");
        }
        else {
            final int newOrientation = BloombergHelper.getInstance().getScreenOrientation();
            Log.i(me, "onResize() orientation chngd from " + curOrientation + " to " + newOrientation);
                  
            Log.i("ChartPane:","container height="+container.getHeight());
            SecurityDetailMetrics.reportOrientation("ChartView");
            changeOrientation(newOrientation);
            showData();
        }                 
    }

    /**
     * Swaps the chart sub-layout inside panelContent and rebinds every view field to the new
     * views, so view references taken before this call no longer point at what is on screen. The
     * five sparkline click listeners are attached here because the views are new each time.
     */
    public void chart_panel_layout(int orientation) {

        // Removing the old views first keeps only one chart layout in panelContent after repeated
        // orientation changes.
        panelContent.removeAllViews();
        ViewGroup localPanelContent;
        
        if (orientation == 1) {
            localPanelContent = (ViewGroup) context.getLayoutInflater().inflate(
                R.layout.stock_details_tablet_charts_p_10, null);
            Log.i("chart_panel_layout: chart layout: mode:", "portrait");
        }
        else {
            localPanelContent = (ViewGroup) context.getLayoutInflater().inflate(
                R.layout.stock_details_tablet_charts_l_10, null);
            Log.i("chart_panel_layout: chart layout: mode:", "landscape");
        }
        panelContent.addView(localPanelContent);
        
        Log.i("ChartPane: panelContent height", "" + panelContent.getHeight());
        
        chart_legend_relative_layout = (RelativeLayout)localPanelContent.findViewById(R.id.my_stocks_chart_legend_relative_layout);
		big_chart_legend_table = (TableLayout)localPanelContent.findViewById(R.id.my_stocks_charts_legend_table);
		big_chart_legend_period = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_period);
		big_chart_legend_high = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_high);
		big_chart_legend_high_value = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_high_value);
 		big_chart_legend_low = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_low);
 		big_chart_legend_low_value = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_low_value);
 		big_chart_legend_empty = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_empty0);
		big_chart_legend_hight_time = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_high_value_time);
 		big_chart_legend_low_time = (TextView)localPanelContent.findViewById(R.id.my_stocks_big_chart_legend_low_value_time);
 		
 		chart_big_chartview = (ChartView)localPanelContent.findViewById(R.id.my_Stocks_charts_text_layout_big);
 		chart_sparkline_table_chartview0 = (ChartView)localPanelContent.findViewById(R.id.sparkline_0);
 		chart_sparkline_table_chartview1 = (ChartView)localPanelContent.findViewById(R.id.sparkline_1);
		chart_sparkline_table_chartview2 = (ChartView)localPanelContent.findViewById(R.id.sparkline_2);
		chart_sparkline_table_chartview3 = (ChartView)localPanelContent.findViewById(R.id.sparkline_3);
		chart_sparkline_table_chartview4 = (ChartView)localPanelContent.findViewById(R.id.sparkline_4);
		chart_sparkline_table_chartview_legend0 = (TextView)localPanelContent.findViewById(R.id.sparkline_legend_0);
 		chart_sparkline_table_chartview_legend1 = (TextView)localPanelContent.findViewById(R.id.sparkline_legend_1);
		chart_sparkline_table_chartview_legend2 = (TextView)localPanelContent.findViewById(R.id.sparkline_legend_2);
		chart_sparkline_table_chartview_legend3 = (TextView)localPanelContent.findViewById(R.id.sparkline_legend_3);
		chart_sparkline_table_chartview_legend4 = (TextView)localPanelContent.findViewById(R.id.sparkline_legend_4);
		chart_progress_bar_big = (ProgressBar)localPanelContent.findViewById(R.id.my_stocks_chart_progress_big);

        // Each tap reports its range and draws the big chart for that index. It then sets
        // big_chart_id before updating the legend colour, dots and legend, because
        // setFlipIndicator and drawBigChartLegend read big_chart_id instead of a parameter.
        chart_sparkline_table_chartview0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SecurityDetailMetrics.reportChartViewParam("1 Day");
                drawBigChart(0, Tag);
                big_chart_id = 0;
                setSmallChartsLegendColor(0);
                setFlipIndicator(0);
                drawBigChartLegend();
            }
        });

 		chart_sparkline_table_chartview1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SecurityDetailMetrics.reportChartViewParam("1 Month");
                drawBigChart(1, Tag);
                big_chart_id = 1;
                setSmallChartsLegendColor(1);
                setFlipIndicator(1);
                drawBigChartLegend();
            }
        });

        chart_sparkline_table_chartview2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SecurityDetailMetrics.reportChartViewParam("6 Months");
                drawBigChart(2, Tag);
                big_chart_id = 2;
                setSmallChartsLegendColor(2);
                setFlipIndicator(2);
                drawBigChartLegend();
            }
        });

        chart_sparkline_table_chartview3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SecurityDetailMetrics.reportChartViewParam("1 Year");
                drawBigChart(3, Tag);
                big_chart_id = 3;
                setSmallChartsLegendColor(3);
                setFlipIndicator(3);
                drawBigChartLegend();
            }
        });

        chart_sparkline_table_chartview4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SecurityDetailMetrics.reportChartViewParam("5 Years");
                drawBigChart(4, Tag);
                big_chart_id = 4;
                setSmallChartsLegendColor(4);
                setFlipIndicator(4);
                drawBigChartLegend();
            }
        });

		flip_indicator_relative_layout = (RelativeLayout)localPanelContent.findViewById(R.id.my_stocks_chart_flip_indicator_relative_layout);
		flip_indicator_table = (TableLayout)localPanelContent.findViewById(R.id.charts_indicator_table);
 		paginationdot0 = (ImageView)localPanelContent.findViewById(R.id.paginationdot0);
 		paginationdot1 = (ImageView)localPanelContent.findViewById(R.id.paginationdot1);
 		paginationdot2 = (ImageView)localPanelContent.findViewById(R.id.paginationdot2);
 		paginationdot3 = (ImageView)localPanelContent.findViewById(R.id.paginationdot3);
 		paginationdot4 = (ImageView)localPanelContent.findViewById(R.id.paginationdot4);

 		// Each dot starts tagged with the empty drawable id; switchPaginationdot reads this tag to
 		// know which image the dot currently shows.
 		paginationdot0.setTag(R.drawable.paginationdot_empty);
 		paginationdot1.setTag(R.drawable.paginationdot_empty);
 		paginationdot2.setTag(R.drawable.paginationdot_empty);
 	 	paginationdot3.setTag(R.drawable.paginationdot_empty);
 		paginationdot4.setTag(R.drawable.paginationdot_empty);
    }
    
    /**
     * Fills the dot whose id equals big_chart_id and empties all others. For the selected dot the
     * tag is checked first, and only a dot tagged empty is switched to full. An already full dot
     * is left alone, and a dot with no tag is treated as 0, falls to the default branch and stays
     * unchanged.
     */
    public void switchPaginationdot(ImageView paginationdot, int id){

 		if(id == big_chart_id){
 			Integer paginationdotImageTag = (Integer)paginationdot.getTag();
 			if(paginationdotImageTag == null){
 				paginationdotImageTag = 0;
 			}

            // the selected dot is shown full
 			switch(paginationdotImageTag){
	 			case R.drawable.paginationdot_empty:
	 				paginationdot.setImageResource(R.drawable.paginationdot_full);
	 				paginationdot.setTag(R.drawable.paginationdot_full);
	 				break;
	 			default:
	 				break;
	 			}
        }
        else{
	 		paginationdot.setImageResource(R.drawable.paginationdot_empty);
	 		paginationdot.setTag(R.drawable.paginationdot_empty);
        }
    }

    /**
     * Each dot is compared with big_chart_id, so big_chart_id must already hold the selected index
     * when this is called.
     */
    public final void setFlipIndicator(int idx) {
 		switchPaginationdot(paginationdot0, 0);
 		switchPaginationdot(paginationdot1, 1);
 		switchPaginationdot(paginationdot2, 2);
 		switchPaginationdot(paginationdot3, 3);
 		switchPaginationdot(paginationdot4, 4);
    }

    /**
     * Shows the legend of the sparkline at idx in white and the other four in orange; an idx
     * outside 0 to 4 leaves all five orange.
     */
    public final void setSmallChartsLegendColor(int idx) {
        chart_sparkline_table_chartview_legend0.setTextColor(idx == 0 ? clrWhite : clrOrange);
        chart_sparkline_table_chartview_legend1.setTextColor(idx == 1 ? clrWhite : clrOrange);
        chart_sparkline_table_chartview_legend2.setTextColor(idx == 2 ? clrWhite : clrOrange);
        chart_sparkline_table_chartview_legend3.setTextColor(idx == 3 ? clrWhite : clrOrange);
        chart_sparkline_table_chartview_legend4.setTextColor(idx == 4 ? clrWhite : clrOrange);
    }

    public void setBigSparklineChartSize(){
    }

    /**
     * Frees the cached data of the big chart and all five sparklines and repaints each one. The
     * res cache is left as it is, so showData can redraw the same ticker without a new download.
     */
    public void clearData() {
        chart_big_chartview.freeCachedData();
        chart_big_chartview.invalidate();

        chart_sparkline_table_chartview0.freeCachedData();
        chart_sparkline_table_chartview0.invalidate();

        chart_sparkline_table_chartview1.freeCachedData();
        chart_sparkline_table_chartview1.invalidate();

        chart_sparkline_table_chartview2.freeCachedData();
        chart_sparkline_table_chartview2.invalidate();

        chart_sparkline_table_chartview3.freeCachedData();
        chart_sparkline_table_chartview3.invalidate();

        chart_sparkline_table_chartview4.freeCachedData();
        chart_sparkline_table_chartview4.invalidate();
    }

    /**
     * Reattaches the swipe listener on every activation, and first rebuilds the layout when the
     * screen orientation no longer matches curOrientation.
     */
    public void onActivated(int mode) {
        // register gesture listener
        chart_big_chartview.setOnTouchListener(gestureListener);
        if (hasOrientationChanged()) {
            final int newOrientation = BloombergHelper.getInstance().getScreenOrientation();
            Log.i(me, "onActivated() orientation chngd form " + curOrientation + " to " + newOrientation);  
            changeOrientation(newOrientation);        
        }

        super.onActivated(mode);
        
        SecurityDetailMetrics.reportOrientation("ChartView");
        
        // Only FROM_BACK triggers a redraw or reload of data.
        if (mode == FROM_BACK) {
            showData();
        }
    }
    
    public void onDeactivated(int mode) {
        super.onDeactivated(mode);
    }

    /**
     * Starts a background load for a new security and reports it to metrics. The check uses !=,
     * which compares String references, so an equal string held in a different object still
     * triggers a reload.
     */
    public void setData(String tag) {
        if (Tag != tag) {
            Tag = tag;
            SecurityDetailMetrics.reportSecurity("ChartSecurity", tag);
            loadData();
        }
    }
    
    /**
     * True from just before a loader thread starts until getChartsData returns or throws. It is
     * volatile so the UI thread sees the worker's reset, and showData checks it before starting a
     * second load.
     */
    private volatile boolean loading = false;

    /**
     * Sets loading before the thread starts, so a showData call right after cannot start another
     * load; the finally block clears the flag even if getChartsData throws.
     */
    private void loadData() {
        loading = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    getChartsData();
                } finally {
                    loading = false;
                }
            }
        }).start();            
    }
    
    /**
     * Redraws from the cache when either the 1-day or the 5-year entry for the current ticker
     * holds points; otherwise it starts a load unless one is already running. For example, with an
     * empty 1-day series and a filled 5-year one, the else branch runs and both groups are drawn
     * from what is cached.
     */
    protected void showData() {
        if (Tag == null || Tag.length() == 0) {
            Tag = "GOOG:US";
        }
        
        String keyDay = Tag + "_" + 0;
        String key5Year = Tag + "_" + 4;
        
        if (res.size() == 0 
            || ( (res.get(keyDay)==null ||res.get(keyDay).chartData==null||res.get(keyDay).chartData.size()==0)
                 &&(res.get(key5Year)==null ||res.get(key5Year).chartData==null||res.get(key5Year).chartData.size()==0))
            ) {
            if (!loading) loadData();
        } 
        else {
            // Both callbacks fetch any range missing from the cache on their own drawing threads.
            onDayDataOK();
            onFiveYearDataOK();
        }
    }
    
    /**
     * Returns a two-element list for range _id, lowest point first and highest second, or an empty
     * list when _id is outside 0 to 4 or no points are found. While the cache is still completely
     * empty it downloads the range directly and uses the result without caching it; otherwise it
     * only reads the cache for Tag. drawBigChartLegend calls it from a worker thread.
     */
    public ArrayList<ChartDataPoint> getMinMaxIdxOfChartData(int _id) {

        ArrayList<ChartDataPoint> minMaxDataPoints = new ArrayList<ChartDataPoint>();
        
        if (_id < 0 || _id > 4) {
            return minMaxDataPoints;
        }
        
        String key = Tag + "_" + _id;
        
        ChartsResult rslt = new ChartsResult();
        if (res.size() == 0) {
            notifyDownloadDataStart();
            ArrayList<ChartsResult> resLst = BloombergManager.getInstance().getForceChartData(Tag, _id);
            notifyDownloadDataEnd();
            if (resLst == null || resLst.size() == 0) {                
                return minMaxDataPoints;
            }
            rslt = resLst.get(0);
        }
        else {
            rslt = res.get(key);
        }

        if (rslt == null || rslt.chartData == null || rslt.chartData.size() <= 0) {
            return minMaxDataPoints;
        }
        
        // A single pass keeps the first index at which the minimum and the maximum occur, because
        // ties fail the strict comparisons. For values 5, 3, 8, 3, 8, minIdx ends at 1 and maxIdx
        // at 2.
        int sz = rslt.chartData.size();
        double minP = rslt.chartData.get(0).value;
        double maxP = rslt.chartData.get(0).value;
        int minIdx = 0;
        int maxIdx = 0;
        ChartDataPoint p;
        
        for (int i=0;i<sz;i++){
             p = rslt.chartData.get(i);                 
               
             if (p.value > maxP) {
                 maxP = p.value;
                 maxIdx = i;
             }
             if (p.value < minP) {
                 minP = p.value;
                 minIdx = i;
             }               
         }
    
        minMaxDataPoints.add(rslt.chartData.get(minIdx));
        minMaxDataPoints.add(rslt.chartData.get(maxIdx));
        
        return minMaxDataPoints;
    }
    
    /**
     * Posts a visibility change to the UI thread, so a loader thread can call it. Ids 0 to 4 pick
     * the matching sparkline progress bar; any other id, such as the -1 used by getChartsData,
     * picks the big chart's bar.
     */
    public void showProgressBar(final boolean _show, final int id) {
        final int idx = id;
        final boolean show = _show;
        
        context.runOnUiThread(new Runnable() {
                public void run() {
                    int vis = show ? View.VISIBLE : View.GONE;
                    
                    if (idx == 0) {
                        chart_progress_bar_sparkle0.setVisibility(vis);                     
                    }
                    else if (idx == 1) {
                        chart_progress_bar_sparkle1.setVisibility(vis);
                    }
                    else if (idx == 2) {
                        chart_progress_bar_sparkle2.setVisibility(vis);
                    }
                    else if (idx == 3) {
                        chart_progress_bar_sparkle3.setVisibility(vis);
                    }
                    else if (idx == 4) {
                        chart_progress_bar_sparkle4.setVisibility(vis);
                    }
                    else {
                        chart_progress_bar_big.setVisibility(vis);                          
                    }       
                }
            }
        );
    }
    
    /**
     * Runs on the loader thread and makes one download after another. It first fetches the 1-day
     * series, caches it under Tag_0 and posts onDayDataOK. It then fetches the long ranges from
     * longest to shortest, derives the shorter series from the first one that has points, and
     * posts onFiveYearDataOK. The listener gets a start and an end notification around every
     * download.
     */
    public void getChartsData() {

        if (Tag == null || Tag.length() == 0) {
            Log.e(me, "getChrtsData() aborted. Tag is null or empty");
            return;
        }
       
        int id = 0;        
        notifyDownloadDataStart();
        ArrayList<ChartsResult> dayChartResLst = BloombergManager.getInstance().getForceChartData(Tag, id);
        notifyDownloadDataEnd();

        // A day result whose point list is empty but not null is still cached and drawn; showData
        // treats such an entry as missing.
        if (dayChartResLst != null && dayChartResLst.size() != 0
            && dayChartResLst.get(0) != null && dayChartResLst.get(0).chartData != null ) {

            String key = Tag + "_" + id;
            res.put(key, dayChartResLst.get(0)); 
            context.runOnUiThread(new Runnable() {
                    public void run() {
                        onDayDataOK();
                    }
                }
            );
        }
        
        // Range indices in fallback order: 5 years, 1 year, 6 months, 1 month.
        ArrayList<ChartsResult> longestAvailableChartResLst = null;       
        ArrayList<Integer> longTimeRangesList = new ArrayList<Integer>();
        longTimeRangesList.add(4);//5y
        longTimeRangesList.add(3);//1y
        longTimeRangesList.add(2);//6m
        longTimeRangesList.add(1);//1m    
        int indexOfTimeRangeWithData = 0;
        
        // Shows the big chart's spinner; drawBigChart hides it once it has set data on the big
        // chart.
        showProgressBar(true, -1);
        
        // try the longest range first and fall back to shorter ones until data is returned
        while(indexOfTimeRangeWithData < longTimeRangesList.size() && 
                (longestAvailableChartResLst == null || longestAvailableChartResLst.size() == 0 
                    || longestAvailableChartResLst.get(0) == null || longestAvailableChartResLst.get(0).chartData == null
                    || longestAvailableChartResLst.get(0).chartData.size() == 0)) {
            
           // id keeps the index of the last range tried, and that index is passed to
           // createChartResultsFromLongRangResult. For example, if the 5-year fetch returns no
           // points and the 1-year fetch does, the loop runs twice and leaves id at 3. If all four
           // are empty, id ends at 1.
           id = longTimeRangesList.get(indexOfTimeRangeWithData);
           notifyDownloadDataStart();
           longestAvailableChartResLst = BloombergManager.getInstance().getForceChartData(Tag, id);
           notifyDownloadDataEnd();
           indexOfTimeRangeWithData++;
        }
           
        // A result whose point list is empty but not null passes this check. The derivation then
        // returns without caching anything, yet onFiveYearDataOK is still posted and the draw
        // calls download any entries missing from the cache.
        if (longestAvailableChartResLst != null && longestAvailableChartResLst.size() != 0
            && longestAvailableChartResLst.get(0) != null && longestAvailableChartResLst.get(0).chartData != null ) {
            createChartResultsFromLongRangResult(longestAvailableChartResLst.get(0), id);
            context.runOnUiThread(new Runnable() {
                    public void run() {
                        onFiveYearDataOK();     
                    }
                }
            );
        }       
    }

    /**
     * Draws only while the container is visible. The 1-day sparkline is always redrawn, but the
     * big chart, its legend and its dots are redrawn only when the big chart is on range 0; other
     * ranges are left to onFiveYearDataOK. drawBigChartLegend, called here on the UI thread, hands
     * its work to a new thread.
     */
    public void onDayDataOK() {
        int imageId = 0;
        int vis = container.getVisibility();

        if (vis == View.VISIBLE) {
            if (big_chart_id == 0) {
                drawBigChart(0, Tag);//1d
                drawBigChartLegend();
                setFlipIndicator(big_chart_id);
            }
            drawSmallChart(imageId, Tag);
        }
    }
    
    /**
     * Counterpart for the long ranges: while visible, it redraws the big chart for any range
     * except 0 and redraws sparklines 1 to 4. Each draw call starts its own thread, so the five
     * charts load and render independently and in no fixed order.
     */
    public void onFiveYearDataOK() {
        int vis = container.getVisibility();
        if (vis == View.VISIBLE){
            if (big_chart_id != 0) {
                drawBigChart(big_chart_id, Tag);
                drawBigChartLegend();
                setFlipIndicator(big_chart_id);
            }
            drawSmallChart(1, Tag);//1m
            drawSmallChart(2, Tag);//6m
            drawSmallChart(3, Tag);//1y
            drawSmallChart(4, Tag);//5y
        }
    }
    
    /**
     * Unlike setData, it always sets Tag and starts a load, with no same-tag check or metrics
     * report. It does not look at loading, so it starts a load even when one is already running.
     */
    public void initialize(String tag) {
        Tag = tag;
        loadData();
    } 
    
    /**
     * Maps indices 0 to 3 to themselves and every other value to 4; for example, -1 and 7 both
     * give 4. The result is the range argument passed to getForceChartData.
     */
    public static int matchRange(int _id){
        int range = 4;
        if (_id == 0) {
            range = 0;
        }
        else if (_id == 1) {
            range = 1;
        }
        else if (_id == 2) {
            range = 2;
        }
        else if (_id == 3) {
            range = 3;
        }
        else  {
            range = 4;
        }
        return range ;      
    }
    
    /**
     * Label for range index Id; any value other than 0 to 3 falls back to the five-year label, in
     * line with matchRange.
     */
    public String  getLegendPeriodText (int Id){
        String txt = "5 Year";
        if (Id == 0) {
            txt = "1 Day";
        }
        else if (Id == 1) {
            txt ="1 Month";
        }
        else if (Id == 2) {
            txt = "6 Month";
        }
        else if (Id == 3) {
            txt = "1 Year";
        }
        else  {
            txt = "5 Year";
        }
        return txt ;
    }
    
    /**
     * Formats a point's date for the legend: time of day when the big chart shows range 0, and
     * month/day/two-digit year otherwise. It reads big_chart_id at call time, so the format
     * follows the current selection. A new SimpleDateFormat is built for each call, using the
     * default time zone and locale.
     */
    public String  getLegendTimeText (Date inDate){
        SimpleDateFormat sdf = null;
        if (big_chart_id == 0) {
            sdf = new SimpleDateFormat("HH:mm:ss");
        }
        else {
            sdf = new SimpleDateFormat("MM/dd/yy");
        }
        return sdf.format(inDate) ;
    }
    
    /**
     * Text is computed off the UI thread and only the setText calls are posted to the UI
     * thread.
     */
    public void drawBigChartLegend(){
        // When called on the main looper, it restarts itself on a new thread and returns. The
        // recursive call sees a non-main looper and does the work, which keeps the possible
        // download in getMinMaxIdxOfChartData off the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                public void run() {
                    drawBigChartLegend();
                }
            }).start();
            return;
        }
        
        ArrayList<ChartDataPoint> minmaxPts = getMinMaxIdxOfChartData(big_chart_id);       
        if (minmaxPts == null || minmaxPts.size() == 0) {
            Log.e(me, "drwBigChrtLgnd abort. Can not get minMaxPts");           
            return;
        }
        
        final String periodTxt =  getLegendPeriodText(big_chart_id);
        // Index 0 of the list is the minimum and index 1 the maximum, as built by
        // getMinMaxIdxOfChartData. Values use Java's default double-to-string conversion, so 12.5
        // appears as "12.5".
        final String lowValueTxt = "" + minmaxPts.get(0).value; 
        final String lowTimeTxt = getLegendTimeText (minmaxPts.get(0).date);
        final String highValueTxt = "" + minmaxPts.get(1).value;
        final String highTimeTxt = getLegendTimeText (minmaxPts.get(1).date);
                          
        context.runOnUiThread(new Runnable() {
                public void run() {
                    big_chart_legend_period.setText(periodTxt);//period
                    big_chart_legend_low_value.setText(lowValueTxt);//low
                    big_chart_legend_high_value.setText(highValueTxt);//high 
                    
                    // Portrait shows the bare times. Landscape adds a prefix: "at " before an
                    // HH:mm:ss time for the 1-day chart, or "on " before a date for the other
                    // ranges.
                    if (curOrientation == 1) {
                        big_chart_legend_hight_time.setText(highTimeTxt);
                        big_chart_legend_low_time.setText(lowTimeTxt);
                    }
                    else {
                        String prefix = big_chart_id == 0 ? "at " : "on ";
                        big_chart_legend_hight_time.setText(prefix + highTimeTxt);
                        big_chart_legend_low_time.setText(prefix + lowTimeTxt);
                    }
                }
            }
        );//uithread           
    }
    
    /**
     * Loads the series for _id on a new thread and then configures and fills the big chart on the
     * UI thread. The series comes from the cache or, on a miss, from a direct download that is not
     * stored in res. The ticker is passed in rather than read from Tag, so a draw started for one
     * security keeps using it if Tag changes meanwhile. Nothing is drawn when no result object is
     * available.
     */
    public void drawBigChart(final int _id,final String ticker) {     
        Thread thread = new Thread() {
            public void run() {     
                int range = matchRange(_id);
                boolean sV = true;
                String key = ticker + "_" + _id;
                ChartsResult rslt = res.get(key);
                
                // showV true turns volume on, sets drawScaleXS and drawScaleYS on and drawScaleXP
                // off; the 1-day chart and every landscape chart get the opposite settings.
                if (_id == 0 || curOrientation == 2) {
                	sV =false;
                	Log.i("draw big chart mode:","landscape");
                }
                final boolean showV = sV;
                
                if (rslt == null || rslt.chartData == null || rslt.chartData.size() == 0) {
                    ArrayList<ChartsResult> resLst = BloombergManager.getInstance().getForceChartData(ticker, range);
                    if (resLst == null || resLst.size() == 0) {
                    }
                    else 
                    	rslt = resLst.get(0);
                }
    
                final ChartsResult resGraph = rslt;
                if (resGraph != null) {                     	
                    context.runOnUiThread(new Runnable() {
                            public void run() {
	                            chart_big_chartview.isTablet = true;
	                            chart_big_chartview.isSmallChart = false;
	                            chart_big_chartview.isSparklineChart = false;           
	                            chart_big_chartview.barVolume = true;
	                            chart_big_chartview.isTracking = false;
	                            chart_big_chartview.allowTracking = false;
	                            chart_big_chartview.showScale = true;
	                            chart_big_chartview.drawShade = true;
	                            chart_big_chartview.showVolume = showV;
	                            chart_big_chartview.drawDotline = true;
	                            chart_big_chartview.drawScaleYP = true;
	                            chart_big_chartview.drawDotline = true;
	                            chart_big_chartview.enableNoDataHint(true);
	
	                            if (showV) {
                                    chart_big_chartview.drawScaleXP = false;
	                            	chart_big_chartview.drawScaleXS = true;
	                            	chart_big_chartview.drawScaleYS = true;	                            }
                                else {
                                    chart_big_chartview.drawScaleXP = true;
                                    chart_big_chartview.drawScaleXS = false;
                                    chart_big_chartview.drawScaleYS = false;
                                }
	                            
	                            chart_big_chartview.showCrosshair = false;
	                            chart_big_chartview.setDataPoints(resGraph.chartData, showV);
	                            chart_big_chartview.setExtraIntradayInfo(resGraph.exchOpen, resGraph.exchClose);
	                            chart_big_chartview.invalidate();
	                            
	                            // Only the legend colour follows _id here; the callers update the
	                            // pagination dots and legend text through big_chart_id. This
	                            // runnable also hides the spinner that getChartsData shows.
	                            setSmallChartsLegendColor(_id);
                                chart_progress_bar_big.setVisibility(View.GONE);
	                            
	                            Log.i("ChartView:big chart size=",chart_big_chartview.getWidth()+","+chart_big_chartview.getHeight());
                            }
	                    });//uithread           
                }
                else {
                    Log.e("StockDetails", "No charting data available.");
                }
            }//end of run
        };//end of thread
        thread.start();   
    }
    
    /**
     * Uses the same cache-then-download lookup as drawBigChart, for sparkline spkId. Only
     * sparkline 0, the 1-day chart, receives the exchange open and close times. An spkId outside 0
     * to 4 still fetches data but draws nothing.
     */
    public void drawSmallChart(final int spkId, final String ticker) {

        Thread thread = new Thread() {
            public void run() { 
            	Log.i("draw sparkline ","Location 2");
                int range = matchRange(spkId);
                
                String key = ticker+ "_" + spkId;
                ChartsResult rslt = res.get(key);
                if (rslt == null || rslt.chartData == null || rslt.chartData.size() == 0) {
                    ArrayList<ChartsResult> resLst = BloombergManager.getInstance().getForceChartData(ticker, range);
                    if (resLst == null || resLst.size() == 0) {                        
                    }
                    else 
                        rslt = resLst.get(0);
                }                
                if (rslt != null){
                    final ChartsResult resGraph = rslt;
                    if (resGraph != null) {               
                        context.runOnUiThread(new Runnable() {
                            public void run() {                                
                                if (spkId == 0) {                                                                                         
                                    chart_sparkline_table_chartview0.setExtraIntradayInfo(
                                        resGraph.exchOpen, resGraph.exchClose);
                                    doSmallChart(chart_sparkline_table_chartview0, resGraph.chartData, false);
                                }                                
                                else if (spkId == 1) {
                                    doSmallChart(chart_sparkline_table_chartview1, resGraph.chartData, false);
                                }                                    
                                else if (spkId == 2) {
                                    doSmallChart(chart_sparkline_table_chartview2, resGraph.chartData, false);
                                }  
                                else if (spkId == 3) {
                                    doSmallChart(chart_sparkline_table_chartview3, resGraph.chartData, false);
                                }
                                else if (spkId == 4) {
                                    doSmallChart(chart_sparkline_table_chartview4, resGraph.chartData, false);
                                }                                
                            }
                        });                             
                    }
                    else 
                        Log.e("chrtPane", "No charting data available.");
                    }
            }//end of run
        };//end of thread
        
        thread.start();    
    }

    /**
     * Applies the fixed sparkline settings to a chart view: no volume, no tracking or crosshair,
     * shading and scale on. It then sets the view's points and repaints it. It touches views
     * directly, and is only called from UI-thread runnables.
     */
    public final void doSmallChart(ChartView chart, ArrayList<ChartDataPoint> dataList, 
            boolean showVolume) {
        
        chart.isTablet = true;
        chart.barVolume = false;
        chart.isSmallChart = true;
        chart.isSparklineChart = false;
        chart.isTracking = false;
        chart.allowTracking = false;
        chart.drawScaleXP = true;
        chart.drawScaleXS = false;
        chart.drawDotline = true;
        chart.showVolume = false;
        chart.showScale = true;
        chart.drawShade = true;
        chart.showCrosshair = false;
        chart.enableNoDataHint(true);

        Log.i("set data point:","Sparkline");
        chart.setDataPoints(dataList, false);
        chart.invalidate();
    }
    
    /**
     * Cuts the 1-month, 6-month and 1-year series out of the longest range that had data, and
     * caches all four long ranges under Tag_1 to Tag_4, replacing earlier entries. Cutoffs are
     * measured back from the date of the last point, not from now, and a point is kept only when
     * it is strictly later than the cutoff. Ranges as long as or longer than the fetched one
     * receive the full input list. For example, with timeRange 2 only the 1-month series is
     * filtered, and the 6-month, 1-year and 5-year entries all hold the same list.
     */
    private void createChartResultsFromLongRangResult(ChartsResult resIn, int timeRange){
        
        if (resIn == null || resIn.chartData == null || resIn.chartData.size()==0)           
            return ;
       
        // one month before the last ChartDataPoint.date
        Calendar calOneMonth = Calendar.getInstance();
        Date date =resIn.chartData.get(resIn.chartData.size()-1).date;
        calOneMonth.setTime(date);
        // Calendar.add clamps the day to the target month's length, so a last point on the 31st
        // gives a cutoff on the last day of a shorter month.
        calOneMonth.add(Calendar.MONTH, -1);
        
        // six month before the last ChartDataPoint.date
        Calendar calSixMonth = Calendar.getInstance();
        calSixMonth.setTime(date);
        calSixMonth.add(Calendar.MONTH, -6);
        
        // 1 year before the last ChartDataPoint.date
        Calendar cal1Y = Calendar.getInstance();
        cal1Y.setTime(date);
        cal1Y.add(Calendar.YEAR, -1);
        // The 1-year cutoff is converted to milliseconds once here; the month cutoffs are
        // converted inside the loops and give the same value on every pass.
        long cal1YTime = cal1Y.getTime().getTime();
        
        ArrayList<ChartDataPoint> resOneMonth = new ArrayList<ChartDataPoint>();
        ArrayList<ChartDataPoint> resSixMonth = new ArrayList<ChartDataPoint>();
        ArrayList<ChartDataPoint> resOneYear = new ArrayList<ChartDataPoint>();
	    ArrayList<ChartDataPoint> resFiveYear = new ArrayList<ChartDataPoint>();
	    	  
	    // timeRange 1 means only the 1-month fetch had data, so all four entries share that one
	    // list.
	    if (timeRange == 1) {
            resOneMonth = resIn.chartData;
            resSixMonth = resIn.chartData;
            resOneYear = resIn.chartData;
            resFiveYear = resIn.chartData;
        }
	    else if (timeRange == 2) {         
            for (ChartDataPoint point : resIn.chartData){
                long oneMonthTime = calOneMonth.getTime().getTime();
                if (oneMonthTime<point.date.getTime())
                    resOneMonth.add(point);
            }
            resSixMonth = resIn.chartData;
            resOneYear = resIn.chartData;
            resFiveYear = resIn.chartData;
        }
	    
        else if (timeRange == 3) {         
            for (ChartDataPoint point : resIn.chartData){
                long oneMonthTime = calOneMonth.getTime().getTime();
                if ( oneMonthTime<point.date.getTime() )
                    resOneMonth.add(point);
                
                long sixMonthTime = calSixMonth.getTime().getTime();
                if ( sixMonthTime<point.date.getTime() )
                    resSixMonth.add(point);
            }
            resOneYear = resIn.chartData;
            resFiveYear = resIn.chartData;
        }
        
        else if(timeRange == 4) { 
            for (ChartDataPoint point : resIn.chartData) {
               long oneMonthTime = calOneMonth.getTime().getTime();
               if (oneMonthTime<point.date.getTime())
                   resOneMonth.add(point);
                
               long sixMonthTime = calSixMonth.getTime().getTime();
               if ( sixMonthTime<point.date.getTime() )
                   resSixMonth.add(point);
                
               if ( cal1YTime<point.date.getTime() ) 
                   resOneYear.add(point);
            }
            resFiveYear = resIn.chartData;
        }
        
        // Each derived result copies only the input's date; its other fields, such as exchOpen and
        // exchClose, keep whatever the no-argument constructor gives them.
        ChartsResult oneMonth = new ChartsResult();
        oneMonth.date = resIn.date;
        oneMonth.chartData = resOneMonth;
        String key = Tag + "_" + 1;
        res.put(key, oneMonth);
        
        ChartsResult sixMonth = new ChartsResult();
        sixMonth.date = resIn.date;
        sixMonth.chartData = resSixMonth;
        key = Tag + "_" + 2;
        res.put(key, sixMonth);
        
        ChartsResult oneYr = new ChartsResult();
        oneYr.date = resIn.date;
        oneYr.chartData =resOneYear;
        key = Tag + "_" + 3;
        res.put(key, oneYr);
        
        ChartsResult fiveYr = new ChartsResult();
        fiveYr.date = resIn.date;
        fiveYr.chartData = resFiveYear;
        key = Tag + "_" + 4;
        res.put(key, fiveYr);
    }

    //
    // PaneInterface
    //
    
    public void updateData() {
    }

    /**
     * Routes to setData, so the same-tag check, the metrics report and the background load all
     * apply.
     */
    public void setSecurity(String sec, String name) {
        setData(sec);
    }

    /**
     * Clears the chart views only; cached series stay in res.
     */
    public void clear() {
        clearData();
    }

    /**
     * Stores the listener that is notified around downloads; passing null stops the notifications.
     */
    public void setPaneListener(PaneListener l) {
        listener = l;
    }

    //
    // Misc
    //

    private void showAnotherChart(int distance) {
        // Moves the selection by distance and wraps at the ends. From 4, a left swipe (+1) gives
        // 5, which wraps to 0; from 0, a right swipe (-1) gives -1, which wraps to 4. Each wrap
        // sets a fixed end value, which matches the one-step distances the swipe listener passes.
        int id = big_chart_id + distance;

        if (id < 0) {
            id = NUMBER_OF_SMALL_CHARTS - 1;
        } else if (id >= NUMBER_OF_SMALL_CHARTS) {
            id = 0;
        }

        if (id == 0) {
            SecurityDetailMetrics.reportChartViewParam("1 Day");
        } else if (id == 1) {
            SecurityDetailMetrics.reportChartViewParam("1 Month");
        } else if (id == 2) {
            SecurityDetailMetrics.reportChartViewParam("6 Months");
        } else if (id == 3) {
            SecurityDetailMetrics.reportChartViewParam("1 Year");
        } else if (id == 4) {
            SecurityDetailMetrics.reportChartViewParam("5 Years");
        }

        // big_chart_id is set before the redraw calls because setFlipIndicator and
        // drawBigChartLegend read it.
        big_chart_id = id;
        drawBigChart(big_chart_id, Tag);
        setSmallChartsLegendColor(big_chart_id);
        setFlipIndicator(big_chart_id);
        drawBigChartLegend();
    }
    
    /**
     * Compares the stored orientation with the current one from BloombergHelper; it is true after
     * a rotation that has not yet been handled.
     */
    private boolean hasOrientationChanged() {
        return curOrientation != BloombergHelper.getInstance().getScreenOrientation();
    }

    /**
     * Records the new orientation and rebuilds the chart sub-layout. The new big chart view has no
     * touch listener, so the swipe listener is attached again. Callers redraw afterwards if
     * needed, as onResize does through showData.
     */
    private void changeOrientation(final int newOrientation) {
        curOrientation = newOrientation;

        chart_panel_layout(curOrientation);
        
        // register gesture listener
        chart_big_chartview.setOnTouchListener(gestureListener);
    }

    /**
     * Passes null to the listener callbacks; with no listener set, downloads run without
     * notifications. It runs on whichever thread performs the download.
     */
    private void notifyDownloadDataStart() {
        if (listener != null) {
            listener.onPaneStartLoadingData(null);
        }
    }

    private void notifyDownloadDataEnd() {
        if (listener != null) {
            listener.onPaneLoadDataEnd(null);
        }
    }
}
