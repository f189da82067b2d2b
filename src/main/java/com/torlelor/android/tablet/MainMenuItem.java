/*
 * Builds one button of the bottom main menu from a layout chosen by device size, with an icon, a
 * title and separate normal and activated images. On tablets each button is a fifth of the
 * portrait-orientation screen width wide, and its height is getHeight() scaled by the DPI ratio,
 * the same height AdsLayout reserves for the menu. activated() swaps the background and icon to
 * show selection.
 */
package com.torlelor.android.tablet;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.util.BloombergHelper;

public class MainMenuItem 
{
    /**
     * Base sizes before DPI scaling; the 5 variants apply on 5-inch tablets.
     */
    private final static int imgHeight = 40;
    private final static int imgHeight5 = 35;
    private final static int btnHeight = 70;
    private final static int btnHeight5 = 50;
    private View item;
    private int src; // for button image
    private String title;
    private int srcActivated;
    private ImageView image;
    
    public MainMenuItem(Activity context, int src, int srcActivated, String title) 
    {
        this.src = src;
        this.srcActivated = srcActivated;
        
        int resource = R.layout.main_menu_button;
        final boolean isTablet = BloombergHelper.getInstance().isTabletDevice();
        final boolean is5Dev = BloombergHelper.getInstance().is5InchTablet();
        // Checks big tablet first, then 5-inch, then other tablets; devices matching none keep the
        // default layout.
        if( BloombergHelper.getInstance().isBigTabletDevice() ){
            resource = R.layout.main_menu_button_pad_10;
        }
        else if( is5Dev ){
            resource = R.layout.main_menu_button_pad_5;
        }
        else if( isTablet ){
            resource = R.layout.main_menu_button_pad_7;
        }
        item = context.getLayoutInflater().inflate(resource, null);
        if( isTablet ){
            final boolean isPortrait = BloombergHelper.getInstance().isPortraitMode();
            int W = BloombergHelper.getInstance().getWidthPixels();
            int H = BloombergHelper.getInstance().getHeightPixels();
            if( isPortrait == false ){
                // Swaps in landscape so W is always the portrait-orientation width, and the button
                // width stays the same when the device rotates.
                int temp = W; W = H; H = temp;
            }
            // Example: 800-pixel portrait width gives 800/5 - 1 = 159 pixels; the minus one leaves
            // slack so five buttons fit in the row.
            final int w = W/5 -1;
            final int height = getHeight();
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, (int)(height *BloombergHelper.getInstance().getDPIScalingRatio()));
            item.setLayoutParams(param);
        }

        TextView titleView = (TextView)item.findViewById(R.id.mainMenuItemText);
        image = (ImageView)item.findViewById(R.id.mainMenuItemImage);
        image.setImageResource(this.src);
        
        // Example: 40 at a ratio of 1.5 gives an icon height of 60 pixels; 5-inch tablets use 35
        // instead.
        final int imgH = (int)(( is5Dev ? imgHeight5 : imgHeight ) * BloombergHelper.getInstance().getDPIScalingRatio());
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        // An inflated view's ImageView may have no layout params yet; in that case it gets new
        // ones with wrap-content width and the computed height.
        if( lp == null ){
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imgH);  
        }
        else{
            lp.height = imgH;
        }
        image.setLayoutParams(lp);
        
        titleView.setText(title);
        this.title = title;
    }

    public View getItem() 
    {
        return item;
    }

    public void activated(Boolean activated) 
    {
        // Tablets use the bottom icon-bar backgrounds and phones the button backgrounds; the icon
        // switches between srcActivated and src.
        if (activated) 
        {
            int i = BloombergHelper.getInstance().isTabletDevice() ?
                R.drawable.bottomiconbar_selectedstate : R.drawable.buttons_bottom_bg;
            item.setBackgroundResource(i);
            image.setImageResource(srcActivated);
        } 
        else 
        {
            int i = BloombergHelper.getInstance().isTabletDevice() ?
                R.drawable.bottomiconbar : R.drawable.buttons_bg;
            item.setBackgroundResource(i);
            image.setImageResource(src);
        }
    }

    public String toString() 
    {
        return title;
    }
    
    /**
     * Returns the unscaled base height; both this class and AdsLayout multiply it by the DPI
     * ratio.
     */
    public static int getHeight()
    {
        return BloombergHelper.getInstance().is5InchTablet() ? btnHeight5 : btnHeight;
    }
}
