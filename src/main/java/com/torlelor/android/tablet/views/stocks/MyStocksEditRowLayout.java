/*
 * Positions the edit-row children by hand instead of using the RelativeLayout rules. The row runs
 * left to right: move-up arrow, move-down arrow, ticker, position, price, delete icon, with a
 * one-pixel line along the bottom. calculateWeightedWidth turns the row width into one gap width
 * and three text column widths. onMeasure sizes the text fields with those widths and picks the
 * row height. onLayout recomputes the widths from its own bounds and places each child with a
 * running left offset, centering it vertically. The paddings are set in every constructor and
 * depend on the device type.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class MyStocksEditRowLayout extends RelativeLayout {

	//The 4 stretchable gaps take 20 percent of the variable width.
	//The ticker, position, price fields have a total weight of 300.
	//The variable width excludes the 2 arrow buttons, the icon spacing, the delete button and the 2 paddings.
	private static final int gapRatio = 20;
	private static final int numGaps = 4;
	private static final int weightTicker = 100;
	private static final int weightPosition = 100;
	private static final int weightPrice = 100;
	private static final int weightTotal = 300;
	
	/**
	 * Icon sizes, spacing and paddings are passed straight to layout() as pixel coordinates;
	 * nothing scales them for density or reads them from the child views.
	 */
	private static final int widthDelIcon = 34;
	private static final int heightDelIcon = 34;
	private static final int widthUpDownIcon = 43;
	private static final int heightUpDownIcon = 43;
	
	private static final int spacingIcon = 9;
	/**
	 * calculatePaddings uses the ...10 pair on big tablet devices and the ...7 pair otherwise.
	 */
	private static final int paddingLeft10 = 30;
	private static final int paddingLeft7 = 15;
	private static final int paddingRight10 = 30;
	private static final int paddingRight7 = 15;
	
	private int paddingLeft = 0;
	private int paddingRight = 0;
	
	/**
	 * Lower bound on the row height that onMeasure reports.
	 */
	private static final int heightRowMin = 65;

	/**
	 * Children are looked up by id on first use and then cached. A view that is not found stays
	 * null, its slot is skipped in layout, and the lookup runs again on the next pass.
	 */
	private View upIcon = null;
	private View downIcon = null;
	private View ticker = null;
	private View position = null;
	private View price = null;
	private View delIcon = null;
	private View line = null;
	
	/**
	 * Written only by onMeasure and passed to setMeasuredDimension.
	 */
	private int prevMeasuredW = -1;
	private int prevMeasuredH = -1;
	
	/**
	 * Filled by calculateWeightedWidth. onMeasure sizes the text children with these values and
	 * onLayout advances its offset by them; each pass recomputes them from the width it receives.
	 */
	private int wGap = 0;
	private int wTicker = 0;
	private int wPosition = 0;
	private int wPrice = 0;
	
	public MyStocksEditRowLayout(Context context) {
		super(context);
	
		calculatePaddings();
	}

	public MyStocksEditRowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		calculatePaddings();
	}

	public MyStocksEditRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		calculatePaddings();
	}
	
	/**
	 * Runs in every constructor, so the paddings are set before the first measure pass;
	 * calculateWeightedWidth subtracts them.
	 */
	private void calculatePaddings(){
		
		boolean isBigtab = BloombergHelper.getInstance().isBigTabletDevice();
		
		if(isBigtab){
			paddingLeft = paddingLeft10;
		}
		else{
			paddingLeft = paddingLeft7;
		}
		
		if(isBigtab){
			paddingRight = paddingRight10;
		}
		else{
			paddingRight = paddingRight7;
		}
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	
		if(upIcon == null){
			upIcon = findViewById(R.id.btn_my_stock_row_move_up);
		}
		if(downIcon == null){
			downIcon = findViewById(R.id.btn_my_stock_row_move_down);
		}
		if(ticker == null){
			ticker = findViewById(R.id.mystock_edit_row_ticker);
		}
		if(position == null){
			position = findViewById(R.id.mystock_edit_row_position);
		}
		if(price == null){
			price = findViewById(R.id.mystock_edit_row_price);
		}
		if(delIcon == null){
			delIcon = findViewById(R.id.btn_my_stock_row_delete);
		}
		if(line == null){
			line = findViewById(R.id.line);
		}
		
		//Hokus pokus spread the components over the width and add some stretchable gaps
		//along the way.
		calculateWeightedWidth(r - l);
		
		// The widths were just recomputed from the final layout width, which can differ from the
		// width onMeasure used. The text fields keep their measured widths while the offsets
		// follow the new columns.
		int curOffset = paddingLeft;
		
		if(upIcon != null){
			int width = widthUpDownIcon;
			int height = heightUpDownIcon;
			int top = (b - t - height) / 2;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			upIcon.layout(left, top, right, bottom);
			// The space between the two arrows is the fixed spacingIcon, not a stretchable gap.
			curOffset += spacingIcon + widthUpDownIcon;
		}
		
		if(downIcon != null){
			int width = widthUpDownIcon;
			int height = heightUpDownIcon;
			int top = (b - t - height) / 2;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			downIcon.layout(left, top, right, bottom);
			// First of the four stretchable gaps; the other three follow the ticker, position and
			// price columns.
			curOffset += wGap + widthUpDownIcon;
		}
		
		if(ticker != null){
			int width = ticker.getMeasuredWidth();
			int height = ticker.getMeasuredHeight();
			int top = (b - t - height) / 2;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			ticker.layout(left, top, right, bottom);
			// The offset advances by the full column width, not the ticker's measured width, so
			// the next column's start does not move with the ticker text. The ticker is measured
			// AT_MOST and can be narrower than its column.
			curOffset += wTicker + wGap;
		}
		
		if(position != null){
			int width = position.getMeasuredWidth();
			int height = position.getMeasuredHeight();
			int top = (b - t - height) / 2;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			position.layout(left, top, right, bottom);
			curOffset += wPosition + wGap;
		}

		if(price != null){
			int width = price.getMeasuredWidth();
			int height = price.getMeasuredHeight();
			int top = (b - t - height) / 2;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			price.layout(left, top, right, bottom);
			curOffset += wPrice + wGap;
		}
		
		if(delIcon != null){
			int width = widthDelIcon;
			int height = heightDelIcon;
			int top = (b - t - height) / 2;
			int left = curOffset;
			int right = left + width;
			int bottom = top + height;
			delIcon.layout(left, top, right, bottom);
		}
		
		if(line != null){
			// One-pixel strip on the last row of pixels, spanning from 0 to the width less one.
			line.layout(0, (b - t) - 1, (r - l) - 1, (b - t));
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// The RelativeLayout pass measures all children first. The three text fields are measured
		// again below with the weighted widths, which replaces those results.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		calculateWeightedWidth(parentWidth);
		
		if(ticker == null){
			ticker = findViewById(R.id.mystock_edit_row_ticker);
		}
		if(ticker != null){
			// The ticker may shrink to its content within its column, while position and price
			// below are forced to the exact column width.
			ticker.measure(MeasureSpec.makeMeasureSpec(wTicker, MeasureSpec.AT_MOST), 
						   MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		if(position == null){
			position = findViewById(R.id.mystock_edit_row_position);
		}
		if(position != null){
			position.measure(MeasureSpec.makeMeasureSpec(wPosition, MeasureSpec.EXACTLY), 
					   		 MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		if(price == null){
			price = findViewById(R.id.mystock_edit_row_price);
		}
		if(price != null){
			price.measure(MeasureSpec.makeMeasureSpec(wPrice, MeasureSpec.EXACTLY), 
					      MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		
		prevMeasuredW = parentWidth;
		// Height follows the parent only when the mode is EXACTLY. For AT_MOST or UNSPECIFIED it
		// starts from zero and is then raised to the minimum and to the content.
		prevMeasuredH = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) ? parentHeight : 0;
		
		if(prevMeasuredH < heightRowMin){
			prevMeasuredH = heightRowMin;
		}
		if(position != null){
			// Position height plus 2 pixels above and below. For example, position measured at 70
			// with a non-exact spec gives 74 instead of 65.
			if((position.getMeasuredHeight() + 2 * 2) > prevMeasuredH){
				prevMeasuredH = position.getMeasuredHeight() + 2 * 2;
			}
		}
		
		setMeasuredDimension(prevMeasuredW, prevMeasuredH);
	}

	/**
	 * Example on a big tablet with wTotal 800: fixed columns 2*43+9+34=129, padding 60, wVar 611,
	 * wGap 12220/100=122 then /4=30, wCols 611-120=491, and each text column 49100/300=163, so 2
	 * pixels are lost to rounding. If wTotal is below the fixed columns plus padding, wVar and all
	 * the widths go negative; nothing clamps them.
	 */
	private void calculateWeightedWidth(int wTotal){
		
		int wFixedCols = 2 * widthUpDownIcon + spacingIcon + widthDelIcon;
		int wPadding = paddingLeft + paddingRight;
		int wVar = wTotal - wFixedCols - wPadding;
		wGap = (wVar * gapRatio / 100) / numGaps;
		int wCols = wVar - (numGaps * wGap);
		
		wTicker = (wCols * weightTicker) / weightTotal;
		wPosition = (wCols * weightPosition) / weightTotal;
		wPrice = (wCols * weightPrice) / weightTotal;
		
	}
	
}
