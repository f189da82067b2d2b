/*
 * A LinearLayout that passes its focus and pressed state down to every CustomTextView nested under
 * it, at any depth, so those views can switch text color. Focus changes are passed on at once from
 * onFocusChanged. Touches on a clickable layout only record the state in focus and raise stopper.
 * The next onDraw applies that state and lowers stopper. So focus and stopper carry the touch
 * state over to the draw pass.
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
import android.widget.LinearLayout;

import com.torlelor.android.tablet.R;

public class CustomLinearLayout extends LinearLayout {
	private boolean	focus = false;
	private int defBackground;
	private int focusBackground;
	private boolean stopper = false;
	
	public void setDefBackground(int defBackground) {
		this.defBackground = defBackground;
	}

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomRelativeLayout);
		// Reads the CustomRelativeLayout styleable. The focus color defaults to white. The normal
		// color falls back to R.color.black.
		this.focusBackground = a.getColor(R.styleable.CustomRelativeLayout_focusBackground, Color.WHITE);
		int dColor = context.getResources().getColor(R.color.black);
		this.defBackground = a.getColor(R.styleable.CustomRelativeLayout_normalBackground, dColor);
		// Every value is read from the TypedArray before recycle, since it must not be used after
		// being recycled.
		a.recycle();
	}

	public void setFocusBackground(int focusColor) {
		this.focusBackground = focusColor;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		
		focus = gainFocus;
		// Children are told first, and then super runs the normal focus handling, so the text
		// views recolor in the same focus change.
		focusCustomTextView(this, focus);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (this.isClickable()){
			// Raised for every touch, MOVE included, so each event makes the next draw push focus
			// again; non-clickable layouts never raise it.
			stopper = true;
			if (ev.getAction() == MotionEvent.ACTION_DOWN){
				focus = true;
			}else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
				focus = false;
			}
		}
		// The event still goes to the base class so clicks keep working; the result is whatever it
		// returns.
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (stopper){
			focusCustomTextView(this, focus);
			// Cleared right after use, so a draw with no new touch leaves the children's colors
			// alone.
			stopper = false;
		}
		super.onDraw(canvas);
	}

	/**
	 * Walks children depth-first. For layout > FrameLayout > CustomTextView, the loop reaches the
	 * FrameLayout, recurses, and calls onFocusChanged on the text view.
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
