/*
 * Lays out the app's top-level screen by hand on an AbsoluteLayout: full-screen EULA and splash, a
 * content flipper at the top, an optional ad banner stacked above a bottom menu, and a centered
 * spinner. Child views are looked up by id on first use and cached in fields. onMeasure sizes the
 * flipper to whatever height the menu and banner leave, and onLayout places the children using the
 * same figures. Main's own ad view is measured and laid out here only when it is not leased out,
 * under Main's ad lock. The static helpers choose a standard ad size that fits a given width.
 */
package com.torlelor.android.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.torlelor.android.tablet.util.BloombergHelper;

public class AdsLayout extends AbsoluteLayout {
	private static final String me = "AdsLayout";
	/**
	 * Ordered from largest to smallest so the first width that fits is the largest; each width
	 * shares its index with the matching height in the HEIGHT array.
	 */
	private final static int[] AD_WIDTH_P = { 768, 704, 480, 320 };	// common sizes in portrait mode
	private final static int[] AD_HEIGHT_P = {  96,  80,  75,  50 };
	private final static int[] AD_WIDTH_L = { 704, 480 };			// sizes in landscape mode
	private final static int[] AD_HEIGHT_L = {  80,  75 };
	/**
	 * Cached child lookups; a field that is still null is searched again on the next pass, so
	 * views added later are found.
	 */
	View eula = null;
	View splash = null;
	View mainMenu = null;
	View banner = null;
	View flipper = null;
	View spinner = null;

	public AdsLayout(Context context) {
		super(context);
	}

	public AdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int menuHeight = getMenuHeight();
		int width = r - l;
		int height = b - t;

        if (eula == null)
            eula = this.findViewById(R.id.eula);

        if (eula != null && eula.getVisibility() == View.VISIBLE)
            eula.layout(0, 0, width, height);

        if (splash == null)
            splash = this.findViewById(R.id.splash);

        if (splash != null && splash.getVisibility() == View.VISIBLE)
            splash.layout(0, 0, width, height);

        if (mainMenu == null)
            mainMenu = this.findViewById(R.id.mainMenu);

        // The menu fills the bottom menuHeight pixels, and the banner sits directly above it.
        if (mainMenu != null && mainMenu.getVisibility() == View.VISIBLE)
            mainMenu.layout(0, height - menuHeight, width, height);

        int bannerHeight = 0;

        if (banner == null)
            banner = this.findViewById(R.id.banner);

        if (banner != null && banner.getVisibility() == View.VISIBLE) {
            bannerHeight = banner.getMeasuredHeight();
            // Example: height 1280, menuHeight 105 and a 90-pixel banner put the banner at
            // 1085..1175 and the menu at 1175..1280, so the flipper gets 0..1085.
            banner.layout(0, height - menuHeight - bannerHeight, width, height - menuHeight);
        }

        if (flipper == null)
            flipper = this.findViewById(R.id.flipperPanel);

        if (flipper != null && flipper.getVisibility() == View.VISIBLE)
            flipper.layout(0, 0, width, height - menuHeight - bannerHeight);

        if (spinner == null)
    	    spinner = this.findViewById(R.id.spinner);

        if (spinner != null && spinner.getVisibility() == View.VISIBLE) {

            int w = spinner.getMeasuredWidth();
            int h = spinner.getMeasuredHeight();
            // Centers the spinner using its measured (natural) size.
            int x = (width - w) / 2;
            int y = (height - h) / 2;
            spinner.layout(x, y, x + w, y + h);

            Log.w(me, "layout spinner at " + x + "," + y + " size of " + w + "X" + h);
        }

        Main main = BloombergHelper.getInstance().getMainActivity();

        if (main != null) {

        	// The lease check and the ad layout happen under Main's lock, so the lease cannot
        	// change between the check and the layout call.
        	main.acquireAdLock();

            if (!main.isAdViewLeasedOut()) {

            	Log.w(me, "Layout ads view inside of Main");

				main.layoutMainAd(l, t, r, b);
            }

            main.releaseAdLock();
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(parentWidth, parentHeight);
		int fullWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
		int fullHeight = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);

		int menuHeight = getMenuHeight();

		if (eula == null)
		    eula = this.findViewById(R.id.eula);

		if (eula != null && eula.getVisibility() != View.GONE)
			eula.measure(fullWidth, fullHeight);

		if (splash == null)
		    splash = this.findViewById(R.id.splash);

		if (splash != null && splash.getVisibility() != View.GONE)
			splash.measure(fullWidth, fullHeight);

		if (mainMenu == null)
		    mainMenu = this.findViewById(R.id.mainMenu);

		if (mainMenu != null && mainMenu.getVisibility() != View.GONE)
			mainMenu.measure(fullWidth, MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));

		if (banner == null)
		    banner = this.findViewById(R.id.banner);

		// Height is UNSPECIFIED so the banner reports its natural height, which then sets the
		// flipper's height.
		if (banner != null && banner.getVisibility() != View.GONE)
			banner.measure(fullWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		if (flipper == null)
		    flipper = this.findViewById(R.id.flipperPanel);

		// Flipper height is the parent height minus the visible banner height minus menuHeight;
		// the banner must be measured first for this to work.
		if (flipper != null && flipper.getVisibility() != View.GONE)
			flipper.measure(fullWidth, MeasureSpec.makeMeasureSpec(parentHeight - (banner != null && banner.getVisibility() == View.VISIBLE ? banner.getMeasuredHeight() : 0) - menuHeight, MeasureSpec.EXACTLY));

		if (spinner == null)
		    spinner = this.findViewById(R.id.spinner);

	    if (spinner != null && spinner.getVisibility() != View.GONE)
	        spinner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		Main main = BloombergHelper.getInstance().getMainActivity();

		if (main != null) {

            main.acquireAdLock();

			if (!main.isAdViewLeasedOut()) {

            	Log.w(me, "Measure ads view inside of Main");

				main.measureMainAd();
			}

			main.releaseAdLock();
		}
	}
	
	/**
	 * Returns the largest standard width that fits: portrait width 600 gives 480, landscape 600
	 * also gives 480, and anything below the smallest entry (320 portrait, 480 landscape) gives 0.
	 */
	public static int getStandardAdWidth(final int width) {

	    if (BloombergHelper.getInstance().isPortraitMode()) {

	    	for (int index = 0; index < AD_WIDTH_P.length; index++) {
    			if (width >= AD_WIDTH_P[index])
    				return AD_WIDTH_P[index];
	    	}
	    } else {
	    	for (int index = 0; index < AD_WIDTH_L.length; index++) {

	    		if (width >= AD_WIDTH_L[index])
	    			return AD_WIDTH_L[index];
	    	}
	    }

	    return 0;
	}
	
	/**
	 * Takes a width, not a height, and returns the height paired with the chosen standard width;
	 * for example portrait 600 picks 480 and returns 75, and below 320 it returns 0.
	 */
	public static int getStandardAdheight(final int width) {

	    if (BloombergHelper.getInstance().isPortraitMode()) {
	    	for (int index = 0; index < AD_WIDTH_P.length; index++) {
    			if (width >= AD_WIDTH_P[index])
    				return AD_HEIGHT_P[index];
	    	}
	    } else {

	    	for (int index = 0; index < AD_WIDTH_L.length; index++) {

	    		if (width >= AD_WIDTH_L[index])
	    			return AD_HEIGHT_L[index];
	    	}
	    }

	    return 0;
	}

	private int getMenuHeight() {
		// Converts MainMenuItem's base height to pixels; for example 70 at a ratio of 1.5 gives
		// 105, truncated to an int.
		int ret = (int) (MainMenuItem.getHeight() * BloombergHelper.getInstance().getDPIScalingRatio());
		return ret;
	}
}
