/*
 * A RelativeLayout that keeps the text colors of every CustomTextView under it, at any depth, in
 * step with its own focus and touch state. Focus changes go to the text views at once. A touch on
 * a clickable layout only stores the wanted state in focus and sets stopper. The next onDraw
 * applies the stored state and clears stopper, so the touch path and the draw path share both
 * fields.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.R;

public class CustomRelativeLayout extends RelativeLayout {
	private boolean	focus = false;
	private int defBackground;
	private int background;
	private boolean stopper = false;

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomRelativeLayout);
		// The focus color defaults to white. The normal one falls back to R.color.black.
		background = a.getColor(R.styleable.CustomRelativeLayout_focusBackground, Color.WHITE);
		int dColor = context.getResources().getColor(R.color.black);
		defBackground = a.getColor(R.styleable.CustomRelativeLayout_normalBackground, dColor);
		// Colors are read before recycle; the array must not be touched afterwards.
		a.recycle();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		focus = gainFocus;
		// Runs before super, so nested text views change color in the same focus event.
		focusCustomTextView(this,focus);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isClickable()){
			// Set for every action on a clickable layout, MOVE included; non-clickable layouts
			// leave both fields unchanged.
			stopper = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				focus = true;
			}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				focus = false;
			}
		}
		// Passing the event on keeps the normal click handling and its return value.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas c) {
		
		if (stopper){
			focusCustomTextView(this, focus);
			// Reset so later redraws without touches don't re-send the same state.
			stopper = false;
		}
		super.onDraw(c);
	}

	/**
	 * Recurses through nested ViewGroups; a CustomTextView is handled directly and not searched
	 * further.
	 */
	private void focusCustomTextView(ViewGroup vg, boolean focus) {
		for (int x = 0; x < vg.getChildCount(); x++) {
			View view = vg.getChildAt(x);
			if (view instanceof CustomTextView) {
				CustomTextView ctv = (CustomTextView) view;
				ctv.onFocusChanged(focus);
			} else if (view instanceof ViewGroup) {
				ViewGroup subVg = (ViewGroup) view;
				focusCustomTextView(subVg, focus);
			}
		}
	}
}
