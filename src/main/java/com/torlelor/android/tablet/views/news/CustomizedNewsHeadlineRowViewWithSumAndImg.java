/*
 * A hand-laid-out news row that shows a headline, an optional thumbnail on the right, an optional
 * summary, a date, an "ago" text and a video icon. onMeasure first looks up the child views with
 * initParts, then applies visibility and line limits for the current orientation with
 * adjustLayout, measures every child in measureParts and finally computes the row height. onLayout
 * then places the children using the sizes measured in that pass. The public flags showImg,
 * showSum, featured and hasImg are set by the caller and decide which parts appear and how big the
 * image may be. updateHdlItem fills the children from a news item and expects the child fields to
 * be set already, as initParts does.
 */
package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.CustomRelativeLayout;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CustomizedNewsHeadlineRowViewWithSumAndImg extends CustomRelativeLayout {

    public static final String me = "CustomizedNewsHeadlineRowViewWithSumAndImg";

    /**
     * Longest side, in pixels, that a thumbnail may have: the big size for featured rows and the
     * small one otherwise (see calcMaxImgSize).
     */
    private static final int bigImgSize = 145;
    private static final int smallImgSize = 100;

    /**
     * Story id of the item shown, compared in areWeShowingThisNewsHdl.
     */
    private String sid;

    public TextView txt; // headline
    public ImageView img; // the image on the right
    public View camera;
    public TextView sum; // summary
    public TextView date;
    public TextView ago;

    private int prevMeasureSpecW = -1;
    private int prevMeasureSpecH = -1;
    private int prevMeasuredW = -1;
    private int prevMeasuredH = -1;
    /**
     * Orientation last read from BloombergHelper in onMeasure and passed to adjustLayout.
     */
    protected int curOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Holds the lineMode that adjustLayout last applied; -1 matches no mode, so the first call
     * always sets the line limits.
     */
    private int linesSetFor = -1;

    /**
     * An UNSPECIFIED spec lets a child take its natural height, and for date, ago and camera also
     * its natural width.
     */
    private int freeMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    public boolean hasImg = false; // whether has image
    public boolean showImg = false;
    public boolean showSum = false;
    public boolean featured = false;

    /**
     * The same paddings feed both onMeasure and onLayout, so changing one moves the measured
     * height and the placement together.
     */
    private int imgPadding = 10;
    private int imgExtraPadding = 7;
    private int txtLRPadding = 9;
    private int txtSumPadding = 10;
    private int sumTimePadding = 3;
    private int timeMargin = 5;

    public CustomizedNewsHeadlineRowViewWithSumAndImg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public CustomizedNewsHeadlineRowViewWithSumAndImg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedNewsHeadlineRowViewWithSumAndImg(Context context) {
        super(context);
    }

    /**
     * A null field is looked up in the inflated layout and a field already set is kept, so
     * repeated calls from onMeasure cost little.
     */
    public void initParts() {
        if (txt == null) {
            txt = (TextView) findViewById(R.id.cust_news_hdl_row_with_sum_img_txt);
        }
        if (img == null) {
            img = (ImageView) findViewById(R.id.cust_news_hdl_row_with_sum_img_img);
        }
        if (sum == null) {
            sum = (TextView) findViewById(R.id.cust_news_hdl_row_with_sum_img_sum);
        }
        if (date == null) {
            date = (TextView) findViewById(R.id.cust_news_hdl_row_with_sum_img_date);
        }
        if (ago == null) {
            ago = (TextView) findViewById(R.id.cust_news_hdl_row_with_sum_img_ago);
        }
        if (camera == null) {
            camera = findViewById(R.id.video_icon);
        }
    }

    protected void adjustLayout(int ori) {

        // Image
        if (!canShowImg()) {
            // Image visibility is set on every call, before the early return below, because the
            // image tag can change between calls while the line mode stays the same.
            img.setVisibility(View.GONE);
        } else {
            if (img.getTag() != null) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.GONE);
            }
        }

        // Line limits are set only when they change: each TextView setter requests a layout, and
        // this also runs from the container's onLayout, which would then lay out every frame.
        int lineMode = ori * 2 + (showSum ? 1 : 0);
        // Configuration gives portrait 1 and landscape 2, so portrait with summary is 3 and
        // landscape without is 4; the four combinations never collide.
        if (lineMode == linesSetFor) {
            return;
        }
        linesSetFor = lineMode;

        // Summary
        if (!showSum) {
            sum.setVisibility(View.GONE);

            // Without a summary, a portrait headline may wrap to two lines, while a landscape
            // headline is cut to one.
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                txt.setSingleLine(false);
                txt.setMaxLines(2);
            } else {
                txt.setSingleLine(true);
                txt.setMaxLines(1);
            }

        } else {
            sum.setVisibility(View.VISIBLE);

            // With a summary, the headline and summary get more lines in portrait (6 and 5) than
            // in landscape (2 and 3).
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                txt.setSingleLine(false);
                txt.setMaxLines(6);
                sum.setMaxLines(5);
            } else {
                txt.setSingleLine(false);
                txt.setMaxLines(2);
                sum.setMaxLines(3);
            }
        }
    }

    /**
     * Coordinates are relative to this view. The headline sits at the top left, the image is flush
     * right, the summary goes below, then date, ago and camera share one row.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int imgMW = 0;
        int imgMH = 0;
        boolean imgShown = imgShown();

        if (imgShown) {
            imgMW = img.getMeasuredWidth();
            imgMH = img.getMeasuredHeight();
        }

        // One thing to notice here is that heights for txt and img
        // are already changed because of measuring

        // layout txt
        int x = txtLRPadding;
        int y = imgPadding;
        int hTxt = txt.getMeasuredHeight();
        int w = txt.getMeasuredWidth();
        txt.layout(x, y, x + w, y + hTxt);

        // layout img
        int hImg = 0;
        if (imgShown) {
            // r - l is the row width, so the image's right edge ends imgPadding from the right.
            // With a width of 600 and an image 100 wide, x = 600 - 100 - 10 = 490.
            x = r - l - imgMW - imgPadding;
            final int extraPadding = calcExtraImgPadding();
            hImg = imgMH + extraPadding;
            img.layout(x, y + extraPadding, x + imgMW, y + extraPadding + imgMH);
        }

        x = txtLRPadding;

        // layout summary
        if (showSum) {
            // in featured landscape mode, we count the txt height
            if (featured && !BloombergHelper.getInstance().isPortraitMode()) {
                // Here the summary was measured at txtW, beside the image, so it can start right
                // under the headline.
                y += hTxt;
            }
            // otherwise, we need pick max hTxt and hImg
            else {
                // Otherwise the summary spans the full width and must clear whichever is taller,
                // the headline or the image.
                y += hImg > hTxt ? hImg : hTxt;
            }
            y += txtSumPadding;

            w = sum.getMeasuredWidth();
            int hSum = sum.getMeasuredHeight();
            sum.layout(x, y, x + w, y + hSum);
            y += hSum;
        }
        // no summary
        else {
            y += hTxt;
        }

        // layout date & ago
        x = txtLRPadding;
        y += sumTimePadding;
        w = date.getMeasuredWidth();
        int h = date.getMeasuredHeight();
        date.layout(x, y, x + w, y + h);

        x += w + txtLRPadding;
        w = ago.getMeasuredWidth();
        h = ago.getMeasuredHeight();
        ago.layout(x, y, x + w, y + h);

        // layout the camera icon
        if (camera.getVisibility() == View.VISIBLE) {
            int agoH = h;
            x += w + txtLRPadding;
            w = camera.getMeasuredWidth();
            h = camera.getMeasuredHeight();
            // Centres the icon against the ago text: with agoH 20 and an icon 12 tall, y moves
            // down 4.
            y += (agoH - h) >> 1;
            camera.layout(x, y, x + w, y + h);
        } else {
            // A hidden icon gets empty bounds so it keeps no stale position.
            camera.layout(0, 0, 0, 0);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // initParts must run first because adjustLayout and measureParts dereference the children,
        // and adjustLayout must run before measuring because the line limits change the measured
        // text heights.
        initParts();

        if (curOrientation != BloombergHelper.getInstance().getScreenOrientation()) {
            curOrientation = BloombergHelper.getInstance().getScreenOrientation();
        }

        adjustLayout(curOrientation);

        prevMeasureSpecW = widthMeasureSpec;
        prevMeasureSpecH = heightMeasureSpec;

        measureParts(widthMeasureSpec, heightMeasureSpec);

        // final dimension
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        prevMeasuredW = parentWidth;

        int height;
        // When a summary is shown, the row takes the full height offered by the parent spec
        // instead of a computed one.
        if (isFillParent()) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = imgPadding;

            int hTxt = txt.getMeasuredHeight();

            boolean imgShown = imgShown();
            int hImg = 0;
            int extraImgPadding = calcExtraImgPadding();

            if (imgShown)
                hImg = extraImgPadding + img.getMeasuredHeight();

            int hSum = sum.getMeasuredHeight();
            int hDate = date.getMeasuredHeight();

            if (featured) {
                // in portrait mode, we count both txt and img
                // we also take timeMargin into account
                if (BloombergHelper.getInstance().isPortraitMode()) {
                    if (showSum && hSum > 0) {
                        height += (hTxt > hImg ? hTxt : hImg) + txtSumPadding
                                + hSum + sumTimePadding + hDate + timeMargin;
                    } else {
                        // A featured portrait row without a summary stacks the headline and date
                        // against the image and keeps the taller of the two.
                        int hAll = hTxt + sumTimePadding + hDate;
                        height += timeMargin + (hAll > hImg ? hAll : hImg);
                    }
                }

                // in landscape mode, we take txt and sum/time together
                // and compare it with img
                // finally we add it with imgPadding and timeMargin
                else {
                    int hAll = (showSum && hSum > 0 ? txtSumPadding + hSum : 0)
                                    + hTxt + sumTimePadding + hDate;
                    height += timeMargin + (hAll > hImg ? hAll : hImg);
                }
            }

            // not featured
            else {
                // Example: hTxt 40, hDate 20, no image gives hAll = 3 + 40 + 20 = 63 and height =
                // 10 + 5 + 63 = 78; an image 100 tall instead gives 10 + 5 + 100 = 115.
                int hAll = sumTimePadding + hTxt + hDate;

                height += timeMargin + (hAll > hImg ? hAll : hImg);
            }
        }

        prevMeasuredH = height;

        setMeasuredDimension(parentWidth, height);
    }

    private void measureParts(int widthMeasureSpec, int heightMeasureSpec) {

        int item_w = MeasureSpec.getSize(widthMeasureSpec);

        int imgW = 0;
        int imgH = 0;

        boolean imgShown = imgShown();

        // measure img
        if (imgShown) {
            Drawable bmp = img.getDrawable();
            if (bmp != null) {
                int bmpW = bmp.getIntrinsicWidth();
                int bmpH = bmp.getIntrinsicHeight();
                // If either intrinsic dimension is zero, the image keeps a width and height of 0.
                if (bmpW != 0 && bmpH != 0) {
                    int maxImgSize = calcMaxImgSize();
                    imgW = calcImgDispWidth(bmpW, bmpH, maxImgSize);
                    imgH = calcImgDispHeight(bmpW, bmpH, maxImgSize);
                }
            }
        }

        // With item_w 600 and imgW 100: txtW = 600 - (20 + 100) - 9 = 471; without an image: 600 -
        // 9 - 9 = 582.
        int txtW = item_w - (imgShown ? (imgPadding * 2 + imgW) : txtLRPadding) - txtLRPadding;
        int wSpec = MeasureSpec.makeMeasureSpec(txtW, MeasureSpec.EXACTLY);
        int hSpec = freeMeasureSpec;
        txt.measure(wSpec, hSpec);

        if (imgShown) {
            wSpec = MeasureSpec.makeMeasureSpec(imgW, MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(imgH, MeasureSpec.EXACTLY);
            img.measure(wSpec, hSpec);
        }

        if (showSum) {
            // In a featured landscape row the summary shares the column beside the image;
            // otherwise it spans the row less both side paddings.
            wSpec = MeasureSpec.makeMeasureSpec(
                            featured && !BloombergHelper.getInstance().isPortraitMode() ?
                                txtW : item_w - txtLRPadding * 2,
                            MeasureSpec.EXACTLY);
            hSpec = freeMeasureSpec;

            sum.measure(wSpec, hSpec);
        }

        wSpec = hSpec = freeMeasureSpec;
        date.measure(wSpec, hSpec);
        ago.measure(wSpec, hSpec);

        if (camera.getVisibility() == View.VISIBLE) {
            camera.measure(wSpec, hSpec);
        }

    }

    public void updateHdlItem(NewsListItem news, int maxSumLen, boolean preProcess) {

        sid = news.sid;

        txt.setText(news.title.trim());

        if (hasImg) {
            // Clears the previous bitmap so a reused row does not show the old story's thumbnail
            // while the new one is set.
            img.setImageBitmap(null);
        }

        // A null or empty description clears the earlier text of sum.
        if (showSum) {
            // A null or empty description clears any earlier summary text.
            if (news.description != null && news.description.length() > 0) {
                setSummary(news.description, maxSumLen, preProcess);
            } else {
                sum.setText("");
            }
        }
        date.setText(BloombergHelper.getInstance().newsDateString(news.pubDate));
        ago.setText(BloombergHelper.getInstance().newsAgoString(news.pubDate));
        // Camera visibility is also read by measureParts and onLayout, so it decides whether the
        // icon is measured and placed.
        int videoIconVisibility = news.videoEnabled ? View.VISIBLE : View.GONE;
        camera.setVisibility(videoIconVisibility);
    }

    /**
     * Scales so the longer side equals the maximum: a 200x400 bitmap with max 100 gives width 100
     * * 200 / 400 = 50 and height 100; integer division truncates.
     */
    private int calcImgDispWidth(int bmpW, int bmpH, int maxImgDispSize) {
        return (bmpW <= bmpH ? (maxImgDispSize * bmpW / bmpH) : maxImgDispSize);
    }

    private int calcImgDispHeight(int bmpW, int bmpH, int maxImgDispSize) {
        // A non-positive dimension falls back to the full maximum; a wide 400x200 bitmap with max
        // 100 gives height 50.
        return bmpW <= 0 || bmpH <= 0 ? maxImgDispSize
               : (bmpW > bmpH ? (maxImgDispSize * bmpH / bmpW) : maxImgDispSize);
    }

    /**
     * Governs measuring and layout. Besides showImg and a tagged image, it needs a featured row,
     * portrait mode or a shown summary.
     */
    private boolean imgShown() {
        return showImg && img != null && img.getTag() != null
               && (featured || BloombergHelper.getInstance().isPortraitMode() || showSum);
    }

    /**
     * Governs visibility only.
     */
    private boolean canShowImg() {
        return showImg && (featured || showSum || BloombergHelper.getInstance().isPortraitMode());
    }

    private int calcMaxImgSize() {
        return featured ? bigImgSize : smallImgSize;
    }

    /**
     * The extra top offset applies only when a summary is shown, and both measuring and layout add
     * it to the image's position.
     */
    private int calcExtraImgPadding() {
        return showSum ? imgExtraPadding : 0;
    }

    private boolean isFillParent() {
        return showSum;
    }

    public void setSummary(String summary, int maxSumLen, boolean preProcess) {

        String sumStr = summary;

        // With preProcess, the text goes through the helper with maxSumLen; otherwise it is shown
        // as given.
        if (preProcess)
            sumStr = BloombergHelper.preProcessSummaryText(summary, maxSumLen);

        sum.setText(sumStr);
    }

    public boolean areWeShowingThisNewsHdl(NewsListItem news) {
        // The story id and the trimmed title must both match, so a row showing the same story
        // under a changed title reports false.
        return (news != null) && news.sid.equals(sid)
               && news.title.trim().equals(txt.getText().toString());
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

}
