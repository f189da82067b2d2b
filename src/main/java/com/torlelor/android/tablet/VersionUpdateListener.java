/*
 * Callbacks VersionManager fires when the user updates or refuses a forced update.
 */
package com.torlelor.android.tablet;

public interface VersionUpdateListener {
	public void onUpdate(String version);
	public void onDenyForceUpdate(String version);
}
