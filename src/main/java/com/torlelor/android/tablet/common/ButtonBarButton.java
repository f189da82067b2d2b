/*
 * Lays out a RelativeLayout as usual, then moves the child with id btn_label to the center of the
 * button, keeping its measured size.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;

public class ButtonBarButton extends RelativeLayout {

	public ButtonBarButton(Context context) {
		super(context);
	}

	public ButtonBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Centers the content text within the button.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		// Handle the content text view
		TextView label = (TextView)findViewById(R.id.btn_label);
		if (label != null) {

			int wBtn = label.getWidth(), hBtn = label.getHeight();
			// Centers horizontally: a 200px-wide button with an 80px label gives x = 60, so the
			// label spans 60 to 140.
			int x = (r - l - wBtn) / 2;
			int y = (b - t - hBtn) / 2;
			label.layout(x, y, x + wBtn, y + hBtn);
		}
	}
}
