/*
 * Supplies pixel sizes for the video strip through a lazily built singleton. The constructor
 * scales the static panel width by the DPI ratio and snaps it to a row of paired width and height
 * tables. The getters then return the snapped panel size, or fixed gaps scaled by the same ratio.
 * The panel fields are static, so setters change them for every caller, and values set after the
 * first getInstance skip both scaling and snapping.
 */
package com.torlelor.android.tablet.video;

import com.torlelor.android.tablet.util.BloombergHelper;

public class VideoStripHelper {

    private static VideoStripHelper instance;

    /**
     * Paired by index and ordered from widest to narrowest; getIndexbyWidth relies on this
     * descending order.
     */
    private final static int AD_WIDTH[] = {377, 283, 189, 142, 94};
    private final static int AD_HEIGHT[] = {260, 195, 130, 98, 65};

    /**
     * The defaults, 189 by 130, are row 2 of the tables, and they are what the constructor scales
     * if no setter ran first.
     */
    private static int panelHeight = 130;
    private static int panelWidth = 189;

    private static final int VIDEO_STRIP_VERTICAL_GAP = 10;
    private static final int VIDEO_STRIP_ITEM_HORIZONTAL_GAP = 10;
    private static final int VIDEO_STRIP_PANEL_TEXT_WIDTH = 126;

    private static final int GAP_MIDDLE = 15;
    private static final int GAP_CAMERA = 10;
    private static final int INTERNAL_MARGIN = 5;

    public static int getPanelHeight() {
        return panelHeight;
    }

    public static void setPanelHeight(int panelHeight) {
        VideoStripHelper.panelHeight = panelHeight;
    }

    public static int getPanelWidth() {
        return panelWidth;
    }

    public static void setPanelWidth(int panelWidth) {
        VideoStripHelper.panelWidth = panelWidth;
    }

    private VideoStripHelper() {
        // Height is assigned before width, so both lookups use the same unsnapped width. With a
        // ratio of 1.5, 189 becomes 283, which gives index 1 and a size of 283 by 195. With a
        // ratio of 1.0, the result stays at index 2, 189 by 130.
        panelHeight = AD_HEIGHT[getIndexbyWidth((int) (panelWidth * BloombergHelper.getInstance().getDPIScalingRatio()))];
        panelWidth = AD_WIDTH[getIndexbyWidth((int) (panelWidth * BloombergHelper.getInstance().getDPIScalingRatio()))];
    }

    /**
     * The sizing in the constructor runs only on this first call.
     */
    public static VideoStripHelper getInstance() {
        if (null == instance) {
            instance = new VideoStripHelper();
        }
        return instance;
    }

    /**
     * Returns the first row whose width is at most the given width. For example, 300 gives index 1
     * (283). A width below every entry, such as 80, falls back to index 0.
     */
    int getIndexbyWidth(int width) {
        for (int i = 0; i < AD_WIDTH.length; i++) {
            if (width >= AD_WIDTH[i]) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Truncates toward zero, so 10 at a ratio of 1.33 gives 13.
     */
    int localizeWithDPIScalingRatio(int number) {
        return (int) (number * BloombergHelper.getInstance().getDPIScalingRatio());
    }

    /**
     * returns calculated video panel's height
     */
    public int getVideoPanelHeight() {
        return panelHeight;
    }

    /**
     * returns calculated live TV panel's height
     */
    public int getLiveTVHeight() {
        return panelHeight;
    }

    /**
     * returns calculated video strip's width
     */
    public int getVideoStripWidth() {
        // Image width plus the scaled text column, for example 189 + 126 = 315 at a ratio of 1.0.
        return panelWidth + localizeWithDPIScalingRatio(VIDEO_STRIP_PANEL_TEXT_WIDTH);
    }

    /**
     * return gap between two items vertically
     */
    public int getVideoStripVerticalGap() {
        return localizeWithDPIScalingRatio(VIDEO_STRIP_VERTICAL_GAP);
    }

    /**
     * return gap between two items horizontally
     */
    public int getVideoStripHorizontalGap() {
        return localizeWithDPIScalingRatio(VIDEO_STRIP_ITEM_HORIZONTAL_GAP);
    }

    /**
     * returns image view width
     */
    public int getVideoStripItemImageViewWidth() {
        return panelWidth;
    }

    /**
     * returns width of the advertisement displayed in the video strip
     */
    public int getVideoStripAdWidth() {
        return panelWidth;
    }

    public int getInternalMargin() {
        return localizeWithDPIScalingRatio(INTERNAL_MARGIN);
    }

    public float getImageWidth() {
        return panelWidth;
    }

    public float getImageHeight() {
        return panelHeight;
    }

    public int getGapMiddle() {
        return localizeWithDPIScalingRatio(GAP_MIDDLE);
    }

    public int getGapCamera() {
        return localizeWithDPIScalingRatio(GAP_CAMERA);
    }

    /**
     * Both live TV image dimensions return panelHeight, so live TV thumbnails keep a square
     * aspect.
     */
    public float getLiveTVImageWidth() {
        return panelHeight;
    }

    public float getLiveTVImageHeight() {
        return panelHeight;
    }

    public int getAdWidth() {
        return panelWidth;
    }

    public int getAdHeight() {
        return panelHeight;
    }

}
