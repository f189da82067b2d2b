package com.torlelor.android.tablet.common;

import android.view.View;

/**
 * Interface for listening to GroupItems and ChildViews.
 */
public interface GroupItemListener {
    /**
     * Called when a group item has been collapsed.
     */
    public void onGroupCollapsed(int groupPosition);
    
    /**
     * Called when a group item has been expanded.
     */
    public void onGroupExpanded(int groupPosition);
    
    /**
     * Called when a view has been clicked within the expandable 
     * list view.
     */
    public void onItemClicked(View view);
    
    /**
     * Called when a childView is created or bound.
     */
    public void onChildViewBound(View view, Object childViewModel);
    
    /**
     * Called when a childView is reused.
     */
    public void onChildViewReused(final View view); 

}
