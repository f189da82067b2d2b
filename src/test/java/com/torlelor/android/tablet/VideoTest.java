/*
 * Tests the 7-inch news screen's top-video strip and the PlayerActivity it launches, under
 * Robolectric with a paused looper. Each test starts Main through startOnNews, which waits until
 * the config has ads and the strip has tiles. A click on a tile's overlay starts an intent, which
 * tapTile replays into a new PlayerActivity. The player's VideoView is driven by calling its
 * prepared and completion listeners by hand with the one MediaPlayer field. Results are read from
 * the views, the started intents and the events recorded by StreamSense and FlurryAgent. Tests
 * that edit items in the shared NewsDataStore put the old values back at the end.
 */
package com.torlelor.android.tablet;

import static com.torlelor.android.tablet.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import com.comscore.streaming.StreamSense;
import com.flurry.android.FlurryAgent;
import com.torlelor.android.tablet.entities.VideoContentItem;
import com.torlelor.android.tablet.managers.ConfigManager;
import com.torlelor.android.tablet.managers.PreRollAdsManager;
import com.torlelor.android.tablet.managers.VideoStripManager;
import com.torlelor.android.tablet.video.PlayerActivity;
import com.torlelor.android.tablet.views.news.NewsDataStore;
import com.torlelor.android.tablet.views.news.NewsDetailsView;
import com.torlelor.android.tablet.views.news.NewsHeadlinesView7;
import com.torlelor.android.tablet.views.news.NewsStoryPane;

import java.util.Map;

/** The top-videos strip of the 7-inch news screen, the player, pre-roll ads and video analytics. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class VideoTest {
    /** The media player that the player's callbacks get: prepared, one minute long. */
    private final MediaPlayer mp = new MediaPlayer();

    @Before
    public void setUp() throws Exception {
        // The pre-roll count lives in a singleton that outlasts a test; each test starts at zero.
        java.lang.reflect.Field f = PreRollAdsManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Registers clip with a duration of 60000 ms before setDataSource and prepare, so the
        // shadow player accepts the source. The END analytics event later reports this 60000 as
        // its position.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        mp.setDataSource("clip");
        mp.prepare();
    }

    /** Starts the app on the news screen with the stand-in server; waits for the config and the tiles. */
    private static Main startOnNews() {
        stubs.server.StandInServer.start();
        AppTestSupport.agreeEula();
        Main main = AppTestSupport.startMain();
        // The app counts as ready when the config has ads and the strip has more than one child,
        // the tiles plus the end spacer. Otherwise runUntil's 20000 limit fails the test.
        assertTrue(AppTestSupport.runUntil(main, m -> ConfigManager.getInstance().getConfig().ads != null && strip().getChildCount() > 1, 20000));
        return main;
    }

    private static ViewGroup strip() {
        // The strip comes from the VideoStripManager singleton, so it reflects whatever Main last
        // built.
        return (ViewGroup) VideoStripManager.getInstance().getVideoStripView().findViewById(R.id.video_strip);
    }

    /** Taps a tile and starts the player with the intent the tap sent. */
    private static ActivityController<PlayerActivity> tapTile(Main main, int i) {
        // The click only records the intent on Main's shadow. buildActivity(...).setup() then
        // creates, starts and resumes a PlayerActivity from that intent.
        strip().getChildAt(i).findViewById(R.id.overlay).performClick();
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static ShadowVideoView video(PlayerActivity p) {
        return shadowOf((VideoView) p.findViewById(R.id.player));
    }

    @Test
    public void stripShowsServerClipsCollapsesAndRedraws() {
        Main main = startOnNews();
        View stripView = VideoStripManager.getInstance().getVideoStripView();
        assertEquals(5 + 1, strip().getChildCount()); // the five top clips and the end spacer
        View tile = strip().getChildAt(0);
        assertEquals("Markets wrap", text(tile, R.id.txt));
        assertEquals("2:05", text(tile, R.id.time));
        assertTrue(text(tile, R.id.ago).matches("2\\d minutes ago")); // published 20 minutes before the server started
        assertEquals(View.GONE, stripView.findViewById(R.id.txt).getVisibility());

        NewsHeadlinesView7 news = main.getNewsContainerPanel().getNewsHdlsVw7();
        // The collapse arrow is the child just before the strip in webViewHeader; each click
        // toggles the strip between GONE and VISIBLE.
        View arrow = news.webViewHeader.getChildAt(news.webViewHeader.indexOfChild(stripView) - 1);
        arrow.performClick();
        assertEquals(View.GONE, stripView.getVisibility());
        arrow.performClick();
        assertEquals(View.VISIBLE, stripView.getVisibility());

        // An older strip is on show; the refresh button fetches the server's and redraws the tiles.
        NewsDataStore.getInstance().getVideoStrip().content.get(0).item.title = "Old";
        // Marking the stored first item Old and emptying the strip means that six children and the
        // title Markets wrap can only come from a new fetch by the refresh button.
        strip().removeAllViews();
        news.container.findViewById(R.id.btnHeaderLeft).performClick();
        assertTrue(AppTestSupport.runUntil(main, m -> strip().getChildCount() == 6, 10000));
        assertEquals("Markets wrap", text(strip().getChildAt(0), R.id.txt));
    }

    @Test
    public void tileStartsPlayerWithThatClipAndTheNextOnes() {
        Main main = startOnNews();
        // Tile 1 is Bond desk with clip EMB202. The spinner stays up until the player reports it
        // is prepared.
        ActivityController<PlayerActivity> c = tapTile(main, 1);
        PlayerActivity p = c.get();
        assertEquals("Bond desk", text(p.getWindow().getDecorView(), R.id.title));
        assertTrue(video(p).getVideoPath().contains("EMB202"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.spinner).getVisibility());

        // Prepared hides the spinner and starts playback. Completion moves on to the next tile's
        // clip, EMB203, titled Tech talk.
        video(p).getOnPreparedListener().onPrepared(mp);
        assertEquals(View.GONE, p.findViewById(R.id.spinner).getVisibility());
        assertEquals(ShadowVideoView.START, video(p).getCurrentVideoState());

        video(p).getOnCompletionListener().onCompletion(mp);
        assertTrue(video(p).getVideoPath().contains("EMB203"));
        assertEquals("Tech talk", text(p.getWindow().getDecorView(), R.id.title));

        // Back is sent as a down and then an up through dispatchKeyEvent, the way a key press
        // arrives, before the finish is checked.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
    }

    @Test
    public void preRollComesByTheConfigRulesThenTheClip() {
        Main main = startOnNews();
        ActivityController<PlayerActivity> c = tapTile(main, 0);
        final PlayerActivity p = c.get();
        // stubs/data/app.properties: the first video shows no ad, then one in every 3.
        for (int clip = 1; clip <= 3; clip++) {
            // Clips one to three play with no ad panel. The start after the third completion is
            // the fourth video, the one the config rule gives an ad.
            assertEquals(View.GONE, p.findViewById(R.id.ads_panel).getVisibility());
            video(p).getOnPreparedListener().onPrepared(mp);
            video(p).getOnCompletionListener().onCompletion(mp);
        }
        assertTrue(AppTestSupport.runUntil(main, m -> p.findViewById(R.id.ads_panel).getVisibility() == View.VISIBLE, 10000));
        // The ad plays in the same VideoView, which is why its path names the ad and the prompt
        // counts down.
        assertTrue(video(p).getVideoPath().contains("ad90031"));
        assertEquals("Your video starts in 15 seconds", text(p.getWindow().getDecorView(), R.id.ads_prompt));
        video(p).getOnPreparedListener().onPrepared(mp);
        // An ad of 15000 ms sought to 5000 leaves 15000 - 5000 = 10000 ms, so the prompt changes
        // to 10 seconds.
        video(p).setDuration(15000);
        ((VideoView) p.findViewById(R.id.player)).seekTo(5000);
        assertTrue(AppTestSupport.runUntil(main, m -> text(p.getWindow().getDecorView(), R.id.ads_prompt).equals("Your video starts in 10 seconds"), 5000));

        p.findViewById(R.id.ads_link).performClick();
        Intent sponsor = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sponsor.getAction());
        assertEquals("http://content-api.example/apps/sponsor?site=90031", sponsor.getDataString());
        c.pause().resume(); // back from the browser: the clip follows
        // The clip after the ad is the fourth in order, EMB204, titled Energy brief, after the
        // three that completed.
        assertTrue(video(p).getVideoPath().contains("EMB204"));
        assertEquals(View.GONE, p.findViewById(R.id.ads_panel).getVisibility());
        assertEquals("Energy brief", text(p.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void prepPlayPauseAndEndReachTheAnalyticsWithTheClipLabels() {
        Main main = startOnNews();
        // Both recorders are static lists that outlive a test, so they are cleared after startup
        // and before the tile is clicked.
        StreamSense.notifications.clear();
        FlurryAgent.events.clear();
        PlayerActivity p = tapTile(main, 0).get();
        // The three calls, prepared, pause and completion, must yield exactly four notifications
        // in the order BUFFER, PLAY, PAUSE, END. Each one is labelled with the clip's title, its
        // id and the same program label.
        video(p).getOnPreparedListener().onPrepared(mp);
        ((VideoView) p.findViewById(R.id.player)).pause();
        video(p).getOnCompletionListener().onCompletion(mp);

        String[] expected = { "BUFFER", "PLAY", "PAUSE", "END" };
        assertEquals(expected.length, StreamSense.notifications.size());
        for (int i = 0; i < expected.length; i++) {
            Map<String, String> n = StreamSense.notifications.get(i);
            assertEquals(expected[i], n.get("event"));
            assertEquals("Markets wrap", n.get("ns_st_ep"));
            assertEquals("EMB201", n.get("ns_st_ci"));
            assertEquals("news.Top Video.featured.video", n.get("ns_st_pr"));
        }
        // The END notification carries ns_st_pe 1 and position 60000, the duration registered for
        // clip in setUp.
        assertEquals("1", StreamSense.notifications.get(3).get("ns_st_pe"));
        assertEquals("60000", StreamSense.notifications.get(3).get("position"));
        assertTrue(FlurryAgent.events.stream().anyMatch(e -> "Markets wrap".equals(e.get("Title"))));
    }

    @Test
    public void aClipWithoutBothUrlsGetsATileThatPlaysNothingAndTheOthersKeepTheirClips() {
        Main main = startOnNews();
        // Index 1 of the stored strip is Bond desk. With its wifi URL cleared and the strip
        // reloaded, its tile starts nothing.
        VideoContentItem bond = NewsDataStore.getInstance().getVideoStrip().content.get(1).item;
        String wifi = bond.videoStreamURLWifi;
        bond.videoStreamURLWifi = null;
        VideoStripManager.getInstance().loadVideoStripData();
        AppTestSupport.run(main, 500);

        strip().getChildAt(1).findViewById(R.id.overlay).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The titles extra starts with the clicked clip, Tech talk. There are four titles, one
        // fewer than the five a click on the full strip passes, so the clip without both URLs is
        // left out.
        Intent played = tapTile(main, 2).get().getIntent();
        assertEquals("Tech talk", played.getStringArrayExtra("titles")[0]);
        assertEquals(4, played.getStringArrayExtra("titles").length);
        // Puts the URL back because the item lives in the shared NewsDataStore.
        bond.videoStreamURLWifi = wifi;
    }

    @Test
    public void aClipWithoutLengthOrDateStillPlaysInTheList() {
        Main main = startOnNews();
        VideoContentItem tech = NewsDataStore.getInstance().getVideoStrip().content.get(2).item;
        Integer length = tech.length;
        Long published = tech.published;
        // With length and published cleared on Tech talk, the clip must still be in the list: the
        // player gets all five titles.
        tech.length = null;
        tech.published = null;
        Intent played = tapTile(main, 0).get().getIntent();
        assertEquals(5, played.getStringArrayExtra("titles").length);
        // Restored because these items are shared through NewsDataStore.
        tech.length = length;
        tech.published = published;
    }

    @Test
    public void storyVideoPlaysThroughThePlayer() {
        final Main main = startOnNews();
        NewsDetailsView story = main.getNewsContainerPanel().getNewsDetailView();
        story.showTopNews("topworldwide", 0); // as a tap on the newest headline, which has a clip
        final WebView page = (WebView) story.getView().findViewById(R.id.webview);
        // The story page is loaded with loadDataWithBaseURL; the wait ends once its HTML calls
        // HTMLOUT.playVideo.
        assertTrue(AppTestSupport.runUntil(main, m -> {
            ShadowWebView.LoadDataWithBaseURL d = shadowOf(page).getLastLoadDataWithBaseURL();
            return d != null && d.data.contains("HTMLOUT.playVideo(");
        }, 20000));
        // The page's play button calls the bridge that the story pane gave the page.
        ((NewsStoryPane.MyJavaScriptInterface) shadowOf(page).getJavascriptInterface("HTMLOUT")).playVideo(0);
        // The bridge starts the player later, so the test waits with peekNextStartedActivity,
        // which leaves the intent for getNextStartedActivity to take.
        assertTrue(AppTestSupport.runUntil(main, m -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Acme chief on record orders", text(p.getWindow().getDecorView(), R.id.title));
        assertTrue(video(p).getVideoPath().contains("EMB205"));
        video(p).getOnPreparedListener().onPrepared(mp);
        // Preparing the story's clip hides the spinner, just as for a strip tile.
        assertEquals(View.GONE, p.findViewById(R.id.spinner).getVisibility());
    }
}
