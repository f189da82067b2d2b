/*
 * Builds the commodities page of the markets view flipper. It inflates the 7-inch or 10-inch pane
 * layout with no parent, tags the root with this pane, turns off hardware acceleration and paints
 * the column header black. It then attaches a CommodityAdapter to the expandable list, with the
 * inherited group item listener registered.
 */
package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class CommoditiesPane extends MarketsPane {
    private static final String me = "cmdtPane";
    public CommoditiesPane(Activity context, ViewFlipper flipper, MarketsView owner) {
        super(context, flipper, owner);

        Log.i(me, "being created");

        int rid = R.layout.commodity_pane_pad_7;
        if (BloombergHelper.getInstance().isBigTabletDevice()) {
            rid = R.layout.commodity_pane_pad_10;
        }
        container = (ViewGroup)context.getLayoutInflater().inflate(rid, null);
        container.setTag(this);
        BloombergHelper.disableHardwareAccelerationOnView(container);
        View headerView = container.findViewById(R.id.col_hdr);
        headerView.setBackgroundColor(context.getResources().getColor(R.color.black));
        list = (ExpandableListView)container.findViewById(R.id.list);
        adpt = new CommodityAdapter(context);
        adpt.registerGroupItemListener(itemListener);
        list.setAdapter(adpt);
    }

    @Override
    protected String getMarketCmd() { return "commoditiesdata";  }

    @Override
    public String getName() {
        return "Commodities";
    }
}
