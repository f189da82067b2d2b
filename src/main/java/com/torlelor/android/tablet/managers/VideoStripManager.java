/*
 * Builds a horizontal strip of video tiles and starts playback when a tile is tapped. A single
 * shared manager keeps the context, parent container and image client in static fields set by
 * initialize, so initialize must run before the strip layout is inflated by createVideoStrip or
 * getVideoStripView. loadVideoStripData reads the strip data from the news data store on a new
 * thread and then posts the tile building to the UI thread: live TV, top-box, regular clip and ad
 * tiles, then a trailing gap. Taps on live and top-box tiles play one stream. Taps on regular
 * clips play every regular clip, starting at the tapped one and wrapping around. Before the player
 * starts, the player records are stored in the application data under the same key passed to the
 * player.
 */
package com.torlelor.android.tablet.managers;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.ConsumerTabletApplication;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.entities.AdConfig;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.MediaItemWrapper;
import com.torlelor.android.tablet.entities.VideoContentItem;
import com.torlelor.android.tablet.entities.VideoContentItem.VideoItemMetadata;
import com.torlelor.android.tablet.entities.VideoTVFeatureStrip;
import com.torlelor.android.tablet.entities.VideoTVFeatureStrip.PositionalVideoContent;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.video.PlayerActivity;
import com.torlelor.android.tablet.video.VideoMetrics;
import com.torlelor.android.tablet.video.VideoStripHelper;
import com.torlelor.android.tablet.video.VideoStripItem;
import com.torlelor.android.tablet.views.news.NewsDataStore;
import com.torlelor.android.tablet.views.news.NewsImageClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton reached through getInstance; shutDown clears both the statics and the instance, so the
 * next getInstance builds a fresh object with default field values.
 */
public class VideoStripManager {

    /**
     * Fallback preroll site ID, used only when the ad helper returns no preroll config.
     */
    private static final String VIDEO_STRIP_PREROLL_ADS_SITE_ID = "36523";
    public static final String KEY_IS_VIDEO_STRIP_CHECKED = "vdschckd";
    public static final String KEY_INDEX_OF_VIDEO_STRIP = "idxvds";
    public static final String KEY_IS_VIDEO_STRIP_EXPANDED = "vdsxpnd";
    
    public static final String KEY_LAST_VIDEO_STRIP_REFRESH_TIME = "lstVdRfrTm";

    /**
     * Marks a playable clip; tiles test it with contains, so any type string that includes it
     * counts as a clip.
     */
    public static final String VIDEO_CLIP_ITEM_TYPE_NAME = "RemoteAsset";
    
    /**
     * Root of the inflated strip; null before createVideoStrip and after shutDown, and while it is
     * null loadVideoStripWithData builds nothing.
     */
    View videoStripView;

    /**
     * Created lazily by getInstance; nulled by shutDown.
     */
    private static VideoStripManager instance;

    /**
     * Parent passed to inflation so layout params resolve, but the strip is not attached to it
     * here; set by initialize, cleared by shutDown.
     */
    private static ViewGroup container;

    /**
     * Used by addVideoContentItem to load tile thumbnails; a tile built after shutDown would find
     * it null.
     */
    private static NewsImageClient imageClient;

    /**
     * Used for every inflation, for the connection check and for starting the player, so tiles and
     * taps depend on initialize having run.
     */
    private static Context context;
    
    //Show/hide Video Strip on start up.
    private boolean isVideoStripExpanded;
    
    private Category videoStripCat = new Category("TOP VIDEOS", null, false, false, false);
    
    public boolean isVideoStripExpanded() {
        return isVideoStripExpanded;
    }

    
    /**
     * Updates the local flag and mirrors it to the helper singleton; initialize sets only the
     * local flag and does not mirror it.
     */
    public void setVideoStripExpanded(boolean isExpanded) {
        this.isVideoStripExpanded = isExpanded;
        BloombergHelper.getInstance().setVideoStripExpanded(isExpanded);
    }




    private VideoStripManager() {

    }

    public View getVideoStripView() {
        // Inflates on first use; later calls return the same view until shutDown clears it.
        return videoStripView == null?createVideoStrip():videoStripView;
    }

    public Category getVideoStripCat() {
        return videoStripCat;
    }

    public void setVideoStripCat(Category videoStripCat) {
        this.videoStripCat = videoStripCat;
    }


    public static VideoStripManager getInstance() {
        if(instance == null) {
            instance = new VideoStripManager();
        }
        return instance;
    }
    
    /**
     * Must be called before the strip is created, because inflation reads context and container.
     * The show flag goes straight into the field without the helper update that
     * setVideoStripExpanded does.
     */
    public void initialize(Activity activity, ViewGroup view, NewsImageClient imgClient, boolean show) {
        container = view;
        context = activity;
        imageClient = imgClient;
        isVideoStripExpanded = show;
    }

    /**
     * Drops the view, statics and instance but leaves the strip data in the news data store, so a
     * new manager can reload it after initialize.
     */
    public void shutDown() {
        if(videoStripView != null) {
            videoStripView = null;
        }
        if(container != null) {
            container = null;
        }
        if(context != null) {
            context = null;
        }
        if(imageClient != null) {
            imageClient = null;
        }
        if(instance != null) {
            instance = null;
        }
    }

    /**
     * Inflates a new strip each call and replaces the held view; attachToRoot is false, so the
     * caller must add the returned view to a parent.
     */
    public View createVideoStrip() {

        videoStripView  = LayoutInflater.from(context).inflate(R.layout.video_strip_7, container,false);


        return videoStripView;
    }

    /**
     * Only reading the data store happens on this thread; all view changes are posted to the UI
     * thread by loadVideoStripWithData.
     */
    public void loadVideoStripData() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                loadVideoStripWithData();

            }

        }).start();
    }

    public boolean isVideoStripDataReady() {
        return NewsDataStore.getInstance().getVideoStrip() != null;
    }

    /**
     * The view and the data are tested again inside the posted task because shutDown can clear the
     * view between posting and running.
     */
    private void loadVideoStripWithData() {

        final VideoTVFeatureStrip videoStripData = NewsDataStore.getInstance().getVideoStrip();
        if(videoStripView != null && videoStripData != null) {
            // With no current activity, nothing is posted and the strip keeps its old content.
            Activity act = ContextManager.getInstance().getActivity();
            if(act != null) {
                act.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(videoStripView != null && videoStripData != null) {
                            TextView txt = (TextView)videoStripView.findViewById(R.id.txt);
                            if(txt != null) {
                                txt.setVisibility(View.GONE);
                            }
                            
                            // Shown only when both the helper's checked flag and the expanded flag
                            // are true; otherwise its visibility is left unchanged.
                            if(BloombergHelper.getInstance().isVideoStripChecked() && isVideoStripExpanded) {
                                videoStripView.setVisibility(View.VISIBLE);
                            }
                            
                            LinearLayout stripLayout = (LinearLayout)videoStripView.findViewById(R.id.video_strip);
                            if(stripLayout != null) {
                                stripLayout.setVisibility(View.VISIBLE);
                                // Clears earlier tiles so a reload does not add a second set.
                                stripLayout.removeAllViews();
                                // A regular tile's tag is its position in the clip list that
                                // playMultiURLs builds (same type and URL rules, live TV and top
                                // box items removed), or -1 when the clip is not in that list.
                                ArrayList<PositionalVideoContent> playItems = videoStripData.getItemsByType(VIDEO_CLIP_ITEM_TYPE_NAME);
                                // Must match playMultiURLs exactly, since tile tags index into
                                // this list. For example, if the list comes out as [clipA, clipB],
                                // clipB gets tag 1.
                                removeLiveTVItem(playItems);
                                removeTopBoxItem(playItems);
                                // Walks the full content in order, so tiles appear in the data's
                                // order, while ads and live items still take no slot in the clip
                                // list.
                                for(int i = 0; i < videoStripData.content.size(); i++) {
                                    
                                    VideoTVFeatureStrip.PositionalVideoContent contentItem = videoStripData.content.get(i);
                                    if(contentItem == null || contentItem.item == null) {
                                        continue;
                                    }
                                    
                                    if(contentItem.item.getType().contains(VIDEO_CLIP_ITEM_TYPE_NAME)) {
                                        if (isLiveTVItem(contentItem.item)) { //Add Live TV Video
                                            addLiveTVItem(stripLayout, contentItem);
                                        }  else if (isTopBoxItem(contentItem.item)) {
                                            
                                            addVideoContentItem(stripLayout, contentItem, -1); // -1 since the top box tile plays a single video
                                            
                                        } else {  //Add regular video
                                            
                                            // indexOf returns -1 for a clip that is missing from
                                            // the list, and playMultiURLs ignores negative tags.
                                            addVideoContentItem(stripLayout, contentItem, playItems.indexOf(contentItem));
                                        }
                                    } else if (contentItem.item.getType().contains("AD")
                                            && contentItem.item.ads != null && contentItem.item.ads.size() != 0) { //Add Video Pre Roll Ad placeholder
                                        addAdItem(stripLayout, contentItem);
                                    }


                                }
                                
                                // Added after all tiles, because tiles have left margins only.
                                addVideoStripPadding(stripLayout);
                            }
                        }

                    }

                });
                
            }
        }

    }



    /**
     * True when any metadata entry is named ContentType with the value TVLive, both compared
     * without case; a null item or null metadata gives false.
     */
    public static boolean isLiveTVItem(VideoContentItem item) {
        boolean isLiveTV = false;
        if(item != null && item.metadata != null) {
            for(VideoItemMetadata metadata : item.metadata) {
                if(metadata.name.equalsIgnoreCase("ContentType") && metadata.value.equalsIgnoreCase("TVLive")) {
                    isLiveTV = true;
                    break;
                }
            }
        }

        return isLiveTV;
    }

    /**
     * Square tile whose side is the live TV height. Margins are the horizontal gap on the left,
     * the vertical gap top and bottom, and none on the right. A tap plays the item's own stream as
     * live.
     */
    public void addLiveTVItem(final LinearLayout stripLayout, final PositionalVideoContent posContent) {

        final VideoStripItem vStripItem = (VideoStripItem) LayoutInflater.from(context).inflate(R.layout.video_strip_item, stripLayout, false);
        vStripItem.setType(1); //Live Video
        vStripItem.getImage().setImageResource(R.drawable.tvlive2x);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(VideoStripHelper.getInstance().getLiveTVHeight(), 
                VideoStripHelper.getInstance().getLiveTVHeight());
        params.setMargins(VideoStripHelper.getInstance().getVideoStripHorizontalGap(), 
                VideoStripHelper.getInstance().getVideoStripVerticalGap(), 
                0, 
                VideoStripHelper.getInstance().getVideoStripVerticalGap());
        
        params.gravity = Gravity.CENTER_VERTICAL;
        vStripItem.setLayoutParams(params);

        // Tag is null because playSingleURL reads no tag.
        vStripItem.setClickListener( new OnClickListener() {

            @Override
            public void onClick(View view) {

                playSingleURL(posContent, true);

            }

        }, null);

        stripLayout.addView(vStripItem);

    }

    /**
     * Variant with no content item and no margins; a tap stores a live record and plays the
     * constant URL and title instead of data from the store.
     */
    protected void addLiveTVItem(LinearLayout stripLayout) {
        final VideoStripItem vStripItem = (VideoStripItem) LayoutInflater.from(context).inflate(R.layout.video_strip_item, stripLayout, false);
        vStripItem.setType(1); //Live Video
        vStripItem.getImage().setImageResource(R.drawable.tvlive2x);
        
        LinearLayout.LayoutParams params = 
                new LinearLayout.LayoutParams(VideoStripHelper.getInstance().getLiveTVHeight(), 
                                               VideoStripHelper.getInstance().getLiveTVHeight());
        
        params.gravity = Gravity.CENTER_VERTICAL;
        vStripItem.setLayoutParams(params);

        vStripItem.setClickListener( new OnClickListener() {

            @Override
            public void onClick(View view) {
                String liveUrl = "http://live.stream.example/live/master.m3u8";
                String liveTitle = "LIVE";
                MediaItemWrapper playerData = MediaItemWrapper.newLiveInstance(liveUrl,15000L,liveTitle, 0L);
               
                // Stored before playStream so the record is already in place under the key handed
                // to the player.
                ConsumerTabletApplication.getInstance().setData("MediaItemWrapperKey", playerData);
                
                PlayerActivity.playStream(context, liveUrl, liveTitle, getVideoStripPrerollSiteID(), "NewsArticle", "promoStrip_androidTablet", "DummyNewsCategory", "MediaItemWrapperKey");

            }

        }, null);

        stripLayout.addView(vStripItem);
    }

    /**
     * Prefers the configured preroll site ID and falls back to the constant when no config is
     * returned.
     */
    protected String getVideoStripPrerollSiteID() {
        AdConfig videoStripPrerollConfig = AdMarvelHelper.getVideoStripPrerollConfig();
        return videoStripPrerollConfig != null ? videoStripPrerollConfig.getSiteId() : VIDEO_STRIP_PREROLL_ADS_SITE_ID;
    }

    /**
     * Each part of the tile is filled only when its data is present, so missing images, titles or
     * lengths leave the layout defaults. Top-box tiles play one stream with a null tag; other
     * tiles carry indexTagValue for playMultiURLs.
     */
    public void addVideoContentItem(LinearLayout stripLayout, final PositionalVideoContent posContent, int indexTagValue) {

        final VideoStripItem vStripItem = (VideoStripItem) LayoutInflater.from(context).inflate(R.layout.video_strip_item, stripLayout, false);

        if(posContent.item.getMajorVideoImage() != null && posContent.item.getMajorVideoImage().url != null) {
            imageClient.bindImg(posContent.item.getMajorVideoImage().url, vStripItem.getImage(), VideoStripHelper.getInstance().getVideoStripItemImageViewWidth());
        }

        if(posContent.item.title != null && posContent.item.title.length() > 0) {
            vStripItem.setHeadline(posContent.item.title);
        }

        String length = getVideoStripElementRunningTime(posContent.item.length);
        if(length != null && length.length() > 0) {
            vStripItem.setVideoLength(length);
        }

        if(posContent.item.published != null) {
            // Multiplied by 1000 before it is passed on; for example, 60 becomes 60000.
            vStripItem.setTimeStamp(posContent.item.published * 1000);
        }
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(VideoStripHelper.getInstance().getVideoStripWidth(), 
                   VideoStripHelper.getInstance().getVideoPanelHeight());
        
        
        params.setMargins(VideoStripHelper.getInstance().getVideoStripHorizontalGap(), 
                VideoStripHelper.getInstance().getVideoStripVerticalGap(), 
                0, 
                VideoStripHelper.getInstance().getVideoStripVerticalGap());
        
        params.gravity = Gravity.CENTER_VERTICAL;
        vStripItem.setLayoutParams(params);

        if (isTopBoxItem(posContent.item)) {
            
            vStripItem.setClickListener( new OnClickListener() {

                @Override
                public void onClick(View view) {
                    
                    playSingleURL(posContent, false);
                    
 
                }

            }, null);
        } else { //Normal item
            
            vStripItem.setClickListener( new OnClickListener() {

                @Override
                public void onClick(View view) {
                    
                    playMultiURLs(view);
                    
 
                }

            }, indexTagValue);
        }
        

        stripLayout.addView(vStripItem);

    }


    /**
     * Rebuilds the clip list with the same type and removal rules used when tagging tiles, so a
     * tag maps to the same clip as long as the store's data has not changed since the strip was
     * drawn.
     */
    private void playMultiURLs(View v) {
        if(NewsDataStore.getInstance().getVideoStrip() == null || 
                NewsDataStore.getInstance().getVideoStrip().content.size() == 0) {
            return;
        }
        
        Object tag = v.getTag();
        if(tag != null) {
            // The cast holds because regular tiles are tagged with an int index; null tags come
            // from single-play tiles.
            int index = ((Integer)tag).intValue();
            if(index >= 0) {
                //Start the video strip.
                ArrayList<PositionalVideoContent> videoItems = NewsDataStore.getInstance().getVideoStrip().getItemsByType(VIDEO_CLIP_ITEM_TYPE_NAME);
                
                removeLiveTVItem(videoItems);
                
                removeTopBoxItem(videoItems);
                
                // The tile index counts clips only, so it is checked against the clip list.
                if(index >= videoItems.size()) {
                    return;
                }
                
                // URLs, titles and records all begin at index and wrap; with four clips and index
                // 2, the order is 2, 3, 0, 1.
                String[] urls = getVideoStripURLs(videoItems, index);
                String[] titles = getVideoStripTitles(videoItems, index);

                MediaItemWrapper[] stripRecord = createMediaItemWrappers(videoItems, urls, titles, index);

                ConsumerTabletApplication.getInstance().setData("MediaItemWrapperKey", stripRecord);

                // Reported before the player starts, for both playlist and single playback.
                VideoMetrics.reportFeaturedVideoSource("TopVideo");
                
                PlayerActivity.playStream(context, urls, titles, getVideoStripPrerollSiteID(), "Featured", "MediaItemWrapperKey");

            }
            
        }  
    }
    
    /**
     * Builds the player records in the same rotated order as the url and title arrays; urls[i] and
     * titles[i] must come from the same list and start index. A null length or published time
     * falls back to 0, as in playSingleURL.
     */
    private MediaItemWrapper[] createMediaItemWrappers(ArrayList<PositionalVideoContent> videoItems, 
            String[] urls, String[] titles, int startPlaybackIndex) {
        MediaItemWrapper[] wrappers = new MediaItemWrapper[videoItems.size()];
        int j = startPlaybackIndex;
        for(int i = 0; i < wrappers.length; i++) {

            VideoContentItem item = videoItems.get(j).item;
            String id = item.embedCode;
            // Length becomes the duration through intValue; a null length gives 0.
            long duration = item.length != null ? item.length.intValue() : 0;
            long pubTime = item.published != null ? item.published : 0;
            wrappers[i] = MediaItemWrapper.newVodInstance(urls[i], id,  duration, titles[i], pubTime);
            // Each record copies five metadata values by key, whether or not the item has them.
            wrappers[i].setNiCodes(item.getMetadataValueByKey("ni_code_1"));
            wrappers[i].setPeopleNames(item.getMetadataValueByKey("people_name_1"));
            wrappers[i].setPeopleCodes(item.getMetadataValueByKey("people_code_1"));
            wrappers[i].setKeywords(item.getMetadataValueByKey("keywords_1"));
            wrappers[i].setCompanyTickers(item.getMetadataValueByKey("company_ticker_1"));

            // Wraps the same way as the URL and title builders so wrappers[i] lines up with
            // urls[i] and titles[i].
            j++;
            //Wrapping around if needed.
            if(j == videoItems.size()) {
                j = 0;
            } 
        }

        return wrappers;
    }


    /**
     * Removes every top-box item. Matches are collected first and removed afterwards, because
     * removing inside the for-each would throw ConcurrentModificationException.
     */
    protected void removeTopBoxItem(ArrayList<PositionalVideoContent> videoItems) {
        ArrayList<PositionalVideoContent> toRemoveList = new ArrayList<PositionalVideoContent>();
        for(PositionalVideoContent item : videoItems) {
            if(isTopBoxItem(item.item)) {
                toRemoveList.add(item);
            }
        }
        
        for(PositionalVideoContent item : toRemoveList) {
            videoItems.remove(item);
        }
    }


    /**
     * Same test as isLiveTVItem, but for a FeatureContentType entry with the value TopBox.
     */
    private static boolean isTopBoxItem(VideoContentItem item) {
        boolean isTopBox = false;
        if(item != null && item.metadata != null) {
            for(VideoItemMetadata metadata : item.metadata) {
                if(metadata.name.equalsIgnoreCase("FeatureContentType") && metadata.value.equalsIgnoreCase("TopBox")) {
                    isTopBox = true;
                    break;
                }
            }
        }

        return isTopBox;
    }


    /**
     * Removes only the first live item found, unlike removeTopBoxItem, which removes all matches;
     * a second live clip would stay in the playlist.
     */
    protected void removeLiveTVItem(ArrayList<PositionalVideoContent> videoItems) {
        
        PositionalVideoContent toRemove = null;

        for(PositionalVideoContent item : videoItems) {
            if(isLiveTVItem(item.item)) {
                toRemove = item;
                break;
            }
        }
        
        if(toRemove != null) {
            videoItems.remove(toRemove);
        }
    }


    /**
     * Returns every title, rotated to start at index; index must be from 0 to size minus 1, or get
     * throws on a non-empty list. Titles may be null.
     */
    protected String[] getVideoStripTitles(ArrayList<PositionalVideoContent> videoItems, int index) {
        String[] titles = new String[videoItems.size()];
        int j = index;
        for(int i = 0; i < titles.length; i++) {
            titles[i] = videoItems.get(j).item.title;
            j++;
            //Wrapping around if needed.
            if(j == videoItems.size()) {
                j = 0;
            } 
        }

        return titles;
    }


    /**
     * The connection type is read once per call. On Wi-Fi, each clip uses its Wi-Fi URL when that
     * URL is non-empty and its 3G URL otherwise; on any other connection, every clip uses its 3G
     * URL.
     */
    protected String[] getVideoStripURLs(ArrayList<PositionalVideoContent> videoItems,
                                       int index) {

        String[] urls = new String[videoItems.size()];
        int j = index;
        boolean isWifiOn = "WIFI".equals(BloombergHelper.getConnectionType(context));
        for(int i = 0; i < urls.length; i++) {

            if(isWifiOn) {
                urls[i] = videoItems.get(j).item.videoStreamURLWifi != null && videoItems.get(j).item.videoStreamURLWifi.length() > 0?
                        videoItems.get(j).item.videoStreamURLWifi:videoItems.get(j).item.videoStreamURL3G;
            } else {
                urls[i] = videoItems.get(j).item.videoStreamURL3G;
            }

            j++;
            //Wrapping around if needed.
            if(j == videoItems.size()) {
                j = 0;
            } 
        }

        return urls;
    }


    /**
     * Only the first ad config's site ID is used; a null or empty ID adds no tile.
     */
    public void addAdItem(LinearLayout stripLayout, final PositionalVideoContent posContent) {


        String siteId = posContent.item.ads.get(0).getSiteId();
        if(siteId == null || siteId.length() == 0) {
            return;
        }


        // Inflated with no parent, so its layout params are set explicitly below with the same
        // margins as the other tiles.
        AdMarvelView admarvelView = (AdMarvelView) LayoutInflater.from(context).inflate(R.layout.admarvel_view, null,false);
        LinearLayout.LayoutParams params = 
                new LinearLayout.LayoutParams(VideoStripHelper.getInstance().getAdWidth(), 
                        VideoStripHelper.getInstance().getAdHeight());
        params.setMargins(VideoStripHelper.getInstance().getVideoStripHorizontalGap(), 
                VideoStripHelper.getInstance().getVideoStripVerticalGap(), 
                0, 
                VideoStripHelper.getInstance().getVideoStripVerticalGap());
        
        params.gravity = Gravity.CENTER_VERTICAL;
        admarvelView.setLayoutParams(params);
        if(admarvelView != null) {


            Map<String, String> targetParameters = new HashMap<String, String>();
            // Sends the ad width as a string, for example 300 becomes "300".
            targetParameters.put("androidtablet", Integer.toString(VideoStripHelper.getInstance().getAdWidth()));

            // The ad is requested before the view is added, so it may load while the strip is
            // being built.
            admarvelView.requestNewAd(targetParameters, "YOUR_ADMARVEL_PARTNER_ID", siteId);

            admarvelView.setVisibility(View.VISIBLE);

            stripLayout.addView(admarvelView);
        }
    }

    /**
     * A 1 pixel tall view as wide as the horizontal gap gives the last tile the same spacing on
     * its right that the left margins give between tiles.
     */
    public void addVideoStripPadding(LinearLayout stripLayout) {
        //Add padding to the right end of the video strip
        View separator = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(VideoStripHelper.getInstance().getVideoStripHorizontalGap(),1);
        separator.setLayoutParams(params);
        stripLayout.addView(separator);
    }

    /**
     * Turns seconds into minutes:seconds with two-digit seconds, so 125 becomes "2:05" and 3725
     * becomes "62:05", since there is no hour part. A null length returns null, and the tile then
     * keeps its default.
     */
    private String getVideoStripElementRunningTime(Integer length) {

        String runningTime = null;
        try {
            if(length != null) {
                int mins = length.intValue()/60;
                int secs = length.intValue()%60;
                String secsStr = Integer.toString(secs);
                if(secsStr.length() == 1) {
                    secsStr = "0" + secsStr;
                }
                StringBuilder builder = new StringBuilder();
                builder.append(mins).append(":").append(secsStr);
                runningTime = builder.toString();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return runningTime;
    }
    
    /**
     * Picks the URL with the same Wi-Fi rule as getVideoStripURLs. It builds a live record for
     * live tiles and an on-demand record with the embed code otherwise, and labels the source
     * LiveTV or Featured.
     */
    private void playSingleURL(PositionalVideoContent posContent, boolean isLiveTV) {
        boolean isWifiOn = "WIFI".equals(BloombergHelper.getConnectionType(context));
        VideoContentItem contentItem = posContent.item;
        VideoMetrics.reportFeaturedVideoSource("TopVideo");
        String url = isWifiOn ? 
                (contentItem.videoStreamURLWifi != null && contentItem.videoStreamURLWifi.length() > 0? contentItem.videoStreamURLWifi:contentItem.videoStreamURL3G)
                :contentItem.videoStreamURL3G;
        // A null length or published time falls back to 0 in the record.
        long duration = contentItem.length != null?contentItem.length:0;
        long publishDate = contentItem.published != null?contentItem.published:0;
        MediaItemWrapper playerData = null;

        String playerSource = isLiveTV?"LiveTV":"Featured";

        if(isLiveTV) {
            playerData = MediaItemWrapper.newLiveInstance(url,duration,contentItem.title, publishDate);
        } else {
            playerData = MediaItemWrapper.newVodInstance(url,contentItem.embedCode,duration,contentItem.title, publishDate);
        }

        ConsumerTabletApplication.getInstance().setData("MediaItemWrapperKey", playerData);

        // Passes a null category, unlike the constant-URL live tile.
        PlayerActivity.playStream(context, url, contentItem.title, getVideoStripPrerollSiteID(), playerSource, "promoStrip_androidTablet", null, "MediaItemWrapperKey");
    }

    /**
     * Runs shutDown only when an instance exists, so calling it never creates a new manager.
     */
    public static void cleanUpInstance() {
        if(instance != null) {
            instance.shutDown();
        }
    }


}
