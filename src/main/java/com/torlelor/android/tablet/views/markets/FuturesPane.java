package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Futures Pane wrapper - maintains the UI state and connectivity to the Views
 */
public class FuturesPane extends MarketsPane {
	private static final String	me	= "FutrsPane";

	// c'tor
	public FuturesPane(Activity context, ViewFlipper flipper,
			MarketsView owner) {
		// call base class ctor
		super(context, flipper, owner);

		int layoutId;

		Log.i(me, "being created");
		// create the view
		layoutId = R.layout.future_pane_pad_7;
		// The 7-inch layout is the default; big tablets switch to the 10-inch one.
		if (BloombergHelper.getInstance().isBigTabletDevice()) {
			layoutId = R.layout.future_pane_pad_10;
		}
		// Inflated with no parent, so the pane's view stays detached until something adds it. The
		// tag lets code holding the view get back to this pane.
		container = (ViewGroup) context.getLayoutInflater()
				.inflate(layoutId, null);
		container.setTag(this);
		// need to set the Column Header background color correctly (Active
		// Column)
		View hdr = container.findViewById(R.id.col_hdr);
		hdr.setBackgroundColor(context.getResources()
				.getColor(R.color.black));

		// set up the List component
		list = (ExpandableListView) container.findViewById(R.id.list);
		// create and attach the Adapter
		adpt = new FutureAdapter(context);
		// The group item listener is registered before the adapter is handed to the list.
		adpt.registerGroupItemListener(itemListener);
		list.setAdapter(adpt);
	}

	@Override
	protected String getMarketCmd() {
		return "futuresdata";
	}

	@Override
	public String getName() {
		return "Futures";
	}

}
