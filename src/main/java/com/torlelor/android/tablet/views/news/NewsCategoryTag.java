/*
 * Holds one expanded flag for a news category, false when created.
 */
package com.torlelor.android.tablet.views.news;

class NewsCategoryTag {
	boolean expanded = false;
}
