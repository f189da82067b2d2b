/*
 * A serializable record for one video entry, with nested types for its encoded streams, images,
 * content type and name/value metadata. Lists are left null until the first add creates them.
 * Adding metadata whose name contains "ni_code" also splits its value into the ni_codes list.
 * Images are found by label without regard to case, and streams by the average bitrate nearest a
 * target. Helpers format the length as a clock string and a seconds timestamp as a rough "ago"
 * phrase.
 */
package com.torlelor.android.tablet.entities;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class VideoContentItem implements Serializable {

	/**
	 * One encoded rendition; tags stays null until addTags first receives a non-null list.
	 */
	public static class VideoStream implements Serializable {
		public VideoStream(BigInteger audioBitrate, String audioCodec, int averageVideoBitrate, Double framerate, Double level, 
				Double pixelAspectRatio, String profile, String url, String videoCodec, int videoHeight, int videoWidth) {
			super();
			this.audioBitrate = audioBitrate;
			this.audioCodec = audioCodec;
			this.averageVideoBitrate = averageVideoBitrate;
			this.framerate = framerate;
			this.level = level;
			this.pixelAspectRatio = pixelAspectRatio;
			this.profile = profile;
			this.url = url;
			this.videoCodec = videoCodec;
			this.videoHeight = videoHeight;
			this.videoWidth = videoWidth;
		}
		
		public List<String> tags;
		
		public VideoStream() {
			super();
		}

		public BigInteger audioBitrate; 
		public String audioCodec; 
		public int averageVideoBitrate;
		public Double framerate;
		public Double level;
		public Double pixelAspectRatio;
		public String profile;
		public String url;
		public String videoCodec;
		public int videoHeight;
		public int videoWidth;
		
		/**
		 * Appends each new tag not already present, so tags that appear twice in the argument or
		 * were added earlier are stored once, in order of first appearance.
		 */
		public void addTags(List<String> newtags)
		{
			if (newtags == null)
				return; //nothing to add
			
			if (tags == null)
				tags = new ArrayList<String>();
			
			for (String tag: newtags) {
				if (tags.contains(tag) == false)
					tags.add(tag);
			}
		}
	}
	
	public static class VideoItemImage implements Serializable {
		public String url;
		public int width;
		public int height;
		public String label;
		
		/**
		 * With a null label and a 640 by 360 image the label becomes "640x360"; if either size is
		 * 0 or less it stays null, and getVideoImage can then never find this image by tag.
		 */
		public VideoItemImage(String url, int width, int height, String label) {
			super();
			this.url = url;
			this.width = width;
			this.height = height;
			
			//Prefer the given label. Construct label from width x height as a fallback.
			if (label == null)
			{
				if (width > 0 && height > 0)
					label = new StringBuffer().append(width).append("x").append(height).toString();
				else
					label = null;
			}
			
			this.label = label;
		}

		public VideoItemImage() {
			super();
		}

	}
	
	public static class VideoContentType implements Serializable {
		public VideoContentType() {
			super();
		}
		public VideoContentType(String description) {
			super();
			this.description = description;
		}
		/**
		 * Starts as FALSE rather than null, so reading it unboxed is defined before anything sets
		 * it.
		 */
		public Boolean shareable = Boolean.FALSE;
		public String description;
	}

	public static class VideoItemMetadata implements Serializable {

		public VideoItemMetadata(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		public VideoItemMetadata() {
			super();
		}

		public String name;
		public String value;
	}
	
	public VideoContentItem() {
		super();
	}
	
	public String status;
	public String showName = "Not_Available";
	public String title;
	public String updated;
	public String headline;
	public String description;
	public String url;
	public Long published;
	public VideoContentType content_type;
	public Long starttime;
	public Long flightStartTime;
	public Integer length;
	public Integer total;
	public String remoteCode;
	public String embedCode;
	public List<VideoItemMetadata> metadata;
	public List<VideoItemImage> images;
	public List<VideoStream> videoStreams;
	
	public List<VideoContentItem> items; 
	
    public List<AdConfig> ads;
	
	/**
	 * Shares the source's stream list and stream objects by reference rather than copying them;
	 * iOSLiveDeliveryURL, videoStreamURL3G, videoStreamURLWifi and mobileWebPath are left
	 * unchanged, and a null argument throws NullPointerException.
	 */
	public void copyStreams(VideoContentItem streamVideoItem)
	{
		this.videoStreams = streamVideoItem.videoStreams;
		this.iPadDeliveryURL = streamVideoItem.iPadDeliveryURL;
		this.iPadDelivery3GURL = streamVideoItem.iPadDelivery3GURL;
		this.iPhoneDelivery3GURL = streamVideoItem.iPhoneDelivery3GURL;
		this.iPhoneDeliveryURL = streamVideoItem.iPhoneDeliveryURL;
		this.iPadDownloadStream = streamVideoItem.iPadDownloadStream;
		this.mobilewebDownloadStream = streamVideoItem.mobilewebDownloadStream;
		this.webDownloadStream = streamVideoItem.webDownloadStream;
		this.androidphoneDownloadStream = streamVideoItem.androidphoneDownloadStream;
		this.blackberry6DownloadStream = streamVideoItem.blackberry6DownloadStream;
		this.blackberry5DownloadStream = streamVideoItem.blackberry5DownloadStream;
		this.lowendmobileDownloadStream = streamVideoItem.lowendmobileDownloadStream;
	}
	
	public String iPadDeliveryURL;
	public String iPadDelivery3GURL;
	public String iPhoneDelivery3GURL;
	public String iPhoneDeliveryURL;
	public String iOSLiveDeliveryURL;
	public String videoStreamURL3G;
	public String videoStreamURLWifi;
	public String mobileWebPath;
	
    public VideoStream iPadDownloadStream;
    public VideoStream mobilewebDownloadStream;
    public VideoStream webDownloadStream;
    public VideoStream androidphoneDownloadStream;
    public VideoStream blackberry6DownloadStream;
    public VideoStream blackberry5DownloadStream;
    public VideoStream lowendmobileDownloadStream;
	
	
	/**
	 * Drops the stream list and the seven per-platform download streams, but keeps every delivery
	 * URL string.
	 */
	public void clearStreams() {
		this.videoStreams = null;
		this.iPadDownloadStream = null;
	    this.mobilewebDownloadStream = null;
	    this.webDownloadStream = null;
	    this.androidphoneDownloadStream = null;
	    this.blackberry6DownloadStream = null;
	    this.blackberry5DownloadStream = null;
	    this.lowendmobileDownloadStream = null;
		
	}

	public List<String> getNiCodes() {
		return ni_codes;
	}
	
	
	public void setNiCodes(List<String> niCodes)
	{
		this.ni_codes = niCodes;
	}


	protected List<String> ni_codes;
	
	/**
	 * The pipe is escaped because split takes a regular expression, so "a|b|c" adds three codes.
	 * Codes are appended without removing duplicates, and split drops trailing empty pieces.
	 */
	private void addedNIMetadata(VideoContentItem.VideoItemMetadata md)
	{
		if (md == null || md.name == null || md.name.contains("ni_code") == false)
			return;
		if (md.value == null || md.value.length() <= 0)
			return;
		
		if (ni_codes == null)
			ni_codes = new ArrayList<String>();
		
		List<String> newcodes = Arrays.asList(md.value.split("\\|"));
		
		ni_codes.addAll(newcodes);
	}
	
	public boolean hasNICode(String code)
	{
		if (ni_codes == null || code == null)
			return false;
		return ni_codes.contains(code);
	}
	
	public void addVideoItemImage(VideoContentItem.VideoItemImage image) {
		if (image == null)
			return;
		
		if (images == null)
			images = new ArrayList<VideoContentItem.VideoItemImage>();
		
		images.add(image);
	}
	
	
	/**
	 * Puts the scrubbing images ahead of the existing ones in a fresh list that replaces the old
	 * reference, so lookups by tag meet a scrubbing image first.
	 */
	public void addScrubbingImages(List<VideoItemImage> scrubbingImages) {
		if (scrubbingImages == null)
			return;
		
		if (this.images == null)
			this.images = new ArrayList<VideoContentItem.VideoItemImage>();
		
		ArrayList<VideoItemImage> newimages = new ArrayList<VideoContentItem.VideoItemImage>();
		newimages.addAll(scrubbingImages);
		newimages.addAll(this.images);
		this.images = newimages;
		
	}
	
	/**
	 * Removes the first image whose label matches the tag and appends the new one at the end
	 * rather than in the old slot. The new image's own label is not checked against the tag, and a
	 * null newimage only removes.
	 */
	public void setVideoItemImage(VideoContentItem.VideoItemImage newimage, String tag) {
		if (tag == null)
			return;
		
		//run a get first
		VideoContentItem.VideoItemImage image = getVideoImage(tag);
		if (image == null)
			addVideoItemImage(newimage);
		else
		{
			//remove it!
			images.remove(image);
			addVideoItemImage(newimage);
		}
	}
	
	public void insertVideoItemImage(VideoContentItem.VideoItemImage image, int atIndex) {
		if (image == null)
			return;
		
		if (images == null)
			images = new ArrayList<VideoContentItem.VideoItemImage>();
		
		//no array out of bounds, please
		if (atIndex < 0)
			atIndex = 0;
		// Clamps the index so that add cannot throw: with 3 images an index of 7 becomes 3, an
		// append, and -2 becomes 0.
		if (atIndex > images.size())
			atIndex = images.size();
		
		images.add(atIndex, image);
	}

	
	//note: there should only be one defined for a tag, but if more, will return the first
	public VideoContentItem.VideoItemImage getVideoImage(String tag) {
		if (images == null || tag == null)
			return null;
		
		for (VideoContentItem.VideoItemImage image : images) {
			if (tag.equalsIgnoreCase(image.label) == true)
				return image;
		}
		
		return null;
	}
	
	public VideoContentItem.VideoItemImage getMajorVideoImage()
	{
		return getVideoImage("featured");
	}
	
	/**
	 * Name match is exact and case-sensitive, and the first match is returned.
	 */
	public AdConfig getAdvertisement(String name)
	{
		if (this.ads == null || name == null)
			return null;
		
		for (AdConfig config : ads) {
			if (name.equals(config.getName()))
				return config;
		}
		
		return null;
	}
	
	public void addVideoMetadata(VideoContentItem.VideoItemMetadata metadataItem) {
		if (metadataItem == null)
			return;
		
		if (this.metadata == null)
			this.metadata = new ArrayList<VideoContentItem.VideoItemMetadata>();
		
		this.metadata.add(metadataItem);
		
		// Every item is stored, but names that merely contain "ni_code", such as "ni_codes", also
		// feed the ni_codes list.
		if (metadataItem.name != null && metadataItem.name.contains("ni_code"))
			addedNIMetadata(metadataItem);
	}
	
	/**
	 * An empty value is reported as null, just like a missing key.
	 */
	public String getMetadataValueByKey(String key)
	{
		VideoContentItem.VideoItemMetadata md = getMetadataByKey(key);
		if (md == null || md.value == null || md.value.length() <= 0)
			return null;
		return md.value;
	}
	
	/**
	 * Unlike image lookup, the key match is case-sensitive; the first item with that name wins.
	 */
	public VideoContentItem.VideoItemMetadata getMetadataByKey(String key)
	{
		if (metadata == null || key == null)
			return null;
		
		for (VideoItemMetadata mItem : metadata) {
			if (key.equals(mItem.name))
				return mItem;
		}
		
		return null;
	}

	//tags the closest fit
	public void tagStreamWithVideoBitrate(int target_bitrate, String codec, List<String> tags)
	{
		VideoStream vs = getStreamWithVideoBitrate(target_bitrate, codec);
		if (vs != null) {
			vs.addTags(tags);
		}
	}
	
	/**
	 * Skips streams whose codec differs, ignoring case (a null codec accepts every stream), and
	 * keeps the one with the smallest bitrate gap. For a target of 800 with streams of 600, 900
	 * and 1200, the gaps are 200, 100 and 400, so 900 wins. A gap of 10000 or more is never
	 * chosen, and on a tie the earlier stream stays because the comparison is strict.
	 */
	public VideoStream getStreamWithVideoBitrate(int target_bitrate, String codec)
	{
		if (this.videoStreams == null || target_bitrate <= 0)
			return null;
		
		VideoStream vsDesired = null;
		int range = 10000;
		for (VideoStream vs : videoStreams) {
			if (codec != null && codec.equalsIgnoreCase(vs.videoCodec) == false)
				continue;
			
			if (range > Math.abs(vs.averageVideoBitrate - target_bitrate))
			{
				range = Math.abs(vs.averageVideoBitrate - target_bitrate);
				vsDesired = vs;
			}
		}
		
		return vsDesired;
	}
	
	
	public void addVideoStreams(VideoContentItem.VideoStream videoStreamItem) {
		if (videoStreamItem == null)
			return;
		
		if (this.videoStreams == null)
			this.videoStreams = new ArrayList<VideoContentItem.VideoStream>();
		
		this.videoStreams.add(videoStreamItem);
	}
	
	public boolean isType(String type)
	{
		if (this.content_type != null && content_type.description != null && content_type.description.equalsIgnoreCase(type) == true)
			return true;
		return false;
	}
	
	public String getType()
	{
		if (this.content_type != null && content_type.description != null)
			return this.content_type.description;
		return "";
	}
	
	/**
	 * These are instance fields, not static ones: HOUR is 3600 seconds and DAY is 86400.
	 */
	final int MINUTE = 60;
	final int HOUR = MINUTE * MINUTE;
	final int DAY = 24 * HOUR; 
	
	/**
	 * A length of 3725 seconds gives 1 hour, then 125 left, 2 minutes and 5 seconds, so
	 * "01:02:05"; 125 seconds omits the hour part and gives "02:05".
	 */
	public String getLengthAsHHMMSS() {
		if (this.length == null || this.length <= 0)
			return null;
		
		int duration = this.length;
		int hours = duration / HOUR;
		if (hours != 0)
			duration %= HOUR;
		int minutes = duration / MINUTE;
		if (minutes != 0)
			duration %= MINUTE;
		int seconds = duration;
		
		StringBuffer sb = new StringBuffer().append(hours > 0 ? (((hours < 10 ? "0" : "")+hours) + ":") : "").append((minutes < 10 ? "0" : "") + minutes).append(":").append((seconds < 10 ? "0" : "") + seconds);
		return sb.toString();
	}

	
	/**
	 * Subtracts a timestamp in seconds from the current epoch seconds and truncates the result to
	 * int. Hours are used up to two days, so 30 hours reads "30 hours ago" and 200000 seconds
	 * reads "2 days ago".
	 */
	public String getTimeAgo(Long timestamp_seconds) {
		if (timestamp_seconds == null || timestamp_seconds <= 0)
			return null;
		
		Date now = new Date();
		//timestamp is in seconds!
		int ago = (int) ((now.getTime() / 1000) - timestamp_seconds);
		if (ago < MINUTE)
			return new StringBuffer("" + ago).append(" second").append(ago > 1 ? "s" : "").append(" ago").toString();
		else if (ago < HOUR)
			return new StringBuffer("" + (ago / MINUTE)).append(" minute").append((ago/MINUTE)  > 1 ? "s" : "").append(" ago").toString();
		else if (ago < (2 * DAY))
			return new StringBuffer("" + (ago / HOUR)).append(" hour").append(((ago / HOUR) > 1 ? "s" : "")).append(" ago").toString();
		
		//ok, return days
		return new StringBuffer("" + (ago / DAY)).append(" day").append(((ago / DAY) > 1 ? "s" : "")).append(" ago").toString();
		
	}
	
	/**
	 * The ad type is set both as the content type and as "ContentType" metadata, so isType and
	 * metadata-based checks elsewhere both see it.
	 */
	public static VideoContentItem makeAdContent(String adType)
	{
		VideoContentItem adContent = new VideoContentItem();
		adContent.embedCode = "n/a";
		adContent.title = "This is ad";
		adContent.content_type = new VideoContentType(adType);
		adContent.addVideoMetadata(new VideoItemMetadata("ContentType", adType));
		return adContent;
	}
}
