/*
 * Lays out the landscape My Stocks header labels by hand across a row whose column widths are
 * fixed percentages of the row width. The stock label sits at a fixed left padding. The last,
 * chng, value, pl and today labels are right-aligned to the right edge of their column; position
 * and bought are left-aligned to the column start. A running offset adds up the column widths in
 * order, with an empty gap column between value and position. Labels keep their sizes from the
 * preceding measure pass and are centered vertically.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torlelor.android.tablet.R;

public class MyStocksLandscapeHdrLayout extends MyStocksRowLayout {

	/**
	 * Pixels from the row's left edge to the stock label.
	 */
	private static final int paddingLeft = 10;
	/**
	 * Each column width is rowWidth * weight / 100, truncated.
	 */
	private static final int weightTotal = 100;
	private static final int weightNameLastCol = 24;
	private static final int weightChngCol = 12;
	private static final int weightGapCol = 2;
	private static final int weightValCol = 12;
	private static final int weightPosCol = 10;
	private static final int weightBoughtCol = 10;
	private static final int weightPLCol = 10;
	private static final int weightChartCol = 16;
	private static final int weightArrowCol = 4;

	private static final int heightRow = 50;
	
	/**
	 * Label views, looked up by id on first layout and cached; a label that is not found is
	 * skipped.
	 */
	private TextView stock = null;
	private TextView last = null;
	private TextView chng = null;
	private TextView val = null;
	private TextView pos = null;
	private TextView bought = null;
	private TextView pl = null;
	private TextView today = null;
	
	public MyStocksLandscapeHdrLayout(Context context) {
		super(context);
	}

	public MyStocksLandscapeHdrLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fixed height, unlike MyStocksLandscapeRowLayout.getRowHeight, which scales by device type
	 * and DPI ratio.
	 */
	@Override
	public int getRowHeight(){
			
		return heightRow;
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		//Hokus pokus spread the components over the width such that the
		//right edges of the columns line up with the corresponding width of
		//the data cell.
		int rowWidth = r - l;
		int rowHeight = b - t;
		// Running left edge of the current column; the stock label does not use it and is placed
		// at paddingLeft.
		int curOffset = 0;
				
		if(stock == null){
			stock = (TextView)findViewById(R.id.stock);
		}
		if(stock != null){
			int width = stock.getMeasuredWidth();
			int height = stock.getMeasuredHeight();
			// Shifting right by one halves the free height to center the label; a label taller
			// than the row gets a negative top.
			int top = (rowHeight - height) >> 1;
			int left = paddingLeft;
			int right = left + width;
			int bottom = top + height;
			stock.layout(left, top, right, bottom);
		}
		// Example with rowWidth 1000: the name/last column is 240 wide, so a 60-wide last label
		// spans 180 to 240. Chng ends at 360 and value at 480; a 20 gap then puts position at 500
		// and bought at 600, pl ends at 800 and today ends at 960.
		int wNameLastCol = (rowWidth * weightNameLastCol) / weightTotal;
		
		if(last == null){
			last = (TextView)findViewById(R.id.last);
		}
		if(last != null){
			int width = last.getMeasuredWidth();
			int height = last.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = curOffset + wNameLastCol - width;
			int right = left + width;
			int bottom = top + height;
			last.layout(left, top, right, bottom);
		}
		
		curOffset += wNameLastCol;
		int wChngCol = (rowWidth * weightChngCol) / weightTotal;

		if(chng == null){
			chng = (TextView)findViewById(R.id.chng);
		}
		if(chng != null){
			int width = chng.getMeasuredWidth();
			int height = chng.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = curOffset + wChngCol - width;
			int right = left + width;
			int bottom = top + height;
			chng.layout(left, top, right, bottom);
		}
		
		curOffset += wChngCol;
		int wValCol = (rowWidth * weightValCol) / weightTotal;

		if(val == null){
			val = (TextView)findViewById(R.id.value);
		}
		if(val != null){
			int width = val.getMeasuredWidth();
			int height = val.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = curOffset + wValCol - width;
			int right = left + width;
			int bottom = top + height;
			val.layout(left, top, right, bottom);
		}
		
		curOffset += wValCol;
		int wGapCol = (rowWidth * weightGapCol) / weightTotal;

		// The gap column holds no label; it only pushes position and bought to the right.
		curOffset += wGapCol;
		int wPosCol = (rowWidth * weightPosCol) / weightTotal;
		
		if(pos == null){
			pos = (TextView)findViewById(R.id.position);
		}
		if(pos != null){
			int width = pos.getMeasuredWidth();
			int height = pos.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			// Position and bought start at the column's left edge instead of aligning right like
			// the other columns.
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			pos.layout(left, top, right, bottom);
		}
		
		curOffset += wPosCol;
		int wBoughtCol = (rowWidth * weightBoughtCol) / weightTotal;
		
		if(bought == null){
			bought = (TextView)findViewById(R.id.bought_at);
		}
		if(bought != null){
			int width = bought.getMeasuredWidth();
			int height = bought.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			bought.layout(left, top, right, bottom);
		}
		
		curOffset += wBoughtCol;
		int wPLCol = (rowWidth * weightPLCol) / weightTotal;
		
		if(pl == null){
			pl = (TextView)findViewById(R.id.pl);
		}
		if(pl != null){
			int width = pl.getMeasuredWidth();
			int height = pl.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = curOffset + wPLCol - width;
			int right = left + width;
			int bottom = top + height;
			pl.layout(left, top, right, bottom);
		}
		
		curOffset += wPLCol;
		int wTodayCol = (rowWidth * weightChartCol) / weightTotal;
		
		if(today == null){
			today = (TextView)findViewById(R.id.today);
		}
		if(today != null){
			int width = today.getMeasuredWidth();
			int height = today.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = curOffset + wTodayCol - width;
			int right = left + width;
			int bottom = top + height;
			today.layout(left, top, right, bottom);
		}
	}
}
