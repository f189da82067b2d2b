package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;
import com.torlelor.android.tablet.views.news.NewsDetailsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Pane listing related-news headlines for the current security. A reload happens only when the
 * security changed after the last load.
 */
public class NewsPane extends BloombergView implements PaneInterface{
	private static final String me = "MyStkNewsPane";

	private PaneListener listener = null;
	private ArrayList<NewsListItem> data = null;
	private long dataTS = 0;
	private String curSec;
	private NewsDetailsView newsDetailsView;
	private ViewGroup newsList = null;
	private Hashtable<String, View> mapNewsId2Row = null;
	private int clrNewsRead = 0;
	/**
	 * Set when the security changes and compared with dataTS in showData. Both are 0 after
	 * clearData.
	 */
	private long secTS = 0;

	public NewsPane(Activity context, ViewFlipper viewFlipper) {
		super(context, viewFlipper);
		this.context = context;
		newsDetailsView = new NewsDetailsView(context, viewFlipper);

		container = (ViewGroup)context.getLayoutInflater().inflate(R.layout.my_stocks_news_pane_pad_10, null);
		container.setBackgroundColor(context.getResources().getColor(R.color.black));
		container.setTag(this);
		newsList = (ViewGroup)container.findViewById(R.id.news_list);

		clrNewsRead = context.getResources().getColor(R.color.gray);
		mapNewsId2Row = new Hashtable<String, View>();
	}

	@Override
	protected void showData(){
		// Reload only if the security changed after the last load. For example, secTS=1000 and
		// dataTS=900 reloads; once loaded, dataTS exceeds secTS and repeat calls skip.
		if(secTS > dataTS){
			if((curSec != null) && (curSec.length() > 0)){
				Log.i(me, "showData(). Schedule data reload."); 
				// The fetch runs on a new thread; view changes are posted back with runOnUiThread
				// in loadData.
				new Thread(new Runnable(){public void run(){loadData();}}).start();
			}
			else{
				Log.w(me, "showData() ignored. curSec is null or empty");
			}
		}
		else{
			Log.i(me, "showData(). Data is still up-to-date.");
		}
	}

	private void loadData(){
		Log.i(me, "ldData: thread up");
		// curSec is checked again because clearData may have reset it before this thread started.
		final String sec = curSec;
		final long reqTS = secTS;
		if((sec != null) && (sec.length() != 0)){
			notifyDownloadDataStart();
			final ArrayList<NewsListItem> result = BloombergManager.getInstance().getRelatedNewsList(sec);
			notifyDownloadDataEnd();

			context.runOnUiThread(new Runnable(){
				public void run(){
					// A result for a security that has since changed or been cleared is dropped.
					if(reqTS != secTS) return;
					data = result;
					// Stamped even when the result is null, so a null result is not fetched again until
					// the security changes.
					dataTS = Calendar.getInstance().getTimeInMillis();
					// clearDisplay also empties mapNewsId2Row, so ids from the previous list no
					// longer match any row.
					clearDisplay();
					if(data == null){
						Log.w(me, "ldData: Clear view as data=null");
					}
					else{
						int numNewsHdls = data.size();
						if(numNewsHdls == 0){
							//Use a simple view containing information of no news.
							View row = context.getLayoutInflater().inflate(R.layout.text_row_pad_10, null);

							TextView tv = (TextView)row.findViewById(R.id.text);
							tv.setText(context.getResources().getString(R.string.no_news));

							newsList.addView(row);
						}
						else{

							// The big-tablet row shows a timestamp and a summary; the other layout
							// shows date and time views.
							boolean isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
							int resID;

							//Populate news item list
							if(isBigTab){
								resID = R.layout.my_stocks_news_row_pad_10;
							}
							else{
								resID = R.layout.news_headline_list_row_pad_7;
							}

							for(int i=0; i<numNewsHdls; i++){
								NewsListItem newsItem = data.get(i);
								// Null entries get no row but stay in data, so indexes passed to
								// the details view still count them.
								if(newsItem == null) continue;

								View row = (View)context.getLayoutInflater().inflate(resID, null);

								String pubDate = String.valueOf(newsItem.pubDate);
								if(isBigTab){
									//Timestamp View
									TextView tv = (TextView)row.findViewById(R.id.timestamp);
									// Lookups are null-checked so one loop serves both row
									// layouts.
									if(tv != null) tv.setText(pubDate);

									//Story summary
									tv = (TextView)row.findViewById(R.id.news_summary);
									if(tv != null){
										//Show the summary on one line, without newline chars.
										String s = newsItem.description.trim();	//Remove heading/trailing blanks
										// Keeps the summary on one line; only "\n" is replaced.
										s = s.replaceAll("\n", " ");
										tv.setText(s);
										BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(tv, newsItem.read);
									}
								}
								else{
									//Date View
									TextView tv = (TextView)row.findViewById(R.id.date);
									if(tv != null) tv.setText(pubDate);
									//Time View
									tv = (TextView)row.findViewById(R.id.time);
									if(tv != null){
										tv.setText(pubDate);
										BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(tv, newsItem.read);
									}
								}

								//Headline View
								TextView tv = (TextView)row.findViewById(isBigTab ? R.id.news_hdl : R.id.headline);
								if(tv != null){
									tv.setText(newsItem.title);
									BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(tv, newsItem.read);
								}

								//Video Indicator
								View v = row.findViewById(R.id.video_icon);
								if(v != null){
									//Show video indicator if newsItem.videoEnabled is true
									v.setVisibility(newsItem.videoEnabled ? View.VISIBLE : View.GONE);
								}

								//Handle news item click event
								row.setOnClickListener(new View.OnClickListener(){
									@Override public void onClick(View arg0) {
										onNewsItemCicked(arg0.getTag());
									}});
								// The click listener reads this tag when clicked, so it always
								// sees the item set here.
								row.setTag(newsItem);

								//Add view to display
								newsList.addView(row);

								if(newsItem.sid == null){
									Log.w(me, "Can not put newsItem with null guid into map. " + newsItem.toString());
								}
								else{
									// If two items share a sid, the later row replaces the earlier
									// one in the map and only it gets recolored in onNewsBeRead.
									mapNewsId2Row.put(newsItem.sid, row);	//Save mapping from NewsId contained in a newsItem
								}																//  to the UI view that contains the news item.
							}//for
						}//else
					}//else
				}//run()
			});//context.runOnUiThread()
		}//if
		else{
			//No security is selected or curSec is reset. Exit.
			Log.w(me, "ldData: thrd exit. curSec is null or empty");
		}
	}//loadData()

	@Override
	protected void clearData(){
		Log.i(me, "clrData() called");
		data = null;
		dataTS = 0;

		// With curSec null, showData only logs until setSecurity is called again.
		curSec = null;
		secTS = 0;

		clearDisplay();
		Log.i(me, "clrData() done");
	}

	private void clearDisplay(){
		newsList.removeAllViews();
		mapNewsId2Row.clear();
	}

	/**
	 * Marks the item read and grays its headline and summary. Ids not in the current list are
	 * ignored. Big-tablet rows use news_hdl and news_summary, other rows headline and time; if
	 * neither exists, it returns after setting the flag.
	 */
	public void onNewsBeRead(final String newsId){
		final String me2 = "onNewsBeRead ";
		if((newsId == null) || (newsId.length() == 0)){
			Log.e(me, me2 + "Ignored. newsId=null");
			return;
		}

		View row = mapNewsId2Row.get(newsId);
		if(row == null){
			Log.i(me, me2 + "News item " + newsId + " not found. Ignore.");
			return;
		}

		//Mark newsItem as read.
		if(row.getTag() instanceof NewsListItem){
			NewsListItem newsItem = (NewsListItem)row.getTag();
			if(!newsItem.read){
				newsItem.read = true;
				Log.i(me, me2 + "NewsItem " + newsId + " read flag changed to TRUE");
			}
		}

		//Change color for headline/summary TextView to "Read"
		boolean isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
		final TextView hdl = (TextView)row.findViewById(isBigTab ? R.id.news_hdl : R.id.headline);
		final TextView summary = (TextView)row.findViewById(isBigTab ? R.id.news_summary : R.id.time);
		if((hdl == null) && (summary == null)) return;

		// The text color changes run on the UI thread.
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(hdl != null) hdl.setTextColor(clrNewsRead);
				if(summary != null) summary.setTextColor(clrNewsRead);
			}}
		);

		Log.i(me, me2 + "News item " + newsId + " color adjusted.");
	}

	@Override
	public void setSecurity(String sec, String name) {		//name is not used
		final String me2 = "setSec(" + sec + ") "; 

		// A null security acts as clearData only when one is set; otherwise nothing changes.
		if(sec == null){
			if(curSec != null){
				Log.i(me, me2 + "equals to clrData()");
				clearData();
			}
			else{
				Log.w(me, me2 + "ignored. All null");
			}
			return;
		}

		// The same security keeps secTS, so there is no reload and no metrics report.
		if((curSec != null) && (sec.equals(curSec))){
			Log.i(me, me2 + "ignored. Sec no change");
			return;
		}

		curSec = sec;
		// Nothing loads here; the next updateData sees secTS > dataTS and reloads.
		secTS = Calendar.getInstance().getTimeInMillis();
		
		SecurityDetailMetrics.reportSecurity(SecurityDetailMetrics.METRICS_PARAM_COMPANYNEWSSECURITY, sec);

		Log.i(me, me2); 
	}

	@Override
	public void updateData(){
		showData();
	}

	@Override
	public void clear(){
		clearData();
	}

	@Override
	public void setPaneListener(PaneListener l) {
		listener = l;
	}

	//Receive UI event from hosted view and pass it to NewsDetails View.
	private void onNewsItemCicked(Object tag){
		if(tag == null){
			Log.e(me, "onNewsItmClckd() ignored. Tag is null");
			return;
		}
		if(!(tag instanceof NewsListItem)){
			Log.e(me, "onNewsItmClckd() ignored. Tag is NOT NewsListItem");
			return;
		}

		NewsListItem item = (NewsListItem)tag;
		SecurityDetailMetrics.reportNewsRead(item.title);

		// This is -1 if the item is not in the current data list.
		int idx = data.indexOf(item);
		newsDetailsView.setNewsList(null, curSec, data, idx);
		this.show(newsDetailsView.getView());
	}
	
	//Implementaton of BloombergView interfaces - begins

	@Override
	public void onResize(){
		super.onResize();
		Log.i(me, "onresize()");
		SecurityDetailMetrics.reportOrientation(SecurityDetailMetrics.METRICS_PARAM_COMPANYNEWSVIEW);
	}

	@Override
	public void onActivated(int fromWhere) {
		super.onActivated(fromWhere);
		Log.i(me, "onActivated(" + fromWhere + ")");
		SecurityDetailMetrics.reportOrientation(SecurityDetailMetrics.METRICS_PARAM_COMPANYNEWSVIEW);
	}
	
	//Implementaton of BloombergView interfaces - ends

	//Notifications to PaneListener - begins
	private void notifyDownloadDataStart(){
		if(listener != null){
			// Called from the loader thread with a null tag.
			listener.onPaneStartLoadingData(null);
		}
	}

	private void notifyDownloadDataEnd(){
		if(listener != null){
			listener.onPaneLoadDataEnd(null);
		}
	}
	//Notifications to PaneListener - ends
}
