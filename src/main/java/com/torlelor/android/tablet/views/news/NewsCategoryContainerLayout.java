package com.torlelor.android.tablet.views.news;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;

/*
 * For inner views of the container, need to consider Visibility property as the adjustLayout() code sets GONE
 * for certain parts. These parts might stuck with invisible position and size when they switch from GONE to visible.
 * To handle it, it is important to:
 * 
 * 1. From within measureParts(), all inner views will be setup with default measurement spec. i.e. w, h respectively.
 *  Invisible views might be excluded from measurement. Just to reduce unnecessary processing on those.
 *   
 * 2. From within onLayout(), only visible views are setup with layout. i.e. l, t, r, b respectively.
 **/
public class NewsCategoryContainerLayout extends RelativeLayout {
    /**
     * Log tag used for every error this layout logs.
     */
    private static final String me = "NewsCategoryContainerLayout";

    // Last measure spec received
    private int prevMeasureSpecW = -1;
    private int prevMeasureSpecH = -1;

    // Last measured size
    private int prevMeasuredW = -1;
    private int prevMeasuredH = -1;

    // This works as some measure spec size input for sub-components
    private int panel_w, panel_h;

    // Cache current orientation for use in measure() and layout()
    protected int curOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Changed only through setFeatured(), which also restyles the headlines and toggles the
     * category name panel.
     */
    private boolean featuredCat = false;

    public String catName = "";

    public boolean layoutDone = false;

    public TextView catNameTextView = null;
    public View catNamePanel = null;

    private TextView prompt = null;

    public ArrayList<NewsListItem> hdlList = new ArrayList<NewsListItem>();

    public CustomizedNewsHeadlineRowViewWithSumAndImg hdl_0 = null;
    public ViewGroup hdl_0_panel = null;

    public CustomizedNewsHeadlineRowViewWithSumAndImg hdl_1 = null;
    public ViewGroup hdl_1_panel = null;

    public CustomizedNewsHeadlineRowViewWithSumAndImg hdl_2 = null;
    public ViewGroup hdl_2_panel = null;

    Context context;

    public NewsCategoryContainerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public NewsCategoryContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsCategoryContainerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Idempotent: each view is looked up only while its field is still null. The first child of
     * each headline panel must be a CustomizedNewsHeadlineRowViewWithSumAndImg or the cast fails.
     * Must run before setFeatured(), showPrompt() or adjustLayout(), which use these fields
     * directly.
     */
    public void initParts() {
        if (catNameTextView == null) {
            catNameTextView = (TextView) findViewById(R.id.catName);
        }
        if (catNamePanel == null) {
            catNamePanel = findViewById(R.id.cat_name_panel);
        }

        if (prompt == null) {
            prompt = (TextView) findViewById(R.id.prompt);
        }

        if (hdl_0_panel == null) {
            hdl_0_panel = (ViewGroup) findViewById(R.id.hdl_0);
            hdl_0 = (CustomizedNewsHeadlineRowViewWithSumAndImg) hdl_0_panel.getChildAt(0);
            hdl_0.initParts();
            hdl_0.showSum = false;
            // Only the first headline shows an image by default; setFeatured() later overrides
            // both flags on hdl_0.
            hdl_0.showImg = true;
        }
        if (hdl_1_panel == null) {
            hdl_1_panel = (ViewGroup) findViewById(R.id.hdl_1);
            hdl_1 = (CustomizedNewsHeadlineRowViewWithSumAndImg) hdl_1_panel.getChildAt(0);
            hdl_1.initParts();
            hdl_1.showSum = false;
            hdl_1.showImg = false;
        }
        if (hdl_2_panel == null) {
            hdl_2_panel = (ViewGroup) findViewById(R.id.hdl_2);
            hdl_2 = (CustomizedNewsHeadlineRowViewWithSumAndImg) hdl_2_panel.getChildAt(0);
            hdl_2.initParts();
            hdl_2.showSum = false;
            hdl_2.showImg = false;
        }
    }

    /**
     * Child coordinates are relative to this view, so l, t, r, b are not needed. The category name
     * panel and hdl_0 both sit at the origin; in featured mode setFeatured() has made the name
     * panel GONE, so hdl_0 covers the area.
     */
    public void layoutFeaturedCat_P(int l, int t, int r, int b) {
        if (BloombergHelper.getInstance().isBigTabletDevice()) {
            // Setup cat name panel
            int x = 0;
            int y = 0;
            int w = catNamePanel.getMeasuredWidth();
            int h = catNamePanel.getMeasuredHeight();
            catNamePanel.layout(x, y, x + w, y + h);

            // first headline, placed over the cat name panel
            x = 0;
            y = 0;
            w = hdl_0_panel.getMeasuredWidth();
            h = hdl_0_panel.getMeasuredHeight();
            hdl_0_panel.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Stacks the name panel and the three headlines top to bottom. With a 50px name panel and
     * 200px headlines, they start at 0, 50, 250 and 450.
     */
    public void layoutNormalCat_P(int l, int t, int r, int b) {
        // Setup cat name panel
        int x = 0;
        int y = 0;
        int w = catNamePanel.getMeasuredWidth();
        int h = catNamePanel.getMeasuredHeight();
        catNamePanel.layout(x, y, x + w, y + h);

        if (BloombergHelper.getInstance().isBigTabletDevice()) {
            x = 0;
            y += h;
            w = hdl_0_panel.getMeasuredWidth();
            h = hdl_0_panel.getMeasuredHeight();
            hdl_0_panel.layout(x, y, x + w, y + h);

            // headline1
            x = 0;
            y += h;
            w = hdl_1_panel.getMeasuredWidth();
            h = hdl_1_panel.getMeasuredHeight();
            hdl_1_panel.layout(x, y, x + w, y + h);

            // headline2
            x = 0;
            y += h;
            w = hdl_2_panel.getMeasuredWidth();
            h = hdl_2_panel.getMeasuredHeight();
            hdl_2_panel.layout(x, y, x + w, y + h);
        }
    }

    public void layoutFeaturedCat_L(int l, int t, int r, int b) {
        if (BloombergHelper.getInstance().isBigTabletDevice()) {
            // Setup cat name panel
            int x = 0;
            int y = 0;
            int w = catNamePanel.getMeasuredWidth();
            int h = catNamePanel.getMeasuredHeight();
            catNamePanel.layout(x, y, x + w, y + h);

            // first headline, placed over the cat name panel
            x = 0;
            y = 0;
            w = hdl_0_panel.getMeasuredWidth();
            h = hdl_0_panel.getMeasuredHeight();
            hdl_0_panel.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Landscape shows only two headlines below the name panel. If they are taller than the
     * remaining height, both move up by a third of the excess each. With height 600, name 50,
     * hdl_0 300 and hdl_1 350: excess 100, shift 33, so hdl_0 is at 17..317 and hdl_1 is at
     * 284..634.
     */
    public void layoutNormalCat_L(int l, int t, int r, int b) {

        // Setup cat name panel
        int x = 0;
        int y = 0;
        int w = catNamePanel.getMeasuredWidth();
        int h = catNamePanel.getMeasuredHeight();
        catNamePanel.layout(x, y, x + w, y + h);

        if (BloombergHelper.getInstance().isBigTabletDevice()) {
            x = 0;
            y += h;
            int shift = 0;
            w = hdl_0_panel.getMeasuredWidth();
            h = hdl_0_panel.getMeasuredHeight();
            int w2 = hdl_1_panel.getMeasuredWidth();
            int h2 = hdl_1_panel.getMeasuredHeight();
            int bottom_line_x = b - t;

            // When both headlines don't fit, overlap them by moving them up
            if ((h + h2) > (bottom_line_x - y)) {
                int excess = (h + h2) - (bottom_line_x - y);
                shift = excess / 3;
            }
            y -= shift;
            hdl_0_panel.layout(x, y, x + w, y + h);

            // headline1
            x = 0;
            y = y + h - shift;
            hdl_1_panel.layout(x, y, x + w2, y + h2);

            // Drawing order on overlap: hdl_1 at the back, then hdl_0, then the name panel on top.
            // Reordered only once: bringToFront requests a layout, which here would repeat forever.
            if (0 != shift && getChildAt(getChildCount() - 1) != catNamePanel) {
                hdl_0_panel.bringToFront();
                catNamePanel.bringToFront();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // RelativeLayout places every child first. The tablet branches below then overwrite those
        // positions, and on other devices the RelativeLayout placement stands.
        super.onLayout(changed, l, t, r, b);

        // Visibility is applied again on every layout pass. Sizes have already been measured by
        // then, so a switch to or from GONE only affects size from the next measure pass.
        adjustLayout(BloombergHelper.getInstance().getScreenOrientation());

        if (BloombergHelper.getInstance().isPortraitMode()) {
            if (BloombergHelper.getInstance().isTabletDevice()) {
                if (featuredCat) {
                    layoutFeaturedCat_P(l, t, r, b);
                } else {
                    layoutNormalCat_P(l, t, r, b);
                }
            }
        } else {
            if (BloombergHelper.getInstance().isTabletDevice()) {
                if (featuredCat) {
                    layoutFeaturedCat_L(l, t, r, b);
                } else {
                    layoutNormalCat_L(l, t, r, b);
                }
            }
        }

        // Set after the first completed layout pass and never cleared here.
        layoutDone = true;

        // Errors are logged and swallowed so that a failed background lookup does not abort
        // layout.
        try {
            setBackgroundColor(ContextManager.getInstance().getContext().getResources().getColor(R.color.black));
        } catch (Exception e) {
            Log.e(me, "onLayout() excp: " + BloombergHelper.fmtExcp(e));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child fields must be resolved before adjustLayout() and measureParts() use them.
        initParts();

        // Visibility is re-adjusted here only when the orientation has changed since the last
        // measure.
        if (curOrientation != BloombergHelper.getInstance().getScreenOrientation()) {
            curOrientation = BloombergHelper.getInstance().getScreenOrientation();
            adjustLayout(curOrientation);
        }

        prevMeasureSpecW = widthMeasureSpec;
        prevMeasureSpecH = heightMeasureSpec;

        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        prevMeasuredW = parentWidth;
        prevMeasuredH = parentHeight;

        int width;
        int height;

        // Width-Height is fixed for now
        width = parentWidth;
        height = parentHeight;

        panel_w = width;
        panel_h = height;

        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure() so these child measurements replace RelativeLayout's and
        // are the ones onLayout() reads.
        measureParts();
    }

    /**
     * Every child is measured whatever its visibility, so a view switching from GONE to VISIBLE
     * never keeps a stale size.
     */
    public void measureParts() {
        int itemW;

        if (BloombergHelper.getInstance().isPortraitMode()) {
            itemW = panel_w;
        } else {
            itemW = panel_w;
        }

        // Measure the category name panel
        measureCategoryNamePanel();

        // Measure prompt
        int wSpec = MeasureSpec.makeMeasureSpec(panel_w, MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(panel_h, MeasureSpec.AT_MOST);
        prompt.measure(wSpec, hSpec);

        // Measure the news headlines
        if (featuredCat) {
            wSpec = MeasureSpec.makeMeasureSpec(panel_w, MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(panel_h, MeasureSpec.EXACTLY);
            hdl_0_panel.measure(wSpec, hSpec);
        } else {
            wSpec = MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(panel_h, MeasureSpec.AT_MOST);
            hdl_0_panel.measure(wSpec, hSpec);
            hdl_1_panel.measure(wSpec, hSpec);

            // hdl_2 is measured only in portrait, matching adjustLayout(), which hides it in
            // landscape.
            if (BloombergHelper.getInstance().isPortraitMode()) {
                hdl_2_panel.measure(wSpec, hSpec);
            }
        }
    }

    /**
     * layout_height must be a fixed pixel size. It goes straight into an EXACTLY spec, so negative
     * MATCH_PARENT or WRAP_CONTENT values are not handled. Falls back to 50px when the panel has
     * no LayoutParams.
     */
    private void measureCategoryNamePanel() {
        int wSpec = MeasureSpec.makeMeasureSpec(panel_w, MeasureSpec.EXACTLY);

        // Use the panel's LayoutParams to decide panel height as we don't know hdl item h at this point
        int h = 50;
        ViewGroup.LayoutParams lp = catNamePanel.getLayoutParams();
        if (null == lp) {
            h = 50;
            Log.e(me, "Can NOT get LayoutParams. Use default " + h + "px");
        } else {
            h = lp.height;
        }
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        catNamePanel.measure(wSpec, hSpec);
    }

    /**
     * From orientation changes, this should be called prior to measure() and layout() calls
     * 
     * @param orientation
     */
    protected void adjustLayout(int orientation) {
        // While the prompt is shown the headline panels stay hidden; hidePromptIfNeeded() restores them.
        if (prompt != null && prompt.getVisibility() == View.VISIBLE) {
            return;
        }
        if (BloombergHelper.getInstance().isPortraitMode()) {
            if (BloombergHelper.getInstance().isTabletDevice()) {
                if (featuredCat) {
                    if (BloombergHelper.getInstance().isBigTabletDevice()) {
                        // Big tablet device can show full featured category
                        // Force the hdl0 visible and hide others
                        hdl_0_panel.setVisibility(View.VISIBLE);
                        hdl_0.adjustLayout(BloombergHelper.getInstance().getScreenOrientation());

                        hdl_1_panel.setVisibility(View.GONE);
                        hdl_2_panel.setVisibility(View.GONE);
                    }
                } else {
                    if (BloombergHelper.getInstance().isBigTabletDevice()) {
                        // Big tablet device can show full normal category
                        // Force all headlines visible
                        hdl_0_panel.setVisibility(View.VISIBLE);
                        hdl_0.adjustLayout(BloombergHelper.getInstance().getScreenOrientation());
                        hdl_1_panel.setVisibility(View.VISIBLE);
                        hdl_2_panel.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (BloombergHelper.getInstance().isTabletDevice()) {
                if (featuredCat) {
                    if (BloombergHelper.getInstance().isBigTabletDevice()) {
                        // Big tablet device can show full featured category
                        // Force the hdl0 visible and hide others
                        hdl_0_panel.setVisibility(View.VISIBLE);
                        hdl_0.adjustLayout(BloombergHelper.getInstance().getScreenOrientation());

                        hdl_1_panel.setVisibility(View.GONE);
                        hdl_2_panel.setVisibility(View.GONE);
                    }
                } else {
                    if (BloombergHelper.getInstance().isBigTabletDevice()) {
                        // Big tablet device can show normal category
                        // Force the first two headlines visible and hide the third
                        hdl_0_panel.setVisibility(View.VISIBLE);
                        hdl_0.adjustLayout(BloombergHelper.getInstance().getScreenOrientation());
                        hdl_1_panel.setVisibility(View.VISIBLE);
                        hdl_2_panel.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * setTextAppearance() would also apply the style's color, so the current color is saved and
     * restored to keep the read or unread state.
     */
    private void adjustHdlTextSize(TextView hdlView, boolean featured) {
        try {
            int clr = hdlView.getTextColors().getDefaultColor();
            hdlView.setTextAppearance(
                    ContextManager.getInstance().getContext(),
                    featured ? R.style.hdl_ftrd_10 : R.style.hdl_reg_10);
            hdlView.setTextColor(clr);
        } catch (Exception e) {
            Log.e(me, "adjHdlTxtSz excp: " + BloombergHelper.fmtExcp(e));
        }
    }

    /**
     * False for a null item, a null URL, or an empty URL.
     */
    public boolean hasImageLink(NewsListItem item) {
        return (item != null && item.imageUrl != null && item.imageUrl.length() != 0);
    }

    /**
     * Summary length 0 and no preprocessing.
     */
    public void setNormalItem(CustomizedNewsHeadlineRowViewWithSumAndImg hdlView, NewsListItem item) {
        setItem(hdlView, item, 0, false);
    }

    public void setItem(CustomizedNewsHeadlineRowViewWithSumAndImg hdlView, NewsListItem item, int maxSumLen,
            boolean preProcess) {
        hdlView.initParts();
        hdlView.updateHdlItem(item, maxSumLen, preProcess);
        // Applied after the update so the read or unread color is not replaced by it.
        handleReadUnreadColor(hdlView.txt, item);
    }

    private void handleReadUnreadColor(TextView hdlTxt, NewsListItem item) {
        // A null item is colored as unread.
        BloombergHelper.getInstance().handleNewsHdlReadUnreadColor(hdlTxt, null != item && item.read == true);
    }

    public void setFeatured(boolean featured) {
        // No-op when unchanged, so the text appearance is reset only on a real switch. Leaving
        // featured mode also turns off hdl_0's image, which initParts() had turned on.
        if (featuredCat != featured) {
            featuredCat = featured;
            hdl_0.featured = featured;
            hdl_0.showSum = featured;
            hdl_0.showImg = featured;

            catNamePanel.setVisibility(featured ? View.GONE : View.VISIBLE);

            adjustHdlTextSize(hdl_0.txt, featured);
            adjustHdlTextSize(hdl_1.txt, false);
            adjustHdlTextSize(hdl_2.txt, false);
        }
    }

    public boolean isFeatured() {
        return featuredCat;
    }

    public void showPrompt(String txt) {
        // The text is always replaced; visibility is switched only on the first call, while the
        // prompt is still hidden. The category name panel is not hidden.
        prompt.setText(txt);
        if (prompt.getVisibility() != View.VISIBLE) {
            prompt.setVisibility(View.VISIBLE);

            // hide other items
            hdl_0_panel.setVisibility(View.GONE);
            hdl_1_panel.setVisibility(View.GONE);
            hdl_2_panel.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the same set as adjustLayout(): only hdl_0 when featured, and hdl_2 only in
     * portrait.
     */
    public void hidePromptIfNeeded() {
        if (prompt.getVisibility() == View.VISIBLE) {
            // Hide prompt text
            prompt.setVisibility(View.GONE);

            // Show other non-prompted items
            hdl_0_panel.setVisibility(View.VISIBLE);
            if (!featuredCat) {
                hdl_1_panel.setVisibility(View.VISIBLE);

                // Will check for orientation & decide about hdl_2_panel's visibility
                if (BloombergHelper.getInstance().isPortraitMode()) {
                    hdl_2_panel.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
