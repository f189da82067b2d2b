/*
 * Builds the currencies pane. The constructor inflates the 7 or 10 inch pane layout, tags the
 * container with this pane and turns off hardware acceleration on it. It then paints the column
 * header black and attaches a CurrencyAdapter to the list, with the inherited item listener
 * registered for group items. getMarketCmd and getName return the pane's command string and
 * display name.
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

public class CurrencyPane extends MarketsPane {

    private static final String me="curPane";

    @Override
    protected String getMarketCmd() {
        return "currencydata";
    }

    @Override
    public String getName() {
        return "Currencies";
    }

    public CurrencyPane(Activity act, ViewFlipper fl, MarketsView mrktsView)
    {
        super(act, fl, mrktsView);

        Log.i(me, "being created");

        int res2use=R.layout.currency_pane_pad_7;
        if( BloombergHelper.getInstance().isBigTabletDevice() )
            res2use=R.layout.currency_pane_pad_10;
        container=(ViewGroup)act.getLayoutInflater().inflate(res2use, null);
        // The tag lets code that holds only the container view get back to this pane.
        container.setTag(this);
        BloombergHelper.disableHardwareAccelerationOnView(container);

        //adjust header color
        View hdr=container.findViewById(R.id.col_hdr);
        hdr.setBackgroundColor(act.getResources().getColor(R.color.black)); //just make header background black

        //grab list view
        list=(ExpandableListView)container.findViewById(R.id.list);

        adpt=new CurrencyAdapter(act);
        // The listener is registered before the adapter is given to the list.
        adpt.registerGroupItemListener(itemListener);
        list.setAdapter(adpt);
    }
}
