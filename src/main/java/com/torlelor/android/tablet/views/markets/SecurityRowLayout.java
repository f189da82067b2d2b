/*
 * Base layout for security rows: it fixes each row's measured size to the spec width and the
 * height that getRowHeight reports. Measurement is cached per spec pair, and a screen orientation
 * change triggers adjustLayout before measuring. Subclasses override getRowHeight and
 * adjustLayout, and can use adjustTextStyle to switch text appearance by orientation and sign.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.util.BloombergHelper;

public class SecurityRowLayout extends RelativeLayout {
	/**
	 * Last measure specs and the size measured for them; -1 forces a full measure.
	 */
	private int prevMeasureSpecW 						= -1;
	private int prevMeasureSpecH 						= -1;
	private int prevMeasuredW 							= -1;
	private int prevMeasuredH 							= -1;
	
	// 1 is portrait
	protected int curOrientation 						= 1;
	
	public SecurityRowLayout(Context context) {
		super(context);
	}

	public SecurityRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecurityRowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Subclasses return the row height in pixels; this base value of 0 gives a zero-height row.
	 */
	public int getRowHeight()
	{
		return 0;
	}

	public void adjustLayout(int orientation)
	{
	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// The orientation is checked on every measure, so adjustLayout runs before sizing whenever
		// it changes.
		if(curOrientation != BloombergHelper.getInstance().getScreenOrientation())
		{
			curOrientation = BloombergHelper.getInstance().getScreenOrientation();
			adjustLayout(curOrientation);
		}
				
		if (prevMeasureSpecW != widthMeasureSpec || prevMeasureSpecH != heightMeasureSpec) {
			prevMeasureSpecW = widthMeasureSpec;
			prevMeasureSpecH = heightMeasureSpec;

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			final int height = getRowHeight();
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			prevMeasuredW = width;
			prevMeasuredH = height;
			setMeasuredDimension(width, height);
		} 
		else {	
			setMeasuredDimension(prevMeasuredW, prevMeasuredH);
		}
	}

	/**
	 * Clears the measure cache so the next onMeasure measures the children again.
	 */
	public void onLayoutReused() {
		prevMeasureSpecW = -1;
		prevMeasureSpecH = -1;
		prevMeasuredW = -1;
		prevMeasuredH = -1;
	}
	
	protected void adjustTextStyle(TextView tv, int orientation, int stylePort, int styleLand)
	{
		Context ctx = ContextManager.getInstance().getContext();
		if (orientation == 1) {
			tv.setTextAppearance(ctx, stylePort);
		}
		else {
			tv.setTextAppearance(ctx, styleLand);
		}
	}
	
	protected void adjustTextStyle(TextView tv, int orientation, 
			int stylePortPos, int stylePortNeg, 
			int styleLandPos, int styleLandNeg)
	{
		// A leading minus in the current text selects the negative style.
		boolean neg = tv.getText().toString().startsWith("-");
		Context ctx = ContextManager.getInstance().getContext();
		if (orientation == 1) {
			tv.setTextAppearance(ctx, neg ? stylePortNeg : stylePortPos);
		}
		else {
			tv.setTextAppearance(ctx, neg ? styleLandNeg : styleLandPos);
		}
	}
}
