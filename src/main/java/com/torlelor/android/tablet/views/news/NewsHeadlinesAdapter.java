/*
 * Adapts news categories and their headlines into a grouped list, with each category as a group
 * and its headlines as the children. setTopNewsData switches it to reading categories and
 * headlines from the NewsDataStore singleton, caching each category's headline list by URI.
 * setData switches it to caller-supplied lists. One of the two must run first, because the status
 * arrays are sized there and every query returns zero or null until a mode is set. In portrait the
 * list shrinks to a single group mapped to the current category, and on big tablets the current
 * story is left out of its children. The current category and story also drive paging, prev/next
 * navigation and read marking by story id.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.BlpDataAdapter;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class NewsHeadlinesAdapter extends BlpDataAdapter {
	private static final String me = "newsHdlsAdpt";
	
	public static final int MODE_UNLKNOWN = -1;
	public static final int MODE_LOCAL_LIST = 0;
	public static final int MODE_TOP_STORE = 1;
	
	/**
	 * Per-category flag in catLoadStatus; any other value, including the default 0, means the
	 * category is shown truncated with a load-more row.
	 */
	private static final char LOAD_STATUS_FULL = 'F';
	/**
	 * In landscape a category that is not fully loaded shows this many headlines plus one button
	 * row.
	 */
	private static final int firstShowCnt = 4;
	
	/**
	 * Multiplier that packs the story index and the story count into one int, so counts must stay
	 * below 1000 to decode back.
	 */
	private static final int PAGE_NUMBER_OFFSET = 1000;
	
	/** List mode, mode of news headline list.
	 * This adapter can operate in two modes.
	 * One mode is MODE_LOCAL_LIST mode, which uses a local data list to display.
	 * The other mode is MODE_TOP_STORE mode, which obtains categories and headlines from NewsDataStore.
	 */
	private int mode = MODE_UNLKNOWN;
	
	/**
	 * Headline lists keyed by category URI, filled lazily in top-store mode; this map is also the
	 * lock guarding mapSid2Item.
	 */
	private HashMap<String, ArrayList<NewsListItem>> cachedCatHdls = 
			new HashMap<String, ArrayList<NewsListItem>>();

	// Cached headline items by story id, used to mark stories read
	private HashMap<String, NewsListItem> mapSid2Item = 
			new HashMap<String, NewsListItem>();

	
	/**
	 * Local-list mode only: one headline list per category, indexed like categories.
	 */
	protected ArrayList<ArrayList<NewsListItem>> data;
	protected ArrayList<Category> categories;
	/**
	 * Index of the current category in the selected list or in categories; -1 until a mode is set.
	 */
	protected int curCatIdx = -1;
	/**
	 * Index of the current story in the full headline list of curCat, not in the possibly
	 * shortened visible list.
	 */
	protected int curStoryIdx = -1;
	protected Category curCat = null;
	/**
	 * One entry per category index, reallocated on every mode switch so that all categories start
	 * truncated again.
	 */
	private char[] catLoadStatus;
	private String loadMoreLable;
	private String loadingLabel;
	
	/**
	 * Tag attached to each child row, recording its group and child position and either the
	 * headline or the button label string shown in it.
	 */
	public class ChildItem {
		public int grpPos;
		public int chldPos;
		public NewsListItem item;
		public String btnLabel;
		public ChildItem(int grpPos, int chldPos, NewsListItem item, String btnLabel) {
			this.grpPos = grpPos;
			this.chldPos = chldPos;
			this.item = item;
			this.btnLabel = btnLabel;
		}
	}
	
	public NewsHeadlinesAdapter(Context context) {
		super(context);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItem(groupPosition, childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Top-store example in landscape: a downloaded category of 10 headlines that is not fully
		// loaded yields 5 rows, four headlines plus the load-more row.
		int result = 0;
		String prefix = "getChldCnt(" + groupPosition + ") ";
		
		if (isTopStoreMode()) {
			Category cat = getCategoryByGroupPos(groupPosition);
			int catIdx = grpPos2CatIdx(groupPosition);
			
			if (NewsDataStore.getInstance().hasHdlsOfACatBeenDownloaded(cat.title)) {
				// We have loaded headline list of current category
				result = getNumOfHdlsOfACat(cat.uri, cat.title);

				// Passing 100 as the child position makes the skip test pass whenever this is the
				// current category in portrait on a big tablet and curStoryIdx is at most 100.
				if (ifNeedSkipCurStory(groupPosition, 100)) {
					// Current category, Skip current story
					
					Log.i(me, prefix + "skipped cur story. Size-1. " + (result-1));
					--result;
				} else if ((result > firstShowCnt) && 
						(catLoadStatus[catIdx] != LOAD_STATUS_FULL)) {
					// List cnt larger than some number. Default only show first few.
					Log.i(me, prefix + "rtns " + result + ". Show top " + (firstShowCnt) + " w btn");
					// The extra row is the load-more button that getItem returns at position
					// firstShowCnt.
					result = firstShowCnt+1;
				} else {
					Log.i(me, prefix + "rtns " + result + ". Show all");
				}
			} else {
				// Haven't been downloaded yet. Show hint of loading.
				Log.i(me, prefix + " Cat not downloaded yet. Show hint");
				// The single row is the loading label that getItem returns while the headlines are
				// not yet downloaded.
				result = 1;
			}
			
		} else if (isLocalListMode()) {
			// An out-of-range group or missing data gives zero children instead of throwing.
			if (data != null && groupPosition >= 0 && 
					groupPosition < data.size()) {
				
				if (ifNeedSkipCurStory(groupPosition, 100)) {
					// Current category, Skip current story
					Log.i(me, "getChldCnt(" + groupPosition + ") skipped cur story. Size-1. " + (data.get(groupPosition).size()-1));
					result = data.get(groupPosition).size()-1;
					
				} else {
					// Not current category.
					Log.i(me, "getChldCnt(" + groupPosition + ") No skipping. Size. " + (data.get(groupPosition).size()));
					result = data.get(groupPosition).size();
				}
			}
		}
		return result;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getCategoryByGroupPos(groupPosition);
	}
	
	public Category getCategoryByGroupPos(int grpPos) {
		Category result = null;
		if (isTopStoreMode()) {
			int catIdx = grpPos2CatIdx(grpPos);
			result = NewsDataStore.getInstance().
					getCatInSelectedListByIdx(catIdx);
		} else if (isLocalListMode()) {
			result = categories.get(grpPos2CatIdx(grpPos));
		}
		return result;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			// Big tablets use the 10 layout and all other devices the 7 layout; the same choice is
			// made for child rows.
			int layoutID = R.layout.news_headline_group_hdr_pad_10;
			if (!BloombergHelper.getInstance().isBigTabletDevice()) {
				layoutID = R.layout.news_headline_group_hdr_pad_7;
			}
			v = LayoutInflater.from(context).inflate(layoutID, parent, false);
		}
		// Records the view by group position in the array sized by setData or setTopNewsData, so
		// groupPosition must stay within that size.
		grpViews[groupPosition] = v;
		
		Category cat = getCategoryByGroupPos(groupPosition);
		
		v.setTag(cat);
		
		TextView label = (TextView) v.findViewById(R.id.title);
		if (label != null) {
			// Upper-casing with Locale.US keeps the header text the same whatever the device
			// locale is.
			label.setText(cat.title.toUpperCase(Locale.US));
		}
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		if (iv != null) {
			iv.setImageResource(isExpanded?R.drawable.collapse_arrow_down:R.drawable.collapse_arrow_right);
		}
		
		return v;
	}

	@Override
	public int getGroupCount() {
		int result = 0;
		if (isTopStoreMode()) {
			result = NewsDataStore.getInstance().getNumberOfSelectedCats();
			// In portrait the list collapses to one group, and grpPos2CatIdx maps that group to
			// curCatIdx.
			if (result <= 0) {
				result = 0;
			} else if (BloombergHelper.getInstance().getScreenOrientation() == 
					Configuration.ORIENTATION_PORTRAIT) {
				// Portrait mode only shows the current category
				result = 1;
			}
		} else if (isLocalListMode()) {
			if (data == null) {
				result = 0;
			} else {
				result = data.size();
			}
		}
		return result;
	}

	@Override
	public boolean isEmpty() {
		boolean result = true;
		
		// Orientation does not matter here: the list counts as non-empty as soon as any category
		// exists.
		if (isTopStoreMode()) {
			if (NewsDataStore.getInstance().getNumberOfSelectedCats() > 0) {
				result = false;
			}
		} else if (isLocalListMode()) {
			if (data != null && data.size() != 0) {
				result = false;
			}
		}
		
		return result;
	}

	@Override
	protected String getGroupName(int grpPos) {
	    Category cat = getCategoryByGroupPos(grpPos);
		// Returns null for an unknown group, for example when no mode is set.
		return (cat!=null)?cat.title.toUpperCase(Locale.US):null;
	}

	public void setTopNewsData(String catUri, int hdlIdx) {
		// Resolves the category URI to its position in the store's selected list; the store
		// decides what happens when the URI is not found.
		this.curCatIdx = NewsDataStore.getInstance().getIdxOfCatInSelectedList(catUri);
		Log.i(me, "set2TopNewsData: curCatIdx="+curCatIdx);
		this.curCat = NewsDataStore.getInstance().getCatInSelectedListByIdx(curCatIdx);
		Log.i(me, "set2TopNewsData: curCat="+curCat);
		
		this.curStoryIdx = hdlIdx;
		
		// Arrays are sized by the number of selected categories, so group positions and category
		// indexes share one range in landscape.
		grpViews = new View[NewsDataStore.getInstance().getNumberOfSelectedCats()]; 
		
		status = new boolean[grpViews.length];
		
		catLoadStatus = new char[grpViews.length];
		
		Log.i(me, "setTopData() with " + catUri + " hdl=" + hdlIdx);
		
		// The mode is switched last and observers are notified only after all state has been
		// reset.
		this.mode = MODE_TOP_STORE; 
		
		notifyChangeToObservers();
	}

	public void setData(ArrayList<ArrayList<NewsListItem>> data, ArrayList<Category> cats, 
			int curCat, int curStory) {
		this.data = data;
		this.categories = cats;
		curCatIdx = curCat;
		curStoryIdx = curStory;
		// cats must be non-null and curCat a valid index into it, otherwise this line throws
		// before any state is set.
		this.curCat = cats.get(curCat);
		
		// Null data gives zero-length arrays, so fullyLoadCategory and resetCatLoadStatus then
		// ignore every index.
		grpViews = new View[(data==null)?0:data.size()]; 
		
		status = new boolean[grpViews.length];
		
		catLoadStatus = new char[grpViews.length];
		
		Log.i(me, "setData() with " + (data==null?-1:data.size()) + " items");
		
		this.mode = MODE_LOCAL_LIST;
		
		notifyChangeToObservers();
	}
	
	/**
	 * Returns a NewsListItem, a label String for button rows, or null when nothing exists at that
	 * position.
	 */
	public Object getItem(int grpPos, int chldPos) {

		Object result = null;
		if (isTopStoreMode()) {
			Category cat = getCategoryByGroupPos(grpPos);
			if (cat != null) {
				if (BloombergHelper.getInstance().getScreenOrientation() == 
						Configuration.ORIENTATION_PORTRAIT) {
					
					// Portrait example: with curStoryIdx 2 on a big tablet, child 2 maps to
					// headline 3, so the current story never appears in the list.
					if (ifNeedSkipCurStory(grpPos, chldPos)) {
						// Current category, Skip current story
						result = getHdlOfACatByIdx(cat.uri, cat.title, chldPos+1);
					} else {
						result = getHdlOfACatByIdx(cat.uri, cat.title, chldPos);					
					}
					
				} else {
					// Landscape mode
					
					if (NewsDataStore.getInstance().hasHdlsOfACatBeenDownloaded(cat.title)) {
						// Cat headline list already downloaded
						if ((chldPos >= firstShowCnt) &&
								catLoadStatus[grpPos] != LOAD_STATUS_FULL) {
							// List item count > firstShowCnt, current category not been fully loaded.
							// Show "Load More" button for load more / reload more
							result = new String(loadMoreLable);
						} else {
							// Within first few list items, category fully loaded.
							result = getHdlOfACatByIdx(cat.uri, cat.title, chldPos);
						}
					} else {
						// Show Loading ...
						result = new String(this.loadingLabel);
					}

				}
				
			}

		} else if (isLocalListMode()) {
			if (data != null && data.size() != 0 && grpPos >= 0 && 
					grpPos < data.size()) {
				
				ArrayList<NewsListItem> list = data.get(grpPos);
				
				if (ifNeedSkipCurStory(grpPos, chldPos)) {
					// With the skip, the last visible child maps to the list's final element; any
					// index past it gives null.
					if (chldPos+1 < list.size()) {
						result = list.get(chldPos+1);
					}
				} else {
					if (chldPos >= 0 && chldPos < list.size()) {
						result = list.get(chldPos);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Skipping applies only when all four conditions hold, so landscape and smaller devices always
	 * show the full list.
	 */
	private boolean ifNeedSkipCurStory(int grpPos, int chldPos) {
		int catIdx = grpPos2CatIdx(grpPos);
		
		boolean result = 
				( (catIdx == curCatIdx) && 
				  (chldPos >= curStoryIdx) &&
				  (BloombergHelper.getInstance().getScreenOrientation() == 
						Configuration.ORIENTATION_PORTRAIT) && 
				  (BloombergHelper.getInstance().isBigTabletDevice()) );
		return result;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v;
		// Assuming the view at a given position can never change its element type.
		if ((convertView != null) && 
			(convertView instanceof NewsHeadlineListRowLayout)) {
			v = convertView;
			notifyChildViewReused(v);
			((NewsHeadlineListRowLayout)v).onLayoutReused();
		} else {
			int layoutID = R.layout.news_headline_list_row_pad_10;
			if (!BloombergHelper.getInstance().isBigTabletDevice()) {
				layoutID = R.layout.news_headline_list_row_pad_7; 
			}
			v = inflater.inflate(layoutID, parent, false);
		}
		
		v.setOnClickListener(myListener);
		
		Object obj = getItem(groupPosition, childPosition);
		// Headline rows notify listeners of the bound item; button rows get a tag with a label and
		// no item, and null items get no tag at all.
		if (obj instanceof NewsListItem) {
			v.setTag(new ChildItem(groupPosition, childPosition, (NewsListItem)obj, 
					null));
			// Notify news listener 
			notifyChildViewBound(v, (NewsListItem)obj);
		} else if (obj instanceof String) {
			v.setTag(new ChildItem(groupPosition, childPosition, null, (String)obj));
		}

		((NewsHeadlineListRowLayout)v).updateData(obj);
		
		return v;
	}

	public void reDrawHeadlineList() {
		notifyChangeToObservers();
	}

	public void setCurStory(int grpPos, int chldPos) {
		// Converts the visible child position back to the index in the full list, the reverse of
		// the shift in getItem.
		if (ifNeedSkipCurStory(grpPos, chldPos)) {
			++chldPos;  // Skip
		}
		
		boolean catChanged = false;
		int catIdx = grpPos2CatIdx(grpPos);
		if (curCatIdx != catIdx) {
			Category cat = getCategoryByGroupPos(grpPos);
			// An unknown category leaves both the current category and the current story
			// unchanged.
			if (cat == null) {
				Log.w(me, "Cur story chnge ignore. Can not find Category. " + grpPos + ", " + chldPos);
				return;
			}
			Log.i(me, "Cur story chngd frm " + curCatIdx + "[" + curCat.title +
					"]" + curStoryIdx + " to " + catIdx + " " + cat.title + ", sty=" + chldPos);
			curCatIdx = catIdx;
			curCat = cat;
			catChanged = true;
		}
		
		if (curStoryIdx != chldPos) {
			if (!catChanged) {
				Log.i(me, "Cur story chngd from " + curStoryIdx + 
						" to " + chldPos);
			}
			curStoryIdx = chldPos;
			// Only portrait needs a redraw, because there the skipped row depends on curStoryIdx.
			if (BloombergHelper.getInstance().getScreenOrientation() == 
					Configuration.ORIENTATION_PORTRAIT) {
				reDrawHeadlineList();
			}
		}
	}
	
	public void setCurStoryInCurCategory(NewsListItem item) {
		if (item != null && item.guid != null && curCat != null) {
			if (isTopStoreMode()) {
					// Searches only the adapter's cache, so nothing changes if this category's
					// headlines have not been cached yet.
					ArrayList<NewsListItem> list = getCachedHeadlinesOfOneCat(curCat.uri);
					int idx = _findNewsItemInList(list, item);
					if (idx != -1) {
						Log.i(me, "Cur story chngd from " + curStoryIdx + 
								" to " + idx);
						// Observers are not notified here; the caller redraws if needed.
						curStoryIdx = idx; 
					}
			} else if (isLocalListMode()) {
				ArrayList<NewsListItem> list = _getNewsListInCurCategory();
				int idx = _findNewsItemInList(list, item);
				if (idx != -1) {
					Log.i(me, "Cur story2 chngd from " + curStoryIdx + 
							" to " + idx);
					curStoryIdx = idx;
				}
			}
			
		}
	}
	
	/**
	 * Returns the first position whose guid equals the item's, or -1; the caller ensures item.guid
	 * is non-null.
	 */
	private int _findNewsItemInList(ArrayList<NewsListItem> list, NewsListItem item) {
		int result = -1;
		if (list != null) {
			int cnt = list.size();
			for (int i = 0; i < cnt; i++) {
				if (item.guid.equals(list.get(i).guid)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	// P.S.: Assuming the category itself has not changed.
	public int getPageNumber() {
		int result = 0;
		if (isTopStoreMode()) {
			// curCat must be set, which setTopNewsData does from the store.
			int storyCnt = getNumOfHdlsOfACat(curCat.uri, curCat.title);
			if (storyCnt <= 0) {
				storyCnt = 0;
			}
			result = cteatePageNumber(curStoryIdx, storyCnt);
		} else if (isLocalListMode()) {
			ArrayList<NewsListItem> list = _getNewsListInCurCategory();
			if (list != null) {
				result = cteatePageNumber(curStoryIdx, list.size());
			}
		}
		return result;
	}
	
	/**
	 * Example: story index 3 of 25 gives 3*1000+25 = 3025, and the two parse methods recover 3 and
	 * 25 from it.
	 */
	private static int cteatePageNumber(int curStoryIdx, int storyCnt) {
		return (curStoryIdx*PAGE_NUMBER_OFFSET + storyCnt);
	}
	
	public int parseCurStoryIdxFromPageNumber(int pageNo) {
		int result = 0;
		// Zero or negative page numbers decode to 0 in both parsers.
		if (pageNo > 0) {
			result = pageNo/PAGE_NUMBER_OFFSET;
		}
		return result;
	}

	public int parseTotalStoryCntFromPageNumber(int pageNo) {
		int result = 0;
		if (pageNo > 0) {
			result = pageNo % PAGE_NUMBER_OFFSET;
		}
		return result;
	}

	public boolean hasPrevStory() {
		boolean result = false;
		if (isTopStoreMode()) {
			int idxMax = getNumOfHdlsOfACat(curCat.uri, curCat.title);
			// The first story never has a previous one; the count only confirms that headlines
			// exist.
			if (idxMax > 0 && curStoryIdx > 0) {
				result = true;
			}
		} else if (isLocalListMode()) {
			ArrayList<NewsListItem> list = _getNewsListInCurCategory();
			if (list != null && curStoryIdx > 0) {
				result = true;
			}
		}
		
		return result;
	}

	public boolean hasNextStory() {
		boolean result = false;
		if (isTopStoreMode()) {
			int idxMax = getNumOfHdlsOfACat(curCat.uri, curCat.title);
			if (idxMax <= 0) {
				result = false;
			} else {
				// Example: with 10 headlines, index 9 is the last one, so 9 < 9 fails.
				result = (curStoryIdx < idxMax-1);
			}
		} else if (isLocalListMode()) {
			ArrayList<NewsListItem> list = _getNewsListInCurCategory();
			Log.w(me, "hasNxt: curStory=" + curStoryIdx + ", total=" + 
					((list!=null)?list.size():-1));
			if (list == null) {
				result = false;
			} else {
				result = (curStoryIdx < list.size()-1);
			}
		}
		return result;
	}

	/**
	 * offset is relative, for example -1 or +1; a target outside 0 to count-1 is ignored without
	 * notifying observers.
	 */
	public void goToAnotherStory(int offset) {
		if (isTopStoreMode()) {
			int idxMax = getNumOfHdlsOfACat(curCat.uri, curCat.title);
			if (idxMax > 0) {
				int newIdx = curStoryIdx + offset;
				if ((newIdx < idxMax) && (newIdx >= 0)) {
					curStoryIdx = newIdx;
					notifyChangeToObservers();
				}
			}
		} else if (isLocalListMode()) {
			ArrayList<NewsListItem> list = _getNewsListInCurCategory();
			if (list != null) {
				int newIdx = curStoryIdx + offset;
				if ((newIdx < list.size()) && (newIdx >= 0)) {
					curStoryIdx = newIdx;
					notifyChangeToObservers();
				}
			}
		}
	}
	
	private ArrayList<NewsListItem> _getNewsListInCurCategory() {
		// Guards against a negative or stale curCatIdx, for example -1 before any category is
		// chosen.
		if (data != null && curCatIdx >= 0 && curCatIdx < data.size()) {
			return data.get(curCatIdx);
		} else {
			return null;
		}
	}

	public int getMode() {
		return this.mode;
	}
	
	public int getCurCategoryIdx() {
		return curCatIdx;
	}
	
	public Category getCurCategory() {
		return curCat;
	}
	
	public ArrayList<NewsListItem> getHeadlinesOfOneCategory(int catIdx) {
		ArrayList<NewsListItem> result = null;
		if (isTopStoreMode()) {
			Category cat = NewsDataStore.getInstance().
					getCatInSelectedListByIdx(catIdx);
			if (cat != null) {
				result = getHeadlinesOfOneCategory(cat.uri, cat.title);
			}
		} else if (isLocalListMode()) {
			// Local mode does no bounds check, so catIdx must be valid for data.
			result = data.get(catIdx);
		}
		return result;
	}
	
	public int grpPos2CatIdx(int grpPos) {
		if (BloombergHelper.getInstance().getScreenOrientation() ==
				Configuration.ORIENTATION_PORTRAIT ) {
			// Group 0 stands for the current category; any other position is logged and returned
			// unchanged.
			if (grpPos == 0) {
				grpPos = curCatIdx;
			} else {
				Log.e(me, "P mode: grpPos " + grpPos + " NOT 0!!!");
			}
		}
		return grpPos;
	}

	public boolean isValidCatIdx(int catIdx) {
		boolean result = false;
		if (catIdx >= 0 && 
			catIdx < NewsDataStore.getInstance().getNumberOfSelectedCats()) {
			result = true;
		}
		return result;
	}
	
	public int catIdx2GrpPos(int catIdx) {
		// Reverse of grpPos2CatIdx: in portrait only the current category has a group (0), and
		// every other category maps to -1.
		if (BloombergHelper.getInstance().getScreenOrientation() ==
				Configuration.ORIENTATION_PORTRAIT ) {
			if (catIdx == curCatIdx) {
				// Select group 0.
				catIdx = 0;
			} else {
				catIdx = -1;
			}
		}
		return catIdx;
	}
	
	public boolean isCurCategory(int grpPos) {
		boolean result = true;
		if (BloombergHelper.getInstance().getScreenOrientation() ==
				Configuration.ORIENTATION_PORTRAIT ) {
			if (grpPos != 0) {
				result = false;
			}
		} else {
			// In landscape the group position is the category index, so it is compared directly
			// with curCatIdx.
			if (grpPos != curCatIdx) {
				result = false;
			}
		}
		return result;
	}
	
	public void fullyLoadCategory(int catIdx) {
		if (catIdx >= 0 && catIdx < catLoadStatus.length) {
			// Once the category is marked full, getChildrenCount returns all headlines and getItem
			// stops returning the load-more label for it.
			catLoadStatus[catIdx] = LOAD_STATUS_FULL;
			Log.i(me, "Mark cat " + catIdx + " to be fully loaded");
		} else {
			Log.w(me, "Mark cat " + catIdx + " fully loaded ignored. Invalid idx");			
		}
	}
	
	public void resetCatLoadStatus(int catIdx) {
		if (catIdx >= 0 && catIdx < catLoadStatus.length) {
			// Zero returns the category to the truncated view with the load-more row.
			catLoadStatus[catIdx] = 0;
			Log.i(me, "Load status of cat " + catIdx + " reset");
		} else {
			Log.w(me, "Chng ld status of cat " + catIdx + " ignored. Invalid idx");			
		}
	}
	
	public void setLoadMoreBtnLable(String lbl) {
		this.loadMoreLable = lbl;
	}
	
	public void setLoadingBtnLable(String lbl) {
		this.loadingLabel = lbl;
	}
	
	public boolean isLocalListMode() {
		return (this.mode == MODE_LOCAL_LIST);
	}
	
	public boolean isTopStoreMode() {
		return (this.mode == MODE_TOP_STORE);
	}
	
	public void onNewsStoryRead(final String sid) {
		String prefix = "onNewsStryRd(" + sid + "): ";
		
		// Only a change to the read flag triggers a redraw, so repeated calls for an already read
		// story cost only the lookup.
		if (markStoryRead(sid)) {
			Log.i(me, prefix + "notify observers...");
			Activity act = ContextManager.getInstance().getActivity();
			if (act != null) {
				// The redraw is posted to the UI thread because callers may run elsewhere; with no
				// activity the flag is still set but nothing redraws.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyChangeToObservers();
					}
				});
			}
		} else {
			Log.i(me, prefix + "ignored. Sid no match");
		}
	}
	
	public void clearCachedHdls() {
		// Both maps are cleared under the same lock, so a reader never sees one map cleared and
		// the other still filled.
		synchronized (cachedCatHdls) {
			cachedCatHdls.clear();
			mapSid2Item.clear();
		}
	}
	
	private void cacheHdls(String catUri, ArrayList<NewsListItem> hdls) {
		synchronized (cachedCatHdls) {
			cachedCatHdls.put(catUri, hdls);
			
			int cnt = hdls.size();
			for (int i = 0; i < cnt; i++) {
				// The first item cached for a story id is kept, and later copies of that story in
				// other categories are not indexed.
				if (!mapSid2Item.containsKey(hdls.get(i).sid)) {
					mapSid2Item.put(hdls.get(i).sid, hdls.get(i));
				}
			}
		}
	}
	
	private ArrayList<NewsListItem> getCachedHeadlinesOfOneCat(String catUri) {
		ArrayList<NewsListItem> result = null;
		
		synchronized (cachedCatHdls) {
			result = cachedCatHdls.get(catUri);
		}
		return result;
	}

	private int getCachedNumOfHdlsOfOneCat(String catUri) {
		// -1 means the category is not cached, unlike 0, which is a cached empty list.
		int result = -1;
		
		ArrayList<NewsListItem> hdls = getCachedHeadlinesOfOneCat(catUri);
		if (hdls != null) {
			result = hdls.size();
		}
		
		return result;
	}
	
	private int getNumOfHdlsOfACat(String catUri, String catTitle) {
		int result = 0;
		result = getCachedNumOfHdlsOfOneCat(catUri);
		if (result == -1) {
			ArrayList<NewsListItem> hdls = 
					NewsDataStore.getInstance().getHeadlinesOfOneCategory(catUri, catTitle);
			// A null from the store is not cached, so the next call asks the store again.
			if (hdls != null) {
				cacheHdls(catUri, hdls);
				result = hdls.size();
			} else {
				result = 0;
			}
		}
		return result;
	}

	private ArrayList<NewsListItem> getHeadlinesOfOneCategory(String catUri, String catTitle) {
		ArrayList<NewsListItem> result = null;
		result = getCachedHeadlinesOfOneCat(catUri);
		if (result == null) {
			result = 
					NewsDataStore.getInstance().getHeadlinesOfOneCategory(catUri, catTitle);
			if (result != null) {
				cacheHdls(catUri, result);
			}
		}
		return result;
	}
	
	private NewsListItem getHdlOfACatByIdx(String catUri, 
			String catTitle, int hdlIdx) {
		NewsListItem result = null;
		ArrayList<NewsListItem> hdls = getHeadlinesOfOneCategory(catUri, catTitle);
		if (hdls == null) {
			Log.e(me, "getHdlOfACatByIdx: Failed to get hdls of :" + catUri + ", " + catTitle + ", idx=" + hdlIdx);
		} else {
			// Out-of-range indexes are logged and give null rather than throwing.
			if (hdlIdx >= 0 && hdlIdx < hdls.size()) {
				result = hdls.get(hdlIdx);
			} else {
				Log.e(me, "getHdlOfACatByIdx: Bad Idx: " + catUri + ", " + catTitle + ", idx=" + hdlIdx + " vs " + hdls.size());
			}
		}
		
		return result;
	}
	
	private boolean markStoryRead(String sid) {
		boolean marked = false;
		String prefix = "mrkStryRd(" + sid + ") ";
		synchronized (cachedCatHdls) {
			NewsListItem item = mapSid2Item.get(sid);
			if (item != null) {
				// The story is skipped only when both the item's flag and the store agree it is
				// read; otherwise the flag is forced true and a redraw follows.
				if (item.read && NewsDataStore.getInstance().isHeadlineRead(sid)) {
					Log.i(me, prefix + "ignored. Story already read");
				} else {
					Log.i(me, prefix + "read flag turns to TRUE");
					item.read = true;
					marked = true;
				}
			}
		}
		return marked;
	}
}
