package com.torlelor.android.tablet.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.managers.ContextManager;

/**
 * Button that swaps its background between two drawables. It shows the pressed one while touched,
 * selected or focused, and the not-focused one otherwise. Bitmap images can be turned by the
 * rotate attribute.
 */
public class CustomButton extends Button {

	private Drawable imageResourceNotFocused;
	private Drawable imageResourcePressed;    
	//for the custom button to understand if it should be highlighted or not
	//once selected
	private Boolean selected; 
	private int rotate = 0;

	private boolean isButtonPressed = false;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.selected = false;
		initCustomButton();

		// Set the custom properties: the rotation, the not-focused image and the pressed image
		TypedArray buttonStyle = context
		.obtainStyledAttributes(attrs, R.styleable.CustomButton);
		// rotate must be read before the two setters below, because they rotate only when it is
		// non-zero.
		this.rotate = buttonStyle.getInteger(R.styleable.CustomButton_rotate, 0);
		this.setImageResourceNotFocused(buttonStyle.getDrawable(R.styleable.CustomButton_imageResourceNotFocused));
		this.imageResourcePressed(buttonStyle.getDrawable(R.styleable.CustomButton_imageResourcePressed));
		buttonStyle.recycle();
	}

	/**
	 * A button built this way has no rotation and no images until the setters are called.
	 */
	public CustomButton(Context context) {
		super(context);
		this.selected = false;
		initCustomButton();
	}

	/**
	 * Only a BitmapDrawable is rotated. Other drawables, and any drawable when rotate is 0, are
	 * kept as given.
	 */
	public void setImageResourceNotFocused(Drawable imageResource) {
		// Rotate bitmap drawables when a rotation is set
		if (this.rotate != 0 && imageResource instanceof BitmapDrawable) {
			this.imageResourceNotFocused = rotateBitmapDrawable((BitmapDrawable)imageResource);
		}
		else {
			this.imageResourceNotFocused = imageResource;
		}
		invalidate();
}

	/**
	 * The angle is in degrees, as Matrix.postRotate takes it, and the bitmap is filtered. Without
	 * an Activity to supply resources, the drawable comes back unrotated.
	 */
	private Drawable rotateBitmapDrawable(BitmapDrawable bmpDraw) {

		Activity act = ContextManager.getInstance().getActivity();
		if (act != null) {
			// Rotate it by the configured angle
			Bitmap bmpSrc = bmpDraw.getBitmap();

			int w = bmpSrc.getWidth();
			int h = bmpSrc.getHeight();
			Matrix mtx = new Matrix();
			mtx.postRotate(this.rotate);
			Bitmap rotatedBMP = Bitmap.createBitmap(bmpSrc, 0, 0, w, h, mtx, true);
			bmpDraw = new BitmapDrawable(act.getResources(), rotatedBMP);
		}

		return bmpDraw;
	}
	
	public void setSelectedButton(Boolean selected){
		this.selected = selected;
		//and we make sure the button img is redrawn
		invalidate();
	}

	public void imageResourcePressed(Drawable imageResourcePressed) {
		if (this.rotate != 0 && imageResourcePressed instanceof BitmapDrawable) {
			this.imageResourcePressed = rotateBitmapDrawable((BitmapDrawable)imageResourcePressed);
		}
		else {
			this.imageResourcePressed = imageResourcePressed;
		}
		invalidate();
}

	private final void initCustomButton() {

		setClickable(true);
		setFocusable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			forceButtonPressed(true);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {

			// Give the focus back to the button when the touch ends
			requestFocus();
			// The pressed flag clears here, but a focused button still draws the pressed image in
			// onDraw.
			forceButtonPressed(false);
		}

		// Proceed the event.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The background is chosen again on every draw, so a change in pressed, selected or focus
		// state shows on the next invalidate.
		if (this.isButtonPressed || this.selected || isFocused()) {
			this.setBackgroundDrawable(imageResourcePressed);

		}
		else {
			this.setBackgroundDrawable(imageResourceNotFocused);
		}
		super.onDraw(canvas);
	}

	/*
	 * This method determines the size of the button after layout:
	 * 
	 * - If a button has text, keep the results of default implementation - If
	 * button has stretch layout settings and no text, pick the size from it. If
	 * button is set to "wrap content" and no text, pick the size from skin
	 * drawables
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;

		String text = getText().toString();
		if (text == null || text.length() == 0) {
			ViewGroup.LayoutParams params = getLayoutParams();

			boolean widthWrap = false;
			boolean heightWrap = false;

			if (params != null) {

				height = params.height;
				width = params.width;

				if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {

					// No height definition from layout
					heightWrap = true;
				}

				if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {

					// No width definition from layout
					widthWrap = true;
				}

				// The background's intrinsic size is used only when both sides wrap. A value of -1
				// means the drawable has no intrinsic size, and the default measure then runs.
				if (heightWrap && widthWrap) {

					Drawable bg = getBackground();
					if (bg != null) {
						int wBG = bg.getIntrinsicWidth();
						int hBG = bg.getIntrinsicHeight();
						if (wBG != -1 && hBG != -1) {
							width = wBG;
							height = hBG;
						}
					}
				}
			}
		}

		// If there is text, or both sides still wrap, Button measures itself. Otherwise the chosen
		// sizes become exact dimensions, and a side that matches its parent or wraps takes the size
		// that Button measures for it.
		if (height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& width == ViewGroup.LayoutParams.WRAP_CONTENT)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			if (width < 0 || height < 0)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(width < 0 ? getMeasuredWidth() : width,
					height < 0 ? getMeasuredHeight() : height);
		}
	}

	/**
	 * Redraws only on a change, so repeated calls with the same value trigger no invalidate.
	 */
	public void forceButtonPressed(boolean isPressed) {
		if (this.isButtonPressed != isPressed) {
			this.isButtonPressed = isPressed;
			invalidate();
		}
	}
}
