/*
 * Lays out one strip cell by hand: a thumbnail on the left with an optional play button and
 * overlay, and, for video clips, a headline, duration, age label and camera icon to its right.
 * onMeasure sizes the thumbnail from VideoStripHelper dimensions and the cell height, then
 * measures the other children. onLayout places them from those measurements and collapses any
 * child that the current type does not use to a zero rectangle. Children are found by id on demand
 * and cached in fields, and the setters look up their own child if it has not been found yet.
 */
package com.torlelor.android.tablet.video;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class VideoStripItem extends RelativeLayout {

    public static final int SIZE_FIXED = 0;
    public static final int SIZE_STRETCHED = 1;

    /**
     * Starts stretched, so the thumbnail follows the cell height unless sizeMode switches it to
     * fixed.
     */
    private int sizeMode = SIZE_STRETCHED;
    /**
     * An UNSPECIFIED spec lets a child take its preferred size; it is shared by every freely
     * measured child.
     */
    private static final int freeMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    public static final int TYPE_VIDEO_CLIP = 0;
    public static final int TYPE_LIVE_TV = 1;

    private ImageView img = null;
    private View playBtn = null;
    private View overlay = null;
    private TextView txt = null;
    private TextView time = null;
    private TextView ago = null;
    private View camera = null;

    private int type = TYPE_VIDEO_CLIP;

    public VideoStripItem(Context context) {
        super(context);
    }

    public VideoStripItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values other than the two constants are ignored. No layout is requested, so a change takes
     * effect at the next measure pass.
     */
    public void sizeMode(int mode) {
        if (sizeMode != mode && (mode == SIZE_FIXED || mode == SIZE_STRETCHED))
            sizeMode = mode;
    }

    /**
     * Unknown types are ignored, but a layout pass is requested either way.
     */
    public void setType(int newType) {
        if(type != newType && (newType == TYPE_VIDEO_CLIP || newType == TYPE_LIVE_TV))
            type = newType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        initParts();

        // The spec sizes become the cell size whatever the spec mode, so the parent must pass real
        // sizes.
        int hParent = MeasureSpec.getSize(heightMeasureSpec);
        int wParent = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(wParent, hParent);

        int wImg = 0;
        int hImg = 0;
        // -- 1st, init the image sizes
        if (img != null) {
            // stretched mode scales the image to the parent's height, fixed mode uses the desired size
            if (sizeMode == SIZE_STRETCHED) {
                if (type == TYPE_VIDEO_CLIP) {
                    // For example, a 140-pixel cell with a 5-pixel margin gives hSpace 130, and
                    // with a 189 by 130 panel wImg is about 189 and hImg about 130. hImg is
                    // derived from the truncated wImg, so either value can come out a pixel short.
                    int hSpace = hParent - VideoStripHelper.getInstance().getInternalMargin() * 2;
                    wImg = (int) (VideoStripHelper.getInstance().getImageWidth() / VideoStripHelper.getInstance().getImageHeight() * hSpace);
                    hImg = (int) (VideoStripHelper.getInstance().getImageHeight() / VideoStripHelper.getInstance().getImageWidth() * wImg);
                } else if (type == TYPE_LIVE_TV) {
                    int hSpace = hParent - VideoStripHelper.getInstance().getInternalMargin() * 2;
                    // The live TV ratio is 1 because both dimensions come from panelHeight, so the
                    // thumbnail is square with a side of hSpace.
                    wImg = (int) (VideoStripHelper.getInstance().getLiveTVImageWidth() / VideoStripHelper.getInstance().getLiveTVImageHeight() * hSpace);
                    hImg = (int) (VideoStripHelper.getInstance().getLiveTVImageHeight() / VideoStripHelper.getInstance().getLiveTVImageWidth() * wImg);
                }
            } else {
            	// desired size
                wImg = (int) VideoStripHelper.getInstance().getImageWidth();
                // Fixed mode ignores the cell height; onLayout clips the result to the cell if it
                // is too large.
                hImg = (int) VideoStripHelper.getInstance().getImageHeight();
            }
            img.measure(MeasureSpec.makeMeasureSpec(wImg, MeasureSpec.EXACTLY),// we know desired image size (spec drawable)
                    MeasureSpec.makeMeasureSpec(hImg, MeasureSpec.EXACTLY));

            // -- 1a, handle image's subparts
            if (playBtn != null) {
                playBtn.measure(freeMeasureSpec, freeMeasureSpec); // we don't know the play button size, let the button decide
            }
            if (overlay != null) {
                overlay.measure(MeasureSpec.makeMeasureSpec(wImg, MeasureSpec.EXACTLY), // we know overlay's size, it's (exactly) the same as the image
                        MeasureSpec.makeMeasureSpec(hImg, MeasureSpec.EXACTLY));
            }
        }
        // -- 2nd, init text and caption sizes

        if (type == TYPE_VIDEO_CLIP) {
            // Live TV does not measure the text children here, because onLayout collapses them for
            // that type.
            if (time != null) {
                time.measure(freeMeasureSpec, freeMeasureSpec);
            }
            if (ago != null) {
                ago.measure(freeMeasureSpec, freeMeasureSpec);
            }
            if (txt != null) {
                // The text width is what is left beside the image. For example, 400 - 10 - 15 -
                // 189 gives 186.
                int wTxt = wParent - VideoStripHelper.getInstance().getInternalMargin() * 2 - VideoStripHelper.getInstance().getGapMiddle() - wImg;
                // A cell narrower than the image and gaps would make the width negative, which is
                // not a valid EXACTLY size.
                if (wTxt < 0)
                    wTxt = 0;
                // the text takes the whole remaining width beside the image
                txt.measure(MeasureSpec.makeMeasureSpec(wTxt, MeasureSpec.EXACTLY), freeMeasureSpec);
            }
            if (camera != null) {
                camera.measure(freeMeasureSpec, freeMeasureSpec);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        initParts();

        // Layout uses the bounds actually assigned, which can differ from the measured size.
        int wParent = (r - l);
        int hParent = (b - t);

        // -- 1st, init the image sizes
        int x = VideoStripHelper.getInstance().getInternalMargin();
        int y = VideoStripHelper.getInstance().getInternalMargin();
        int wImg = 0;

        if (img != null) {
            wImg = img.getMeasuredWidth();
            int hImg = img.getMeasuredHeight();
            // Clips the image to the box inside the margins, since fixed mode can measure it
            // larger than the cell.
            int wMaxSpace = wParent - VideoStripHelper.getInstance().getInternalMargin() * 2;
            if (wImg > wMaxSpace)
                wImg = wMaxSpace;

            int hMaxSpace = hParent - VideoStripHelper.getInstance().getInternalMargin() * 2;
            if (hImg > hMaxSpace)
                hImg = hMaxSpace;

            img.layout(x, y, x + wImg, y + hImg);

            // -- 1a, handle image's subparts
            if (playBtn != null) {
                // always align the play button in the center of the video clip
                int w = playBtn.getMeasuredWidth();
                int h = playBtn.getMeasuredHeight();
                // Centers within the clipped image. For example, wImg 189 and a 40-pixel button
                // give x1 = 5 + 74 = 79.
                int x1 = x + (wImg - w) / 2;
                int y1 = y + (hImg - h) / 2;
                playBtn.layout(x1, y1, x1 + w, y1 + h);

            }
            if (overlay != null) {
                // the overlay covers the whole image
                overlay.layout(x, y, x + wImg, y + hImg);
            }
            // Live TV lays the button out and then collapses it, while the overlay stays over the
            // image.
            if (type == TYPE_LIVE_TV && playBtn != null){
                hideView(playBtn);
            }
        } else {
            // Without an image there is nothing for the button and overlay to sit on, so both are
            // collapsed.
            if (playBtn != null)
                hideView(playBtn);
            if (overlay != null)
                hideView(overlay);
        }

        // These stay 0 when ago is absent or the type is live TV, so the time, text and camera
        // positions then ignore it.
        int hAgo = 0;
        int wAgo = 0;
        if (ago != null) {
            if (type == TYPE_VIDEO_CLIP) {
                wAgo = ago.getMeasuredWidth();
                hAgo = ago.getMeasuredHeight();
                // Starts right of the image after the middle gap, and sits on the bottom margin.
                x = VideoStripHelper.getInstance().getInternalMargin() + wImg + VideoStripHelper.getInstance().getGapMiddle();
                y = hParent - VideoStripHelper.getInstance().getInternalMargin() - hAgo;
                // Trims the width so the label stops at the right margin.
                if (x + wAgo > wParent - VideoStripHelper.getInstance().getInternalMargin())
                    wAgo = wParent - VideoStripHelper.getInstance().getInternalMargin() - x;
                ago.layout(x, y, x + wAgo, y + hAgo);
            } else {
                hideView(ago);
            }
        }

        // -- 4th, handle "time"
        int hTime = 0;
        if (time != null) {
            if (type == TYPE_VIDEO_CLIP) {
                int wTime = time.getMeasuredWidth();
                hTime = time.getMeasuredHeight();
                x = VideoStripHelper.getInstance().getInternalMargin() + wImg + VideoStripHelper.getInstance().getGapMiddle();
                // Sits directly above ago. For example, hParent 140, margin 5, hAgo 20 and hTime
                // 18 give y = 97.
                y = hParent - VideoStripHelper.getInstance().getInternalMargin() - hAgo - hTime;
                if (x + wTime > wParent - VideoStripHelper.getInstance().getInternalMargin())
                    wTime = wParent - VideoStripHelper.getInstance().getInternalMargin() - x;
                time.layout(x, y, x + wTime, y + hTime);
            } else {
                hideView(time);
            }
        }

        // -- 3rd, handle text
        // textview does not have the reliable measuredWidth, so we take what we've got
        if (txt != null) {
            // x starts beside the image, at the same place as the ago and time blocks above.
            x = VideoStripHelper.getInstance().getInternalMargin() + wImg + VideoStripHelper.getInstance().getGapMiddle();
            y = VideoStripHelper.getInstance().getInternalMargin();
            if (type == TYPE_VIDEO_CLIP) {
                // The headline may use the height between the top margin and the time and ago
                // rows.
                int maxSpace = hParent - VideoStripHelper.getInstance().getInternalMargin() * 2 - hTime - hAgo;
                int numLines = txt.getLineCount();
                // Single-line text is laid out at full height even when it exceeds maxSpace,
                // because only multi-line text is cut.
                int hTxt = txt.getMeasuredHeight();
                int wTxt = txt.getMeasuredWidth();

                // see if we need to cut the text
                if (numLines > 1 && maxSpace < hTxt) {
                    int hLine = txt.getLineHeight();
                    // Only whole lines are kept. For example, a maxSpace of 60 and a line height
                    // of 22 show 2 lines.
                    int linesShow = maxSpace / hLine;

                    if (linesShow <= 0) {
                        // need to hide everything
                        hideView(txt);
                    } else {
                        Rect bounds = new Rect();
                        // Ending the view at the last kept line's bottom bound crops the lines
                        // below it.
                        txt.getLineBounds(linesShow - 1, bounds);
                        txt.layout(x, y, x + wTxt, y + bounds.bottom);
                    }
                } else {
                    // just use as much as there
                    txt.layout(x, y, x + wTxt, y + hTxt);
                }
            } else {
                // need to hide everything
                hideView(txt);
            }
        }

        if (camera != null){
            if (type == TYPE_VIDEO_CLIP) {
                int w = camera.getMeasuredWidth();
                int h = camera.getMeasuredHeight();
                // Placed right of the ago label, with the camera gap between them.
                x = VideoStripHelper.getInstance().getInternalMargin() + wImg + VideoStripHelper.getInstance().getGapMiddle() + wAgo + VideoStripHelper.getInstance().getGapCamera();
                // -1 stands for no baseline, either because ago is missing or because the view
                // reports none.
                int baseLine = ago != null ? ago.getBaseline() : -1;
                if(baseLine == -1){
                    // With no baseline, the icon is centered vertically in the ago row.
                    y = hParent - VideoStripHelper.getInstance().getInternalMargin() - hAgo + (hAgo - h) / 2;
                } else {
                    // Otherwise the icon's bottom edge sits on the ago text baseline.
                    y = hParent - VideoStripHelper.getInstance().getInternalMargin() - hAgo + baseLine - h;
                }
                camera.layout(x, y, x + w, y + h);
            } else {
                hideView(camera);
            }
        }
    }

    private void hideView(View vw) {
        // Collapses the view to a zero rectangle without changing its visibility, so a later
        // layout can show it again.
        vw.layout(0, 0, 0, 0);
    }

    /**
     * Each lookup is retried only while its field is still null, so children added later are
     * picked up on the next pass.
     */
    private void initParts() {
        if (img == null)
            findImageView();
        if (playBtn == null)
            playBtn = findViewById(R.id.play_btn);
        if (overlay == null)
            overlay = findViewById(R.id.overlay);
        if (txt == null)
            findText();
        if (time == null)
            findTime();
        if (ago == null)
            findAgo();
        if (camera == null)
            camera = findViewById(R.id.video_icon);
    }

    private void findImageView() {
        img = (ImageView) findViewById(R.id.img);
    }

    private void findText() {
        txt = (TextView) findViewById(R.id.txt);
    }

    private void findTime() {
        time = (TextView) findViewById(R.id.time);
    }

    private void findAgo() {
        ago = (TextView) findViewById(R.id.ago);
    }

    private void findOverlay() {
        overlay = findViewById(R.id.overlay);
    }

    public ImageView getImage() {
        if (img == null)
            findImageView();
        return this.img;
    }

    /**
     * Does nothing if no child with that id exists.
     */
    public void setHeadline(String text) {
        if (txt == null) {
            findText();
        }
        if (txt != null)
            txt.setText(text);
    }

    public void setVideoLength(String len) {
        if (time == null) {
            findTime();
        }
        if (time != null)
            time.setText(len);
    }

    public void setTimeStamp(long tm) {
        if (ago == null) {
            findAgo();
        }
        // The label text comes from BloombergHelper.newsAgoString for the given time.
        if (ago != null)
        	ago.setText(BloombergHelper.getInstance().newsAgoString(tm));
    }

    public void setClickListener(View.OnClickListener listener, Object tag) {

        // A null listener changes nothing, so an earlier listener stays in place.
        if (listener != null) {
            if (overlay == null)
                findOverlay();
            if (overlay != null) {
                // Moves the overlay above the other children so that it receives the clicks.
                overlay.bringToFront(); // take it over
                // The tag lets one shared listener tell which item was clicked.
                overlay.setTag(tag); // assign tag to participate in callback execution
                overlay.setOnClickListener(listener);
            }
        }
    }

}
