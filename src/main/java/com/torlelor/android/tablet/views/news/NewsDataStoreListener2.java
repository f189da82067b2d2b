/*
 * Adds download-start and headline-failure callbacks that carry a guid alongside the URL.
 */
package com.torlelor.android.tablet.views.news;

public interface NewsDataStoreListener2 extends NewsDataStoreListener {
	public void preDownload2(final String url, final String guid);
	public void onDownloadHeadlinesFailed2(final String url, final String guid);
}
