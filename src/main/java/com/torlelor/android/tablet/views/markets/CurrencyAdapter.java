/*
 * Supplies currency rows to an expandable list. getChildView either reuses a recycled
 * CurrencyRowLayout or inflates the 7 or 10 inch row layout, then fills it with the item for that
 * group and child position. It reports reuse and binding through the notify hooks of
 * MarketsDataAdapter. No row can be selected.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CurrencyAdapter extends MarketsDataAdapter
{
    public CurrencyAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View childView;
        // A recycled view of any other type is dropped and a fresh row inflated; a reused row gets
        // onLayoutReused before it receives new data.
        if( null!=convertView && convertView instanceof CurrencyRowLayout )
        {
            childView=convertView;
            notifyChildViewReused(childView);

            ((CurrencyRowLayout)convertView).onLayoutReused();
        }
        else
        {
            int res2use=R.layout.currency_row_pad_7;
            if( BloombergHelper.getInstance().isBigTabletDevice() )
                res2use=R.layout.currency_row_pad_10;
            childView=inflater.inflate(res2use, parent, false);
        }

        MarketSecurityItem item=getItem(groupPosition, childPosition);
        ((CurrencyRowLayout)childView).updateData(item);

        notifyChildViewBound(childView, item);
        return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;//prohibit selecting elements of this list
    }

}
