/*
 * Lays out one row of a market movers list by hand and fills it with data. The RelativeLayout pass
 * places every child first; onLayout then moves the children into name/last, change, volume and
 * chart columns, at pixel positions computed from fixed column weights and gaps. updateData fills
 * the children from an item's value map and scales the change bar against the leaders or laggards
 * range in the stats. Gap width, chart weight and total weight are static caches picked once from
 * the device size, so all rows share them. The base class's onMeasure takes the row height from
 * getRowHeight.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.GradientBar;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.entities.MoversChangeStats;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.util.BloombergHelper;

public class MoversRowLayout extends SecurityRowLayout {
	
	// Height of movers row view in 7" tablet mode in dp
	private static final int height7  					= 60;
	private static final int height10 					= 75;
	
	/**
	 * Padding and spacing values are applied as raw pixel offsets in onLayout, without DPI
	 * scaling.
	 */
	private static final int paddingLeft 				= 9;
	private static final int paddingRight 				= 9;
	private static final int paddingArrow 				= 12;
	private static final int paddingChart 				= 12;
	private static final int paddingTop 				= 6;
	private static final int spacingLine 				= 0;
	
	// Column weights
	private static final int weightNameCol 				= 17;
	private static final int weightLastCol 				= 17;
	private static final int weightChngCol 				= 29;
	private static final int weightVolCol 				= 15;
	private static final int weightChartCol7 			= 16;	
	private static final int weightChartCol10 			= 20;	
	
	/**
	 * Pixel gap between the percent text and the bar to its right.
	 */
	private static final int gapPctBar 					= 5;
	/**
	 * Column gap in pixels; getGapW picks one of these by device size.
	 */
	private static final int gapW7 						= 30;
	private static final int gapW10 					= 32;
	/**
	 * Number of gaps subtracted from the row width before the weights share out the rest.
	 */
	private static final int numGaps 					= 5;
	private static final int ratioBarCol 				= 45; // 45%, in percentage
	/**
	 * Static lazy caches shared by every row; -1 means not yet computed.
	 */
	private static int weightChartCol 					= -1;
	private static int weightTotal 						= -1;
	private static int gapWNow 							= -1;
	

	/**
	 * Child views are looked up once, on first layout; each stays null if the inflated layout
	 * lacks that id, and the layout code skips null children.
	 */
	private View ticker 								= null;
	private View name 									= null;
	private View last 									= null;
	private View time 									= null;
	private View chng 									= null;
	private View pct 									= null;
	private View bar 									= null;
	private View vol 									= null;
	private View chart 									= null;
	private View arrow 									= null;

	/**
	 * Row height in pixels, cached per instance by getRowHeight.
	 */
	private int height									= -1;

	public MoversRowLayout(Context context) {
		super(context);
	}

	public MoversRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoversRowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
		// Must run first: it lays out every child by its RelativeLayout rules, and the arrow keeps
		// that position, which the chart step below reads.
		super.onLayout(changed, l, t, r, b);
		
		if(ticker == null)
		{
			ticker = findViewById(R.id.ticker);
		}
		
		if(name == null)
		{
			name = findViewById(R.id.name);		
		}
		
		if(last == null)
		{
			last = findViewById(R.id.last);
 		}
		if(time == null)
		{
			time = findViewById(R.id.time);
		}
		
		if(chng == null)
		{
			chng = findViewById(R.id.netchng);			
		}
		if(pct == null)
		{
			pct = findViewById(R.id.pctchng);
		}
		if(bar == null)
		{
			bar = findViewById(R.id.bar);
		}
		if(vol == null)
		{
			vol = findViewById(R.id.volume);
		}
		if(chart == null)
		{
			chart = findViewById(R.id.chart);
		}
		if(arrow == null)
		{
			arrow = findViewById(R.id.arrow);
		}
		                		

		// Now layout each column
		int width = r-l - getGapW() * numGaps - paddingRight;
		// The sum of the five column weights, computed once because both of its inputs are fixed
		// per device.
		if(weightTotal == -1)
		{
			weightTotal = weightNameCol + weightLastCol + weightChngCol + weightVolCol + getChartWeightCol();
		}
		// Example, 10-inch device with a row 1000 px wide: width = 1000 - 32*5 - 9 = 831 and the
		// weight total is 98, so name/last = 831*34/98 + 32 = 320, change = 245, volume = 127,
		// chart = 169.
		int widthColNameLast 	= width * (weightNameCol + weightLastCol) / weightTotal + getGapW();
		int widthColChng 		= width * weightChngCol / weightTotal;
		int widthColVol 		= width * weightVolCol / weightTotal;
		int widthColChart 		= width * getChartWeightCol() / weightTotal;
		// Half a gap is kept free between left-aligned text and the right-aligned value on the
		// same line.
		int gapBonus 			= getGapW() * 1 / 2;
		
		int rightColNameLast 	= widthColNameLast + paddingLeft;
		
		int topLast 			= paddingTop;
		int heightLast 			= 0;
		int widthLast 			= 0;
		
		int topTicker 			= paddingTop;
		int heightTicker 		= 0;
		
		int topChng 			= paddingTop;
		int heightChng 			= 0;
		
		// Layout Name and Last column - last, name, ticker
		if(last!=null)
		{
			widthLast 	= last.getMeasuredWidth();
			heightLast 	= last.getMeasuredHeight();
			// last is right-aligned to the column edge; its width then limits how wide the ticker
			// may be.
			int leftLast = rightColNameLast - widthLast;
			last.layout(leftLast, topLast, leftLast + widthLast, topLast + heightLast);
		}
		
		if(ticker!=null)
		{
			int widthTicker = ticker.getMeasuredWidth();
			// A ticker too wide for the room left beside last is remeasured at exactly the capped
			// width, so its measured size matches the box it is laid into.
			if (widthTicker > widthColNameLast - gapBonus - widthLast) {
				widthTicker = widthColNameLast - gapBonus - widthLast;
				ticker.measure(
						MeasureSpec.makeMeasureSpec(widthTicker, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			heightTicker = ticker.getMeasuredHeight();
			ticker.layout(paddingLeft, topTicker, paddingLeft + widthTicker, topTicker + heightTicker);
		}
		
		
		int widthTime = 0;
		// time goes below last
		if (time != null) {
			widthTime = time.getMeasuredWidth();
			int heightTime = time.getMeasuredHeight();
			int leftTime = rightColNameLast - widthTime;
			// time sits on the second line under last, right-aligned to the same edge.
			int topTime = topLast + heightLast + spacingLine;
			time.layout(leftTime, topTime, leftTime + widthTime, topTime + heightTime);
		}

		if(name!=null)
		{		
			// actual name layout
			int widthName = name.getMeasuredWidth();
			// name shares the second line with time, so it is capped against time's width, the
			// same way ticker is capped against last's.
			if (widthName > widthColNameLast - gapBonus - widthTime) {
				widthName = widthColNameLast - gapBonus - widthTime;
				name.measure(
						MeasureSpec.makeMeasureSpec(widthName, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
			int leftName = paddingLeft;
			int rightName = leftName + widthName;
			int topName = topTicker + heightTicker + spacingLine;
			int heightName = name.getMeasuredHeight();
			name.layout(leftName, topName, rightName, topName + heightName);
		}
		
		
		// Layout Change column - chng, pct, bar
		int leftColChng = rightColNameLast + getGapW();
		int rightColChng = leftColChng + widthColChng;
		if(chng!=null)
		{
			int widthChng 	= chng.getMeasuredWidth();
			heightChng 	= chng.getMeasuredHeight();
			int leftChng = rightColChng - widthChng;
			chng.layout(leftChng, topChng, leftChng + widthChng, topChng + heightChng);
		}
		
		int widthBar = 0;
		if(bar!=null)
		{
			// The bar takes 45% of the column width plus one gap, e.g. (245 + 32) * 45 / 100 = 124
			// px, right-aligned under chng.
			widthBar 	= (widthColChng + getGapW()) * ratioBarCol / 100;
			int heightBar 	= bar.getMeasuredHeight();
			int leftBar = rightColChng - widthBar;
			int topBar = topChng + heightChng + spacingLine + paddingTop;			
			bar.layout(leftBar, topBar, leftBar + widthBar, topBar + heightBar);
		}
		
		if(pct!=null)
		{
			int widthPct = pct.getMeasuredWidth();
			int heightPct = pct.getMeasuredHeight();
			int leftPct = rightColChng - widthPct;
			if(widthBar > 0)
			{
				// pct sits left of the bar with a 5 px gap; without a bar it is right-aligned to
				// the column edge.
				leftPct -= widthBar + gapPctBar;
			}
			
			int topPct = topChng + heightChng + spacingLine;
			pct.layout(leftPct, topPct, leftPct + widthPct, topPct + heightPct);
		}
			
		// Layout Volume column
		int rightColVol = rightColChng + getGapW() + widthColVol;
		// Volume is right-aligned one gap after the change column, e.g. 606 + 32 + 127 = 765.
		if(vol!=null)
		{		
			int widthVol = vol.getMeasuredWidth();
			int heightVol = vol.getMeasuredHeight();
			int leftVol = rightColVol - widthVol;
			vol.layout(leftVol, paddingTop, leftVol + widthVol, paddingTop + heightVol);
		}	
		
		// Layout Chart column - should adjust if it touches arrow first
		if(chart!=null)
		{
			int w = widthColChart;
			int h = b-t - paddingChart * 2;
			// The chart is put against the right edge less one gap (1000 - 169 - 32 = 799 in the
			// example) and shifted left if it would come within paddingChart of the arrow.
			int x = r-l - w - getGapW();
			
			int arrowLeft = arrow.getLeft();
			if(x + w + paddingChart > arrowLeft)
			{
				x = arrowLeft - paddingChart - w;
			}
			
			// The chart's height is the row height less paddingChart on top and bottom, and this
			// centres it vertically.
			int y = (b - t - h)/2;
			chart.layout(x, y, x+w, y+h);
		}

    }

	
	@Override
	public int getRowHeight() {
		if(height == -1)
		{
			// The dp height is scaled to pixels once, e.g. 75 dp at a ratio of 1.5 gives 112 px.
			height = (int)((BloombergHelper.getInstance().isBigTabletDevice() ? height10 : height7) 
					* BloombergHelper.getInstance().getDPIScalingRatio());
		}
		
		return height;
	}
	
	/**
	 * Each child is looked up again by id, so this works before the first layout. leaders picks
	 * which min/max percent pair in stats scales the bar.
	 */
	public void updateData(MarketSecurityItem item, MoversChangeStats stats, boolean leaders)
	{		
		// The ticker string is used both as the ticker text and as the key for the sparkline
		// chart.
		String tkr = item.Values.get("px:WBTKR");

		TextView v = null;
		v = (TextView) findViewById(R.id.name);
		if (v != null) {
			v.setText(item.Values.get("px:DS520"));
		}

		v = (TextView) findViewById(R.id.ticker);
		if (v != null) {
			v.setText(tkr);
		}

		v = (TextView) findViewById(R.id.last);
		if (v != null) {
			v.setText(item.Values.get("px:PR005"));
		}

		v = (TextView) findViewById(R.id.time);
		if (v != null) {
			v.setText(item.Values.get("px:UTIME"));
		}

		v = (TextView) findViewById(R.id.netchng);
		if (v != null) {
			v.setText(item.Values.get("px:PR051"));
		}

		v = (TextView) findViewById(R.id.pctchng);
		if (v != null) {
			v.setText(item.Values.get("px:PR052"));
		}

		GradientBar b = (GradientBar) findViewById(R.id.bar);
		if (b != null) {
			String sPct = item.Values.get("px:PR052");
			// A leading minus sign on the percent string picks the down colour; null or any other
			// text picks the up colour.
			if(sPct!=null && sPct.startsWith("-"))
			{
				b.setColor(BloombergHelper.getInstance().getMarketDownColor());
			}
			else
			{
				b.setColor(BloombergHelper.getInstance().getMarketUpColor());
			}
			
			try {
				// A null string becomes NaN, and a zero or NaN value also yields a NaN ratio.
				Float pct = sPct == null ? Float.NaN : Float.valueOf(sPct);
				if (pct.isNaN()) {
					b.setRatio(Float.NaN);
				}
				else {
					if (pct < 0) {
						pct = new Float(-pct.floatValue());
					}
					if (pct != 0) {
						// The absolute percent is mapped linearly into [0.1, 1], e.g. min 1, max
						// 5, "-3": (3 - 1) / 4 * 0.9 + 0.1 = 0.55. An empty or inverted range
						// gives 1.0.
						float minPct = leaders ? stats.minPctLdrs : stats.minPctLgrs;
						float maxPct = leaders ? stats.maxPctLdrs : stats.maxPctLgrs;
						float pctLn = maxPct - minPct;
						pct = pct - minPct; // [0, pctLn]
						pct = pctLn > 0 ? pct / pctLn * 0.90f + 0.10f : 1.0f; // [0.1, 1]	
						b.setRatio(pct);
					}
					else {
						b.setRatio(Float.NaN);
					}
				}
			}
			catch (NumberFormatException e) {
				// Text that does not parse as a float leaves the bar with a NaN ratio rather than
				// failing the update.
				b.setRatio(Float.NaN);
			}
		}

		v = (TextView) findViewById(R.id.volume);
		if (v != null) {
			v.setText(item.Values.get("px:PR013"));
		}
		
		ChartView c = (ChartView) findViewById(R.id.chart);
		if (c != null) {
			c.setTicker(tkr);
			// The download manager's status for this ticker is handed to the chart; any nonzero
			// status marks the chart as already drawn.
			int paint_action = SparklineChartDownloadManager.getInstance().getSparklineChartStatus(tkr);
			c.setChartHasBeenDrawn(paint_action != 0);
			c.getSparklineChart2(tkr, paint_action);
		}
	}

	private int getGapW()
	{
		if(gapWNow == -1)
		{
			// The device size is read once per process and reused by every row.
			gapWNow = BloombergHelper.getInstance().isBigTabletDevice() ? gapW10 : gapW7;
		}
		
		return gapWNow;
	}
	
	private int getChartWeightCol()
	{
		if(weightChartCol == -1)
		{
			weightChartCol = BloombergHelper.getInstance().isBigTabletDevice() ? weightChartCol10 : weightChartCol7;
		}
		
		return weightChartCol;
	}

}
