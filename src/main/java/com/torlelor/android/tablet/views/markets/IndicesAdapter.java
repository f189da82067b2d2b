package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class IndicesAdapter extends MarketsDataAdapter {
    public IndicesAdapter(Context ctx) {
        super(ctx);

    }

    //gets the view associated with a child
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View v = null;
        // A recycled view is reused only if its R.id.item child is an IndicesRowLayout. Any other
        // row type falls through to a fresh inflate, so it is never bound as an index row.
        if (null != convertView) {
            // we'll re-use this view
            // first make sure this is a view that we expect
            View child = convertView.findViewById(R.id.item);
            if ((null != child) && (child instanceof IndicesRowLayout)) {
                // ok we can go ahead and reuse
                ((IndicesRowLayout) child).onLayoutReused();
                notifyChildViewReused(convertView);
                v = convertView;
            }
        }
        if (null == v) {
            int layoutId = R.layout.indices_row_pad_7;
            if (BloombergHelper.getInstance().isBigTabletDevice()) {
                layoutId = R.layout.indices_row_pad_10;
            }
            // null means no re-use, need to create a view
            v = inflater.inflate(layoutId, parent, false);
        }

        IndicesRowLayout layout = (IndicesRowLayout) v.findViewById(R.id.item);
        // A row without an R.id.item layout is returned unbound, with no tag or click listener.
        if (null != layout) {
            MarketSecurityItem item = getItem(groupPosition, childPosition);
            // The tag holds the group and child positions and the item, so the shared click
            // listener can tell which row was hit.
            v.setTag(new ChildItem(groupPosition, childPosition, item));
            v.setOnClickListener(myListener);
            // update the layout
            layout.updateData(item);
            notifyChildViewBound(v, item);
        }
        return v;
    }
}
