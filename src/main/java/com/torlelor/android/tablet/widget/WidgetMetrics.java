/*
 * Builds widget analytics events and hands them to the shared Metrics reporter, always under the
 * event name "Widget". reportNewWidget sends an "Add" action together with the widget type, while
 * reportAction forwards one action string as is, such as the news or stock navigation values
 * declared here.
 */
package com.torlelor.android.tablet.widget;

import com.torlelor.android.tablet.common.Metrics;

import java.util.HashMap;
import java.util.Map;

public class WidgetMetrics {

    /**
     * Key that sits beside the "Action" key in the parameter map built by reportNewWidget.
     */
    public static final String METRICS_PARAM_WIDGETTYPE = "WidgetType";

    public static final String METRICS_EVENT_WIDGET = "Widget";
    public static final String METRICS_PARAMVAL_ADD = "Add";
    public static final String METRICS_PARAMVAL_DELETE = "Delete";
    public static final String METRICS_PARAMVAL_NEWSOPENAPP = "OpenApp-News";
    public static final String METRICS_PARAMVAL_NEXTNEWS = "NextNews";
    public static final String METRICS_PARAMVAL_PREVNEWS = "PreviousNews";
    public static final String METRICS_PARAMVAL_MYSTOCKSOPENAPP = "OpenApp-MyStcoks";
    public static final String METRICS_PARAMVAL_NEXTSTOCK = "NextStock";
    public static final String METRICS_PARAMVAL_PREVSTOCK = "PreviousStock";

    /**
     * A fresh map is built on each call, so a report never carries parameters left over from an
     * earlier one.
     */
    public static void reportNewWidget(String widgetType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Action", METRICS_PARAMVAL_ADD);
        params.put(METRICS_PARAM_WIDGETTYPE, widgetType);

        Metrics.onEvent(METRICS_EVENT_WIDGET, params);
    }

    public static void reportAction(String action) {
        Metrics.reportAction(METRICS_EVENT_WIDGET, action);
    }
}
