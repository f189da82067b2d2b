package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.CustomButton;
import com.torlelor.android.tablet.common.ListItemListener;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.TableHeader;
import com.torlelor.android.tablet.common.TableHeaderItem;
import com.torlelor.android.tablet.common.TableHeaderListener;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.entities.MyStocksResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.managers.SparklineChartLifeCycleManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;
import com.torlelor.android.tablet.managers.DatabaseManager;

public class MyStocksView extends BloombergView {
	private static final String me = "MyStkVw"; 
	
	private static final String modeKey = "MyStksMd";
	private static final int SUMMARY_MODE_DETAIL = 0;	// Individual item shows 3-4 lines
	private static final int SUMMARY_MODE_LIST = 1;		// Individual item shows 1 line only
	
	private static final int PANE_NONE = -1;	// Invalid pane. Default value only
	private static final int PANE_DETAIL = 0;
	private static final int PANE_LIST = 1;
	private static final int NUM_PANES = 3;   // Detail, list and landscape panes
	private static final int PANE_LANDSCAPE = 2;
	
	
	private boolean isEdit = false;
	
	private boolean isTablet = false;
	private boolean isBigTablet = false;			// We have a small set of UI widgets for tablet. And a different set bigger tablet.
	private CustomButton modeBtn = null;
	
	private int curPaneId = PANE_NONE;
		
	private SparklineChartLifeCycleManager[] chrtMgrs = null;
	private int summaryMode = SUMMARY_MODE_DETAIL;
	private MyStocksAdapter adptList = null;
	private ListItemListener itemListener = null;
	private MyStocksEditAdapter adptEdit = null;
	
	
	private ViewGroup panelMyStocks;
	private ViewGroup panelMyStocksEdit;
	private Button btnLeftMyStocks;
	private View btnRightMyStocks;
	private Button btnLeftMyStocksEdit;
	private Button btnRightMyStocksEdit;

	private StocksFinderView stockFinderView;
	private StocksDetailsView stocksDetailsView;
	private TableHeader tableHeader;
	
	private boolean  lastEditCancelled=false;
	private View tblHdrList = null;
	private View tblHdrLandscape = null;
	
	public MyStocksView(Activity activity, ViewFlipper parent) {
		super(activity, parent);

		Log.i(me, "being created!");
		
		context = activity;
		isTablet = BloombergHelper.getInstance().isTabletDevice();
		isBigTablet = BloombergHelper.getInstance().isBigTabletDevice();
		
		int resId = R.layout.my_stocks;					// Handset default
		if(isTablet) {
			if(isBigTablet) {
				resId = R.layout.my_stocks_summary_pad_10;	// 10.1" tablet
			}
			else {
				resId = R.layout.my_stocks_summary_pad_7;	// 7.0" tablet
			}
		}
		
		container = (ViewGroup)(activity.getLayoutInflater().inflate(resId, null));
		container.setTag(this);
		
		RelativeLayout hdr =  (RelativeLayout) container.findViewById(R.id.headerMyStocks);
		BloombergHelper.getInstance().dpiScaleStdHeader(hdr);
		RelativeLayout headerEdit =  (RelativeLayout) container.findViewById(R.id.headerMyStocksEdit);
		BloombergHelper.getInstance().dpiScaleStdHeader(headerEdit);
		
		panelMyStocks = (ViewGroup)container.findViewById(R.id.panelMyStocks);
		panelMyStocksEdit = (ViewGroup)container.findViewById(R.id.panelMyStocksEditContainer);
		
		View frame = (ViewGroup)panelMyStocks.findViewById(R.id.frame);
		frame.setBackgroundColor(activity.getResources().getColor(R.color.black));
		View frameEdit = (ViewGroup)panelMyStocksEdit.findViewById(R.id.frame);
		frameEdit.setBackgroundColor(activity.getResources().getColor(R.color.white));
		
		// We use the table header defined in my stock summary screen for my stock edit view too.
		View hdrEdit = panelMyStocksEdit.findViewById(R.id.row_hdr);
		if(hdrEdit != null) {
			ViewGroup.LayoutParams lp = hdrEdit.getLayoutParams();
			if(lp != null) {
				// Only adjust table header height
				lp.height = (int) (lp.height * BloombergHelper.getInstance().getDPIScalingRatio());
				hdrEdit.setLayoutParams(lp);					
			}
			hdrEdit.setBackgroundColor(activity.getResources().getColor(R.color.black));
		}
		
		chrtMgrs = new SparklineChartLifeCycleManager[NUM_PANES];
		
		if(BloombergHelper.getInstance().isTabletDevice()) {
			// Table header code is only for tablet. (Handset does not use table header code)
			tableHeader = new TableHeader(activity);
			tableHeader.setSettingsPrefix("my_stocks_prefix");
			tableHeader.setCol1Text((TextView) panelMyStocks.findViewById(R.id.tableHeader_col1));
			tableHeader.setCol1Img((ImageView) panelMyStocks.findViewById(R.id.tableHeader_image_col1));
			tableHeader.col1values.add(new TableHeaderItem((String)(activity.getResources().getText(R.string.value)), 18));
			tableHeader.col1values.add(new TableHeaderItem((String)(activity.getResources().getText(R.string.position)), 18));
			tableHeader.col1values.add(new TableHeaderItem((String)(activity.getResources().getText(R.string.bought_at)), 18));
			tableHeader.col1values.add(new TableHeaderItem((String)(activity.getResources().getText(R.string.p_l)), 17));
			tableHeader.Draw();
			tableHeader.setEvents();
			
			adptList = new MyStocksAdapter(activity);
			adptList.setColumn1Index(tableHeader.col1Selected);
			TableHeaderListener tblHdrListener = new TableHeaderListener(){
				@Override
				public void onHeaderSelectionChanged(int colIdx, int newSel) {
					adptList.setColumnIdx(colIdx, newSel);
				}
			};
			tableHeader.setTableHeaderListener(tblHdrListener);
			
			itemListener = new ListItemListener() {
				@Override
				public void onItemClicked(View v) {
					String tag = "";
					if(v.getTag() instanceof MyStockItem) {
						tag = ((MyStockItem)(v.getTag())).ticker();						
					}
					Log.i(me, "List item " + tag + " was clicked");
					onMyStockItemClicked(v);
				}
				
				@Override
				public void onViewBound(View v, Object obj) {
					// This method will be invoked when a item is bound to view by Adapter
					Log.i(me, "List item was bound to " + obj.toString());
					onMyStockRowBound(v, obj);
				}
				
		        @Override
		        public void onViewReused(View v) {
		        	Log.i(me, "List item " + v.getTag() + " was reused");
		        	onMyStockRowReused(v);
		        }
		        
		        @Override
		        public void onItemListChanged(){
		        	// Reload price data when number of items in list view changes.
		        	Log.i(me, "List items changed. Need to reload pricing data");
		        	loadPricingDataAsync();
		        }
			};
			
			adptList.registerListItemListener(itemListener);
			tblHdrList = (View)panelMyStocks.findViewById(R.id.table_hdr_list);
			tblHdrLandscape = (View)panelMyStocks.findViewById(R.id.table_hdr_landscape);
			
			ListView list = (ListView)panelMyStocks.findViewById(R.id.list);
			list.setAdapter(adptList);
			
			chrtMgrs[PANE_DETAIL] = new SparklineChartLifeCycleManager();
			chrtMgrs[PANE_LANDSCAPE] = new SparklineChartLifeCycleManager();
	 
			// Set up list view & adapter for edit page 
			ListView listEdit = (ListView)panelMyStocksEdit.findViewById(R.id.listEdit);
			adptEdit = new MyStocksEditAdapter(activity);
			listEdit.setAdapter(adptEdit);
			
		}
		else {
			Log.e(me, "Android handset is not supported in this codebase!");
		}
		
		modeBtn = (CustomButton)container.findViewById(R.id.btnHeaderRight2);

		btnLeftMyStocks = (Button)container.findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderLeft);
		btnRightMyStocks = container.findViewById(R.id.headerMyStocks).findViewById(R.id.btnHeaderRight);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			btnRightMyStocks.setBackgroundResource(R.drawable.std_highlight);
		}
			
		btnLeftMyStocksEdit = (Button)container.findViewById(R.id.headerMyStocksEdit).findViewById(R.id.btnHeaderLeft);
		btnRightMyStocksEdit = (Button)container.findViewById(R.id.headerMyStocksEdit).findViewById(R.id.btnHeaderRight);

		stockFinderView = new StocksFinderView(context, parent);

		btnLeftMyStocksEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {				
				if(isEdit) {
					MyStocksMetrics.reportMyStocksParam(true, "Add");
					Log.i(me, "ADD btn in Edit view was clicked");
					stockFinderView.setMyStocksMode(true);
					stockFinderView.preActivate(0);
					Log.i(me, "Switch to StockFinder view");
					show(stockFinderView.getView());
				}
			}
		});

		btnRightMyStocksEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {				
				if(isEdit) {
					MyStocksMetrics.reportMyStocksParam(true, "Save");
					Log.i(me, "SAVE btn in Edit view was clicked");
					if (isEdit) {
						hideSoftKeyboardIfNeeded();
						onSaveEdit();
						saveAsync();
					}
				}
				changeMode();
				
				if(!isEdit) {
					// After "Edit" button is clicked, list view will switch to correct display mode. 
					// It is necessary to call fillMyStockRow() to get pricing data for the displayed items.    
					fillMyStockRow(
							isTablet ? getCurPaneSeqNo() : 0, 	 // SeqNo of Table item
							true			 					 // Force refresh from backend server
					);
				}
			}
		});

		btnLeftMyStocks.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.i(me, "REFRESH btn clicked");
				MyStocksStore.getInstance().reloadListAsync(); // Reload data
				
				// It will make sense to refresh all charts here. After it is done, user can scroll the 
				// summary list view to see the refreshed charts
				if(BloombergManager.getInstance().isConnected()) {
					// The "free cached dat" below will cause the previously displayed Sparkline chart  
					// to be blank and wait until Download manager gives us the updated image (or error)
					chrtMgrs[PANE_DETAIL].freeAllChartCachedResources();
					chrtMgrs[PANE_DETAIL].resetAllRequestedChartStatus();
					
					// Refresh the chart in landscape list view at the same time too
					chrtMgrs[PANE_LANDSCAPE].freeAllChartCachedResources();
					chrtMgrs[PANE_LANDSCAPE].resetAllRequestedChartStatus();
				}
				
				Metrics.reportAction("MyStocks", "Refresh");
			}
		});

		modeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Log.i(me, "MODE btn is clicked");
				if( summaryMode == SUMMARY_MODE_DETAIL) {
					Log.i(me, "Switching to LIST mode");
					summaryMode = SUMMARY_MODE_LIST;
					switchToPane(PANE_LIST);
				}
				else {
					Log.i(me, "Switching to DETAIL mode");
					summaryMode = SUMMARY_MODE_DETAIL;
					switchToPane(PANE_DETAIL);
				}
			    		               
			}
		});

		btnRightMyStocks.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {				
				Log.i(me, "EDIT btn is clicked");
				Metrics.reportAction("MyStocks", "Edit");
				changeMode();
			}
		});				

		setHeader();

		container.setTag(this);
		stocksDetailsView = new StocksDetailsView(activity, parent, 2);
		
		if(isTablet) {
			loadModeChoice();
		}
	}
	
	@Override
	public void onResize() {
		Log.i(me, "onResize() called");
		
		// I need track the orientation change event in both summary & edit mode
		MyStocksMetrics.reportOrientation(isEdit);
		
		if (!isEdit) {
			// Orientation has changed in My Stocks summary mode
			// Switch to correct pane & pane sequence no according to new orientation
		    switchToCorrectPane();
		    
		    // Change AdMarvel ad configuration according to current view layout & orientation
			displayMainAds();
		}
	}
	
	@Override
	public void onActivated(int arg) {
		Log.i(me, "onActivated(" + arg + ") called!");
		if(!isEdit) {
			// Switch to correct pane (for correct orientation)
			refreshSummaryViewIfNeeded();
		}
		// I need track the orientation change event in both summary & edit mode
		MyStocksMetrics.reportOrientation(isEdit);
		
		if(stockFinderView.SelectedItem != null){
			Log.i("stockFinderView.SelectedItem", stockFinderView.SelectedItem.DS520);
			Log.i("stockFinderView.SelectedItem", stockFinderView.SelectedItem.WBTKR);
			
			MyStockItem myStockItem = new MyStockItem();
			myStockItem.name(stockFinderView.SelectedItem.DS520);
			myStockItem.ticker(stockFinderView.SelectedItem.WBTKR);
			myStockItem.position(0.0);
			myStockItem.price(0.0);
			myStockItem.statusId(DatabaseManager.STATUS_INSERT);
			adptEdit.addNewItem(myStockItem);
			stockFinderView.SelectedItem = null;
		}
		
		super.onActivated(arg);
		SparklineChartDownloadManager.getInstance().resume();
		
		// Display AdMarvel ads (if any) & schedule periodical refresh for ad in main view
		if(!isEdit) {
			displayMainAds();
		}
	}
	
	@Override
	public void onDeactivated(int arg) {
		Log.i(me, "onDeactivated() called");
		
		// Hide on-screen keyboard (if necessary)
		hideSoftKeyboardIfNeeded();
		
		super.onDeactivated(arg);
		SparklineChartDownloadManager.getInstance().pause();
		// Cancel refresh ad activity & clear/hide existing ads (if any)
		clearMainAd();
	}
	
	@Override 
	protected void setScreenOrientation() {
		// Always allow auto change in any orientation. Do not lock any
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		Log.i(me, "setScrnOrient() to: " + context.getWindowManager().getDefaultDisplay().getOrientation());
		
		// If user is doing editing, we need show the soft keyboard manually every time oriantation changes. 
		// (We don't need adjust this behavior in summary view)
		if(isEdit) {
			BloombergHelper.getInstance().showSoftKeyboard();
		}
		else {
			hideSoftKeyboardIfNeeded();
		}
	}
		
	private void saveAsync() {
		(new Thread(new Runnable(){
			@Override
			public void run() {
				Log.w(me, "Async save changes in Edit screen...");
				adptEdit.saveChanges();
			}
		})).start();
	}
	
	private void fillMyStockRow(final int seqNo, final boolean forceRefresh)
	{
		Log.i(me, "fillMyStkRow: seqNo=" + seqNo + ", forceRefresh=" + forceRefresh);
		
		if(!((Main)context).canSubmitRequests() && forceRefresh == true) {
			Log.e(me, "Can NOT submit req & forceRefresh is true. Abort");
			return;
		}
		
		setStatusBar(((String)(context.getResources().getText(R.string.downloading))));
		spinnerAddRef();
		
		Thread thread = new Thread(){
			@Override
			public void run() {
				String tickets = "";
				MyStocksResult res = null;
				
				boolean bErrMsgShown = false;
				
				// Load all tickers from favorites list.
				tickets = MyStocksStore.getInstance().getMyStocksList();
								
				if(forceRefresh) {
					//Get updated data from backend server. If cannot load data, show error msg & keep using what is in DB
					res = BloombergManager.getInstance().updateMyStocksDetails(tickets);				
					if(! isMyStocksDetailDataValid(res)) {
						// It is necessary to show some hint to tell user it is necessary to refresh
						setStatusBar((String)(context.getResources().getText(R.string.error_connection)));
						bErrMsgShown = true;
						Log.e(me, "fillMyStkRow: Failed to get pricing data from backend");
					}
				}
				
				// Get previously stored pricing information of all tickers in table
				if(! isMyStocksDetailDataValid(res)) {
					res = BloombergManager.getInstance().getMyStocksDetails(tickets);
					if(! isMyStocksDetailDataValid(res)) {
						// Cannot download from server & DB is empty too.
						Log.e(me, "fillMyStkRow: Failed to get pricing data from DB");
						
						// If forceRefresh is OFF, we need make an update request now.
						if(!forceRefresh) {
							res = BloombergManager.getInstance().updateMyStocksDetails(tickets);				
							if(! isMyStocksDetailDataValid(res)) {
								Log.e(me, "fillMyStkRow: Failed to get pricing data from backend too");
							}
						}
						
						// If still no data after all attempts, we give up now.
						if(! isMyStocksDetailDataValid(res)) {
							setStatusBar((String)(context.getResources().getText(R.string.error_connection)));
							spinnerRelease();
							Log.e(me, "fillMyStkRow: No pricing data. Abort!");
							return;
						}
					}
				}

				// Set the loaded pricing data in list adapter
				adptList.setPricingData(res);

				if(!bErrMsgShown) {
					setStatusBar("");
				}
								
				spinnerRelease();
			}
		};
		thread.start();
	}
	
	private boolean isMyStocksDetailDataValid(MyStocksResult res){ 
		return res != null && res.stocksData != null;
	}
	
	private void setHeader() {
		Log.i(me, "setHdr() was called");
		
		btnLeftMyStocksEdit.setVisibility(View.VISIBLE);

		if(!isTablet) {
			// Refresh button will be disabled in summary mode for hand set
			btnLeftMyStocks.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void changeMode(){
		if (!isEdit) {
			applyRotation(1, 0, 90);
			isEdit = true;

			Log.i(me, "Changed to EDIT mode");
			hideSpinnerIfNeeded();
			
			// Clear/hide existing ads in EDIT mode
			clearMainAd();
		} 
		else {
			if(isLastEditCancelled()) {
				adptEdit.onCancelled();
			}
			applyRotation(-1, 360, 270);
			isEdit = false;
			
			Log.i(me, "Changed to MyStock mode");
			restoreSpinnerIfNeeded();
			
			// Switch to correct pane (for correct orientation)
			refreshSummaryViewIfNeeded();
			
			// Display AdMarvel ads (if any) & schedule periodical refresh for ads in main view
			displayMainAds();
		}
		
		// At last, we should track the edit<=>summary switch event too!
		MyStocksMetrics.reportOrientation(isEdit);
	}
	
	@Override
	protected boolean isSpinnerAllowed() {
		return !isEdit;
	}

	protected boolean isEdit(){
		return isEdit;
	}
	
	protected boolean isInStockFinder(){
		return stockFinderView.isDisplayed;
	}
	
	private void applyRotation(int position, float start, float end) {
		SwapViews swapViews = new SwapViews(position);
		swapViews.run();
	}
	
	// Restore last mode choice from settings
	private void loadModeChoice() {
		summaryMode = SUMMARY_MODE_DETAIL;
		String modeS = BloombergHelper.getInstance().getSettings(modeKey);
		if (modeS != null && modeS.length() > 0) {
			if(modeS.startsWith("L")) {				
				summaryMode = SUMMARY_MODE_LIST;
			}
		}
		
		Log.i(me, "ldModeChoice() as " + summaryMode + " from settings");
	}
	
	// Save last mode choice
	private void saveModeChoice() {
		String s = "D";
		if(summaryMode == SUMMARY_MODE_LIST) {
			s = "L";
		}
		BloombergHelper.getInstance().saveSettings(modeKey, s);
		Log.i(me, "svModeChoice() " + s + " to settings");
	}

	// Switch to specified pane
	// NOTE: the method will not check existence of the requested pane. Calling code is responsible to
	// make sure the requested pane is created correctly.
	private void switchToPane(int newPaneId) {
		final String me2 = "swtch2Pane: ";
		
		if(newPaneId < PANE_DETAIL || newPaneId > (NUM_PANES - 1)) {
			Log.i(me, me2 + "Ignored. Invalid pane id: " + newPaneId);
			return;
		}
		
		if(curPaneId == newPaneId) {
			Log.i(me, me2 + "Ignored. Pane type no change. " + newPaneId);
			return;
		}
		
		Log.w(me, me2 + "frm " + curPaneId + " to " + newPaneId);
		if(newPaneId == PANE_DETAIL) {
			curPaneId = PANE_DETAIL;
			
			// Notify list adapter about new view type so that it will apply correct layout to rows
			adptList.setViewType(0);
			adjustModeButton();
			adjustTableHeader();
		}
		else if(newPaneId == PANE_LIST) {
			curPaneId = PANE_LIST;
		
			adptList.setViewType(1);
			adjustModeButton();
			adjustTableHeader();
		}
		else if(newPaneId == PANE_LANDSCAPE) {
			curPaneId = PANE_LANDSCAPE;
		
			adptList.setViewType(2);
			adjustModeButton();
			adjustTableHeader();
		}	
	}
	
	// Update mode button to show correct icon according to current view mode
	private void adjustModeButton() {
		if(curPaneId == PANE_DETAIL) {			
			modeBtn.setImageResourceNotFocused(context.getResources().getDrawable(R.drawable.nav_button_listview));
			modeBtn.imageResourcePressed(context.getResources().getDrawable(R.drawable.nav_button_listview_ro));
			modeBtn.setVisibility(View.VISIBLE);
			saveModeChoice(); // Remember last mode choice
		}
		else if(curPaneId == PANE_LIST) {
			modeBtn.setImageResourceNotFocused(context.getResources().getDrawable(R.drawable.nav_button_chartview));
			modeBtn.imageResourcePressed(context.getResources().getDrawable(R.drawable.nav_button_chartview_ro));
			modeBtn.setVisibility(View.VISIBLE);
			saveModeChoice(); // Remember last mode choice
		}
		else if(curPaneId == PANE_LANDSCAPE) {
			modeBtn.setVisibility(View.GONE);
		}
	}

	// Update table header visibility
	private void adjustTableHeader() {
		if(curPaneId == PANE_DETAIL) {			
			showListModeTableHeader(false);
			showLandscapeModeTableHeader(false);
		}
		else if(curPaneId == PANE_LIST) {
			showListModeTableHeader(true);
			showLandscapeModeTableHeader(false);
		}
		else if(curPaneId == PANE_LANDSCAPE) {
			showListModeTableHeader(false);
			showLandscapeModeTableHeader(true);
		}
	}
	
	private void showListModeTableHeader(boolean show) {
		if(tblHdrList != null) {
			tblHdrList.setVisibility(show?View.VISIBLE:View.GONE);
		}	
	}
	
	private void showLandscapeModeTableHeader(boolean show) {
		if(tblHdrLandscape != null) {
			tblHdrLandscape.setVisibility(show?View.VISIBLE:View.GONE);
		}
	}
	
	// Return current SeqNo for the pane which is being used to display summary list view
	private int getCurPaneSeqNo() {
		// In My Stocks view, only 1 pane will be used for all layouts (detail & list)!
		return 0;		
	}
	
	
	/**
	 * @return true if pane is switched, false if NO switch is necessary
	 */
	private boolean switchToCorrectPane() {
		final String me2 = "swtch2CrrctPane: ";
		
		// Check orientation of device
		if (BloombergHelper.getInstance().isPortraitMode()) {
			// Device is in portrait mode: Summary mode (list/detail) will 
			// be used to determine the pane!
			if(summaryMode == SUMMARY_MODE_DETAIL) {
				// Make sure current pane is used to display detail list view
				if(curPaneId != PANE_DETAIL) {
					Log.i(me, me2 + "enforce to DETAIL pane");
					switchToPane(PANE_DETAIL);
					return true;
				}
			}
			else if (summaryMode == SUMMARY_MODE_LIST) {
				// Make sure current pane is used to display summary list view
				if(curPaneId != PANE_LIST) {
					Log.i(me, me2 + "enforce to LIST pane");
					switchToPane(PANE_LIST);
					return true;
				}
			}
		}
		else {
			// Device is in landscape mode. In this mode, a special summary view will be shown.
			if(curPaneId != PANE_LANDSCAPE) {
				Log.i(me, me2 + "enforce to LANDSCAPE pane");
				switchToPane(PANE_LANDSCAPE);
				return true;
			}			
		}
		
		Log.i(me, me2 + "Cur pane is good. Nothing changed");
		return false;
	}
	
	
	private void hideSoftKeyboardIfNeeded() {
		EditText focus = adptEdit.getLastFocusedEditText();
		if(focus != null) {
			BloombergHelper.getInstance().hideSoftKeyboard(focus);
			Log.i(me, "Hide soft keyboard");
		}
	}
	
	private void refreshSummaryViewIfNeeded() {
		Log.i(me, "refreshSummaryViewIfNeeded() called");

		// Switch to correct pane to display summary list in correct orientation
		switchToCorrectPane();
	}
	
	private void displayMainAds() {
		displayMainAds(AdMarvelHelper.getMyStocksAdConfig(true), AdMarvelHelper.getMyStocksAdConfig(false));
	}
	
	@Override
	public void onActivityInvisible() {
		Metrics.reportLeaveAction("MyStocks");
	}
	
	@Override
	public String getName() {
		return "MyStocks";
	}
	
	@Override
	public boolean ifCanShowAds(){
		return true;
	}

	@Override
	public void shutDown() {
		super.shutDown();
		
		Log.i(me, "shutting down...");
		
		if(stockFinderView != null) {
			stockFinderView.shutDown();
			stockFinderView = null;
		}
		
		panelMyStocks = null;
		
		if(panelMyStocksEdit != null) {
			panelMyStocksEdit.removeAllViews();
			panelMyStocksEdit = null;
		}
		
		btnLeftMyStocks = null;
		btnRightMyStocks = null;
		btnLeftMyStocksEdit = null;
		btnRightMyStocksEdit = null;
		
		if(tableHeader != null) {
			tableHeader.clearAll();
			tableHeader = null;
		}

		if(stocksDetailsView != null) {
			stocksDetailsView.shutDown();
			stocksDetailsView = null;
		}
		
		modeBtn = null;
		
		int numPanes = NUM_PANES;
		for (int i = 0; i < numPanes; i++) {
			if(chrtMgrs[i] != null) {
				chrtMgrs[i].freeAllChartCachedResources();
				chrtMgrs[i] = null;
			}
		}
	}
	
	private void onMyStockItemClicked(View v) {
		Object tag = v.getTag();
		if(!(tag instanceof MyStockItem)) {
			Log.e(me, "item clicked. But tag is unrecognized. " + tag);
			return;
		}
		
		String name =  ((MyStockItem)(tag)).name();
		String ticker =  ((MyStockItem)(tag)).ticker();
		stocksDetailsView.setSecurity(ticker, name, MyStocksStore.getInstance().getList(false));

		// Switch view
		Metrics.reportAction("MyStocks", "StockDetail");
		Metrics.reportEvent("MyStocks", "SecuritySelected", ticker);
		MyStocksMetrics.reportMyStocksParam(false, "StockDetail");
		Log.i(me, "Security " + ticker + " was clicked. Go to detail view");
		show(stocksDetailsView.getView());		
	}
	
	private void loadPricingDataAsync() {
		fillMyStockRow(
				0,   			// SeqNo of Table item
				true			// Force refresh. It is necessary to get pricing data when list view changes!
		);
	}
	
	// Clean up internal data of the reused sparkline chart view
	private void onMyStockRowReused(View v) {
		ChartView chart = (ChartView)(v.findViewById(R.id.chart));
		if(chart != null) {
			String tkr = chart.ticker;
			if(tkr != null && tkr.length() > 0) {
				if(!chart.hasChartBeenDrawn()) {
					// No point downloading Sparkline chart if the view was scrolled out of screen without getting image of the chart
					SparklineChartDownloadManager.getInstance().cancelTask(tkr, chart);
				}
				
				// Remove cached chart view instance (which belongs to this row view object) from the chart life cycle manager 
				removeChartViewByTicker(v, tkr);
			}
			
			// Free resources used by the chart object in this row view object
			freeCachedChartResources(chart, tkr);
		}		
	}
	
	private void removeChartViewByTicker(View v, String tkr) {
		if(!(v instanceof MyStocksRowLayout)) {
			Log.e(me, "Try to rm chrtVw of " + tkr + " frm invalid row " + v.toString());
			return;
		}
		
		MyStocksRowLayout row = (MyStocksRowLayout)v;
		if(row.getLayoutMode() == 0) {
			if(chrtMgrs[PANE_DETAIL] != null) {
				chrtMgrs[PANE_DETAIL].removeChartViewByTicker(tkr);
			}
			else {
				Log.e(me, "Try to rmv chrtVw of " + tkr + " frm Dtl Row. But chrtMgr is null!!");
			}
		}
		else if(row.getLayoutMode() == 2) {
			if(chrtMgrs[PANE_LANDSCAPE] != null) {
				chrtMgrs[PANE_LANDSCAPE].removeChartViewByTicker(tkr);
			}
			else {
				Log.e(me, "Try to rmv chrtVw of " + tkr + " frm Lnd Row. But chrtMgr is null!!");
			}
		}
	}
	
	private void freeCachedChartResources(ChartView chart, String tkr) {
		// Free resources used by the object to provide chart image / drawing data
		chart.freeCachedData();
		
		// Update internal chart status
		chart.setChartHasBeenDrawn(false);
		
		Log.i(me, "Free res used by Sparkline chart for " + tkr);
	}
		
	private void onMyStockRowBound(View v, Object obj) {
		if((obj == null) || (!(obj instanceof MyStockItem)) || (v == null)) {
			return;
		}
				
		View chrt = v.findViewById(R.id.chart);
		if(chrt == null || (!(chrt instanceof ChartView))) {
			return;
		}
		
		MyStockItem item = (MyStockItem)obj;
		String tkr = item.ticker();
		
		bindChartViews(v, tkr, (ChartView)chrt);
		
	}
	
	private void bindChartViews(View v, String tkr, ChartView chrt) {
		if(!(v instanceof MyStocksRowLayout)) {
			Log.e(me, "Bind row of " + tkr + " to invalid row " + v.toString());
			return;
		}
		
		// Add the chart view to life cycle manager for the pane displaying a list.
		MyStocksRowLayout row = (MyStocksRowLayout)v;
		if(row.getLayoutMode() == 0) {
			if(chrtMgrs[PANE_DETAIL] != null) {
				// Add requested item so that the chart (if unavailable in cache) can be downloaded
				chrtMgrs[PANE_DETAIL].addRequestedChartTicker(tkr);
				
				// Chart Mgr is responsible to download cached chart image (if any) as necessary
				chrtMgrs[PANE_DETAIL].addChartView(tkr, chrt);
			}
			else {
				Log.e(me, "Bind dtl row of " + tkr + ". But chrtMgr is null!!");
			}
		}
		else if(row.getLayoutMode() == 2) {
			if(chrtMgrs[PANE_LANDSCAPE] != null) {
				// Add requested item so that the chart (if unavailable in cache) can be downloaded
				chrtMgrs[PANE_LANDSCAPE].addRequestedChartTicker(tkr);
				// Chart Mgr is responsible to download cached chart image (if any) as necessary
				chrtMgrs[PANE_LANDSCAPE].addChartView(tkr, chrt);
			}
			else {
				Log.e(me, "Bind Lnd row of " + tkr + ". But chrtMgr is null!!");
			}		
		}
	}
	
	public void onCancelEdit(){
		lastEditCancelled = true;
	}
	
	private boolean isLastEditCancelled(){
		return lastEditCancelled;
	}
	
	private void onSaveEdit(){
		lastEditCancelled = false;
	}

	public class NumericFieldChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String p = ((EditText) v).getText().toString();
			if (hasFocus && p.equals("0")) {
				((EditText) v).setText("");
			} else if (!hasFocus && p.equals("")) {
				((EditText) v).setText("0");
			}
		}
	}

	/**
	 * Swaps visibility between the summary panel and the edit panel.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			if (mPosition > -1) {
				panelMyStocks.setVisibility(View.GONE);
				panelMyStocksEdit.setVisibility(View.VISIBLE);
				panelMyStocksEdit.requestFocus();
			} else {
				panelMyStocksEdit.setVisibility(View.GONE);
				panelMyStocks.setVisibility(View.VISIBLE);
				panelMyStocks.requestFocus();
			}
		}
	}

}
