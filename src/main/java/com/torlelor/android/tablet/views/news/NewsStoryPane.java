/*
 * Shows one news story at a time in a web view, picked from a list that callers hand over, and
 * lets the user move to the previous, next or a named story. Each move bumps a sequence number
 * under dataLock, clears the pane, and starts a worker thread that downloads the story; the result
 * is kept only if the sequence number has not changed in the meantime. The story is then built
 * into an HTML page (headline, time, text with photos and video thumbnails between paragraphs) and
 * loaded on the UI thread. On non-big tablets a list of the other headlines follows the page.
 * Other parts of the pane handle pinch-to-resize text, video playback started from page script
 * through a bridge object, and a borrowed ad view. Registered listeners hear about each download's
 * start, end, failure or cancellation.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.AdsLayout;
import com.torlelor.android.tablet.ConsumerTabletApplication;
import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.entities.AdConfig;
import com.torlelor.android.tablet.entities.MediaItemWrapper;
import com.torlelor.android.tablet.entities.NewsArtifact;
import com.torlelor.android.tablet.entities.NewsArtifactPhotoAsset;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.video.PlayerActivity;
import com.torlelor.android.tablet.video.VideoMetrics;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsStoryPane extends BloombergView implements View.OnTouchListener{
	private static final String logTag="newsStryPn";

	/**
	 * Image widths in pixels; the 5-inch value is scaled by the pt-to-px ratio in the constructor,
	 * the other two are used as they are.
	 */
	private static final int IMG_WIDTH_TABLET=267;
	private static final int IMG_WIDTH_BIGTAB=267;
	private static final int IMG_WIDTH_5TAB=90;
	/**
	 * Minimum number of description characters placed between two inline artifacts before the text
	 * is cut at the next paragraph end.
	 */
	private static final int NUM_OF_TEXTS_BETWEEN_IMAGES = 1000;
	private static final int PLAY_BTN_WIDTH = 37;
	private static final int PLAY_BTN_HEIGHT = 37;
	
	private static final String mimeType="text/html";
	private static final String encoding="utf-8";

	/**
	 * Static, so one instance's font change is seen by every pane; onActivated reloads the saved
	 * index while it is set.
	 */
	private static boolean fontSizeChanged=false;
	private static final String fontSizeIdxKey="NewsStryFntSzIdx";
	/**
	 * Index into fontSizes; 2 is NORMAL.
	 */
	private static final int defFontSizeIdx=2;

	private static final String siteID="26332";
	private ViewGroup panel=null;
	private AdsWebView webView=null;

	private View.OnClickListener hdlClckLstnr=null;
	/**
	 * Guards contentHeight and contentHeightChanged, which are written from the picture listener
	 * and from updateScreen and read by chkAndresetContentHeightChangedFlag.
	 */
	private Object chLock=new Object();
	private int contentHeight=0;
	private int imgWidth=0;
	private boolean contentHeightChanged=false;

	private boolean showHdlListAtBottom=false;

	/**
	 * Guards newsList, curStoryIdx, catName, catUri, item and seqNo across the UI thread and the
	 * download threads.
	 */
	private Object dataLock=new Object();
	private ArrayList<NewsListItem> newsList=null;
	private int curStoryIdx=-1;
	private String catName=null;
	private String catUri;
	private NewsItem item=null;
	/**
	 * Increased on every change of the current story; a download thread compares its saved copy
	 * with this value to decide whether its result is still wanted.
	 */
	private long seqNo=0L;

	private Object lsnrLock=new Object();
	private ArrayList<NewsStoryPaneListener> listeners=null;

	private ScaleGestureDetector mScaleDetector=null;
	/**
	 * Ordered smallest to largest so that stepping curFontSizeIdx by one moves one size up or
	 * down.
	 */
	private WebSettings.TextSize fontSizes[]={WebSettings.TextSize.SMALLEST,WebSettings.TextSize.SMALLER,WebSettings.TextSize.NORMAL,WebSettings.TextSize.LARGER,WebSettings.TextSize.LARGEST};
	private int curFontSizeIdx=defFontSizeIdx;
	private WebSettings settings=null;
	private int wPlayBtn=0;
	private int hPlayBtn=0;

	private Handler delayedUIHandler = null;
	private Handler delayedFrontCoverHandler = null;
	private Handler delayedRelatedNewsHandler = null;

	private LinearLayout frontCoverLayout;
	private NewsArtifact curVideoPlayed = null;
	private ProgressDialog progDlag = null;
	private boolean loadCurVideoCancelled = false;
	private boolean isCurVideoLoading = false;
	/**
	 * Guards curVideoPlayed and isCurVideoLoading between the UI thread and the thread that
	 * fetches stream URLs.
	 */
	private Object playVideoLock = new Object();
	
	private String css;
	private String scriptStoreImgDesc;
	private String scriptToggleImgDesc;
	
	public NewsStoryPane(Activity context,ViewFlipper flipper){
		super(context,flipper);

		Log.i(logTag,"being created");

		// Big tablets get 267 px, 5-inch tablets 90 times the pt-to-px scale, and all others 267
		// px; the value sizes every inline image and video thumbnail.
		imgWidth = BloombergHelper.getInstance().isBigTabletDevice()?IMG_WIDTH_BIGTAB:(BloombergHelper.getInstance().is5InchTablet()?((int)(IMG_WIDTH_5TAB * BloombergHelper.getPt2PxScale())):((int)(IMG_WIDTH_TABLET)));

		// Play button size follows screen density, e.g. a ratio of 1.5 gives (int)(37*1.5) = 55
		// px.
		wPlayBtn = (int)(PLAY_BTN_WIDTH * BloombergHelper.getInstance().getDPIScalingRatio());
		hPlayBtn = (int)(PLAY_BTN_HEIGHT * BloombergHelper.getInstance().getDPIScalingRatio());
		
		// The stylesheet is chosen by device class, with a separate one for 7-inch devices on
		// Jelly Bean; its point sizes are then converted to pixels.
		int resId = R.string.news_story_css_pad_10;
		if(BloombergHelper.getInstance().isBigTabletDevice()){
			// use default
			resId = R.string.news_story_css_pad_10;
		} else if(BloombergHelper.getInstance().is5InchTablet()) {
			resId = R.string.news_story_css_pad_5;
		} else {
			// tablet 7"
			if(BloombergHelper.getInstance().isOSJellyBean()){
				resId = R.string.news_story_css_pad_7_jellybean;
			} else {
				resId = R.string.news_story_css_pad_7;
			}
		}
		css = context.getResources().getString(resId);
		// scale CSS based on PX2Pt scaling ratio
		css = BloombergHelper.pt2pxInCss(css);
		scriptStoreImgDesc=context.getResources().getString(R.string.script_store_news_desc_pad);
		scriptToggleImgDesc=context.getResources().getString(R.string.script_toggle_news_desc_pad);

		// Only non-big tablets show the other-headlines list under the story; clicking a row
		// passes that row's tag, the NewsListItem it was built from, to the listeners.
		if(BloombergHelper.getInstance().isBigTabletDevice()==false){
			showHdlListAtBottom=true;
			hdlClckLstnr=new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Object tag=v.getTag();
					if(tag instanceof NewsListItem){
						NewsListItem nli=(NewsListItem)tag;
						Log.w(logTag,"News item ["+nli.title+"] was clicked");
						notifyNewsHeadlineClicked(nli);
					}
				}
			};

		}  

		listeners=new ArrayList<NewsStoryPaneListener>();
		// The device-specific layout keeps the web view outside the panel, so it is looked up from
		// the container instead.
		if(BloombergHelper.getInstance().isSamsung10()) {
			container = (ViewGroup)context.getLayoutInflater().inflate(R.layout.news_story_pane_pad_samsung10, null);
			panel=(ViewGroup)container.findViewById(R.id.panel);
			webView=(AdsWebView)container.findViewById(R.id.webview);
		} else {
			container = (ViewGroup)context.getLayoutInflater().inflate(R.layout.news_story_pane_pad, null);
			panel = (ViewGroup)container.findViewById(R.id.panel);
			webView=(AdsWebView)panel.findViewById(R.id.webview);
		}

		// Must run before setFontSizeInWebView below so the saved size is applied to the new
		// settings.
		loadSavedFontSizeIdx();

		// hardware acceleration is disabled on pre-Jelly Bean devices
		if(!BloombergHelper.getInstance().isOSJellyBean()) {
			BloombergHelper.disableHardwareAccelerationOnView(panel);
		}

		if(webView!=null){
			webView.setTag(this);

			// fix for pre-Jelly Bean device
			if(!BloombergHelper.getInstance().isOSJellyBean()) {
				webView.setInitialScale(100);
				BloombergHelper.disableHardwareAccelerationOnView(webView);
			}

			webView.setBackgroundColor(context.getResources().getColor(R.color.black));
			settings=webView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Built-in zoom stays off so that pinching only feeds mScaleDetector, which changes
			// the text size step by step.
			settings.setSupportZoom(false); // disable built-in zoom because we will use PINCH gesture instead
			settings.setBuiltInZoomControls(false);
			setFontSizeInWebView();

			// Before Jelly Bean MR1 page script can reach every public method of the bridge, and
			// through reflection anything else, so the bridge is added only where the
			// @JavascriptInterface methods alone are exposed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
			// onPageFinished only defers to the default implementation.
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled=false;
					if (url.startsWith("mailto:")) {
						String logPrefix="Clicking on "+url+" ";
						NewsMetrics.reportNewsStoryViewAction("MsgReporter");
						
						Activity act=ContextManager.getInstance().getActivity();
						if(act==null) {
							Log.e(logTag,logPrefix+" ignored. No Activity");
						}else if(newsList==null) {
							Log.e(logTag,logPrefix+"ignored. Null news list");
						}else if(curStoryIdx<0 || curStoryIdx>=newsList.size()) {
							Log.e(logTag,logPrefix+"ignored. Bad curNewsIdx "+curStoryIdx+"/"+newsList.size());
						}else {
							NewsListItem curNewsItem=newsList.get(curStoryIdx);
							String email[] = url.split(":");
							BloombergHelper.getInstance().sendEmail(email[1],"Re: "+curNewsItem.title,"");
							Log.i(logTag,"Sending Email to: "+email[1]+" for story "+curNewsItem.title+" ["+curNewsItem.sid+"]");
							handled=true;
						}
					}
					return (handled);
				}
			});

			webView.setWebChromeClient(new WebChromeClient() {
				// Page alerts become a dialog that can't be cancelled, so the script result is
				// confirmed only through the OK button; returning true tells the web view the
				// alert was handled.
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(NewsStoryPane.this.context)
					.setTitle("javaScript dialog")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
					b.setCancelable(false);
					b.create().show();
					return true;
				};
			});

			// Each new picture records the web view's current content height and raises
			// contentHeightChanged when it differs from the last one; updateScreen resets the
			// height to 0 so the first picture of a new page always counts as a change.
			webView.setPictureListener(new WebView.PictureListener(){
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					synchronized(chLock){
						int newHeight=webView.getContentHeight();
						webView.setContentHeight(logTag,newHeight);
						if(contentHeight != newHeight)
						{
							Log.i(logTag,"onNewPic() rpt contentHeight chng frm "+contentHeight+" to "+newHeight);
							contentHeight=newHeight;
							contentHeightChanged=true;
						}
					}
				}
			});
		}

		container.setTag(this);

		// Touches on both the panel and the web view reach onTouch, which feeds them to this
		// detector.
		mScaleDetector=new ScaleGestureDetector(context, new ScaleListener());
		panel.setOnTouchListener(this);
		webView.setOnTouchListener(this);


		delayedUIHandler = new Handler();
		delayedFrontCoverHandler = new Handler();
		delayedRelatedNewsHandler = new Handler();
	}

	/**
	 * Copies the given items into the pane's own list and clamps the index: an empty list gives
	 * -1, and an index outside the list gives 0, e.g. index 7 with 5 items shows item 0. Bumping
	 * seqNo and clearing item make any download still running for the old list drop its result.
	 */
	public void setNewsList(String catUri,String catName,ArrayList<NewsListItem> list,int idxToShow){
		synchronized(dataLock){
			if(newsList!=null){
				newsList.clear();
			}else{
				newsList=new ArrayList<NewsListItem>();
			}
			newsList.addAll(list);
			curStoryIdx=idxToShow;

			if(list==null || list.size()==0){
				if(curStoryIdx!=-1){
					curStoryIdx=-1;
				}
			}else if(curStoryIdx<0 || curStoryIdx>=newsList.size()){
				curStoryIdx=0;
			}
			this.catName=catName;
			this.catUri=catUri;
			item=null;
			seqNo++;
		}

		clearPane();
		loadCurStoryInOtherThread();
	}

	/**
	 * Returns false without changes when there is no list or the first story is already shown;
	 * otherwise moves back one and starts loading it.
	 */
	public boolean showPrevStoryInList(){
		boolean result=false;
		synchronized(dataLock){
			if(newsList==null || newsList.size()==0) return(result);
			if(curStoryIdx<=0) return(result);

			curStoryIdx--;
			item=null;
			seqNo++;
		}
		clearPane();
		loadCurStoryInOtherThread();

		return(true);
	}

	/**
	 * Returns false when there is no list or the last story is already shown; otherwise moves
	 * forward one and starts loading it.
	 */
	public boolean showNextStoryInList(){
		boolean result=false;
		synchronized(dataLock){
			if(newsList==null || newsList.size()==0) return(result);
			if(curStoryIdx>=(newsList.size()-1)) return(result);

			curStoryIdx++;
			item=null;
			seqNo++;
		}
		clearPane();
		loadCurStoryInOtherThread();

		return(true);
	}

	/**
	 * Looks for the first list item whose guid equals url and makes it current; returns false for
	 * an empty url, an empty list or no match, leaving the current story as it was.
	 */
	public boolean showThisStoryInList(String url){
		String logPrefix="showThisStoryInList: ";
		boolean result=false;
		if(url==null || url.length()==0){
			return(result);
		}

		synchronized(dataLock){
			if(newsList==null || newsList.size()==0){
				Log.i(logTag, logPrefix+"newsList is either null or empty");
				return(result);
			}

			result=false;
			for(int i=0;i<newsList.size();i++){
				NewsListItem item=newsList.get(i);
				if(newsList.get(i).guid.equals(url)){
					result=true;
					curStoryIdx=i;
					this.item=null;
					seqNo++;
					break;
				}
			}
			if(result==false){
				return(result);
			}
			clearPane();
			loadCurStoryInOtherThread();
		}
		
		return(true);
	}

	/**
	 * True only when a list is set and the current index is above 0.
	 */
	public boolean canGoPrevStory(){
		boolean result=false;
		synchronized(dataLock){
			if(newsList!=null && newsList.size()!=0){
				if(curStoryIdx>0){
					result=true;
				}
			}
		}
		return(result);
	}

	/**
	 * True only when a list is set and the current index is below its last position.
	 */
	public boolean canGoNextStory(){
		boolean result=false;
		synchronized(dataLock){
			if(newsList!=null && newsList.size()!=0){
				if(curStoryIdx<(newsList.size()-1)){
					result=true;
				}
			}
		}
		return(result);
	}

	/**
	 * Reads the current guid, video flag and seqNo under the lock, then downloads on a new thread
	 * so the caller is never blocked. The spinner is acquired once here and released once on every
	 * exit of the thread: cancelled before or after the download, failed, or shown.
	 */
	private void loadCurStoryInOtherThread(){
		final String urlOrg;
		final long seqNoOrg;
		final boolean hasVideo;

		synchronized(dataLock){
			// With no list or no current story nothing is loaded and listeners get a failure
			// notice instead.
			if(newsList==null || curStoryIdx<0){
				// nothing to load
				urlOrg=null;
				hasVideo=false;
				seqNoOrg=-1;
			}else { 
				// download story
				hasVideo = newsList.get(curStoryIdx).videoEnabled;
				urlOrg=newsList.get(curStoryIdx).guid;

				if (urlOrg != null && urlOrg.length() > 0) {
					NewsMetrics.reportHeadlinesRead(newsList.get(curStoryIdx).title);
				}
				seqNoOrg=seqNo;
			}
		}

		if(urlOrg==null || urlOrg.length()==0){
			Log.e(logTag,"ldCurStry: aborted. No list or no cur.");
			notifyDownloadStoryFailed("No lst or url");
			return;
		}
		notifyPreDownloadStory(urlOrg);

		spinnerAddRef();
		final long seqNoCopy=seqNoOrg;
		final String urlCopy=urlOrg;
		final boolean hasVideoCopy=hasVideo;
		new Thread(new Runnable(){
			public void run(){
				synchronized(dataLock){
					// Checked before the download so a story left while the thread was starting is
					// not fetched at all.
					if(seqNoCopy != seqNo){
						// story cancelled
						Log.w(logTag,"ldCurStry: aborted1. OrgSeqNo="+seqNoCopy+", curSeqNo="+seqNo);
						notifyDownloadStoryCancelled(urlCopy);
						spinnerRelease();
						return;
					}
				}

				NewsItem downloaded=null;
				// A guid starting with "dummy_guid" builds a local placeholder story instead of
				// downloading; its pubDate is 15 minutes (900000 ms) before now. Stories with
				// video use the second download call.
				if(urlCopy.indexOf("dummy_guid")!=0){
					// download story
					if (hasVideoCopy) {
						downloaded=BloombergManager.getInstance().getNews2(urlCopy,true);	
					} else {
						downloaded=BloombergManager.getInstance().getNews(urlCopy,true);
					}
				} else {
					downloaded=new NewsItem();
					downloaded.title=urlCopy;
					downloaded.read=false;
					downloaded.date=Calendar.getInstance().getTimeInMillis();
					downloaded.pubDate=(downloaded.date-15*60*1000L);
					downloaded.description="<p>Dummy News story goes here</p>";
				}
				if(downloaded==null){
					// failed to get story
					Log.e(logTag,"ldCurStry: failed");
					notifyDownloadStoryFailed(urlCopy);
					spinnerRelease();
					return;
				}

				boolean success=false;
				synchronized(dataLock){
					// Checked again after the download because the user may have moved to another
					// story while it ran; only the story still current is stored in item.
					if(seqNoCopy != seqNo){
						// story cancelled
						Log.w(logTag,"ldCurStry: aborted after dwnld. OrgSeqNo="+seqNoCopy+", curSeqNo="+seqNo);
						notifyDownloadStoryCancelled(urlCopy);
						spinnerRelease();
						return;
					}

					// use the list's publish date when the story has none
					if( downloaded.pubDate == 0L ) {
						downloaded.pubDate = newsList.get(curStoryIdx).pubDate;
					}
					// a story without a body, such as a video, shows an empty one
					if( downloaded.description == null ) {
						downloaded.description = "";
					}

					item=downloaded;
					success=true;
					// Stories are marked read in the list only in portrait mode.
					if(BloombergHelper.getInstance().isPortraitMode()){
						// set story as read
						if(newsList!=null && newsList.get(curStoryIdx)!=null){
							newsList.get(curStoryIdx).read=true;
						}
					}
				}

				if(success){
					// Page building runs here on the worker thread; only the page load itself is
					// posted to the UI thread.
					updateScreen(urlCopy);
					spinnerRelease();
					notifyPostDownloadStory(urlCopy,downloaded.date);
				}
			}
		}).start();
	}

	/**
	 * Runs when the pane is shown again; if any pane changed the font size meanwhile, this one
	 * rereads the saved index and applies it.
	 */
	@Override
	public void onActivated(int mode)
	{
		super.onActivated(mode);
		// if the font size was changed, load the changed font size into us
		if(fontSizeChanged)
		{
			loadSavedFontSizeIdx();

			setFontSizeInWebView();

			// we applied the font size change, so the pending change is satisfied
			fontSizeChanged = false;
		}
	}

	/**
	 * Builds the whole page under dataLock so item can't change while being read, then hands the
	 * string to the UI thread. When item is null the pane is cleared instead and nothing is
	 * loaded.
	 */
	private void updateScreen(final String url){
		if(webView == null)
			return ;

		boolean pageReady=false;

		StringBuffer sb=new StringBuffer(512);
		synchronized(dataLock){

			if(item!=null){
				sb.append("<html><head>");
				sb.append(css);

				// The image description is put into the stored script with quotes
				// backslash-escaped so it can sit inside a script string; without a description
				// the template is added as it stands.
				if(item.getImage()!=null && item.getImage().getUrl()!=null && item.getImage().getDesc()!=null){
					sb.append(scriptStoreImgDesc.replace("%1",item.getImage().getDesc().replace("\"","\\\"").replace("'", "\\'")));
				}
				else{
					sb.append(scriptStoreImgDesc);
				}
				sb.append(scriptToggleImgDesc);
				sb.append("</head><body><div class=\"headline\">");
				// The headline is HTML-encoded, while the description below is inserted as HTML.
				sb.append(TextUtils.htmlEncode(item.title));
				sb.append("</div>");
				sb.append("<div class=\"time\"><span class=\"date\">");
				Date pubDate=BloombergHelper.ny2LocalTime(item.pubDate);
				sb.append(BloombergHelper.getInstance().fmtLocalData(pubDate));
				sb.append("</span><span class=\"T03\">");
				sb.append(BloombergHelper.getInstance().fmtTimeAgoString(pubDate));
				sb.append("</span></div>");

				renderTextandArtifacts(sb);

				sb.append("</body></html>");
				pageReady=true;
			}else{
				clearPane();
			}

		}
		if(pageReady==false){
			return;
		}
		
		Activity act=ContextManager.getInstance().getActivity();
		if(act==null){
			return;
		}
		
		// The base URL includes the current time, so it differs on each call.
		final String baseUrl="http://www.newsapp.example/"+Calendar.getInstance().getTimeInMillis()+"/";
		final String page=sb.toString();
		act.runOnUiThread(new Runnable(){
			public void run(){
			
				synchronized(chLock){
					contentHeight=0;
					webView.cacheContentHeight();
				}

				// A page at the very top is nudged down one pixel before the load;
				// resetScrollPosition puts it back at 0 after loading.
				if(webView.getScrollY()==0){
					webView.scrollTo(0,1);
				}

				// populate related news list for jelly bean devices later
				if (!BloombergHelper.getInstance().isOSJellyBean()) {
					if(ifNeedShowHdlList()){
						populateHdlList();
					}
				}
				
				// All pending runnables on these three handlers are removed by clearPane, so a
				// page still waiting here is never loaded over a newer one. On Jelly Bean the page
				// loads at 200 ms, the cover hides at 400 ms and the headline list is added at 600
				// ms.
				delayedUIHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						webView.loadDataWithBaseURL(baseUrl, page, mimeType, encoding, null);
						resetScrollPosition();
					}
				}, 200); // delay by 200ms  

				/**
				 * On Jelly Bean the front cover is hidden and the related
				 * news list is populated after a delay.
				 */
				if (BloombergHelper.getInstance().isOSJellyBean()) 
				{
					delayedFrontCoverHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							// hide my home-made front cover
							frontCoverLayout.setVisibility(View.INVISIBLE);
						}
					}, 400); // delay by 400ms

					delayedRelatedNewsHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if(ifNeedShowHdlList()){
								populateHdlList();
							}
						}
					}, 600); // delay by 600ms
				}
			}
		}); //end act.runonUIThread
	}

	/**
	 * Videos come first and photos after, so artifact index i for i below the video count equals
	 * the index of that video in the VIDEO list; playVideo on the bridge depends on this. The
	 * first artifact goes before any text; each later one follows at least 1000 characters plus
	 * the rest of that paragraph. Example: a 2500-character description with three artifacts gives
	 * artifact 0, characters 0 to about 1040, artifact 1, up to about 2080, artifact 2, then the
	 * rest.
	 */
	private void renderTextandArtifacts(StringBuffer sb)
	{
		List<NewsArtifact> artifacts=new ArrayList<NewsArtifact>();
		artifacts.addAll(this.item.getArtifacts(NewsArtifact.ArtifactType.VIDEO));
		artifacts.addAll(this.item.getArtifacts(NewsArtifact.ArtifactType.PHOTO));

		if(artifacts.size() == 0)
		{
			// no images to be added
			sb.append(item.description);
		} else {
			// images to be added
			String temp = null;
			int count = 0; //starting index for substring
			//add the first picture
			addNewsArtifact(sb,artifacts.get(0),0);
			int numOfArtifacts = 1;

			for(; numOfArtifacts < artifacts.size() ;numOfArtifacts++)
			{
				// add about 1000 characters of text up to the end of a paragraph, then the next artifact
				if(count + NUM_OF_TEXTS_BETWEEN_IMAGES >=  item.description.length()) {
					// the remaining text is added below
					break;
				}

				StringBuffer tmp = new StringBuffer();
				tmp.append(item.description.substring(count, count + NUM_OF_TEXTS_BETWEEN_IMAGES));
				tmp.append(getEntireParagraph(item.description.substring(count+NUM_OF_TEXTS_BETWEEN_IMAGES)));

				temp = tmp.toString();

				sb.append(temp);

				addNewsArtifact(sb, artifacts.get(numOfArtifacts), numOfArtifacts);

				// count moves by the length actually added, including the paragraph tail, so the
				// next slice starts where this one ended.
				count = count + temp.length();

			}

			// add all the remaining text in html
			if(count < item.description.length())
			{
				sb.append(item.description.substring(count));	
			}

			for(; numOfArtifacts < artifacts.size(); numOfArtifacts++)
			{
				addNewsArtifact(sb, artifacts.get(numOfArtifacts), numOfArtifacts);
			}
		} 
	}

	/**
	 * Returns remaining up to and including the first "</p>"; with no "</p>" the whole remaining
	 * text is returned, which ends the slicing in the loop above.
	 */
	private String getEntireParagraph(String remaining)
	{
		StringBuffer temp = new StringBuffer();
		if( remaining.indexOf("</p>") >=0){
			temp.append(remaining.substring(0, remaining.indexOf("</p>") + 4));
			remaining = temp.toString();
		}
		return remaining;
	}

	/**
	 * Artifacts without a major image asset add nothing. The height keeps the asset's aspect
	 * ratio, e.g. width 267 with a 640x360 asset gives 267*360/640 = 150; without sizes the
	 * 350:197 ratio gives 267*197/350 = 150.
	 */
	private void addNewsArtifact(StringBuffer sb, NewsArtifact artifact,int indexOfArtifact)
	{
		int imgHeight = 0;

		if(artifact != null)
		{
			NewsArtifactPhotoAsset asset = artifact.getMajorImageAsset();
			
			if ( asset != null ) 
			{
				if ( (asset.getWidth()!=0) && (asset.getHeight()!=0) )
				{
					imgHeight = imgWidth*asset.getHeight()/asset.getWidth();
				} 
				else 
				{
					// default size for stories without image info
					imgHeight = imgWidth*197/350;
				}

				sb.append("<table id=\"tbl\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"left\"><tr><td>");

				if(artifact.getType().equalsIgnoreCase(NewsArtifact.ArtifactType.PHOTO.name())) 
				{
					sb.append("<img class=\"attch\" src=\"").append(asset.getUrl());
					createDimensionInHtml(sb, imgWidth, imgHeight);
					sb.append("\" />"); // end of image
				} 
				else if ( artifact.getType().equalsIgnoreCase(NewsArtifact.ArtifactType.VIDEO.name()) )
				{ // draw button over the video carrier
					
					// The link calls playVideo on the HTMLOUT bridge with this artifact's index,
					// which is valid for the video list only because videos are placed first.
					sb.append("<a onClick=\"window.HTMLOUT.playVideo("). append(indexOfArtifact).append(")\">")
					.append("<div class=\"attch\" style=\"position: relative\"><img class=\"attch\" style=\"position: relative;\" src=\"")
					.append(asset.getUrl());

					createDimensionInHtml(sb, imgWidth, imgHeight);
							
					// draw play button in center of carrier
					sb.append("\" /><div style=\"z-index: 100; left: ").append((imgWidth - wPlayBtn)/2)
						.append("px; position: absolute; top: ").append(imgHeight == 0 ? 39 : (imgHeight - hPlayBtn)/2).append("px\">")
							.append("<img src=\"file:///android_res/drawable/play_button.png\" width=\"").append(wPlayBtn).append("\" height=\"").append(hPlayBtn).append("\" />")
					.append("</div></div></a>");
					
				}

				sb.append("</td></tr>");
				
				// image caption
				if( artifact.getTitle() != null){
					sb.append("<tr><td>");
					sb.append("<div class=\"imgdesc\" id=\"img_desc\"");
					sb.append(">");
					sb.append(TextUtils.htmlEncode(artifact.getTitle()));
					sb.append("</div></td></tr>");
				}
				sb.append("</table>");
			}
		}
	}

	/**
	 * Closes the src attribute's quote and writes width, and height only when it isn't 0; the
	 * caller adds the final quote.
	 */
	private void createDimensionInHtml(StringBuffer sb, int w, int h)
	{
		sb.append("\" width=\"");
		sb.append(w);

		// height is only written when it is known
		if (h != 0)
		{
			sb.append("\" height=\"");
			sb.append(h);
		}
	}

	/**
	 * Writes one image table with a height that keeps the asset's ratio, or 267 when the asset
	 * width is 0, plus the description when both the story image and the asset description exist.
	 */
	private void addNewsImage(StringBuffer sb, NewsArtifactPhotoAsset asset){
		if(asset==null || asset.getUrl()==null) return;

		sb.append("<table id=\"tbl\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"left\"><tr><td><img class=\"attch\" src=\"");


		sb.append(asset.getUrl());

		sb.append("\" width=\"");
		sb.append(imgWidth);

		sb.append("\" height=\"");

		int height = 267;
		if(BloombergHelper.getInstance().isBigTabletDevice()){
		}

		if(asset.getWidth()!=0){
			height = imgWidth*asset.getHeight()/asset.getWidth();
		}
		sb.append(height);

		sb.append("\" ");

		sb.append("/></td></tr>"); // end of image

		if(item.getImage()!=null && asset.getDesc()!=null){
			sb.append("<tr><td>");
			sb.append("<div class=\"imgdesc\" id=\"img_desc\"");
			sb.append(">");
			sb.append(TextUtils.htmlEncode(asset.getDesc()));
			sb.append("</div></td></tr>");
		}

		sb.append("</table>");
	}

	/**
	 * The ad view is handed back to the main activity first, on the calling thread under the main
	 * activity's ad lock; the rest runs on the UI thread.
	 */
	public void clearPane(){

		if(webView==null){
			return;
		}
		
		Activity act=ContextManager.getInstance().getActivity();
		if(act==null){
			return;
		}
		
		Main main=BloombergHelper.getInstance().getMainActivity();
		if(main!=null){
			main.acquireAdLock();
			if(main.isAdViewLeasedOut()){
				returnAdMarvelVw();
			}
			main.releaseAdLock();
		}
		
		act.runOnUiThread(new Runnable(){
			public void run(){
				// what the last story's update still has to do would load its page, uncover it or
				// add its list of other articles after the pane is cleared
				delayedUIHandler.removeCallbacksAndMessages(null);
				delayedFrontCoverHandler.removeCallbacksAndMessages(null);
				delayedRelatedNewsHandler.removeCallbacksAndMessages(null);
				resetScrollPosition();

				webView.clearView();
				// On Jelly Bean a black layout covering the whole web view is created once and
				// shown, hiding the old page until the new one has had time to draw.
				if(BloombergHelper.getInstance().isOSJellyBean()){
					webView.loadUrl("about:blank");
					if (frontCoverLayout == null) {
						frontCoverLayout = new LinearLayout(context);
						frontCoverLayout.setBackgroundColor(0xFF000000);
						// add the home-made cover to the view & show it 
						webView.addView(frontCoverLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					}
					frontCoverLayout.setVisibility(View.VISIBLE);					
				}
				// Removes every panel child after the first, which includes the headline list
				// built for the last story.
				clearHdlList();
			}
		});
	}

	/**
	 * Null and a listener equal to one already registered are ignored, so each is notified once.
	 */
	public void registerNewsStoryPaneListener(NewsStoryPaneListener listener){
		if(listener==null){
			return;
		}

		synchronized(lsnrLock){
			for(int i=0;i<listeners.size();i++){
				if(listeners.get(i).equals(listener)){
					Log.w(logTag,"regStryPnLsnr() ignored. Already exists. "+listener.getClass().toString());
					return;
				}
			}
			listeners.add(listener);
			Log.i(logTag,"regStryPnLsnr() added. "+listener.getClass().toString());
		}
	}

	/**
	 * Removes only the first equal entry; an unknown listener just logs a warning.
	 */
	public void unregisterNewsStoryPaneListener(NewsStoryPaneListener listener){
		if(listener==null){
			return;
		}
		synchronized(lsnrLock){
			for(int i=0;i<listeners.size();i++){
				if(listeners.get(i).equals(listener)){
					listeners.remove(i);
					Log.i(logTag,"unregStryPnLsnr() OK. Removed. "+listener.getClass().toString());
					return;
				}
			}
			Log.w(logTag,"unregStryPnLsnr() ignored. Not found. "+listener.getClass().toString());
		}
	}

	/**
	 * Runs on the caller's thread; the post-download notice below runs on the download thread,
	 * while the failure, cancel and click notices are posted to the UI thread.
	 */
	protected void notifyPreDownloadStory(String url){
		synchronized(lsnrLock){
			for(int i=0;i<listeners.size();i++){
				listeners.get(i).preDownloadStory(url);
				Log.i(logTag,"Notify lisnr of pre download. "+listeners.get(i).getClass().toString());
			}
		}
	}

	protected void notifyPostDownloadStory(String url,long date){
		synchronized(lsnrLock){
			for(int i=0;i<listeners.size();i++){
				listeners.get(i).postDownloadStory(url,date);
				Log.i(logTag,"Notify lisnr of post download. "+listeners.get(i).getClass().toString());
			}
		}
	}

	protected void notifyDownloadStoryFailed(final String url){
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				synchronized(lsnrLock){
					for(int i=0;i<listeners.size();i++){
						listeners.get(i).onDownloadStoryFailed(url);
						Log.i(logTag,"Notify lisnr of download failure. "+listeners.get(i).getClass().toString());
					}
				}
			}
		});
	}

	protected void notifyDownloadStoryCancelled(final String url){
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				synchronized(lsnrLock){
					for(int i=0;i<listeners.size();i++){
						listeners.get(i).onDownloadStoryCancelled(url);
						Log.i(logTag,"Notify lisnr of download cancel. "+listeners.get(i).getClass().toString());
					}
				}
			}
		});
	}

	protected void notifyNewsHeadlineClicked(final NewsListItem item){
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				synchronized(lsnrLock){
					for(int i=0;i<listeners.size();i++){
						listeners.get(i).onNewsHeadlineClicked(item);
						Log.i(logTag,"Notify lisnr of hdl clicked. "+listeners.get(i).getClass().toString());
					}
				}
			}
		});    
	} 

	/**
	 * With no network only a warning is shown. When the artifact has no URL for the current
	 * connection, stream URLs are fetched on a new thread and playback starts on the UI thread
	 * only if this artifact is still the chosen one and the user hasn't cancelled the progress
	 * dialog. A second tap on a video that is still loading returns without starting another
	 * fetch.
	 */
	private void playVideoStream(NewsArtifact artfct){
		String conn=BloombergHelper.getConnectionType(context);

		if("NONE".equals(conn)){
			showWarning(context.getResources().getString(R.string.no_net_no_video));
			curVideoPlayed = null;
			return;
		} 

		String url=chooseVideoStream(conn, artfct);

		if(url==null || url.length()==0){
			loadCurVideoCancelled = false;

			showLoadingVideoProgressBar();

			synchronized (playVideoLock) {
				if (curVideoPlayed != artfct) {
					curVideoPlayed = artfct;
					isCurVideoLoading = true;
				} else if (isCurVideoLoading) {
					Log.w(logTag, "No need to load vidoe. Others are loading it.");
					return;
				}				
			}

			final NewsArtifact art = artfct;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (art != null)
						ProxyManager.getInstance().setVideoStreamingURLs(art);

					// A different video picked while fetching makes this result obsolete; the
					// loading flag is cleared only for the current one.
					synchronized (playVideoLock) {
						if (curVideoPlayed != art) {
							Log.w(logTag, "Play back vidoe abort. Video changed");
							return;
						}
						isCurVideoLoading = false;

						if (loadCurVideoCancelled) {
							Log.w(logTag, "Play back vidoe cancelled by user");
							return;
						}
					}
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoadingVideoProgressBar();

							if (ifStillWaitToPlayVideo()) {
								playCurVideoStream();
							} else {
								Log.w(logTag, "Play back vidoe cancelled by user");
							}
						}
					});
				}
			}).start();
		} else {
			markCurPlayedVideo(artfct);
			playCurVideoStream();
		}
	}

	/**
	 * Records the artifact as current when its URL is already known, so no fetch is pending.
	 */
	private void markCurPlayedVideo(NewsArtifact artfct){
		synchronized (playVideoLock) {
			curVideoPlayed = artfct;
			isCurVideoLoading = false;
		}
	}

	/**
	 * Plays curVideoPlayed using the URL chosen for the connection at this moment; with no URL a
	 * warning is shown and the current video is cleared.
	 */
	private void playCurVideoStream(){
		if (curVideoPlayed == null) {
			Log.e(logTag, "No cur Vidoe to play");
			return;
		}

		String conn=BloombergHelper.getConnectionType(context);
		String url=chooseVideoStream(conn,curVideoPlayed);

		if (url != null && url.length() != 0) {
			// category of the article that contains the playing video
			VideoMetrics.reportNewsArticleVideoCategory((catName != null && catName.length() > 0 && catName.indexOf(':') == -1) ? catName: "CompanyNews");
			// source of the article that contains the playing video
			VideoMetrics.reportNewsArticleVideoSource((catName != null && catName.length() > 0 && catName.indexOf(':') == -1) ? "News": "CompanyNews");
			
			AdConfig adConfig = AdMarvelHelper.getNewsPrerollAdConfig(this.catUri);			

			NewsArtifactPhotoAsset video = curVideoPlayed.getMajorVideoAsset();

			// The video title is the artifact's own when it has one, or when no story is loaded;
			// otherwise the story headline is used.
			MediaItemWrapper wrapper = MediaItemWrapper.newVodInstance(
					url, // URL to video
					video.getOoyala_id(), // Ooyala ID
					video.getLength(), // Video length
					!BloombergHelper.isNullOrEmpty(curVideoPlayed.getTitle()) || item == null ? curVideoPlayed.getTitle() : item.title, // The title of the VOD
							0L); // Bookmark position

			// Put the wrapper as a key
			ConsumerTabletApplication.getInstance().setData("MediaItemWrapperKey", wrapper);

			PlayerActivity.playStream(
					context, 
					url, 
					curVideoPlayed.getTitle(), // Video title
					adConfig == null ? null : adConfig.getSiteId(), // AdMarvel site ID
					"NewsArticle",
					"newsArticles_androidTablet",
					catName,
							"MediaItemWrapperKey"); // unique key to identify and retrieve this video entry	
		} else {
			curVideoPlayed = null;
			showWarning("NULL stream URL");
			curVideoPlayed = null;
		}
	}

	/**
	 * On WIFI the WiFi URL is used when it is set, otherwise the 3G URL; every other connection
	 * type uses the 3G URL.
	 */
	private String chooseVideoStream(String connType,NewsArtifact artfct){
		NewsArtifactPhotoAsset videoAsset = artfct.getMajorVideoAsset();

		if("WIFI".equals(connType)){
			if (videoAsset.getUrlWifi() != null && videoAsset.getUrlWifi().length() > 0) {
				return videoAsset.getUrlWifi();
			}
			// fall back to 3G if no Wifi URL is available
			return videoAsset.getUrl3G();
		}

		return videoAsset.getUrl3G();
	}

	/**
	 * One dialog is reused across calls; cancelling it marks the pending load as cancelled and
	 * drops it, so the next call builds a new one.
	 */
	private void showLoadingVideoProgressBar(){
		if (progDlag == null) {
			progDlag=new ProgressDialog(context);
			progDlag.setCancelable(true);
			progDlag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					loadCurVideoCancelled = true;
					progDlag = null;
				}
			});
		}
		progDlag.setMessage(context.getResources().getString(R.string.load_video_dot));
		progDlag.show();
	}

	private void hideLoadingVideoProgressBar(){
		if(progDlag!=null && progDlag.isShowing()){
			progDlag.hide();
		}
	}

	private boolean ifStillWaitToPlayVideo(){
		return (curVideoPlayed != null && !loadCurVideoCancelled);
	}

	private void showWarning(String msg){
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(context);
		b.setMessage(msg);
		b.create().show();
	}

	/**
	 * Returns a new NewsItem built from the current story under dataLock, or null while none is
	 * loaded.
	 */
	public NewsItem getItem(){
		synchronized(dataLock){
			return(this.item==null?null:new NewsItem(this.item));
		}
	}

	@Override
	public void shutDown(){
		Log.w(logTag,"Shutting down...");
		if(webView != null){
			webView.destroy();
		}
		super.shutDown();
		Log.w(logTag,"Shut down.");
	}

	@Override
	public boolean canHostAd() {
		return true;
	}

	/**
	 * An ad that already has a parent is left where it is; the device-specific layout puts it
	 * first in the panel, others second.
	 */
	@Override
	public void hostAd(final AdMarvelView ad) {
		if(ad.getParent() != null){
			Log.e(logTag,"ad.getparent() is NOT null. Do nothing");
		} else {
			// setup ad and put it where it should be
			ad.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ad.getMeasuredWidth(),
					ad.getMeasuredHeight()
					);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			if(BloombergHelper.getInstance().isSamsung10()) {
				panel.addView(ad, 0, layoutParams);
			} else {
				panel.addView(ad, 1, layoutParams);
			}
		}
	}
	/**
	 * Removes the main activity's ad view from the panel and returns it, holding the ad lock for
	 * the whole step; logs an error when it isn't leased out.
	 */
	public void returnAdMarvelVw(){
		Main main=BloombergHelper.getInstance().getMainActivity();
		if(main!=null){
			main.acquireAdLock();
			if(main.isAdViewLeasedOut()){
				AdMarvelView adVw=main.getAdView();
				panel.removeView(adVw);
				main.returnAdMarvelView(adVw);
				Log.i(logTag,"Rtn AdVw back to Main");
			}else{
				Log.e(logTag,"Rtn ads vw to Main failed. It is NOT leased out");
			}
			main.releaseAdLock();
		}
	}
	/**
	 * Measures the leased ad at exactly the news detail ad width and the standard ad height for
	 * that width.
	 */
	public void measureMainAd(int widthMeasureSpec, int heightMeasureSpec){
		Main main=BloombergHelper.getInstance().getMainActivity();
		if(main!=null){
			main.acquireAdLock();
			if(main.isAdViewLeasedOut() == false ){
				Log.e(logTag,"measureMainAd() error. MainAd is not leased out");
				main.releaseAdLock();
				return;
			}

			AdMarvelView mainAd = main.getAdView();
			if (mainAd != null) {
				int wAd = NewsDetailLayout.getAdsWidth();
				int hAd = AdsLayout.getStandardAdheight(wAd);

				mainAd.measure(
						View.MeasureSpec.makeMeasureSpec(wAd, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(hAd, View.MeasureSpec.EXACTLY)
						);
			}
			main.releaseAdLock();
		}
	}
	public void layoutMainAd(int l, int t, int r, int b){
		Main main=BloombergHelper.getInstance().getMainActivity();
		if(main!=null){
			main.acquireAdLock();

			AdMarvelView mainAd = main.getAdView();

			if (mainAd != null) {
				int w = mainAd.getMeasuredWidth();
				int h = mainAd.getMeasuredHeight();

				// When the ad reports 0x0 but has children, the first child's laid-out size is
				// tried, then its measured size.
				if(w == 0 && h == 0 && mainAd.getChildCount() > 0){
					// try 2nd check
					View child = mainAd.getChildAt(0);
					if(child != null){
						h = child.getHeight();
						w = child.getWidth();

						if(h == 0 && w == 0){
							// let's try another
							h = child.getMeasuredHeight();
							w = child.getMeasuredWidth();
						}
					}
				}

				// Centers the ad, 5 px left of center, with its bottom at contentHeight; e.g. r-l
				// = 800 and w = 728 give a left edge of 36 - 5 = 31.
				int margin = (((r-l) - w)/2) - 5;
				mainAd.layout(margin, contentHeight - h, margin+w, contentHeight);
				mainAd.setVisibility(View.VISIBLE);				
			}

			main.releaseAdLock();
		}
	}

	/**
	 * On non-big tablets the headline list is shown in portrait and hidden in landscape.
	 */
	@Override
	public void onResize(){
		super.onResize();
		if(BloombergHelper.getInstance().isBigTabletDevice()==false){
			Log.w(logTag,"Show | Hide list of hdl depends on prientation!");
			setHdlListVisibility(BloombergHelper.getInstance().isPortraitMode()?View.VISIBLE:View.GONE);
		}
	}

	/**
	 * Sets every panel child except the first, which holds the headline list rows and its title.
	 */
	private void setHdlListVisibility(int visi){
		int cnt=panel.getChildCount();
		for(int i=1;i<cnt;i++){
			View clm=panel.getChildAt(i);
			clm.setVisibility(visi);
		}
	}

	private void clearHdlList(){
		int cnt=panel.getChildCount();
		for(int i=1;i<cnt;i++){
			// Always removes the child at position 1, since each removal shifts the next one down;
			// the count is read once so cnt-1 views go.
			panel.removeViewAt(1);
		}
	}

	/**
	 * Adds a title with the category name and one row per list item except the current story, all
	 * hidden when not in portrait. The rows are tagged with their items so the click listener
	 * knows which story was picked.
	 */
	private void populateHdlList(){
		Activity act=ContextManager.getInstance().getActivity();
		if(act==null) return;

		boolean hidden=false;
		if(BloombergHelper.getInstance().isPortraitMode()==false){
			hidden=true;
		}

		synchronized(dataLock){
			TextView others=(TextView)act.getLayoutInflater().inflate(R.layout.news_other_articles_pad_7,null);
			if(others!=null){
				String prefix=act.getResources().getString(R.string.other_articles);
				others.setText(prefix+" "+catName);
				if(hidden){
					others.setVisibility(View.GONE);
				}
			}
			panel.addView(others);

			for(int i=0;i<newsList.size();i++){
				if(i==curStoryIdx) continue;

				NewsHeadlineListRowLayout row=(NewsHeadlineListRowLayout)act.getLayoutInflater().inflate(R.layout.news_headline_list_row_pad_7,null);
				row.updateData(newsList.get(i));
				row.setTag(newsList.get(i));
				row.setOnClickListener(hdlClckLstnr);
				if(hidden){
					row.setVisibility(View.GONE);
				}
				panel.addView(row);
			}
		}
	}

	private boolean ifNeedShowHdlList(){
		return(showHdlListAtBottom);
	} 

	/**
	 * Returns whether the content height changed since the last call and clears the flag in the
	 * same locked step, so each change is reported once.
	 */
	public boolean chkAndresetContentHeightChangedFlag(){
		synchronized(chLock){
			boolean changed=contentHeightChanged;
			contentHeightChanged=false;
			return(changed);
		}
	}

	private void setFontSizeInWebView(){
		String logPrefix="setFntSz: ";
		if(settings==null){
			Log.w(logTag,logPrefix+"ignored. settings is null");
			return;
		}

		// An out-of-range index falls back to the default and is saved, so the bad value isn't
		// loaded again.
		if(curFontSizeIdx<0 || curFontSizeIdx>=fontSizes.length){
			Log.w(logTag,logPrefix+"bad cur fnt idx "+curFontSizeIdx+". use def "+defFontSizeIdx);
			curFontSizeIdx=defFontSizeIdx;
			saveFontSizeIdx();
		}

		settings.setTextSize(fontSizes[curFontSizeIdx]);
		Log.i(logTag,logPrefix+"chng fnt sz to "+fontSizes[curFontSizeIdx]);
	}


	/**
	 * Steps up one size until LARGEST, saves it and raises the static flag so other panes pick it
	 * up on activation.
	 */
	public void increaseFontSize(){
		if(curFontSizeIdx<fontSizes.length-1){
			curFontSizeIdx++;
			saveFontSizeIdx();

			setFontSizeInWebView();
			fontSizeChanged=true; // remember that we've changed the font size
		}else{
			Log.w(logTag,"incFntSz: ignored. Alrdy at max fnt sz");
		}
	}

	/**
	 * Steps down one size until SMALLEST, saves it and raises the static flag so other panes pick
	 * it up on activation.
	 */
	public void decreaseFontSize(){
		if(curFontSizeIdx>0){
			curFontSizeIdx--;
			saveFontSizeIdx();

			setFontSizeInWebView();
			fontSizeChanged=true; // remember that we've changed the font size
		}else{
			Log.w(logTag,"decFntSz: ignored. Alrdy at min fnt sz");
		}
	}

	/**
	 * A missing, empty, non-numeric or out-of-range saved value leaves the current index
	 * unchanged.
	 */
	private void loadSavedFontSizeIdx(){
		String savedFntSzIdx=BloombergHelper.getInstance().getSettings(fontSizeIdxKey);
		if(savedFntSzIdx==null || savedFntSzIdx.length()==0){
			return;
		}

		try{
			int fntSzIdx=Integer.parseInt(savedFntSzIdx);
			if(fntSzIdx<0 || fntSzIdx>=fontSizes.length){
				return;
			}

			curFontSizeIdx=fntSzIdx;
			Log.i(logTag,"ldSvdFntSzIdx: got "+savedFntSzIdx);
		}catch(NumberFormatException nfe){
			Log.e(logTag,"ldSvdFntSzIdx: excp "+nfe.toString());
			return;
		}
	}

	private void saveFontSizeIdx(){
		BloombergHelper.getInstance().saveSettings(fontSizeIdxKey,Integer.toString(curFontSizeIdx));
	}

	private class ScaleListener extends  ScaleGestureDetector.SimpleOnScaleGestureListener{
		private static final float dnThrshld=0.96f; // 4% down
		private static final float unchangedFactor=1.0f;
		private static final float upThrshld=1.15f; // 15% up

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			boolean handled=false;

			final float scaleFactor=detector.getScaleFactor();
			if(scaleFactor>=unchangedFactor){
				// zoom in
				if(scaleFactor>=upThrshld){
					increaseFontSize();
					handled=true;
				}
			}else{
				// zoom out
				if(scaleFactor<=dnThrshld){
					decreaseFontSize();
					handled=true;
				}
			}

			return(handled);
		}    
	}

	public class MyJavaScriptInterface{
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void showHTML(String html){
			new android.app.AlertDialog.Builder(context)
			.setTitle("HTML")
			.setMessage(html)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(false)
			.create().show();
		}

		/**
		 * Called from the page's play-button link with the artifact index written into the page,
		 * which is valid only against the story's VIDEO list. The story is read under dataLock,
		 * the index and artifact type are checked, and playback is posted to the UI thread, since
		 * bridge calls don't arrive on it.
		 */
		@JavascriptInterface
		public void playVideo(int index){
			String logPrefix="PlyVdo: ";
			String conn=BloombergHelper.getConnectionType(context);

			// if there is no network connection, alert the user and don't try to play the video
			if("NONE".equals(conn))
			{
				context.runOnUiThread(new Runnable(){
					public void run(){
						android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(context);
						b.setMessage(context.getResources().getString(R.string.no_net_no_video));
						b.create().show();
					}
				});
				return;
			}		

			NewsItem cur;
			synchronized(dataLock){
				cur=item;
			}
			if(cur==null){
				Log.e(logTag,logPrefix+"ignored. Item is null");
				return;
			}

			List<NewsArtifact> videos = cur.getArtifacts(NewsArtifact.ArtifactType.VIDEO);
			if(videos== null){
				Log.e(logTag,logPrefix+"ignored. Video lst is null");
				return;
			}

			if(index < 0 ||index >= videos.size()){
				Log.e(logTag,logPrefix+"ignored. Bad idx: "+index+". List is "+videos.size());
				return;
			}

			final NewsArtifact video = videos.get(index);
			if(video==null){
				Log.e(logTag,logPrefix+"ignored. Null video in list at idx "+index);
				return;
			} 

			if(NewsArtifact.ArtifactType.VIDEO.name().equalsIgnoreCase(video.getType()) == false){
				Log.e(logTag,logPrefix+"ignored. Artifact at idx "+index+" is NOT VIDEO");
				return;
			}

			context.runOnUiThread(new Runnable(){
				public void run(){
					playVideoStream(video);
				}
			});
		}
	}

	/**
	 * Returning false lets the touched view still scroll and click normally.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// feed the pinch detector but let the views handle the event too
		mScaleDetector.onTouchEvent(event);

		return(false);    
	}

	/**
	 * Scrolls both the web view and, when the container is a ScrollView, the container back to the
	 * top.
	 */
	private void resetScrollPosition(){
		if(webView!=null){
			webView.scrollTo(0,0);
		}

		if(container instanceof ScrollView){
			((ScrollView)container).scrollTo(0,0);
		}
	}	
}
