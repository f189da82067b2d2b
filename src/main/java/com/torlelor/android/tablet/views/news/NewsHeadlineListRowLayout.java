/*
 * Row view for the headline list that shows either a plain text label or one news item. updateData
 * picks the mode from the type of the object it receives. Child views are looked up by id on first
 * use and cached, and each is null-checked, so a row layout missing some of these ids still works.
 * After the normal layout pass, onLayout centres the video icon vertically on the time text, or
 * gives it empty bounds when it is hidden.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.CustomRelativeLayout;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class NewsHeadlineListRowLayout extends CustomRelativeLayout
{
	private TextView headline;
	private TextView date;
	private TextView time;
	private TextView label;
	private View camera;
	
	public TextView getHeadline()
	{
		return headline;
	}
	
	public NewsHeadlineListRowLayout(Context context)
	{
		super(context);
	}

	public NewsHeadlineListRowLayout(Context context, AttributeSet atts)
	{
		super(context, atts);
	}

	public void updateData(Object obj)
	{
		if(headline == null)
			headline = (TextView)findViewById(R.id.headline); 
		if(date == null)
			date = (TextView)findViewById(R.id.date);
		if(time == null)
			time = (TextView)findViewById(R.id.time);
		if(camera == null)
			camera = (View)findViewById(R.id.video_icon);
		if(label == null)
			label = (TextView)findViewById(R.id.label);

		// A String row shows only the label and hides the headline, date, time and icon; objects
		// of other types leave the row unchanged.
		if(obj instanceof String)
		{
			if(label != null)
			{
				label.setText((String)obj);
				label.setVisibility(View.VISIBLE);
			}
			if(headline != null)
				headline.setVisibility(View.GONE);
			if(date != null)
				date.setVisibility(View.GONE);
			if(time != null)
				time.setVisibility(View.GONE);
			if(camera != null)
				camera.setVisibility(View.GONE);
		}
		else if(obj instanceof NewsListItem)
		{
			NewsListItem item = (NewsListItem)obj;

			if(headline != null)
			{
				headline.setText(item.title);
				headline.setVisibility(View.VISIBLE);
				// The headline and time text are coloured by the item's read flag.
				BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(headline, item.read);
			}
			if(label != null)
				label.setVisibility(View.GONE);
			if(date != null)
			{
				// Both the date and the time text are built from the same pubDate: one as a date
				// string, the other as an "ago" string.
				date.setText(BloombergHelper.getInstance().newsDateString(item.pubDate));
				date.setVisibility(View.VISIBLE);
			}
			if(time != null)
			{
				time.setText(BloombergHelper.getInstance().newsAgoString(item.pubDate));
				time.setVisibility(View.VISIBLE);
				BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(time, item.read);
			}
			if(camera != null)
				camera.setVisibility(item.videoEnabled ? View.VISIBLE : View.GONE);
		}
	}
	
	public void onLayoutReused()
	{
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// Layout can run before updateData has cached these views, so they are looked up again
		// here.
		if(time == null)
			time = (TextView)findViewById(R.id.time);
		if(camera == null)
			camera = (View)findViewById(R.id.video_icon);
		
		if(camera != null && time != null)
		{
			if(camera.getVisibility() == View.VISIBLE)
			{		
				// Center the video icon vertically against the time text
				int hTime = time.getHeight();
				int topTime = time.getTop();
				int wCam = camera.getMeasuredWidth();
				int hCam = camera.getMeasuredHeight();
				int leftCam = camera.getLeft();
				
				// For example, time text at top 100 with height 40 and an icon of height 24 gives
				// an icon top of 100 + (40 - 24)/2 = 108.
				int topCam = topTime + (hTime - hCam)/2;
				
				// The left edge set by the normal layout is kept; only the vertical position
				// changes.
				camera.layout(leftCam, topCam, leftCam + wCam, topCam + hCam);
			}
			else
			{
				camera.layout(0, 0, 0, 0);
			}
		}
	}

}
