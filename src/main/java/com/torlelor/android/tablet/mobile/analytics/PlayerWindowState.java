/*
 * Player window states whose toString returns the short codes "norm", "full", "max" or "min".
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum PlayerWindowState
{
	Normal("norm"),
	FullScreen("full"),
	Maximized("max"),
	Minimized("min");
	
	public String value;
	PlayerWindowState(String value)
	{
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return value;
	}
}
