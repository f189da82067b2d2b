/*
 * Callbacks the image store fires after initializing and for finished downloads.
 */
package com.torlelor.android.tablet.managers;

public interface ImageStoreListener {
	void onInitializationDone();
	void onImageDownloadSuccess(String imgUrl);
	void onImageDownloadFailed(String imgUrl);
	void onImageDownloadCancelled(String imgUrl);
}
