/*
 * Positions a headline list, a divider and a story pane, plus a title and an other-article view on
 * big tablets, for portrait and landscape on big and small tablets. Pane and list widths are
 * computed once from screen pixels into static fields. Every instance shares these fields, and so
 * do the static getters for story pane width, offset, margin and ad width. onMeasure sizes the
 * children from these widths and caches the last spec until requestLayout clears it. onLayout
 * places the children at positions that match those sizes, finding them lazily by id.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.torlelor.android.tablet.AdsLayout;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class NewsDetailLayout extends RelativeLayout {

	private static final String me = "NewsDtlLayout";
	private int prevMeasureSpecW = -1, prevMeasureSpecH = -1, prevMeasuredW = -1, prevMeasuredH = -1;	// remember params from last measure in case Android calls measure() again with identical params.
	private View list = null;
	private View divider = null;
	private View storyPane = null;
	/**
	 * The story pane's tag, kept only when it is a NewsStoryPane.
	 */
	private NewsStoryPane paneClass = null;
	private View title = null;
	private View otherArticle = null;
	/**
	 * Height in pixels of the title band above the story pane on big tablets in portrait; a
	 * one-pixel divider sits just below it.
	 */
	private static final int heightTitle = 45;
	private static final int UNKNOWN = -1;
	/**
	 * These statics use P for the portrait value and L for the landscape value, as the getters
	 * choose them. Each starts as UNKNOWN and is set once by calculatePaneWidthIfNeeded, then
	 * never recomputed.
	 */
	private static int widthPaneP = UNKNOWN;	// the story pane width on the screen
	private static int widthListP = UNKNOWN;
	private static int widthPaneL = UNKNOWN;
	private static int widthListL = UNKNOWN;
	private static int offsetPaneL = UNKNOWN;
	private static int offsetPaneP = UNKNOWN;
	private static int adWidthP = UNKNOWN;
	private static int adWidthL = UNKNOWN;
	private static final int thickDividerWidth = 8;
	private static final int marginBuiltInStorypane = 9;	// gap built into the story pane at the left and the right
	private static final int marginPane7P = 9;	// margin around the story pane
	private static final int marginPane7L = 9;
	private static final int marginPane10L = 20;
	private static final int marginPane10P = 9;
	private static final int spacingPane10L = 20;	// gap between the list of headlines and the story pane
	private static final int spacingPane10P = 26;	// gap between the list of headlines and the story pane
	private static final int marginTopOtherArticle = 20;
	private static final int spacingPane7L = 25;
	private static final int paddingBottomOtherArticle = 12;


	public NewsDetailLayout(Context context) {
		super(context);
	}
	public NewsDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NewsDetailLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.i(me, "onMeasure(w=" + widthMeasureSpec + ", h=" + heightMeasureSpec);

		// Skip re-measuring when called again with the same spec and no layout was requested since.
		if (prevMeasureSpecW == widthMeasureSpec  &&  prevMeasureSpecH == heightMeasureSpec) {
			// Reuses the size stored by the last full measure; the children keep their previous
			// measurements.
			this.setMeasuredDimension(prevMeasuredW, prevMeasuredH);
			Log.i(me, "onMeasure ignored with same spec");
			return;
		}
		
		prevMeasureSpecW = widthMeasureSpec;
		prevMeasureSpecH = heightMeasureSpec;
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

		this.prevMeasuredW = parentWidth;
		this.prevMeasuredH = parentHeight;
		this.setMeasuredDimension(parentWidth, parentHeight);
		calculatePaneWidthIfNeeded();
		this.findChildrenIfNeeded();
		
		// On big tablets in portrait, the story pane sits below the title band, and the list
		// column sits to its right with the other-article view above the list.
		if (BloombergHelper.getInstance().isPortraitMode()) {
			if (BloombergHelper.getInstance().isBigTabletDevice()) {
				// portrait on a big tablet
				if (storyPane != null) {
					// The width adds both margins to widthPaneP, and the height leaves out the
					// 45-pixel title band and the one-pixel divider below it.
					storyPane.measure(MeasureSpec.makeMeasureSpec(widthPaneP+marginPane10P*2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight - heightTitle - 1, MeasureSpec.EXACTLY));
				}
				// Measured before the list, whose height leaves room for it.
				if (otherArticle != null)
					otherArticle.measure(MeasureSpec.makeMeasureSpec(widthListP, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, 0));
				if (list != null) {
					// For example, 45 + 21 = 66, and with a 100-pixel other-article view, 66 + 100
					// + 12 = 178, so the list gets parentHeight - 178.
					int tallerThanStoryPaneInAboutHalfTheTime = heightTitle + 21;	// space above the list
					if (otherArticle != null)
						tallerThanStoryPaneInAboutHalfTheTime += otherArticle.getMeasuredHeight() + paddingBottomOtherArticle;
					list.measure(MeasureSpec.makeMeasureSpec(widthListP, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight - tallerThanStoryPaneInAboutHalfTheTime, MeasureSpec.EXACTLY));
				}
				// Measured unspecified in both directions so it takes its natural size; onLayout
				// centers it vertically within the title band.
				if(title != null)
					title.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
			}
			else {
				// portrait on a small tablet
				if (storyPane != null) {
					// Only the story pane is measured on a small tablet in portrait; the list,
					// title and other-article view are neither measured nor laid out here.
					int w = widthPaneP + marginPane7P*2;
					int h = parentHeight;
					storyPane.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					Log.i(me, "StoryPane measured as " + w + "X" + h);
				}
			}
		}
		else {
			// landscape
			if (list != null) {
				// The divider is never measured in either orientation; onLayout gives it a fixed
				// width and the full height.
				list.measure(MeasureSpec.makeMeasureSpec(widthListL, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
			}
			if (storyPane != null) {
				// The width includes the pane's 9-pixel built-in margin on each side.
				int w = widthPaneL + marginBuiltInStorypane*2;
				int h = parentHeight;
				storyPane.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				Log.i(me, "StoryPane measured as " + w + "X" + h);
			}
		}
	}

	/**
	 * A child that asks for a new layout, such as the title with new text, is measured again even
	 * when the parent's spec is the same.
	 */
	@Override
	public void requestLayout() {
		prevMeasureSpecW = prevMeasureSpecH = -1;
		super.requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(me, "onLayout(l=" + l + ", t=" + t + ", r=" + r + ", b=" + b);
		this.findChildrenIfNeeded();

		
		if (BloombergHelper.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			int x, y;
			if (BloombergHelper.getInstance().isBigTabletDevice()) {
				// portrait on a big tablet: title, divider, story pane and the list beside it
				x = y = 0;
				if (title != null) {
					int w = title.getMeasuredWidth();
					int h = title.getMeasuredHeight();
					// Centers the title in the 45-pixel band, so a 25-pixel-tall title starts at y
					// 10.
					y = (heightTitle - h) / 2;
					x = marginBuiltInStorypane;
					title.layout(x, y, x + w, y + h);
				}
				if (divider != null) {
					// A one-pixel line across the full width, just below the title band.
					divider.layout(0, heightTitle, r - l, heightTitle + 1);
				}
				if (storyPane != null) {
					x = 0;
					y = heightTitle + 1;
					storyPane.layout(x, y, x + storyPane.getMeasuredWidth(), y + storyPane.getMeasuredHeight());
					Log.i(me, "StoryPane layout at ("+x+","+y+") " + storyPane.toString());
				}
				// The right column starts past the pane's left margin, its width and the 26-pixel
				// gap. Its top at y 66 matches the 45 + 21 pixels reserved above the list in
				// onMeasure, so the list ends at this view's bottom edge.
				x = marginBuiltInStorypane + widthPaneP + spacingPane10P;
				y = heightTitle + 1 + marginTopOtherArticle;
				if (otherArticle != null) {
					final int w = otherArticle.getMeasuredWidth();
					final int h = otherArticle.getMeasuredHeight();
					otherArticle.layout(x, y, x + w, y + h);
					y += h + paddingBottomOtherArticle;
				}
				if (list != null) {
					list.layout(x, y, x + list.getMeasuredWidth(), y + list.getMeasuredHeight());
				}
			}
			else if (storyPane != null) {
				// portrait on a small tablet
				x = y = 0;
				storyPane.layout(x, y, x + storyPane.getMeasuredWidth(), y + storyPane.getMeasuredHeight());
				Log.i(me, "StoryPane layout at ("+x+","+y+") size " + storyPane.getMeasuredWidth() + "X" + storyPane.getMeasuredHeight() + storyPane.toString());
			}
		}
		else {
			// landscape
			int x = 0;	// left edge of the next view being positioned 
			int y = 0;
			int w, h;
			if (list != null) {
				w = list.getMeasuredWidth();
				list.layout(x, y, x + w, y + list.getMeasuredHeight());
				x += w;
			}
			if (divider != null) {
				// 8 pixels wide on big tablets and 1 pixel on small ones.
				w = BloombergHelper.getInstance().isBigTabletDevice()? thickDividerWidth : 1;
				divider.layout(x, y, x + w, y + b - t);
				x += w;
			}
			if (storyPane != null) {
				w = BloombergHelper.getInstance().isBigTabletDevice()? spacingPane10L : spacingPane7L;
				// Steps back over the pane's built-in 9-pixel margin so its content starts one
				// full spacing past the divider. With a 400-pixel list on a big tablet, the pane
				// starts at x 419 and its content at 428, which equals offsetPaneL.
				x += w - marginBuiltInStorypane;
				storyPane.layout(x, y, x + storyPane.getMeasuredWidth(), y + storyPane.getMeasuredHeight());
				Log.i(me, "StoryPane layout at ("+x+","+y+") size " + storyPane.getMeasuredWidth() + "X" + storyPane.getMeasuredHeight() + storyPane.toString());
			}
		}
	}

	
	/**
	 * Runs the one-time width calculation first, so this works before any instance has been
	 * measured.
	 */
	public static int getStoryPaneWidth() {
		calculatePaneWidthIfNeeded();
		return BloombergHelper.getInstance().isPortraitMode()? widthPaneP : widthPaneL;
	}

	/**
	 * Picks a constant margin by device size and orientation, so no width calculation is needed.
	 */
	public static int getMargin() {
		int rtnVal = 0;
		if (BloombergHelper.getInstance().isBigTabletDevice()) {
			rtnVal = BloombergHelper.getInstance().isPortraitMode()? marginPane10P : marginPane10L;
		}
		else {
			rtnVal = BloombergHelper.getInstance().isPortraitMode()? marginPane7P : marginPane7L;
		}
		return rtnVal;
	}

	/**
	 * Left edge of the story content: in landscape the list width plus the divider plus the gap,
	 * in portrait just the margin.
	 */
	public static int getStoryPaneOffset() {
		calculatePaneWidthIfNeeded();
		return BloombergHelper.getInstance().isPortraitMode()? offsetPaneP : offsetPaneL;
	}
	

	
	/**
	 * Big tablets split the screen less its border on both sides. In portrait the pane gets about
	 * two thirds: a full width of 800 gives 533 - 9 - 26 = 498, leaving 800 - 498 - 35 = 267 for
	 * the list. In landscape the list gets a third of the full height, and the pane gets the rest
	 * less the divider, margin and gap. Landscape values come from the height pixels and portrait
	 * values from the width pixels, and each is set only while UNKNOWN.
	 */
	private static void calculatePaneWidthIfNeeded() {
		if (BloombergHelper.getInstance().isBigTabletDevice()) {
			int fullWidth = BloombergHelper.getInstance().getWidthPixels() - BloombergHelper.getBorderWidth() * 2;
			int fullHeight = BloombergHelper.getInstance().getHeightPixels() - BloombergHelper.getBorderWidth() * 2;
			if (widthPaneP == UNKNOWN)
				widthPaneP = fullWidth * 2 / 3 - marginPane10P - spacingPane10P;
			if (widthListP == UNKNOWN)
				widthListP = fullWidth - widthPaneP - marginPane10P - spacingPane10P;
			if (widthListL == UNKNOWN)
				widthListL = fullHeight/3;
			if (widthPaneL == UNKNOWN)
				widthPaneL = fullHeight - widthListL - thickDividerWidth - marginPane10L - spacingPane10L;
			if (offsetPaneL == UNKNOWN)
				offsetPaneL = widthListL + thickDividerWidth + marginPane10L;	//widthList + divider.thickness + story.leftPadding 
			if (offsetPaneP == UNKNOWN)
				offsetPaneP = marginPane10P;
		}
		else {
			// Small tablets have no list column in portrait, so the pane takes the full width less
			// the border and its built-in margins.
			if (widthPaneP == UNKNOWN)
				widthPaneP = BloombergHelper.getInstance().getWidthPixels() - BloombergHelper.getBorderWidth() * 2 - marginBuiltInStorypane*2;
			if (widthListP == UNKNOWN)
				widthListP = 0;
			// A third of the raw height pixels, not of the height less the border as on big
			// tablets.
			if (widthListL == UNKNOWN)
				widthListL = BloombergHelper.getInstance().getHeightPixels()/3;
			if (widthPaneL == UNKNOWN)
				widthPaneL = BloombergHelper.getInstance().getHeightPixels() - BloombergHelper.getBorderWidth() * 2 - widthListL - spacingPane7L - marginPane7L;
			if (offsetPaneL == UNKNOWN)
				offsetPaneL = widthListL + 1 + spacingPane7L;	//widthList + divider.thickness + spacing
			if (offsetPaneP == UNKNOWN)
				offsetPaneP = marginPane7P;
	
		}
	}

	
	/**
	 * Standard ad width for the story pane in the current orientation, computed once per orientation.
	 */
	public static int getAdsWidth() {
		if (BloombergHelper.getInstance().isPortraitMode()) {
			if (NewsDetailLayout.adWidthP == UNKNOWN) {
				// The raw pane width is passed to AdsLayout.getStandardAdWidth, and the result is
				// cached in a static for this orientation.
				int rawW = getStoryPaneWidth();
				NewsDetailLayout.adWidthP = AdsLayout.getStandardAdWidth(rawW);
				Log.i(me, "Ads in News Story P screen is raw width " + rawW + ". Std width "+ NewsDetailLayout.adWidthP);
			}
			return NewsDetailLayout.adWidthP;
		}
		else {
			if (NewsDetailLayout.adWidthL == UNKNOWN) {
				int rawW = getStoryPaneWidth();
				NewsDetailLayout.adWidthL = AdsLayout.getStandardAdWidth(rawW);
				Log.i(me, "Ads in News Story L screen is raw width " + rawW + ". Std width "+ NewsDetailLayout.adWidthL);
			}
			return NewsDetailLayout.adWidthL;
		}
	}
	

	/**
	 * Each view is looked up only while its field is null. Title and other-article view are looked
	 * up only on big tablets, so on small tablets they stay null and every branch that uses them
	 * is skipped.
	 */
	private void findChildrenIfNeeded() {
		if (this.list == null) {
			this.list = findViewById(R.id.list);
		}
		if (this.divider == null) {
			this.divider = findViewById(R.id.divider);
		}
		if (this.storyPane == null) {
			this.storyPane = findViewById(R.id.storypane);
			if (this.storyPane != null) {
				final Object obj = this.storyPane.getTag();
				if (obj instanceof NewsStoryPane)
					this.paneClass = (NewsStoryPane) obj;
			}
		}
		
		if (BloombergHelper.getInstance().isBigTabletDevice()) {
			if (this.title == null) {
				this.title = findViewById(R.id.title2);
			}
			if (this.otherArticle == null) {
				this.otherArticle = findViewById(R.id.other_article);
			}
		}
	}


}
