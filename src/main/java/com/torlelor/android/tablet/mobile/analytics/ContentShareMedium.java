/*
 * Share channels, each carrying a lowercase label string read through the public label field.
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum ContentShareMedium
{
	Facebook("facebook"),
	Twitter("twitter"),
	Email("email"),
	LinkedIn("linkedin"),
	Any("any");
	
	public String label;
	ContentShareMedium(String label)
	{
		this.label = label;
	}
}
