/*
 * Header layout for a headline group that measures to zero height when the screen is in portrait
 * on a device the helper reports as a big tablet, and measures normally otherwise.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.util.BloombergHelper;

public class NewsHeadlineGroupHdrLayout extends RelativeLayout
{
	public NewsHeadlineGroupHdrLayout(Context context)
	{
		super(context);
	}

	public NewsHeadlineGroupHdrLayout(Context context, AttributeSet atts)
	{
		super(context, atts);
	}

	public NewsHeadlineGroupHdrLayout(Context context, AttributeSet atts, int DefStyle)
	{
		super(context, atts, DefStyle);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wParent = MeasureSpec.getSize(widthMeasureSpec);
		// The group header is collapsed to zero height in portrait on big tablets
		if(BloombergHelper.getInstance().getScreenOrientation() ==  Configuration.ORIENTATION_PORTRAIT &&
				BloombergHelper.getInstance().isBigTabletDevice() == true)
		{
			// Width keeps the parent's size; the super call below then measures the children
			// against an exact 0 height, so the final measured height stays 0.
			setMeasuredDimension(wParent, 0);
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
