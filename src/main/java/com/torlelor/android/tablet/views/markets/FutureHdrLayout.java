/*
 * Positions the header labels over the futures rows, using the same weight, padding and gap
 * constants as FutureRowLayout so each label lines up with its column. onLayout picks the
 * arrangement from the helper's portrait flag, not from the changed argument. Portrait uses four
 * columns and hides the time label; landscape uses six columns and shows it. Labels are looked up
 * by id on first layout and cached, and a missing label is skipped. Nothing is placed in the
 * leftmost landscape column, where the rows show the ticker.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Custom layout for Future header row.
 * 
 *
 */
public class FutureHdrLayout extends RelativeLayout
{
	private static final int weightNameColL = 14;
	private static final int weightLastColL = 11;
	private static final int weightTimeColL = 11;
	private static final int weightChgColL = 11;
	private static final int weightPctColL = 11;
	private static final int weightTickerColL = 15;
	
	/**
	 * On a 5-inch tablet in landscape, this much weight moves from the ticker column to the name
	 * column.
	 */
	private static final int weightAdjustL5 = 4;
			
	private static final int numGapsL = 5;	
	private static final int numGapsP = 3;	
		
	private static final int weightTotalL = 
		weightNameColL + weightLastColL + weightTimeColL + weightChgColL + weightPctColL + weightTickerColL;
	/**
	 * Portrait weights: 25 + 20 + 20 + 20 = 85, shared by the name, last, change and percent
	 * columns with three gaps.
	 */
	private static final int weightTotalP = 85;
		
	private static final int weightNameColP = 25;
	private static final int weightLastColP = 20;
	private static final int weightChgColP = 20;
	private static final int weightPctColP = 20;
	
	private static final int paddingLeft = 9;
	private static final int paddingRight = 9;
			
	private static final int gapWL = 32;	
	private static final int gapWP = 32;
		
	private View index = null;
	private View last = null;
	private View time = null;
	private View chg = null;
	private View pct = null;
	
	public FutureHdrLayout(Context context) 
	{
		super(context);
	}

	public FutureHdrLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public FutureHdrLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
						
		if ( index == null )
			index = findViewById(R.id.index);
		
		if ( last == null )
			last = findViewById(R.id.last);
		
		if ( time == null )
			time = (TextView) findViewById(R.id.time);
		if ( chg == null )
			chg = findViewById(R.id.chg);

		if ( pct == null )
			pct = (TextView) findViewById(R.id.pct);
				
		if ( BloombergHelper.getInstance().isPortraitMode() )
		{
			// Example at r - l = 600: 600 - 18 - 96 leaves 486, so name gets 486*25/85 = 142 and
			// each weight-20 column gets 114. The right edges of last, chg and pct then fall at
			// 297, 443 and 589.
			int width = r - l - (paddingLeft+paddingRight);
			width -= gapWP * numGapsP;
			int widthColName = (width * weightNameColP) / weightTotalP;
			int widthColLast = (width * weightLastColP) / weightTotalP;
			int widthColChg = (width * weightChgColP) / weightTotalP;
			int widthColPct = (width * weightPctColP) / weightTotalP;
			
			// index:
			if ( index != null )
			{
				int w = index.getWidth();
				int h = index.getHeight();
				
				int x = paddingLeft;
				int y = (b - t - h) / 2;
								
				index.layout(x, y, x + w, y + h);
			}
			
			// last:
			int rightColLast = paddingLeft + widthColName + gapWP + widthColLast;
			
			if ( last != null )
			{
				int w = last.getWidth();
				int h = last.getHeight();
				
				int x = rightColLast - w;
				int y = (b - t - h) / 2;
								
				last.layout(x, y, x + w, y + h);
			}
			
			// chg:
			int rightColChg = rightColLast + gapWP + widthColChg;
			
			if ( chg != null )
			{
				int w = chg.getWidth();
				int h = chg.getHeight();
				
				int x = rightColChg - w;
				int y = (b - t - h) / 2;
								
				chg.layout(x, y, x + w, y + h);
			}
			
			// pct:
			int rightColPct = rightColChg + gapWP + widthColPct;
			
			if ( pct != null )
			{
				int w = pct.getWidth();
				int h = pct.getHeight();
				
				int x = rightColPct;
				int y = (b - t - h) / 2;
								
				pct.layout(x - w, y, x, y + h);
			}
			
			if ( time != null )
			{
				// Portrait has no time column, so the label is hidden; the landscape branch makes
				// it visible again.
				time.setVisibility(GONE);
			}
		}
		else
		{
			// Example at r - l = 1280: 1280 - 18 - 160 leaves 1102 over weight 73, so the ticker
			// gets 1102*15/73 = 226, name 211 and each weight-11 column 166. On a 5-inch tablet
			// the ticker gets weight 11 (166) and name gets 18 (271).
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
			
			// index starts at the name column's left edge, 9 + 226 + 32 = 267 in the example, and
			// is left-aligned; the later labels are right-aligned to x.
			int x = paddingLeft + widthColTicker + gapWL;
			
			// index:
			if ( index != null )
			{
				int w = index.getWidth();
				int h = index.getHeight();
				
				int y = (b - t - h) / 2;
								
				index.layout(x, y, x + w, y + h);
			}
			// x becomes the right edge of the last column: 267 + 211 + 32 + 166 = 676. Each later
			// step adds a gap and the next column width, so the edges fall at 874, 1072 and 1270.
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
				time.setVisibility(VISIBLE);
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
				pct.setVisibility(VISIBLE);
				
				int w = pct.getWidth();
				int h = pct.getHeight();
				
				int y = (b - t - h) / 2;
								
				pct.layout(x - w, y, x, y + h);
			}
		}	
	}

}
