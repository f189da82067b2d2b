/*
 * Gathers video items into numbered slots taken from each item's "Position" metadata. For each
 * slot it keeps the item whose StartTime–EndTime window covers the request time and whose start
 * lies nearest to it. The request time defaults to the current time as HHmm from the helper
 * singleton, and times are compared after its HHmmTo2400 conversion. Callers fill the strip
 * through addByStartTime and then filter slots by type. shouldUpdateWithNewVideoStrip compares two
 * strips slot by slot in list order.
 */
package com.torlelor.android.tablet.entities;

import com.torlelor.android.tablet.util.BloombergHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoTVFeatureStrip implements Serializable {
	
	/**
	 * Pairs a slot number with the item that currently fills it.
	 */
	public static class PositionalVideoContent implements Serializable {
		
		public PositionalVideoContent(int position) {
			super();
			this.position = position;
		}

		public PositionalVideoContent() {
			super();
		}

		public PositionalVideoContent(int position, VideoContentItem item) {
			super();
			this.position = position;
			this.item = item;
		}

		public int position;
		public VideoContentItem item;
	}
	
	/**
	 * A null filter_time means the current time, formatted by the helper, serves as the request
	 * time for all later add checks.
	 */
	public VideoTVFeatureStrip(String filter_time, String requestDay) {
		super();
		
		this.requestDay = requestDay;
		this.requestTime = filter_time;
		
		if (this.requestTime == null)
			this.requestTime = BloombergHelper.getInstance().getHHmm(new Date());
	}

	public List<PositionalVideoContent> getContent() {
		return content;
	}

	public List<PositionalVideoContent> content;
	String requestTime;
	String requestDay;
	
	//returns true if the new item runs at request time and started closer to it than the stored item
	private boolean canAddItem(VideoContentItem newItem, VideoContentItem currentlyStoredItemAtThisPosition) {
		
		if (newItem == null)
			return false; //nothing to add
		
		//check if newItem should even be considered for adding
		VideoContentItem.VideoItemMetadata contentTypeData = newItem.getMetadataByKey("ContentType");
		if (contentTypeData == null || contentTypeData.value == null || contentTypeData.value.length() == 0)
			return false; //nothing to add
		
		VideoContentItem.VideoItemMetadata startTimeData = newItem.getMetadataByKey("StartTime");
		if (startTimeData == null)
			return false;
		if (startTimeData.value == null || startTimeData.value.length() == 0)
			return false;
		
		VideoContentItem.VideoItemMetadata endTimeData = newItem.getMetadataByKey("EndTime");
		if (endTimeData == null)
			return false;
		if (endTimeData.value == null || endTimeData.value.length() == 0)
			return false;
		
		if (startTimeData.value.equals(endTimeData.value))
			return false; //startTime can't be equal to endTime

		int newItem_start = BloombergHelper.getInstance().HHmmTo2400(startTimeData.value),
		newItem_end = BloombergHelper.getInstance().HHmmTo2400(endTimeData.value),
		requestTime_2400 = BloombergHelper.getInstance().HHmmTo2400(this.requestTime),
		newItem_fromRequestTime;
		
		if (newItem_start < 0 || newItem_end < 0)
			return false; //times should be valid
		if (newItem_start > requestTime_2400)
			return false; //starttime of the item should be in the past
		if (newItem_end <= requestTime_2400)
			return false; //endtime of the item should be later than currentTime
		
		if (currentlyStoredItemAtThisPosition == null)
			return true; //add this!
		
		// If the stored item lacks a StartTime, every candidate is refused, so that slot keeps its
		// current item.
		startTimeData = currentlyStoredItemAtThisPosition.getMetadataByKey("StartTime");
		if (startTimeData == null || startTimeData.value == null || startTimeData.value.length() == 0)
			return false;
		
		int oldItem_start = BloombergHelper.getInstance().HHmmTo2400(startTimeData.value);
		
		int oldItem_fromRequestTime = Math.abs(requestTime_2400 - oldItem_start);
		
		newItem_fromRequestTime = Math.abs(requestTime_2400 - newItem_start);
		
		return (newItem_fromRequestTime < oldItem_fromRequestTime);
	}

	
	
	/**
	 * Position is parsed with Integer.valueOf, which throws NumberFormatException on non-numeric
	 * text. A new slot joins content only once an item is accepted for it, so no slot is empty,
	 * and slots stay in the order they were first filled, not sorted by position.
	 */
	public void addByStartTime(VideoContentItem item) {
		if (item == null)
			return;
		
		if (this.content == null)
			content = new ArrayList<VideoTVFeatureStrip.PositionalVideoContent>();
		
		VideoContentItem.VideoItemMetadata positionData = item.getMetadataByKey("Position");
		
		if (positionData == null || positionData.value == null || positionData.value.length() == 0)
			return; //no metadata
		
		int position = Integer.valueOf(positionData.value);
		VideoTVFeatureStrip.PositionalVideoContent pContent = getByPosition(position);
		boolean newPosition = false;
		if (pContent == null) {
			pContent = new VideoTVFeatureStrip.PositionalVideoContent(position);
			newPosition = true;
		}
		
		//now save only if new start time is better!
		if (canAddItem(item, pContent.item)) {
			if (newPosition)
				content.add(pContent);
			pContent.item = item;
		}
	}
	
	private VideoTVFeatureStrip.PositionalVideoContent getByPosition(int position)
	{
		if (content == null)
			return null;
		
		for (PositionalVideoContent pItem: content)
		{
			if (pItem.position == position)
				return pItem;
		}
		
		return null;
	}
	
	/**
	 * Requires that content is non-null. The type match ignores case, but the "RemoteAsset" check
	 * is case-sensitive, and only those items also need both the 3G and wifi URLs.
	 */
	public ArrayList<PositionalVideoContent> getItemsByType(String type){
		ArrayList<PositionalVideoContent> items = new ArrayList<VideoTVFeatureStrip.PositionalVideoContent>();
		VideoContentItem tempItem;
		for (PositionalVideoContent posItem : content) {
			tempItem = posItem.item;
			if (tempItem.getType().equalsIgnoreCase(type)) {
				//For remote assets, we require both video URL for both 3g and wifi!
				if (type.equals("RemoteAsset")) {
					if (hasValidVideoURL(tempItem))
						items.add(posItem);
				}
				else {
					items.add(posItem);
				}
			}
		}
		
		return items;
	}
	
	private boolean hasValidVideoURL(VideoContentItem item) {
		return (item.videoStreamURL3G != null && item.videoStreamURLWifi != null);
	}
	
	/**
	 * An empty or null new strip never triggers an update. A different slot count, or an empty
	 * current strip, always does. Otherwise slots are compared by index, so identical slots in
	 * another order still count as a change.
	 */
	public boolean shouldUpdateWithNewVideoStrip(VideoTVFeatureStrip videoStrip) {

		if (videoStrip == null || videoStrip.content == null || videoStrip.content.size() == 0)
			return false;
		
		if (this.content == null || this.content.size() == 0
				|| videoStrip.content.size() != this.content.size())
			return true;

		PositionalVideoContent thisContent, newContent;
		VideoContentItem thisItem, newItem;
		for (int i = 0; i < this.content.size(); i++) {
			thisContent = this.content.get(i);
			newContent = videoStrip.content.get(i);
			if (thisContent.position != newContent.position) {
				return true;
			}
			thisItem = thisContent.item;
			newItem = newContent.item;
			if (thisItem.content_type == null && newItem.content_type != null)
				return true;
			else if (thisItem.content_type != null
					&& newItem.content_type == null)
				return true;
			else if (newItem.content_type != null
					&& areStringsDifferent(thisItem.content_type.description,
							newItem.content_type.description)) {
				return true;
			}
			// Compares the "featured" image by presence and then by URL.
			if (thisItem.getMajorVideoImage() == null
					&& newItem.getMajorVideoImage() != null)
				return true;
			else if (thisItem.getMajorVideoImage() != null
					&& newItem.getMajorVideoImage() == null)
				return true;
			else if (newItem.getMajorVideoImage() != null
					&& areStringsDifferent(
							thisItem.getMajorVideoImage().url, newItem
									.getMajorVideoImage().url))
				return true;
			if (areStringsDifferent(thisItem.title, newItem.title))
				return true;

			// Published and length differ when only one side is null or, through equals, when both
			// are set but unequal.
			if (thisItem.published == null && newItem.published != null)
				return true;
			else if (thisItem.published != null && newItem.published == null)
				return true;
			if (thisItem.length == null && newItem.length != null)
				return true;
			else if (thisItem.length != null && newItem.length == null)
				return true;
			else if ((thisItem.published != null && !thisItem.published.equals(newItem.published))
					|| (thisItem.length != null && !thisItem.length.equals(newItem.length)))
				return true;
			if (areStringsDifferent(thisItem.videoStreamURL3G,
					newItem.videoStreamURL3G))
				return true;
			if (areStringsDifferent(thisItem.videoStreamURLWifi,
					newItem.videoStreamURLWifi))
				return true;

		}
		return false;
	}

	/**
	 * Two nulls count as equal; null against "a" and "a" against null both count as different,
	 * since "a".equals(null) is false.
	 */
	boolean areStringsDifferent(String s1, String s2) {
		return (s1 == null && s2 != null) || (s1 != null && s1.equals(s2) == false); 
	}
	
}
