/*
 * Reports My Stocks usage to Metrics under one event name. The parameter name depends on whether
 * the edit screen is active, so the same action value is counted separately for the list and for
 * the edit screen.
 */
package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.common.Metrics;

public class MyStocksMetrics {

	public static final String METRICS_EVENT_MYSTOCKS = "MyStocks";
	
	public static final String METRICS_PARAM_MYSTOCKS = "MyStocks";
	public static final String METRICS_PARAMVAL_ADD = "Add";
	public static final String METRICS_PARAMVAL_EDIT = "Edit";
	public static final String METRICS_PARAMVAL_SAVE = "Save";
	public static final String METRICS_PARAMVAL_DELETE = "Delete";
	public static final String METRICS_PARAMVAL_STOCKDETAIL = "StockDetail";
	
	public static final String METRICS_PARAM_EDITMYSTOCKS = "EditMyStocks";
	public static final String METRICS_PARAM_SECURITYSELECTED = "SecuritySelected";
	public static final String METRICS_PARAMVAL_MOVEUP = "MoveUp";
	public static final String METRICS_PARAMVAL_MOVEDOWN = "MoveDown";
		
	/**
	 * paramValue is passed through as the parameter value; callers use the PARAMVAL constants or,
	 * as reportCancelEdit does, a literal.
	 */
	public static void reportMyStocksParam(boolean isEditMyStocks, String paramValue) {
		 Metrics.reportEvent(METRICS_EVENT_MYSTOCKS, isEditMyStocks ? METRICS_PARAM_EDITMYSTOCKS : METRICS_PARAM_MYSTOCKS, paramValue);
	}
	
	public static void reportOrientation(boolean isEditMyStocks) {
		Metrics.reportOrientation(METRICS_EVENT_MYSTOCKS, isEditMyStocks ? METRICS_PARAM_EDITMYSTOCKS : METRICS_PARAM_MYSTOCKS);
	}
	
	/**
	 * Always reported under the EditMyStocks parameter with the literal Cancel, which has no
	 * constant in this class.
	 */
	public static void reportCancelEdit() {
		reportMyStocksParam(true, "Cancel");
	}

}
