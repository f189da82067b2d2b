/*
 * Lays out and fills one futures row with six cells: ticker, name, last, time, change and percent
 * change. updateData writes text from a MarketSecurityItem, adjustLayout picks text styles for
 * ticker and time, getRowHeight gives a DPI-scaled height for the current orientation, and
 * onLayout places the cells. Portrait stacks name over ticker and last over time in a merged left
 * column, beside vertically centred change and percent columns. Landscape puts all six cells on
 * one centred line in weighted columns. Child views are looked up by id when first needed in any
 * of these methods and then cached; a missing one is skipped.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Custom layout for Future row.
 *
 */
public class FutureRowLayout extends SecurityRowLayout
{
	/**
	 * Landscape weights sum to weightTotalL = 73 and equal FutureHdrLayout's, so the header labels
	 * sit over these columns.
	 */
	private static final int weightNameColL = 14;
	private static final int weightLastColL = 11;
	private static final int weightTimeColL = 11;
	private static final int weightChgColL = 11;
	private static final int weightPctColL = 11;
	private static final int weightTickerColL = 15;
	
	private static final int weightAdjustL5 = 4;
			
	private static final int numGapsL = 5;	
	private static final int numGapsP = 3;	
		
	private static final int weightTotalL = 
		weightNameColL + weightLastColL + weightTimeColL + weightChgColL + weightPctColL + weightTickerColL;
	/**
	 * In portrait, name and last share one merged column of weight 25 + 20, out of 85.
	 */
	private static final int weightTotalP = 85;
		
	private static final int weightNameColP = 25;
	private static final int weightLastColP = 20;
	private static final int weightChgColP = 20;
	private static final int weightPctColP = 20;
	
	private static final int paddingLeft = 9;
	private static final int paddingRight = 9;
	/**
	 * Top inset for the two stacked lines in portrait; spacingLine adds space between those lines.
	 */
	private static final int paddingTop = 6;
		
	private static final int gapWL = 32;	
	private static final int gapWP = 32;
	
	private static final int spacingLine = 0;
			
	private TextView ticker = null;
	private TextView name = null;
	private TextView last = null;
	private TextView time = null;
	private TextView chg = null;
	private TextView pct = null;
	
	/**
	 * Base heights for portrait and landscape on regular and big tablets; heightP and heightL
	 * cache the DPI-scaled values, with -1 meaning not yet computed.
	 */
	private static final int height7P = 60;
	private static final int height10P = 75;
	private int heightP = -1;
	
	private static final int height7L = 55;
	private static final int height10L = 60;
	private int heightL = -1;
		
	public FutureRowLayout(Context context) 
	{
		super(context);
	}

	public FutureRowLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public FutureRowLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
				
		if ( ticker == null )
			ticker = (TextView) findViewById(R.id.ticker);
		
		if ( name == null )
			name = (TextView) findViewById(R.id.name);
		
		if ( last == null )
			last = (TextView) findViewById(R.id.last);
		
		if ( time == null )
			time = (TextView) findViewById(R.id.time);
		if ( chg == null )
			chg = (TextView) findViewById(R.id.chg);

		if ( pct == null )
			pct = (TextView) findViewById(R.id.pct);
										
		if ( BloombergHelper.getInstance().isPortraitMode() )
		{
			// Example at r - l = 600: 486 is left after padding and three gaps, so the merged
			// column gets 486*45/85 = 257 and change and percent get 114 each. last and time end
			// at 9 + 257 + 32 = 298, chg at 444 and pct at 590.
			int width = r - l - (paddingLeft+paddingRight);
			width -= gapWP * numGapsP;
			int widthColNameLast = (width * (weightNameColP + weightLastColP)) / weightTotalP;
			int widthColChg = (width * weightChgColP) / weightTotalP;
			int widthColPct = (width * weightPctColP) / weightTotalP;
			
			// Stays 0 when name is missing, so the ticker moves up to the top inset.
			int heightName = 0;
			
			// name:
			if ( name != null )
			{
				int w = name.getWidth();
				heightName = name.getHeight();
								
				name.layout(paddingLeft, paddingTop, paddingLeft + w, paddingTop + heightName);
			}

			// Stays 0 when last is missing, so time moves up to the top inset.
			int heightLast = 0;
			
			// last:
			int rightColLast = paddingLeft + widthColNameLast + gapWP;
			
			if ( last != null )
			{
				int w = last.getWidth();
				heightLast = last.getHeight();
								
				last.layout(rightColLast - w, paddingTop, rightColLast, paddingTop + heightLast);
			}
			
			// time:
			int widthTime = 0;
			
			if ( time != null )
			{
				widthTime = time.getWidth();
				int h = time.getHeight();
				
				time.layout(rightColLast - widthTime, paddingTop + heightLast + spacingLine, rightColLast, paddingTop + heightLast + spacingLine + h);
			}
			
			// ticker:
			if ( ticker != null )
			{
				int w = ticker.getWidth();
				// Caps the ticker so it and the time text below the first line do not overlap:
				// with a 257 column and a time 80 wide, the ticker is at most 177.
				if ( w > widthColNameLast - widthTime )
					w = widthColNameLast - widthTime;
				int h = ticker.getHeight();
								
				ticker.layout(paddingLeft, paddingTop + heightName + spacingLine, paddingLeft + w, paddingTop + heightName + spacingLine + h);
			}
			
			int leftColChg = rightColLast + gapWP;
			
			// chg:
			int rightColChg = leftColChg + widthColChg;
			
			if ( chg != null )
			{
				int w = chg.getWidth();
				int h = chg.getHeight();
				
				int x = rightColChg - w;
				// chg and pct are centred on the full row height, spanning both stacked lines.
				int y = (b - t - h) / 2;
								
				chg.layout(x, y, x + w, y + h);
			}
			
			// pct:
			int rightColPct = rightColChg + gapWP + widthColPct;
			
			if ( pct != null )
			{
				int w = pct.getWidth();
				int h = pct.getHeight();
				
				int x = rightColPct - w;
				int y = (b - t - h) / 2;
								
				pct.layout(x, y, x + w, y + h);
			}
		}
		else
		{
			// Same arithmetic as the header: at r - l = 1280, 1102 is shared over weight 73, and a
			// 5-inch tablet moves 4 weight from ticker to name.
			int width = r - l - (paddingLeft+paddingRight);
			width -= gapWL * numGapsL;
			int weightAdjust = 0;
			if ( BloombergHelper.getInstance().is5InchTablet() )
				weightAdjust = weightAdjustL5;
			int widthColTicker = (width * (weightTickerColL - weightAdjust)) / weightTotalL;
			int widthColName = (width * (weightNameColL + weightAdjust)) / weightTotalL;
			int widthColLast = (width * weightLastColL) / weightTotalL;
			int widthColTime = (width * weightTimeColL) / weightTotalL;
			int widthColChg = (width * weightChgColL) / weightTotalL;
			int widthColPct = (width * weightPctColL) / weightTotalL;
			
			// Ticker and name are left-aligned at their column starts; last, time, chg and pct are
			// right-aligned to x, which each step moves to the next column's right edge.
			int x = paddingLeft;
			
			// ticker:
			if ( ticker != null )
			{
				int w = ticker.getWidth();
				int h = ticker.getHeight();
				
				int y = (b - t - h) / 2;
								
				ticker.layout(x, y, x + w, y + h);
			}
			x += widthColTicker + gapWL;
			
			// name:
			if ( name != null )
			{
				int w = name.getWidth();
				int h = name.getHeight();
				
				int y = (b - t - h) / 2;
								
				name.layout(x, y, x + w, y + h);
			}
			x += (widthColName + gapWL + widthColLast);
			
			// last:
			if ( last != null )
			{
				int w = last.getWidth();
				int h = last.getHeight();
				
				int y = (b - t - h) / 2;
								
				last.layout(x - w, y, x, y + h);
			}
			x += (widthColTime + gapWL);
			
			// time:
			if ( time != null )
			{
				int w = time.getWidth();
				int h = time.getHeight();
				
				int y = (b - t - h) / 2;
								
				time.layout(x - w, y, x, y + h);
			}
			x += (widthColChg + gapWL);
					
			// chg:
			if ( chg != null )
			{
				int w = chg.getWidth();
				int h = chg.getHeight();
				
				int y = (b - t - h) / 2;
								
				chg.layout(x - w, y, x, y + h);
			}
			x += (widthColPct + gapWL);
			
			// pct:
			if ( pct != null )
			{
				int w = pct.getWidth();
				int h = pct.getHeight();
				
				int y = (b - t - h) / 2;
								
				pct.layout(x - w, y, x, y + h);
			}
		}
	}

	@Override
	public int getRowHeight() 
	{
		// Both heights are computed on the first call: 60 and 55 (75 and 60 on a big tablet) times
		// the DPI ratio, truncated, so 55 * 1.5 = 82.5 gives 82.
		if ( heightP == -1 )
		{		
			int baseHeight = height7P;
			if ( BloombergHelper.getInstance().isBigTabletDevice() )
			{
				baseHeight = height10P;			
			}
			
			double ratio = BloombergHelper.getInstance().getDPIScalingRatio();
	
			heightP = (int)(baseHeight * ratio); 
		}
		
		if ( heightL == -1 )
		{		
			int baseHeight = height7L;
			if ( BloombergHelper.getInstance().isBigTabletDevice() )
			{
				baseHeight = height10L;			
			}
			
			double ratio = BloombergHelper.getInstance().getDPIScalingRatio();
	
			heightL = (int)(baseHeight * ratio); 
		}
		
		// The portrait height is returned only when the helper reports orientation 1; any other
		// value returns the landscape height.
		int screenOri = BloombergHelper.getInstance().getScreenOrientation();
		if ( screenOri == 1 ) 
		{
			return heightP;
		}
		else
		{
			return heightL;
		}
	}
	
	@Override
	public void adjustLayout(int orientation)
	{
		boolean isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
		
		if ( ticker == null )
		{
			ticker = (TextView) findViewById(R.id.ticker);
		}
		if ( ticker != null )
		{
			// Styles depend only on whether the device is a big tablet; adjustTextStyle receives
			// both with the orientation.
			adjustTextStyle(ticker, orientation, isBigTab ? R.style.T06_10 : R.style.T05_7, isBigTab ? R.style.T15_10 : R.style.T18_7);
		}

		if ( time == null )
		{
			time = (TextView) findViewById(R.id.time);
		}
		if ( time != null )
		{
			// The inverted condition here picks the same second style as the ticker call, so
			// ticker and time get identical style pairs.
			adjustTextStyle(time, orientation, isBigTab ? R.style.T06_10 : R.style.T05_7, !isBigTab ? R.style.T18_7 : R.style.T15_10);
		}	
	}
	
	public void updateData(MarketSecurityItem item)
	{
		if ( name == null )
		{
			name = (TextView) findViewById(R.id.name);
		}
		if ( name != null )
		{
			name.setText(item.ShortName);
		}

		if ( ticker == null )
		{
			ticker = (TextView) findViewById(R.id.ticker);
		}
		if ( ticker != null )
		{
			// Shows the Id up to its first :IND, so ABC:IND becomes ABC; an Id without it is shown
			// whole.
			int pos = item.Id.indexOf(":IND");
			if ( pos >= 0 )
				ticker.setText(item.Id.substring(0, pos));
			else
				ticker.setText(item.Id);
			
		}

		if ( last == null )
		{
			last = (TextView) findViewById(R.id.last);
		}
		if ( last != null )
		{
			// last, time, chg and pct each show the item's Values entry under its own fixed key.
			last.setText(item.Values.get("px:PR005"));
		}

		if ( time == null )
		{
			time = (TextView) findViewById(R.id.time);
		}
		if ( time != null )
		{
			time.setText(item.Values.get("px:UTIME"));
		}

		if ( chg == null )
		{
			chg = (TextView) findViewById(R.id.chg);
		}
		if ( chg != null )
		{
			chg.setText(item.Values.get("px:PR051"));
		}
		
		if ( pct == null )
		{
			pct = (TextView) findViewById(R.id.pct);
		}
		if ( pct != null )
		{
			pct.setText(item.Values.get("px:PR052"));
		}
			
	}
		
}
