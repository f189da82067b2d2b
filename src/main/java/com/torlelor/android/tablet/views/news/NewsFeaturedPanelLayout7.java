/*
 * Lays out a news panel with an optional image on the left and a column of headline, summary and a
 * date row to its right. It also works out the panel's own size, instead of leaving that to the
 * rules of the base RelativeLayout. onMeasure takes the panel width from the screen (width in
 * portrait, height otherwise) and measures every child. onLayout then places each child at its
 * measured size, so it depends on the measure pass having run first. updateData fills the text
 * views from a news item and requests a new layout so the panel's height is worked out again.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class NewsFeaturedPanelLayout7 extends RelativeLayout {
	private static final String me = "FtrdNewsPnlLt7";

	private static final int gapImgAndText = 9;
	private static final int paddingTop = 9;
	private static final int paddingLeft = 9;
	private static final int paddingRight = 9;
	private static final int paddingBottom = 9;
	public static final int widthImage = 145;
	public static final int MAX_SUM_STRING_LENGTH = 200;
	private static final int gapDateAndAgo = 5;
	
	private TextView hdl = null;
	private TextView summary = null;
	private TextView date = null;
	private TextView ago = null;
	private ImageView img = null;

	public NewsFeaturedPanelLayout7(Context context) {
		super(context);
	}
	public NewsFeaturedPanelLayout7(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NewsFeaturedPanelLayout7(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		initComponents();
		final int widthPanel;
		if (BloombergHelper.getInstance().isPortraitMode())
			widthPanel = BloombergHelper.getInstance().getWidthPixels();
		else
			widthPanel = BloombergHelper.getInstance().getHeightPixels();
			// Removes a border on each side, since the shift doubles the border width; for example
			// an 800-pixel screen with a 10-pixel border gives 780, and the text gets 780 - 9 - 9
			// = 762 before the image is taken off.
			int widthShell = widthPanel - (BloombergHelper.getBorderWidth()<<1);
			int availableWidthOfTextView = widthShell - paddingLeft - paddingRight;
			int heightImg = 0;
			
			if (img != null && img.getVisibility() == View.VISIBLE) {
				final int wSpec, hSpec;
				Drawable drw = img.getDrawable();
				if (drw == null) {
					// Without a drawable the image still gets an exact 1x1 measure, so its
					// measured size is defined and the panel keeps image padding in its height.
					wSpec = hSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
					Log.i(me, "measured img at 1X1");
				} else {
					int h = drw.getIntrinsicHeight();
					// Intrinsic sizes are -1 for drawables with no natural size, so 145 is used
					// instead; if both are missing the image becomes a 145x145 square.
					if (h <= 0)
						h = widthImage;
					int w = drw.getIntrinsicWidth();
					if (w <= 0)
						w = widthImage;
					// Scales the height to the fixed width while keeping the aspect ratio,
					// multiplying first to keep integer precision: a 300x200 drawable gives
					// 200*145/300 = 96. The divisor is always positive because of the fallback
					// above.
					int H =  h * widthImage / w;
					wSpec = MeasureSpec.makeMeasureSpec(widthImage, MeasureSpec.EXACTLY);
					hSpec = MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY);
					Log.i(me, "measured img at "+widthImage+"X"+H);
				}
				img.measure(wSpec, hSpec);
				heightImg = img.getMeasuredHeight();
				heightImg += paddingTop + paddingBottom;
				// With a 145-pixel image the text width drops by 145 + 9, for example from 762 to
				// 608.
				availableWidthOfTextView -= img.getMeasuredWidth() + gapImgAndText;
			}
			
			final int wSpec, hSpec;
			wSpec = MeasureSpec.makeMeasureSpec(availableWidthOfTextView, MeasureSpec.EXACTLY);
			// An unspecified height lets text views wrap to as many lines as their content needs
			// at the fixed width.
			hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightTxt = 0;
			if (hdl != null && hdl.getText().length() > 0) {
				hdl.measure(wSpec, hSpec);
				heightTxt += hdl.getMeasuredHeight();
			}
			if (summary != null && summary.getText().length() > 0) {
				summary.measure(wSpec, hSpec);
				// When there is no headline, the summary is pushed down by the top padding
				// instead.
				if (heightTxt == 0)
					heightTxt += paddingTop;
				heightTxt += summary.getMeasuredHeight();
			}
			
			int heightDateAgo = 0;
			// The date and relative-time labels take their natural width because they share one
			// row.
			final int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			if (date != null && date.getText().length() > 0) {
				date.measure(w, hSpec);
				heightDateAgo += date.getMeasuredHeight();
			}
			if (ago != null && ago.getText().length() > 0) {
				ago.measure(w, hSpec);
				// The row height comes from the date label, and from the relative-time label only
				// when the date is empty.
				if (heightDateAgo == 0)
					heightDateAgo = ago.getMeasuredHeight();
			}
			if (heightDateAgo > 0) {
				// With no headline or summary the row is offset by two paddings (9 + 9 + row);
				// otherwise by one, for example 100 + 9 + row.
				if (heightTxt == 0)
					heightTxt = paddingTop;
				heightTxt += paddingTop + heightDateAgo;
			}
			
			int h;
			// The panel is as tall as the taller of the text column and the padded image, for
			// example max(140, 96 + 18) = 140.
			if (heightTxt > heightImg)
				h = heightTxt;
			else
				h = heightImg;
			Log.i(me, "measured panel as "+availableWidthOfTextView+"X"+h);
			
			// The width comes from the screen, not from widthMeasureSpec, so the parent's width
			// constraint is not applied here.
			setMeasuredDimension(widthShell, h);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
		// The base layout runs first, then every position it set is overwritten below.
		super.onLayout(changed, l, t, r, b);
		
		initComponents();
		
		int x = paddingLeft;
		int y = paddingTop;
		
		if (img != null && img.getVisibility() == View.VISIBLE) {
			int w = img.getMeasuredWidth();
			int h = img.getMeasuredHeight();
			img.layout(x, y, x + w, y + h);
			Log.i(me, "Layout img as "+w+"X"+h+" @ ("+x+", "+y+")");
			// The text column starts after the image and gap, at 9 + 145 + 9 = 163.
			x += w + gapImgAndText;
		}
		
		if (hdl != null) {
			// The headline is placed at the top edge, and the summary and the date row are stacked
			// below it.
			y = 0;
			int w = hdl.getMeasuredWidth();
			int h = hdl.getMeasuredHeight();
			hdl.layout(x, y, x + w, y + h);
			y += h;
		}
		if (summary != null) {
			int w = summary.getMeasuredWidth();
			int h = summary.getMeasuredHeight();
			summary.layout(x, y, x + w, y + h);
			y += h;
		}
		
		if (date != null) {
			int w = date.getMeasuredWidth();
			int h = date.getMeasuredHeight();
			date.layout(x, y, x + w, y + h);
			// The relative-time label follows the date on the same row, 5 pixels to its right.
			x += w + gapDateAndAgo;
		}
		
		if (ago != null) {
			int w = ago.getMeasuredWidth();
			int h = ago.getMeasuredHeight();
			ago.layout(x, y, x + w, y + h);
		}
	}
	
	public void updateData(NewsListItem item) {
		initComponents();
		
		if (hdl != null) {
			hdl.setText(item.title);
			BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(hdl, item.read);
		}
		
		if (summary != null) {
			// The summary is passed through the helper with a 200-character limit before display.
			// The read flag colours the headline, summary and relative-time label, but not the
			// date.
			summary.setText(BloombergHelper.preProcessSummaryText(item.description, MAX_SUM_STRING_LENGTH));
			BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(summary, item.read);
		}
		
		if (date != null) {
			date.setText(BloombergHelper.getInstance().newsDateString(item.pubDate));
		}
		
		if (ago != null) {
			ago.setText(BloombergHelper.getInstance().newsAgoString(item.pubDate));
			BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(ago, item.read);
		}

		// New text can change line counts, so a layout request makes onMeasure work out the panel
		// height again.
		requestLayout();
	}
	
	/**
	 * Each entry point calls this first so the child fields are set before use; the date view is
	 * fetched by id only while its field is still null.
	 */
	private void initComponents() {
		findHeadlineTextViewIfNeeded();
		findSummaryTextViewIfNeeded();
		if (date == null) {
			date = (TextView)findViewById(R.id.date);
		}
		findAgoTextViewIfNeeded();
		findImageViewIfNeeded();
	}
	
	/**
	 * Runs the lookup hook and returns the field, which may still be null.
	 */
	public TextView getHeadlineTextView() {
		findHeadlineTextViewIfNeeded();
		return hdl;
	}
	private void findHeadlineTextViewIfNeeded() {
	}
	
	public TextView getSummaryTextView() {
		findSummaryTextViewIfNeeded();
		return summary;
	}
	private void findSummaryTextViewIfNeeded() {
	}
	
	public TextView getAgoTextView() {
		findAgoTextViewIfNeeded();
		return ago;
	}
	private void findAgoTextViewIfNeeded() {
	}
	
	public ImageView getImageView() {
		findImageViewIfNeeded();
		return img;
	}
	private void findImageViewIfNeeded() {
	}
}
