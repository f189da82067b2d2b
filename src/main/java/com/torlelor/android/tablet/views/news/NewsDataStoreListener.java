/*
 * Callback contract for a news data store, keyed by URL: download start, completion with a date,
 * failure and cancellation, headline-download outcomes with an item count, reads, and the
 * categories list becoming available.
 */
package com.torlelor.android.tablet.views.news;

public interface NewsDataStoreListener {
	public void preDownload(String url);
	public void postDownload(final String url, final long date);
	public void onDownloadFailed(final String url);
	public void onDownloadCancelled(final String url);
	
	public void onDownloadHeadlinesSuccess(final String url, final long numItems);
	public void onDownloadHeadlinesFailed(final String url);
	public void onDownloadHeadlinesCancelled(final String url);

	public void postRead(final String url);
	
	public void onNewsBeingRead(final String url) ;
	public void onCategoriesListAvailable();
}
