/*
 * Callbacks a story pane receives when a headline is clicked and around a story download: before,
 * after with a date, failure and cancellation.
 */
package com.torlelor.android.tablet.views.news;

import com.torlelor.android.tablet.entities.NewsListItem;

public interface NewsStoryPaneListener {
	public void onNewsHeadlineClicked(NewsListItem listItem);
	
	public void preDownloadStory(String storyId);
	
	public void postDownloadStory(String storyId, long date);
	
	public void onDownloadStoryFailed(String storyId);

	public void onDownloadStoryCancelled(String storyId);
}
