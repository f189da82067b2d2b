package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

//a special layout to draw commodity list header, to adjust sizes of elements
public class CommodityHdrLayout extends RelativeLayout
{

    public CommodityHdrLayout(Context context) {
        super(context);
    }

    public CommodityHdrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommodityHdrLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //relative weights of column widths, gaps and paddings for portrait and landscape
    private static final int paddingLeft=9, paddingRight=9;
    /**
     * Portrait has three columns: name and last share the remaining 72 of 122 weight, and change
     * and percent get 25 each. CommodityRowLayout uses the same constants, so header and rows line
     * up only while both sets match.
     */
    private static final int weightTotalP=122, weightChngColP=25, weightPctColP=25, weightNameLastColP=weightTotalP-weightChngColP-weightPctColP;
    /**
     * Three columns need only two gaps, hence numGapsP-1 in the width calculation below.
     */
    private static final int numGapsP=3, gapWP=32;

    private static final int weightTotalL=182, weightNameColL=43, weightLastColL=25, weightTimeColL=22, weightChngColL=30, weightPctColL=30;
    /**
     * The ticker gets the remainder: 182-43-25-22-30-30 = 32.
     */
    private static final int weightTickerColL=weightTotalL-weightNameColL-weightLastColL-weightTimeColL-weightChngColL-weightPctColL;
    private static final int numGapsL=6, gapWL=32;

    //different views, so we know which ones we need to layout
    private View index=null, last=null, time=null, chng=null, pct=null;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // super.onLayout runs first so RelativeLayout sizes every child. The code below only moves
        // them, reading getWidth/getHeight from that pass.
        super.onLayout(changed, l, t, r, b);
        //make sure we have pointers to views we're going to position
        if( index==null )
            index=findViewById(R.id.index);
        if( last==null )
            last=findViewById(R.id.last);
        if( time==null )
            time=(TextView)findViewById(R.id.time);
        if( chng==null )
            chng=findViewById(R.id.chg);
        if( pct==null )
            pct=(TextView)findViewById(R.id.pct);

        // Views are looked up once and cached. A view that is not found stays null, is looked up
        // again on the next layout, and is skipped below.
        BloombergHelper bbHelper=BloombergHelper.getInstance();
        if( bbHelper.isPortraitMode() )//portrait
        {
            // Example: 800px wide gives 800-64-18 = 718. Name/last gets 718*72/122 = 423, and
            // change and percent get 147 each. pct then ends at 790, one pixel short of 791
            // because of integer division.
            int width_to_use=r-l-(numGapsP-1)*gapWP-paddingLeft-paddingRight;
            int widthColNameLast=width_to_use*weightNameLastColP/weightTotalP;
            int widthColChng=width_to_use*weightChngColP/weightTotalP;
            int widthColPct=width_to_use*weightPctColP/weightTotalP;
            //draw index
            int rightColName=paddingLeft;
            if( null!=index )
            {
                int vw=index.getWidth(), vh=index.getHeight();
                // top centers the view vertically in the header height.
                int left=rightColName, top=(b-t-vh)/2;
                index.layout(left, top, left+vw, top+vh);
            }
            //draw last
            int rightColLast=rightColName+widthColNameLast;
            if( null!=last )
            {
                int vw=last.getWidth(), vh=last.getHeight();
                // Values are right-aligned to their column's right edge. index above is
                // left-aligned at the column start, sharing that column.
                int left=rightColLast-vw, top=(b-t-vh)/2;
                last.layout(left, top, left+vw, top+vh);
            }
            //draw chng
            int rightColChg=rightColLast+gapWP+widthColChng;
            if( null!=chng )
            {
                int vw=chng.getWidth(), vh=chng.getHeight();
                int left=rightColChg-vw, top=(b-t-vh)/2;
                chng.layout(left, top, left+vw, top+vh);
            }
            //draw pct
            int rightColPct=rightColChg+gapWP+widthColPct;
            if( null!=pct )
            {
                int vw=pct.getWidth(), vh=pct.getHeight();
                int left=rightColPct-vw, top=(b-t-vh)/2;
                pct.layout(left, top, left+vw, top+vh);
            }

            //hide time
            if( null!=time )
                time.setVisibility(View.GONE);
        }
        else
        {//landscape
            boolean is_pad5=bbHelper.is5InchTablet();

            // Example: 1280px gives 1280-160-18 = 1102. That is 193 for ticker, 260 for name, 151
            // for last, 133 for time, and 181 each for change and percent.
            int width_to_use=r-l-(numGapsL-1)*gapWL-paddingLeft-paddingRight;
            int widthColTicker=width_to_use*weightTickerColL/weightTotalL;
            int widthColName=width_to_use*weightNameColL/weightTotalL;
            //on pad5 the ticker column is given to the name column
            if( is_pad5 )
            {
                // Name absorbs the ticker width plus its gap, so the name column still ends at the
                // same x (9+193+32+260 = 494 versus 9+485 = 494). The later columns do not move.
                widthColName+=widthColTicker+gapWL;
                widthColTicker=0;
            }
            int widthColLast=width_to_use*weightLastColL/weightTotalL;
            int widthColTime=width_to_use*weightTimeColL/weightTotalL;
            int widthColChng=width_to_use*weightChngColL/weightTotalL;
            int widthColPct=width_to_use*weightPctColL/weightTotalL;
            int rightColTicker=paddingLeft+(is_pad5?0:widthColTicker+gapWL);//on pad5 ticker is not displayed
            //draw index
            if( null!=index )
            {
                int vw=index.getWidth(), vh=index.getHeight();
                int left=rightColTicker, top=(b-t-vh)/2;
                index.layout(left, top, left+vw, top+vh);
            }
            int rightColName=rightColTicker+widthColName;
            //draw last
            int rightColLast=rightColName+gapWL+widthColLast;
            if( null!=last )
            {
                int vw=last.getWidth(), vh=last.getHeight();
                int left=rightColLast-vw, top=(b-t-vh)/2;
                last.layout(left, top, left+vw, top+vh);
            }
            //draw time
            int rightColTime=rightColLast+gapWL+widthColTime;
            if( null!=time )
            {
                // Portrait sets time to GONE, so landscape has to set VISIBLE again on every
                // layout.
                time.setVisibility(View.VISIBLE);
                int vw=time.getWidth(), vh=time.getHeight();
                int left=rightColTime-vw, top=(b-t-vh)/2;
                time.layout(left, top, left+vw, top+vh);
            }
            //draw chng
            int rightColChg=rightColTime+gapWL+widthColChng;
            if( null!=chng )
            {
                int vw=chng.getWidth(), vh=chng.getHeight();
                int left=rightColChg-vw, top=(b-t-vh)/2;
                chng.layout(left, top, left+vw, top+vh);
            }
            //draw pct
            int rightColPct=rightColChg+gapWL+widthColPct;
            if( null!=pct )
            {
                int vw=pct.getWidth(), vh=pct.getHeight();
                int left=rightColPct-vw, top=(b-t-vh)/2;
                pct.layout(left, top, left+vw, top+vh);
            }
        }
    }

}
