package com.torlelor.android.tablet.views.markets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.entities.MoversChangeStats;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Data adapter over backend data, designed to be understood by ExpandableListView
 *
 *
 */

public class MoversAdapter extends MarketsDataAdapter {
  private static final String TAG = "MvrsAdpt";

  // This adapter always work closely with owner page
  MarketsMoversPane owner = null;

  public MoversAdapter(Context context, MarketsMoversPane owner) {
    super(context);
    this.owner = owner;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return getItem(groupPosition, childPosition);
  }


  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent) {
      View v = null;
    
     
      // A recycled view is reused only if it holds a MoversRowLayout. Otherwise a new row is
      // inflated.
      if(convertView != null){
          View item = convertView.findViewById(R.id.item);
          if(item != null && item instanceof MoversRowLayout){
              ((MoversRowLayout)item).onLayoutReused();
              notifyChildViewReused(convertView);
              v = convertView;
          }
      }
      
      if(v == null){
          int id = R.layout.movers_row_pad_7;
          if(BloombergHelper.getInstance().isBigTabletDevice() == true){
              id = R.layout.movers_row_pad_10;
          }
          v = inflater.inflate(id, parent, false);
      }

    MoversRowLayout row = (MoversRowLayout)v.findViewById(R.id.item);
    if (row != null) {
      MarketSecurityItem child = getItem(groupPosition, childPosition);
      MoversChangeStats growth = getStats(groupPosition);

      // Associate itemData with the row
      v.setTag(new ChildItem(groupPosition, childPosition, child));
      v.setOnClickListener(myListener);

      // The flag is true only for children 0–4 of each group.
      row.updateData(child, growth, (childPosition < 5));
      
      notifyChildViewBound(v, child);
    }

    return v;
  }


  @Override
  public int getChildrenCount(int groupPosition) {
      return owner.getMoversCount(groupPosition);
  }


  @Override
  public Object getGroup(int groupPosition) {
    return owner.getIndex(groupPosition);
  }


  @Override
  public int getGroupCount() {
    return owner.getIndexCount();
  }


  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View v;

    if (convertView == null) {
      int id = R.layout.indices_group_hdr_pad_7;

      if (BloombergHelper.getInstance().isBigTabletDevice() == true) {
        id = R.layout.indices_group_hdr_pad_10;
      }
      v = LayoutInflater.from(context).inflate(id, parent, false);
    } else {
      v = convertView;
    }

    // grpViews and status are sized in onNewIndicesList(). It must run whenever the group count
    // changes, or these writes go out of bounds.
    grpViews[groupPosition] = v;

    Object grp = getGroup(groupPosition);
    MarketSecurityItem ref = null;
    
    if(grp instanceof MarketSecurityItem){
      ref = (MarketSecurityItem) grp; 
    }
    v.setTag(ref);

    TextView text = (TextView) v.findViewById(R.id.title);
    if(text != null)
    {
      text.setText(ref.ShortName);
    }
    // Tracks the list's current expansion so the packed status reflects it.
    status[groupPosition] = isExpanded;
    ImageView icon = (ImageView)v.findViewById(R.id.icon);
    if(icon != null)
    {
       // Set the status icon
      icon.setImageResource(isExpanded ? R.drawable.collapse_arrow_down : R.drawable.collapse_arrow_right);

    }

      return v;
  }


  /**
   * Whenever the underlying data source changes, this method must be called so that the
   * data set observers are notified and the bindings between adapter and views are updated
   * @param context
   */
  public void onNewIndicesList(Activity context) {
    // Cache the group number and re-initialize: views[] and status[]
    int idxCnt = owner.getIndexCount();
    // Until the UI thread sizes them exactly, the arrays only grow, so neither the old positions
    // nor a notify that comes first with the new count go out of bounds.
    if (grpViews == null || grpViews.length < idxCnt) {
      grpViews = new View[idxCnt];
      super.status = new boolean[idxCnt];
    }

    // Call super's so that DataSetObservers will be notified properly
    context.runOnUiThread(new Runnable() {
      public void run() {
        // The arrays are replaced before observers are notified, so redraws see the new group count.
        int cnt = owner.getIndexCount();
        grpViews = new View[cnt];
        MoversAdapter.super.status = new boolean[cnt];
        onDataChanged();
      }
    });

    Log.i(TAG, "onNewsIdxLst() with " + idxCnt + " items");
  }

  /**
   * Notifies the registered observers that the data has changed
   */
  public void onDataChanged() {
    super.notifyChangeToObservers();
  }

  @Override
  public boolean isEmpty() {
      return owner.isDataEmpty();
  }

  @Override
  public MarketSecurityItem getItem(int grpIdx, int childIdx) {
      return owner.getItem(grpIdx, childIdx);
  }
  
  private MoversChangeStats getStats(int grpIdx){
      return owner.getStats(grpIdx);
  }
}
