package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergContainerView;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class is a container view for Headlines and News article view.
 */
public class NewsContainerView extends BloombergContainerView {
	
	private NewsDetailsView newsDetailsView;
	private NewsHeadlinesView7 newsHdlsVw7;
	
	Button buttonDone;
	LinearLayout editPanel;
	
	/**
	 * Slot n-1 holds the headlines view for page n. Slots can be null because setSize pads with
	 * nulls, so readers check instanceof before use.
	 */
	Vector<NewsCategoriesHeadlinesView> newsCatsHdlsViewList = new Vector<NewsCategoriesHeadlinesView>();
	List<Integer> indexOfNewsHeadlineViewinFlipper = new ArrayList<Integer>();
	// The width of the pagination round icon image
	public int width_of_pagination_dot_img_view = 20;
	Activity context;
	/**
	 * The table layout that carries the pagination icons
	 */
	private TableLayout paginationTable;
	private NewsDataStoreListener newsDataStoreListener;
	int indexOfViewinFlipper = -1;
	
	
	
	/** need rebuild news categories and headlines views. Eg. user change news settings 
	 * 
	 */
	public static boolean needReloadCategories = false;
	
	// set while the headlines view is about to be reset
	private boolean hdlsVwWillReset = false;
	
	LinearLayout containerPanel;
	
	public NewsContainerView(Activity context) {
		super(context);
		
		this.context = context;

		this.container = (ViewGroup)this.context.getLayoutInflater().inflate(R.layout.news_container, null);
		this.container.setTag(this);
		this.flipper = (ViewFlipper)this.container.findViewById(R.id.flipperPanel);
		//should be first adding detailview then headlinesview.
		newsDetailsView = new NewsDetailsView(context, this.flipper);		
		
		containerPanel = (LinearLayout)this.container.findViewById(R.id.news_container_panel);
		if(BloombergHelper.getInstance().isBigTabletDevice()) {
			//iPad version
			NewsCategoriesHeadlinesView newsCatsHdlsView = new NewsCategoriesHeadlinesView(
																														context, 
																														this.flipper, 
																														getShownCategories());
			//init newsCatsHdlsViewList by settings its pagesize and add one view to set the NewsHeadlinesView of the first page
			this.newsCatsHdlsViewList.setSize(getCurrentPageNumber());
			// setSize pads the list with nulls up to the page count, and add then inserts at
			// page-1. For example, on page 3 the list becomes [null, null, view, null]. The null
			// slots are what the instanceof checks elsewhere filter out.
			this.newsCatsHdlsViewList.add(getCurrentPageNumber() - 1, newsCatsHdlsView);
			this.flipper.addView(newsCatsHdlsView.getView());
			this.indexOfNewsHeadlineViewinFlipper.add(this.flipper.getChildCount() - 1);
			this.indexOfViewinFlipper = this.flipper.getChildCount() - 1; //the view is the last one
			
			this.newsDataStoreListener = new NewsDataStoreListener() {
				
				@Override public void postRead(String cuid) { }
				@Override public void preDownload(String cuid) { }
				@Override public void postDownload(String cuid, long nid) { }
				@Override public void onDownloadHeadlinesCancelled(String tag) { }
				
				@Override
				public void onDownloadHeadlinesSuccess(String tag, long date) { }
				@Override public void onDownloadHeadlinesFailed(String tag) { }
				@Override public void onNewsBeingRead(String cuid) { }
				@Override public void onDownloadFailed(String cuid) {}
				@Override public void onDownloadCancelled(String cuid) { }
				
				@Override
				public void onCategoriesListAvailable() {
					//Whenever the category list is available, adjust the pagination icons.
					//The UI changes are made on the UI thread.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The table may not exist yet on the first callback, in which case
							// this call creates it.
							adjustPaginationIcons();
						}						
					});
				}				
			};
			NewsDataStore.getInstance().registerNewsDataStoreListener(this.newsDataStoreListener);
			// Dots are built now only if the selection is already known. Otherwise
			// onCategoriesListAvailable builds them later, because adjustPaginationIcons calls
			// initPaginationIcons while the table is still null.
			if (NewsDataStore.getInstance().getSelectedCategories() != null && NewsDataStore.getInstance().getSelectedCategories().size() > 0) {
				initPaginationIcons();
			}
		} else if (BloombergHelper.getInstance().isTabletDevice())
		{
			this.newsHdlsVw7 = new NewsHeadlinesView7(this.context, this.flipper); 
			this.flipper.addView(this.newsHdlsVw7.getView());
		}
	}
	public NewsCategoriesHeadlinesView getNewsCatsHdlsViewonShow() {
		return newsCatsHdlsViewList.get(getCurrentPageNumber() - 1);
	}
	
	public NewsHeadlinesView7 getNewsHdlsVw7()
	{
		return this.newsHdlsVw7;
	}
	
	public void setNewsHdlsVw7(NewsHeadlinesView7 view)
	{
		this.newsHdlsVw7 = view;
	}
	
	@Override
	public void detectSwiping(MotionEvent event) {
		// A NewsHeadlinesView7 on top receives no swipe handling from this container.
		Object obj = this.getTopView();
		if( obj instanceof NewsHeadlinesView7)
		{
			return;
		}else
		{
			super.detectSwiping(event);
		}
	}
	@Override
	protected void onLeftSwipe(MotionCoordinates coordinates)
	{
		Object obj = this.flipper.getCurrentView().getTag();
		// Only headlines pages page by swiping. Any other view, such as an article, keeps the
		// default swipe behaviour.
		if(!(obj instanceof NewsCategoriesHeadlinesView))
		{
			super.onLeftSwipe(coordinates);
		}else
		{
			Log.i(getClass().getName(), "Left swipe on news container");
			Metrics.reportAction("News", "Swipe");
			// Page 1 has no previous page, so a left swipe there does nothing.
			if(this.getCurrentPageNumber() == 1)
				return;
			// Slot page-2 is the previous page, since pages are 1-based and slot page-1 is the
			// current one. A null slot means that page has never been built, so the code falls
			// through and creates it.
			if(this.newsCatsHdlsViewList.get(this.getCurrentPageNumber() - 2) instanceof NewsCategoriesHeadlinesView)
			{
				//news headlines view with category page is ready
				//change scrolling style
				this.flipper.setInAnimation(this.slideRightIn);
				this.flipper.setOutAnimation(this.slideRightOut);
				if(this.flipper.getCurrentView().getTag() instanceof BloombergView)
				{
					((BloombergView)this.flipper.getCurrentView().getTag()).onDeactivated(2);
				}
				this.flipper.setDisplayedChild(findIndexOfCurrentHdlsViewonFlipper(this.newsCatsHdlsViewList.get(
							this.getCurrentPageNumber() - 2)));
				// indexOfViewinFlipper always tracks the child of the current headlines page;
				// revertToFirst returns to it.
				this.indexOfViewinFlipper = findIndexOfCurrentHdlsViewonFlipper(this.newsCatsHdlsViewList.get(
						this.getCurrentPageNumber() - 2));
				((BloombergView)this.flipper.getCurrentView().getTag()).onActivated(0);
				
				// The dots are moved from the page number as it stands before loadPrevCategoryPage
				// shifts the shown categories.
				changePaginationForSwiping(-1);
				loadPrevCategoryPage();
				return;
			}
			
			//1. Prepare the previous set of news categories lists for putting into the newsHeadlinesView.
			//2. create and insert a new news headlines view to slide in properly in adjacent to the current view
			//3. locate the postion of the current new headline view in the flipper and slide in it.
			changePaginationForSwiping(-1);
			loadPrevCategoryPage();
			NewsCategoriesHeadlinesView newHeadlinesView = new NewsCategoriesHeadlinesView(context, flipper, getShownCategories());
			this.newsCatsHdlsViewList.set(this.getCurrentPageNumber() - 1, newHeadlinesView);
			
			flipper.addView(newHeadlinesView.getView());
			//slide into this new view from the left
			this.flipper.setInAnimation(this.slideRightIn);
			this.flipper.setOutAnimation(this.slideRightOut);
			if(this.flipper.getCurrentView().getTag() instanceof BloombergView)
			{
				((BloombergView)this.flipper.getCurrentView().getTag()).onDeactivated(2);
			}
			this.flipper.setDisplayedChild(this.flipper.getChildCount() - 1);
			this.indexOfViewinFlipper = this.flipper.getChildCount() - 1;
			((BloombergView)this.flipper.getCurrentView().getTag()).onActivated(0);
			
			// The child index is recorded so that resetNewsCatsHdlsViewList can later find and
			// remove every headlines page.
			this.indexOfNewsHeadlineViewinFlipper.add(this.flipper.getChildCount() - 1);
		}
	}
	@Override
	protected void onRightSwipe(MotionCoordinates coordinates)
	{
		Object obj = this.flipper.getCurrentView().getTag();
		if(!(obj instanceof NewsCategoriesHeadlinesView))
		{
			super.onRightSwipe(coordinates);
		}else
		{
			Metrics.reportAction("News", "Swipe");
			
			Log.i(getClass().getName(), "Right swipe on news container");
			changePaginationForSwiping(1);
			//There are two different cases that need to be handled.
			//1. When the iPad queue has some categories ready to be shown.
			//2. Ipad doesn't have anything in the queue ready to be shown on the screen
			//----------1-----------------------------------------
			if(newsCatsHdlsViewList.size() > this.getCurrentPageNumber() && this.newsCatsHdlsViewList.get(this.getCurrentPageNumber()) instanceof NewsCategoriesHeadlinesView)
			{
				//there is already an instance of NewsCategoriesHeadlinesView in newsCatsHdlsViewList, we don't have to re-create it.
				//so set it to display and slide into it
				if(this.flipper.getCurrentView().getTag() instanceof BloombergView)
				{
					((BloombergView)this.flipper.getCurrentView().getTag()).onDeactivated(2);
				}
				this.flipper.setInAnimation(this.slideLeftIn);
				this.flipper.setOutAnimation(this.slideLeftOut);
				this.flipper.setDisplayedChild(this.findIndexOfCurrentHdlsViewonFlipper(this.newsCatsHdlsViewList.get(this.getCurrentPageNumber())));
				this.indexOfViewinFlipper = this.findIndexOfCurrentHdlsViewonFlipper(this.newsCatsHdlsViewList.get(this.getCurrentPageNumber()));
				((BloombergView)this.flipper.getCurrentView().getTag()).onActivated(0);
				loadNextCategoryPage();
				return;
			}
			
			//1. Prepare the next set of news categories lists for putting into the newsHeadlinesView.
			//2. create and insert a new news headlines view to slide in properly in adjacent to the current view
			//3. locate the postion of the current new headline view in the flipper and slide in it.
			if(this.hasNoMoreCategoryToShow())
			{
				// Already on the last page of categories, so no new view is created.
				return;
			}
			loadNextCategoryPage();
			NewsCategoriesHeadlinesView newHeadlinesView = new NewsCategoriesHeadlinesView(context, flipper, getShownCategories());
			this.newsCatsHdlsViewList.add(this.getCurrentPageNumber() - 1, newHeadlinesView);			
			flipper.addView(newHeadlinesView.getView());
			//slide into this new view
			this.flipper.setInAnimation(this.slideLeftIn);
			this.flipper.setOutAnimation(this.slideLeftOut);
			if(this.flipper.getCurrentView().getTag() instanceof BloombergView)
			{
				((BloombergView)this.flipper.getCurrentView().getTag()).onDeactivated(2);
			}
			this.flipper.setDisplayedChild(this.flipper.getChildCount() - 1);
			this.indexOfViewinFlipper = this.flipper.getChildCount() - 1;
			((BloombergView)this.flipper.getCurrentView().getTag()).onActivated(0);
			this.indexOfNewsHeadlineViewinFlipper.add(this.flipper.getChildCount() - 1);
		}
			
	}
	
	/**
	 * get the current list of all the categories that are being shown
	 * in News Headline View.
	 * @return
	 */
	private List<Category> getShownCategories()
	{
		return NewsDataStore.getInstance().getShownCategories();
	}
	
	/**
	 * Find the index of of given NewsCategoryHeadlinesView in the flipper. If not found return 0
	 * @param newsCategoriesHeadlinesView
	 * @return
	 */
	protected int findIndexOfCurrentHdlsViewonFlipper(
			NewsCategoriesHeadlinesView newsCategoriesHeadlinesView) {
		// Zero is also a valid child index, so a miss cannot be told apart from a match on the
		// first child.
		int result = 0;
		for(int i = 0; i < this.flipper.getChildCount(); i++)
		{
			if(this.flipper.getChildAt(i) == newsCategoriesHeadlinesView.getView())
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * get the next page of categories for the news to show
	 */
	protected void loadNextCategoryPage()
	{
		List<Category> allCategoriesList = NewsDataStore.getInstance().getSelectedCategories();
		List<Category> shownListCat = NewsDataStore.getInstance().getShownCategories();
		if(shownListCat == null || shownListCat.size() == 0)
		{
			//There are no categories list
			return;
		}else
		{
			Category cat = (Category) shownListCat.get(shownListCat.size() - 1);
			// Category uris are compared without regard to case, here and in getCategoryId.
			if(cat.uri.equalsIgnoreCase(allCategoriesList.get(allCategoriesList.size() - 1).uri))
			{
				//cat is the last selected category, nothing more to load
			}
			else
			{
				//get its postion in allCategoriesList
				int posOfLastShownCat = NewsDataStore.getInstance().getCategoryId(allCategoriesList, cat.uri);
				//clear all element of shownListCat
				shownListCat.clear();
				//get the categories next to cat
				for (int i = posOfLastShownCat + 1; i < posOfLastShownCat + 7 && i < allCategoriesList.size(); i++) {
					shownListCat.add(allCategoriesList.get(i));
				}
				NewsDataStore.getInstance().resetShownCategories(shownListCat);
				
			}
		}
	}
	
	/**
	 * get the previous page of categories for the news to show
	 */
	protected void loadPrevCategoryPage() {
		List<Category> allCategoriesList = NewsDataStore.getInstance().getSelectedCategories();
		List<Category> shownListCat = NewsDataStore.getInstance().getShownCategories();
		if (shownListCat == null || shownListCat.size() == 0) {
			// There are no categories list
			return;
		} else {
			Category cat = (Category) shownListCat.get(0);
			if (cat.uri.equalsIgnoreCase(allCategoriesList.get(0).uri)) {
				//cat is the first selected category, nothing more to load
			} else {
				//get its postion in allCategoriesList
				int posOfPrevShownCat = NewsDataStore.getInstance().getCategoryId(allCategoriesList, cat.uri);
				//clear all element of shownListCat
				shownListCat.clear();
				//get the 6 categories previous to cat
				for (int i = 6; i > 0; i--) {
					shownListCat.add(allCategoriesList.get(posOfPrevShownCat - i));
				}
				NewsDataStore.getInstance().resetShownCategories(shownListCat);

			}
		}
	}
	
	
	/**
	 * check if there is more categories to show
	 * @return
	 */
	private boolean hasNoMoreCategoryToShow()
	{
		boolean result;
		List<Category> allCategoriesList = NewsDataStore.getInstance().getSelectedCategories();
		List<Category> shownListCat = NewsDataStore.getInstance().getShownCategories();
		// A null shown list counts as nothing left to show.
		if(shownListCat == null)
		{
			result = true;
		}else
		{
			Category cat = (Category) shownListCat.get(shownListCat.size() - 1);
			if(cat.uri.equalsIgnoreCase(allCategoriesList.get(allCategoriesList.size() - 1).uri))
			{
				result = true;
			}else
			{
				result = false;
			}
		}
		return result;
	}
	
	public void resetNewsCatsHdlsViewList()
	{	
		if(BloombergHelper.getInstance().isBigTabletDevice()) {
			newsCatsHdlsViewList.clear();
			//re-create the news headlines view page. 
			List<Category> shownCategories = new ArrayList<Category>();
			List<Category>  allCategories = NewsDataStore.getInstance().getSelectedCategories();
			// A reset always restarts at page 1 with the first six selected categories, or fewer
			// if fewer are selected.
			for (int i = 0; i < 6 && i < allCategories.size(); i++) 
			{
				shownCategories.add(allCategories.get(i));
			}
			NewsDataStore.getInstance().resetShownCategories(shownCategories);
			//remove views.
			for(int i = 0; i < this.indexOfNewsHeadlineViewinFlipper.size(); i++) {
				int idxInFlipper = this.indexOfNewsHeadlineViewinFlipper.get(this.indexOfNewsHeadlineViewinFlipper.size() - 1 - i);
				BloombergView oldVw = (BloombergView)(this.flipper.getChildAt(idxInFlipper).getTag());
				// Each old page is deactivated and shut down before its view is detached from the
				// flipper.
				oldVw.onDeactivated(2);
				oldVw.shutDown();
				this.flipper.removeViewAt(idxInFlipper);
			}
			// The indexes refer to children that are now gone, so they are dropped before the new
			// page records its own.
			indexOfNewsHeadlineViewinFlipper.clear();
			
			this.resetHeadlinesViewWillReset();

			NewsCategoriesHeadlinesView newsCatsHdlsView = new NewsCategoriesHeadlinesView(
					this.context,
					this.flipper,
					shownCategories);
			// The list was cleared above, so this append lands in slot 0, which is page 1.
			this.newsCatsHdlsViewList.add(newsCatsHdlsView);
			this.flipper.addView(newsCatsHdlsView.getView());
			this.flipper.setDisplayedChild(this.flipper.getChildCount() -1);
			newsCatsHdlsView.onActivated(0);
			this.indexOfViewinFlipper =  this.flipper.getChildCount() -1;
			this.indexOfNewsHeadlineViewinFlipper.add(this.flipper.getChildCount() - 1);
			adjustPaginationIcons();
		} else {
			View curVw = this.flipper.getCurrentView();
			Object tag = curVw.getTag();
			if (tag instanceof NewsHeadlinesView7) {
				NewsHeadlinesView7 hdlvw7 = (NewsHeadlinesView7)tag;
				hdlvw7.requestRefresh();
			}
			this.resetHeadlinesViewWillReset();
		}
	}
	
	/**
	 * Adjust the pagination icons as changes to the view
	 * occur. It should be called manually whenever there are
	 * changes to the view.
	 */
	private void adjustPaginationIcons(){
		// If no pagination table created, create one
		if (paginationTable == null) {
			initPaginationIcons();
			
		} else {
			// Figure out how much change to the pagination icons to make
			List<Category> selectedCategories = NewsDataStore.getInstance().getSelectedCategories();
			int numOfSelCats = selectedCategories.size();
			int numScreensOfSelCats = getNumOfScreensForSelectedCats(numOfSelCats);
			int curPage = getCurrentPageNumber();
			
			//First, see if need to add icon
			TableRow tr = (TableRow)paginationTable.getChildAt(0);
			if (tr != null) {
				// Dots are only ever added, never removed. The loop fills in the missing dots up
				// to the screen count.
				if (numScreensOfSelCats >= tr.getChildCount()) {
					TableRow.LayoutParams imgParams = new TableRow.LayoutParams(width_of_pagination_dot_img_view, TableRow.LayoutParams.FILL_PARENT);
					imgParams.topMargin = 5;
					imgParams.gravity = Gravity.CENTER_HORIZONTAL;
					for (int i = tr.getChildCount(); i <= numScreensOfSelCats; i++) {
						ImageView imgView = new ImageView(context);
						// This is a new screen, make the dot full
						if (i == curPage) {
							imgView.setImageResource(R.drawable.paginationdot_full);
							imgView.setTag("full");
						} else {
							imgView.setImageResource(R.drawable.paginationdot_empty);
							imgView.setTag("empty");
						}
						imgView.setLayoutParams(imgParams);
						tr.addView(imgView);
					}
				} 
				// Dot numbers are 1-based so they match page numbers. Dots past the screen count
				// are hidden with GONE rather than removed, so they can be shown again if the
				// selection grows. For example, with 13 categories (3 screens) and 5 dots, dots 4
				// and 5 are hidden.
				int numOfImageView = 1;
				for (int i = 0; i < tr.getChildCount(); i++) {
					if (tr.getChildAt(i) instanceof ImageView) {
						ImageView imgView = (ImageView)tr.getChildAt(i);
						if (numOfImageView > numScreensOfSelCats) {
							if (imgView.getVisibility() == View.VISIBLE) {
								imgView.setVisibility(View.GONE);
							}
						} else {
							if (imgView.getVisibility() == View.INVISIBLE || imgView.getVisibility() == View.GONE) {
								imgView.setVisibility(View.VISIBLE);
							}
						}
						if (numOfImageView == curPage) {
							imgView.setImageResource(R.drawable.paginationdot_full);
							imgView.setTag("full");
						} else {
							imgView.setImageResource(R.drawable.paginationdot_empty);
							imgView.setTag("empty");
						}
						numOfImageView++;
					}
				}
				paginationTable.invalidate();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torlelor.android.tablet.views.BloombergContainerView#revertToFirst()
	 */
	@Override
	public boolean revertToFirst() {
		if(!BloombergHelper.getInstance().isBigTabletDevice()) {
			return super.revertToFirst();
		} else {
			// -1 means no headlines page has been placed in the flipper yet.
			if (this.indexOfViewinFlipper < 0) return false;
			// A headlines page already on show needs no rewinding.
			if (this.flipper.getCurrentView().getTag() instanceof NewsCategoriesHeadlinesView) {
				//current view is already the first
				return true;
			}
			View curVw = this.flipper.getCurrentView();
			if (curVw != null) {
				Object tag = curVw.getTag();
				if (!(tag instanceof NewsCategoriesHeadlinesView) &&
						tag instanceof BloombergView) {
					((BloombergView)tag).onDeactivated(2);
				}
			}
			//slide into this new view from the right
			this.flipper.setInAnimation(this.slideRightIn);
			this.flipper.setOutAnimation(this.slideRightOut);
			
			//Kill any view that is not NewsCategoriesHeadlinesView.
			for(int i = this.flipper.getChildCount() - 1; i >= 0; i--) {
				View view = this.flipper.getChildAt(i);
				if (!(view.getTag() instanceof NewsCategoriesHeadlinesView)) {
					this.flipper.removeView(view);
				}
			}
			this.flipper.setDisplayedChild(this.indexOfViewinFlipper);
			View view = this.flipper.getCurrentView();
			if (view.getTag() instanceof NewsCategoriesHeadlinesView) {
				((NewsCategoriesHeadlinesView)view.getTag()).onActivated(0);
			}
			return true;
		}
	}
	/**
	 * Initialize the pagination icons and display it to the view
	 */
	public void initPaginationIcons() {
		// Get the number of categories selected and determine the number of pagination icons needed
		List<Category> selectedCategories = NewsDataStore.getInstance().getSelectedCategories();
		// With nothing selected, no table is created and paginationTable stays null. Callers
		// therefore check for null and try again later.
		if (selectedCategories == null || selectedCategories.size() == 0) return;
		RelativeLayout banner = (RelativeLayout)context.findViewById(R.id.banner);
		this.paginationTable = new TableLayout(context);
		
		int numOfSelCats = selectedCategories.size();
		int numScreensOfSelCats = getNumOfScreensForSelectedCats(numOfSelCats);
		int curPage = getCurrentPageNumber();
		TableRow tr = new TableRow(context);
		TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(trParams);
		TableRow.LayoutParams imgParams = new TableRow.LayoutParams(width_of_pagination_dot_img_view, TableRow.LayoutParams.FILL_PARENT);
		imgParams.topMargin = 5;
		imgParams.gravity = Gravity.CENTER_HORIZONTAL;
		for (int i = 1; i <= numScreensOfSelCats; i++) {
			ImageView imgView = new ImageView(context);
			// Make the current page dot full
			if (i == curPage) {
				imgView.setImageResource(R.drawable.paginationdot_full);
				imgView.setTag("full");
			} else {
				imgView.setImageResource(R.drawable.paginationdot_empty);
				imgView.setTag("empty");
			}
			imgView.setLayoutParams(imgParams);
			tr.addView(imgView);
		}
		
		this.paginationTable.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		this.paginationTable.setLayoutParams(params);
		paginationTable.setTag("paginationTable");
		banner.addView(this.paginationTable);
		// The table starts hidden. It is shown only when this container is the current view of the
		// main flipper and a headlines page is on show.
		this.paginationTable.setVisibility(View.INVISIBLE);
		banner.invalidate();
		if (this.isNewsContainerPanelOnShow()) {
			if (this.flipper.getCurrentView() != null &&
					this.flipper.getCurrentView().getTag() != null && this.flipper.getCurrentView().getTag() instanceof NewsCategoriesHeadlinesView) {
				this.paginationTable.setVisibility(View.VISIBLE);
			} 
		} else {
			this.paginationTable.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Check if News Container Panel is currently on show
	 * @return
	 */
	private boolean isNewsContainerPanelOnShow() {
		if (((Main)context).getFlipperPanel() != null &&
				((Main)context).getFlipperPanel().getCurrentView() != null &&
				((Main)context).getFlipperPanel().getCurrentView().getTag() != null && 
				((Main)context).getFlipperPanel().getCurrentView().getTag() instanceof NewsContainerView) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Changes the pagination icons as swiping occurs
	 * @param direction -1 for left, 1 for right
	 */
	public void changePaginationForSwiping(int direction) {
		// Get the number of categories selected and determine the number of pagination icons needed
		if (paginationTable == null) {
			initPaginationIcons();
		} 
		// initPaginationIcons can leave the table null when nothing is selected, so this check is
		// repeated.
		if (paginationTable == null || paginationTable.getChildCount() == 0) return;
		
		int numOfSelCats = NewsDataStore.getInstance().getNumberOfSelectedCats();
		int numScreensOfSelCats = getNumOfScreensForSelectedCats(numOfSelCats);
		int curPgNum = getCurrentPageNumber();
		// There is no dot to move to past the last page or before the first.
		if ((direction == 1 && curPgNum == numScreensOfSelCats)
				|| (direction == -1 && curPgNum == 1)) return;
		
		TableRow tr = (TableRow)paginationTable.getChildAt(0);
		if (tr != null && tr.getChildCount() != 0) {
			// Page n maps to dot child n-1, so the next dot is at curPgNum and the previous one at
			// curPgNum-2.
			ImageView dotToChange = (ImageView)tr.getChildAt(curPgNum - 1);
			dotToChange.setImageResource(R.drawable.paginationdot_empty);
			if (direction == 1) {
				dotToChange = (ImageView)tr.getChildAt(curPgNum);
			} else if (direction == -1) {
				dotToChange = (ImageView)tr.getChildAt(curPgNum - 2);
			}
			dotToChange.setImageResource(R.drawable.paginationdot_full);
			this.paginationTable.invalidate();
		}
	}
	
	/**
	 * Gets the current page number
	 * @return
	 */
	public int getCurrentPageNumber(){
		return NewsDataStore.getInstance().getCurrentPageNumber();
	}
	/**
	 * Gets the number of screen pages needed for display the selected categories
	 */
	public int getNumOfScreensForSelectedCats(int totalSelCats) {
		// This rounds the page count up for six categories per screen. For example, 12 gives 2, 13
		// gives 3, and 0 gives 0.
		if (totalSelCats % 6 == 0) {
			return totalSelCats / 6;
		} else {
			return totalSelCats / 6 + 1;
		}
	}
	
	/**
	 * Obtains the category id from a given category uri.
	 * @return -1 failed to find the category id matching the url.
	 */
	public int getCategoryId(List<Category> categoriesList, String uri)
	{
		// -1 is returned when no category matches the uri.
		int rtn = -1;
		for (int i = 0; i < categoriesList.size(); i++)
		{
			Category cat = categoriesList.get(i);
			if (cat.uri.equalsIgnoreCase(uri))
			{
				rtn = i;
				break;
			}
		}
		return rtn;
	}
	/**
	 * Get number of headlines view in the flipper
	 * @return
	 */
	int getNumberofHdlsViews() {
		// Only non-null slots are counted; padding slots from setSize are skipped.
		int result = 0;
		for (int i = 0; i< this.newsCatsHdlsViewList.size(); i++) {
			if (this.newsCatsHdlsViewList.get(i) instanceof NewsCategoriesHeadlinesView) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * display the last visible one of all the views that is bellow the current one
	 * if no views exist closer to first in the queue then exit the 
	 * application.
	 */
	@Override
	public boolean back() {
		boolean result;
		
		//This is for mobile headlines view and full screen news view
		if(!BloombergHelper.getInstance().isTabletDevice() || !BloombergHelper.getInstance().isBigTabletDevice())
			result = super.back();
		else
		{
			//Get one of the headlines view pages visible. Iterate back from it
			if(this.flipper.getDisplayedChild() > this.getNumberofHdlsViews())
			{
				//This is news detail view
				result = super.back();
			}
			else if(this.flipper.getDisplayedChild() == this.getNumberofHdlsViews())
			{
				//This is news headline view
				View view = this.flipper.getCurrentView();
				Object tag = view.getTag();
				if(tag instanceof BloombergView)
				{
					((BloombergView)tag).onDeactivated(2);
				}
				this.flipper.setInAnimation(this.slideRightIn);
				this.flipper.setOutAnimation(this.slideRightOut);
				this.flipper.setDisplayedChild(this.findIndexOfCurrentHdlsViewonFlipper(this.newsCatsHdlsViewList.get(this.getCurrentPageNumber() - 1)));
				this.flipper.removeView(view);
				// Slot page-1 is the current page, which becomes active again once the view it
				// covered is removed.
				this.newsCatsHdlsViewList.get(this.getCurrentPageNumber() - 1).onActivated(0);
				result = true;
				
			}
			else{ //mDisplayedChild < this.getNumberofHdlsViews()
				result = false;
				//close the application
				Log.i(getClass().getName(),"back() from news container");
				// Backing out past the headlines pages closes the application.
				BloombergHelper.getInstance().close();
			}
		}
		return result;
	}
		
	public NewsDetailsView getNewsDetailView() {
		return newsDetailsView;
	}

	/**
	 * Opens the story of a widget tap, the "Show_News_Story" op that Main.processPendingOps hands
	 * on, and drops the op. With "delay" "true" it waits 1.5 s, as the category list may still load.
	 */
	public void takeCarePendingOps() {
		final Intent pd = BloombergManager.getInstance().getPendingOp("Show_News_Story");
		if (pd == null) return;
		BloombergManager.getInstance().consumePendingOp(pd);
		container.postDelayed(new Runnable() {
			public void run() {
				NewsListItem story = new NewsListItem();
				story.guid = pd.getStringExtra("story_url");
				for (Category cat : NewsDataStore.getInstance().getSelectedCategories()) {
					if (!cat.title.equals(pd.getStringExtra("category"))) continue;
					int i = NewsDataStore.getInstance().getIdxOfHdlItemInGivenLst(
							NewsDataStore.getInstance().getHeadlinesOfOneCategory(cat.uri, cat.title), story);
					if (i != -1) {
						newsDetailsView.showTopNews(cat.uri, i);
						((BloombergView) flipper.getCurrentView().getTag()).show(newsDetailsView.getView());
						return;
					}
				}
			}
		}, "true".equals(pd.getStringExtra("delay")) ? 1500 : 0);
	}
	
	@Override
	public void refresh(boolean isActivated, int refreshReason) {
		super.refresh(isActivated, refreshReason);
		// needReloadCategories is static, so a settings change flags every container. The flag is
		// cleared only after a rebuild.
		if(needReloadCategories) {
			this.resetNewsCatsHdlsViewList();
			needReloadCategories = false;
		}
	}
	
	public void markHeadlinesViewWillReset() {
		// The flag is cleared only by resetNewsCatsHdlsViewList.
		if (!hdlsVwWillReset) 
			this.hdlsVwWillReset = true;
	}
	public boolean willHeadlinesViewReset() {
		return this.hdlsVwWillReset;
	}
	private void resetHeadlinesViewWillReset() {
		this.hdlsVwWillReset = false;
	}
}
