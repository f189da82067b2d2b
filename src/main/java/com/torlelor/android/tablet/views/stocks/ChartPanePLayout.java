/*
 * Lays out a chart pane: the legend panel across the top, a large chart below it on the left, a
 * column of five labelled small charts on the right that share the big chart's top and height, and
 * an indicator centered at the bottom. onMeasure lets RelativeLayout measure every child, caches
 * the child views once, then re-measures the charts at exact sizes. The big chart takes 75% of the
 * width and the small charts what is left after gaps and the third label's width. onLayout
 * positions children from these sizes and from the references cached during measuring.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;

public class ChartPanePLayout extends RelativeLayout {
	/**
	 * Raw pixel values with no density scaling; gapBigChartTop also serves as the horizontal gap
	 * between the big chart and the label column.
	 */
	private static final int gapBigChartTop = 8;
	private static final int gapBigChartBottom = 16;
	private static final int gapPeridBigChart = 8; 
	private static final int gapPeridSmallChart = 2; 
	private static final int gapSmallChart = 6;
	private static final int paddingLeft = 10;
	private static final int paddingRight = 15;
	private static final int paddingTop = 10;
	private static final int paddingBottom = 6;
	/**
	 * Percentage of the full parent width given to the big chart.
	 */
	private static final int weightBigChart = 75;
	
	private View legendPanel = null;
	private View label0 = null;
	private View label1 = null;
	private View label2 = null;
	private View label3 = null;
	private View label4 = null;
	
	private View smallChart0 = null;
	private View smallChart1 = null;
	private View smallChart2 = null;
	private View smallChart3 = null;
	private View smallChart4 = null;
	private View bigChart = null;
	private View indicator = null;
	
    /**
     * Set after the first lookup even if some views were not found, so findComponents never
     * searches again.
     */
    private boolean componentsFound = false;
    
	public ChartPanePLayout(Context context) {
		super(context);
	}
	
	public ChartPanePLayout(Context context, AttributeSet attrs)  {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Must run first, since the sizing below reads the measured sizes of the legend panel,
		// label2 and indicator.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Unlike the landscape-style pane, the width follows the parent's measure spec.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		this.setMeasuredDimension(width, height);
		
		findComponents();
		int wBigChart = getBigChartWidth(width);

		// measure big chart 
		int hBigChart = height - paddingTop - legendPanel.getMeasuredHeight() - gapBigChartTop - gapBigChartBottom - paddingBottom - indicator.getMeasuredHeight();
        if (bigChart != null) {
        	bigChart.measure( 
        			MeasureSpec.makeMeasureSpec(wBigChart, MeasureSpec.EXACTLY), 
        			MeasureSpec.makeMeasureSpec(hBigChart, MeasureSpec.EXACTLY)
        	);
        }
		
		// measure small charts
		int wSmallChart = getSmallChartWidth(width, wBigChart);
		// The small charts split the big chart's height, so the column lines up with it: hBigChart
		// 300 gives (300-24)/5 = 55 per chart, with the remainder dropped.
		int hSmallChart = (hBigChart - 4*gapSmallChart) / 5;
		int widthSpec = MeasureSpec.makeMeasureSpec(wSmallChart, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(hSmallChart, MeasureSpec.EXACTLY);
        if (smallChart0 != null) {
        	smallChart0.measure(widthSpec, heightSpec); 
        }
        if (smallChart1 != null) {
        	smallChart1.measure(widthSpec, heightSpec); 
        }
        if (smallChart2 != null) {
        	smallChart2.measure(widthSpec, heightSpec); 
        }
        if (smallChart3 != null) {
        	smallChart3.measure(widthSpec, heightSpec); 
        }		
        if (smallChart4 != null) {
        	smallChart4.measure(widthSpec, heightSpec); 
        }		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Unlike the landscape-style pane, this width comes from the layout bounds rather than
		// from screen metrics.
		int wP = r - l;
		int hP = b - t;
		
		// layout legend panel
        if (legendPanel != null) {
    		int x = paddingLeft;
    		int y = paddingTop;
    		int w = legendPanel.getMeasuredWidth();
            int h = legendPanel.getMeasuredHeight();
            legendPanel.layout(x, y, x + w, y + h);
        }
		
        // layout big chart
		int bigChartTop = paddingTop + legendPanel.getMeasuredHeight() + gapBigChartTop;
        if (bigChart != null) {
    		int x = paddingLeft;
    		int y = bigChartTop;
            int w = bigChart.getMeasuredWidth();
            int h = bigChart.getMeasuredHeight();
            bigChart.layout(x, y, x + w, y + h);
        }
		
		// Recomputed from the layout width instead of read from bigChart, so it matches the
		// measured width only when wP equals the width measured in onMeasure.
		int bigChartWidth = getBigChartWidth(wP);
		// With width 500 and label2 40, the big chart is 375, small charts 500-10-375-8-40-2-15 =
		// 50, and the column starts at 500-15-50 = 435, past the big chart, a gap and a label.
		int smalChartAreaLeft = wP - paddingRight - getSmallChartWidth(wP, bigChartWidth);
        //layout small charts
        int x = smalChartAreaLeft;
		int y = bigChartTop;
        if (smallChart0 != null) {
        	int w = smallChart0.getMeasuredWidth();
        	int h = smallChart0.getMeasuredHeight();
        	smallChart0.layout(x, y, x + w, y + h);
	        
        	// position label for smallChart0
	        if (label0 != null) {
	    		int lw = label0.getMeasuredWidth();
	    		int lh = label0.getMeasuredHeight();
	    		// Each label sits left of its small chart, gapPeridSmallChart away, and is
	    		// vertically centered on it by halving the height difference.
	    		int lx = x - gapPeridSmallChart - lw;
	    		int ly = y + ((h - lh) >> 1);
	    		label0.layout(lx, ly, lx + lw, ly + lh);
	        }
	        
	        // The next chart moves down by this chart's height plus gapSmallChart; an absent chart
	        // leaves no gap.
	        y += h + gapSmallChart;
        }
        if (smallChart1 != null) {
        	int w = smallChart1.getMeasuredWidth();
        	int h = smallChart1.getMeasuredHeight();
        	smallChart1.layout(x, y, x + w, y + h);
        	
        	// position label for smallChart1
        	if (label1 != null) {
	    		int lw = label1.getMeasuredWidth();
	    		int lh = label1.getMeasuredHeight();
	    		int lx = x - gapPeridSmallChart - lw;
	    		int ly = y + ((h - lh) >> 1);
	    		label1.layout(lx, ly, lx + lw, ly + lh);
        	}
        	
	        y += h + gapSmallChart;
        }
        if (smallChart2 != null) {
        	int w = smallChart2.getMeasuredWidth();
        	int h = smallChart2.getMeasuredHeight();
        	smallChart2.layout(x, y, x + w, y + h);
        	
        	// position label for smallChart2
        	if (label2 != null) {
	    		int lw = label2.getMeasuredWidth();
	    		int lh = label2.getMeasuredHeight();
	    		int lx = x - gapPeridSmallChart - lw;
	    		int ly = y + ((h - lh) >> 1);
	    		label2.layout(lx, ly, lx + lw, ly + lh);
        	}        	
	        y += h + gapSmallChart;
        }
        if (smallChart3 != null) {
        	int w = smallChart3.getMeasuredWidth();
        	int h = smallChart3.getMeasuredHeight();
        	smallChart3.layout(x, y, x + w, y + h);
        	
        	// position label for smallChart3
        	if (label3 != null) {
	    		int lw = label3.getMeasuredWidth();
	    		int lh = label3.getMeasuredHeight();
	    		int lx = x - gapPeridSmallChart - lw;
	    		int ly = y + ((h - lh) >> 1);
	    		label3.layout(lx, ly, lx + lw, ly + lh);
        	}         	
	        y += h + gapSmallChart;
        }
        if (smallChart4 != null) {
        	int w = smallChart4.getMeasuredWidth();
        	int h = smallChart4.getMeasuredHeight();
        	smallChart4.layout(x, y, x + w, y + h);
        	
        	// position label for smallChart4
        	if (label4 != null) {
	    		int lw = label4.getMeasuredWidth();
	    		int lh = label4.getMeasuredHeight();
	    		int lx = x - gapPeridSmallChart - lw;
	    		int ly = y + ((h - lh) >> 1);
	    		label4.layout(lx, ly, lx + lw, ly + lh);
        	}         	
	        y += h + gapSmallChart;
        }
		
        // position indicator centered at the bottom
        if (indicator != null) {
        	int w = indicator.getMeasuredWidth();
        	int h = indicator.getMeasuredHeight();
        	// Centered across the full width and placed above the bottom padding, independent of
        	// the charts.
        	x = (wP - w) >> 1;
        	y = hP - h - paddingBottom;
            indicator.layout(x, y, x + w, y + h);
        }
	}
	
	/**
	 * Looks up and caches the child views by id on the first call only; onLayout relies on this
	 * having run during measuring.
	 */
	private void findComponents() {
		if (this.componentsFound == false) {
	        legendPanel = findViewById(R.id.my_stocks_chart_legend_relative_layout);
	        label0 = findViewById(R.id.sparkline_legend_0);
	        label1 = findViewById(R.id.sparkline_legend_1);
	        label2 = findViewById(R.id.sparkline_legend_2);
	        label3 = findViewById(R.id.sparkline_legend_3);
	        label4 = findViewById(R.id.sparkline_legend_4);
	        
	        smallChart0 = findViewById(R.id.sparkline_0);
	        smallChart1 = findViewById(R.id.sparkline_1);
	        smallChart2 = findViewById(R.id.sparkline_2);
	        smallChart3 = findViewById(R.id.sparkline_3);
	        smallChart4 = findViewById(R.id.sparkline_4);
	        bigChart = findViewById(R.id.my_Stocks_charts_text_layout_big);
	        indicator = findViewById(R.id.my_stocks_chart_flip_indicator_relative_layout);
	        
	        this.componentsFound = true;
		}
	}

	private int getBigChartWidth(int widthParent) {
		// Integer math: width 500 gives 500*75/100 = 375.
		return widthParent * weightBigChart / 100;
	}
	
	private int getSmallChartWidth(int parentWidth, int bigChartWidth) {
		// Small-chart width is what the big chart leaves after paddings, one gap, label2's width
		// and the label gap; label2's width is used for every label.
		return parentWidth - paddingLeft - bigChartWidth - gapBigChartTop - label2.getMeasuredWidth() - gapPeridSmallChart - paddingRight;
	}
}
