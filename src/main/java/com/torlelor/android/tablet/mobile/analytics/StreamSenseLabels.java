/*
 * Holds the label key strings used for streaming analytics, split into nested enums by scope:
 * application-wide values, single events, persistent player settings, playlist data and per-clip
 * metadata. Each constant exposes its key through a public label field. None of them overrides
 * toString, so callers must read label rather than print the constant.
 */
package com.torlelor.android.tablet.mobile.analytics;

public class StreamSenseLabels
{
	public enum ApplicationLabel
	{
		SiteName("ns_site"),
		Version("bb_version"),
		UserRegID("bb_regid"),
		UserID("bb_userid"); // bb user ID

		public String label;

		private ApplicationLabel(String label)
		{
			this.label = label;
		}

	}

	public enum EventLabel
	{

		UserInteractionFlag("ns_st_ui"),
		PlayListEnd("ns_st_pe"),
		UserSharedVideo("bss_share");

		public String label;

		private EventLabel(String label)
		{
			this.label = label;
		}
	}

	public enum PersistentLabel
	{
		MediaPlayerName("ns_st_mp"),
		MediaPlayerVersion("ns_st_mv"),
		PlaybackBitRate("ns_st_br"),
		PlayerWindowState("ns_st_ws"),
		PlayerVolumeLevel("ns_st_vo");

		public String label;
		private String mDefaultValue;

		private PersistentLabel(String label)
		{
			this.label = label;
		}

		private PersistentLabel(String label, String defVal)
		{
			this(label);
			this.mDefaultValue = defVal;
		}

		/**
		 * No constant uses the two-argument constructor, so this returns null for all five.
		 */
		public String getDefault()
		{
			return mDefaultValue;
		}
	}

	public enum PlayListLabel
	{
		PlayListTitle("ns_st_pl"),
		PlayListLength("ns_st_ca"),
		TotalClips("ns_st_cp"),
		ContinuousPlay("bss_cont_play"),
		GeographicRegion("bss_tv_geo");

		public String label;

		private PlayListLabel(String label)
		{
			this.label = label;
		}
	}

	public enum ClipLabel
	{
		ClipNumber("ns_st_cn"),
		ContentID("ns_st_ci"),
		ClipLength("ns_st_cl"),
		PartNumber("ns_st_pn"),
		TotalParts("ns_st_tp"),
		EpisodeLength("ns_st_el"),
		ProgramTitle("ns_st_pr"),
		EpisodeTitle("ns_st_ep"),
		StreamType("ns_st_ty"),
		PublisherName("ns_st_pu"),
		ProductionDate("ns_st_dt"),
		AdvertisementFlag("ns_st_ad"),
		LiveFlag("ns_st_li"),
		VideoDimensions("ns_st_cs"),
		ClipURL("ns_st_cu"),
		/**
		 * Keys from here onward use a bss_ prefix instead of ns_st_, as do ContinuousPlay,
		 * GeographicRegion and UserSharedVideo in the other groups.
		 */
		NICodes("bss_ni_codes"),
		PeopleNames("bss_people_names"),
		PeopleCodes("bss_people_codes"),
		Keywords("bss_keywords"),
		Companies("bss_companies"),
		Network("bss_network");

		public String label;

		private ClipLabel(String label)
		{
			this.label = label;
		}
	}
}
