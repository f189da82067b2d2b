/*
 * Builds the bond page of the markets view flipper. It inflates the 7-inch or 10-inch pane layout,
 * tags the root with this pane, turns off hardware acceleration on it and paints the column header
 * black. It then attaches a BondAdapter to the expandable list, with the inherited group item
 * listener registered. On 5-inch tablets the two change headings get alternate labels.
 */
package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

public class BondPane extends MarketsPane {
    private static final String me = "bndPane";
    public BondPane(Activity context, ViewFlipper flipper, MarketsView owner) {
        super(context, flipper, owner);

        Log.i(me, "being created");

        int rid = R.layout.bond_pane_pad_7;
        if (BloombergHelper.getInstance().isBigTabletDevice()) {
            rid = R.layout.bond_pane_pad_10;
        }
        // The layout is inflated with no parent, so the root gets no layout parameters here.
        // container, list and adpt are fields inherited from MarketsPane.
        container = (ViewGroup)context.getLayoutInflater().inflate(rid, null);
        // The tag points from the pane's root view back to this pane object.
        container.setTag(this);
        BloombergHelper.disableHardwareAccelerationOnView(container);
        View headerView = container.findViewById(R.id.col_hdr);
        headerView.setBackgroundColor(context.getResources().getColor(R.color.black));
        if (BloombergHelper.getInstance().is5InchTablet()) {
            // 5-inch tablets use alternate header labels for the change columns
            TextView tv = (TextView)headerView.findViewById(R.id.pr_chg);
            if (tv != null) tv.setText(context.getResources().getString(R.string.pr_chg5));
            tv = (TextView)headerView.findViewById(R.id.yld_chg);
            if (tv != null) tv.setText(context.getResources().getString(R.string.yld_chg5));
        }
        list = (ExpandableListView)container.findViewById(R.id.list);
        adpt = new BondAdapter(context);
        adpt.registerGroupItemListener(itemListener);
        list.setAdapter(adpt);
    }

    @Override
    protected String getMarketCmd() { return "bondsdata"; }

    @Override
    public String getName() {
        return "Bonds";
    }
}
