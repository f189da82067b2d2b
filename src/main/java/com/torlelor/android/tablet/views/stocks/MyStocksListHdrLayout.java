/*
 * Lays out the portrait My Stocks list header by hand. The stock label sits at a fixed left
 * padding, and the last, chng and value labels are right-aligned to the right edges of columns
 * taking 50, 20 and 23 percent of the row width. A triangle image is placed from the value label's
 * measured size, so the value label is handled first. Labels use sizes from the preceding measure
 * pass and are centered vertically.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;

public class MyStocksListHdrLayout extends MyStocksRowLayout {

	private static final int paddingLeft = 10;
	private static final int weightNameLastCol = 50;
	private static final int weightChngCol = 20;
	private static final int weightValCol = 23;
	private static final int weightArrowCol = 7;

	private static final int weightTotal = 100;

	private static final int heightRow = 50;
	
	private TextView stock = null;
	private TextView last = null;
	private TextView chng = null;
	private TextView val = null;
	private View triangle = null;
	
	public MyStocksListHdrLayout(Context context) {
		super(context);
	}

	public MyStocksListHdrLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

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
				
		if(stock == null){
			stock = (TextView)findViewById(R.id.stock);
		}
		if(stock != null){
			int width = stock.getMeasuredWidth();
			int height = stock.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = paddingLeft;
			int right = left + width;
			int bottom = top + height;
			stock.layout(left, top, right, bottom);
		}
		// Example with rowWidth 600: the columns are 300, 120 and 138 wide, so last ends at 300,
		// chng at 420 and value at 558.
		int wNameLastCol = (rowWidth * weightNameLastCol) / weightTotal;
		
		if(last == null){
			last = (TextView)findViewById(R.id.last);
		}
		if(last != null){
			int width = last.getMeasuredWidth();
			int height = last.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = wNameLastCol - width;
			int right = left + width;
			int bottom = top + height;
			last.layout(left, top, right, bottom);
		}
		
		int wChngCol = (rowWidth * weightChngCol) / weightTotal;

		if(chng == null){
			chng = (TextView)findViewById(R.id.chng);
		}
		if(chng != null){
			int width = chng.getMeasuredWidth();
			int height = chng.getMeasuredHeight();
			int top = (rowHeight - height) >> 1;
			int left = wNameLastCol + wChngCol - width;
			int right = left + width;
			int bottom = top + height;
			chng.layout(left, top, right, bottom);
		}
		
		int wValCol = (rowWidth * weightValCol) / weightTotal;
		// These stay 0 when the value label is not found, which puts the triangle at the value
		// column's right edge.
		int valHeight = 0;
		int valWidth = 0;
		
		if(val == null){
			val = (TextView)findViewById(R.id.tableHeader_col1);
		}
		if(val != null){
			valWidth = val.getMeasuredWidth();
			valHeight = val.getMeasuredHeight();
			int top = (rowHeight - valHeight) >> 1;
			int left = wNameLastCol + wChngCol + wValCol - valWidth;
			int right = left + valWidth;
			int bottom = top + valHeight;
			val.layout(left, top, right, bottom);
		}
		
		if(triangle == null){
			triangle = findViewById(R.id.tableHeader_image_col1);
		}
		if(triangle != null){
			//The triangle sits just left of the value header text, aligned to its top.
			int width = triangle.getMeasuredWidth();
			int height = triangle.getMeasuredHeight();
			// The top is 4 pixels above the value label's top and is computed from the value
			// height, not the triangle's own height.
			int top = ((rowHeight - valHeight) >> 1) - 4;
			// The +10 pulls the triangle 10 pixels into the value label. For example, a value
			// label 80 wide ending at 558 starts at 478, so a 20-wide triangle spans 468 to 488.
			int left = wNameLastCol + wChngCol + wValCol - valWidth - width + 10;
			int right = left + width;
			int bottom = top + height;
			triangle.layout(left, top, right, bottom);
		}
		
	}
}
