/*
 * Lets the user reorder and tick news categories and switch a video strip on or off, then writes
 * the result back to the news data store on Save. The constructor inflates a small or large tablet
 * layout, scales some rows by the DPI ratio, and wires drag, drop and Save handlers.
 * loadCategories copies the store's categories, except "Featured", into a working list of
 * SimpleCategory that CategoryAdapter shows; drops reorder that list and checkbox clicks flip its
 * selected flags. Save first applies the video strip choice, then re-inserts "Featured", matches
 * entries to store categories by title, returns to the news panel and, if anything changed, saves
 * categories, small-tablet group status and resets the headline list. Save reads the working list
 * without a null check, so loadCategories must have run first.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.DraggableListView;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsCategoryEditView extends BloombergView {

	private static final String me = "newsCatEditVw";
	private static final String noName = "No Name";

	/**
	 * One '1' or '0' per checked category after the store's first entry, in store order; read only
	 * on small tablets during save.
	 */
	private String catGroupStatus;

	/**
	 * Working copy edited by drags and checkboxes; "Featured" is absent until save puts it back at
	 * index 0.
	 */
	private ArrayList<SimpleCategory> categories;
	private DraggableListView list;
	private CategoryAdapter adpt;

	public NewsCategoryEditView(Activity context, ViewFlipper parentView) {
		super(context, parentView);
		int layoutId = R.layout.news_category_edit_pad_7;
		if (BloombergHelper.getInstance().isBigTabletDevice()) {
			layoutId = R.layout.news_category_edit_pad_10;
		}
		container = (ViewGroup) context.getLayoutInflater().inflate(layoutId, null);
		container.setTag(this);

		// Adjust header height
		RelativeLayout hdr = (RelativeLayout)container.findViewById(R.id.headerNewsCategory);
		BloombergHelper.getInstance().dpiScaleStdHeader(hdr);

		container.setBackgroundColor(context.getResources().getColor(R.color.mediumgray));

		// dpi scale the checkbox row
		View videoStripRow = container.findViewById(R.id.video_strip_check_label);
		if (videoStripRow != null) {
			ViewGroup.LayoutParams lp = videoStripRow.getLayoutParams();
			if (lp != null) {
				// The row height from the layout is multiplied by the DPI ratio, e.g. 40 at ratio
				// 1.5 becomes 60.
				lp.height = (int)(lp.height * BloombergHelper.getInstance().getDPIScalingRatio());
				videoStripRow.setLayoutParams(lp);
			}
		}
		CheckBox checked = (CheckBox) container.findViewById(R.id.videostripchecked);
		if (checked != null) {
			// Starting from the stored flag lets save detect a change by comparing against it.
			checked.setChecked(BloombergHelper.getInstance().isVideoStripChecked());
		}

		View frame = container.findViewById(R.id.frame);
		frame.setBackgroundColor(context.getResources().getColor(R.color.mediumgray));

		adpt = new CategoryAdapter();

		list = (DraggableListView) container.findViewById(R.id.list);
		list.setAdapter(adpt);
		list.setDragListener(new DraggableListView.DragListener() {
			public void drag(int from, int to) {
				onCategoryDragged(from, to);
			}
		});
		list.setDropListener(new DraggableListView.DropListener() {
			public void drop(int from, int to) {
				onCategoryDropped(from, to);
			}
		});

		Button btnSave = (Button) container.findViewById(R.id.btnHeaderRight);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewsMetrics.reportEditCategoryViewAction("Save");
				onSaveChanges();
			}
		});
	}

	private NewsContainerView getNewsContainerPanel(Activity context) {
		return ((Main) context).getNewsContainerPanel();
	}

	//
	// Lifecycle event handlers
	//
	@Override
	public void onActivated(int fromWhere) {
		super.onActivated(fromWhere);
		NewsMetrics.reportOrientation("CategoryEditView");
	}

	/**
	 * Rebuilds the working list in store order, reusing the same list object so the adapter keeps
	 * reading it.
	 */
	public void loadCategories() {
		ArrayList<Category> allCats = NewsDataStore.getInstance().getCategories();

		if (categories == null) {
			categories = new ArrayList<SimpleCategory>();
		} else {
			categories.clear();
		}
		for (Category cat : allCats) {
			// "Featured" is never placed in the editable list, so it cannot be dragged or unticked
			// here.
			if (cat.title.compareTo("Featured") != 0) {
				SimpleCategory simpleCat = new SimpleCategory(cat.title, cat.checked);
				categories.add(simpleCat);
			}
		}
		adpt.notifyDataSetChanged();
	}

	private int getCategoryCount() {
		return categories == null ? 0 : categories.size();
	}
	private SimpleCategory getCategory(int pos) {
		return (categories != null && pos >= 0 && pos < categories.size()) ? categories.get(pos) : null;
	}

	private void onSaveChanges() {
		changeVideoStripIfNeeded();
		changeCategoriesIfNeeded();
	}

	private void changeVideoStripIfNeeded() {
		// Without the small-tablet headlines view nothing happens, and the stored flag is also
		// left as it was.
		if (getNewsContainerPanel(context).getNewsHdlsVw7() == null) {
			return;
		}
		CheckBox checked = (CheckBox) container.findViewById(R.id.videostripchecked);
		if (checked != null) {
			// Only a real change is stored and pushed to the headlines view.
			if (BloombergHelper.getInstance().isVideoStripChecked() != checked.isChecked()) {
				BloombergHelper.getInstance().setVideoStripChecked(checked.isChecked());
				if (!checked.isChecked()) {
					getNewsContainerPanel(context).getNewsHdlsVw7().disableVideoStrip();
				} else {
					getNewsContainerPanel(context).getNewsHdlsVw7().enableVideoStrip();
				}
			}
		}
	}

	private void changeCategoriesIfNeeded() {
		final String logPrefix = "chngctg: ";
		boolean changed = false;
		// Reflect order change and new category selection
		ArrayList<Category> oldCats = NewsDataStore.getInstance().getCategories();
		// Restoring "Featured" at the head, selected, makes the working list line up index for
		// index with the store list, which includes it.
		categories.add(0, new SimpleCategory("Featured", true));
		// The numbers of categories in View should have no change at all!!
		// If it does change, it must be that big problem
		// Abort!

		final int cnt = oldCats.size();

		// A count mismatch returns to the panel without saving anything.
		if (cnt != categories.size()) {
			Log.e(me, logPrefix + "abort. Number of categories changed! Why!");

			getNewsContainerPanel(context).back();
			return;
		}
		// Name -> Category
		HashMap<String, Category> title2Cat = new HashMap<String, Category>();
		// Title lookup; if two store entries shared a title, the later one would win.
		for (int i = 0; i < cnt; i++) {
			title2Cat.put(oldCats.get(i).title, oldCats.get(i));
		}
		final boolean isSmallTab = ((! BloombergHelper.getInstance().isBigTabletDevice()) ? true : false) ;
		// Name -> Bool. Used on small tab
		HashMap<String, Boolean> title2GrpStatus = new HashMap<String, Boolean>();
		if (isSmallTab) {
			// Starts at 1 to skip the store's first entry, and pos advances only when a status
			// char is consumed; e.g. status "10" with checked A, B, C gives A true, B false, C
			// false.
			for (int i = 1, pos = 0; i < cnt; i++) { 
				if (oldCats.get(i).checked) {
					if (catGroupStatus == null || pos >= catGroupStatus.length()) {
						title2GrpStatus.put(oldCats.get(i).title, false);
					} else {
						title2GrpStatus.put(oldCats.get(i).title, catGroupStatus.charAt(pos) == '1');
						pos ++;
					}
				}
			}
		}

		ArrayList<Category> newCats = new ArrayList<Category>();
		int numOfShown = 0;

		// Code to populate new status!

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cnt; i++) {
			// A title missing from the store stops the save without going back or storing.
			Category item = title2Cat.get(categories.get(i).title);
			if (item == null) {
				Log.e(me, logPrefix + "abort. Cat " + categories.get(i).title + " not found in store!");
				return;
			}

			// Unticking hides the category; ticking shows it only while fewer than 6 have been
			// shown in this loop, and numOfShown counts only those newly shown here.
			if (item.checked != categories.get(i).selected) {
				if (!changed) changed = true;
				item.checked = categories.get(i).selected;
				// when unselection, don't show it anymore
				if (!item.checked && item.shown) {
					item.shown = false;
				} 
				// allow selected item to be shown.
				else if (item.checked && !item.shown && numOfShown < 6) {
					item.shown = true;
					++numOfShown;
				}
			}
			// Any difference reported by Category.equals between the store entry at this index and
			// the item placed here also counts as a change.
			if (!changed) {
				if (!oldCats.get(i).equals(item)) {
					changed = true;
				}
			}
			newCats.add(item);
			// remove it so that we know we have visited it, & ignore it.
			title2Cat.remove(item.title);
			// The new status string follows the new order; known group status is carried over by
			// title, and a newly ticked category defaults to "1".
			if (isSmallTab && !item.title.equals("Featured") && item.checked) {
				Boolean oldStatus = title2GrpStatus.get(item.title);
				boolean newStatus = (oldStatus != null) ? oldStatus.booleanValue() : true;
				sb.append(newStatus ? "1" : "0");
			}
		}
		if (changed) {
			// The headlines view is marked before back(), while the store itself is only updated
			// after it.
			getNewsContainerPanel(context).markHeadlinesViewWillReset();
		}

		getNewsContainerPanel(context).back();

		if (changed) {
			NewsDataStore.getInstance().setCategories(newCats);
			if (isSmallTab) {
				NewsHeadlinesView7.saveCategoryGroupStatus(sb.toString());
			}
			getNewsContainerPanel(context).resetNewsCatsHdlsViewList();
		}
	}

	/**
	 * Dragging has no effect; the list changes only on drop.
	 */
	private void onCategoryDragged(int from, int to) {
	}

	private void onCategoryDropped(int from, int to) {
		Log.i("newsCatEditVw", "category dropped from " + from +" to " + to);
		if (from != to) {
			NewsMetrics.reportEditCategoryViewAction("Drag");
			// Moving up, the item goes straight to index to; moving down, removing from shifts
			// later indexes by one, so from 1 to 4 ends at index 3.
			if (from > to) {
				SimpleCategory tmp = categories.remove(from);
				categories.add(to, tmp);
			} else {
				SimpleCategory tmp = categories.remove(from);
				categories.add(to - 1, tmp);
			}
			adpt.notifyDataSetChanged();
		}
	}

	@Override
	public void onResize() {
		super.onResize();
		NewsMetrics.reportOrientation("CategoryEditView");
	}

	@Override
	public void onActivityInvisible() {
		Metrics.reportLeaveAction("News");
	}
	
	/**
	 * Must be called before Save for small-tablet group status to be carried over; otherwise every
	 * entry reads false.
	 */
	public void setCategoryGroupStatus(String status) {
		Log.w(me, "catStatus set as " + status);
		catGroupStatus = status;
	}

	private class CategoryAdapter extends BaseAdapter {

		private static final String me ="CategoryAdpt";
		/**
		 * Checkbox state for a position with no category.
		 */
		private static final boolean defSelectState = false;

		private int rowLayoutId = R.layout.news_category_edit_row_pad_7;

		public CategoryAdapter () {
			if (BloombergHelper.getInstance().isBigTabletDevice()) {
				rowLayoutId = R.layout.news_category_edit_row_pad_10;
			}
		}

		/**
		 * Recycled rows only get their drawing cache cleared and contents shown again; new rows
		 * are inflated and scaled once, with a fallback height of 60 or 50 times the DPI ratio
		 * when the layout gives no params.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup row = null;
			if (convertView != null) {
				row = (ViewGroup) convertView;
				row.destroyDrawingCache();
				DraggableListView.showItemContents(row, true);
			} else {
				row = (ViewGroup) context.getLayoutInflater().inflate(rowLayoutId, parent, false);
				View r = row.findViewById(R.id.row);
				ViewGroup.LayoutParams lp = r.getLayoutParams();
				// use Dpi scaling to adjust row height
				if (lp != null) {
					lp.height = (int)(lp.height * BloombergHelper.getInstance().getDPIScalingRatio());
				} else {
					int i = BloombergHelper.getInstance().isBigTabletDevice() ? 60 : 50; 
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(i * BloombergHelper.getInstance().getDPIScalingRatio()));
				}
				r.setLayoutParams(lp);
				r.setBackgroundColor(context.getResources().getColor(R.color.black));
				View icon = r.findViewById(R.id.icon);
				lp = icon.getLayoutParams();
				if (lp != null) {
					// Icon grows by the DPI ratio and a further 10%, e.g. 32 at ratio 1.5 becomes
					// 52.
					lp.width = (int)(lp.width * BloombergHelper.getInstance().getDPIScalingRatio() * 1.1);
					lp.height = (int)(lp.height * BloombergHelper.getInstance().getDPIScalingRatio() * 1.1);
					icon.setLayoutParams(lp);
				}
				// make row background black
				row.setBackgroundColor(context.getResources().getColor(R.color.black));
			}

			SimpleCategory cat = (SimpleCategory) getItem(position);
			TextView name = (TextView) row.findViewById(R.id.label);
			if (name != null) {
				name.setText(cat != null ? cat.title : noName);
			}

			CheckBox checked = (CheckBox) row.findViewById(R.id.checked);
			if (checked != null) {
				checked.setChecked(cat != null ? cat.selected : defSelectState);
				checked.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The category is read from the row's tag, set below, so a recycled row
						// always edits the category it currently shows; this expects the checkbox
						// two levels under the row.
						Object tag = ((View)v.getParent().getParent()).getTag();
						if (tag instanceof SimpleCategory) {
							NewsMetrics.reportEditCategoryViewAction("UpdateSelect");
							SimpleCategory cat = (SimpleCategory) tag;
							cat.selected = ((CheckBox)v).isChecked();
						}
					}
				});
			}
			row.setTag(cat);

			return row;
		}

		public int getCount() {
			int cnt = getCategoryCount();
			return cnt;
		}

		public Object getItem(int position) {
			SimpleCategory cat = getCategory(position);
			return cat;
		}

		/**
		 * Ids are positions, so they change when a row is dropped elsewhere.
		 */
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Title plus the selection flag, edited in place by the checkbox listener.
	 */
	private class SimpleCategory {
		public String title;
		public boolean selected;

		public SimpleCategory(String title, boolean selected) {
			super();
			this.title = title;
			this.selected = selected;
		}

		public String toString() {
			return "SmplCat[" + title + ", " + selected + "]";
		}
	}
}
