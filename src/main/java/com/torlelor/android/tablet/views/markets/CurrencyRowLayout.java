/*
 * Lays out and fills one row of a currency cross-rate grid: a ticker cell followed by six rate
 * cells for CAD, USD, CHF, EUR, GBP and JPY. updateData writes the row's rates, adjustLayout picks
 * text styles by device and orientation, onLayout places the cells in weighted columns, and
 * getRowHeight gives a cached, DPI-scaled height. Each of these methods looks up a child view by
 * id the first time it needs it and keeps it in a field, so they work in any call order. A child
 * missing from the inflated layout is skipped rather than failing.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Custom layout for currency row.
 *
 */
public class CurrencyRowLayout extends SecurityRowLayout
{
	/**
	 * Relative column widths that sum to weightTotal (6 + 5 × 10 + 8 = 64); each column gets that
	 * share of the width left after padding and gaps.
	 */
	private static final int weightTicker = 6;
	private static final int weightCAD = 10;
	private static final int weightUSD = 10;
	private static final int weightCHF = 10;
	private static final int weightEUR = 10;
	private static final int weightGBP = 10;
	private static final int weightJPY = 8;
		
	private static final int weightTotal = 
		weightTicker + weightCAD + weightUSD
		+ weightCHF + weightEUR + weightGBP + weightJPY;
	
	private static final int paddingLeft = 9;
	private static final int paddingRight = 9;
	
	/**
	 * Fixed space between adjacent columns; seven columns give six gaps, hence numGaps.
	 */
	private static final int gapW = 20;	
	private static final int numGaps = 6;	
			
	private TextView ticker = null;
	private TextView CAD = null;
	private TextView USD = null;
	private TextView CHF = null;
	private TextView EUR = null;
	private TextView GBP = null;
	private TextView JPY = null;
	
	private View line = null;

	/**
	 * Base row heights for regular and big tablets before DPI scaling; height caches the scaled
	 * result, with -1 meaning not yet computed.
	 */
	private static final int height7 = 45;
	private static final int height10 = 50;
	private int height = -1;
	
	/**
	 * Shown in the cell whose currency is the row's own, in place of a value taken from the item.
	 */
	private static final String myself = "1.0000";
	
	public CurrencyRowLayout(Context context) 
	{
		super(context);
		curOrientation = -1;
	}

	public CurrencyRowLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		curOrientation = -1;
	}

	public CurrencyRowLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		curOrientation = -1;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The superclass layout runs first; the layout calls below then set the final bounds of
		// these cells, so they override it.
		super.onLayout(changed, l, t, r, b);
				
		if ( ticker == null )
			ticker = (TextView) findViewById(R.id.ticker);
		if ( CAD == null )
			CAD = (TextView) findViewById(R.id.CAD);
		if ( USD == null )
			USD = (TextView) findViewById(R.id.USD);
		if ( CHF == null )
			CHF = (TextView) findViewById(R.id.CHF);
		if ( EUR == null )
			EUR = (TextView) findViewById(R.id.EUR);
		if ( GBP == null )
			GBP = (TextView) findViewById(R.id.GBP);
		if ( JPY == null )
			JPY = (TextView) findViewById(R.id.JPY);
		if ( line == null )
			line = findViewById(R.id.line);
								
		// Example at r - l = 800: 800 - 18 padding - 120 of gaps leaves 662, so the ticker gets
		// 662*6/64 = 62, each weight-10 column 103 and JPY 82, with integer division dropping the
		// fractions.
		int width = r - l - (paddingLeft+paddingRight);
		width -= gapW * numGaps;
		int widthTicker = (width * weightTicker) / weightTotal;		
		int widthCAD = (width * weightCAD) / weightTotal;
		int widthUSD = (width * weightUSD) / weightTotal;
		int widthCHF = (width * weightCHF) / weightTotal;
		int widthEUR = (width * weightEUR) / weightTotal;
		int widthGBP = (width * weightGBP) / weightTotal;
		int widthJPY = (width * weightJPY) / weightTotal;
		
		// The ticker is left-aligned at the padding, and every rate cell is right-aligned to x,
		// its column's right edge. Each cell keeps its own measured width and is centred
		// vertically with (b - t - h) / 2.
		int x = paddingLeft;
		
		if ( ticker != null )
		{
			int w = ticker.getWidth();
			int h = ticker.getHeight();
			int y = (b - t - h) / 2;
			ticker.layout(x, y, x + w, y + h);
		}
		// Skips the ticker column and one gap and adds the CAD width, so x becomes the CAD right
		// edge: 9 + 62 + 20 + 103 = 194 in the example. Each later step adds one gap and the next
		// column width, so the JPY edge ends at 788.
		x += (widthTicker + gapW + widthCAD);
		
		if ( CAD != null )
		{
			int w = CAD.getWidth();
			int h = CAD.getHeight();
			int y = (b - t - h) / 2;
			CAD.layout(x - w, y, x, y + h);
		}
		x += (widthUSD + gapW);
		
		if ( USD != null )
		{
			int w = USD.getWidth();
			int h = USD.getHeight();
			int y = (b - t - h) / 2;
			USD.layout(x - w, y, x, y + h);
		}
		x += (widthCHF + gapW);
		
		if ( CHF != null )
		{
			int w = CHF.getWidth();
			int h = CHF.getHeight();
			int y = (b - t - h) / 2;
			CHF.layout(x - w, y, x, y + h);
		}
		x += (widthEUR + gapW);
		
		if ( EUR != null )
		{
			int w = EUR.getWidth();
			int h = EUR.getHeight();
			int y = (b - t - h) / 2;
			EUR.layout(x - w, y, x, y + h);
		}
		x += (widthGBP + gapW);
		
		if ( GBP != null )
		{
			int w = GBP.getWidth();
			int h = GBP.getHeight();
			int y = (b - t - h) / 2;
			GBP.layout(x - w, y, x, y + h);
		}
		x += (widthJPY + gapW);
		
		if ( JPY != null )
		{
			int w = JPY.getWidth();
			int h = JPY.getHeight();
			int y = (b - t - h) / 2;
			JPY.layout(x - w, y, x, y + h);
		}
		
		if ( line != null )
		{
			// A one-pixel strip across the full width at the row's bottom edge, in coordinates
			// relative to this view.
			line.layout(0, b - t - 1, r - l, b - t);
		}
	}

	@Override
	public int getRowHeight() 
	{
		// Computed once per instance as 45, or 50 on a big tablet, times the DPI ratio and then
		// truncated: 45 * 1.5 = 67.5 gives 67. Later calls return the cached value even if the
		// ratio changes.
		if ( height == -1 )
		{		
			int baseHeight = height7;
			if ( BloombergHelper.getInstance().isBigTabletDevice() )
			{
				baseHeight = height10;			
			}
			
			double ratio = BloombergHelper.getInstance().getDPIScalingRatio();
	
			height = (int)(baseHeight * ratio); 
		}
		
		return height;
	}
	
	@Override
	public void adjustLayout(int orientation)
	{
		// On a 5-inch tablet the column-header row restyles only its ticker; its rate cells keep
		// their current style.
		if ( getId() == R.id.col_hdr && BloombergHelper.getInstance().is5InchTablet() )
		{
			if ( ticker == null )
			{
				ticker = (TextView) findViewById(R.id.ticker);
			}
			if ( ticker != null )
			{
				adjustTextStyle(ticker, orientation, R.style.T09_5, R.style.T09_7);
			}
		}
		else
		{
			// The first style for the rate cells depends on the device class (5-inch, big tablet,
			// or other), and the second depends only on whether it is a big tablet.
			// adjustTextStyle receives both styles with the orientation.
			int resValPort = R.style.T07_7;
			if ( BloombergHelper.getInstance().is5InchTablet() )
			{
				resValPort = R.style.T07_5;
			}
			else if ( BloombergHelper.getInstance().isBigTabletDevice() )
			{
				resValPort = R.style.T09_10;
			}
			
			int resValLand = R.style.T18_7;
			if ( BloombergHelper.getInstance().isBigTabletDevice() )
			{
				resValLand = R.style.T15_10;
			}
			
			// On a big tablet the ticker is left untouched here, and only the six rate cells are
			// styled.
			if ( !BloombergHelper.getInstance().isBigTabletDevice() )
			{
				if ( ticker == null )
				{
					ticker = (TextView) findViewById(R.id.ticker);
				}
				if ( ticker != null )
				{
					adjustTextStyle(ticker, orientation, R.style.T14_7, R.style.T22_7);
				}
			}
			if ( CAD == null )
			{
				CAD = (TextView) findViewById(R.id.CAD);
			}
			if ( CAD != null )
			{
				adjustTextStyle(CAD, orientation, resValPort, resValLand);
			}
			if ( USD == null )
			{
				USD = (TextView) findViewById(R.id.USD);
			}
			if ( USD != null )
			{
				adjustTextStyle(USD, orientation, resValPort, resValLand);
			}
			if ( CHF == null )
			{
				CHF = (TextView) findViewById(R.id.CHF);
			}
			if ( CHF != null )
			{
				adjustTextStyle(CHF, orientation, resValPort, resValLand);
			}
			if ( EUR == null )
			{
				EUR = (TextView) findViewById(R.id.EUR);
			}
			if ( EUR != null )
			{
				adjustTextStyle(EUR, orientation, resValPort, resValLand);
			}
			if ( GBP == null )
			{
				GBP = (TextView) findViewById(R.id.GBP);
			}
			if ( GBP != null )
			{
				adjustTextStyle(GBP, orientation, resValPort, resValLand);
			}
			if ( JPY == null )
			{
				JPY = (TextView) findViewById(R.id.JPY);
			}
			if ( JPY != null )
			{
				adjustTextStyle(JPY, orientation, resValPort, resValLand);
			}
		}	
	}
	
	/**
	 * This can run before the first layout, so each cell is looked up here too. The row's currency
	 * is its ShortName: for EUR, the EUR cell shows 1.0000 and every other cell shows the
	 * item.Values entry under that cell's code.
	 */
	public void updateData(MarketSecurityItem item)
	{
		if ( ticker == null )
		{
			ticker = (TextView) findViewById(R.id.ticker);
		}
		if ( ticker != null )
		{
			ticker.setText(item.ShortName);
		}
		
		// tkr is compared with each column code below, so ShortName must be non-null.
		String tkr = item.ShortName;
		
		if ( CAD == null )
		{
			CAD = (TextView) findViewById(R.id.CAD);
		}
		if ( CAD != null )
		{
			if ( tkr.equals("CAD") )
				CAD.setText(myself);
			else
				CAD.setText(item.Values.get("CAD"));
		}
		
		if ( USD == null )
		{
			USD = (TextView) findViewById(R.id.USD);
		}
		if ( USD != null )
		{
			if ( tkr.equals("USD") )
				USD.setText(myself);
			else
				USD.setText(item.Values.get("USD"));
		}
		
		if ( CHF == null )
		{
			CHF = (TextView) findViewById(R.id.CHF);
		}
		if ( CHF != null )
		{
			if ( tkr.equals("CHF") )
				CHF.setText(myself);
			else
				CHF.setText(item.Values.get("CHF"));
		}
		
		if ( EUR == null )
		{
			EUR = (TextView) findViewById(R.id.EUR);
		}
		if ( EUR != null )
		{
			if ( tkr.equals("EUR") )
				EUR.setText(myself);
			else
				EUR.setText(item.Values.get("EUR"));
		}
		
		if ( GBP == null )
		{
			GBP = (TextView) findViewById(R.id.GBP);
		}
		if ( GBP != null )
		{
			if ( tkr.equals("GBP") )
				GBP.setText(myself);
			else
				GBP.setText(item.Values.get("GBP"));
		}
		
		if ( JPY == null )
		{
			JPY = (TextView) findViewById(R.id.JPY);
		}
		if ( JPY != null )
		{
			if ( tkr.equals("JPY") )
				JPY.setText(myself);
			else
				JPY.setText(item.Values.get("JPY"));
		}			
	}
		
}
