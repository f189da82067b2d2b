package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.views.BloombergContainerView;

/**
 * Top-level markets container. Its flipper holds the MarketsView.
 */
public class MarketsContainerView extends BloombergContainerView {
    MarketsView markets;

    public MarketsContainerView(Activity parent) {
        super(parent);
        // (context has already been set at this point)
        // create container
        container =
                (ViewGroup) context.getLayoutInflater().inflate(
                        R.layout.markets_container,
                        null);
        // store the flipper locally - very handy
        flipper = (ViewFlipper) container.findViewById(R.id.flipperPanel);
        // create and connect to the MarketsView subpanel
        markets = new MarketsView(parent, flipper);
        flipper.addView(markets.getView());
        // The tag lets code holding the container view reach this object.
        container.setTag(this);
    }
}
