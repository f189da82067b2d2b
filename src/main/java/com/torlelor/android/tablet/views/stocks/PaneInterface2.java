package com.torlelor.android.tablet.views.stocks;

import java.util.HashMap;

//Extension of PaneInterface - Data
//	Defines setSecurity(sec, name, data).
public interface PaneInterface2 extends PaneInterface{
	/**
	 * Same as setSecurity, but the pane also receives a field map for the security.
	 */
	public void setSecurity(String sec, String name, HashMap<String, String> data);
}
