package com.torlelor.android.tablet.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;

public class HeaderLayout extends RelativeLayout {

	private static final int	padding	= 8;
	private static final String	me		= "HdrLyt";

	public HeaderLayout(Context context) {
		super(context);
	}

	public HeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// This layout is a RelativeLayout with three siblings being Left, Center and Right align, respectively
	// Thus the children of this layout can touch each other and overlap (and the result will be ugly)
	// What we need is that to have the left and right items not to exceed the center item.
	// Thus we compute the left most x and the right most x that is permitted by the items on the two sides and
	// shift (or truncate) the center item accordingly to meet the constraints.
	// Note: In case only both sides are in use but the center screen item is not, there is no need to compact them.

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The base RelativeLayout pass must run first so every child has real bounds; the code
		// below then only moves or narrows the title.
		super.onLayout(changed, l, t, r, b);
		
		View cnt = findViewById(R.id.headerTitle);		
		// Without a title view there is nothing to keep clear of the side items.
		if (null==cnt) return;
		
		// Now try to layout
		int maxLeft = 0;
		// Child coordinates are relative to this layout, so the right limit starts at its own
		// width and the left limit at 0.
		int minRight = r-l;
		View left = findViewById(R.id.last_update);
		if (null!=left && left.getVisibility()==View.VISIBLE) {
			if (maxLeft < left.getRight()) maxLeft = left.getRight();
		}
		left = findViewById(R.id.btnHeaderLeft2);
		if (null!=left && left.getVisibility()==View.VISIBLE) {
			if (maxLeft < left.getRight()) maxLeft = left.getRight();
		}
		left = findViewById(R.id.btnHeaderLeft);
		if (null!=left && left.getVisibility()==View.VISIBLE) {
			if (maxLeft < left.getRight()) maxLeft = left.getRight();
		}
		
		// The variable is reused for the right-side buttons, whose left edges cap the title's
		// right edge.
		left = findViewById(R.id.btnHeaderRight2);
		if (null!=left && left.getVisibility()==View.VISIBLE) {
			if (minRight > left.getLeft()) minRight = left.getLeft();
		}
		left = findViewById(R.id.btnHeaderRight);
		if (null!=left && left.getVisibility()==View.VISIBLE) {
			if (minRight > left.getLeft()) minRight = left.getLeft();
		}
		
		// Now check if there is any space available for layout the header
		if (maxLeft+padding > cnt.getLeft() || minRight-padding < cnt.getRight()) {
			// No space
			int titleWidth = cnt.getWidth();
			// Example: maxLeft 100, minRight 500, padding 8 leaves 384 pixels; a 400-wide title is
			// remeasured to exactly 384.
			if (titleWidth > minRight - maxLeft - 2*padding) {
				// Not enough horizontal space for the title, truncate the title text
				cnt.measure(MeasureSpec.makeMeasureSpec(minRight-maxLeft-2*padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				cnt.layout(maxLeft+padding, cnt.getTop(), minRight-padding, cnt.getBottom());
				Log.w(me, "Truncate the title text in hdr");
			} else {
				// Or sometimes it is just because the margin is too large, scoot it left or right a bit
				if (cnt.getLeft()-padding < maxLeft) {
					cnt.layout(maxLeft + padding, cnt.getTop(), maxLeft + padding + titleWidth, cnt.getBottom());
					Log.w(me, "Shift title a bit right in hdr");
				} else {
					// Scoot it left
					int scootRight = cnt.getRight()-(minRight-padding);
					// scootRight is how far the title's right edge passes the limit; both edges
					// move left by it, keeping the width.
					cnt.layout(cnt.getLeft()-scootRight, cnt.getTop(), minRight-padding, cnt.getBottom());
					Log.w(me, "Shift title a bit left in hdr");
				}				
			}			
		}	
	}
	
}
