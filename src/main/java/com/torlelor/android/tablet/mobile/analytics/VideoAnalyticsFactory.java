/*
 * Wraps one shared StreamSense object and turns player calls into its labels and events. Player,
 * user, volume, bitrate and window-state values go in as shared labels, playlist and clip values
 * go in as separate label maps, and each playback callback becomes a PLAY, PAUSE, END, BUFFER or
 * CUSTOM notification with an optional per-event label map. All state lives in static fields, so
 * every reference returned by getInstance reads and writes the same StreamSense and debug flag.
 * The getters read the labels back, filtered and ordered by the StreamSenseLabels enums.
 */
package com.torlelor.android.tablet.mobile.analytics;

import android.media.AudioManager;

import com.comscore.streaming.StreamSense;
import com.comscore.streaming.StreamSenseEventType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This Class serves as wrapper for using Scorecard Research Stream Sense
 */
public class VideoAnalyticsFactory {
	/**
	 * Holder returned by getInstance; created together with mStreamSense in init, so once
	 * getInstance has run both fields are non-null.
	 */
	private static VideoAnalyticsFactory mStreamSenseFactory = null;
	// Single instance on ScoreCard research
	private static StreamSense mStreamSense = null;
	/**
	 * Static, so setDebug on any reference turns on console printing of labels for every later
	 * notification.
	 */
	private static boolean mDebug = false;

	private VideoAnalyticsFactory() {
	}

	/**
	 * Synchronized and re-checks both fields, so threads that all saw a null holder in getInstance
	 * still create only one StreamSense and one wrapper.
	 */
	private static synchronized void init() {
		if (mStreamSense == null) {
			mStreamSense = new StreamSense();
		}
		if (mStreamSenseFactory == null) {
			mStreamSenseFactory = new VideoAnalyticsFactory();
		}
	}

	public VideoAnalyticsFactory setDebug(boolean debug) {
		mDebug = debug;
		return this;
	}

	/**
	 * The null check outside the lock skips synchronization once the holder exists; only the first
	 * callers enter init.
	 */
	public static VideoAnalyticsFactory getInstance() {
		if (mStreamSenseFactory == null) {
			init();
		}
		return mStreamSenseFactory;
	}

	/**
	 * Stores the music stream volume as a whole percentage label; a null AudioManager leaves the
	 * label as it was.
	 */
	public VideoAnalyticsFactory setVolumeLevel(AudioManager audioManager) {
		if (audioManager != null) {
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// check if the max volume level is valid
			if (maxVolume > 0) {
				// Get Percentage of Volume Level
				int volumePercent = (int) ((volume / (float) maxVolume) * 100);
				// The percentage is truncated, not rounded: volume 7 of max 15 gives 7 / 15 =
				// 0.4667, times 100 is 46.67, stored as "46". A max of zero or less skips the
				// label entirely.
				setLabel(StreamSenseLabels.PersistentLabel.PlayerVolumeLevel.label,
						String.valueOf(volumePercent));
			}
		}
		return this;
	}

	public VideoAnalyticsFactory setPlaybackBitRate(String bitrate) {
		setLabel(StreamSenseLabels.PersistentLabel.PlaybackBitRate.label, bitrate);
		return this;
	}

	/**
	 * The player name is stored under both the player-name and site-name keys, and the version
	 * under both version keys. Null arguments simply leave their keys out of the map.
	 */
	public VideoAnalyticsFactory setPlayerLabels(String name, String version,
			PlayerWindowState defaultWindowState) {
		HashMap<String, String> labels = new HashMap<String, String>();
		if (name != null) {
			labels.put(StreamSenseLabels.PersistentLabel.MediaPlayerName.label, name);
			labels.put(StreamSenseLabels.ApplicationLabel.SiteName.label, name);
		}
		if (version != null) {
			labels.put(StreamSenseLabels.PersistentLabel.MediaPlayerVersion.label, version);
			labels.put(StreamSenseLabels.ApplicationLabel.Version.label, version);
		}
		if (defaultWindowState != null) {
			labels.put(StreamSenseLabels.PersistentLabel.PlayerWindowState.label,
					defaultWindowState.value);
		}
		// reset runs on the shared StreamSense before the new map is applied, so call order
		// against the single-label setters such as setUserId matters.
		if (mStreamSense != null) {
			mStreamSense.reset();
			mStreamSense.setLabels(labels);
		}
		return this;
	}

	public VideoAnalyticsFactory setUserId(String UserId) {
		setLabel(StreamSenseLabels.ApplicationLabel.UserID.label, UserId);
		return this;
	}

	public VideoAnalyticsFactory setUserRegId(String UserRegId) {
		setLabel(StreamSenseLabels.ApplicationLabel.UserRegID.label, UserRegId);
		return this;
	}

	/**
	 * Every playlist value is passed as text; null arguments are left out, and the continuous-play
	 * flag is stored as its enum value.
	 */
	public VideoAnalyticsFactory setPlayListLabels(String playListTitle, String playListLength,
			String clipCount, String geoGraphicRegion, PlayListContinuousPlayFlag isContinuous) {
		HashMap<String, String> labels = new HashMap<String, String>();
		if (playListTitle != null) {
			labels.put(StreamSenseLabels.PlayListLabel.PlayListTitle.label, playListTitle);
		}
		if (playListLength != null) {
			labels.put(StreamSenseLabels.PlayListLabel.PlayListLength.label, playListLength);
		}
		if (clipCount != null) {
			labels.put(StreamSenseLabels.PlayListLabel.TotalClips.label, clipCount);
		}
		if (geoGraphicRegion != null) {
			labels.put(StreamSenseLabels.PlayListLabel.GeographicRegion.label, geoGraphicRegion);
		}
		if (isContinuous != null) {
			labels.put(StreamSenseLabels.PlayListLabel.ContinuousPlay.label, isContinuous.value);
		}
		// startNewPlayList hands a null playlist to StreamSense before the new map is set, so each
		// call starts a fresh playlist rather than adding to the old one.
		if (mStreamSense != null) {
			startNewPlayList();
			mStreamSense.setPlaylist(labels);
		}
		return this;
	}

	/**
	 * Booleans add a "1" flag only when true; false adds no key at all, never a "0". Unlike
	 * setPlayListLabels, no null clip is set first.
	 */
	public VideoAnalyticsFactory setClipLabels(String programTitle, String episodeTitle,
			String episodeLength, String clipID, String clipNumber, String clipURL, String clipLength,
			StreamType streamType, String videoDimensions, boolean isAdvertisement,
			String publisherName, String productionDate, boolean isLive, String partNumber,
			String totalParts, String networkType, String niCode, String personName, String peopleId,
			String keyWords, String companyTickers) {
		HashMap<String, String> labels = new HashMap<String, String>();
		if (episodeTitle != null) {
			labels.put(StreamSenseLabels.ClipLabel.EpisodeTitle.label, episodeTitle);
		}
		if (episodeLength != null) {
			labels.put(StreamSenseLabels.ClipLabel.EpisodeLength.label, episodeLength);
		}
		if (clipID != null) {
			labels.put(StreamSenseLabels.ClipLabel.ContentID.label, clipID);
		}
		if (clipURL != null) {
			labels.put(StreamSenseLabels.ClipLabel.ClipURL.label, clipURL);
		}
		if (clipLength != null) {
			labels.put(StreamSenseLabels.ClipLabel.ClipLength.label, clipLength);
		}
		if (streamType != null) {
			labels.put(StreamSenseLabels.ClipLabel.StreamType.label, streamType.value);
		}
		if (clipNumber != null) {
			labels.put(StreamSenseLabels.ClipLabel.ClipNumber.label, clipNumber);
		}
		if (partNumber != null) {
			labels.put(StreamSenseLabels.ClipLabel.PartNumber.label, partNumber);
		}
		if (totalParts != null) {
			labels.put(StreamSenseLabels.ClipLabel.TotalParts.label, totalParts);
		}
		if (programTitle != null) {
			labels.put(StreamSenseLabels.ClipLabel.ProgramTitle.label, programTitle);
		}
		if (publisherName != null) {
			labels.put(StreamSenseLabels.ClipLabel.PublisherName.label, publisherName);
		}
		if (productionDate != null) {
			labels.put(StreamSenseLabels.ClipLabel.ProductionDate.label, productionDate);
		}
		if (isAdvertisement) {
			labels.put(StreamSenseLabels.ClipLabel.AdvertisementFlag.label, "1");
		}
		if (isLive) {
			labels.put(StreamSenseLabels.ClipLabel.LiveFlag.label, "1");
		}
		if (videoDimensions != null) {
			labels.put(StreamSenseLabels.ClipLabel.VideoDimensions.label, videoDimensions);
		}
		// The network argument is an id that NetworkType.getTypeById maps to a type, and that
		// type's value is what gets stored.
		if (networkType != null) {
			labels.put(StreamSenseLabels.ClipLabel.Network.label, NetworkType.getTypeById(
					networkType).value);
		}
		if (niCode != null) {
			labels.put(StreamSenseLabels.ClipLabel.NICodes.label, niCode);
		}
		if (personName != null) {
			labels.put(StreamSenseLabels.ClipLabel.PeopleNames.label, personName);
		}
		if (peopleId != null) {
			labels.put(StreamSenseLabels.ClipLabel.PeopleCodes.label, peopleId);
		}
		if (keyWords != null) {
			labels.put(StreamSenseLabels.ClipLabel.Keywords.label, keyWords);
		}
		if (companyTickers != null) {
			labels.put(StreamSenseLabels.ClipLabel.Companies.label, companyTickers);
		}
		if (mStreamSense != null) {
			mStreamSense.setClip(labels);
		}
		return this;
	}

	/**
	 * Pause and seek both send PAUSE; only the interaction flag (Pause versus Scrub) tells them
	 * apart.
	 */
	public VideoAnalyticsFactory onPause(long position) {
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put(StreamSenseLabels.EventLabel.UserInteractionFlag.label,
				PlayerInteraction.Pause.value);
		notify(StreamSenseEventType.PAUSE, labels, position);
		return this;
	}

	public VideoAnalyticsFactory onPlay(long position) {
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put(StreamSenseLabels.EventLabel.UserInteractionFlag.label,
				PlayerInteraction.Play.value);
		notify(StreamSenseEventType.PLAY, labels, position);
		return this;
	}

	/**
	 * Sends PLAY with no labels, which sets an automatic start apart from onPlay, whose user Play
	 * flag is attached.
	 */
	public VideoAnalyticsFactory onAutoPlay(long position) {
		notify(StreamSenseEventType.PLAY, position);
		return this;
	}

	public VideoAnalyticsFactory onStop(long position) {
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put(StreamSenseLabels.EventLabel.UserInteractionFlag.label,
				PlayerInteraction.Stop.value);
		notify(StreamSenseEventType.END, labels, position);
		return this;
	}

	/**
	 * When isPlayListComplete is false the map stays empty, and notify then uses the overload with
	 * no labels.
	 */
	public VideoAnalyticsFactory onComplete(long position, boolean isPlayListComplete) {
		HashMap<String, String> labels = new HashMap<String, String>();
		if (isPlayListComplete) {
			labels.put(StreamSenseLabels.EventLabel.PlayListEnd.label, "1");
		}
		notify(StreamSenseEventType.END, labels, position);
		return this;
	}

	public VideoAnalyticsFactory onSeek(long position) {
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put(StreamSenseLabels.EventLabel.UserInteractionFlag.label,
				PlayerInteraction.Scrub.value);
		notify(StreamSenseEventType.PAUSE, labels, position);
		return this;
	}

	/**
	 * Pairs with onSeek: the Scrub flag goes with both the PAUSE there and this PLAY.
	 */
	public VideoAnalyticsFactory onSeekComplete(long position) {
		// Notify play Event to resume the notification once scrubbing is
		// finished
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put(StreamSenseLabels.EventLabel.UserInteractionFlag.label,
				PlayerInteraction.Scrub.value);
		notify(StreamSenseEventType.PLAY, labels, position);
		return this;
	}

	public VideoAnalyticsFactory onBufferring(long position) {
		notify(StreamSenseEventType.BUFFER, position);
		return this;
	}

	/**
	 * A null state throws NullPointerException when state.value is read.
	 */
	public VideoAnalyticsFactory setPlayerWindowState(PlayerWindowState state) {
		setLabel(StreamSenseLabels.PersistentLabel.PlayerWindowState.label, state.value);
		return this;
	}

	public VideoAnalyticsFactory onMinimize() {
		setPlayerWindowState(PlayerWindowState.Minimized);
		return this;
	}

	public VideoAnalyticsFactory onFullScreen() {
		setPlayerWindowState(PlayerWindowState.FullScreen);
		return this;
	}

	public VideoAnalyticsFactory onNormalScreen() {
		setPlayerWindowState(PlayerWindowState.Normal);
		return this;
	}

	/**
	 * The Skip flag is written with setLabel onto the shared labels, not into a per-event map, so
	 * it is still there for later notifications and shows in getEventLabels.
	 */
	public VideoAnalyticsFactory onSkip(long position) {
		setLabel(StreamSenseLabels.EventLabel.UserInteractionFlag.label,
				PlayerInteraction.Skip.value);
		notify(StreamSenseEventType.END, position);
		return this;
	}

	/**
	 * Sent as a CUSTOM event whose label records the share medium as Any.
	 */
	public VideoAnalyticsFactory onContentShared(long position) {
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put(StreamSenseLabels.EventLabel.UserSharedVideo.label,
				ContentShareMedium.Any.label);
		notify(StreamSenseEventType.CUSTOM, labels, position);
		return this;
	}

	/**
	 * Null values are ignored, so passing null keeps the label's earlier value instead of clearing
	 * it.
	 */
	private void setLabel(String key, String value) {
		if (mStreamSense != null && value != null) {
			mStreamSense.setLabel(key, value);
		}
	}

	/**
	 * Prints only the per-event map; the event type and position are printed by printLabels.
	 */
	private void printEventLables(StreamSenseEventType eventType, HashMap<String, String> eventLabels,
			long currentPosition) {
		System.out.println(this.getClass().getSimpleName() + " Event      Labels: "
				+ eventLabels);
	}

	private void printLabels(StreamSenseEventType eventType, long currentPosition) {
		System.out.println(this.getClass().getSimpleName()
				+ " Notifying to StreamSense : Event=" + eventType + " Position ="
				+ currentPosition);
		System.out.println(this.getClass().getSimpleName() + " Persistent Labels: "
				+ getPersistentLabels());
		System.out.println(this.getClass().getSimpleName() + " Playlist   Labels: "
				+ getPlayListLabels());
		System.out.println(this.getClass().getSimpleName() + " Clip       Labels: "
				+ getClipLabels());
	}

	private void notify(StreamSenseEventType eventType, long currentPosition) {
		notify(eventType, null, currentPosition);
	}

	/**
	 * A null or empty map goes to the StreamSense overload with no labels. In debug mode the
	 * printing runs before the event is sent, so the output shows the labels as they were just
	 * before notify.
	 */
	private void notify(StreamSenseEventType eventType, HashMap<String, String> eventLabels,
			long currentPosition) {
		if (mStreamSense != null) {
			if (mDebug) {
				printLabels(eventType, currentPosition);
			}
			if (eventLabels != null && !eventLabels.isEmpty()) {
				if (mDebug) {
					printEventLables(eventType, eventLabels, currentPosition);
				}
				mStreamSense.notify(eventType, eventLabels, currentPosition);
			} else {
				mStreamSense.notify(eventType, currentPosition);
			}
		}
	}

	/**
	 * The only method besides init that creates a StreamSense when none exists; every other method
	 * does nothing in that case.
	 */
	public void startNewPlayList() {
		if (mStreamSense == null) {
			mStreamSense = new StreamSense();
		}
		mStreamSense.setPlaylist(null);
	}

	/**
	 * Hands StreamSense a null clip; no clip labels are set here, so follow with setClipLabels.
	 */
	public void startNewClip() {
		if (mStreamSense != null) {
			mStreamSense.setClip(null);
		}
	}

	public void reset() {
		if (mStreamSense != null) {
			mStreamSense.reset();
		}
	}

	/**
	 * Keeps only keys named in PersistentLabel and, through the LinkedHashMap, returns them in the
	 * enum's declared order; it returns an empty map when nothing is available.
	 */
	public Map<String, String> getPersistentLabels() {
		Map<String, String> resultLabels = new LinkedHashMap<String, String>();
		if (mStreamSense != null && mStreamSense.getLabels() != null) {
			Map<String, String> persistentLabels = mStreamSense.getLabels();
			for (StreamSenseLabels.PersistentLabel label : StreamSenseLabels.PersistentLabel.values()) {
				if (persistentLabels.containsKey(label.label)) {
					resultLabels.put(label.label, persistentLabels.get(label.label));
				}
			}
			return resultLabels;
		}
		return resultLabels;
	}

	/**
	 * Reads the same shared label map as getPersistentLabels but keeps only EventLabel keys, so
	 * maps passed straight to notify are not part of this map.
	 */
	public Map<String, String> getEventLabels() {
		Map<String, String> resultLabels = new LinkedHashMap<String, String>();
		if (mStreamSense != null && mStreamSense.getLabels() != null) {
			Map<String, String> persistentLabels = mStreamSense.getLabels();
			for (StreamSenseLabels.EventLabel label : StreamSenseLabels.EventLabel.values()) {
				if (persistentLabels.containsKey(label.label)) {
					resultLabels.put(label.label, persistentLabels.get(label.label));
				}
			}
			return resultLabels;
		}
		return resultLabels;
	}

	/**
	 * Filters the current clip's labels to ClipLabel keys in enum order; an empty map means no
	 * clip or no clip labels.
	 */
	public Map<String, String> getClipLabels() {
		Map<String, String> resultLabels = new LinkedHashMap<String, String>();
		if (mStreamSense != null && mStreamSense.getClip() != null
				&& mStreamSense.getClip().getLabels() != null) {
			Map<String, String> clipLabels = mStreamSense.getClip().getLabels();
			for (StreamSenseLabels.ClipLabel label : StreamSenseLabels.ClipLabel.values()) {
				if (clipLabels.containsKey(label.label)) {
					String value = clipLabels.get(label.label);
					resultLabels.put(label.label, value);
				}
			}
			return resultLabels;
		}
		return resultLabels;
	}

	public Map<String, String> getPlayListLabels() {
		Map<String, String> resultLabels = new LinkedHashMap<String, String>();
		if (mStreamSense != null && mStreamSense.getPlaylist() != null
				&& mStreamSense.getPlaylist().getLabels() != null) {
			Map<String, String> playlistLabels = mStreamSense.getPlaylist().getLabels();
			for (StreamSenseLabels.PlayListLabel label : StreamSenseLabels.PlayListLabel.values()) {
				if (playlistLabels.containsKey(label.label)) {
					String value = playlistLabels.get(label.label);
					resultLabels.put(label.label, value);
				}
			}
			return resultLabels;
		}
		return resultLabels;
	}

	/**
	 * Merges shared, then clip, then playlist labels; a key present in more than one takes the
	 * value from the map put last, so the playlist wins over the clip and the clip over the shared
	 * labels.
	 */
	public Map<String, String> getLabels() {
		Map<String, String> allLabels = new LinkedHashMap<String, String>();
		if (mStreamSense != null) {
			allLabels.putAll(mStreamSense.getLabels());
			if (mStreamSense.getClip() != null && mStreamSense.getClip().getLabels() != null) {
				allLabels.putAll(mStreamSense.getClip().getLabels());
			}
			if (mStreamSense.getPlaylist() != null && mStreamSense.getPlaylist().getLabels() != null) {
				allLabels.putAll(mStreamSense.getPlaylist().getLabels());
			}
		}
		return allLabels;
	}
}
