/*
 * Holder for the down and up x/y positions of one touch; only code in this package can construct
 * it.
 */
package com.torlelor.android.tablet.common;

public class MotionCoordinates {
	public float downX;
	public float upX;
	public float downY;
	public float upY;

	MotionCoordinates(float downX, float upX, float downY, float upY) {
		this.downX = downX;
		this.upX = upX;
		this.downY = downY;
		this.upY = upY;
	}
}
