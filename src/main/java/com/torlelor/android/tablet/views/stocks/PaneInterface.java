/*
 * Pane contract: select a security, clear, refresh data, register a loading listener.
 */
package com.torlelor.android.tablet.views.stocks;

public interface PaneInterface {
	public void setSecurity(String sec, String name);
	public void clear();
	public void updateData();
	public void setPaneListener(PaneListener l);
}
