/*
 * Holds the column weights, paddings and line thickness for portrait My Stocks list rows, and
 * computes one row height per process from the device type and DPI ratio.
 */
package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.util.BloombergHelper;

public class MyStocksListRowLayout {

	/**
	 * These weights equal the private copies in MyStocksListHdrLayout.
	 */
	public static final int weightTotal = 100;
	public static final int weightNameLastCol = 50;
	public static final int weightChngCol = 20;
	public static final int weightValCol = 23;
	public static final int weightArrowCol = 7;

	public static final int paddingTop = 5;
	public static final int paddingLeft = 10;
	public static final int paddingRight = 9;
	public static final int gapNameTime = 10;

	public static final int thickLine = 1;

	private static final int heightRow5 = 50;

	private static final int heightRow7 = 60;

	private static final int heightRow10 = 74;

	private static int height = -1;
	
	/**
	 * Big tablet is checked before 5-inch, giving 74, 50 or 60. The value is scaled by the DPI
	 * ratio, truncated and cached in the static field; for example, 74 * 2.0 gives 148.
	 */
	public static int getRowHeight(){

		if(height == -1){
			height = (int)((BloombergHelper.getInstance().isBigTabletDevice() ? heightRow10 : 
					       (BloombergHelper.getInstance().is5InchTablet() ?   heightRow5 :   heightRow7))
					       * BloombergHelper.getInstance().getDPIScalingRatio());
		}
		
		return height;
		
	}
	
}
