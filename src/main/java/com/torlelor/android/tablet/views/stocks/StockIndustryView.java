/*
 * Shows how a security's industry breaks down, as a pie chart and a sortable table with three
 * drill-down levels, and opens a stock's details from the deepest level. setSecurity or setData
 * records the security in Tag and stamps secTS; showData compares secTS with dataTS and calls
 * initialize, which downloads the industry movers on a background thread and builds level 1 back
 * on the UI thread. Tapping a row or slice saves the current rows and chart, builds the next level
 * and flips the table; back rows and the centre slice restore the saved level. A change of
 * orientation re-inflates every panel, and a flag makes the next showData reload even when the
 * data is fresh.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.CustomTextView;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.common.PieChartElement;
import com.torlelor.android.tablet.common.PieChartView;
import com.torlelor.android.tablet.common.TableHeader;
import com.torlelor.android.tablet.common.TableHeaderItem;
import com.torlelor.android.tablet.common.TableRow;
import com.torlelor.android.tablet.entities.DetailsResult;
import com.torlelor.android.tablet.entities.IndustryItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class handles Industry view on stock details and portrait mode
 */
public class StockIndustryView extends BloombergView implements PaneInterface2 {

    /**
     * Tag for every log line written under this class's name.
     */
    private static final String me = "StockIndustryView";
    
    /**
     * Level numbers used as the case labels of setTableAndChart; level 1 reads the downloaded map,
     * levels 2 and 3 read the subItems of the tapped item.
     */
    private final int LEVEL1 = 0;
    private final int LEVEL2 = 1;
    private final int LEVEL3 = 2;
    
    /**
     * Security currently shown. initialize uses the text before its first ":" as the download key,
     * and the getData callback compares against it to drop replies for a security that is no
     * longer shown.
     */
    private String Tag;
    /**
     * Holds one page per level; level 1 resets it to child 0, and drill-down and back move it with
     * showNext and showPrevious.
     */
    private ViewFlipper flipperTable;
    private PieChartView pieChart;
    private TableHeader tableHeader;

    /**
     * Downloaded top-level items keyed by string, each carrying the next level in subItems. Null
     * means nothing has loaded yet, or the last download for this security failed.
     */
    private HashMap<String, IndustryItem> data;
    /**
     * Quote fields for the shown security: "px:PR005" and "px:PR052" feed the centre slice at
     * level 1, and "px:DS192" feeds the title in setData(String, HashMap).
     */
    private HashMap<String, String> stockDetails;
    /**
     * Chart slices saved when leaving level 1 or 2, so the matching back handler can put them back
     * without rebuilding them.
     */
    private ArrayList<PieChartElement> level1graph,level2graph;
    private PieChartElement level1mainGraph,level2mainGraph;
    /**
     * Copies of the header's row list saved on drill-down and restored by onBackLevel1 and
     * onBackLevel2.
     */
    private ArrayList<TableRow> level1rows;
    private ArrayList<TableRow> level2rows;
    
    /**
     * Created on the first level-3 tap and reused for later taps.
     */
    private StocksDetailsView stocksDetailsView;
    
    /**
     * Pager dots: dot 0 selects the chart page and dot 1 the table page; showChart swaps their
     * full and empty images.
     */
    private ImageView pagination_dot_0, pagination_dot_1;
    
    private Activity context;
    
    /**
     * Stays null until setPaneListener is called; both notify methods do nothing while it is null.
     */
    private PaneListener listener = null;
    
    private View dotsPanel;

    /**
     * Holder for the inflated industry layout; industrial_panel_layout empties it and fills it
     * again on every layout pass.
     */
    public LinearLayout panelContent;
    private RelativeLayout panelChart;
    private LinearLayout panelTable;
    private LinearLayout panelTableLevel1;
    private LinearLayout panelTableLevel2;
    private LinearLayout panelTableLevel3;

    /**
     * Loaded once in the constructor and attached to the flipper only for one flip at a time, and
     * only while the table page is showing.
     */
    private Animation slideLeftInTmp;
    private Animation slideLeftOutTmp;
    private Animation slideRightInTmp;
    private Animation slideRightOutTmp;
    
    private TextView mainTitle;
    private TextView data_not_available;
    
    /**
     * Guards secTS, dataTS, the orientation flag and the data map, so the freshness check in
     * showData never sees one timestamp updated without the other.
     */
    private Object dataLock = new Object(); 
    /**
     * secTS is stamped when a new security is chosen, and dataTS when a non-null download for that
     * same request is stored. showData treats secTS <= dataTS as fresh: choosing at 1000 and
     * storing at 1500 skips reloading, while a new choice at 2000 beats 1500 and reloads.
     * clearData resets dataTS to 0, so the next showData always reloads.
     */
    private long secTS = 0, dataTS = 0; //indicators of data validity

    /**
     * Which page was shown last: true for the chart. Survives reloads, so initialize can reopen
     * the same page, and it turns the table flip animations on or off.
     */
    private boolean isChart = true;
    
    /**
     * Constructs an instance of StockIndustryView, given a ViewFlipper.
     * 
     * @param parent The activity hosting the view.
     * @param flipper The ViewFlipper containing the view.
     */
    public StockIndustryView(Activity parent, ViewFlipper flipper) {
        // curOrientation is set below to the orientation whose container is inflated, so that
        // hasOrientationChanged detects later changes against it.
        super(parent, flipper);
        context = parent;
        
        if (BloombergHelper.getInstance().isPortraitMode()) {
            curOrientation = Configuration.ORIENTATION_PORTRAIT;
            container = (ViewGroup) context.getLayoutInflater().inflate(
                    R.layout.security_container_panel_tablet_p_10, null);
        } else {
            curOrientation = Configuration.ORIENTATION_LANDSCAPE;
            container = (ViewGroup) context.getLayoutInflater().inflate(
                    R.layout.security_container_panel_tablet_l_10, null);
        }
        // Must be found before industrial_panel_layout runs, because that method empties this view
        // and fills it.
        panelContent = (LinearLayout) container
                .findViewById(R.id.industryPanelContent);

        industrial_panel_layout(curOrientation);
        
        slideLeftInTmp = AnimationUtils.loadAnimation(parent, R.anim.slide_left_in);
        slideLeftOutTmp = AnimationUtils.loadAnimation(parent, R.anim.slide_left_out);
        slideRightInTmp = AnimationUtils.loadAnimation(parent, R.anim.slide_right_in);
        slideRightOutTmp = AnimationUtils.loadAnimation(parent, R.anim.slide_right_out);

        // Stores this object as the container's tag, so code that holds only the container view
        // can reach it.
        container.setTag(this);
    }
    
    /**
     * Inflates the industry layout into panelContent and looks up every child view again. Only a
     * big tablet in landscape gets the landscape layout with chart and table side by side; every
     * other case gets the portrait pager layout. The old views and the old TableHeader are
     * dropped, so the shown data has to be built again afterwards.
     */
    public void industrial_panel_layout(int orientation) {

        panelContent.removeAllViews();
        int layoutId;
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                || !BloombergHelper.getInstance().isBigTabletDevice()) {
            layoutId = R.layout.stocks_industry_tablet_p_10;
            Log.i("industry_panel_layout: chart layout: mode:", "portrait");
        } else {
            layoutId = R.layout.stocks_industry_tablet_l_10;
            Log.i("industry_panel_layout: chart layout: mode:", "landscape");
        }

        ViewGroup industryPanel = (ViewGroup) context.getLayoutInflater()
                .inflate(layoutId, null);
        panelContent.addView(industryPanel);

        mainTitle = (TextView) panelContent.findViewById(R.id.headerTitle);
        data_not_available = (TextView) panelContent
                .findViewById(R.id.data_not_available);

        panelChart = (RelativeLayout) panelContent.findViewById(R.id.panelChart);
        panelTable = (LinearLayout) panelContent.findViewById(R.id.panelTable);

        dotsPanel = panelContent.findViewById(R.id.dots);

        pieChart = (PieChartView) panelContent.findViewById(R.id.pieChart);
        // A tap on the chart's aggregated "others" slice switches to the table page, where every
        // item is listed.
        pieChart.setOnClickItemListnerForOthers(new PieChartElement.OnClickItemListner() {
            
            @Override
            public void onClick(PieChartElement el) {
                showChart(false);
                
            }
        });
        
        

        // Dot 0 opens the chart page and dot 1 the table page.
        pagination_dot_0 = (ImageView) container
                .findViewById(R.id.industrial_paginationdot0);
        pagination_dot_1 = (ImageView) container
                .findViewById(R.id.industrial_paginationdot1);

        // Each dot's tag records which image it starts with: dot 0 full, dot 1 empty.
        pagination_dot_0.setTag(Integer.valueOf(R.drawable.paginationdot_full));
        pagination_dot_1.setTag(Integer.valueOf(R.drawable.paginationdot_empty));

        pagination_dot_0.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(me, "pagination image 0 is clicked");
                showChart(true);
            }
        });

        pagination_dot_1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(me, "pagination image 1 is clicked");
                showChart(false);
            }
        });

        // content containers
        panelTableLevel1 = (LinearLayout) container.findViewById(R.id.panelTableLevel1);
        panelTableLevel2 = (LinearLayout) container.findViewById(R.id.panelTableLevel2);
        panelTableLevel3 = (LinearLayout) container.findViewById(R.id.panelTableLevel3);

        flipperTable = (ViewFlipper) container.findViewById(R.id.flipperPanel);

        // A fresh header for the new views. The column text and sort image views found below are
        // attached to it before any rows are drawn.
        tableHeader = new TableHeader(context);


        // initialize table Header
        tableHeader.setCol1Text((TextView) container.findViewById(R.id.tableHeader_col1));
        tableHeader.setCol2Text((TextView) container.findViewById(R.id.tableHeader_col2));
        tableHeader.setCol3Text((TextView) container.findViewById(R.id.tableHeader_col3));

        tableHeader.setCol1Img((ImageView) container.findViewById(R.id.tableHeader_image_col1));
        tableHeader.setCol2Img((ImageView) container.findViewById(R.id.tableHeader_image_col2));
        tableHeader.setCol3Img((ImageView) container.findViewById(R.id.tableHeader_image_col3));
    }// End of industrial_panel_layout

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivated(int fromWhere) {
    	
    	// Re-inflates for the current orientation before activating; changeOrientation sets
    	// orientationJustChanged, so the next showData rebuilds the panels instead of skipping
    	// them as fresh.
    	if (hasOrientationChanged()){
	    	int newOrientation = BloombergHelper.getInstance().getScreenOrientation();
			Log.i(me, "onActivated() orientation chngd form "+curOrientation+ " to "+newOrientation);
			changeOrientation(newOrientation);
    	}
        
    	super.onActivated(fromWhere);
    	// On a display exactly 240 by 320 pixels the bottom menu is hidden while this view is
    	// active; back shows it again.
    	if (BloombergHelper.getInstance().getDisplay().widthPixels == 240
                && BloombergHelper.getInstance().getDisplay().heightPixels == 320)
            BloombergHelper.getInstance().showBottomMenu(false);
        //Metrics: log view
    	SecurityDetailMetrics.reportOrientation("IndustrialView");
        
    }
    
	/**
	 * Does nothing while the orientation is unchanged. Otherwise it re-inflates and calls
	 * showData, which gets past the freshness check because changeOrientation has just set
	 * orientationJustChanged.
	 */
	@Override
    public void onResize() {
		
		//avoid unnecessary refresh in onResize() if same orientation:
    	if (!hasOrientationChanged()){ 
    		Log.i(me, "onResize() do nothing. Orientation doesn't change");
    		return; 
    	}
    	
    	int newOrientation = BloombergHelper.getInstance().getScreenOrientation();
		Log.i(me, "onResize() called: "+ curOrientation);
		changeOrientation(newOrientation);
		showData();
		
		//Metrics: log view
    	SecurityDetailMetrics.reportOrientation("IndustrialView");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void back() {
        // Shows the bottom menu again on a 240 by 320 display, undoing what onActivated hid.
        super.back();
        if (BloombergHelper.getInstance().getDisplay().widthPixels == 240
                && BloombergHelper.getInstance().getDisplay().heightPixels == 320)
            BloombergHelper.getInstance().showBottomMenu(true);
    }

    /**
     * A swipe in either direction toggles between chart and table.
     */
    @Override
    public void onLeftSwipe(MotionCoordinates coordinates) {
        
        Log.i(me, "LEFT swipe detected");
        onSwipe(coordinates);
    }

    @Override
    public void onRightSwipe(MotionCoordinates coordinates) {
        Log.i(me, "RIGHT swipe detected");
        onSwipe(coordinates);
    }
    
    /**
     * Ignores swipes outside this view, swipes while the prompt text is showing, and swipes on a
     * big tablet outside portrait, where chart and table are shown together. Otherwise it flips to
     * whichever page is hidden.
     */
    private void onSwipe(MotionCoordinates coordinates){

        if (!inside(coordinates)) return;
        if (data_not_available.getVisibility() == View.VISIBLE) return;
        if ((BloombergHelper.getInstance().getScreenOrientation() != Configuration.ORIENTATION_PORTRAIT) && BloombergHelper.getInstance().isBigTabletDevice()) return;
        
        if (panelChart.getVisibility() == View.VISIBLE) {
            showChart(false);
        } else {
            showChart(true);
        }
    	
    }
    
    /** This function shows chart/table according to orientation */
    private void showChart(boolean show){
        
     
        isChart = show;
        //set this when text need not be shown along with graph/tabel
        //and set this when data arrives or text appears
        data_not_available.setVisibility(View.GONE);
        
        if (BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT
                || !BloombergHelper.getInstance().isBigTabletDevice()) {

            // Portrait, or any device that is not a big tablet: the dots are shown and exactly one
            // of the two panels is visible.
            if (dotsPanel != null)
                dotsPanel.setVisibility(View.VISIBLE);

            if (show) {
                pagination_dot_0.setImageResource(R.drawable.paginationdot_full);
                pagination_dot_1.setImageResource(R.drawable.paginationdot_empty);

                panelChart.setVisibility(View.VISIBLE);
                panelTable.setVisibility(View.GONE);
                
                SecurityDetailMetrics.reportIndustrialView("PieChartView");

            } else {
                pagination_dot_0.setImageResource(R.drawable.paginationdot_empty);
                pagination_dot_1.setImageResource(R.drawable.paginationdot_full);

                panelChart.setVisibility(View.GONE);
                panelTable.setVisibility(View.VISIBLE);
                
                SecurityDetailMetrics.reportIndustrialView("TableView");
            }
        } else if (BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            // Big tablet in landscape: both panels are shown and the dots hidden, whatever show
            // is.
            if (dotsPanel != null)
                dotsPanel.setVisibility(View.GONE);
            
            panelChart.setVisibility(View.VISIBLE);
            panelTable.setVisibility(View.VISIBLE);
        }
        
        
    }
    
    /**
     * Shows the prompt when no movers exist for Tag. Returns early when the data is still fresh
     * and the orientation has not changed. Otherwise it hides every panel and starts a download;
     * initialize shows the panels again once the result arrives.
     */
    @Override
    protected void showData(){
    	
      Log.i(me, "showData position 0");
      Log.i(me, Tag != null ? Tag : "null");
      
      if (!BloombergHelper.isMoversAvailable(Tag)) {
          showPrompt(context.getResources().getString(R.string.noDataString));
          return;
      }
      
      synchronized (dataLock) {
    	  // The flag is read and reset under the lock, so an orientation change forces exactly one
    	  // reload.
    	  if (!orientationJustChanged && secTS <= dataTS) {
    		  Log.i(me, "showData() abort. Data is still fresh. secTS="+secTS+", dataTS="+dataTS);
    		  return;
    	  }
    	  orientationJustChanged = false;
      }// sync
      
      // Panels stay hidden until the download finishes, so the old level is not shown for the new
      // security.
      clearDisplay();
      initialize(); //get data
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSecurity(String security, String title) {
        setData(security);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setSecurity(String security, String title,
            HashMap<String, String> data) {
        Log.i(me, "setSecurity() sec="+security+", name="+title+", dataSz=" + data.size());
        // Stored before setData, so level 1 can use these details for its centre slice; the
        // getData reply for the same security replaces them.
        stockDetails = data;
        setData(security);
        
    }

    /**
     * Picking the security already shown returns at once, leaving secTS alone, so showData still
     * finds its data fresh and nothing is downloaded again. A new security is stamped under the
     * lock, which makes the loaded data stale. Only the quote details are fetched here; the
     * industry data loads later, when showData calls initialize.
     */
    public void setData(String sec){
        if (Tag != null && Tag.equals(sec))
            return;
        synchronized (dataLock) {
        	Tag = sec;
        	secTS = Calendar.getInstance().getTimeInMillis();
		}
        SecurityDetailMetrics.reportSecurity("IndustrialSecurity", sec);
        getData(); //download data
    }

    /**
     * Shows the "no data" prompt when the map is null or empty, and otherwise hides the prompt.
     * Any exception is logged and not thrown on.
     */
    public void handleNoData(){
        try {
            Log.i(me, "handleNoData, called once");
            if (data == null || data.size() == 0) {
                showPrompt(context.getResources().getString(R.string.no_data));
            } else {
                data_not_available.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(me, "handleNoData, " + ex.toString());
        }
    }

    /**
     * Fetches the quote details for Tag on a new thread. The security is captured before the
     * thread starts, so the reply can be checked against Tag, which may change by then. The end
     * notice is sent from the background thread.
     */
    public void getData(){
    	notifyDownloadDataStart();
    	final String sec = Tag;
        Thread thread = new Thread() {
            public void run() {
            	final DetailsResult res = BloombergManager.getInstance()
                        .getForceStockDetails(sec);
            	notifyDownloadDataEnd();
            	// A null result, or one for a security that has since changed, leaves stockDetails
            	// unchanged.
            	if (res != null)
            		context.runOnUiThread(new Runnable() {
            			public void run() {
            				if (sec != null && sec.equals(Tag))
            					stockDetails = res.stocksData;
            			}
            		});
            }
        };
        thread.start();
    }

    /**
     * Sets the title, Tag and details directly without stamping secTS or starting any download, so
     * the freshness check in showData is not affected.
     */
    public void setData(String sec, HashMap<String, String> data){
    	mainTitle.setText(data.get("px:DS192"));
        Tag = sec;
        stockDetails = data;
    }
    


    @Override
    public void updateData() {
        showData();
    }

    @Override
    public void clear() {
    	clearData();
    }

    @Override
    public void setPaneListener(PaneListener l) {
    	listener = l;
    	
    }
    
    /**
     * Empties all three table levels and the chart, and drops the quote details and the industry
     * data. dataTS = 0 makes the next showData reload even if Tag is unchanged. showPrompt(null)
     * shows an empty prompt and hides the panels.
     */
    @Override
    protected void clearData(){
    	panelTableLevel1.removeAllViews();
        panelTableLevel2.removeAllViews();
        panelTableLevel3.removeAllViews();
    	pieChart.setData(null);
    	pieChart.setMainItem(null);
    	pieChart.invalidate();
    	if (stockDetails != null) stockDetails = null;
    	data = null;
    	dataTS = 0;
    	showPrompt(null);
    }

    /**
     * Copies the items into a new list and sorts it by PR005, highest first: 3.2, -1.0, 7.5 become
     * 7.5, 3.2, -1.0. The collection passed in is not reordered.
     */
    public ArrayList<IndustryItem> prepareTableData(
            Collection<IndustryItem> collection) {
        ArrayList<IndustryItem> res = new ArrayList<IndustryItem>();
        Iterator<IndustryItem> iterator = collection.iterator();
        while (iterator.hasNext()) {
            IndustryItem item = iterator.next();
            res.add(item);
        }
        Collections.sort(res, LAST_COMPARATOR);
        return res;
    }
    
    // sorts by last value, highest first
    private static final Comparator<IndustryItem> LAST_COMPARATOR = new Comparator<IndustryItem>() {
        @Override
        public int compare(IndustryItem object1, IndustryItem object2) {
            return Double.compare(object2.PR005, object1.PR005);
        }
    };

    /**
     * Builds the level 1 and level 2 header: category, last, and a third column holding both
     * percent change and change. The prefix keeps each level's header settings apart.
     */
    private void setTableHeaderLevel1AndLevel2(String orderType){
    	tableHeader.clear();
    	tableHeader.col1values.clear();
		tableHeader.col2values.clear();
		tableHeader.col3values.clear();
    	tableHeader.setSettingsPrefix(orderType);
		tableHeader.col1values.add(new TableHeaderItem((String)context.getResources().getText(R.string.category)));
      	tableHeader.col2values.add(new TableHeaderItem((String)context.getResources().getText(R.string.last),5));
      	tableHeader.col3values.add(new TableHeaderItem((String)context.getResources().getText(R.string.procent_chg_index_mvrs),2));
      	tableHeader.col3values.add(new TableHeaderItem((String)context.getResources().getText(R.string.chg),3));
    }
    
    /**
     * Level 3 header: name and ticker share the first column, with the same last and change
     * columns as the upper levels.
     */
    private void setTableHeaderLevel3(){
    	tableHeader.clear();
    	tableHeader.col1values.clear();
		tableHeader.col2values.clear();
		tableHeader.col3values.clear();
    	tableHeader.setSettingsPrefix("industry_movers_level_3");
		tableHeader.col1values.add(new TableHeaderItem((String)context.getResources().getText(R.string.name)));
		tableHeader.col1values.add(new TableHeaderItem((String)context.getResources().getText(R.string.ticker)));
      	tableHeader.col2values.add(new TableHeaderItem((String)context.getResources().getText(R.string.last),5));
      	tableHeader.col3values.add(new TableHeaderItem((String)context.getResources().getText(R.string.procent_chg_index_mvrs),2));
      	tableHeader.col3values.add(new TableHeaderItem((String)context.getResources().getText(R.string.chg),3));
    }
    
    /**
     * Saves level 1's rows and slices before setTableAndChart replaces them. The row list is
     * cloned so that the saved copy is a separate ArrayList from the one the header goes on to
     * change. The tapped row's tag is the IndustryItem stored when the row was built; slice taps
     * pass that same row.
     */
    private void onClickedLevel1(View v){
    	level1rows = (ArrayList<TableRow>) tableHeader.rows.clone();
    	level1graph = pieChart.pieChartElements;
    	level1mainGraph = pieChart.mainPieChartElement;
    	
		 IndustryItem item = (IndustryItem)v.getTag();
		 setTableAndChart(LEVEL2, item);
		 SecurityDetailMetrics.reportIndustrialView("DrillDown-Level-1");
		 showNext();
    }

    /**
     * Same as onClickedLevel1, one level deeper: saves level 2 and shows the tapped item's
     * sub-items as level 3.
     */
    private void onClickedLevel2(View v){
    	level2rows = (ArrayList<TableRow>) tableHeader.rows.clone();
    	level2graph = pieChart.pieChartElements;
    	level2mainGraph = pieChart.mainPieChartElement;
    	
		 IndustryItem item = (IndustryItem)v.getTag();
		 setTableAndChart(LEVEL3, item);
		 SecurityDetailMetrics.reportIndustrialView("DrillDown-Level-2");
		 showNext();
    }
    
    /**
     * Rebuilds the level 1 header, puts back the saved rows and slices, and flips back one page.
     * The level 2 page is not emptied here; setTableAndChart clears it the next time it builds
     * level 2.
     */
    private void onBackLevel1(){
		tableHeader.clearAll();
		setTableHeaderLevel1AndLevel2("industry_movers_level_1");
		tableHeader.rows = level1rows;
		tableHeader.Draw();
		tableHeader.setEvents();
		pieChart.setData(level1graph);
		pieChart.setMainItem(level1mainGraph);
		SecurityDetailMetrics.reportIndustrialView("DrillUp-Level-1");
		showPrev();
		pieChart.invalidate();
    }
    
    /**
     * Back from level 3 to level 2, using the snapshot saved by onClickedLevel2.
     */
    private void onBackLevel2(){
		tableHeader.clearAll();
		setTableHeaderLevel1AndLevel2("industry_movers_level_2");
		tableHeader.rows = level2rows;
		tableHeader.Draw();
		tableHeader.setEvents();
		pieChart.setData(level2graph);
		pieChart.setMainItem(level2mainGraph);
		SecurityDetailMetrics.reportIndustrialView("DrillUp-Level-2");
		showPrev();
		pieChart.invalidate();
    }
    
    /**
     * Opens stock details for the tapped item's WBTKR and DS192 in the shared flipper. Level 3 is
     * the last level, so the table itself does not flip.
     */
    private void onClickedLevel3(View v){
    	IndustryItem item = (IndustryItem) v.getTag();
		if (stocksDetailsView == null) {
	    	stocksDetailsView = new StocksDetailsView(context, flipper, 0);
	    }
		stocksDetailsView.setSecurity(item.WBTKR, item.DS192, null);
		show(stocksDetailsView.getView());
		
		SecurityDetailMetrics.reportIndustrialView("DrillDown-Level-3");
		
		
    }
    
    /**
     * Only a big tablet in landscape gets the landscape row. Any other tablet, including a big
     * tablet in an undefined orientation, gets the portrait row, and non-tablets get the markets
     * row. It is called on every build, so rows follow the orientation current at that moment.
     */
    public int getIndustryTableRowLayoutId(){
    	int id;
    	if (BloombergHelper.getInstance().isTabletDevice()){
    		if (BloombergHelper.getInstance().isBigTabletDevice()){
    			if (BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT){
    				id = R.layout.stocks_industry_row_p_tablet_10;
    			}else 
    			if (BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE){
    				id = R.layout.stocks_industry_row_l_tablet_10;
    			}else{
    				id = R.layout.stocks_industry_row_p_tablet_10;
    			}
        		
        	}else{
        		id = R.layout.stocks_industry_row_p_tablet_10;
        	}
    	}else{ //not tablet
    		id = R.layout.markets_row;
    	}
    	
    		
    	return id;
    }
    
    /**
     * Builds one level's table rows and pie slices from the same sorted list, so rows and slices
     * share one order. A tap on a row and a tap on its slice both go to the same handler with the
     * row view. Level 1 reads the data map, which must be non-null, and ignores industryItem;
     * levels 2 and 3 read industryItem.subItems.
     */
    public void setTableAndChart(int level,IndustryItem industryItem) {
    	ArrayList<IndustryItem> items;
        switch (level) {

	        case LEVEL1:
	        	setTableHeaderLevel1AndLevel2("industry_movers_level_1");
	        	items = prepareTableData(data.values());
	        	Log.i("setTable", "LEVEL1");
	        	ArrayList<PieChartElement> list = new ArrayList<PieChartElement>();
	        	int row_layout_id = getIndustryTableRowLayoutId();
	        	for (final IndustryItem item : items) {
	        		Log.i(me, "item: " + item.DS199);
	        		// Inflated with no parent, so the row has no layout params until
	        		// adjustTableRowHeight gives it some.
	        		final View row = context.getLayoutInflater().inflate(row_layout_id,null);
	        		row.setTag(item);
	        		row.setFocusable(true);
	                row.setClickable(true);
	                
	                
	                adjustTableRowHeight(row);
	                TableRow tableRow = new TableRow();
	                tableRow.markets_col1 = (ImageView) row.findViewById(R.id.markets_col1);
	      	        tableRow.markets_col2 = (CustomTextView) row.findViewById(R.id.markets_col2);
	  		        tableRow.markets_col3 = (CustomTextView) row.findViewById(R.id.markets_col3);
	  		        tableRow.markets_col4 = (CustomTextView) row.findViewById(R.id.markets_col4);
	  		        tableRow.markets_col5 = (ImageView) row.findViewById(R.id.markets_col5);
	  		        
	                // Column 2 shows DS199; the last column holds PR052 then PR051, matching the
	                // two header entries of the third column.
	                tableRow.col2.add(item.DS199);
	                tableRow.col3.add(String.valueOf(item.PR005));
	                tableRow.col4.add(String.valueOf(item.PR052));
	                tableRow.col4.add(String.valueOf(item.PR051));
	                row.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	onClickedLevel1(v);
	                    }
	                });
	                tableHeader.addRow(tableRow);
	                panelTableLevel1.addView(row);
	                // Returns the flipper to the level 1 page. Being inside the loop, it only runs
	                // when there is at least one item.
	                flipperTable.setDisplayedChild(0);
	                
	                PieChartElement el = new PieChartElement(item.DS199, item.PR005, item.PR052);
	                el.setOnClickItemListner(new PieChartElement.OnClickItemListner() {
	                    
	                    @Override
	                    public void onClick(PieChartElement el) {
	                        onClickedLevel1(row);
	                    }
	                });   
	                list.add(el);
	                
				}
	        	pieChart.setData(list);
	        	try {
	        		// Centre slice for the shown security. If the details or either field is
	        		// missing or unparsable, the exception is logged and the previous centre slice
	        		// stays in place.
	        		pieChart.setMainItem(new PieChartElement(Tag, Double.parseDouble(stockDetails.get("px:PR005")), Double.parseDouble(stockDetails.get("px:PR052"))));
				} catch (NullPointerException | NumberFormatException e) {
					Log.e(me, "SetTableAndChart:parsing double eception");
				}
	        	pieChart.invalidate();
	        	
	        	tableHeader.Draw();
	            tableHeader.setEvents();

	        	panelTableLevel1.invalidate();
	            break;

	        case LEVEL2:
	        	Log.i("setTable", "LEVEL2 ");

	        	// Level 2 empties its page and the header rows first, so going down again never
	        	// stacks rows from an earlier visit.
	        	panelTableLevel2.removeAllViews();
	        	tableHeader.clearAll();
	        	setTableHeaderLevel1AndLevel2("industry_movers_level_2");
	        	 items = prepareTableData(industryItem.subItems.values());
	        	//add row back
	        	final View rowBack = context.getLayoutInflater().inflate(R.layout.markets__back_row,null);
	        	rowBack.findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackLevel1();
						
					}
				});
	    		panelTableLevel2.addView(rowBack);
	        	ArrayList<PieChartElement> list2 = new ArrayList<PieChartElement>();
	        	final int row_layout_id2 = getIndustryTableRowLayoutId();
	        	for (final IndustryItem item : items) {
	        		final View row2 = context.getLayoutInflater().inflate(row_layout_id2,null);
	        		row2.setTag(item);
	        		row2.setFocusable(true);
	                row2.setClickable(true);
	                adjustTableRowHeight(row2);
	                TableRow tableRow = new TableRow();
	                tableRow.markets_col1 = (ImageView) row2.findViewById(R.id.markets_col1);
	      	        tableRow.markets_col2 = (CustomTextView) row2.findViewById(R.id.markets_col2);
	  		        tableRow.markets_col3 = (CustomTextView) row2.findViewById(R.id.markets_col3);
	  		        tableRow.markets_col4 = (CustomTextView) row2.findViewById(R.id.markets_col4);
	  		        tableRow.markets_col5 = (ImageView) row2.findViewById(R.id.markets_col5);
	  		        
	                // Level 2 rows are labelled with DS202, not DS199 as at level 1.
	                tableRow.col2.add(item.DS202);
	                tableRow.col3.add(String.valueOf(item.PR005));
	                tableRow.col4.add(String.valueOf(item.PR052));
	                tableRow.col4.add(String.valueOf(item.PR051));
	                row2.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	onClickedLevel2(v);
	                    }
	                });
	                tableHeader.addRow(tableRow);
	                panelTableLevel2.addView(row2);
	                
	                PieChartElement el = new PieChartElement(item.DS202, item.PR005, item.PR052);
	                el.setOnClickItemListner(new PieChartElement.OnClickItemListner() {
	                    
	                    @Override
	                    public void onClick(PieChartElement el) {
	                        onClickedLevel2(row2);
	                    }
	                });   
	                list2.add(el);
	                
				}
	        	pieChart.setData(list2);
	        	// The centre slice shows the parent item; tapping it goes back to level 1, just as
	        	// the back row does.
	        	PieChartElement mainEl = new PieChartElement(industryItem.DS199, industryItem.PR005, industryItem.PR052);
	        	mainEl.setOnClickItemListner(new PieChartElement.OnClickItemListner() {
                    
                    @Override
                    public void onClick(PieChartElement el) {
                    	onBackLevel1();
                    }
                });
	        	pieChart.setMainItem(mainEl);
	        	pieChart.invalidate();
	        	
	        	tableHeader.Draw();
	            tableHeader.setEvents();
	        	panelTableLevel2.invalidate();
	            break;
	        	
	        case LEVEL3:
	        	
	        	panelTableLevel3.removeAllViews();
	        	tableHeader.clearAll();
	        	setTableHeaderLevel3();
	        	Log.i("setTable", "LEVEL3 ");
	        	items = prepareTableData(industryItem.subItems.values());
	        	//add row back
	        	final View rowBack2 = context.getLayoutInflater().inflate(R.layout.markets__back_row,null);
	        	rowBack2.findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackLevel2();
						
					}
				});
	    		panelTableLevel3.addView(rowBack2);
	    		
	        	ArrayList<PieChartElement> list3 = new ArrayList<PieChartElement>();
	        	final int row_layout_id3 = getIndustryTableRowLayoutId();
	        	for (final IndustryItem item : items) {

	        		final View row3 = context.getLayoutInflater().inflate(row_layout_id3,null);

	                row3.setTag(item);
	                row3.setFocusable(true);
	                row3.setClickable(true);
	                adjustTableRowHeight(row3);
	                TableRow tableRow2 = new TableRow();
	                tableRow2.markets_col1 = (ImageView) row3.findViewById(R.id.markets_col1);
	                tableRow2.markets_col2 = (CustomTextView) row3.findViewById(R.id.markets_col2);
	                tableRow2.markets_col3 = (CustomTextView) row3.findViewById(R.id.markets_col3);
	                tableRow2.markets_col4 = (CustomTextView) row3.findViewById(R.id.markets_col4);
	                tableRow2.markets_col5 = (ImageView) row3.findViewById(R.id.markets_col5);
	                
	                
	                // Level 3 rows show both DS192 and WBTKR in the first text column, matching
	                // the two entries of the level 3 header.
	                tableRow2.col2.add(item.DS192);
	                tableRow2.col2.add(item.WBTKR);
	                tableRow2.col3.add(String.valueOf(item.PR005));
	                tableRow2.col4.add(String.valueOf(item.PR052));
	                tableRow2.col4.add(String.valueOf(item.PR051));
	                
	                row3.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	onClickedLevel3(v);
	                    }
	                });
	                tableHeader.addRow(tableRow2);
	                panelTableLevel3.addView(row3);
	                
	                PieChartElement el = new PieChartElement(item.DS192, item.PR005, item.PR052);
	                el.setOnClickItemListner(new PieChartElement.OnClickItemListner() {
	                    
	                    @Override
	                    public void onClick(PieChartElement el) {
	                        onClickedLevel3(row3);
	                    }
	                });   
	                list3.add(el);
	                
				}
	        	pieChart.setData(list3);
	        	// The centre slice shows the level 2 parent under its DS202 label; tapping it
	        	// returns to level 2.
	        	PieChartElement mainEl2 = new PieChartElement(industryItem.DS202, industryItem.PR005, industryItem.PR052);
	        	mainEl2.setOnClickItemListner(new PieChartElement.OnClickItemListner() {
                    
                    @Override
                    public void onClick(PieChartElement el) {
                    	onBackLevel2();
                    }
                });
	        	pieChart.setMainItem(mainEl2);
	        	pieChart.invalidate();
	        	
	        	tableHeader.Draw();
	            tableHeader.setEvents();
	        	panelTableLevel3.invalidate();
	            break;
        }
        
       
        panelTable.invalidate();

    }
    
    /**
     * Scales a row's height by the DPI ratio. Rows inflated without a parent usually have no
     * params, so they get full width and 52 scaled units: a ratio of 1.5 gives 78. An explicit
     * height of 40 with a ratio of 1.5 becomes 60; the compound assignment truncates the product
     * to int.
     */
    private void adjustTableRowHeight(View row){
    	ViewGroup.LayoutParams lp = row.getLayoutParams();
    	
    	//if density is found in xml:
    	if (lp != null && lp.height > 0){ 
    		lp.height *= BloombergHelper.getInstance().getDPIScalingRatio();
    	}
    	else { //assume fill_parent width and 52 height
    		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(52 * BloombergHelper.getInstance().getDPIScalingRatio()));
    	}
    	
    	row.setLayoutParams(lp);
    }
    
	/**
	 * Removes the slide animations so that later flips, and setDisplayedChild, run unanimated
	 * unless showNext or showPrev sets them again.
	 */
	private void clearAnimations(){
		flipperTable.setInAnimation(null);
		flipperTable.setOutAnimation(null);
	}
    
    /**
     * Slides left only while the table page is visible; with the chart showing, the table flips
     * without animation.
     */
    private void showNext(){
    	
    		if (!isChart){
		    	flipperTable.setInAnimation(slideLeftInTmp);
		    	flipperTable.setOutAnimation(slideLeftOutTmp);
    		}
    	flipperTable.showNext();
    	clearAnimations();
    	
    }
    
    /**
     * The mirror of showNext, sliding right.
     */
    private void showPrev(){
    	
    		if (!isChart){
		    	flipperTable.setInAnimation(slideRightInTmp);
		    	flipperTable.setOutAnimation(slideRightOutTmp);
    		}
    	flipperTable.showPrevious();
    	clearAnimations();
    	
    }


   /**
    * Downloads the industry movers for the text before the first ":" of Tag, for example "ABC"
    * from "ABC:XY". A Tag without ":" makes substring throw, and a null Tag fails too; both are
    * caught and shown as a connection error. The request's secTS is captured so that a reply for a
    * security chosen before a newer one can be recognised.
    */
   public void initialize() {

        setStatusBar((String) context.getResources().getText(
                R.string.downloading));
        
        notifyDownloadDataStart();

        final String sec = Tag;
        final long reqTS = secTS;
        Thread thread = new Thread() {
            public void run() {
                try {
                    HashMap<String, IndustryItem> d = 
                    	BloombergManager.getInstance().
                        getIndustryMovers(sec.substring(0, sec.indexOf(":")));
                    // data and dataTS are replaced together so showData never sees a new timestamp
                    // with old data, or the reverse. A result for a security that has since
                    // changed is dropped, and a failed download stays stale, so showData retries.
                    final boolean stale;
                    synchronized (dataLock) {
                        stale = (reqTS != secTS);
                        if (!stale) {
                            data = d;
                            if (d != null)
                                dataTS = Calendar.getInstance().getTimeInMillis();
                        }
        			}
                    
                    // Runs on the UI thread because the views are built here; a stale reply
                    // changes nothing on screen.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            if (stale) return;
                            // A null map means the download failed and shows a connection error.
                            // An empty map shows only handleNoData's prompt.
                            if (StockIndustryView.this.data == null) {
                                StockIndustryView.this.setStatusBar((String) context
                                        .getResources()
                                        .getText(R.string.error_connection));
                                
                            } else {
                            	StockIndustryView.this.handleNoData();
                            	// An empty map stops after the prompt and the status time; no
                            	// level is built.
                            	if (StockIndustryView.this.data.size() == 0) {
                            		StockIndustryView.this.setStatusBar(new Date());
                            		return;
                            	}
                            	Log.i(me, "setTable");
                                // Level 1 is rebuilt from the fresh map, so the user always lands
                                // on the top level after a reload.
                                StockIndustryView.this.setTableAndChart(LEVEL1, null);
                                // Keeps the page the user was on: the table stays if it was
                                // last shown, otherwise the chart is shown.
                                if (!StockIndustryView.this.isChart) {
                                	StockIndustryView.this.showChart(false);
                                } else {
                                	StockIndustryView.this.showChart(true);
                                }
                                StockIndustryView.this.setStatusBar(new Date());
                            }
                        }
                    });
                } catch (Exception e) {
                	// Any failure while downloading or parsing is logged and shown as a
                	// connection error. The end notification below still runs.
                	Log.i("Error",BloombergHelper.fmtExcp(e)); 
                	context.runOnUiThread(new Runnable() {
                        public void run() {
                            StockIndustryView.this.setStatusBar((String) context
                                    .getResources()
                                    .getText(R.string.error_connection));
                        }
                    });
                }

                // runOnUiThread only posts the UI work, so listeners can hear the end of loading
                // before the table has been built.
                notifyDownloadDataEnd();
            }
        };
        thread.start();
    }
   
   /**
    * Orientation that the current panels were inflated for; 0 until the constructor sets it.
    */
   private int curOrientation = 0;
   /**
    * Set by changeOrientation and cleared by showData under dataLock; it forces one reload past
    * the freshness check.
    */
   private boolean orientationJustChanged = false;
   
   private boolean hasOrientationChanged(){
			return (curOrientation != BloombergHelper.getInstance().getScreenOrientation());
	}
		
	/**
	 * Re-inflating drops every panel and the header rows, so the flag is set to make the next
	 * showData build the data again.
	 */
	private void changeOrientation(int newOrientation){
	        curOrientation = newOrientation;	
	        industrial_panel_layout(curOrientation);	        
	        orientationJustChanged = true;			
	}
   
   /**
    * Shows the given text in place of the panels; null shows empty text. The dots, chart and table
    * are hidden too.
    */
   private void showPrompt(String msg){
	   if (data_not_available != null){
		   data_not_available.setText((msg == null) ? "" : msg);
		   data_not_available.setVisibility(View.VISIBLE);
	   }
	   hideNormalPanels();
   }
   
   /**
    * Hides both the prompt and the panels, leaving the area blank while a download runs.
    */
   private void clearDisplay(){	
	   if (data_not_available != null){
		   data_not_available.setVisibility(View.GONE);
	   }
	   hideNormalPanels();
   }
   
   /**
    * Null checks allow this to run before any layout has found these views.
    */
   private void hideNormalPanels(){ //all except Prompt
	   if (dotsPanel != null)
           dotsPanel.setVisibility(View.GONE);

	   if (panelChart != null)
		   panelChart.setVisibility(View.GONE);

	    if (panelTable != null)
           panelTable.setVisibility(View.GONE);
   }
   
   /**
    * Tells the listener a download has started; initialize and getData both call it, each paired
    * with one end notice.
    */
   private void notifyDownloadDataStart(){
	   if (listener != null)
           listener.onPaneStartLoadingData(null);
   }
   
   private void notifyDownloadDataEnd(){
	   if (listener != null)
           listener.onPaneLoadDataEnd(null);
   }
    
}
