/*
 * Supplies the child rows of the commodity list. A recycled view is reused only when it is a
 * CommodityRowLayout. Any other recycled view is ignored and a row is inflated from the 7-inch or
 * 10-inch layout. The row is then filled from the item at that position, and children are never
 * selectable.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CommodityAdapter extends MarketsDataAdapter {
    public CommodityAdapter(Context context)
    {
        super(context);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = null;
        if ((convertView != null) && (convertView instanceof CommodityRowLayout)) {
            rowView = convertView;
            // The reuse notice comes before the row resets itself. The bind notice comes only
            // after updateData has filled the row.
            notifyChildViewReused(rowView);
            ((CommodityRowLayout)rowView).onLayoutReused();
        }
        else {
            int rid = R.layout.commodity_row_pad_7;
            if (BloombergHelper.getInstance().isBigTabletDevice()) {
                rid = R.layout.commodity_row_pad_10;
            }
            rowView = inflater.inflate(rid, parent, false);
        }
        MarketSecurityItem item = this.getItem(groupPosition, childPosition);
        ((CommodityRowLayout)rowView).updateData(item);
        this.notifyChildViewBound(rowView, item);
        return rowView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
