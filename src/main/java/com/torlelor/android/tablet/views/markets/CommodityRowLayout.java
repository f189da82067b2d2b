/*
 * Lays out one commodity row by hand, in columns whose widths are fixed shares of the row width,
 * using the same weights, gaps and paddings as the commodity header so the row columns line up
 * under it. onLayout, updateData and adjustLayout each look up and cache the child views on first
 * need, so any of them may run first. onLayout lets RelativeLayout place the children, then moves
 * each one to its column edge. It branches on portrait versus landscape, and on 5 inch tablets.
 * getRowHeight works out a scaled height for each orientation once and then returns the one for
 * the current orientation.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CommodityRowLayout extends SecurityRowLayout {

    public CommodityRowLayout(Context context) {
        super(context);
    }

    public CommodityRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommodityRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //relative weights of column widths, gaps and paddings for portrait and landscape
    private static final int paddingLeft = 9, paddingRight = 9;
    /**
     * spacingLine is the vertical gap added between two stacked lines in portrait (last over time,
     * name over ticker); at 0 the second line starts right where the first ends.
     */
    private static final int paddingTop = 6, spacingLine = 0;
    private static final int weightTotalP = 122, weightChngColP = 25, weightPctColP = 25, weightNameLastColP =
            weightTotalP - weightChngColP - weightPctColP;
    private static final int numGapsP = 3, gapWP = 32;

    private static final int weightTotalL = 182, weightNameColL = 43, weightLastColL = 25, weightTimeColL = 22,
            weightChngColL = 30, weightPctColL = 30;
    private static final int weightTickerColL = weightTotalL - weightNameColL - weightLastColL - weightTimeColL -
            weightChngColL - weightPctColL;
    private static final int numGapsL = 6, gapWL = 32;

    /**
     * Base row heights for 7 inch (P portrait, L landscape); getRowHeight multiplies them by the
     * DPI scaling ratio, e.g. 60 at ratio 1.5 gives 90.
     */
    private static final int height7P = 60, height7L = 55;
    private static final int height10P = 75, height10L = 60;

    /**
     * Cached child views, filled on first use; each stays null if the inflated layout has no view
     * with that id, and every use checks for null.
     */
    private TextView ticker=null, name=null, last=null, time=null, chng=null, pct=null;
    private View line=null;

    /**
     * -1 marks a height not yet computed; once set it is kept for the life of the view.
     */
    private int heightP=-1, heightL=-1;

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The parent pass runs first so the children have positions, and the layout calls below
        // then override them using the sizes from the measure pass.
        super.onLayout(changed, l, t, r, b);
        // Read once per pass and used in both branches; on a 5 inch tablet the ticker is hidden
        // and its space goes to the name.
        boolean is5inTab=BloombergHelper.getInstance().is5InchTablet();
        //layout views
        if( null==ticker )
            ticker=(TextView)findViewById(R.id.ticker);
        if( null==name )
            name=(TextView)findViewById(R.id.name);
        if( null==last )
            last=(TextView)findViewById(R.id.last);
        if( null==time )
            time=(TextView)findViewById(R.id.time);
        if( null==chng )
            chng=(TextView)findViewById(R.id.netchng);
        if( null==pct )
            pct=(TextView)findViewById(R.id.pctchng);
        if( null==line )
            line=findViewById(R.id.line);

        BloombergHelper bbHelper=BloombergHelper.getInstance();
        // In portrait, column one holds name over ticker at the left and last over time
        // right-aligned at its end, while change and percent are each vertically centered and
        // right-aligned in their own columns.
        if( bbHelper.isPortraitMode() )//portrait
        {
            // Two gaps separate the three columns. At 800px: 800-64-18 = 718, giving 423 for
            // name/last and 147 each for change and percent; integer division leaves 1px unused.
            int width_to_use=r-l-(numGapsP-1)*gapWP-paddingLeft-paddingRight;
            int widthColNameLast=width_to_use*weightNameLastColP/weightTotalP;
            int widthColChng=width_to_use*weightChngColP/weightTotalP;
            int widthColPct=width_to_use*weightPctColP/weightTotalP;
            //draw last
            int rightColNameLast=paddingLeft+widthColNameLast;
            int vw, vh, left, top;
            int widthLast=0, heightLast=0;
            // A fixed 6px top offset for the stacked lines; it is not DPI scaled.
            int padTopPort=6;
            // widthLast and heightLast stay 0 when last is missing, so time then sits at the top
            // and name is clamped only by the gap.
            if( null!=last )
            {
                widthLast=last.getMeasuredWidth();
                heightLast=last.getMeasuredHeight();
                vw=widthLast;
                vh=heightLast;
                left=rightColNameLast-vw;
                top=padTopPort;
                last.layout(left, top, left+vw, top+vh);
            }
            //draw time
            int widthTime=0, heightTime=0;
            if( null!=time )
            {
                widthTime=time.getMeasuredWidth();
                heightTime=time.getMeasuredHeight();
                vw=widthTime;
                vh=heightTime;
                // Time is right-aligned to the same edge as last and placed directly below it.
                left=rightColNameLast-vw;
                top=padTopPort+heightLast+spacingLine;
                time.layout(left, top, left+vw, top+vh);
            }
            //draw name
            int widthName=0, heightName=0;
            // name_gap_right keeps at least 16px between the name and the right-aligned text on
            // its line.
            int name_gap_right=16;
            if( null!=name )
            {
                if( is5inTab )//name may wrap to two lines and is centered vertically
                {
                    // The name is bounded by the wider of last and time, since when centered it
                    // can sit beside either. Example: column 423, last 90, time 70 gives 423-16-90
                    // = 317.
                    int maxNameWidth=widthColNameLast-name_gap_right-(widthLast>widthTime?widthLast:widthTime);
                    widthName=name.getMeasuredWidth();
                    if( widthName>maxNameWidth )
                    {
                        name.setMaxLines(2);
                        name.setSingleLine(false);
                        // Re-measured during layout because the measure pass used one line;
                        // EXACTLY fixes the width to maxNameWidth and UNSPECIFIED lets the height
                        // grow to the wrapped text, which the centering below then uses.
                        name.measure(MeasureSpec.makeMeasureSpec(maxNameWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        widthName=name.getMeasuredWidth();
                    }
                }
                else
                {
                    widthName=name.getMeasuredWidth();
                    // Only last shares the name's line here (time shares the ticker's line), so
                    // only last's width is subtracted; with column 423 and last 90 the name is cut
                    // to 317.
                    if( widthName>widthColNameLast-name_gap_right-widthLast )
                        widthName=widthColNameLast-name_gap_right-widthLast;
                }
                heightName=name.getMeasuredHeight();
                vw=widthName;
                vh=heightName;
                left=paddingLeft;
                // On 5 inch no ticker sits below the name, so it is centered in the row; otherwise
                // it starts at the 6px top offset.
                top=is5inTab?(b-t-vh)/2:padTopPort;
                name.layout(left, top, left+vw, top+vh);
            }
            //draw ticker
            if( null!=ticker )
            {
                if( !is5inTab )
                {
                    // widthLast and heightLast are reused for the ticker's size from here on. The
                    // ticker shares its line with time, so it is clamped to the column less time's
                    // width and one gap.
                    widthLast=ticker.getMeasuredWidth();
                    if( widthLast>widthColNameLast-widthTime-gapWP )
                        widthLast=widthColNameLast-widthTime-gapWP;
                    heightLast=ticker.getMeasuredHeight();
                    vw=widthLast;
                    vh=heightLast;
                    left=paddingLeft;
                    top=padTopPort+heightName+spacingLine;
                    ticker.layout(left, top, left+vw, top+vh);
                }
                else //on 5 inch there was no ticker on portrait
                    ticker.layout(0,0,0,0);
            }

            //draw chng
            int leftColChg=rightColNameLast+gapWP;
            // The change column starts one gap after column one ends; its value is right-aligned
            // at the column end.
            int rightColChg=leftColChg+widthColChng;
            if( null!=chng )
            {
                int vw2=chng.getMeasuredWidth(), vh2=chng.getMeasuredHeight();
                left=rightColChg-vw2;
                // Centered on the row's own height, b-t, since these coordinates are relative to
                // this view.
                top=(b-t-vh2)/2;
                chng.layout(left, top, left+vw2, top+vh2);
            }
            //draw pct
            int rightColPct=rightColChg+gapWP+widthColPct;
            if( null!=pct )
            {
                int vw2=pct.getMeasuredWidth(), vh2=pct.getMeasuredHeight();
                left=rightColPct-vw2;
                top=(b-t-vh2)/2;
                pct.layout(left, top, left+vw2, top+vh2);
            }
        }
        else//landscape
        {
            // Same formula as the header: five gaps between six columns. At 1024px: 846 wide,
            // giving 148 ticker, 199 name, 116 last, 102 time, 139 change and 139 percent.
            int width_to_use=r-l-(numGapsL-1)*gapWL-paddingLeft-paddingRight;
            int widthColTicker=width_to_use*weightTickerColL/weightTotalL;
            int widthColName=width_to_use*weightNameColL/weightTotalL;
            //on 5 inch the ticker column is given to the name column
            if( is5inTab )
            {
                // The name takes the ticker's width plus its gap, so the columns after it keep the
                // same x as on other tablets.
                widthColName+=widthColTicker+gapWL;
                widthColTicker=0;
            }
            int widthColLast=width_to_use*weightLastColL/weightTotalL;
            int widthColTime=width_to_use*weightTimeColL/weightTotalL;
            int widthColChng=width_to_use*weightChngColL/weightTotalL;
            int widthColPct=width_to_use*weightPctColL/weightTotalL;

            //draw ticker
            int vw, vh, left, top, rightColTicker=paddingLeft;
            if( null!=ticker )
            {
                if( !is5inTab )
                {
                    vw=ticker.getMeasuredWidth();
                    vh=ticker.getMeasuredHeight();
                    left=rightColTicker;
                    top=(b-t-vh)/2;
                    ticker.layout(left, top, left+vw, top+vh);
                    // The name column starts after the ticker only when the ticker is shown. On 5
                    // inch widthColName already includes that width, so last ends at the same x
                    // either way: at 1280px, 234+32+260+151 = 677 and 9+32+485+151 = 677, matching
                    // the header.
                    rightColTicker+=widthColTicker+gapWL;
                }
                else //ticker is hidden
                    ticker.layout(0,0,0,0);
            }
            //draw name
            if( null!=name )
            {
                vw=name.getMeasuredWidth();
                // The name may run into the gap before last but stops 16px short of the next
                // column; at 1280px that is 260+32-16 = 276.
                if( vw>widthColName+gapWL-16 ) //16 - padding to columns around
                    vw=widthColName+gapWL-16;
                vh=name.getMeasuredHeight();
                left=rightColTicker;
                top=(b-t-vh)/2;
                name.layout(left, top, left+vw, top+vh);
            }
            //draw last
            int rightColLast=rightColTicker+gapWL+widthColName+widthColLast;
            if( null!=last )
            {
                vw=last.getMeasuredWidth();
                vh=last.getMeasuredHeight();
                left=rightColLast-vw;
                top=(b-t-vh)/2;
                last.layout(left, top, left + vw, top + vh);
            }
            //draw time
            int rightColTime=rightColLast+gapWL+widthColTime;
            if( null!=time )
            {
                vw=time.getMeasuredWidth();
                vh=time.getMeasuredHeight();
                left=rightColTime-vw;
                top=(b-t-vh)/2;
                time.layout(left, top, left+vw, top+vh);
            }
            //draw chng
            int rightColChg=rightColTime+gapWL+widthColChng;
            if( null!=chng )
            {
                vw=chng.getMeasuredWidth();
                vh=chng.getMeasuredHeight();
                left=rightColChg-vw;
                top=(b-t-vh)/2;
                chng.layout(left, top, left+vw, top+vh);
            }
            //draw pct
            int rightColPct=rightColChg+gapWL+widthColPct;
            if( null!=pct )
            {
                vw=pct.getMeasuredWidth();
                vh=pct.getMeasuredHeight();
                left=rightColPct-vw;
                top=(b-t-vh)/2;
                pct.layout(left,top,left+vw,top+vh);
            }
        }

        if( null!=line )
            line.layout(0, b-t-1, r-l, b-t);
    }

    @Override
    public int getRowHeight() {
        // Both heights are computed on first call; the cast truncates, so 55 at ratio 1.33 gives
        // 73.
        if( heightP==-1 )
            heightP=(int)((BloombergHelper.getInstance().isBigTabletDevice()?height10P:height7P)*BloombergHelper.getInstance().getDPIScalingRatio());
        if( heightL==-1 )
            heightL=(int)((BloombergHelper.getInstance().isBigTabletDevice()?height10L:height7L)*BloombergHelper.getInstance().getDPIScalingRatio());

        // The choice uses getScreenOrientation, not the isPortraitMode check that onLayout uses.
        return BloombergHelper.getInstance().getScreenOrientation()== Configuration.ORIENTATION_PORTRAIT?heightP:heightL;
    }

    @Override
    public void adjustLayout(int orientation) {

        boolean is10inTab= BloombergHelper.getInstance().isBigTabletDevice();

        // Views are looked up here too, so restyling works even before onLayout has cached them.
        if( null==ticker )
            ticker=(TextView)findViewById(R.id.ticker);
        if( null!=ticker )
            adjustTextStyle(ticker, orientation, is10inTab?R.style.T06_10:R.style.T05_7, is10inTab?R.style.T15_10:R.style.T18_7);
        if( null==time )
            time=(TextView)findViewById(R.id.time);
        if( null!=time )
            adjustTextStyle(time, orientation, is10inTab?R.style.T06_10:R.style.T05_7, is10inTab?R.style.T15_10:R.style.T18_7);
    }

    /**
     * Fills the cached views from a MarketSecurityItem, with the short name for name and the
     * price, time and change values read from item.Values under fixed keys.
     */
    public void updateData(MarketSecurityItem item)
    {
        //make sure we have pointers to views we're going to position
        if( null==name )
            name=(TextView)findViewById(R.id.name);
        if( null!=name )
            name.setText(item.ShortName);
        if( null==ticker )
            ticker=(TextView)findViewById(R.id.ticker);
        if( null!=ticker )
        {
            // If the id contains ":COM" the last four characters are cut, which removes that
            // suffix when it ends the id, e.g. "ABC:COM" becomes "ABC"; any other id is shown
            // whole.
            if( item.Id.indexOf(":COM")!=-1 )
                ticker.setText(item.Id.substring(0,item.Id.length()-4));//get rid of ':COM'
            else
                ticker.setText(item.Id);
        }
        if( null==last )
            last=(TextView)findViewById(R.id.last);
        if( null!=last )
            last.setText(item.Values.get("px:PR005"));
        if( null==time )
            time=(TextView)findViewById(R.id.time);
        if( null!=time )
            time.setText(item.Values.get("px:UTIME"));
        if( null==chng )
            chng=(TextView)findViewById(R.id.netchng);
        if( null!=chng )
            chng.setText(item.Values.get("px:PR051"));
        if( null==pct )
            pct=(TextView)findViewById(R.id.pctchng);
        if( null!=pct )
            pct.setText(item.Values.get("px:PR052"));
    }
}
