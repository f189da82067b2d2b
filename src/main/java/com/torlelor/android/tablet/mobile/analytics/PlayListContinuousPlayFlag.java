/*
 * Continuous-play flag whose toString yields "1" for continuous play and "0" otherwise.
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum PlayListContinuousPlayFlag
{
	ContinuousPlay("1"),
	NonContinuousPlay("0");
	
	public String value;
	PlayListContinuousPlayFlag(String val)
	{
		value = val;
	}
	
	@Override
	public String toString()
	{
		return value;
	}
}
