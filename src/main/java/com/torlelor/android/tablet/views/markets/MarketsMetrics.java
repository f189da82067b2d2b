package com.torlelor.android.tablet.views.markets;

import com.torlelor.android.tablet.common.Metrics;

/**
* This class stores all metrix Ids associated with Markets view
*/
public class MarketsMetrics {
	/** The event id associated with this view */
	public static final String METRICS_EVENT_MARKETS = "Markets";
	/** parameter is set when an index is selected to analyzed */
	public static final String METRICS_PARAM_INDEXSEL = "IndexSelected";

	/**
	 * Reports the orientation for the Markets view.
	 */
	public static void reportOrientation(final String val) {
		Metrics.reportOrientation(METRICS_EVENT_MARKETS, val);
	}

	/**
	 * Records an user interaction with a group item
	 * @param currentPage Which pane the user is on
	 * @param grpName Item user interacted with.
	 */
	public static void reportGroupExpanded(final String currentPage, final String grpName) {
		// The group name is appended to a fixed prefix, so a group named Asia is reported as
		// "GroupExpand-Asia".
		Metrics.reportEvent(METRICS_EVENT_MARKETS, currentPage, "GroupExpand-" + grpName);
	}

	public static void reportIndexSelected(final String indexName) {
		// Index selections go under the IndexSelected parameter, while movers use the literal
		// "MoverSelected" below.
		Metrics.reportEvent(METRICS_EVENT_MARKETS, METRICS_PARAM_INDEXSEL, indexName);
	}

	public static void reportMoverSelected(final String tkr) {
		Metrics.reportEvent(METRICS_EVENT_MARKETS, "MoverSelected", tkr);
	}
}
