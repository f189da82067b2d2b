/*
 * Holds the event, parameter and value names used for News metrics, plus static helpers that
 * forward to Metrics under the "News" event. Each helper fixes the event and a parameter, so
 * callers pass only the varying value, such as a category, an action or an orientation. The
 * PARAMVAL constants are meant to be passed as the action argument of the view-action helpers.
 */
package com.torlelor.android.tablet.views.news;

import com.torlelor.android.tablet.common.Metrics;

public class NewsMetrics {

	public static final String METRICS_EVENT_NEWS = "News";
	public static final String METRICS_PARAM_NEWSSTORYVIEW = "NewsStoryView";
	public static final String METRICS_PARAM_HDLSREAD = "HeadlinesRead";
	public static final String METRICS_PARAMVAL_NEXTSTORY = "NextStory";
	public static final String METRICS_PARAMVAL_PREVSTORY = "PrevStory";
	public static final String METRICS_PARAMVAL_LOADMORE = "LoadMore";
	public static final String METRICS_PARAMVAL_CATEGORY = "Category";

	public static final String METRICS_PARAM_HDLSVIEW = "HeadlinesView";
	public static final String METRICS_PARAM_CATSOPENED = "CategoriesOpened";
	public static final String METRICS_PARAM_NEWSCATVIEW = "NewsCategoryView";
	public static final String METRICS_PARAMVAL_READNEWS = "ReadNews";

	public static final String METRICS_PARAMVAL_SAVE = "Save";
	public static final String METRICS_PARAMVAL_CANCEL = "Cancel";
	public static final String METRICS_PARAMVAL_DRAG = "Drag";
	public static final String METRICS_PARAMVAL_MSGREPORTER = "MsgReporter";
	public static final String METRICS_PARAMVAL_SEND = "Send";

	public static final String METRICS_PARAM_CATEDITVIEW = "CategoryEditView";
	public static final String METRICS_PARAM_CATSEXPANDED = "CategoriesExpanded";
	public static final String METRICS_PARAMVAL_EXPNDCAT = "ExpandCategory";
	public static final String METRICS_PARAMVAL_UPDTSELECT = "UpdateSelect";
	public static final String METRICS_PARAMVAL_EDIT = "Edit";
	
	public static void reportHeadlinesRead(String category) {
		Metrics.reportEvent(NewsMetrics.METRICS_EVENT_NEWS,
				NewsMetrics.METRICS_PARAM_HDLSREAD, category);
	}
	
	public static void reportCategoryOpened(String categoryName) {
		Metrics.reportEvent(NewsMetrics.METRICS_EVENT_NEWS,
				NewsMetrics.METRICS_PARAM_CATSOPENED, categoryName);
	}
	
	public static void reportOrientation(String orientation) {
		Metrics.reportOrientation(NewsMetrics.METRICS_EVENT_NEWS, orientation);
	}

	/**
	 * Unlike the other helpers, the category is passed as the parameter and "ReadNews" as the
	 * value.
	 */
	public static void reportReadNews(String category) {
		Metrics.reportEvent(NewsMetrics.METRICS_EVENT_NEWS, category,
				NewsMetrics.METRICS_PARAMVAL_READNEWS);		
	}
	
	public static void reportNewsStoryViewAction(String action) {
		Metrics.reportEvent(METRICS_EVENT_NEWS,
				METRICS_PARAM_NEWSSTORYVIEW, action);	
	}
	
	/**
	 * The value is prefixed, so expanding "Markets" reports "GroupExpand-Markets".
	 */
	public static void reportCategoryExpanded(String catName) {
		Metrics.reportEvent(METRICS_EVENT_NEWS,
				METRICS_PARAM_CATSEXPANDED, "GroupExpand-" + catName);	
	}

	public static void reportEditCategoryViewAction(String action) {
		Metrics.reportEvent(METRICS_EVENT_NEWS,
				METRICS_PARAM_CATEDITVIEW, action);	
	}
}
