/*
 * Holds the column weights, paddings and line thickness for landscape My Stocks data rows. It also
 * computes one row height per process from the device type and the DPI scaling ratio.
 */
package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.util.BloombergHelper;

public class MyStocksLandscapeRowLayout {

	/**
	 * These weights equal the private copies in MyStocksLandscapeHdrLayout; keep both sets the
	 * same when changing one.
	 */
	public static final int weightTotal = 100;
	public static final int weightNameLastCol = 24;
	public static final int weightChngCol = 12;
	public static final int weightGapCol = 2;
	public static final int weightValCol = 12;
	public static final int weightPosCol = 10;
	public static final int weightBoughtCol = 10;
	public static final int weightPLCol = 10;
	public static final int weightChartCol = 16;
	public static final int weightArrowCol = 4;

	public static final int paddingTop = 8;
	public static final int paddingLeft = 10;
	public static final int paddingRight = 9;
	public static final int paddingLeftChart = 12;
	public static final int paddingTopChart = 12;
	public static final int paddingBottomChart = 12;
	public static final int gapNameTime = 10;

	public static final int thickLine = 1;

	private static final int heightRow5 = 50;

	private static final int heightRow7 = 60;

	private static final int heightRow10 = 74;

	/**
	 * Cached scaled height, where -1 means not computed yet. Because the field is static, the
	 * first result is kept for the life of the process.
	 */
	private static int height = -1;
	
	/**
	 * Big tablets are checked first and take 74, 5-inch tablets take 50 and others 60. The value
	 * is multiplied by the DPI ratio and truncated; for example, 60 * 1.5 gives 90.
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
