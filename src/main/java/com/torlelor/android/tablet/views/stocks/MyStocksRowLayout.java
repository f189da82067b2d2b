/*
 * Draws one row of a stock-holdings list as a hand-positioned layout with three modes, detail,
 * list and landscape, each with its own measure and layout pass. Setup runs in a fixed order: the
 * static init() picks the device-size row used by the text-style table, initViewHolderCache()
 * caches the child views, and changeLayoutMode() then switches text appearances and visibilities
 * by applying only the table entries that differ from the current mode. updateData() fills the
 * cached views from a MyStockItem and a map of price strings, deriving value, value change and
 * P&L, and in detail and landscape modes hands the ticker to the chart view. onMeasure() forces
 * the row height given by the mode's row-layout class, and onLayout() dispatches to the per-mode
 * placement code, which reads the children's measured sizes.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.CustomRelativeLayout;
import com.torlelor.android.tablet.common.CustomTextView;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.HashMap;

public class MyStocksRowLayout extends CustomRelativeLayout {
	/**
	 * Log tag used by changeLayoutMode() when it rejects a mode.
	 */
	private static final String me = "myStksRowLyt";
	
	/**
	 * Text shown for any field whose value is missing or not a number, and for position or paid
	 * price when they are zero; the color-bar test also treats it as no value.
	 */
	private static final String NO_VAL = "-";

	/**
	 * Mode values double as the column index into FldsVisibility and the last index of
	 * TxtFldStyles, so they must stay 0, 1 and 2; changeLayoutMode() enforces that range.
	 */
	public static final int LAYOUT_MODE_DETAIL    = 0;
	public static final int LAYOUT_MODE_LIST      = 1;
	public static final int LAYOUT_MODE_LANDSCAPE = 2;
	
	/**
	 * Row indexes into FldsVisibility; each must match the position of its row in that table.
	 */
	private static final int VISIBLITY_IDX_TOP_PANEL        = 0;
	private static final int VISIBLITY_IDX_COLOR_BAR        = 1;
	private static final int VISIBLITY_IDX_PL_LABEL         = 2;
	private static final int VISIBLITY_IDX_VALUE_LABEL      = 3;
	private static final int VISIBLITY_IDX_VALUE_CHNAGE_LABEL=4;
	private static final int VISIBLITY_IDX_PL               = 5;
	private static final int VISIBLITY_IDX_VALUE            = 6;
	private static final int VISIBLITY_IDX_VAL_CHNG         = 7;
	private static final int VISIBLITY_IDX_SEP1             = 8;
	private static final int VISIBLITY_IDX_POS_LABEL        = 9;
	private static final int VISIBLITY_IDX_BOUGHT_LABEL     = 10;
	private static final int VISIBLITY_IDX_POSITION         = 11;
	private static final int VISIBLITY_IDX_BOUGHT_AT        = 12;
	private static final int VISIBLITY_IDX_SEP2             = 13;
	private static final int VISIBLITY_IDX_CHART            = 14;
	private static final int VISIBLITY_IDX_LINE             = 15;
	private static final int VISIBLITY_IDX_MARKETS_COL2     = 16;
	
	/**
	 * Visibility per field (row) and mode (column). Only the difference between two columns is
	 * ever applied, so the inflated views are expected to start in the state of the DETAIL column,
	 * the initial layoutMode. Example: going from DETAIL to LANDSCAPE hides TOP_PANEL and shows
	 * LINE, while PL is VISIBLE in both and is not touched.
	 */
	private static final int FldsVisibility[][] = {
		//		DETAIL               LIST                LANDSCAPE
		{ View.VISIBLE,         View.GONE,          View.GONE    } //TOP_PANEL
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //COLOR_BAR
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //PL_LABEL
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //VALUE_LABEL
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //VALUE_CHANGE_LABEL
	,	{ View.VISIBLE,         View.GONE,          View.VISIBLE } //PL
	,	{ View.VISIBLE,         View.GONE,          View.VISIBLE } //VALUE
	,	{ View.VISIBLE,         View.GONE,          View.VISIBLE } //VAL_CHNG
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //SEP1
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //POS_LABEL
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //BOUGHT_LABEL
	,	{ View.VISIBLE,         View.GONE,          View.VISIBLE } //POSITION
	,	{ View.VISIBLE,         View.GONE,          View.VISIBLE } //BOUGHT_AT
	,	{ View.VISIBLE,         View.GONE,          View.GONE    } //SEP2
	,	{ View.VISIBLE,         View.GONE,          View.VISIBLE } //CHART
	,	{ View.GONE   ,         View.VISIBLE,       View.VISIBLE } //LINE
	,	{ View.GONE   ,         View.VISIBLE,       View.GONE    } //MARKETS_COL2
    };

	/**
	 * First index into TxtFldStyles; the order must match the table's field blocks, 0 for ticker
	 * through 10 for bought at.
	 */
	private static final int STYLE_IDX_TICKER = 0;
	private static final int STYLE_IDX_LAST   = 1;
	private static final int STYLE_IDX_NET_CHNG=2;
	private static final int STYLE_IDX_PCT_CHNG=3;
	private static final int STYLE_IDX_TIME   = 4;
	private static final int STYLE_IDX_NAME   = 5;
	private static final int STYLE_IDX_PL     = 6;
	private static final int STYLE_IDX_VALUE  = 7;
	private static final int STYLE_IDX_VAL_CHNG=8;
	private static final int STYLE_IDX_POSITION=9;
	private static final int STYLE_IDX_BOUGHT_AT=10;
	
	/**
	 * Second index into TxtFldStyles, choosing the device-size row inside each field block.
	 */
	private static final int SIZE_IDX_BIG_TAB    = 0;
	private static final int SIZE_IDX_NORMAL_TAB = 1;
	private static final int SIZE_IDX_SMALL_TAB  = 2;
	/**
	 * Shared by every row. It stays -1, which is not a valid index, until init() runs, so init()
	 * must be called before any changeLayoutMode() that reaches the style table.
	 */
	private static int idxSizeInStyles = -1;
	
	/**
	 * Chooses the size row once from the device checks: big tablet first, then 5-inch tablet, and
	 * anything else gets the normal row. A device that passes both checks gets the big row because
	 * of this order.
	 */
	public static void init() {
		if ( BloombergHelper.getInstance().isBigTabletDevice() )
			idxSizeInStyles = SIZE_IDX_BIG_TAB;
		else if ( BloombergHelper.getInstance().is5InchTablet() )
			idxSizeInStyles = SIZE_IDX_SMALL_TAB;
		else
			idxSizeInStyles = SIZE_IDX_NORMAL_TAB;
	}
	
	// indexed as [field][size: BIG, NORMAL, SMALL (5")][mode: DETAIL, LIST, LANDSCAPE]
	private static final int TxtFldStyles[][][] = {
		// 0 - Ticker
		{	
			{R.style.T18_10,R.style.T18_10,R.style.T18_10}, 
			{R.style.T22_7, R.style.T22_7, R.style.T22_7 }, 
			{R.style.T22_5, R.style.T22_5, R.style.T22_5 } 
		}
		// 1 - Last
	,	{	
			{R.style.T19_10,R.style.T15_10,R.style.T15_10}, 
			{R.style.T20_7, R.style.T18_7, R.style.T18_7 }, 
			{R.style.T20_5, R.style.T18_5, R.style.T18_5 } 
		}
		// 2 - Net chng
	,	{	
			{R.style.T13_10,R.style.T16_10,R.style.T16_10}, 
			{R.style.T11_7, R.style.T17_7, R.style.T17_7 }, 
			{R.style.T11_5, R.style.T17_5, R.style.T17_5 } 
		}
		// 3 - Pcnt chng
	,	{	
			{R.style.T13_10,R.style.T05_10,R.style.T05_10}, 
			{R.style.T11_7, R.style.T04_7, R.style.T04_7 }, 
			{R.style.T11_5, R.style.T04_5, R.style.T04_5 } 
		}
		// 4 - Time
	,	{	
			{R.style.T11_10,R.style.T06_10,R.style.T06_10}, 
			{R.style.T10_7, R.style.T06_7, R.style.T06_7 }, 
			{R.style.T10_5, R.style.T06_5, R.style.T06_5 } 
		}
		// 5 - Name
	,	{	
			{R.style.T11_10,R.style.T06_10,R.style.T06_10}, 
			{R.style.T12_7, R.style.T06_7, R.style.T06_7 }, 
			{R.style.T12_5, R.style.T06_5, R.style.T06_5 } 
		}
		// 6 - P\L
	,	{	
			{R.style.T13_10,R.style.T13_10,R.style.T16_10}, 
			{R.style.T11_7, R.style.T11_7, R.style.T17_7 }, 
			{R.style.T11_5, R.style.T11_5, R.style.T17_5 } 
		}
		// 7 - Value
	,	{	
			{R.style.T13_10,R.style.T13_10,R.style.T15_10}, 
			{R.style.T11_7, R.style.T11_7, R.style.T18_7 }, 
			{R.style.T11_5, R.style.T11_5, R.style.T18_5 } 
		}
		// 8 - Value Change
	,	{	
			{R.style.T13_10,R.style.T13_10,R.style.T05_10}, 
			{R.style.T11_7, R.style.T11_7, R.style.T04_7 }, 
			{R.style.T11_5, R.style.T11_5, R.style.T04_5 } 
		}
		// 9 - Position
	,	{	
			{R.style.T11_10,R.style.T11_10,R.style.T15_10}, 
			{R.style.T10_7, R.style.T10_7, R.style.T18_7 }, 
			{R.style.T10_5, R.style.T10_5, R.style.T18_5 } 
		}
		// 10 - Bought At
	,	{	
			{R.style.T11_10,R.style.T11_10,R.style.T15_10}, 
			{R.style.T10_7, R.style.T10_7, R.style.T18_7 }, 
			{R.style.T10_5, R.style.T10_5, R.style.T18_5 } 
		}
	};

	/**
	 * Cache of child views found by id, filled by initViewHolderCache(). A field stays null when
	 * the inflated layout has no view with that id, which is why the measure, layout and update
	 * code checks each one before use.
	 */
	private class ViewHolder {
		public 	View 	top_panel 	   	= null;		//used in Detail layout only 
		public 	TextView 	ticker 		= null;
		public 	TextView 	last 		= null;
		public 	TextView 	netchng 	= null;
		public 	TextView 	pctchng 	= null;
		public 	TextView 	time 		= null;
		public 	TextView 	name 		= null;
		public 	View 	color_bar  	= null;	//not used in List, Landscape
		public 	View 	pl_label 	= null;	//not used in List, Landscape
		public 	View 	value_label	= null;	//not used in List, Landscape
		public 	View 	value_chng_label= null;//not used in List, Landscape
		public 	TextView 	pl 			= null;	
		public 	TextView 	value  		= null;	
		public 	TextView 	val_chng  	= null;	
		public 	View 		sep1    	= null;	//not used in List, Landscape
		public 	View 	pos_label 	= null;	//not used in List, Landscape
		public 	View 	bought_label= null;//not used in List, Landscape
		public 	TextView 	position   	= null;	
		public 	TextView 	bought_at	= null;	
		public 	View 		sep2    	= null;	//not used in List, Landscape
		public 	View 	arrow       = null;
		public 	ChartView chart     	= null;	
		public 	CustomTextView markets_col2 = null;		// List layout only: shows Value, Position, Bought At or P&L 
		public 	View 	line			= null;		// List and Landscape layouts only       
	}
	
	/**
	 * One holder per row instance; its fields are null until initViewHolderCache() runs.
	 */
	private ViewHolder vwHldr = new ViewHolder();
	
	/**
	 * Starts at DETAIL, so a first changeLayoutMode() to DETAIL returns early and applies nothing.
	 */
	private int layoutMode = LAYOUT_MODE_DETAIL;
	
	public MyStocksRowLayout(Context context, AttributeSet attrs) {
	      super(context, attrs);        
	}
	
	public MyStocksRowLayout(Context context) {
		super(context);
	}
	
	/**
	 * The height depends only on the mode and comes from the static height of the matching
	 * row-layout class; the trailing 0 is reached only by a value outside the three constants,
	 * which changeLayoutMode() never stores.
	 */
	public int getRowHeight() {
		return layoutMode == LAYOUT_MODE_DETAIL ? MyStocksDetailRowLayout.getRowHeight() : 
			   layoutMode == LAYOUT_MODE_LIST ? MyStocksListRowLayout.getRowHeight() :
			   layoutMode == LAYOUT_MODE_LANDSCAPE ? MyStocksLandscapeRowLayout.getRowHeight() : 0; 		
	}
	
	/**
	 * super.onMeasure() runs first so every child has a measured size, which the mode pass then
	 * reads and in places replaces. The row itself is then fixed to the full width from the spec
	 * and to getRowHeight().
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//force height, in case it was provided "wrap_content"
		int desiredHeight = this.getRowHeight();
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec); 
		this.setMeasuredDimension(parentWidth, desiredHeight);

		// Each mode pass remeasures only the chart and or the name; all other children keep the
		// sizes super.onMeasure() gave them.
		if ( layoutMode == LAYOUT_MODE_DETAIL )
			onMeasureDetailLayout(widthMeasureSpec, heightMeasureSpec);
		else if ( layoutMode == LAYOUT_MODE_LIST )
			onMeasureListLayout(widthMeasureSpec, heightMeasureSpec);
		else if ( layoutMode == LAYOUT_MODE_LANDSCAPE )
			onMeasureLandscapeLayout(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * super.onLayout() is not called, so child positions come only from the mode method chosen
	 * here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if ( layoutMode == LAYOUT_MODE_DETAIL )
			onLayoutDetailLayout(changed, l, t, r, b);
		else if ( layoutMode == LAYOUT_MODE_LIST )
			onLayoutListLayout(changed, l, t, r, b);
		else if ( layoutMode == LAYOUT_MODE_LANDSCAPE )
			onLayoutLandscapeLayout(changed, l, t, r, b);
	}
	
	// Rows may be reused by the scroller, so the item is attached again via setTag() on each update
	public void updateData(MyStockItem ms, HashMap<String, String> pxData, int colIdx) {
		// tkr is empty when ms is null; only the chart code below uses it.
		String tkr = ms != null ? ms.ticker() : "";
		
		setTag(ms);
		
		if ( vwHldr.ticker != null )
			vwHldr.ticker.setText(ms.ticker());

		if ( vwHldr.name != null )
			vwHldr.name.setText(ms.name());

		// Raw Double.toString() text. Outside LIST mode both fields are set again below with
		// NO_VAL for a zero, so only LIST mode keeps this text.
		if ( vwHldr.position != null )
			vwHldr.position.setText(Double.toString(ms.position()));
		if ( vwHldr.bought_at != null )
			vwHldr.bought_at.setText(Double.toString(ms.price()));

			// Each of these four strings is null when the map is null or lacks its key; the
			// display code below shows NO_VAL for null.
			String netChng = getPriceChange(pxData);
			String lastPx = getLastPrice(pxData);
			
			String pctChng = getPctChange(pxData);
			String uTime = getUTime(pxData);
			//color bar is used in Detail layout only
			if ( layoutMode == LAYOUT_MODE_DETAIL ) {
				// Red only for a real change that starts with a minus, such as "-0.25"; null,
				// empty, "-" and "0.25" all give green.
				if ( vwHldr.color_bar != null ) {
					//If missing value: leave it green.
					vwHldr.color_bar.setBackgroundResource( netChng != null && 
															netChng.length() > 0 && 
															!NO_VAL.equals(netChng) &&
															netChng.startsWith("-") 
															? R.color.red : R.color.green ); 
				}
			}
			if ( vwHldr.last != null )
				vwHldr.last.setText(lastPx != null ? lastPx : NO_VAL);
			if ( vwHldr.netchng != null )
				vwHldr.netchng.setText(netChng !=null ? netChng : NO_VAL);
			if ( vwHldr.pctchng != null )
				vwHldr.pctchng.setText(pctChng !=null ? pctChng : NO_VAL);
			if ( vwHldr.time != null )
				vwHldr.time.setText(uTime !=null ? uTime : NO_VAL);

			// A position or paid price of 0.0 counts as unset: every derived text that needs it
			// falls back to NO_VAL.
			double posVal = ms.position();
			double paidPx = ms.price();

			// Example: last "12.5" with position 100 gives "1250.0". A last price that cannot be
			// parsed gives NO_VAL.
			String val_txt = posVal != 0.0 && lastPx != null ? 
								valueOrNoVal(parseFloatNoThrow(lastPx) * posVal) : NO_VAL;
		
			// Example: net change "-0.5" with position 100 gives "-50.0".
			String val_chng_txt = posVal != 0.0 && netChng !=null ? 
						            valueOrNoVal(parseFloatNoThrow(netChng) * posVal) : NO_VAL;
		
			// P&L is (last - paid) * position; last "12.5", paid 10.0 and position 100 give
			// "250.0". A paid price of 0.0 gives NO_VAL rather than the full value.
			String pl_txt = posVal != 0.0 && paidPx != 0.0 && lastPx != null ? 
				  				valueOrNoVal((parseFloatNoThrow(lastPx) - paidPx) * posVal) : NO_VAL;
	//position and bought_at, don't depend on last price to be present.		
			String pos_txt = posVal == 0.0 ? NO_VAL : String.valueOf(posVal);
			// Example: a paid price of 10.0 shows "10.0", while 0.0 shows NO_VAL.
			String bght_at_txt = paidPx == 0.0 ? NO_VAL : String.valueOf(paidPx);
			// LIST mode has a single value column, markets_col2, whose content colIdx picks: 0
			// value, 1 position, 2 bought at, 3 P&L. Any other colIdx leaves that column's text
			// and type unchanged.
			if ( layoutMode == LAYOUT_MODE_LIST ) {
				if ( vwHldr.markets_col2 != null ) {
					if ( colIdx == 0 ) {
						// The view type is set before the text; type 17 is used only for P&L, type
						// 18 for the other three columns.
						adjustCustomTextViewType(vwHldr.markets_col2, 18);
						vwHldr.markets_col2.setText(val_txt);
					}
					else if ( colIdx == 1 ) {
						adjustCustomTextViewType(vwHldr.markets_col2, 18);
						vwHldr.markets_col2.setText(pos_txt);
					}
					else if ( colIdx == 2 ) {
						adjustCustomTextViewType(vwHldr.markets_col2, 18);
						vwHldr.markets_col2.setText(bght_at_txt);
					}
					else if ( colIdx == 3 ) {
						adjustCustomTextViewType(vwHldr.markets_col2, 17);
						vwHldr.markets_col2.setText(pl_txt);
					}
				}
			}
			else {									
				// DETAIL and LANDSCAPE show all five derived fields at once, each in its own view.
				if ( vwHldr.pl != null )
					vwHldr.pl.setText(pl_txt);
				if ( vwHldr.value != null )
					vwHldr.value.setText(val_txt);
				if ( vwHldr.val_chng != null ) 
					vwHldr.val_chng.setText(val_chng_txt);
	
				if ( vwHldr.position != null )
					vwHldr.position.setText(pos_txt);
				if ( vwHldr.bought_at != null )
					vwHldr.bought_at.setText(bght_at_txt);
				//chart is used in Detail, Landscape modes only
				if ( vwHldr.chart != null ) {
					// The chart is given the ticker, then the download manager's status for it: a
					// nonzero status marks the chart as already drawn, and the same status is
					// passed on to getSparklineChart2().
					vwHldr.chart.setTicker(tkr);
					int paint_action = SparklineChartDownloadManager.getInstance().getSparklineChartStatus(tkr);
					vwHldr.chart.setChartHasBeenDrawn(paint_action != 0);
					vwHldr.chart.getSparklineChart2(tkr, paint_action);
				}
			}
		
	}

	/**
	 * Any failure, including a null string, yields NaN, so the caller can tell a bad value from a
	 * real "0".
	 */
	private float parseFloatNoThrow(String val) {
		// NaN then carries through the callers' arithmetic, e.g. NaN * 100 is NaN, which
		// valueOrNoVal() turns into NO_VAL.
		float res = Float.NaN;
		try {
			res = Float.parseFloat(val);
		}
		catch (Exception e) {	//just to prevent crash
		}
		return res;
	}

	/**
	 * Only NaN is mapped; every other double, including 0.0, is printed by String.valueOf(), e.g.
	 * 1250.0 gives "1250.0".
	 */
	private String valueOrNoVal(double v) {
		return Double.isNaN(v) ? NO_VAL : String.valueOf(v);
	}
	
	private void adjustCustomTextViewType(CustomTextView v, int typeDesired) {
		//set the type only when it differs, to avoid applying it again
		if ( v.type != typeDesired )
			v.setType(typeDesired);
	}
	
	/**
	 * Each getter reads one fixed key from the price map and returns null when the map is null or
	 * has no entry for it; updateData() relies on that null to show NO_VAL.
	 */
	private String getLastPrice(HashMap<String, String> pxData) {
		return pxData != null ? pxData.get("px:PR005" ) : null;
	}
	private String getPriceChange(HashMap<String, String> pxData) {
		return pxData != null ? pxData.get("px:PR051" ) : null;
	}
	private String getPctChange(HashMap<String, String> pxData) {
		return pxData != null ? pxData.get("px:PR052" ) : null;
	}
	private String getUTime(HashMap<String, String> pxData) {
		return pxData != null ? pxData.get("px:UTIME" ) : null;
	}
	

	/**
	 * 
	 * @param fld - variable width  
	 * @param maxWidth - fld width limited up to this
	 * @param coOwner - maxWidth is reduced by coOwner width as well; set null to ignore
	 * @param layoutGap - gap for coOwner layout
	 */
	protected void measureVariableWidthField(View fld, int maxWidth, View coOwner, int layoutGap) {
		// A null field is ignored. The co-owner's width plus the gap comes off the limit only when
		// the co-owner has a positive measured width, so a co-owner with no measured width does
		// not shrink the limit.
		if ( fld != null ) {						
			if ( coOwner != null ) {
				int wCoOwner = coOwner.getMeasuredWidth();
				if ( wCoOwner > 0 ) {
					maxWidth -= wCoOwner + layoutGap;
				}
			}
			int wFld = fld.getMeasuredWidth();  
			// The field only shrinks: one already within the limit keeps its measured size.
			// Example: limit 390, co-owner 60 wide and gap 10 leave 320; a name measured at 350 is
			// measured again with at most 320 and an unconstrained height.
			if ( maxWidth < wFld ) {//we are at 'Too Long Text' case 
				fld.measure(	
					MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
				  , MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED)); 
			}
		}
	}
	/**
	 * Must run after the row's children exist and before changeLayoutMode() or updateData(),
	 * because those act only on the views cached here. Each lookup that finds no view leaves its
	 * field null.
	 */
	public void initViewHolderCache() {
		vwHldr.top_panel = findViewById(R.id.top_panel);
		
		vwHldr.ticker = (TextView) findViewById(R.id.ticker);
		vwHldr.last = (TextView)findViewById(R.id.last);
		vwHldr.netchng = (TextView)findViewById(R.id.netchng);
		vwHldr.pctchng = (TextView)findViewById(R.id.pctchng);
		vwHldr.time = (TextView)findViewById(R.id.time);
		vwHldr.name = (TextView)findViewById(R.id.name);
		vwHldr.color_bar = findViewById(R.id.color_bar);
		vwHldr.pl_label = findViewById(R.id.pl_label);
		vwHldr.value_label = findViewById(R.id.value_label);
		vwHldr.value_chng_label = findViewById(R.id.val_chng_label);
		vwHldr.pl = (TextView) findViewById(R.id.pl);
		vwHldr.value = (TextView) findViewById(R.id.value); 
		vwHldr.val_chng = (TextView) findViewById(R.id.val_chng);
		vwHldr.sep1 = findViewById(R.id.sep1);
		vwHldr.pos_label = findViewById(R.id.pos_label);
		vwHldr.bought_label = findViewById(R.id.bought_label);
		vwHldr.position = (TextView) findViewById(R.id.position);
		vwHldr.bought_at = (TextView) findViewById(R.id.bought_at);
		vwHldr.sep2 = findViewById(R.id.sep2);
		vwHldr.arrow = findViewById(R.id.arrow);
		vwHldr.chart = (ChartView) findViewById(R.id.chart);
		vwHldr.markets_col2 = (CustomTextView) findViewById(R.id.markets_col2);
		vwHldr.line = findViewById(R.id.line);
	}

	@Override
	public int getLayoutMode() { return layoutMode; }
	
	/**
	 * Same-mode calls return at once and out-of-range values are logged and ignored, so layoutMode
	 * only ever holds 0, 1 or 2. Styles and visibilities are applied before layoutMode changes
	 * because both helpers compare the entry for the current mode with the new one; updating
	 * layoutMode first would make every pair equal and change nothing.
	 */
	public void changeLayoutMode(int newLayoutMode) {
		String me2 = "cnhgLytMd" +"(" + newLayoutMode + ")" + ": ";
		if ( newLayoutMode == layoutMode )
			return;
		if ( newLayoutMode < LAYOUT_MODE_DETAIL || newLayoutMode > LAYOUT_MODE_LANDSCAPE ) {
			Log.e(me, me2 + "ignored. Invalid new mode");
			return;
		}
//1) adjust Text Styles 
		adjustTextFieldStyleIfNeeded(newLayoutMode);
//2) adjust fields Visibility 
		adjustVisibilityIfNeeded(newLayoutMode);
//3) set new layout mode		
		layoutMode = newLayoutMode;
	}
	
	/**
	 * Covers the eleven text fields in the style table; labels, separators, arrow, chart and
	 * markets_col2 are not restyled here.
	 */
	private void adjustTextFieldStyleIfNeeded(int newLayoutMode) {
		adjustTextFieldStyleIfNeeded(vwHldr.ticker   , STYLE_IDX_TICKER , newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.last     , STYLE_IDX_LAST   , newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.netchng  , STYLE_IDX_NET_CHNG, newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.pctchng  , STYLE_IDX_PCT_CHNG, newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.time     , STYLE_IDX_TIME   , newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.name     , STYLE_IDX_NAME   , newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.pl       , STYLE_IDX_PL     , newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.value    , STYLE_IDX_VALUE  , newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.val_chng , STYLE_IDX_VAL_CHNG, newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.position , STYLE_IDX_POSITION, newLayoutMode);
		adjustTextFieldStyleIfNeeded(vwHldr.bought_at, STYLE_IDX_BOUGHT_AT,newLayoutMode);
	}
	/**
	 * Covers every row of FldsVisibility. The arrow and the quote fields such as ticker and last
	 * are not in the table, so their visibility is never changed here.
	 */
	private void adjustVisibilityIfNeeded(int newLayoutMode) {
		adjustVisibilityIfNeeded(vwHldr.top_panel       , VISIBLITY_IDX_TOP_PANEL       , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.color_bar       , VISIBLITY_IDX_COLOR_BAR       , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.pl_label        , VISIBLITY_IDX_PL_LABEL        , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.value_label     , VISIBLITY_IDX_VALUE_LABEL     , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.value_chng_label, VISIBLITY_IDX_VALUE_CHNAGE_LABEL,newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.pl              , VISIBLITY_IDX_PL              , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.value           , VISIBLITY_IDX_VALUE           , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.val_chng        , VISIBLITY_IDX_VAL_CHNG        , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.sep1            , VISIBLITY_IDX_SEP1            , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.pos_label       , VISIBLITY_IDX_POS_LABEL       , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.bought_label    , VISIBLITY_IDX_BOUGHT_LABEL    , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.position        , VISIBLITY_IDX_POSITION        , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.bought_at       , VISIBLITY_IDX_BOUGHT_AT       , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.sep2            , VISIBLITY_IDX_SEP2            , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.chart           , VISIBLITY_IDX_CHART           , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.line            , VISIBLITY_IDX_LINE            , newLayoutMode);
		adjustVisibilityIfNeeded(vwHldr.markets_col2    , VISIBLITY_IDX_MARKETS_COL2    , newLayoutMode);
	}
	
	/**
	 * setTextAppearance() runs only when the style in the current size row differs between the old
	 * and new mode. Example: in the normal-size row the ticker style is the same in all three
	 * modes and is never reapplied, while the last-price style differs between DETAIL and LIST.
	 */
	private void adjustTextFieldStyleIfNeeded(TextView vw, int styleFldIdx, int newLayoutMode) {
		if ( TxtFldStyles[styleFldIdx][idxSizeInStyles][this.layoutMode] != 
			 TxtFldStyles[styleFldIdx][idxSizeInStyles][newLayoutMode] ) {
			vw.setTextAppearance(ContextManager.getInstance().getContext(), TxtFldStyles[styleFldIdx][idxSizeInStyles][newLayoutMode]);
		}
	}
	/**
	 * Same scheme for visibility: a field whose entry is equal in both columns keeps whatever
	 * visibility it has now.
	 */
	private void adjustVisibilityIfNeeded(View vw, int fldVisibilityIdx, int newLayoutMode) {
		if ( FldsVisibility[fldVisibilityIdx][this.layoutMode] != 
			 FldsVisibility[fldVisibilityIdx][newLayoutMode] ) {
			vw.setVisibility(FldsVisibility[fldVisibilityIdx][newLayoutMode]);
		}
	}
	
	
	/**
	 * Sizes the chart to fill the third of three equal panes right of the color bar, and caps the
	 * name's width so it fits beside the other top-panel fields.
	 */
	private void onMeasureDetailLayout(int widthMeasureSpec, int heightMeasureSpec) {
		final int cCOLOR_BAR_WIDTH = 15;
		final int cPADD_RIGHT_NAME = 9;
		final int cTICKER_LEFT = 15;
		final int cLAST_NET_PCT_GAP = 12;
		final int cCHART_TOP_MARGIN = 6; 
		final int cCHART_HORIZONTAL_MARGIN = 8;
		//-----------------------------------------------------------------
		
		final int wP = MeasureSpec.getSize(widthMeasureSpec);				  
		
		if ( vwHldr.chart != null ) {
			//the width right of the color bar is split into 3 equal panes; the chart goes to the 3rd one
			int wPane3 = (wP - cCOLOR_BAR_WIDTH) * 10 / 30;
			// Example: width 615 gives (615 - 15) * 10 / 30 = 200 per pane; margins 8 + 8 and
			// right padding 9 leave a 175-pixel chart, less the arrow's width.
			int wChartDesired = wPane3 - cCHART_HORIZONTAL_MARGIN - cCHART_HORIZONTAL_MARGIN - cPADD_RIGHT_NAME;
			if ( vwHldr.arrow != null )
				wChartDesired -= vwHldr.arrow.getMeasuredWidth();
			// The height is the row below the top panel less a 6-pixel top margin and a 6-pixel
			// bottom margin; both specs are EXACTLY, so the chart gets exactly this box.
			final int hChartDesired = getRowHeight() - MyStocksDetailRowLayout.heightTopPanel - cCHART_TOP_MARGIN - 6/*bottom*/;
			
			final int chartWidthSpec = MeasureSpec.makeMeasureSpec(wChartDesired, MeasureSpec.EXACTLY);
			final int chartHeightSpec= MeasureSpec.makeMeasureSpec(hChartDesired, MeasureSpec.EXACTLY);  
			vwHldr.chart.measure(chartWidthSpec, chartHeightSpec);
		}

		
		if ( vwHldr.name != null ) { 										
			// Starts from the width minus the ticker inset and right padding, then takes off each
			// top-panel field with a positive width plus a 12-pixel gap. Example: width 800 with
			// fields 60, 70, 50, 50 and 40 wide leaves 776 - 5 * 12 - 270 = 446.
			int wNameMax = wP - cTICKER_LEFT - cPADD_RIGHT_NAME;
			int cw = 0;
			if ( vwHldr.ticker != null ) {
				cw = vwHldr.ticker.getMeasuredWidth(); 
				if ( cw > 0 )
					wNameMax -= cLAST_NET_PCT_GAP + cw;
			}
			if ( vwHldr.last != null ) {
				cw = vwHldr.last.getMeasuredWidth(); 
				if ( cw > 0 )
					wNameMax -= cLAST_NET_PCT_GAP + cw;
			}
			if ( vwHldr.netchng != null ) {
				cw = vwHldr.netchng.getMeasuredWidth(); 
				if ( cw > 0 )
					wNameMax -= cLAST_NET_PCT_GAP + cw;
			}
			if ( vwHldr.pctchng != null ) {
				cw = vwHldr.pctchng.getMeasuredWidth(); 
				if ( cw > 0 )
					wNameMax -= cLAST_NET_PCT_GAP + cw;
			}
			if ( vwHldr.time != null ) {
				cw = vwHldr.time.getMeasuredWidth();
				if ( cw > 0 )
					wNameMax -= cLAST_NET_PCT_GAP + cw;
			}
			// Clamped at 0 so a crowded top panel never yields a negative size spec; the name is
			// remeasured only when it is wider than the cap.
			wNameMax = wNameMax < 0 ? 0 : wNameMax;
			if ( vwHldr.name.getMeasuredWidth() > wNameMax ) {
				vwHldr.name.measure(	
						MeasureSpec.makeMeasureSpec(wNameMax, MeasureSpec.AT_MOST)
					  , MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED)); 
			}
		}
	}
	
	/**
	 * Places children in pixels relative to the row: a full-width top panel holding the quote
	 * fields left to right and the name right-aligned, a color bar down the left below it, and
	 * three equal panes split by 1-pixel separators holding P&L, value and value change, then
	 * position and bought at, then the chart.
	 */
	private void onLayoutDetailLayout(boolean changed, int l, int t, int r, int b) {
		final int cCOLOR_BAR_WIDTH = 15;
		final int cBND_SPACE = 9;
		final int cPADD_RIGHT_NAME = 9;
		final int cLAST_NET_PCT_GAP = 12;
		final int cPL_TEXT_RIGHT_EDGE_OF_PANE1 = 8;
		final int cPL_TEXT_TOP_EDGE = 6;
		final int cLBL_VAL_TOP_EDGE = 6;
		final int cOTHER_TEXTS_PANE1_LEFT_EDGE = 24;
		final int cPOS_BOUGHT_TOP_EDGE = 6;
		final int cPANE2_TEXTS_LEFT_EDGE = 8;
		final int cSEPARATORS_WIDTH = 1;
		final int cSEPARATOR_MARGIN_TOP = 6;
		final int cBOUGHT_POSITION_PANE2_RIGHT_EDGE = 8;
		final int cCHART_LEFT_EDGE_PANE3 = 8;
		
		int layoutDone;
		int wP = r - l;	
		int hP = b - t;	
		
//1) TOP PANEL
		if ( vwHldr.top_panel != null ) 
			vwHldr.top_panel.layout(0, 0, wP, MyStocksDetailRowLayout.heightTopPanel);
		
		if ( vwHldr.color_bar != null ) 
			vwHldr.color_bar.layout(0, MyStocksDetailRowLayout.heightTopPanel, cCOLOR_BAR_WIDTH, hP);

		// layoutDone is the running right edge of the last placed top-panel field; each later
		// field starts 12 pixels after it, and every field is centered vertically in the top
		// panel's height.
		layoutDone = cCOLOR_BAR_WIDTH;
		if ( vwHldr.ticker != null ) {
			final int w = vwHldr.ticker.getMeasuredWidth();
			final int h = vwHldr.ticker.getMeasuredHeight();
			final int t_tckr = (MyStocksDetailRowLayout.heightTopPanel - h) / 2;
			final int l_tckr = layoutDone;
			vwHldr.ticker.layout( l_tckr,
								t_tckr,
								l_tckr + w,
								t_tckr + h );
			layoutDone = l_tckr + w;
		}
		if ( vwHldr.last != null ) {
			final int w = vwHldr.last.getMeasuredWidth();
			final int h = vwHldr.last.getMeasuredHeight();
			final int t_last = (MyStocksDetailRowLayout.heightTopPanel - h) / 2;
            final int l_last = layoutDone + cLAST_NET_PCT_GAP;
	            layoutDone = l_last + w;

			vwHldr.last.layout(	l_last,  
								t_last,
								l_last + w,
								t_last + h );
		}
		if ( vwHldr.netchng != null ) {
			final int w = vwHldr.netchng.getMeasuredWidth();
			final int h = vwHldr.netchng.getMeasuredHeight();
			final int t_net = (MyStocksDetailRowLayout.heightTopPanel - h) / 2;
			
			final int l_net = layoutDone + cLAST_NET_PCT_GAP;
			layoutDone = l_net + w;

			vwHldr.netchng.layout(	l_net,
									t_net,
									l_net + w,
									t_net + h );
		}
		if ( vwHldr.pctchng != null) {
			final int w = vwHldr.pctchng.getMeasuredWidth();
			final int h = vwHldr.pctchng.getMeasuredHeight();
			final int t_pct = (MyStocksDetailRowLayout.heightTopPanel - h) / 2;

			final int l_pct = layoutDone + cLAST_NET_PCT_GAP;
			layoutDone = l_pct + w;

			vwHldr.pctchng.layout(	l_pct,
									t_pct,
									l_pct + w,
									t_pct + h );
		}
		if ( vwHldr.time != null ) {
			final int w = vwHldr.time.getMeasuredWidth();
			final int h = vwHldr.time.getMeasuredHeight();
			final int t_time = (MyStocksDetailRowLayout.heightTopPanel - h) / 2;

			final int l_time = layoutDone + cLAST_NET_PCT_GAP;
			layoutDone = l_time + w;

			vwHldr.time.layout(	l_time,
								t_time,
								l_time + w,
								t_time + h );
		}

		if ( vwHldr.name != null ) {
			final int w = vwHldr.name.getMeasuredWidth();
			final int h = vwHldr.name.getMeasuredHeight();
			// The name is right-aligned 9 pixels from the row's edge, with the width that
			// onMeasureDetailLayout() may have capped.
			final int l_name = wP - cPADD_RIGHT_NAME - w;
			final int t_name = (MyStocksDetailRowLayout.heightTopPanel - h) / 2;
			
			vwHldr.name.layout(	l_name,
								t_name,
								l_name + w,
								t_name + h );
		}
		//========================
//2) PANE 1
		int wPane1 = (wP - cCOLOR_BAR_WIDTH) * 10 / 30;
		// Each pane is a third of the width right of the color bar; sep1 sits at pane 1's right
		// edge, inset 6 pixels from the top panel and from the bottom.
		if ( vwHldr.sep1 != null ) {
			final int l_sep = cCOLOR_BAR_WIDTH + wPane1; final int w_sep = cSEPARATORS_WIDTH;
			final int t_sep = MyStocksDetailRowLayout.heightTopPanel + cSEPARATOR_MARGIN_TOP;
			final int h_sep = hP - MyStocksDetailRowLayout.heightTopPanel - cSEPARATOR_MARGIN_TOP /*bottom margin*/ - cSEPARATOR_MARGIN_TOP;
			vwHldr.sep1.layout(	l_sep, 
								t_sep, 
								l_sep + w_sep, 
								t_sep + h_sep );
		}
		// Kept for the pos_label height and for placing the value row; stays 0 when there is no
		// P&L label.
		int hPL_LBL = 0;
		if ( vwHldr.pl_label != null ) {
			// Pane 1 labels sit at a fixed left inset while their values are right-aligned 8
			// pixels before the pane's right edge; P&L label and value share the top row.
			final int l_pl_lbl = cOTHER_TEXTS_PANE1_LEFT_EDGE; 
			final int w_pl_lbl = vwHldr.pl_label.getMeasuredWidth();
			hPL_LBL = vwHldr.pl_label.getMeasuredHeight();
			
			final int t_pl_lbl = MyStocksDetailRowLayout.heightTopPanel + cPL_TEXT_TOP_EDGE; 
			vwHldr.pl_label.layout(	l_pl_lbl, 
									t_pl_lbl, 
									l_pl_lbl + w_pl_lbl, 
									t_pl_lbl + hPL_LBL );
		}
		if ( vwHldr.pl != null ) {
			final int w = vwHldr.pl.getMeasuredWidth();
			final int h_pl = vwHldr.pl.getMeasuredHeight();
			final int l_pl = cCOLOR_BAR_WIDTH + wPane1 - cPL_TEXT_RIGHT_EDGE_OF_PANE1 - w;
			final int t_pl = MyStocksDetailRowLayout.heightTopPanel + cPL_TEXT_TOP_EDGE; 
			vwHldr.pl.layout(	l_pl, 
								t_pl, 
								l_pl + w, 
								t_pl + h_pl );
		}
		int hVAL_CHNG_LBL = 0;
		if ( vwHldr.value_chng_label != null ) {
			final int w_vl_ch_lbl = vwHldr.value_chng_label.getMeasuredWidth();
			hVAL_CHNG_LBL = vwHldr.value_chng_label.getMeasuredHeight();
			final int l_vl_ch_lbl = cOTHER_TEXTS_PANE1_LEFT_EDGE; 
			// The value-change row's bottom sits 6 pixels above the row's bottom.
			final int t_vl_ch_lbl = hP - cLBL_VAL_TOP_EDGE - hVAL_CHNG_LBL ; 
			vwHldr.value_chng_label.layout(	l_vl_ch_lbl, 
											t_vl_ch_lbl, 
											l_vl_ch_lbl + w_vl_ch_lbl, 
											t_vl_ch_lbl + hVAL_CHNG_LBL );
		}
		if ( vwHldr.val_chng != null ) {
			final int w = vwHldr.val_chng.getMeasuredWidth();
			final int h_vl_ch = vwHldr.val_chng.getMeasuredHeight();
			final int l_vl_ch = cCOLOR_BAR_WIDTH + wPane1 - cPL_TEXT_RIGHT_EDGE_OF_PANE1 - w;
			final int t_vl_ch = hP - cLBL_VAL_TOP_EDGE - h_vl_ch; 
			vwHldr.val_chng.layout(	l_vl_ch, 
									t_vl_ch, 
									l_vl_ch + w, 
									t_vl_ch + h_vl_ch );
		}
		
		int t_val_lbl = 0;		//needed later for the Bought At row in pane 2
		int t_val       = 0;
		if ( vwHldr.value_label != null ) {
			final int w_val_lbl = vwHldr.value_label.getMeasuredWidth();
			final int h_val_lbl = vwHldr.value_label.getMeasuredHeight();
			final int l_val_lbl = cOTHER_TEXTS_PANE1_LEFT_EDGE;
			final int t_pl_end = MyStocksDetailRowLayout.heightTopPanel + cPOS_BOUGHT_TOP_EDGE + hPL_LBL;
			final int t_valchg_start = hP - cLBL_VAL_TOP_EDGE - hVAL_CHNG_LBL;
			// The value row goes halfway into the gap between the end of the P&L row and the start
			// of the value-change row, less one value-change height. Example: top panel 40, label
			// heights 20, row 140: end 66, start 114, so the top is 66 + (114 - 66 - 20) / 2 = 80.
			t_val_lbl = t_pl_end + (t_valchg_start - t_pl_end - hVAL_CHNG_LBL) / 2;
			
			vwHldr.value_label.layout(	l_val_lbl, 
										t_val_lbl, 
										l_val_lbl + w_val_lbl, 
										t_val_lbl + h_val_lbl );
		}
		if ( vwHldr.value != null ) {
			final int w = vwHldr.value.getMeasuredWidth();
			final int h_val = vwHldr.value.getMeasuredHeight();
			final int l_val = cCOLOR_BAR_WIDTH + wPane1 - cPL_TEXT_RIGHT_EDGE_OF_PANE1 - w;
			final int t_pl_end = MyStocksDetailRowLayout.heightTopPanel + cPOS_BOUGHT_TOP_EDGE + hPL_LBL;
			final int t_valchg_start = hP - cLBL_VAL_TOP_EDGE - hVAL_CHNG_LBL;
			// Same formula as the label, so label and value share a top edge; t_val is reused for
			// bought at in pane 2.
			t_val = t_pl_end + (t_valchg_start - t_pl_end - hVAL_CHNG_LBL) / 2; 
			vwHldr.value.layout(	l_val, 
									t_val, 
									l_val + w, 
									t_val + h_val );
		}
		//========================
//3) PANE 2
		int l_pane2 = cCOLOR_BAR_WIDTH + wPane1 + cSEPARATORS_WIDTH;
		// Pane 2 starts one separator width after pane 1 and has the same width; sep2 marks its
		// right edge.
		int wPane2 = (wP - cCOLOR_BAR_WIDTH) * 10 / 30;
		if ( vwHldr.sep2 != null ) {
			final int l_sep = l_pane2 + wPane2;
			final int w_sep = cSEPARATORS_WIDTH;
			final int t_sep = MyStocksDetailRowLayout.heightTopPanel + cSEPARATOR_MARGIN_TOP;
			final int h_sep = hP - MyStocksDetailRowLayout.heightTopPanel - cSEPARATOR_MARGIN_TOP /*bottom margin*/ - cSEPARATOR_MARGIN_TOP;
			vwHldr.sep2.layout(	l_sep, 
								t_sep, 
								l_sep + w_sep, 
								t_sep + h_sep );
		}
		// The position row lines up with the P&L row, and the label is given the P&L label's
		// height rather than its own.
		if ( vwHldr.pos_label != null ) {
			final int l_pos_lbl = l_pane2 + cPANE2_TEXTS_LEFT_EDGE; 
			final int w_pos_lbl = vwHldr.pos_label.getMeasuredWidth();
			final int t_pos_lbl = MyStocksDetailRowLayout.heightTopPanel + cPOS_BOUGHT_TOP_EDGE; 
			vwHldr.pos_label.layout(	l_pos_lbl, 
										t_pos_lbl, 
										l_pos_lbl + w_pos_lbl, 
										t_pos_lbl + hPL_LBL );
		}
		if ( vwHldr.position != null ) {
			final int w_position = vwHldr.position.getMeasuredWidth();
			final int h_position = vwHldr.position.getMeasuredHeight();
			final int l_position = l_pane2 + wPane2 - cBOUGHT_POSITION_PANE2_RIGHT_EDGE - w_position;
			final int t_position = MyStocksDetailRowLayout.heightTopPanel + cPOS_BOUGHT_TOP_EDGE;
			vwHldr.position.layout(	l_position, 
									t_position, 
									l_position + w_position, 
									t_position + h_position );
		}
		if ( vwHldr.bought_label != null ) {
			final int l_bt_lbl = l_pane2 + cPANE2_TEXTS_LEFT_EDGE;
			final int w_bt_lbl = vwHldr.bought_label.getMeasuredWidth();
			final int h_bt_lbl = vwHldr.bought_label.getMeasuredHeight();
			// Bought-at label and value reuse the value row's tops so pane 2's second row lines up
			// with pane 1's value row; both tops stay 0 when the value views are missing.
			final int t_bt_lbl = t_val_lbl;
			vwHldr.bought_label.layout(	l_bt_lbl, 
										t_bt_lbl, 
										l_bt_lbl + w_bt_lbl, 
										t_bt_lbl + h_bt_lbl );
		}
		if ( vwHldr.bought_at != null ) {
			final int w_bt = vwHldr.bought_at.getMeasuredWidth();
			final int h_bt = vwHldr.bought_at.getMeasuredHeight();
			final int l_bt = l_pane2 + wPane2 - cBOUGHT_POSITION_PANE2_RIGHT_EDGE - w_bt;
			final int t_bt = t_val;
			vwHldr.bought_at.layout(	l_bt, 
										t_bt, 
										l_bt + w_bt, 
										t_bt + h_bt);
		}
		if ( vwHldr.arrow != null ) {
			final int w = vwHldr.arrow.getMeasuredWidth();
			final int h = vwHldr.arrow.getMeasuredHeight();
			// The arrow is right-aligned 9 pixels from the edge and centered below the top panel,
			// inside pane 3's area, which is why onMeasureDetailLayout() takes its width off the
			// chart.
			final int l_arrw = wP - cBND_SPACE - w;
			final int t_arrw = MyStocksDetailRowLayout.heightTopPanel + (hP - MyStocksDetailRowLayout.heightTopPanel - h) / 2;
		
			vwHldr.arrow.layout(	l_arrw,
									t_arrw,
									l_arrw + w,
									t_arrw + h );
		}

		//========================
//4) PANE 3
		int l_pane3 = l_pane2 + wPane2 + cSEPARATORS_WIDTH;
		if ( vwHldr.chart != null ) {
			final int w = vwHldr.chart.getMeasuredWidth();
			final int h = vwHldr.chart.getMeasuredHeight();
			
			// The chart starts 8 pixels into pane 3 and is centered below the top panel, using the
			// size from onMeasureDetailLayout().
			final int l_chart = l_pane3 + cCHART_LEFT_EDGE_PANE3;  
			final int t_chart = MyStocksDetailRowLayout.heightTopPanel + (hP - MyStocksDetailRowLayout.heightTopPanel - h) / 2 ; 
			vwHldr.chart.layout(	l_chart, 
									t_chart, 
									l_chart + w, 
									t_chart + h );
		}
	}

	/**
	 * Only the name is constrained: it may use half the width less the left padding, minus the
	 * time field and a 10-pixel gap. Example: width 800 gives 390 before the time field is taken
	 * off.
	 */
	private void onMeasureListLayout(int widthMeasureSpec, int heightMeasureSpec) {
		final int cPADD_LEFT_NAME = 10;
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int wNameLastColMax = parentWidth * 50 / 100 - cPADD_LEFT_NAME;
		final int cNAME_TIME_LAYOUT_GAP = 10;
		measureVariableWidthField(vwHldr.name, wNameLastColMax, vwHldr.time, cNAME_TIME_LAYOUT_GAP);
	}
	
	
	/**
	 * Columns are percentages of the row width: 50% for ticker with name and last with time, 20%
	 * for net and percent change, 23% for markets_col2, then the arrow at the right edge and a
	 * 1-pixel line along the bottom. Example: width 800 gives column ends at 400, 560 and 744.
	 */
	protected void onLayoutListLayout(boolean changed, int l, int t, int r, int b) {
		int wP = r - l;	
		int hP = b - t;	
		final int cPADD_LEFT_NAME = 10;
		final int cPADD_RIGHT_ARROW = 9;
		final int cPADD_TOP_TEXTS = 5;

	//1) COL 1 (the left one)	
		int hTicker = 0, hName = 0, t_ticker = cPADD_TOP_TEXTS;
		// Ticker and name are stacked as a pair centered vertically; without a name view the
		// ticker sits 5 pixels from the top and hName stays 0.
		if ( vwHldr.ticker != null ) {
			final int w_ticker = vwHldr.ticker.getMeasuredWidth();
			hTicker = vwHldr.ticker.getMeasuredHeight();
			final int l_ticker = cPADD_LEFT_NAME; 
			if ( vwHldr.name != null ) {
				hName = vwHldr.name.getMeasuredHeight();
				t_ticker = (hP - (hTicker + hName)) / 2;
			}
			vwHldr.ticker.layout(l_ticker, t_ticker, l_ticker + w_ticker, t_ticker + hTicker );
		}
		
		final int wNameLastColMax = wP * 50 / 100; 
		int hLast = 0, wTime = 0, hTime = 0, t_last = cPADD_TOP_TEXTS;
		// Last and time are right-aligned to the end of the first column and stacked the same way,
		// time directly under last.
		if ( vwHldr.last != null ) {
			final int w_last = vwHldr.last.getMeasuredWidth();
			hLast = vwHldr.last.getMeasuredHeight();
			final int l_last = wNameLastColMax - w_last;
			if ( vwHldr.time != null ) {
				hTime = vwHldr.time.getMeasuredHeight();
				t_last = (hP - (hLast + hTime)) / 2; 
			}
			vwHldr.last.layout(l_last, t_last, l_last + w_last, t_last + hLast );
		}
		if ( vwHldr.time != null ) {
			wTime = vwHldr.time.getMeasuredWidth();
			final int l_time = wNameLastColMax - wTime;
			final int t_time = t_last + hLast; 
			vwHldr.time.layout(l_time, t_time, l_time + wTime, t_time + hTime );
		}
		if ( vwHldr.name != null ) {
			// Example: column end 400, time 80 wide, name 350 wide: 350 + 10 + 80 = 440 > 400, so
			// the name is laid out 310 wide; a narrower name keeps its own width.
			final int w_name = vwHldr.name.getMeasuredWidth();

			//name must not overlap the time field
			int w = w_name + cPADD_LEFT_NAME + wTime > wNameLastColMax ? wNameLastColMax - wTime - cPADD_LEFT_NAME : w_name;
			
			final int l_name = cPADD_LEFT_NAME; 
			final int t_name = t_ticker + hTicker;
			vwHldr.name.layout(l_name, t_name, l_name + w, t_name + hName );
		}
	//2.1) COL2 (Net Chng, Pct Chng)
		final int wChngColStart = wNameLastColMax; 
		final int wChngColMax = wP * 20 / 100; 
		int hNet = 0, hPct = 0, wNet = 0, wPct = 0, t_net = cPADD_TOP_TEXTS;
		// Net and percent change are right-aligned to the end of the 20% column and stacked as a
		// centered pair.
		if ( vwHldr.netchng != null ) {
			wNet = vwHldr.netchng.getMeasuredWidth();
			hNet = vwHldr.netchng.getMeasuredHeight();
			final int l_net = wChngColStart + wChngColMax - wNet;
			if ( vwHldr.pctchng != null ) {
				hPct = vwHldr.pctchng.getMeasuredHeight();
				t_net = (hP - (hNet + hPct)) / 2;
			}
			vwHldr.netchng.layout(l_net, t_net, l_net + wNet, t_net + hNet );
		}
		if ( vwHldr.pctchng != null ) {
			wPct = vwHldr.pctchng.getMeasuredWidth();
			final int l_pct = wChngColStart + wChngColMax - wPct;
			final int t_pct = t_net + hNet;
			vwHldr.pctchng.layout(l_pct, t_pct, l_pct + wPct, t_pct + hPct );
		}
	//2.2) COL 3: markets_col2 shows Value, Position, Bought At or P&L (text is set in updateData())
		final int wValColMax = wP * 23 / 100; 
		// markets_col2 is right-aligned to the end of the 23% column and centered vertically.
		if ( vwHldr.markets_col2 != null ) {
			final int w2 = vwHldr.markets_col2.getMeasuredWidth();
			final int h2 = vwHldr.markets_col2.getMeasuredHeight();
			final int l2 = wChngColStart + wChngColMax + wValColMax - w2;
			final int t2 = (hP - h2) / 2;
			vwHldr.markets_col2.layout(l2, t2, l2 + w2, t2 + h2 );
		}
		
	//3) Arrow
		if ( vwHldr.arrow != null ) {
			final int w = vwHldr.arrow.getMeasuredWidth();
			final int h = vwHldr.arrow.getMeasuredHeight();
			final int l_arrw = wP - cPADD_RIGHT_ARROW - w;
			// The shift binds after the subtraction, so this is (hP - h) / 2 for a non-negative
			// difference.
			final int t_arrw = hP - h >> 1;
			vwHldr.arrow.layout( l_arrw, t_arrw, l_arrw + w, t_arrw + h );
		}
	
	//4) The line
		if ( vwHldr.line != null ) {
			// A 1-pixel strip across the full width at the bottom of the row.
			vwHldr.line.layout( 0, hP - 1, wP, hP );
		}

	}
	
	/**
	 * The chart gets a 16% column less 12 pixels of width and the row height less 12 above and
	 * below; the name gets a 24% column less padding, minus the time field and gap. Example: width
	 * 1000 gives a 148-pixel-wide chart and a name limit of 230 before the time field.
	 */
	private void onMeasureLandscapeLayout(int widthMeasureSpec, int heightMeasureSpec) {
		final int wP = MeasureSpec.getSize(widthMeasureSpec);
		if ( vwHldr.chart != null ) {
			final int wChartColMax = wP * 16 / 100;
			final int cChart_Vertical_Margin = 12;
			final int wChart = wChartColMax - cChart_Vertical_Margin;
			final int hChartDesired = getRowHeight() - cChart_Vertical_Margin - cChart_Vertical_Margin;
			final int chartHeightSpec= MeasureSpec.makeMeasureSpec(hChartDesired, MeasureSpec.EXACTLY);

			vwHldr.chart.measure(	
							MeasureSpec.makeMeasureSpec(wChart, MeasureSpec.EXACTLY)
						  , chartHeightSpec);  
		}
		
		final int cPADD_LEFT_NAME = 10;
		final int wNameLastColMax = wP * 24 / 100 - cPADD_LEFT_NAME;
		final int cNAME_TIME_LAYOUT_GAP = 10;
		measureVariableWidthField(vwHldr.name, wNameLastColMax, vwHldr.time, cNAME_TIME_LAYOUT_GAP);
	}
	
	/**
	 * Same column scheme as the list layout with more columns, advanced by the running cursor
	 * wChngColStart: 24% name and last, 12% changes, 12% value and value change, 2% gap, 10%
	 * position, 10% bought at, 10% P&L, 16% chart. Example: width 1000 gives boundaries 240, 360,
	 * 480, 500, 600, 700, 800 and 960.
	 */
	protected void onLayoutLandscapeLayout(boolean changed, int l, int t, int r, int b) {
		int wP = r - l;	
		int hP = b - t;	
		final int cPADD_LEFT_NAME = 10;
		final int cPADD_RIGHT_ARROW = 9;
		final int cPADD_TOP_TEXTS = 8;
	//1) COL 1 (the left one)	
		int hTicker = 0, hName = 0, t_ticker = cPADD_TOP_TEXTS;
		if ( vwHldr.ticker != null ) {
			final int w_ticker = vwHldr.ticker.getMeasuredWidth();
			hTicker = vwHldr.ticker.getMeasuredHeight();
			final int l_ticker = cPADD_LEFT_NAME; 
			if ( vwHldr.name != null ) {
				hName = vwHldr.name.getMeasuredHeight();
				t_ticker = (hP - (hTicker + hName)) / 2;
			}
			vwHldr.ticker.layout(l_ticker, t_ticker, l_ticker + w_ticker, t_ticker + hTicker );
		}
		
		int wNameLastColMax = 0;
		wNameLastColMax = wP * 24 / 100; 
		int hLast = 0, wTime = 0, hTime = 0, t_last = cPADD_TOP_TEXTS;
		if ( vwHldr.last != null ) {
			final int w_last = vwHldr.last.getMeasuredWidth();
			hLast = vwHldr.last.getMeasuredHeight();
			final int l_last = wNameLastColMax - w_last;
			if ( vwHldr.time != null ) {
				hTime = vwHldr.time.getMeasuredHeight();
				t_last = (hP - (hLast + hTime)) / 2; 
			}
			vwHldr.last.layout(l_last, t_last, l_last + w_last, t_last + hLast );
		}
		if ( vwHldr.time != null ) {
			wTime = vwHldr.time.getMeasuredWidth();
			final int l_time = wNameLastColMax - wTime;
			final int t_time = t_last + hLast; 
			vwHldr.time.layout(l_time, t_time, l_time + wTime, t_time + hTime );
		}
		if ( vwHldr.name != null ) {
			final int w_name = vwHldr.name.getMeasuredWidth();
			//name must not overlap the time field
			int w = w_name + wTime + cPADD_LEFT_NAME > wNameLastColMax ? wNameLastColMax - wTime - cPADD_LEFT_NAME : w_name;
			final int l_name = cPADD_LEFT_NAME; 
			final int t_name = t_ticker + hTicker;
			vwHldr.name.layout(l_name, t_name, l_name + w, t_name + hName );
			
		}
	//2) Net Chng, Pct Chng column
		int wChngColStart = wNameLastColMax; 
		final int wChngColMax = wP * 12 / 100; 
		int hNet = 0, hPct = 0, wNet = 0, wPct = 0, t_net = cPADD_TOP_TEXTS;
		if ( vwHldr.netchng != null ) {
			wNet = vwHldr.netchng.getMeasuredWidth();
			hNet = vwHldr.netchng.getMeasuredHeight();
			final int l_net = wChngColStart + wChngColMax - wNet;
			if ( vwHldr.pctchng != null ) {
				hPct = vwHldr.pctchng.getMeasuredHeight();
				t_net = (hP - (hNet + hPct)) / 2;
			}
			vwHldr.netchng.layout(l_net, t_net, l_net + wNet, t_net + hNet );
		}
		if ( vwHldr.pctchng != null ) {
			wPct = vwHldr.pctchng.getMeasuredWidth();
			final int l_pct = wChngColStart + wChngColMax - wPct;
			final int t_pct = t_net + hNet ;
			vwHldr.pctchng.layout(l_pct, t_pct, l_pct + wPct, t_pct + hPct );
		}
		// The cursor moves past each finished column so the next one starts where this one ended.
		wChngColStart += wChngColMax;
	//3) VALUE
		final int wValColMax = wP * 12 / 100; 
		int hVal = 0, hValChng = 0, wVal = 0, t_val = cPADD_TOP_TEXTS;
		if ( vwHldr.value != null ) {
			wVal = vwHldr.value.getMeasuredWidth();
			hVal = vwHldr.value.getMeasuredHeight();
			final int l_val = wChngColStart + wValColMax - wVal ;
			if ( vwHldr.val_chng != null ) {
				hValChng = vwHldr.val_chng.getMeasuredHeight();
				t_val = (hP - (hVal + hValChng)) / 2;
			}
			vwHldr.value.layout(l_val, t_val, l_val + wVal, t_val + hVal );
		}
		if ( vwHldr.val_chng != null ) {
			final int wValChng = vwHldr.val_chng.getMeasuredWidth();
			final int l_valchng = wChngColStart + wValColMax - wValChng;
			final int t_valchg = t_val + hVal ;
			vwHldr.val_chng.layout(l_valchng, t_valchg, l_valchng + wValChng, t_valchg + hValChng );
		}
		wChngColStart += wValColMax;
		
	//4) gap, then Position and Bought At
		final int wGapColMax = wP * 2 / 100; 
		wChngColStart += wGapColMax;
		final int wPosColMax  = wP * 10 / 100; 
		// Position and bought at are left-aligned at their column's start, unlike the other
		// columns, which are right-aligned to their end.
		if ( vwHldr.position != null ) {
			final int w2 = vwHldr.position.getMeasuredWidth();
			final int h2 = vwHldr.position.getMeasuredHeight();
			final int l2 = wChngColStart;
			final int t2 = hP - h2 >> 1;
			vwHldr.position.layout(l2, t2, l2 + w2, t2 + h2 );
		}
		wChngColStart += wPosColMax;
		final int wBuyColMax  = wP * 10 / 100; 
		if ( vwHldr.bought_at != null ) {
			final int w2 = vwHldr.bought_at.getMeasuredWidth();
			final int h2 = vwHldr.bought_at.getMeasuredHeight();
			final int l2 = wChngColStart;
			final int t2 = hP - h2 >> 1;
			vwHldr.bought_at.layout(l2, t2, l2 + w2, t2 + h2 );
		}
		wChngColStart += wBuyColMax;

	//5) P&L
		final int wPLColMax  = wP * 10 / 100; 
		if ( vwHldr.pl != null ) {
			final int w2 = vwHldr.pl.getMeasuredWidth();
			final int h2 = vwHldr.pl.getMeasuredHeight();
			// P&L is right-aligned to the end of its column, like the quote columns.
			final int l2 = wChngColStart + wPLColMax - w2;
			final int t2 = hP - h2 >> 1;
			vwHldr.pl.layout(l2, t2, l2 + w2, t2 + h2 );
		}
		wChngColStart += wPLColMax;
		
	//6) chart
		final int wChartColMax = wP * 16 / 100;
		if ( vwHldr.chart != null ) {
			final int w = vwHldr.chart.getMeasuredWidth();
			final int h = vwHldr.chart.getMeasuredHeight();

			// The chart is right-aligned in its column; its size comes from
			// onMeasureLandscapeLayout().
			final int l_chart = wChngColStart + wChartColMax - w;
			final int t_chart = hP - h >> 1;
			vwHldr.chart.layout(l_chart, t_chart, l_chart + w, t_chart + h );
		}
	//7) Arrow
		if ( vwHldr.arrow != null ) {
			final int w = vwHldr.arrow.getMeasuredWidth();
			final int h = vwHldr.arrow.getMeasuredHeight();
			// The arrow is placed as in the list layout: right edge 9 pixels in, centered
			// vertically.
			final int l_arrw = wP - cPADD_RIGHT_ARROW - w;
			final int t_arrw = hP - h >> 1;
			vwHldr.arrow.layout( l_arrw, t_arrw, l_arrw + w, t_arrw + h );
		}
	
	//8) The line
		if ( vwHldr.line != null ) {
			vwHldr.line.layout( 0, hP - 1, wP, hP );
		}

	}
}
