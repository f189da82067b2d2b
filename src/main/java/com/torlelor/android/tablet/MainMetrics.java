/*
 * Sends three analytics events through Metrics: a page view tagged with its page type, a first-run
 * event carrying the New York date, and a start-mode event. The start-mode event is built as a map
 * of start date, start hour, resume flag, network, device size and version. Event and parameter
 * names are the constants below, so renaming one changes what the analytics side receives.
 */
package com.torlelor.android.tablet;

import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.Date;
import java.util.HashMap;

/**
 * These are the functions used specifically for this application
 * 
 */
public class MainMetrics {
	public static final String METRICS_EVENT_FIRSTRUN = "FirstRun";
	public static final String METRICS_EVENT_STARTMODE = "StartMode";
	public static final String METRICS_EVENT_PAGEVIEW = "PageView";

	public static final String METRICS_PARAM_DATE = "Date";
	public static final String METRICS_PARAM_NETWORK = "Network";
	public static final String METRICS_PARAM_DEVICESIZE = "DeviceSize";
	public static final String METRICS_PARAM_VERSION = "Version";
	public static final String METRICS_PARAM_DATESTART = "DateStart";
	public static final String METRICS_PARAM_TIMESTART = "TimeStart";
	public static final String METRICS_PARAM_RETURNFROMSUSPENSION = "ReturningFromSuspension";

	public static final String METRICS_PARAM_PAGETYPE = "PageType";

	public static void reportPageView(String pgType) {
		// Sends a single name/value pair, whereas reportStartMode passes a whole map to
		// Metrics.onEvent.
		Metrics.reportEvent(METRICS_EVENT_PAGEVIEW, METRICS_PARAM_PAGETYPE,
				pgType);
	}

	/**
	 * Report the event the user opened the application the first time
	 */
	public static void reportFirstRun() {
		Date today = BloombergHelper.getNewYorkTime();
		String usToday = BloombergHelper.formatDateUSFormat(today);
		Metrics.reportEvent(METRICS_EVENT_FIRSTRUN, METRICS_PARAM_DATE,
				usToday);
	}

	/**
	 * Report the start mode when the application starts
	 */
	public static void reportStartMode(boolean rtn) {
		HashMap<String, String> map = new HashMap<String, String>();
		Date today = BloombergHelper.getNewYorkTime();
		String usToday = BloombergHelper.formatDateUSFormat(today);
		map.put(METRICS_PARAM_DATESTART, usToday);
		// Date.getHours reads the hour, 0 to 23, in the default time zone, so a start at 14:35 is
		// sent as "14".
		String hour = Integer.toString(today.getHours());
		map.put(METRICS_PARAM_TIMESTART, hour);
		// The flag goes out as "Yes" or "No" rather than "true" or "false".
		map.put(METRICS_PARAM_RETURNFROMSUSPENSION, rtn ? "Yes" : "No");
		map.put(METRICS_PARAM_NETWORK, BloombergHelper.getInstance()
				.getConnectivity());
		map.put(METRICS_PARAM_DEVICESIZE, BloombergHelper.getInstance()
				.getDeviceSizeDesc());
		map.put(METRICS_PARAM_VERSION, BloombergHelper.getInstance()
				.getVersion());
		Metrics.onEvent(METRICS_EVENT_STARTMODE, map);
	}
}
