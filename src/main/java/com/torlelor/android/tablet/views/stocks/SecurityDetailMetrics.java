/*
 * Static helpers that send security-detail analytics to Metrics, always under the single event
 * name METRICS_EVENT_SECURITYDETAIL. Callers pick one of the parameter-name constants below and
 * pass a value, often one of the METRICS_PARAMVAL constants. reportParam is the shared path for
 * the action, chart, news-read and industrial helpers; reportSecurity calls Metrics.reportEvent
 * directly, and reportOrientation goes through Metrics.reportOrientation instead.
 */
package com.torlelor.android.tablet.views.stocks;

import com.torlelor.android.tablet.common.Metrics;

public class SecurityDetailMetrics {
	/**
	 * Event name shared by every report sent from this class.
	 */
	public static final String METRICS_EVENT_SECURITYDETAIL = "SecurityDetail";

	public static final String METRICS_PARAM_CHARTVIEW = "ChartView";
	public static final String METRICS_PARAM_COMPANYNEWSVIEW = "CompanyNewsView";
	public static final String METRICS_PARAM_COMPANYNEWSREAD = "CompanyNewsRead";
	public static final String METRICS_PARAM_COMPANYNEWSSECURITY = "CompanyNewsSecurity";
	public static final String METRICS_PARAM_MOVERSVIEW = "MoversView";
	public static final String METRICS_PARAM_MOVERSSECURITY = "MoversSecurity";
	public static final String METRICS_PARAM_INDUSTRIALVIEW = "IndustrialView";
	public static final String METRICS_PARAM_INDUSTRIALSECURITY = "IndustrialSecurity";
	public static final String METRICS_PARAM_CHARTSECURITY = "ChartSecurity";
	
	/**
	 * Values for the value argument, e.g. reportChartViewParam(METRICS_PARAMVAL_1DAY) sends
	 * parameter "ChartView" with value "1 Day".
	 */
	public static final String METRICS_PARAMVAL_TABLEVIEW = "TableView";
	public static final String METRICS_PARAMVAL_PIECHARTVIEW = "PieChartView";
	public static final String METRICS_PARAMVAL_1DAY = "1 Day";
	public static final String METRICS_PARAMVAL_1MONTH = "1 Month";
	public static final String METRICS_PARAMVAL_6MONTHS = "6 Months";
	public static final String METRICS_PARAMVAL_1YEAR = "1 Year";
	public static final String METRICS_PARAMVAL_5YEARS = "5 Years";
	public static final String METRICS_PARAMVAL_PREVIOUS = "Previous";
	public static final String METRICS_PARAMVAL_NEXT = "Next";
	
	public static final String METRICS_PARAMVAL_DRILLDOWNLEVEL1 = "DrillDown-Level-1";
	public static final String METRICS_PARAMVAL_DRILLDOWNLEVEL2 = "DrillDown-Level-2";
	public static final String METRICS_PARAMVAL_DRILLDOWNLEVEL3 = "DrillDown-Level-3";
	public static final String METRICS_PARAMVAL_DRILLUPLEVEL1 = "DrillUp-Level-1";
	public static final String METRICS_PARAMVAL_DRILLUPLEVEL2 = "DrillUp-Level-2";
	
	public static final String METRICS_PARAMVAL_ADD = "Add2MyStks";
	public static final String METRICS_PARAMVAL_REMOVE = "Remove";
	
	/**
	 * Common sink: any parameter name and value are sent under the security-detail event.
	 */
	public static void reportParam(String name, String val){
		Metrics.reportEvent(METRICS_EVENT_SECURITYDETAIL, name, val);
	}
	
	/**
	 * The parameter name is the literal "Action", not one of the constants above.
	 */
	public static void reportAction(String param){
		reportParam("Action", param);
	}
	
	public static void reportOrientation(String viewName){
		Metrics.reportOrientation(METRICS_EVENT_SECURITYDETAIL, viewName);
	}
	
	/**
	 * The caller chooses the parameter name; NewsPane passes METRICS_PARAM_COMPANYNEWSSECURITY
	 * with the newly selected security.
	 */
	public static void reportSecurity(String securityTypeParam, String sec){
		Metrics.reportEvent(METRICS_EVENT_SECURITYDETAIL, securityTypeParam, sec);
	}
	
	public static void reportChartViewParam(String param){
		reportParam(METRICS_PARAM_CHARTVIEW, param);
	}
	
	/**
	 * The headline text itself is sent as the value.
	 */
	public static void reportNewsRead(String hdl){
		reportParam(METRICS_PARAM_COMPANYNEWSREAD, hdl);
	}
	
	public static void reportIndustrialView(String param){
		reportParam(METRICS_PARAM_INDUSTRIALVIEW, param);
	}
}
