/*
 * Builds the child rows of an expandable markets list as FutureRowLayout views. getChildView
 * reuses the recycled view only when its item child is a FutureRowLayout, telling that row and the
 * adapter's reuse hook about it; otherwise it inflates the row layout for a regular or big tablet.
 * It then tags the view with the group position, child position and item, attaches the shared
 * click listener and fills the row.
 */
package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Data adapter for Future rows.
 * 
 */
public class FutureAdapter extends MarketsDataAdapter
{	
	public FutureAdapter(Context context) 
	{
		super(context);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View v = null;
        if (convertView != null)
        {
        	View item = convertView.findViewById(R.id.item);
            if ( item != null && item instanceof FutureRowLayout )
            {
            	((FutureRowLayout)item).onLayoutReused();
            	notifyChildViewReused(convertView);
            	v = convertView;
            }     
        }
        if ( v == null )     
        {    
        	int layoutRes = R.layout.future_row_pad_7;
        	if ( BloombergHelper.getInstance().isBigTabletDevice() )
        	{
        		layoutRes = R.layout.future_row_pad_10;
        	}        	
        	v = inflater.inflate(layoutRes, parent, false);
        }				
        FutureRowLayout row = (FutureRowLayout)v.findViewById(R.id.item) ;   
        // A view without an item row is returned unbound, with no tag, listener or data.
        if ( row != null )
        {
        	MarketSecurityItem temp = this.getItem(groupPosition, childPosition);

        	v.setTag(new ChildItem(groupPosition, childPosition, temp));
        	v.setOnClickListener(this.myListener);
        	row.updateData(temp);
        	notifyChildViewBound(v, temp);
        }		
        return v; 		
	}	
}
