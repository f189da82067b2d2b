/*
 * Supplies the child rows of the bond market list. A recycled view is reused only when it is
 * already a BondRowLayout. Otherwise a row is inflated from the 7-inch or 10-inch layout. Either
 * way the row is then filled from the item at that group and child position.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class BondAdapter extends MarketsDataAdapter {
    public BondAdapter (Context context)
    {
        super (context);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
         View rowView = null;
        if ((convertView != null) && (convertView instanceof BondRowLayout)) {
            rowView = convertView;
            // Listeners learn of the reuse before the row resets itself. They learn of the binding
            // only after updateData has filled the row.
            notifyChildViewReused(rowView);
            ((BondRowLayout)rowView).onLayoutReused();
        }
        else {
            int rid = R.layout.bond_row_pad_7;
            if (BloombergHelper.getInstance().isBigTabletDevice()) {
                rid = R.layout.bond_row_pad_10;
            }
            rowView = inflater.inflate(rid, parent, false);
        }
        MarketSecurityItem item = this.getItem(groupPosition, childPosition);
        ((BondRowLayout)rowView).updateData(item);
        notifyChildViewBound(rowView, item);
        return rowView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Bond rows are for display only and cannot be selected.
        return false;
    }

}
