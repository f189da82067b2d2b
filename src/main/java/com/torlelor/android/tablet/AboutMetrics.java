/*
 * Tags analytics events from the About screen. Each call forwards to the shared Metrics reporter
 * under the About event name, and the string constants are the action values AboutView passes in.
 */
package com.torlelor.android.tablet;

import com.torlelor.android.tablet.common.Metrics;

public class AboutMetrics 
{
    public static final String METRICS_EVENT_ABOUT					= "About";
    public static final String METRICS_PARAM_ABOUT					= "About";
    public static final String METRICS_PARAMVAL_FEEDBACK				= "Feedback";
    public static final String METRICS_PARAMVAL_CHECKUPDATE 		= "CheckUpdate";
    public static final String METRICS_PARAMVAL_WEBSITE				= "WebSite";
    public static final String METRICS_PARAMVAL_TERMS				= "Terms";
    public static final String METRICS_PARAMVAL_PREFETCHNEWS		= "PreFetchNews";
    public static final String METRICS_PARAMVAL_NOTPREFETCHNEWS		= "NotPreFetchNews";

    /**
     * Sends one of the METRICS_PARAMVAL values as the action of an About event, for example
     * FEEDBACK when the feedback button is tapped.
     */
    public static void reportAction(String action)
    {
        Metrics.reportAction(METRICS_EVENT_ABOUT, action);
    }

    /**
     * Reports the current orientation under both the About event and the About parameter name.
     */
    public static void reportOrientation()
    {
        Metrics.reportOrientation(METRICS_EVENT_ABOUT, METRICS_PARAM_ABOUT);
    }
}
