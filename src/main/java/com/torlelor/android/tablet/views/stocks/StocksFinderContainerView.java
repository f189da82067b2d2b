/*
 * Builds the stocks finder screen by inflating the container layout, taking its ViewFlipper and
 * adding a StocksFinderView as the flipper's first child. The same flipper is also passed to that
 * view's constructor.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.views.BloombergContainerView;

public class StocksFinderContainerView extends BloombergContainerView {
	
	// UI
	private	StocksFinderView   stocksFinderView;

	public StocksFinderContainerView(Activity context) {
		super(context);

		this.context = context;
		
		container = (ViewGroup)this.context.getLayoutInflater().inflate(R.layout.stocks_finder_container, null);
		
		flipper = (ViewFlipper)container.findViewById(R.id.flipper);
		
		stocksFinderView = new StocksFinderView(context, flipper);
        flipper.addView(stocksFinderView.getView());

        // The tag lets code holding only the container view reach this object.
        container.setTag(this);
	}
}
