/*
 * Holds a single process-wide pre-roll and main video pair, used to work out the clip count, total
 * length and title for whichever track is playing. Callers set the pair, query with the current
 * track, and call reset to clear it.
 */
package com.torlelor.android.tablet.mobile.analytics;

import com.torlelor.android.tablet.entities.MediaItemWrapper;
import com.torlelor.android.tablet.util.BloombergHelper;

public class PlayList
{
	private static PlayList mPlayList = null;

	private MediaItemWrapper mPreRoll;
	private MediaItemWrapper mVideo;

	private PlayList()
	{
	}

	/**
	 * Synchronized and rechecking null inside, so two threads racing through getInstance create at
	 * most one object.
	 */
	private static synchronized void init()
	{
		if (mPlayList == null)
		{
			mPlayList = new PlayList();
		}
	}

	public static PlayList getInstance()
	{
		if (mPlayList == null)
		{
			init();
		}

		return mPlayList;
	}

	public void setPreRoll(MediaItemWrapper preroll)
	{
		mPreRoll = preroll;
	}

	public void set(MediaItemWrapper preroll, MediaItemWrapper video)
	{
		mPreRoll = preroll;
		mVideo = video;
	}

	public MediaItemWrapper getVideo()
	{
		return mVideo;
	}

	public void reset()
	{
		mPreRoll = null;
		mVideo = null;
	}

	public boolean isEmpty()
	{
		return ((mPreRoll == null) && (mVideo == null));
	}

	/**
	 * Requires both items to be set and a current track that is any advertisement or has the
	 * video's id, compared by reference or by equals.
	 */
	public boolean isValidPlayList(MediaItemWrapper currentTrack)
	{
		// Valid only when pre-roll and video are not null and
		// current is either pre-roll or video
		return ((mPreRoll != null) && (mVideo != null)
				&& ((currentTrack != null) && ((currentTrack.isAdvertisement()) || (currentTrack.getId() == mVideo
						.getId())
						|| ((currentTrack.getId() != null) && (mVideo.getId() != null) && (currentTrack.getId()
								.equals(mVideo.getId()))))));

	}

	public String getTotalClips(MediaItemWrapper currentTrack)
	{
		return isValidPlayList(currentTrack) ? "2" : "1";
	}

	/**
	 * When valid, both durations are summed after scaling by 1000, so 15 and 120 give "135000".
	 * Otherwise only the current track counts, and a null track gives "0".
	 */
	public String getTotalLength(MediaItemWrapper currentTrack)
	{
		if (!isValidPlayList(currentTrack))
		{
			return "" + getTrackLength(currentTrack);
		}

		return "" + ((getTrackLength(mPreRoll) + getTrackLength(mVideo)));
	}

	private long getTrackLength(MediaItemWrapper track)
	{
		if ((track != null) && (track.getDurationInSeconds() != 0))
		{
			return track.getDurationInSeconds() * 1000;
		}
		return 0;
	}

	public String getVideoTitle(MediaItemWrapper currentTrack)
	{
		return (isValidPlayList(currentTrack) && (!BloombergHelper.isNullOrEmpty(mVideo.getName()))) ? mVideo.getName()
				: null;
	}

}
