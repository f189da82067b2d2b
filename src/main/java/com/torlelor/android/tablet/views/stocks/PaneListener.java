package com.torlelor.android.tablet.views.stocks;

//Gives the upper-level view a chance to know when a stock detail pane starts and ends loading data.
public interface PaneListener {
	/**
	 * NewsPane calls both methods from its loader thread with a null tag.
	 */
	public void onPaneStartLoadingData(Object tag);		//Parameter may contain identity of pane
	public void onPaneLoadDataEnd(Object tag);
}
