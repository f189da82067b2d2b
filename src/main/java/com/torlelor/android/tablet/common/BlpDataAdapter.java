/*
 * Provides the shared behavior of an expandable list adapter: an id scheme, a per-group expanded
 * flag, and two callback lists. Subclasses supply the group and child data and fill grpViews and
 * status. When the list view expands or collapses a group, onGroupExpanded and onGroupCollapsed
 * swap the arrow icon in the cached group view. They tell GroupItemListeners only when the stored
 * flag disagrees, which is how a user action is told apart from a state set in advance through
 * setGroupStatus. DataSetObservers and GroupItemListeners live in separate lists, each guarded by
 * its own lock, and both reject null and equal duplicates.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;

import com.torlelor.android.tablet.R;

import java.util.ArrayList;

public abstract class BlpDataAdapter implements ExpandableListAdapter {

	/**
	 * Tag used by every Log call in this class.
	 */
	private static final String me               = "blpAdpt";

	/**
	 * Guards observers; lsnrLock guards listeners, so holding one lock never waits on the other.
	 */
	private Object obsvLock                      = new Object();
	private Object lsnrLock                      = new Object();

	protected Context context                    = null;
	protected LayoutInflater inflater            = null;

	private ArrayList<DataSetObserver> observers = null;
	protected View.OnClickListener myListener    = null;
	private ArrayList<GroupItemListener> listeners = null;

	/**
	 * Group views indexed by group position, read by changeGroupIconRes to swap the arrow icon; it
	 * must be set before the expand and collapse callbacks pass their status checks.
	 */
	protected View[] grpViews = null;
	/**
	 * Expanded flag per group position (true = expanded); while null, both expand and collapse
	 * callbacks return at once.
	 */
	protected boolean[] status = null;

	public BlpDataAdapter(Context ctx) {
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		observers = new ArrayList<DataSetObserver>();
		listeners = new ArrayList<GroupItemListener>();

		// Forwards any click it is attached to to every registered GroupItemListener in order,
		// holding lsnrLock.
		myListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(me, "Item click detected");

				synchronized (lsnrLock) {
					for (int i = 0; i < listeners.size(); i++) {
						GroupItemListener lsnr = listeners.get(i);
						lsnr.onItemClicked(v);
					}
				}
			}
		};
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child position doubles as child id, which getCombinedChildId relies on together with
		// hasStableIds.
		return childPosition;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// Packs group and child into one id, for example group 2, child 5 gives 2*1024+5+1 = 2054;
		// the +1 keeps child 0 (2049) apart from the group's own id 2048.
		return (groupId * 1024) + childId + 1;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return (groupId * 1024);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

		// Nothing tracked yet, so the icon is left alone and no listener is told.
		if (status == null)
			return;

		if (groupPosition >= status.length) {
			return;
		}

		// Change the group item icon to arrow down
		changeGroupIconRes(groupPosition, R.drawable.collapse_arrow_down);

		// If the status is already "false", the group was collapsed
		// by our own logic, not by the user's UI collapse action.
		if (status[groupPosition]) {
			Log.i(me, "Group " + getGroupName(groupPosition) + " is collapsed by user");
			
			// Recording the new state before notifying means a repeat collapse callback for this
			// group takes the "ourselves" branch instead of notifying twice.
			status[groupPosition] = false;

			// Notify the registered listeners
			synchronized (lsnrLock) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onGroupCollapsed(groupPosition);
				}
			}
		}
		else {
			Log.i(me, "Group " + getGroupName(groupPosition) + " is collapsed by ourselves");
		}
	}

	@Override
	public void onGroupExpanded(int groupPosition) {

		if (status == null) {
			Log.e(me, "onGrpExpanded(" + groupPosition + ") called too early. Status[] is null!");
			return;
		}

		if (groupPosition >= status.length) {
			Log.e(me, "onGrpExpanded(" + groupPosition + ")" +
			" called with invalid idx " + groupPosition +
			". arr sz is " + status.length);
			return;
		}

		// Change the group item icon to arrow right
		changeGroupIconRes(groupPosition, R.drawable.collapse_arrow_right);
		
		// If the status is already "true", the group was expanded
		// by our own logic, not by the user's UI expand action.
		if (!status[groupPosition]) {
			Log.i(me, "Group " + getGroupName(groupPosition) + " is expanded by user");
			
			// Same as in onGroupCollapsed: the flag is set first so a repeated expand callback is
			// not reported again.
			status[groupPosition] = true;

			// Notify the registered listeners
			synchronized (lsnrLock) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).onGroupExpanded(groupPosition);
				}
			}
		}
		else {
			Log.i(me, "Group " + getGroupName(groupPosition) + " is expanded by ourselves");
		}
	}

	/**
	 * Encodes one character per group in position order, for example {true, false, true} gives
	 * "101"; status must be set before calling.
	 */
	public String getPackedStatus() {

		StringBuilder sb = new StringBuilder(8);

		for (int i = 0; i < status.length; i++) {
			sb.append(status[i] ? "1" : "0");
		}

		return sb.toString();
	}

	/**
	 * Changes only the stored flag, without icon or listener updates; setting it before the list
	 * view expands or collapses a group makes the later callback see a matching state and skip the
	 * listeners. A null array or an out-of-range position is ignored.
	 */
	public void setGroupStatus(int grpPos, boolean yesNo) {
		if (status != null) {
			if ((grpPos >= 0) && (grpPos < status.length)) {
				status[grpPos] = yesNo;
			}
		}
	}

	/**
	 * Label used only in log messages; subclasses can override it to show a real name.
	 */
	protected String getGroupName(int grpPos) {
		return "[Grp " + grpPos + "]";
	}

	// Sets the icon image of the group view at the given position.
	private void changeGroupIconRes(int groupPosition, int imgResId) {

		// A position outside grpViews is logged and ignored, so the state change in the caller
		// still goes ahead.
		if (groupPosition < 0 || groupPosition >= grpViews.length) {
			Log.w(me, "Invalid grpPos: " + groupPosition);
			return;
		}

		View view = null;

		view = grpViews[groupPosition];

		if (view != null) {
			ImageView img = (ImageView)view.findViewById(R.id.icon);
			if (img != null) {
				img.setImageResource(imgResId);
			}
			else {
				Log.w(me, "Failed to find ImageView icon");
			}
		}
		else {
			Log.w(me, "View not found in grpViews array");
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

		// Ignore null input
		if (observer == null)
			return;

		// The duplicate check uses equals, so an observer equal to a registered one is rejected
		// even if it is a different object.
		synchronized (obsvLock) {
			// Ignore a duplicate registration request.
			if ((observers.size() > 0)) {

				for (int i = 0; i < observers.size(); i++) {
					DataSetObserver item = (DataSetObserver)observers.get(i);
					if (!item.equals(observer))
						continue;
					else {
						Log.w(me, "regDatSetObsv() ignored. Already exists. " +
						observer.getClass().toString());
						return;
					}
				}
			}

			observers.add(observer);
			Log.i(me, "regDatSetObsv() added. " + observer.getClass().toString());
			return;
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

		if (observer == null)
			return;

		// Removes only the first entry equal to the argument; the scan stops at the match.
		synchronized (obsvLock) {
			if (observers.size() > 0) {
				for (int i = 0; i < observers.size(); i++) {
					DataSetObserver item = (DataSetObserver)observers.get(i);

					if (!item.equals(observer)) {
						continue;
					}

					// Match! remove it from list
					observers.remove(i);
					Log.i(me, "unregDatSetObsv() OK. Removed. " + observer.getClass().toString());
					return;
				}
			}
		}

		// Not found to be removed.
		Log.w(me, "unregDatSetObsv() ignored. Not found. " + observer.getClass().toString());
		return;
	}

	// -------------------------------------------------------
	// Method:      notifyChangeToObservers()
	//
	// Description: Sends a change notification to each
	//              registered Observer, whose data is then
	//              out of date and needs to be re-pulled.
	//              
	// -------------------------------------------------------
	protected void notifyChangeToObservers(){

		// Calls onChanged on each observer in registration order while holding obsvLock.
		synchronized (obsvLock) {
			for (int i = 0; i < observers.size(); i++) {
				DataSetObserver item = (DataSetObserver)observers.get(i);
				item.onChanged();
				Log.i(me, "Notify observer of change. " + observers.get(i).getClass().toString());
			}
		}
	}

	// -------------------------------------------------------
	// Method:      registerGroupItemListener
	//
	// Description: Same behavior as registerDataSetObserver.
	//              
	// -------------------------------------------------------
	public void registerGroupItemListener(GroupItemListener lsnr) {

		// Ignore null input
		if (lsnr == null)
			return;

		synchronized (lsnrLock) {
			// Ignore a duplicate registration request.
			if ((listeners.size() > 0)) {

				for (int i = 0; i < listeners.size(); i++) {
					GroupItemListener item = (GroupItemListener)listeners.get(i);
					if (!item.equals(lsnr))
						continue;
					else {
						Log.w(me, "regItmLsnr() ignored. Already exists. " +
						lsnr.getClass().toString());
						return;
					}
				}
			}

			listeners.add(lsnr);
			Log.i(me, "regItmLsnr() added. " + lsnr.getClass().toString());
			return;
		}
	}

	// -------------------------------------------------------
	// Method:      unregisterGroupItemListener
	//
	// Description: Same behavior as unregisterDataSetObserver.
	//              
	// -------------------------------------------------------
	public void unregisterGroupItemListener(GroupItemListener lsnr) {

		if (lsnr == null)
			return;

		synchronized (lsnrLock) {
			if (listeners.size() > 0) {
				for (int i = 0; i < listeners.size(); i++) {
					GroupItemListener item = (GroupItemListener)listeners.get(i);

					if (!item.equals(lsnr)) {
						continue;
					}

					// Match! remove it from list
					listeners.remove(i);
					Log.i(me, "unregItmLsnr() OK. Removed. " + lsnr.getClass().toString());
					return;
				}
			}
		}

		// Not found to be removed.
		Log.w(me, "unregItmLsnr() ignored. Not found. " + lsnr.getClass().toString());
		return;
	}

	/**
	 * Passes a recycled child view to every GroupItemListener, in registration order, under
	 * lsnrLock.
	 */
	protected void notifyChildViewReused(View reUsedView) {

		synchronized (lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				GroupItemListener lsnr = listeners.get(i);
				lsnr.onChildViewReused(reUsedView);
			}
		}
	}

	/**
	 * Passes a child view together with the item just bound to it to every GroupItemListener,
	 * under lsnrLock.
	 */
	protected void notifyChildViewBound(View bndView, Object bndItem) {

		synchronized (lsnrLock) {
			for (int i = 0; i < listeners.size(); i++) {
				GroupItemListener lsnr = listeners.get(i);
				lsnr.onChildViewBound(bndView, bndItem);
			}
		}
	}
}
