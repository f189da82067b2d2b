/*
 * Callback contract for list rows: binding an item to a view, row clicks, reuse of a recycled
 * view, and changes to the item list.
 */
package com.torlelor.android.tablet.common;

import android.view.View;

public interface ListItemListener {
	public void onViewBound(View view, Object item);
	public void onItemClicked(View item);
	public void onViewReused(View convertView);
	public void onItemListChanged();
}
