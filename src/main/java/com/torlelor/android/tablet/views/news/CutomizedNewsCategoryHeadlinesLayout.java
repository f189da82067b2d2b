/*
 * Sizes and positions four headline boxes and a headline list inside a RelativeLayout, overriding
 * the parent's own arrangement. onMeasure looks up the children, computes sizes with
 * calcSizeValues, shows or hides the lower two boxes when the helper's screen orientation changes,
 * then measures every child at exact sizes. onLayout recomputes the same sizes and places the
 * children. In portrait the boxes form a two-by-two grid above a full-width list; in landscape
 * only the first two boxes show, stacked in a left column, with the list to their right.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CutomizedNewsCategoryHeadlinesLayout extends RelativeLayout {
	
	/**
	 * Tag for every log line written by this class.
	 */
	public static final String me = "CutomizedNewsCategoryHeadlinesLayout";
	
	/**
	 * Starts at 0, which matches neither the portrait nor the landscape constant, so the first
	 * onMeasure always runs adjustLayout.
	 */
	private int curOrientation;
	
	public CutomizedNewsCategoryHeadlinesLayout(Context context) {
		super(context);
		// Before inflation adds the children, findViewById finds nothing and the fields stay null;
		// onMeasure calls initParts again to fill them.
		initParts();
	}

	public CutomizedNewsCategoryHeadlinesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParts();
	}

	public CutomizedNewsCategoryHeadlinesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParts();
	}
	
	
	// HEIGHT of box for portrait mode
	private int cust_hdl_box_h_p = 306;
    // WIDTH of box for landscape mode
	private int cust_hdl_box_w_l = 426;
	
	// padding = width of margins
	private int padding = 8;

	// width and height of cust_hdl_boxes
	private int cust_hdl_box_10_w = 0;
	private int cust_hdl_box_10_h = 0;
	
	// width and height of norm_hdl_lst rel layout
	private int norm_hdl_lst_rel_layout_10_w = 0;
	private int norm_hdl_lst_rel_layout_10_h = 0;
	
	RelativeLayout custHdl_0;
	RelativeLayout custHdl_1;
	RelativeLayout custHdl_2;
	RelativeLayout custHdl_3;
	
	RelativeLayout normHdlLstRelLayout;
	

	/**
	 * In portrait the box width comes from the helper's screen width, not from w. With 800 screen
	 * pixels and padding 8, each box is (800-24)/2 = 388 wide and the list is 784 wide.
	 */
	public void calcSizeValues(int w, int h){
		// IS PORTRAIT ?
		if(BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {	        	
        	cust_hdl_box_10_w = (BloombergHelper.getInstance().getWidthPixels() - 3*padding) / 2;       
        	cust_hdl_box_10_h = cust_hdl_box_h_p;
        	norm_hdl_lst_rel_layout_10_w = BloombergHelper.getInstance().getWidthPixels() - 2*padding;
        	// Leaves room for the 1-pixel top offset, two box rows and three gaps; with h=1000 the
        	// list gets 1000-1-24-612 = 363.
        	norm_hdl_lst_rel_layout_10_h = h-1 - 3*padding - 2*cust_hdl_box_10_h;
        }
        else {
        	cust_hdl_box_10_w = cust_hdl_box_w_l;
        	// Two stacked boxes share the height; with h=700 each gets (700-1-16)/2 = 341 after
        	// integer division.
        	cust_hdl_box_10_h = (h - 1 - 2*padding) / 2;
        	// The width comes from the helper's height pixels minus the fixed left column and
        	// three paddings.
        	norm_hdl_lst_rel_layout_10_w = BloombergHelper.getInstance().getHeightPixels() - cust_hdl_box_w_l - 3*padding;
        	norm_hdl_lst_rel_layout_10_h = h-1 - padding;            
        }
	}
	
	/**
	 * Looks up only the fields that are still null, so repeated calls from onMeasure cost nothing
	 * after the first success.
	 */
	public void initParts() {
		
		if (custHdl_0 == null) {
			custHdl_0 = (RelativeLayout)findViewById(R.id.custHdl_0);
		}
		
		if (custHdl_1 == null) {
			custHdl_1 = (RelativeLayout)findViewById(R.id.custHdl_1);
		}
		if (custHdl_2 == null) {
			custHdl_2 = (RelativeLayout)findViewById(R.id.custHdl_2);
		}
		if (custHdl_3 == null) {
			custHdl_3 = (RelativeLayout)findViewById(R.id.custHdl_3);
		}
		
		if (normHdlLstRelLayout == null) {
			normHdlLstRelLayout = (RelativeLayout)findViewById(R.id.normHdlLstRelLayout);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.w(me, "onLayout, l="+l+" t="+t+" r="+r+" b="+b);
		// Sizes are recomputed from the final bounds, so the layout does not depend on which spec
		// onMeasure last received.
		calcSizeValues(r-l, b-t);
		int x = padding; 
		int y = 1;
		int w = cust_hdl_box_10_w;
		int h = cust_hdl_box_10_h;
		custHdl_0.layout(x, y, x+w, y+h);
		Log.w(me, "onLayout, cust hdl 0, x="+x+" y="+y+" w="+w+" h="+h);
		if(BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			x += (w+padding);
			custHdl_1.layout(x, y, x+w, y+h);
			Log.w(me, "onLayout, cust hdl 1, x="+x+" y="+y+" w="+w+" h="+h);
			x = padding;
			y += (h+padding);
			custHdl_2.layout(x, y, x+w, y+h);
			x += (w+padding);
			custHdl_3.layout(x, y, x+w, y+h);
		} else {
			x = padding;
			y += (h+padding);
			// The second landscape box takes whatever height remains. With a height of 700 it gets
			// 700-341-1-16 = 342, which absorbs the odd pixel lost in the halving.
			int h2 = b-t-h-1-(padding*2);
			custHdl_1.layout(x, y, x+w, y+h2);
		}
		
		if(BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			x = padding;
			y += (h+padding);
		} else {
			// In landscape the list starts to the right of the box column and at the top.
			x = padding*2 + w;
			y = 1;
		}
		w = norm_hdl_lst_rel_layout_10_w;
		h = norm_hdl_lst_rel_layout_10_h;
		normHdlLstRelLayout.layout(x, y, x+w, y+h);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    initParts();

	    int w = MeasureSpec.getSize(widthMeasureSpec);
	    int h = MeasureSpec.getSize(heightMeasureSpec);

	    calcSizeValues(w, h);
	    
		// Visibility is changed only when the orientation differs from the one last seen.
		if(curOrientation != BloombergHelper.getInstance().getScreenOrientation()) {
			curOrientation = BloombergHelper.getInstance().getScreenOrientation();
			adjustLayout(curOrientation);			
		}
	    
	    Log.w(me, "onMeasure, params for set measured dimension w="+w+" h="+h);
	    setMeasuredDimension(w, h);

	    int mw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
	    int mh = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
	    // The parent measures first; measureParts then re-measures each child at exact sizes, so
	    // its specs are the ones that stand.
	    super.onMeasure(mw, mh);
	    measureParts();
	}
	
	public void measureParts() {

        int mw = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_w, MeasureSpec.EXACTLY);
        int mh = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_h, MeasureSpec.EXACTLY);
        custHdl_0.measure(mw, mh);

        mw = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_w, MeasureSpec.EXACTLY);
        mh = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_h, MeasureSpec.EXACTLY);        
        custHdl_1.measure(mw, mh);
        
	    // IS PORTRAIT ?
        if(BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    	// The lower two boxes are measured only in portrait; in landscape they are GONE.
	    	mw = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_w, MeasureSpec.EXACTLY);
	        mh = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_h, MeasureSpec.EXACTLY);
	    	custHdl_2.measure(mw, mh);
        	
	    	mw = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_w, MeasureSpec.EXACTLY);
	        mh = MeasureSpec.makeMeasureSpec(cust_hdl_box_10_h, MeasureSpec.EXACTLY);
	    	custHdl_3.measure(mw, mh);
	    }

        mw = MeasureSpec.makeMeasureSpec(norm_hdl_lst_rel_layout_10_w, MeasureSpec.EXACTLY);
        mh = MeasureSpec.makeMeasureSpec(norm_hdl_lst_rel_layout_10_h, MeasureSpec.EXACTLY);
		normHdlLstRelLayout.measure(mw, mh);
	}

	/**
	 * Reads the orientation from the helper again. GONE takes the lower boxes out of the layout,
	 * and in landscape onLayout places only the first two boxes.
	 */
	public void adjustLayout(int curOrientation) {
		if(BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
        	custHdl_2.setVisibility(View.VISIBLE);
        	custHdl_3.setVisibility(View.VISIBLE);
		}
		else {
        	custHdl_2.setVisibility(View.GONE);
        	custHdl_3.setVisibility(View.GONE);
		}
	}
}
