/*
 * Wraps Metrics calls for the stocks finder under one event name, StocksFinder. Actions,
 * orientation, search text and selected ticker are each reported with a fixed parameter name from
 * the constants here. Each method is static and stateless, so call order does not matter. The
 * METRICS_PARAMVAL constants are values that callers can pass to reportAction.
 */
package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.common.Metrics;

public class StocksFinderMetrics {
    public static final String  METRICS_EVENT_STOCKSFINDER = "StocksFinder";
    public static final String  METRICS_PARAM_SEARCHTEXT = "SearchText";
    public static final String  METRICS_PARAM_SELECTEDSTOCK = "SelectedStock";
    public static final String  METRICS_PARAM_STOCKSFINDERVIEW = "StocksFinderView";
    public static final String  METRICS_PARAMVAL_SEARCH = "Search";
    public static final String  METRICS_PARAMVAL_SELECTHISTORY = "SelectFromHistory";
    public static final String  METRICS_PARAMVAL_CLEARHISTORY = "ClearHistory";
    public static final String  METRICS_PARAMVAL_SELECTMATCHED = "SelectFromMatched";

    // Metrics
    public static void reportAction(String action) {
        Metrics.reportAction(METRICS_EVENT_STOCKSFINDER, action);
    }
    
    public static void reportOrientation() {
        Metrics.reportOrientation(METRICS_EVENT_STOCKSFINDER, METRICS_PARAM_STOCKSFINDERVIEW);
    }
    
    public static void reportSearchText(String text) {
        // Search text is upper-cased before reporting, so "abc" and "ABC" are recorded the same;
        // null text throws NullPointerException here.
        Metrics.reportEvent(METRICS_EVENT_STOCKSFINDER, METRICS_PARAM_SEARCHTEXT, text.toUpperCase());
    }
    
    public static void reportSelectedStock(String tkr) {
        // The ticker is reported as given, with no case change.
        Metrics.reportEvent(METRICS_EVENT_STOCKSFINDER, METRICS_PARAM_SELECTEDSTOCK, tkr);
    }
}
