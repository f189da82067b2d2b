/*
 * A TextView whose text color follows the focus state that the custom layouts push into
 * onFocusChanged(boolean), and which reformats its text through BloombergHelper.formatNumber
 * whenever it has text and a type. For the type and both colors, -1 means unset. Because -1 is
 * also the int value of opaque white, a white color attribute acts like an absent one.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CustomTextView extends TextView {
	private int defTextColor;
	private int focusTextColor;
	private Boolean formatAllowed = true;
	public int type;

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomTextView);
		this.type = a.getInt(R.styleable.CustomTextView_bbType, -1);
		this.focusTextColor = a.getColor(R.styleable.CustomTextView_focusTextColor, -1);
		this.defTextColor = a.getColor(R.styleable.CustomTextView_defaultColor, -1);
		a.recycle();
	}
	
	public void setType(int type){
		this.type = type;
		// A new type allows formatting again on the next setText.
		formatAllowed = true;
	}
	
	public void setCustomTextColor(int color) {
		this.defTextColor = color;
		this.setTextColor(color);
		
	}

	public void onFocusChanged(boolean hasFocus) {
		// Falls back to the default color when not focused or when no focus color is set; with
		// neither color set, the color stays as it is.
		if (hasFocus && focusTextColor != -1)
			this.setTextColor(focusTextColor);
		else if (defTextColor != -1)
			this.setTextColor(defTextColor);
		this.invalidate();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// When TextView's constructor calls setText, the field initializers of this class have not
		// run yet, so formatAllowed is still null; the null check skips formatting there.
		if(formatAllowed != null &&  formatAllowed == true &&  getText().length() != 0 && this.type != -1){
			// Lowered during formatting so that if formatNumber sets text on this view, the nested
			// setText skips formatting instead of recursing.
			formatAllowed = false;
			BloombergHelper.getInstance().formatNumber(this, this.type);
			formatAllowed = true;
		}
	}

}
