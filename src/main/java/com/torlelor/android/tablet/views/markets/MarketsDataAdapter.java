package com.torlelor.android.tablet.views.markets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.BlpDataAdapter;
import com.torlelor.android.tablet.entities.MarketItem;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;

/**
 * This is an expandable list view adapter to deal with catgeories across
 * indices, and movers market data
 * @see com.torlelor.android.tablet.entities.MarketItem
 */
public abstract class MarketsDataAdapter extends BlpDataAdapter {
	protected ArrayList<MarketItem> data;
	private static final String me = "mktsAdpt";
	
	/**
	 * @param cntxt The context will be used to inflate layout files to create views
	 */
	public MarketsDataAdapter(Context cntxt) {
		super(cntxt);
	}

    /**
     * Method to de-couple the adapter data (objects) from the actual view. Obtain an object
     * for a certain position which are specified by a group and child coordinates. The
     * integer arguments should be within the range denoted by the corresponding counts.
     */
	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// Only a missing list yields null; positions are expected to be within getGroupCount() and
		// getChildrenCount().
		return (null == data)? null : data.get(groupPosition).Securities.get(childPosition);
	}

	/**
	 * @param groupPosition - the position (0 based) of the item in the first level
	 * @return the number of children items in the second level
	 */
	@Override
	public int getChildrenCount(final int groupPosition) {
		// Unlike getChild(), an out-of-range group gives 0 rather than an exception.
		return (null == data || 
				groupPosition < 0 || 
				groupPosition >= data.size())? 0 : data.get(groupPosition).Securities.size();
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return (null == data)? null : data.get(groupPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		View v = convertView;
        if (v == null) {
        	final LayoutInflater inflater1 = LayoutInflater.from(context); /** constructing views is expensive. Hence guard against it */
        	int layoutId = (BloombergHelper.getInstance().isBigTabletDevice())? R.layout.indices_group_hdr_pad_10 :
        		R.layout.indices_group_hdr_pad_7;
            v = inflater1.inflate(layoutId, parent, false);
        } 
        
        /** cache views */
        grpViews[groupPosition] = v;
        
        // The MarketItem is kept on the view so handlers can recover the group from it.
        v.setTag(data.get(groupPosition));
        
        TextView tv = (TextView) v.findViewById(R.id.title);
        if (null != tv)
        	tv.setText(data.get(groupPosition).Description);
        
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        // A true status entry shows the down arrow, false the right arrow.
        if (null != icon)
        	icon.setImageResource((status[groupPosition])? R.drawable.collapse_arrow_down : R.drawable.collapse_arrow_right);
        	
        return v;
	}

    @Override
	public int getGroupCount() {
		return (null == data)? 0 : data.size();
	}

	@Override
	public boolean isEmpty() {
		return (null == data || 0 == data.size());
	}

	@Override
	protected String getGroupName(int grpPos) {
		Object grp = getGroup(grpPos);
		// Falls back to "Unknown" when the group is null or of neither type.
		return ((null != grp) && (grp instanceof com.torlelor.android.tablet.entities.MarketItem))?
			((com.torlelor.android.tablet.entities.MarketItem) grp).Description :
				((null != grp) && (grp instanceof com.torlelor.android.tablet.entities.MarketSecurityItem))?
						((com.torlelor.android.tablet.entities.MarketSecurityItem) grp).ShortName : "Unknown";
	}

	/**
	 * Caller should guard this with a critical section. We publish {@link #data}
	 * @param listIdx List of index items
	 */
	public void setData(final ArrayList<MarketItem> listIdx) {
		data = listIdx;		
		/** we've got to create views for the new group */
		int count = (null == data)? 0 : data.size();
		// grpViews and status are reallocated to the new group count on every call, so all groups
		// start collapsed (false) and a null list gives zero-length arrays.
		grpViews = new View[count];
		status = new boolean[count];
		
		// Logs -1 for a null list so it is told apart from an empty one.
		Log.i(me, new StringBuilder("setData() with ").append((null == listIdx)? -1 : listIdx.size()).append(" items").toString());
		// Observers are notified only after the arrays match the new data size.
		notifyChangeToObservers();
	}

	public MarketSecurityItem getItem(final int grpPos, final int chldPos) {
		// Returns null instead of throwing for a null list or out-of-range group; getItemImpl()
		// does the same for the child position.
		return ((null != data) && 
				(data.size() != 0) && 
				(grpPos >= 0) && 
				(grpPos < data.size()))?
			getItemImpl(grpPos, chldPos) : null;
	}
	
	private MarketSecurityItem getItemImpl(final int grpPos, final int chldPos) {
		final MarketItem grp = data.get(grpPos);
		return ((null != grp) && (chldPos >= 0) && (chldPos < grp.Securities.size()))?
				(MarketSecurityItem)grp.Securities.get(chldPos) : null;
	}
	
	/**
	 * Carries both positions with the item so a click can find the whole group; as an inner class
	 * each instance also holds its adapter.
	 */
	public class ChildItem {
		public int grpPos, chldPos;
		public MarketSecurityItem item;
		public ChildItem(final int g, final int c, final MarketSecurityItem i) {
			grpPos = g; chldPos = c; item = i;
		}
	}
}
