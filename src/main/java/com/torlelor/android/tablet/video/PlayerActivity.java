package com.torlelor.android.tablet.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlelor.android.tablet.ConsumerTabletApplication;
import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelAds;
import com.torlelor.android.tablet.entities.MediaItemWrapper;
import com.torlelor.android.tablet.managers.PreRollAdsManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.mobile.analytics.ComscoreAnalytics;
import com.torlelor.android.tablet.mobile.analytics.GeographicRegion;
import com.torlelor.android.tablet.mobile.analytics.PlayList;
import com.torlelor.android.tablet.mobile.analytics.PlayListContinuousPlayFlag;
import com.torlelor.android.tablet.mobile.analytics.PlayerWindowState;
import com.torlelor.android.tablet.mobile.analytics.StreamType;
import com.torlelor.android.tablet.mobile.analytics.VideoAnalyticsFactory;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.util.DateUtil;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to play Bloomberg video stream
 */
public class PlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {
	private static final String me = "plyrAct: ";
	
	private ViewGroup host = null;
	private MyVideoView player = null;
	private MyMediaController mediaController = null;
	private ProgressBar spinner = null;
	
	private long timeLastStart = 0;
	private long timeTotalPlayed = 0;
	private TextView showTitle = null;
	private TextView adsPrompt = null;
	
	private ViewGroup topPbcPanel = null; // custom panel at the top
	private boolean topPbcPanelEnabled = false;
	private ViewGroup adsPanel = null;
	private boolean adsPanelEnabled = false;
	private boolean pbcPanelVisible = true;
	
	private static final int STATE_IDLE = -1;
	private static final int STATE_LOADING_ADS = 0;
	private static final int STATE_PREPARING_ADS = 1;
	private static final int STATE_PLAYING_ADS = 2;
	private static final int STATE_PREPARING_CONTENT = 3;
	private static final int STATE_PLAYING_CONTENT = 4;
	private static final int STATE_ADS_SITE_VISITED = 5;
	private int state = STATE_IDLE;
	
	private int videoIdx = 0; // index of video in the video list
	
	// Single video data
	private String siteID = null;
	private String urlVideo = null;
	private String title = null;
	
	// Multi-video data
	private String[] urls = null;
	private String[] titles = null;
	
	private String newsCategoryName = null;  

	// Video stream type, e.g. LiveTV, Featured or NewsArticle
	private String streamType = null;
	
	private String adsStreamUrl = null;
	private int adsLen = 0; // in seconds
	private String adsJumpUrl = null;
	private Timer adsCountDownTimer = null;
	private String adsCountFmt = null;
	
	// Key to access MediaItemWrapper object(s) kept in the
	// application data storage
	public static final String KEY_DATA_MEDIA_ITEM_WRAPPERS = "MediaItemWrapperKey";
	
	/**
	 * Flag indicates if it's going to play the
	 * first video to ComScore analytics. Presumably
	 * we go to full-screen mode by default when 
	 * this activity is created. Set to false after
	 * we send first one to report.
	 */
	private boolean mIsFirstVideoToPlay = true;
	
	/**
	 * Flag indicates if it's going to play the
	 * first content video clip in this play list.
	 * Presumably it's not the first in play list
	 * when auto-play is enabled; otherwise it's the
	 * first video clip. Set to false when
	 * it's going to play content video clips.
	 */
	private boolean mIsFirstContentToPlay = true;
	
	/**
	 * Flag indicates if it's auto playing the
	 * next video in the play list. Default value is false;
	 * set to true when it's changing to next video
	 * in the play list
	 */
	private boolean mIsAutoPlay = false;
	
	/**
	 * MediaItemWrapper object (single video mode) or
	 * MediaItemWrapper array (multi-video mode) taken
	 * from the application data storage
	 */
	private Object mMediaObj = null;
	
	/**
	 * Flag to indicate if the media player is
	 * being stopped, initialized to be false.
	 */
	private boolean stoppingPlayer = false;
	
	/**
	 * Flag to indicate if the app is in visible mode. 
	 * In non-visible mode, nothing should be done.
	 */
	private static boolean visible = false;
    
	/**
	 * An object used to prevent from multiple threads
	 * from trying to stop media player at the same time
	 */
	private Object stopPlayerLock = new Object();
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onCreate");
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_stream);
		
		// Dismiss the activity if started from history
		// and bring the main app to front instead.
		final Intent intent = getIntent();
		// A start from recent history finishes this activity and brings the main app forward
		// instead of replaying.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
				== Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.e("Bloomberg", me + "Start from History!!! Start main app instead.");
			}
			
			bringMainBloombergAppToFront();
			finish();
			return;
		}
        
		getVideoAnalyticsFactory().setDebug(BloombergHelper.getInstance().isDebuggable());
		
		// Init this play list to record play clips
		PlayList.getInstance().reset();

        // Start to play video
		final Bundle bk = intent.getExtras();
		if (null == bk) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
				Log.w("Bloomberg", me + "abort. No extra info");
			}
			finish();
			return;
		}
		
		////////////////////////////////////////////////////
		// Retrieve data (or arguments) from the intent
		////////////////////////////////////////////////////
		siteID = bk.getString("SiteID");
		urlVideo = bk.getString("streamUrl"); // single video, e.g. LiveTV
		urls = bk.getStringArray("urls"); // multi-video
		titles = bk.getStringArray("titles");
		streamType = bk.getString("StreamType");
		newsCategoryName = bk.getString("CategoryName");
		// Data in MediaItemWrapper format 
		final String mediaDataKey = bk.getString(KEY_DATA_MEDIA_ITEM_WRAPPERS);
		if (!BloombergHelper.isNullOrEmpty(mediaDataKey)) {
			// The stored media object is fetched and then removed. The key works once, and a
			// second start with the same key finds no data.
			mMediaObj = ConsumerTabletApplication.getInstance().getData(mediaDataKey);
			ConsumerTabletApplication.getInstance().removeData(mediaDataKey);
		}
		////////////////////////////////////////////////////
		// Done to get data (or arguments) from the intent
		////////////////////////////////////////////////////
		
		if (null == urlVideo && (null == urls || urls.length <= 0)) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
				Log.w("Bloomberg", me + "abort. No streamUrl");
			}
			finish();
			return;
		}
		
		// This tests only for non-null. isSingleVideoMode() also needs a non-empty string, so an
		// empty streamUrl with no URL array matches neither mode later.
		boolean isSingleVideoMode = (null != urlVideo);
		
		host = (ViewGroup) findViewById(R.id.player_host);
		
		spinner = (ProgressBar) findViewById(R.id.spinner);
		
	    player = (MyVideoView) findViewById(R.id.player);
	    if (null != player) {
	    	PlayPauseListener ppl = new PlayPauseListener() {
				@Override
				public void onPause() {
					// Pauses count only during content. A pause ends the timed segment and stops
					// auto-play reporting.
					if (STATE_PLAYING_CONTENT == state) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
							Log.i("Bloomberg", me + "Play back paused!");
						}
						onStopPlaying();
						onReportComScorePause(player.getCurrentPosition());
						// Manual pause ends auto play
						mIsAutoPlay = false;
					}
				}

				@Override
				public void onPlay() {
				    // The first play after prepare moves the state from preparing to playing.
				    if (STATE_PREPARING_CONTENT == state) {
						state = STATE_PLAYING_CONTENT;
					} else if (STATE_PREPARING_ADS == state) {
						state = STATE_PLAYING_ADS;
					}
				    
                    // Report play regardless if it's been
                    // stopped or paused or seeked by user
				    onPlayVideoAnalytics(player.getCurrentPosition(), mIsAutoPlay);
				    
			    	if (STATE_PLAYING_CONTENT == state) {
			    		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			    			Log.i("Bloomberg", me + "Start playing!");
			    		}
			    		onStartPlaying();
			    	}
				}
			};
			player.setPlayPauseListener(ppl);
	    	
			mediaController = new MyMediaController(this);
			
			VisibilityListener mcl = new VisibilityListener() {
				@Override
				public void onHidden() {
					// The top panel follows the controller only while content plays.
					if (STATE_PLAYING_CONTENT == state) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
							Log.i("Bloomberg", me + "MediaController hidden!");
						}
						onMediaControllerHidden();
					}
				}

				@Override
				public void onShown() {
					if (STATE_PLAYING_CONTENT == state) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
							Log.i("Bloomberg", me + "MediaController shown!");
						}
						onMediaControllerShown();
					}
				}
				
			};
			mediaController.setVisibilityListener(mcl);
	    }

	    showTitle = (TextView) findViewById(R.id.title);
	    if (null != showTitle) {
	    	// In multi mode, titles must be non-null with at least one entry.
	    	title = isSingleVideoMode ? bk.getString("showTitle") : titles[0];
	    	setVideoTitle(title);
	    }
	    
	    topPbcPanel = (ViewGroup) findViewById(R.id.top_panel);
	    adsPanel = (ViewGroup) findViewById(R.id.ads_panel);
	    adsPrompt = (TextView) findViewById(R.id.ads_prompt);
	    adsCountFmt = getResources().getString(R.string.ads_prompt);
	    
	    View adsJump = (View) findViewById(R.id.ads_link);
	    adsJump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onAdsJumpLinkClicked();
			}
	    });
	    adjustPanelVisibility();

    	// Show the spinner after panels are properly set
	    showSpinner();
	    
		// listen to when the player has finished playing the video        
		player.setOnCompletionListener(this);
		
		// listen for errors in the video player
		player.setOnErrorListener(this);
		
		// listen for when the video player is ready
	    player.setOnPreparedListener(this);
	    
	    player.setKeepScreenOn(true);
	    player.requestFocus();
	    
	    /**
	     * Set next playing video as default to the state of
	     * the play list - all the video should start with
	     * single/one video in the play list when it's first
	     * created.
	     */
	    final MediaItemWrapper video = getCurrentVideoTrack();
	    
	    fixVideoTitleIfNeeded(video);
	    PlayList.getInstance().set(null, video);
	    
	    // A pre-roll is loaded only when the manager asks for one and a non-empty siteID was
	    // passed. The controller is unbound so the ad cannot be paused or seeked.
	    if (PreRollAdsManager.getInstance().ifNeedToPlayPreRoll() &&
	    		null != siteID && siteID.length() > 0) {
	    	unbindMediaController();
	    	state = STATE_LOADING_ADS;
			adjustPanelState();
			adjustPanelVisibility();
	    	loadAdsAsync();
	    } else {
	    	// mTrack must be set before preparing, because onPrepared reads it for the clip
	    	// labels.
	    	mTrack = video;
	    	prepareContent();
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onStart()");
		}
	}

	@Override
    public void onResume() {
		super.onResume();
		
		visible = true;
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onResume()");
		}
		
		// Play content after returning from the sponsor web site
		if (STATE_ADS_SITE_VISITED == state) {
			// Do not need to grab the focus here, instead re-start
			// playing from the very beginning. Also make sure that
			// spinner displays properly, e.g., never be hidden -
			// only when next content video track is ready for
			// play back, the spinner should be hidden
			showSpinner();
			// Coming back from the sponsor site, the ad is not resumed; content starts from the
			// play list's video.
			mTrack = PlayList.getInstance().getVideo();
			prepareContent();
		}
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onPause()");
		}
    	visible = false;
    	
    	/**
    	 * When the screen just turns off, only pause the player;
    	 * otherwise leave this activity.
    	 */
    	if (BloombergHelper.isScreenOff(this)) {
    		if (null != player && player.isPlaying()) {
    			player.pause();
    			
    			if ((STATE_PLAYING_ADS == state) ||
    				(STATE_PREPARING_ADS == state)) {
    				onReportComScorePause(player.getCurrentPosition());
    			}
    			
				if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
					Log.i("Bloomberg", me + "player was forced to pause");
				}
    		}
    	} else if (STATE_ADS_SITE_VISITED != state) {
    		// Exit this activity unless the ads web site was launched
    		if (!PlayList.getInstance().isEmpty()) {
    			// A stop is reported only while the play list holds a clip.
    			onReportComScoreStop(player.getCurrentPosition());
    		}
			exit();
    	}
    }
    
	@Override
    public void onStop() {
    	super.onStop();
    	if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onStop()");
		}
    }

	@Override
    public void onDestroy() {
    	if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onDestroy");
		}
	    if (null != player) {
	    	onDonePlaying();
	    	if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "After onDonePlaying");
			}
	    }
	    
	    super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "onCfgChngd");
		}
		// Resizing is skipped while no instance is visible.
		if (PlayerActivity.isVisible()) {
	    	resizePlayer();
		}
	}
    
    private void resizePlayer() {
		if (null != player && !isFinishing()) {
	    	ViewGroup.LayoutParams lp = player.getLayoutParams();
			final int wHost = host.getWidth();
			final int hHost = host.getHeight();
			// The player always takes the landscape shape of the host. A 800x1280 host gives a
			// 1280x800 player.
			lp.width = (wHost > hHost) ? wHost : hHost;
			lp.height = (hHost < wHost) ? hHost : wHost;
			player.setLayoutParams(lp);
			Log.w("Bloomberg", 
					me + "resize player to " + lp.width + "X" + lp.height);
			host.requestLayout();
		}
	}
	
	public static void playStream(
			final Context context, 
			final String url,
			final String showTitle,
			final String siteID,
			final String strmType,
			final String videoSource,
			final String categoryName,
			/**
			 * A MediaItemWrapper key, which can
			 * be used to fetch MediaItemWrapper
			 * object from data cache
			 */
			final String mediaDataKey) {
		if (null == context) {
			return;
		}
		Intent intent = new Intent(context, PlayerActivity.class);
		if (null != url) {
			intent.putExtra("streamUrl", url);
		}
		if (null != showTitle) {
			intent.putExtra("showTitle", showTitle);
		}
		if (null != siteID) {
			intent.putExtra("SiteID", siteID);
		}
		if (null != strmType) {
			intent.putExtra("StreamType", strmType);
		}
		if (null != videoSource) {
			intent.putExtra("Source", videoSource);
		}
		if (null != categoryName) {
			intent.putExtra("CategoryName", categoryName);
		}
		if (null != mediaDataKey) {
			intent.putExtra(KEY_DATA_MEDIA_ITEM_WRAPPERS, mediaDataKey);
		}
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "Start activity to play " + url);
		}
		context.startActivity(intent);
		BloombergHelper.blpLaunchActivity = true;
	}
	
	public static void playStream(
			final Context context, 
			final String[] urls,
			final String[] showTitles,
			final String siteID,
			final String strmType,
			final String mediaDataKey) {
		if (null == context) {
			return;
		}
		Intent intent = new Intent(context, PlayerActivity.class);
		// NEW_TASK lets this overload start from a non-Activity context; the single-stream
		// overload does not add it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (null != urls) {
			intent.putExtra("urls", urls);
		}
		if (null != showTitles) {
			intent.putExtra("titles", showTitles);
		}
		if (null != siteID) {
			intent.putExtra("SiteID", siteID);
		}
		if (null != strmType) {
			intent.putExtra("StreamType", strmType);
		}
		if (null != mediaDataKey) {
			intent.putExtra(KEY_DATA_MEDIA_ITEM_WRAPPERS, mediaDataKey);
		}
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", 
					me + "Start activity to play " + (null == urls ? 0 : urls.length) +
					" videos. " + showTitles[0]);
		}
		context.startActivity(intent);
		BloombergHelper.blpLaunchActivity = true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		long pos = mp.getCurrentPosition();
		if (0 == pos) {
			pos = mp.getDuration();
		}
		// Only a content clip ends the play list. An ad completing is reported as not being the
		// end, because content still follows it.
		boolean bPlaylistDone = (STATE_PLAYING_CONTENT == state || STATE_PREPARING_CONTENT == state);
		onReportComScoreComplete(pos, bPlaylistDone);
	    if ((STATE_PLAYING_ADS == state) ||
	        (STATE_PREPARING_ADS == state)) {
	      // Content that follows a pre-roll is reported as auto-played.
	      mIsAutoPlay = true;
	      if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
	        Log.i("Bloomberg", me + "Done playing ads. " +
					"Start to prepare video stream...");
	     }
	     // Stop ads count down timer
	     stopAdsCountDownTimer();
	     onAdsPlayDone(); // record ads play count here
	     showSpinner();
	     mTrack = PlayList.getInstance().getVideo();
	     prepareContent();
	     return;
	    }

	    // Clears the play list for this clip before the next one is set up or the activity exits.
	    if (STATE_PLAYING_CONTENT == state) {
	      PlayList.getInstance().reset();
	      if (isSingleVideoMode()) {
	        if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "Done playing content.");
			}
	        exit();
	      } else if (isMultiVideoMode()) {
	    	// While hidden, no next clip is prepared and the activity stays as it is. onPause
	    	// normally finishes it anyway.
	    	if (!visible) {
				if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			      Log.i("Bloomberg", me + "Abort playing multi video. Already hidden");
			    }
	    	} else {
				mIsAutoPlay = true;
		        // Advances while a later URL exists. With 3 URLs, indices 0 and 1 move on and
		        // index 2 exits.
		        if (videoIdx < (urls.length - 1)) {
		           if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				      Log.i("Bloomberg", me + "Done playing video @ idx " +
							videoIdx + ". Go to next");
				   }
		           ++videoIdx;
		           // From the second clip on, play-list labels report continuous play.
		           mIsFirstContentToPlay = false;
		           // Called while the state is still PLAYING_CONTENT, so the finished clip's time
		           // is added to the total before the state changes.
		           onStopPlaying(); // Pretend stopping playing before auto-playing next
		           final MediaItemWrapper video = getCurrentVideoTrack();
		      	   fixVideoTitleIfNeeded(video);
	        	   PlayList.getInstance().set(null, video);
	        	   // Each clip in the list gets the same pre-roll check as the first one.
	        	   if (PreRollAdsManager.getInstance().ifNeedToPlayPreRoll() &&
	        	    		null != siteID && siteID.length() > 0) {
	        	     unbindMediaController();
	          	     state = STATE_LOADING_ADS;
	        	     adjustPanelState();
	        	     adjustPanelVisibility();
	           	     loadAdsAsync();
	           	   } else {
	           	     mTrack = video;
		             prepareContent();
	        	   }
		           return;
		        } else {
		           if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
					Log.i("Bloomberg", me + "Done playing last video. All done");
				  }
		           exit();
		        }
	    	}
	      } else {
	        if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
			  Log.e("Bloomberg", me + "onComp: Invalid video mode. Neither " +
					"single nor multi");
			}
	      }

	      return;
	    }

	    // Completion while content is still preparing comes from a player error, because onError
	    // returns false. In multi mode it skips straight to the next URL, with no pre-roll check.
	    if (STATE_PREPARING_CONTENT == state) {
	      // Load next video depends on if there're more video clips
	      if (isSingleVideoMode()) {
	        if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
	          Log.i("Bloomberg", me + "Error playing single content. Abort");
	        }
	        exit();
	      } else if (isMultiVideoMode()) {
	    	if (!visible) {
				if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			      Log.i("Bloomberg", me + "Err playing multi video. Already hidden");
			    }
	    	} else {
		        mIsAutoPlay = true;
		        if (videoIdx < (urls.length - 1)) {
		          if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
					Log.i("Bloomberg", me + "Err playing video @ idx " +
						videoIdx + ". Go to next");
				  }
		          ++videoIdx;
		          final MediaItemWrapper video = getCurrentVideoTrack();
		          fixVideoTitleIfNeeded(video);
		          PlayList.getInstance().set(null, video);
		          mTrack = video;
		       	  prepareContent();
		        } else {
		          if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
					Log.i("Bloomberg", me + "Err playing last video. Abort");
				  }
		          exit();
		        }
	    	}
	      }
	      
	      return;
	    }
	    
	   if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
	     Log.e("Bloomberg", me + "Wrong state when onComplete: " + state);
	   }
	}
		
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
			Log.e("Bloomberg", me + "Player error: " + what + ", " + extra);
		}
		// This method should not return true! Otherwise,
		// onCompletion will not be called, so we miss to prepare next.
		// Following is from the official documentation:
		//
		// Called to indicate an error.
		// Returns: True if the method handled the error, false if it didn't.
		// Returning false, or not having an OnErrorListener at all, will cause
		// the OnCompletionListener to be called.
	    return false;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		hideSpinner();
		
		// Do not start playing once hidden
		if (!visible) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
		      Log.i("Bloomberg", me + "Abort prepare video. Already hidden");
		    }
			return;
		}
		
		if ((STATE_PREPARING_ADS == state) ||
		    (STATE_PREPARING_CONTENT == state)) {
		  boolean canPause = player.canPause();
		  if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
		    Log.i("Bloomberg", me + "Pause supported: " + canPause);
		  }
		}
		if ((STATE_PREPARING_ADS == state)
				|| (STATE_PREPARING_CONTENT == state)) {
			adjustPanelVisibility();
			
			// If the screen went off while preparing, the activity exits instead of starting
			// playback.
			if (BloombergHelper.isScreenOff(this)) {
				// Protect player from being started after being hidden
	        	exit();
	        } else {
	        	// Register on-seek-listener before the player starts to play
				mp.setOnSeekCompleteListener(mOnSeekListener);
				if (STATE_PREPARING_ADS == state) {
					onReportComScoreVideoAboutToPlay();
					playAds();
				} else {
					onReportComScoreVideoAboutToPlay();
					playContent();
					// onStartPlaying only records a start when none is pending. A second call from
					// the play listener therefore does not reset the start time.
					onStartPlaying();
				}
			}
		} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
			Log.e("Bloomberg", me + "onPrepared. Wrong state: " + state);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean rt = false;
		final boolean controllerVisible = (player.getVisibility() == View.VISIBLE);
		if (controllerVisible && keyCode == KeyEvent.KEYCODE_BACK) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "BACK key pressed. Exiting...");
			}
			exit();
			rt = true;
		} else {
			rt = super.onKeyUp(keyCode, event);
		}
		return rt;
	}
	
	private void onDonePlaying() {
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "Total play back time is " + timeTotalPlayed / 1000L + "sec");
		}
		// Nothing is reported when no content time was counted. Otherwise the report is routed by
		// stream type, and an unknown type is only logged.
		if (timeTotalPlayed > 0) {
			if (isLiveTVStream()) {
				VideoMetrics.reportLiveTVPlayLength(timeTotalPlayed);
			} else if (isFeaturedStream()) {
				VideoMetrics.reportFeaturedPlayLength(timeTotalPlayed);
			} else if (isNewsArticleStream()) {
				VideoMetrics.reportNewsArticleVideoPlayLength(timeTotalPlayed);
			} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
				Log.e("Bloomberg", me + "Invalid stream type. " + streamType);
			}
		}
	}
	
	private void onStartPlaying() {
		// timeLastStart of 0 means no play segment is running. Repeated starts keep the first
		// timestamp.
		if (0 == timeLastStart) {
			timeLastStart = BloombergHelper.now();
		}
	}
	
	private void onStopPlaying() {
		// Only content time counts toward the total; ad time is never added.
		if (STATE_PLAYING_CONTENT == state) {
			if (0 != timeLastStart) {
				long timePlayed = (BloombergHelper.now() - timeLastStart);
				// Reset to 0 so that a second stop without a new start adds nothing.
				timeLastStart = 0;
				if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
					Log.i("Bloomberg", me + "The last play|pause cycle " +
							"lasts " + (timePlayed / 1000L) + "sec");
				}
				timeTotalPlayed += timePlayed;
			}
		} else if (STATE_PLAYING_ADS == state) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "Playing of ads stopped");
			}
		} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
			Log.e("Bloomberg", me + "onStpPly. Wrong state: " + state);
		}
	}
	
	private void exit() {
		// The open segment is closed before finishing, so onDestroy reports the full play time.
		if (STATE_PLAYING_CONTENT == state) {
			onStopPlaying();
		}
		if (!isFinishing()) {
			finish();
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "finish() rtn'd");
			}
		}
		stopAdsCountDownTimer();
	}
	
	private void stopPlayerAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock guards only the flag check and set. stopPlayback runs outside it, so a
				// second caller returns at once instead of waiting.
				synchronized (stopPlayerLock) {
					if (null == player) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
							Log.w("Bloomberg", me + "stpPlyrAsync: abort. player is null");
						}
						return;
					}
					if (stoppingPlayer) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
							Log.w("Bloomberg", 
								me + "stpPlyrAsync: abort. player is being stopped by others");
						}
						return;
					}
					stoppingPlayer = true;
				}
				final long tmStart = BloombergHelper.now();
				try {
					player.stopPlayback();
				} catch (Exception e) {
					Log.e("Bloomberg", me + "stpPlyrAsync: excp. " + BloombergHelper.fmtExcp(e));
				}
				final long tmDone = BloombergHelper.now();
				if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
					Log.i("Bloomberg", me + "stpPlyrAsync: took " + (tmDone - tmStart) + "ms");
				}
				// player is nulled after stopping, and every later path that checks for null skips
				// work.
				player = null;
				synchronized (stopPlayerLock) {
					stoppingPlayer = false;
				}
			}
		}).start();
	}
	
	private void showPanel() {
		pbcPanelVisible = true;
		refreshPanel();
	}
	
	private void hidePanel() {
		pbcPanelVisible = false;
		refreshPanel();
	}
	
	private void refreshPanel() {
		adjustPanelVisibility();
	}
	
	private void adjustPanelState() {
		topPbcPanelEnabled = (STATE_PREPARING_CONTENT == state ||
							  STATE_PLAYING_CONTENT == state);
		adsPanelEnabled = (STATE_PREPARING_ADS == state || STATE_PLAYING_ADS == state);
	}
	
	private void adjustPanelVisibility() {
		if (null != topPbcPanel) {
			// The top panel shows only when it is enabled for content and not hidden along with
			// the controller.
			topPbcPanel.setVisibility(
				(pbcPanelVisible && topPbcPanelEnabled) ? View.VISIBLE : View.GONE);
		}
		if (null != adsPanel) {
			adsPanel.setVisibility(adsPanelEnabled ? View.VISIBLE : View.GONE);
		}
	}
	
	public static boolean isVisible() {
		return visible;
	}
	
	private void loadAdsAsync() {
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.w("Bloomberg", me + "Schedule to load ads...");
		}

		new Thread(
			new Runnable() {
				@Override
				public void run() {
					if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
						Log.i("Bloomberg", me + "Asyc loading ads starts...");
					}
					loadAds();
				}
			}
		).start();
	}
	
	private void loadAds() {
		final String adsUrl = createAdsUrl(siteID);
		AdMarvelAds ads = ProxyManager.getInstance().loadAdMarvelAds(adsUrl);
		// Loading runs on a background thread. If the activity started finishing meanwhile, the
		// result is dropped.
		if (isFinishing()) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
				Log.w("Bloomberg", me + "Give up ads loaded. PlyAct is finishing.");
			}
			return;
		}
		
		if (null != ads) {
			String conn = BloombergHelper.getConnectionType(this);
			boolean isWiFi = ("WIFI".equals(conn));
			// A Wi-Fi connection gets the Wi-Fi stream; any other connection type gets the 3G
			// stream.
			adsStreamUrl = isWiFi ? ads.getStreamwifiurl() : ads.getStream3g();
			adsJumpUrl = ads.getClickUrl();
			adsLen = ads.getLength();
			if (null != adsStreamUrl && adsStreamUrl.length() > 0) {
			    final MediaItemWrapper preRoll = MediaItemWrapper.newAdvertisementInstance(
			    		adsStreamUrl, String.valueOf(ads.hashCode()),
			    		adsLen);
				PlayList.getInstance().setPreRoll(preRoll);
				mTrack = preRoll;
			    // prepareAds touches views and the player, so it is posted to the UI thread.
			    runOnUiThread(
			    		new Runnable() {
			    			@Override
							public void run() {
			    			    prepareAds();
							}
			    		}
			    );
			    return;
			} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
				Log.w("Bloomberg", me + "Skip ads. No ads stream url");
			}
		} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
			Log.w("Bloomberg", me + "Skip ads. Load ads failed");
		}

		// Every failure path clears the pre-roll and goes straight to content.
		PlayList.getInstance().setPreRoll(null);
		mTrack = PlayList.getInstance().getVideo();
		runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					prepareContent();
				}
			}
		);
	}
	
	private String createAdsUrl(String siteID) {
		StringBuffer sb = new StringBuffer("http://ads.admarvel.com/fam/postGetAd.php?timeout=15000&phone_headers=HTTP_USER_AGENT%3D%3EAndroid");
		sb.append("&site_id=");
		// Single-argument URLEncoder.encode uses the platform default charset. Callers only get
		// here with a non-empty siteID.
		sb.append(URLEncoder.encode(siteID));
		sb.append("&partner_id=");
		sb.append(URLEncoder.encode("YOUR_ADMARVEL_PARTNER_ID"));
		return sb.toString();
	}
	
	private void prepareContent() {
		if (isSingleVideoMode()) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "Preparing content...[" + urlVideo + "]");
			}
		    bindMediaController();
			showSpinner();
		    // The state is set before setVideoPath, so onPrepared sees PREPARING_CONTENT.
		    state = STATE_PREPARING_CONTENT;
			adjustPanelState();
			adjustPanelVisibility();
			// View source: Featured, Live TV
		    reportPlayedVideoTitle(title);
		    player.setVideoPath(urlVideo);
		} else if (isMultiVideoMode()) {
		    if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			    Log.i("Bloomberg", me + "Preparing content @ idx " + videoIdx +
						" [" + urls[videoIdx] + "]");
			}
		    bindMediaController();
			showSpinner();
		    state = STATE_PREPARING_CONTENT;
		    setVideoTitle(titles[videoIdx]);
		    adjustPanelState();
		    showPanel();
			showSpinner();
			// View source: Featured
			reportPlayedVideoTitle(titles[videoIdx]);
			// View source: Auto video after first
			if (videoIdx > 0) {
				reportAutoPlayedVideoSource();
			}
			player.setVideoPath(urls[videoIdx]);
		} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
			Log.w("Bloomberg", me + "Invalid video mode. Neither single nor multi");
		}
	}
	
	private void reportPlayedVideoTitle(final String title) {
		if (isLiveTVStream()) {
			VideoMetrics.reportLiveTVTitle(title);
		} else if (isFeaturedStream()) {
			VideoMetrics.reportFeaturedVideoTitle(title);
		} else if (isNewsArticleStream()) {
			VideoMetrics.reportNewsArticleVideoTitle(title);
		}
	}
	
	/**
	 * Note that this method just handles the featured case.
	 */
	private void reportAutoPlayedVideoSource() {
		if (isFeaturedStream()) {
			VideoMetrics.reportFeaturedVideoSource("TopVideoAuto");
		}
	}
	
	private void prepareAds() {
	    showSpinner();

		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "Preparing ads...[" + adsStreamUrl + "]");
		}
		
		String adsS = formatAdsCountDownString(adsLen);
		showAdsCountDownString(adsS);
		// Set before setVideoPath so onPrepared starts the ad rather than content.
		state = STATE_PREPARING_ADS;
		adjustPanelState();
		adjustPanelVisibility();
	    player.setVideoPath(adsStreamUrl);
	}
	
	private void showSpinner() {
		// Brought to front so the spinner draws above the video view.
		host.bringChildToFront(spinner);
		spinner.setVisibility(View.VISIBLE);
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "show spinner...");
		}
	}
	
	private void hideSpinner() {
		spinner.setVisibility(View.GONE);
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "hide spinner...");
		}
	}
	
	private void playAds() {
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "Playing ads...");
		}
		// Set before start() so the play listener does not treat this as a transition from
		// preparing.
		state = STATE_PLAYING_ADS;
		adjustPanelState();
		adjustPanelVisibility();
		startAdsCountDownTimer();
	    player.start();
	}
	
	private void playContent() {
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "Playing content...");
		}
		state = STATE_PLAYING_CONTENT;
	    adjustPanelState();
		adjustPanelVisibility();
		player.start();
	}
	
	private boolean isSingleVideoMode() {
		// Needs a non-empty URL, unlike the non-null test in onCreate.
		return (null != urlVideo && urlVideo.length() > 0);
	}
	
	private boolean isMultiVideoMode() {
		return (null != urls && urls.length > 0);
	}
	
	private void setVideoTitle(String title) {
		if (null != showTitle) {
			if (null == title) {
				showTitle.setText("");
			} else {
				showTitle.setText(title);
			}
		}
	}
	
	private boolean isLiveTVStream() {
		return "LiveTV".equals(streamType);
	}
	
	private boolean isFeaturedStream() {
		return "Featured".equals(streamType);
	}

	private boolean isNewsArticleStream() {
        return "NewsArticle".equals(streamType);
    }
	
	private void onAdsJumpLinkClicked() {
		if (null != adsJumpUrl && adsJumpUrl.length() > 0) {
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "Go to sponsor web site: " + adsJumpUrl);
			}
			if (null != player) {
				player.pause();
				// This state keeps onPause from finishing the activity while the browser is shown.
				state = STATE_ADS_SITE_VISITED;
				onReportComScoreStop(player.getCurrentPosition());
			}
			// Opening the sponsor site counts as watching the ad.
			onAdsSponsorSiteVisited();
			BloombergHelper.launchBrowser(this, adsJumpUrl);
		} else if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me)) {
			Log.w("Bloomberg", me + "Sponsor web link clicked. But url is empty");
		}
	}

	private void onMediaControllerHidden() {
		// Acts only on a real change, so the panel is not refreshed again.
		if (topPbcPanelEnabled && pbcPanelVisible) {
			hidePanel();
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "Hide my pbc panel");
			}
		}
	}
	
	private void onMediaControllerShown() {
		if (topPbcPanelEnabled && !pbcPanelVisible) {
			showPanel();
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
				Log.i("Bloomberg", me + "Show my pbc panel");
			}
		}
	}
	
	private void bindMediaController() {
		mediaController.setAnchorView(player);
		player.setMediaController(mediaController);
	}
	
	private void unbindMediaController() {
		// Detached during ads so no controls appear over the pre-roll.
		mediaController.setAnchorView(null);
		player.setMediaController(null);
	}
	
	private void startAdsCountDownTimer() {
		// Initial delay, as getDuration() may not be
		// ready right after the player starts
		long dlyInitial = 100;
		setAdsCountDownTimer(dlyInitial);
		if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me)) {
			Log.i("Bloomberg", me + "Ads count down timer started");
		}
	}
	
	private void setAdsCountDownTimer(long delay) {
		adsCountDownTimer = new Timer();
		adsCountDownTimer.schedule(createAdsCountDownTimerTask(), delay);
	}
	
	private void stopAdsCountDownTimer() {
		if (null != adsCountDownTimer) {
			try {
				adsCountDownTimer.cancel();
				adsCountDownTimer.purge();
			} catch (Exception e) {
				// Ignored
			}
			adsCountDownTimer = null;
		}
	}
	
	private TimerTask createAdsCountDownTimerTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (null != adsPrompt && null != player) {
					try {
						final int pos = player.getCurrentPosition();
						final int len = player.getDuration();
						// Rounds the remaining time up to whole seconds, then clamps it to
						// 0..adsLen. For example, with a 15000 ms duration at position 13200,
						// (1800 + 999) / 1000 gives 2. Any part of a second still shows as one
						// full second.
						int secLeft = (int) ((len - pos + 999) / 1000);
						if (secLeft < 0) {
							secLeft = 0;
						}
						if (secLeft > adsLen) {
							secLeft = adsLen;
						}
						String adsS = formatAdsCountDownString(secLeft);
						updateAdsCountDownAsync(adsS);
						// The chain reschedules itself only while an ad is playing. Once the state
						// moves to content, the last tick fires once and no new timer is created.
						if (STATE_PLAYING_ADS == state && !isFinishing()) {
							// Aligns the next tick with the next whole-second boundary. With 1800
							// ms left, the next tick comes in 800 ms. At exactly 1000 ms left the
							// modulo is 0, so a full 1000 ms is used instead.
							long delay = (len - pos) % 1000;
							if (delay <= 0) {
								delay = 1000;
							}
							scheduleNextAdsCountDownTimer(delay);
						}
					} catch (IllegalStateException e) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me)) {
							Log.e("Bloomberg", me + "Ads count down timer excp. " +
								BloombergHelper.fmtExcp(e));
						}
					}
				}
			}
		};
		return task;
	}
	
	private void scheduleNextAdsCountDownTimer(long delay) {
		// Each tick is a one-shot Timer. The old Timer is cancelled before a new one is made, so
		// only one countdown thread is alive.
		stopAdsCountDownTimer();
		setAdsCountDownTimer(delay);
	}
	
	private void updateAdsCountDownAsync(final String s) {
		runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					showAdsCountDownString(s);
				}
			}
		);
	}
	
	private void showAdsCountDownString(String s) {
		if (null != adsPrompt) {
			adsPrompt.setText(s);
		}
	}
	
	private String formatAdsCountDownString(int secLeft) {
		// Does a literal replacement of "%1", not String.format. "Ad ends in %1" with 12 gives "Ad
		// ends in 12".
		return adsCountFmt.replace("%1", Integer.toString(secLeft));
	}
	
	private void onAdsPlayDone() {
		onAdsWatched();
	}
	
	private void onAdsSponsorSiteVisited() {
		onAdsWatched();
	}
	
	private void onAdsWatched() {
		if (1 == PreRollAdsManager.getPolicy()) {
			PreRollAdsManager.getInstance().confirmAdsWatchedOrSponsorSiteVisited();
		}
	}
	
	private void bringMainBloombergAppToFront() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName componentName = new ComponentName(this, Main.class);
		intent.setComponent(componentName);
		BloombergHelper.blpLaunchActivity = true;
		startActivity(intent);
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// COMSCORE Video Analytics
	// //////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * MediaItemWrapper object. It is set to
	 * MediaItemWrapper object of the video being played
	 * before it's being played. At any time,
	 * any analytics data should obtain from valid
	 * MediaItemWrapper object or MediaItemWrapper object
	 * array, i.e, it should not be null
	 */
	private MediaItemWrapper mTrack = null;
	
	VideoAnalyticsFactory getVideoAnalyticsFactory() {
		return VideoAnalyticsFactory.getInstance();
	}
	
	/**
	 * On pause positing stream
	 * @param position
	 */
	private void onReportComScorePause(final long position) {
		onReportComScoreVolumeLevel().onPause(position);
	}

	/**
	 * On playing the first video in full screen mode
	 */
	private void onReportComScoreFullScreen() {
		getVideoAnalyticsFactory().onFullScreen();
	}

	/**
	 * On seeking complete
	 * 
	 * @param position the new position after seeking
	 */
	private void onReportComScoreSeekComplete(final long position) {
		onReportComScoreVolumeLevel().onSeekComplete(position);
	}

	/**
	 * On stopping playing stream
	 * 
	 * @param position the position where
	 * playing is stopped
	 */
	private void onReportComScoreStop(final long position) {
		onReportComScoreVolumeLevel().onStop(position);
	}

	/**
	 * On completing playing stream
	 * 
	 * @param position the position where playing complete
	 * @param isPlayListEnd flag to indicate whether current clip is 
	 * the last in a series of video clips inside a play list
	 */
	private void onReportComScoreComplete(final long position, final boolean isPlayListEnd) {
		onReportComScoreVolumeLevel().onComplete(position, isPlayListEnd);
	}

	/**
	 * On start buffering to play a video clip
	 * 
	 * @param position
	 */
	private void onReportComScoreBuffering(final long position) {
		getVideoAnalyticsFactory().onBufferring(position);
	}
	
	/**
	 * Set player, play list and clip labels and
	 * report buffering before a clip is about to play.
	 */
	private void onReportComScoreVideoAboutToPlay() {
	    setPlayerLabels();
	    setPlayListLabels();
	    setClipLabels();
	    // The full-screen event is sent once per activity, before the first clip.
	    if (mIsFirstVideoToPlay) {
	      mIsFirstVideoToPlay = false;
	      onReportComScoreFullScreen();
	    }
	    // Buffering at position 0 is reported before every clip, ads included.
	    onReportComScoreBuffering(0);
	}
	
	private VideoAnalyticsFactory onReportComScoreVolumeLevel() {
		return getVideoAnalyticsFactory()
				.setVolumeLevel((AudioManager) getSystemService(Context.AUDIO_SERVICE));
	}
	
	////////////////////////////////////////////////
    // Player related methods 
    ////////////////////////////////////////////////
	
    /**
     * @return Play list title
     */
    private String getPlaylistTitle() {
      // Needs the play list to hold a video, as set in onCreate or onCompletion.
      final String title = PlayList.getInstance().getVideo().getName();
	  return title;
    }
    
    /**
     * Set all player labels. Should call it before
     * any play.
     */
    private void setPlayerLabels() {
      final ComscoreAnalytics analytics = ConsumerTabletApplication.getInstance().getComscoreAnalytics();
      getVideoAnalyticsFactory().setPlayerLabels(
                analytics.getProductName(),
                analytics.getProductVersion(),
                PlayerWindowState.FullScreen)
                .setUserId(analytics.getUserId())
                .setUserRegId(analytics.getUserRegId());
      onReportComScoreVolumeLevel();
    }

    ////////////////////////////////////////////////
    // Play list related methods
    ////////////////////////////////////////////////
    
    /**
     * Set all play list labels. Continuous play is
     * reported only for auto-played content after
     * the first clip in multi-video mode.
     */
    private void setPlayListLabels() {
        getVideoAnalyticsFactory().setPlayListLabels(
        		getPlaylistTitle(),
                getPlayListLength(),
                getPlayListTotalClips(),
                getPlayListRegion(),
                ((isSingleVideoMode()) ? 
            			(PlayListContinuousPlayFlag.NonContinuousPlay) : 
            			(mIsFirstContentToPlay ? 
            				PlayListContinuousPlayFlag.NonContinuousPlay :
            				PlayListContinuousPlayFlag.ContinuousPlay)));
    }

    private String getPlayListLength() {
          final String len = PlayList.getInstance().getTotalLength(mTrack);
          return len;
    }
    
    private String getPlayListRegion() {
          // The region is always reported as Americas.
          final String region = GeographicRegion.Americas.name();
          return region;
    }
    
    private String getPlayListTotalClips() {
        final String totalClips = PlayList.getInstance().getTotalClips(mTrack);
        return totalClips;
    }

    ////////////////////////////////////////////////
    // Clip related methods 
    ////////////////////////////////////////////////
    /**
     * Set all the clip related properties exclusively
     * by MediaItemWrapper, no other MediaInfo should
     * be involved here. Clip labels should be set
     * frequently when some of its labels change.
     */
    private void setClipLabels() {
      // No clip labels are set while mTrack is null.
      if (null != mTrack) {
			final String page = getSectionName();
			final String episode = getEpisodeTitle();
			final String epLen = getEpisodeLength();
			final String clipContentID = getClipContentId();
			final String clipNumber = getClipNumber();
			final String clipURL = getClipUrl();
			
			// Clip length in milliseconds
			final String clipLength = getClipLength();
			
			final StreamType streamType = getStreamType();
			
			// Video dimensions, for example "320x240"
			final String videoDim = getVideoDimensions();

	        final boolean isAd = getAdvertisementFlag();

	        // Publisher of the video, "Bloomberg" if there is no track
	        final String publisher = getPublisherName();

	        // The production date of the video in yyyy-MM-dd HH:mm:ss format
	        final String prodDate = getProductionDate();
	        
	        final boolean isLive = isLive();
	        
	        // A video is treated as a single part
	        final String episodeClipNumber = "1";
	        
	        // A video is treated as a single part
	        final String episodeNumberOfClips = "1";
	        
	        final String networkType = getNetworkType();
	    	
	        final String niCodes = getNiCodes();
	        final String peopleNames = getPeopleNames();
	        final String peopleCodes = getPeopleCodes();
	        final String keywords = getKeywords();
	        final String companyTickers = getCompanyTickers();
			
			getVideoAnalyticsFactory().setClipLabels(
					page,
					episode,
					epLen, // Episode Length are all clip's length
					clipContentID,
					clipNumber,
					clipURL,
					clipLength,
					streamType, 
					videoDim,
					isAd, 
					publisher,
					prodDate, 
					isLive,
					episodeClipNumber,
					episodeNumberOfClips,
					networkType,
					niCodes,
					peopleNames,
					peopleCodes,
					keywords,
					companyTickers);
      }
    }
    
	private String getNiCodes() {
		return (null == mTrack) ? null : replacePipeWithComma(mTrack.getNiCodes());
	}

	private String getPeopleNames() {
		return (null == mTrack) ? null : replacePipeWithComma(mTrack.getPeopleNames());
	}
	
	private String getPeopleCodes() {
		return (null == mTrack) ? null : replacePipeWithComma(mTrack.getPeopleCodes());
	}
	
	private String getKeywords() {
		return (null == mTrack) ? null : replacePipeWithComma(mTrack.getKeywords());
	}
	
	private String getCompanyTickers() {
		return (null == mTrack) ? null : replacePipeWithComma(mTrack.getCompanyTickers());
	}
	
	/**
	 * Replace "|" with ","
	 * @param s
	 * @return
	 */
	private String replacePipeWithComma(final String s) {
		// The pipe is escaped because replaceAll takes a regex. "A|B|C" becomes "A,B,C".
		return (null == s) ? null : s.replaceAll("\\|", ",");
	}
	
	private String getNetworkType() {
		return BloombergHelper.getInstance().getConnectivity();
	}

	/**
     * @return "1" for an advertisement or a track outside
     * a valid play list, "2" for content after a pre-roll
     */
    private String getClipNumber() {
      // 1 for an ad or a track outside a valid play list, 2 for content in one.
      String clipNumber = "1";
      final PlayList pl = PlayList.getInstance();
      // Take care of NULL value first!!!
      if (null != mTrack && pl.isValidPlayList(mTrack)) {
    	 clipNumber = mTrack.isAdvertisement() ? "1" : "2";
      }
      return clipNumber;
    }
    
	private String getClipUrl() {
		return (null == mTrack) ? null : mTrack.getUrl();
	}
	
	private String getClipContentId() {
		return (null == mTrack) ? null : mTrack.getId();
	}
	
	private String getClipLength() {
		// Seconds are converted to a millisecond string. 95 becomes "95000"; with no track it is
		// "0".
		return (null == mTrack) ? "0" : String.valueOf(mTrack.getDurationInSeconds() * 1000L);
	}
	
	private String getEpisodeLength() {
		return getClipLength();
	}
	
	private String getEpisodeTitle() {
		return (null == mTrack) ? null : mTrack.getName();
	}
	
	private StreamType getStreamType() {
		// Has no null check; it is reached only from setClipLabels after mTrack was checked.
		return mTrack.isAdvertisement() ? 
				StreamType.PreRoll : (mTrack.isLive() ? StreamType.LiveTV : StreamType.VideoOnDemand);
	}
	
	/**
	 * Get publisher name
	 * 
	 * @return publisher name of the current track.
	 * Note: "Bloomberg" will be returned if
	 * there is no current track.
	 */
	private String getPublisherName() {
		return (null == mTrack) ? "Bloomberg" : mTrack.getPublisher();
	}
	
	/**
	 * Get production date
	 * 
	 * @return production date in yyyy-MM-dd
	 * HH:mm:ss format in GMT-5. It returns
	 * NULL if it has no actual value to set.
	 */
	private String getProductionDate() {
		if (null != mTrack) {
			// Publish date as epoch time in seconds
			final long publishedEpoch = mTrack.getPublishDate();
			// A publish date of 0 means none is set, and null is returned.
			if (0 != publishedEpoch) {
				String s = DateUtil.format(
						"yyyy-MM-dd HH:mm:ss",
						(int) publishedEpoch,
						DateUtil.TIMEZONE_GMT_5);
				if (!BloombergHelper.isNullOrEmpty(s)) {
					return s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get video resolution
	 * 
	 * @return video resolution in
	 * "width x height" string format
	 */
	private String getVideoDimensions() {
		int w = 0;
		int h = 0;
		
		if (0 == w || 0 == h) {
		  if (null != player) {
		    h = player.getHeight();
		    w = player.getWidth();
		  }
		}
		
		// A laid-out 1280x800 player gives "1280x800". A missing or unmeasured player gives "0".
		return (w > 0 && h > 0) ? (w + "x" + h) : "0";
	}
	
	/**
	 * @return True if current clip is an advertisement media,
	 * false otherwise or if there is no current clip
	 */
	private boolean getAdvertisementFlag() {
		return (null == mTrack) ? false : mTrack.isAdvertisement();
	}
	
	/**
	 * Do we play a live TV stream?
	 * 
	 * @return True if current clip is
	 * for live TV stream
	 */
	private boolean isLive() {
		return (null == mTrack) ? false : mTrack.isLive();
	}
	
    //////////////////////////////////////////////////////////////////////////////////////
    // Play reporting
    //////////////////////////////////////////////////////////////////////////////////////

    private long mLastTimePlayPosZero = 0;
    
    /**
     * Double-hit protected version of play reporting: a play at
     * position 0 within a second of the last reported play at
     * position 0 is ignored.
     * 
     * Called from onPlay() of the play/pause listener
     * 
     * @param position
     */
    private void onPlayVideoAnalytics(final long position, final boolean bAuto) {
	  boolean ignore = false;
      if (0 == position) {
    	final long now = BloombergHelper.now();
        // Ignores a play at position 0 that arrives within 1000 ms of the last reported play at
        // position 0. The timestamp is updated only when the play is reported. Calls at 0, 400 and
        // 900 ms give one report; a call at 1200 ms is reported again.
        if ((now - mLastTimePlayPosZero) < 1000) {
          ignore = true;
        } else {
          // Record last
          mLastTimePlayPosZero = now;
        }
      }
      if (!ignore) {
	    // Auto-play is reported for the content after a pre-roll and for the next clip in a list.
	    // A manual pause clears the flag, so the following resume is reported as a manual play.
	    if (bAuto) {
	      onReportComScoreVolumeLevel().onAutoPlay(position);
	    } else {
		  // Manual resume
      	  onReportComScoreVolumeLevel().onPlay(position);
        }
      }
	}
    
	private String getSectionName() {
		// An empty category becomes "Top Video". Featured gives "news.Top Video.featured.video",
		// LiveTV gives "news.<category>.livetv", and anything else ends in ".story.video".
		String catName =  BloombergHelper.isNullOrEmpty(newsCategoryName) ? "Top Video" : newsCategoryName;
		String section = "news." + catName;
		final String playType = "video";
		if (isLiveTVStream()) {
			section += ".livetv";
		} else if (isFeaturedStream()) {
			section += (".featured." + playType);
		} else {
			section += (".story." + playType);
		}
		return section;
	}
	
    ////////////////////////////////////////////////
    // Episode related methods
    ////////////////////////////////////////////////
  
    private MediaItemWrapper getCurrentVideoTrack() {
      // Single mode expects one MediaItemWrapper. Multi mode expects an array with videoIdx inside
      // its bounds.
      return isSingleVideoMode() ? ((MediaItemWrapper) mMediaObj) : ((MediaItemWrapper[])mMediaObj)[videoIdx];
    }

	private void fixVideoTitleIfNeeded(MediaItemWrapper video) {
		// Some video won't have valid title set,
		// for example, live tv media stream does not
		// specify a title
		if (null != video &&
			BloombergHelper.isNullOrEmpty(video.getName())) {
			// A nameless track takes the section name as its title.
			video.setName(getSectionName());
		}
	}
	
	private MediaPlayer.OnSeekCompleteListener mOnSeekListener =
			new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(final MediaPlayer mp) {
			onReportComScoreSeekComplete(mp.getCurrentPosition());
		}
	};
}
