/*
 * Gives pixel sizes and layout constants for detail stock rows, scaled by the device DPI ratio
 * from BloombergHelper. getRowHeight picks 172 for big tablets, 100 for 5-inch ones, else 144,
 * then scales and keeps the result in height. For example a ratio of 1.5 on a 7-inch tablet gives
 * (int)(1.5 * 144) = 216. heightTopPanel is worked out when the class loads, so BloombergHelper
 * must be ready by then.
 */
package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.util.BloombergHelper;

public class MyStocksDetailRowLayout {
		
	private static final int heightRow7 = 144;
	private static final int heightRow5 = 100;
	private static final int heightRow10 = 172;

	public static final int heightTopPanelLP = 60;
	public static final int heightTopPanel5LP = 40;
	
	public static final int paddingLeft = 9;
	public static final int paddingTop = 6;
	public static final int paddingRight = 9;
	public static final int paddingBottom = 6;
	
	public static final int paddingBarLeft = 8;
	public static final int paddingBarRight = 8;
	public static final int paddingArrLeft = 8;
	
	public static final int weight1stCol = 10;
	public static final int weight2ndCol = 10;
	public static final int weight3rdCol = 10;
	
	/**
	 * Totals 30, so each of the three equal weights gives its column a third of the width.
	 */
	public static final int weightTotal = weight1stCol+weight2ndCol+weight3rdCol;
	
	public static final int	gapBetweenVals = 12;	
	public static final int	widthClrBar = 15;
	public static final int	widthSepBar = 1;
	
	/**
	 * Stays -1 until getRowHeight first computes the scaled height.
	 */
	private static int height = -1;
	
	public static int getRowHeight() {
		if (height == -1) {
			height = (int) (BloombergHelper.getInstance().getDPIScalingRatio() *
					(BloombergHelper.getInstance().isBigTabletDevice() ? heightRow10 :
						BloombergHelper.getInstance().is5InchTablet() ? heightRow5 : heightRow7));
		}
		return height;
	}
	
	public static int heightTopPanel = (int) (BloombergHelper.getInstance().
			getDPIScalingRatio() * ((BloombergHelper.getInstance().is5InchTablet()) ? 
			heightTopPanel5LP : heightTopPanelLP));
}
