/*
 * Lays out a chart pane: a legend panel at the top left, a large chart to its right, a column of
 * five small charts each with a label on its left, and an indicator centered at the bottom.
 * onMeasure first lets RelativeLayout measure every child, then caches the child views and
 * re-measures the big and small charts at exact sizes worked out from the legend's and the third
 * label's measured widths. onLayout places children from those measured sizes and cached
 * references, so it depends on onMeasure having run. The pane width comes from screen metrics, not
 * from the parent's measure spec.
 */
package com.torlelor.android.tablet.views.stocks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class ChartPaneLLayout extends RelativeLayout {
	/**
	 * Gaps and paddings are raw pixel counts, used directly in measure specs and layout
	 * coordinates with no density scaling.
	 */
	private static final int gapBigChartLeft = 10;
	private static final int gapBigChartBottom = 16;
	/**
	 * Horizontal gap between the big chart and the label column; gapPeridSmallChart is the gap
	 * between a label and its small chart.
	 */
	private static final int gapPeridBigChart = 8; 
	private static final int gapPeridSmallChart = 2; 
	private static final int gapSmallChart = 6;
	private static final int paddingLeft = 9;
	private static final int paddingRight = 9;
	private static final int paddingTop = 16;
	private static final int paddingBottom = 6;
	/**
	 * Percentage of the width left after paddings, legend, gaps and label that goes to the big
	 * chart; the small charts get the remaining 20%.
	 */
	private static final int weightBigChart = 80;
	
	/**
	 * Fraction of the screen-derived width that getPaneWidth gives this pane.
	 */
	private static final float ratioChartPane = 0.60f;
	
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
     * Set once findComponents has run, even if some lookups returned null, so missing views are
     * not looked up again.
     */
    private boolean componentsFound = false;
    
	public ChartPaneLLayout(Context context) {
		super(context);
	}
	
	public ChartPaneLLayout(Context context, AttributeSet attrs)  {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Must run first: it measures every child, and the sizing below reads the measured sizes
		// of the legend panel, label2 and indicator.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The measured width ignores widthMeasureSpec and always uses getPaneWidth; only the
		// height follows the parent.
		int width = getPaneWidth();
		
		this.setMeasuredDimension(width, height);
		
		findComponents();
		// With width 600, legend 100 and label2 40, the free width is 600-9-100-10-8-40-2-9 = 422,
		// so the big chart gets 422*80/100 = 337.
		int wBigChart = getBigChartWidth(width);

		// measure big chart 
		int hBigChart = height - gapBigChartBottom - paddingTop - paddingBottom - indicator.getMeasuredHeight();
        if (bigChart != null) {
        	bigChart.measure( 
        			MeasureSpec.makeMeasureSpec(wBigChart, MeasureSpec.EXACTLY), 
        			MeasureSpec.makeMeasureSpec(hBigChart, MeasureSpec.EXACTLY)
        	);
        }
		
		// measure small charts
		int wSmallChart = getSmallChartWidth(width, wBigChart);
		// The five small charts and their four gaps fill the padded height, so height 400 gives
		// (400-16-6-24)/5 = 70, with the remainder dropped.
		int hSmallChart = (height - paddingTop - paddingBottom - 4*gapSmallChart) / 5;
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

		// Uses the same screen-derived width as onMeasure rather than r - l, so positions agree
		// with the measured sizes.
		int wP = getPaneWidth();
		int hP = b - t;
		
		int wLegendPanel = 0;
        if (legendPanel != null) {
    		int x = paddingLeft;
    		int y = paddingTop;
    		wLegendPanel = legendPanel.getMeasuredWidth();
            int h = legendPanel.getMeasuredHeight();
            legendPanel.layout(x, y, x + wLegendPanel, y + h);
        }
        
        // layout big chart 
		int bigChartWidth = 0;
        if (bigChart != null) {
    		// The big chart starts right of the legend panel, level with the pane's top padding.
    		int x = wLegendPanel + paddingLeft + gapBigChartLeft;
    		int y = paddingTop;
            bigChartWidth = bigChart.getMeasuredWidth();
            int h = bigChart.getMeasuredHeight();
            bigChart.layout(x, y, x + bigChartWidth, y + h);
        }
		
		// Right-aligns the small-chart column; with the numbers above, 600-9-85 = 506, which
		// equals 9+100+10+337+8+40+2, the point just past the big chart, its gap, a label and the
		// label gap.
		int smalChartAreaLeft = wP - paddingRight - getSmallChartWidth(wP, bigChartWidth);
        //layout small charts
        int x = smalChartAreaLeft;
		int y = paddingTop;
        if (smallChart0 != null) {
        	int w = smallChart0.getMeasuredWidth();
        	int h = smallChart0.getMeasuredHeight();
        	smallChart0.layout(x, y, x + w, y + h);
	        
        	// position label for smallChart0
	        if (label0 != null) {
	    		int lw = label0.getMeasuredWidth();
	    		int lh = label0.getMeasuredHeight();
	    		// The label sits left of its small chart, separated by gapPeridSmallChart, and is
	    		// vertically centered on it; a label wider than label2 reaches into the gap beside
	    		// the big chart.
	    		int lx = x - gapPeridSmallChart - lw;
	    		int ly = y + ((h - lh) >> 1);
	    		label0.layout(lx, ly, lx + lw, ly + lh);
	        }
	        
	        // Each present chart moves the next one down by its height plus gapSmallChart; an
	        // absent chart takes up no space.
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
        	// Horizontally centered in the pane width and aligned to the bottom padding,
        	// independent of the charts above.
        	x = (wP - w) >> 1;
        	y = hP - h - paddingBottom;
            indicator.layout(x, y, x + w, y + h);
        }
	}
	
	/**
	 * Looks up and caches the child views by id on the first call only; later calls return at
	 * once.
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
	
	private int getPaneWidth() {
		// Result is 60% of the helper's height-pixel value minus three border widths, cast to int:
		// 800 pixels with a border width of 10 gives (800-30)*0.6 = 462.
		int wScreen = BloombergHelper.getInstance().getHeightPixels();
	    return (int) ((wScreen - BloombergHelper.getBorderWidth()*3)  * ratioChartPane);
	}
	
	private int getBigChartWidth(int widthParent) {
		// Removes paddings, legend width, the big-chart gap, label2 width and the label gap from
		// the parent width, then keeps weightBigChart percent; label2's width stands in for every
		// label.
		return (widthParent - paddingLeft - legendPanel.getMeasuredWidth() - gapBigChartLeft - gapPeridBigChart - label2.getMeasuredWidth() - gapPeridSmallChart - paddingRight) * weightBigChart / 100;
	}
	
	private int getSmallChartWidth(int parentWidth, int bigChartWidth) {
		// Returns whatever the big chart leaves of the same free width, so the two widths always
		// add up to it.
		return parentWidth - paddingLeft - legendPanel.getMeasuredWidth() - gapBigChartLeft - bigChartWidth - gapPeridBigChart - label2.getMeasuredWidth() - gapPeridSmallChart - paddingRight;
	}
}
