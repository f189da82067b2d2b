package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ButtonBar;
import com.torlelor.android.tablet.common.CustomButton;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.common.MotionCoordinates;
import com.torlelor.android.tablet.entities.DetailsResult;
import com.torlelor.android.tablet.entities.MarketSecurityItem;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Stocks Selected Detail View
 */
public class StocksDetailsView extends BloombergView
{
	public	static final int MODE_UNKNOWN   = 0;
	/**
	 * This shares the value 0 with MODE_UNKNOWN, so an unknown mode behaves exactly like Stock
	 * Finder: no up/down, no remove button, and the title is the security name.
	 */
	public	static final int MODE_STOCK_FINDER  = 0;
	public	static final int MODE_INDICES   = 1;
	public	static final int MODE_MY_STOCKS = 2;
	public	static final int MODE_INDEX_MOVERS = 3;
	
	private	static final String LOG_TAG				= "stkDtlVw";
	/**
	 * As an int this is -1, so every "curLayout >= 0" check treats it as no layout attached yet,
	 * and the first switchToLayout call skips the removal step.
	 */
	private static final int LAYOUT_NONE			= 0xFFFFFFFF;
	
	// Taxomony: "feature" and "pane"
	// - FEATURE: Feature Set. Basedon tickers, we provide two set. Equity Vs Index
	// - PANE    : Each Feature set consists of more than two Panes. TAB controls each pane
	// Each feature set contains a set of pane and each pane has a "pane index"
	private static final int FEATURE_EQUITY 	= 0;// For Equity security set of panes
	private static final int FEATURE_INDEX		= 1;// For Index security
	private static final int NumLayouts			= 2;
	private static final int LAYOUT_PORT		= 0;
	private static final int LAYOUT_LAND		= 1;

	/**
	 * This is indexed by curFeatureSet, not by layout; its length of 2 equals the number of
	 * feature sets. Nothing writes to it, so Java's zero fill makes PANE_CHART (0) the opening
	 * pane of both sets.
	 */
	private static final int[] defPaneOfFeatures= new int[NumLayouts]; // Default Pane, 1st page of each feature-set
	
	private static final int PANE_UNKNOWN		= -1;
	/**
	 * PANE_ values index both panes[] and paneNames, so these constants, the slots filled in the
	 * constructor and the entries of paneNames must stay in the same order.
	 */
	private static final int PANE_CHART			= 0;
	private static final int PANE_EARNINGS		= 1;
	private static final int PANE_NEWS			= 2;
	private static final int PANE_INDUSTRIAL	            = 3;
	private static final int PANE_MOVERS		            = 4;
	
	private int		curMode;		// Stock Finder vs Inidces vs My Stocks
	private Activity context	    = null;
	private int 	curLayout 	    = LAYOUT_NONE;	// Cur Layout: LAYOUT_PORT Vs LAYOUT_LAND
	private String	curSec		    = null;
	private String	curSecName	    = null;
	/**
	 * Compared with dataTS in showData: data is reloaded only when the security was set after the
	 * last successful load.
	 */
	private long	secTS		    = 0;		// ts for when curSec was set
	
	// System Button Bar for sub-panel
	private ButtonBar featureBar	    = null;
	private String[][] btnLabels	    = { {"Chart", "Earnings", "News"}, {"Chart", "Industrial", "Movers"} };
	/**
	 * Rows are indexed by curFeatureSet and run parallel to btnLabels; each id is the PANE_ value
	 * that a tab click passes to switchToPane.
	 */
	private int[][] btnIds		        = { 
													  {PANE_CHART, PANE_EARNINGS, PANE_NEWS}
													, {PANE_CHART, PANE_INDUSTRIAL, PANE_MOVERS} };
	
	private int     curFeatureSet	    = FEATURE_EQUITY;

	private TextView mainTitle			= null;
	// Layout Specific Controls
	private ViewGroup[] layout		    = null; // {PortLayout, LandLayout}
	private ViewGroup[] infoPanels	    = null; // Panel of Container
	SecurityInfoPanel[] infoPanelObjs	= null; // Object based on infoPanels
	private ViewGroup[] featureBarContainer = null;
	private ViewGroup[] paneContainers	    = null;
	private ViewGroup layoutContainer	    = null;
	// Header
	private CustomButton btnUp			= null;
	private CustomButton btnDown		= null;
	private boolean isUpBtnEnabled	    = true;
	private boolean isDnBtnEnabled	    = true;
	private Button btnRemove			= null;
	private Button btnAdd				= null;
	// Some Color specific
	private static final int tintDisabled   = Color.parseColor("#80000000");
	/**
	 * Fully transparent, so with SRC_ATOP the enabled button background is drawn unchanged.
	 */
	private static final int tintEnabled    = Color.parseColor("#00000000");

	
	// 4. Data
	private HashMap<String, String> data	      = null;  // Data in frame
	private ArrayList<MyStockItem>	listSecurities= null;  // Securities are MyStockItem objects
	private ArrayList<MarketSecurityItem> listIndices = null; // Indices is MarketSecurityItem objects
	private long	dataTS		    = 0;
	/**
	 * -1 means the current security was not found in the list, or there is no list; this disables
	 * up/down navigation.
	 */
	private int     curSecIdx	    = -1;
	
	// 5. Panes
	private ViewGroup[] panes		= null;
	private String[] paneNames	    = new String[] {"Chart", "Earnings", "News"
													, "Industrial", "Movers"};
	private int     curPaneIdx	    = PANE_UNKNOWN;
	private ChartsPane  chartsPane	= null;
	private EarningsPane earningsPane   = null;
	private NewsPane    newsPane	    = null;
	private StockIndustryView industrialPane= null;
	private StockMoversView  moversPane = null;
	private PaneListener paneListener   = null;
	
	/**
	 * Create UI
	 * @param cntxt - context
	 * @param viewFlipper - provide flipper support
	 * @param initialDefMode - MODE_STOCK_FINDER or MODE_MY_STOCKS to hide/show button
	 */
	public StocksDetailsView(Activity cntxt, ViewFlipper viewFlipper, int initialDefMode)
	{
		super(cntxt, viewFlipper);
		Log.i(LOG_TAG, "Created with mode: " + initialDefMode);
		
		this.curMode = initialDefMode;
		this.context = cntxt;
		
		///// feature button bar
		featureBar = new ButtonBar(this.context);
		this.featureBar.setOnButtonClickListener( 
				new ButtonBar.OnButtonClickListener()
				{
					public void onClick(ButtonBar.ButtonInfo btnInfo)
					{
						Log.i(LOG_TAG, "Tab " + btnInfo.label + " was clicked");
						switchToPane(btnInfo.id); // Id contains PANE_xxx
					}
				}
		);
		
		/////// Per-layout controls, one slot for each of Portrait and Landscape
		layout		        = new ViewGroup[NumLayouts];
		infoPanels	        = new ViewGroup[NumLayouts];
		infoPanelObjs       = new SecurityInfoPanel[NumLayouts];
		paneContainers	    = new ViewGroup[NumLayouts];
		featureBarContainer = new ViewGroup[NumLayouts];

		//2.1 Inflate the layout container
		int myStkDetRid = R.layout.my_stocks_detail_pad_7;
		
		if ( BloombergHelper.getInstance().isBigTabletDevice() ) {
			myStkDetRid = R.layout.my_stocks_detail_pad_10;
		}
		
		container = (ViewGroup) this.context.getLayoutInflater().inflate(myStkDetRid, null);
		container.setTag(this);
		
		///// Layout property
		RelativeLayout hdr = (RelativeLayout) container.findViewById(R.id.headerMyStocks);
		BloombergHelper.getInstance().dpiScaleStdHeader(hdr);

		//3.1 Layout Selected
		layoutContainer = (ViewGroup) container.findViewById(R.id.layout_container);
		
		//3.2 Restore Header
		//3.2.3 Title Bar
		mainTitle = (TextView) container.findViewById(R.id.headerTitle);
		
		//3.2.1 Up9Down) button
		this.btnUp			= (CustomButton) container.findViewById(R.id.btnHeaderLeft);
		this.btnUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMoveToPrevSecurity();
				SecurityDetailMetrics.reportAction("Previous");
			}
		});
		
		this.btnDown		= (CustomButton) container.findViewById(R.id.btnHeaderLeft2);
		this.btnDown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onMoveToNextSecurity();
				SecurityDetailMetrics.reportAction("Next");
			}
		});
		//3.2.2) remove (if sec is in my sec list)
		this.btnRemove		= (Button) container.findViewById(R.id.btnHeaderRight);
		this.btnRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onRemoveCurrentSecurity();
				SecurityDetailMetrics.reportAction("Remove");
			}
		});
		// Add 2 My Stocks List
		this.btnAdd			= (Button) container.findViewById(R.id.btnHeaderRight2);
		this.btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAddCurSec2MyStksList();
				SecurityDetailMetrics.reportAction("Add2MyStks");
			}
		});
		// Called only after all four header buttons are looked up, since both methods touch them;
		// curSec is still null here, so the add button stays hidden.
		adjustButtonsBasedOnMode();
		adjustTitleBasedOnMode();
		
		////////////////// Init pane specific controls: 
		// ---------- 1. Init Pane listener first, which should be used by some panes below
		paneListener = new PaneListener()
		{
			public void onPaneStartLoadingData(Object hint)
			{
				spinnerAddRef();
			}
			
			public void onPaneLoadDataEnd(Object hint)
			{
				spinnerRelease();
			}
		};

		// ----------- 2. Now Create Panes
		int numPanes = 5; // Expand numPanes if more were added.
		this.panes = new ViewGroup[numPanes];
		//---------- 1) charts
		this.chartsPane	= new ChartsPane(this.context, viewFlipper);
		this.chartsPane.setPaneListener(paneListener);
		this.panes[PANE_CHART] = this.chartsPane.getView();
		//---------- 2) earning
		this.earningsPane = new EarningsPane(this.context, viewFlipper);
		this.panes[PANE_EARNINGS] = this.earningsPane.getView();
		//---------- 3) news
		this.newsPane = new NewsPane(this.context, viewFlipper);
		this.newsPane.setPaneListener(paneListener);
		this.panes[PANE_NEWS] = this.newsPane.getView();
		//---------- 4) Industrial
		this.industrialPane = new StockIndustryView(this.context, viewFlipper);
		this.industrialPane.setPaneListener(paneListener);
		this.panes[PANE_INDUSTRIAL] = this.industrialPane.getView();
		//---------- 5) MOVERS
		this.moversPane = new StockMoversView(this.context, viewFlipper);
		this.moversPane.setPaneListener(paneListener);
		this.panes[PANE_MOVERS] = this.moversPane.getView();

		///////// Switch correct layout according to current orientation
		if(BloombergHelper.getInstance().isPortraitMode())
		{
			switchToLayout(LAYOUT_PORT);
		}
		else
		{
			switchToLayout(LAYOUT_LAND);
		}
	}//ctor
	
	/**
	 * Switch to the layout specified, Port vs Land Layout
	 * @param layoutId - LAYOUT_LAND or LAYOUT_PORT
	 */
	private void switchToLayout(int layoutId)
	{
		if(	layoutId < 0 
				|| layoutId >= this.layout.length )
		{
			Log.e(LOG_TAG, "swtch2Layout("+layoutId+"). Ignored. Invalid layoutID");
		}
		else if ( layoutId == curLayout )
		{
			Log.w(LOG_TAG, "swtch2Layout("+layoutId+"). Ignored. Same layoutID");
		}
		else
		{
			Log.i(LOG_TAG, "swtch2Layout("+layoutId+")");
			Log.i(LOG_TAG, "layoutContainer is " + layoutContainer);
			// 1. Remove from current layout container, if it is not null
			// 2. remove cur pane
			if ( curLayout >= 0)
			{
				paneContainers[curLayout].removeAllViews();
				// This also empties layoutContainer, so that after the inflate below child 0 is
				// the new layout.
				layoutContainer.removeAllViews();
				featureBarContainer[curLayout].removeAllViews();
			}
			
			/////// Create or add to layout container
			if ( this.layout[layoutId] == null )
			{
				Log.i(LOG_TAG, "First time to use this layout. Create it");
				/////// a. Inflater and get it
				int resId = R.layout.my_stocks_detail_port2_pad_7;
				boolean isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
				if( isBigTab )
				{
					resId = R.layout.my_stocks_detail_port2_pad_10;
				}
				if ( BloombergHelper.getInstance().is5InchTablet() )
				{
					resId = R.layout.my_stocks_detail_port2_pad_5;
				}
				
				if( !BloombergHelper.getInstance().isPortraitMode() )
				{
					resId = R.layout.my_stocks_detail_land2_pad_7;
					if( isBigTab )
					{
						resId = R.layout.my_stocks_detail_land2_pad_10;
					}
					if ( BloombergHelper.getInstance().is5InchTablet() )
					{
						resId = R.layout.my_stocks_detail_land2_pad_5;
					}
				}

				// Inflating with a root attaches the result to layoutContainer, which is why it is
				// read back with getChildAt(0).
				this.context.getLayoutInflater()
										.inflate(resId, this.layoutContainer);
				layout[layoutId] = (ViewGroup) layoutContainer.getChildAt(0);
				//c. Init info panel & components
				infoPanels[layoutId] = (ViewGroup) layout[layoutId].findViewById(R.id.info_panel);
	
				infoPanels[layoutId].setBackgroundColor( this.context.getResources().getColor(R.color.black) );
				// Create Security Panel
				infoPanelObjs[layoutId] = new SecurityInfoPanel(context, infoPanels[layoutId]);
				// The new panel is filled from whatever data is already loaded; loadData keeps
				// both layouts' panels updated afterwards.
				infoPanelObjs[layoutId].setData(this.curSec, this.data);
				
				//d. Init tab-button controls
				featureBarContainer[layoutId] = (ViewGroup) layout[layoutId].findViewById(R.id.feature_bar_panel);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
												ViewGroup.LayoutParams.MATCH_PARENT, 47);
				featureBarContainer[layoutId].addView(this.featureBar, param);
				
				// This applies only when no pane has been chosen yet; later layouts keep the
				// current pane.
				if ( this.curPaneIdx == PANE_UNKNOWN )
				{// A default one: Cur Feature Set 1st page
					int startupPane = defPaneOfFeatures[curFeatureSet] ;
					this.curPaneIdx = startupPane;
				}
				
				this.featureBar.setButtons(this.btnLabels[curFeatureSet], this.btnIds[curFeatureSet]
																					 , this.curPaneIdx);
				//e. Init pane container as new layout has new one to show
				paneContainers[layoutId] = (ViewGroup) this.container.findViewById(R.id.pane_panel);
				
				// Layout pane color related
				paneContainers[layoutId].setBackgroundColor( this.context.getResources().getColor(R.color.black) );
			}
			else
			{
				Log.i(LOG_TAG, "Reuse existing layout of " + layoutId);
				this.layoutContainer.addView( layout[layoutId] );
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 47);
				this.featureBarContainer[layoutId].addView(this.featureBar, param);
				this.featureBar.setButtons(this.btnLabels[curFeatureSet], this.btnIds[curFeatureSet]
																					 , this.curPaneIdx);
			}
			
			// This is the final step to complete the cur layout: sw to new layout
			curLayout = layoutId;
			
			///// Load pane for new layout
			if ( curPaneIdx >= 0 && panes[curPaneIdx] != null)
			{
				// Move the CUR pane only
				this.paneContainers[curLayout].addView( this.panes[curPaneIdx] );
				// The pane view's tag carries its BloombergView controller; it is told to resize
				// because it moved into a differently sized container.
				Object tag = this.panes[curPaneIdx].getTag();
				if ( tag != null && tag instanceof BloombergView )
				{
					((BloombergView)tag).onResize();
				}
			}
		}
	}
	
	@Override
	public void onActivated(int fromWhere)
	{
		Log.i(LOG_TAG, "ocActivated("+ fromWhere + ")");
		super.onActivated(fromWhere);
		
		// The orientation may have changed while this view was hidden.
		switchToCorrectLayout();
		
		// invokde onActivated() for the cur pane
		if ( this.curPaneIdx >= 0 && this.curPaneIdx < panes.length)
		{
			ViewGroup pane = this.panes[this.curPaneIdx];
			if ( pane != null )
			{
				Object tag = pane.getTag();
				if ( tag instanceof BloombergView )
				{
					((BloombergView)tag).onActivated(fromWhere);
				}
			}
			
			SecurityDetailMetrics.reportAction(this.paneNames[this.curPaneIdx]);
		}
		
		// In My Stocks mode the add button never shows, so the store lookup is skipped.
		if (this.curMode != MODE_MY_STOCKS)
		{
			this.adjustAddBtn();
		}
		
		// Reapplies the tint from the stored flags; enableUpButton and enableDownButton apply it
		// only when a flag changes.
		this.enforceButtonState();
		// Only FROM_BACK triggers a data refresh; other origins only restore the pane and the
		// button state.
		if ( fromWhere == FROM_BACK )
		{
			this.showData();
		}
	}//onActivated	

	/*
	 * Set Mode
	 * Important when the view should be hidden the remove button.
	 */
	public void setMode(int mode)
	{
		if ( mode != this.curMode )
		{
			Log.i(LOG_TAG, "Mode changed from " + this.curMode + " to " + mode);
			this.curMode = mode;
			
			/* adjust buttons again */
			adjustButtonsBasedOnMode();
			adjustTitleBasedOnMode();
		}
		else
		{
			Log.i(LOG_TAG, "setMode() ignored. Same mode: " + mode);
		}
	}
	
	/**
	 * Set security info, it may be a single selection or multi selection
	 * @param selectedSec - selected security, it may be one security or null if using a list.
	 * @param selectedSecName - selected sec name. It may be null.
	 * @param listSecs - list of ticker, in MODE_MY_STOCK only as normal mode it is null
	 */
	public void setSecurity(String selectedSec, String selectedSecName, ArrayList<MyStockItem > listSecs)
	{
		Log.i(LOG_TAG, "setSec() to " + selectedSec + ", " + selectedSecName + ", lisSec size: " + (listSecs != null ? listSecs.size() : -1));
		// Rejected only when both the ticker and the list are empty; an empty ticker with a list
		// is accepted.
		if ( (selectedSec == null || selectedSec.length() == 0)
				&& (listSecs == null || listSecs.size() == 0) )
		{
			Log.e(LOG_TAG, "setSec() sec is null or empty and no list. Ignore.");
			return;
		}
		this.curSec = selectedSec;
		this.curSecName = selectedSecName;
		////////// REport secruiy for metrics
		secTS = Calendar.getInstance().getTimeInMillis();
		SecurityDetailMetrics.reportSecurity("Securities", this.curSec );
		this.adjustTitleBasedOnMode();
		this.adjustAddBtn();
	
		this.listSecurities	= listSecs;
		// Only one of the two lists is live at a time; navigation picks the list by curMode.
		this.listIndices    = null;
		this.curSecIdx		= -1;
		if ( listSecs != null )
		{
			// Exact, case-sensitive ticker match. If nothing matches, curSecIdx stays -1 and
			// up/down are disabled.
			for( int i = 0; i< listSecs.size(); i++)
			{
				if ( listSecs.get(i).ticker().equals(selectedSec) )
				{
					this.curSecIdx = i;
					break;
				}
			}//for
		}
		this.updateUpDnButtonUIState();
		
		/////// Handle special restriction
		this.handleRestrictions();
	}

	
	/**
	 * Set security info, it may be a single selection or multi selection
	 * This is for Indexes same as setSecurity()
	 * @param selectedSec - selected security, it may be one security or null if using a list.
	 * @param selectedSecName - selected sec name. It may be null.
	 * @param listSecs - list of ticker, in MODE_INDEX_MOVER MODE only. 
	 * Otherwise it is null for other modes
	 */
	public void setSecurity2(String selectedSec, String selectedSecName
												, ArrayList<MarketSecurityItem > listSecs)
	{
		Log.i(LOG_TAG, "setSec2() to " + selectedSec + ", " + selectedSecName + ", lisSec size: " + (listSecs != null ? listSecs.size() : -1));
		if ( (selectedSec == null || selectedSec.length() == 0)
				&& (listSecs == null || listSecs.size() == 0) )
		{
			Log.e(LOG_TAG, "setSec2() sec is null or empty and no list. Ignore.");
			return;
		}
		this.curSec = selectedSec;
		this.curSecName = selectedSecName;
		////////// REport secruiy for metrics
		secTS = Calendar.getInstance().getTimeInMillis();
		SecurityDetailMetrics.reportSecurity("Securities", this.curSec );
		
		this.listIndices    = listSecs;
		this.listSecurities	= null;
		this.curSecIdx		= -1;
		// curSec is already set here, so the add button reflects the new security.
		this.adjustAddBtn();
		if ( listSecs != null )
		{
			for( int i = 0; i< listSecs.size(); i++)
			{
				String tkr = listSecs.get(i).Id;
				// Items without an Id fall back to their "px:WBTKR" value; unlike setSecurity, the
				// match here ignores case.
				if (tkr == null || tkr.length() == 0)
				{
					tkr = listSecs.get(i).Values.get("px:WBTKR");
				}
				if (tkr != null && tkr.equalsIgnoreCase(selectedSec))
				{
					this.curSecIdx = i;
					break;
				}
			}//for
		}
		this.updateUpDnButtonUIState();
		/////// Handle special restriction
		this.handleRestrictions();
	}
	
	/**
	 * The feature set is chosen from the ticker: any curSec containing "IND" uses the index tabs
	 * (Chart, Industrial, Movers), and everything else, including a null curSec, uses the equity
	 * tabs. It only acts when the set changes.
	 */
	private void handleRestrictions()
	{
		// Restriction: When "Index" is selected, we can not provide the 'Earnings' fields
		if ( this.curSec != null && this.curSec.indexOf("IND") >= 0 )
		{
			if ( this.curFeatureSet != FEATURE_INDEX )
			{
				this.curFeatureSet = FEATURE_INDEX;
				Log.i(LOG_TAG, "hdlRstrict: featureSet=INDEX, and defPane=" + getPaneName(defPaneOfFeatures[this.curFeatureSet]));
				// Tabs are replaced before switching so the highlighted tab matches. If the
				// current pane is already the default (Chart for both sets), switchToPane returns
				// at once and the pane is kept.
				this.featureBar.setButtons(this.btnLabels[curFeatureSet], this.btnIds[curFeatureSet]
													, defPaneOfFeatures[this.curFeatureSet]);
				switchToPane(defPaneOfFeatures[this.curFeatureSet]);
			}
		}
		else
		{
			// Switch to FEATURE_EQUITY if not yet done
			if ( this.curFeatureSet != FEATURE_EQUITY )
			{
				this.curFeatureSet = FEATURE_EQUITY;
				Log.i(LOG_TAG, "hdlRstrict: featureSet=EQUITY, and defPane=" + getPaneName(defPaneOfFeatures[this.curFeatureSet]));
				this.featureBar.setButtons(this.btnLabels[curFeatureSet], this.btnIds[curFeatureSet]
										, defPaneOfFeatures[this.curFeatureSet]);
				switchToPane(defPaneOfFeatures[this.curFeatureSet]);
			}
		}
	}
	
	@Override
	protected void showData()
	{
		Log.i(LOG_TAG, "showData() called");
		// dataTS is 0 after clearData, so a newly set security always reloads. Example: secTS 1000
		// and dataTS 900 reload; once a load sets dataTS after secTS, the reload is skipped.
		if (this.secTS > this.dataTS)
		{
			Log.i(LOG_TAG, "showData(). Schedule data reload.");
			final Thread thread = new Thread(new Runnable() 
			{
				public void run()
				{
					loadData();
				}
			});
			thread.start();
		}
		else
		{
			Log.i(LOG_TAG, "showData(). Data is still up-to-date.");
		}
		// This runs before any reload finishes, so the pane is first shown with whatever data is
		// current, possibly null.
		this.updateCurPane();
	}
	
	@Override
	protected void clearData()
	{
		Log.i(LOG_TAG, "Clearing data...");
		//////// clear info panel:
		if (curLayout >= 0 && curLayout < this.infoPanelObjs.length 
				&& this.infoPanelObjs[curLayout] != null)
		{
			this.infoPanelObjs[curLayout].clearData();
		}
		
		this.clearCurPane();
		
		this.data		= null;
		this.dataTS		= 0;
		// curSec is nulled too, so a caller moving to another security must call this before it
		// assigns the new curSec.
		curSec			= null;
		curSecName		= null;
		secTS			= 0;
		
		Log.i(LOG_TAG, "All Data cleared.");
	}

	@Override
	public void onResize()
	{
		Log.i(LOG_TAG, "onresize() called");
		switchToCorrectLayout();
	}

	/**
	 * Force reload data from backend and display the data once avaible
	 * Call this on activating the view to show new data if any
	 */
	private void loadData()
	{
		Log.i(LOG_TAG, "Loading data from backend for " + curSec);
		// Show Global status bar
		this.setStatusBar((String)this.context.getResources().getText(R.string.downloading));
		this.spinnerAddRef();
		// The ticker is captured so the result can be checked against curSec later; curSec may
		// change while the request is running.
		final String security = this.curSec;
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				if (security == null || security.length() == 0 )
				{
					Log.w(LOG_TAG, "loadData() ignore as curSec is null or empty already.");
					spinnerRelease();
				}
				else
				{
					DetailsResult tmp = BloombergManager.getInstance().getForceStockDetails(security);
					// Released exactly once on every path, to balance the spinnerAddRef above.
					spinnerRelease();
					if ( tmp == null )
					{
						Log.e(LOG_TAG, "Failed to get stock detail data for " + security);
						setStatusBar((String)context.getResources().getText(R.string.error_connection));
					}
					else if(!security.equals(curSec))
					{
						Log.w(LOG_TAG, "loadData() abort. curSec changed. Not " + security + " any more!");
					}
					else
					{
						final DetailsResult res = tmp;
						// data and dataTS are written on the UI thread, and only while curSec is
						// still this security.
						context.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if(security.equals(curSec))
								{
									data	        = res.stocksData;
									dataTS	        = Calendar.getInstance().getTimeInMillis();
								}
								// Display it
								if(data!=null )
								{
									// Locks the map itself while it is handed to the panels and
									// the earnings pane.
									synchronized(data)
									{
										// Checked again on the UI thread, because curSec can
										// change between posting this runnable and running it.
										if(!security.equals(curSec))
										{
											Log.w(LOG_TAG, "loadData() abort. curSec changed. Not " + security + " any more!");
										}
										else	
										{
											try
											{
												if ( infoPanelObjs[LAYOUT_PORT] != null )
													infoPanelObjs[LAYOUT_PORT].setData(curSec, data);
												if ( infoPanelObjs[LAYOUT_LAND] != null )
													infoPanelObjs[LAYOUT_LAND].setData(curSec, data);
																							
												if ( earningsPane != null )
												{
													earningsPane.setData(curSec, data);
												}
																							
												setStatusBar(new Date(res.date) );
												Log.i(LOG_TAG, "Security detail data updated on info and earnings pane");
											}
											catch (Exception e)
											{
												Log.e(LOG_TAG, "loadData() excp: " + BloombergHelper.fmtExcp(e));
											}
										}
									}//sync
								}
							}});//uithread runnable
	
						Log.i(LOG_TAG, "DataDisplayed");
					}//NOT same cur sec
				}
			}//run
		};
		thread.start();
	}

	/**
	 * Adjust the VISIBILITY of buttons ONLY based on mode
	 */
	private void adjustButtonsBasedOnMode()
	{
		int upDownBtnVisible = View.GONE;
		// Up/down are hidden only in Stock Finder, and in MODE_UNKNOWN, which has the same value.
		if (this.curMode != MODE_STOCK_FINDER)
		{
			upDownBtnVisible = View.VISIBLE;
		}

    	int removeBtnVisible = View.GONE;
		if (this.curMode == MODE_MY_STOCKS)
		{
			removeBtnVisible = View.VISIBLE;
		}
    	
		int addBtnVisible = View.GONE;
		if (canShowAddBtn())
		{
			addBtnVisible = View.VISIBLE;
		}
    	
    	// Adjust visibility of up/down/remove btn
		this.btnUp.setVisibility(upDownBtnVisible);
		this.btnDown.setVisibility(upDownBtnVisible);
		this.btnRemove.setVisibility(removeBtnVisible);
		this.btnAdd.setVisibility(addBtnVisible);
		Log.i(LOG_TAG, "Header buttons adjusted based on mode " + this.curMode );
	}
	
	private void adjustTitleBasedOnMode()
	{
		String title = "";
		if (this.curMode == MODE_STOCK_FINDER)
		{
			// This may be null. Other modes show a fixed section title, and the title stays "" for
			// mode values outside 0 to 3.
			title = this.curSecName;
		}
		else if (this.curMode == MODE_INDICES || this.curMode == MODE_INDEX_MOVERS)
		{
			title = this.context.getResources().getString(R.string.markets);
		}
		else if (this.curMode == MODE_MY_STOCKS)
		{
			title = this.context.getResources().getString(R.string.my_stocks);
		}
		
		this.mainTitle.setText(title);
		Log.i(LOG_TAG, "Title was adjusted based on mode " + this.curMode );
	}
	
	/**
	 * Switch to the pane specified.
	 * @param newPane 
	 */
	private void switchToPane(int newPane)
	{
		// Switching needs an active layout (curLayout >= 0) and newPane inside panes[]; the
		// constructor ensures the first.
		if( curPaneIdx == newPane )
		{
			Log.i(LOG_TAG, "swtch to the same pane ignored. "+getPaneName(newPane));
			return;
		}
		
		Log.i(LOG_TAG, "Switching from " + getPaneName(curPaneIdx) + " to " + getPaneName(newPane)+" pane");
		
		// Deactivate old pane
		if ( curPaneIdx >= 0 && curPaneIdx < panes.length && panes[curPaneIdx] != null)
		{
			// DeAct old one
			Object tag = panes[curPaneIdx].getTag();
			// The old pane is told it is deactivated before its view is removed.
			if ( tag != null & tag instanceof BloombergView)
			{
				((BloombergView)tag).onDeactivated(0);
			}
		}
		
		// Remove old one
		paneContainers[curLayout].removeAllViews();
		// Set new cur pane
		curPaneIdx = newPane;
		// Add new one
		if( panes[newPane] != null )
		{
			paneContainers[curLayout].addView( panes[newPane]);
			Object tag = panes[newPane].getTag();
			if(tag != null)
			{
				// The pane gets the loaded detail map if there is one; otherwise the list item's
				// values for an index; otherwise only the ticker and name.
				if (tag instanceof PaneInterface2 )
				{
					if ( data != null )
					{
						((PaneInterface2) tag).setSecurity(curSec, curSecName, this.data);
					}
					else
					{
						// Look from Indices
						MarketSecurityItem item = null;
						if ( listIndices != null && curSecIdx >= 0 && curSecIdx < listIndices.size()
								&& listIndices.get(curSecIdx) != null )
						{
							item = listIndices.get(curSecIdx);
						}
						if (item != null)
						{
							((PaneInterface2) tag).setSecurity(curSec, curSecName, item.Values);
						}
						else
						{
							((PaneInterface) tag).setSecurity(curSec, curSecName);
						}
					}
				}
				else if (tag instanceof PaneInterface)
				{
					((PaneInterface) tag).setSecurity(curSec, curSecName);
				}
				// Act it (w/o animatio )
				if (tag instanceof BloombergView)
				{
					((BloombergView)tag).onActivated(0);
				}
			}
		}
		// paneNames is indexed without a range check, so newPane must be a valid PANE_ value.
		SecurityDetailMetrics.reportAction(paneNames[curPaneIdx]);
	}
	
	private String getPaneName(int paneId)
	{
		// Accepts any id for logging: -1 gives "UNKNOWN", and other out-of-range ids give
		// "BAD_PANE[n]".
		return (paneId >= 0 && paneId < paneNames.length )?this.paneNames[paneId] :
			((paneId == PANE_UNKNOWN)?"UNKNOWN":("BAD_PANE["+paneId+"]"));
	}
	
	private void onMoveToPrevSecurity()
	{
		if ( this.curSecIdx < 0 
				|| ( (this.listSecurities == null || this.listSecurities.size() == 0)
				&& (this.listIndices == null || this.listIndices.size() == 0) ) )
		{
			Log.w(LOG_TAG, "Move to prev security is not available");
		}
		else
		{
			if ( this.curSecIdx <= 0)
			{
				Log.w(LOG_TAG, "Can not move UP any more. Alreay at top.");
			}
			else
			{
				// The log reads the item at curSecIdx - 1 before the decrement. clearData runs
				// before curSec is assigned because it nulls curSec.
				if ( curMode == MODE_MY_STOCKS && listSecurities != null && curSecIdx >= 0 )
				{
					Log.i(LOG_TAG, "Try to show prev sec " + this.listSecurities.get(curSecIdx - 1).ticker()
												+ " @ idx " + (curSecIdx -1) );
					// Clear data as preparation for new data
					clearData();
					--curSecIdx;
					curSec = this.listSecurities.get(curSecIdx).ticker();
					curSecName = this.listSecurities.get(curSecIdx).name();
					secTS = Calendar.getInstance().getTimeInMillis();
					updateUpDnButtonUIState();
					this.adjustAddBtn();
					/////// Handle special restriction
					this.handleRestrictions();
				}
				else if ( (curMode == MODE_INDICES || curMode == MODE_INDEX_MOVERS)
						&& listIndices != null && curSecIdx >= 0 )
				{
					// Index lists skip handleRestrictions, so the feature set stays as it was.
					Log.i(LOG_TAG, "Try to show prev index " + this.listIndices.get(curSecIdx - 1).Id
												+ " @ idx " + (curSecIdx -1) );
					// Clear data as preparation for new data
					clearData();
					--curSecIdx;
					curSec = this.listIndices.get(curSecIdx).Id;
					curSecName = this.listIndices.get(curSecIdx).ShortName;
					secTS = Calendar.getInstance().getTimeInMillis();
					updateUpDnButtonUIState();
					this.adjustAddBtn();
				}
				// Actually it is the same for new chart set selected.
				onSecurityChanged();
			}
		}
	}
	
	private void onMoveToNextSecurity()
	{
		if ( curSecIdx < 0 
				|| ( (this.listSecurities == null || this.listSecurities.size() == 0)
						&& (this.listIndices == null || this.listIndices.size() == 0) )  )
		{
			Log.w(LOG_TAG, "Move to next security is not available");
		}
		else
		{
			// The bottom check reads the list that belongs to curMode; for example, with size 3,
			// index 2 is the bottom.
			if ( ( curMode == MODE_MY_STOCKS && curSecIdx >= this.listSecurities.size() -1)
					||( (curMode == MODE_INDICES || curMode == MODE_INDEX_MOVERS)
							&& curSecIdx >= this.listIndices.size() -1) )
			{
				Log.w(LOG_TAG, "Can not move DOWN any more. Alreay at bottom.");
			}
			else
			{
				if ( curMode == MODE_MY_STOCKS && this.listSecurities != null && curSecIdx >= 0 )
				{
					Log.i(LOG_TAG, "Try to show next sec " + this.listSecurities.get(curSecIdx + 1).ticker()
							+ " @ idx " + (curSecIdx + 1) );
					clearData();
					++curSecIdx;
					this.curSec = this.listSecurities.get(curSecIdx).ticker();
					this.curSecName = this.listSecurities.get(curSecIdx).name();
					// Set sec ts
					secTS = Calendar.getInstance().getTimeInMillis();
					updateUpDnButtonUIState();
					this.adjustAddBtn();
					/////// Handle special restriction
					this.handleRestrictions();
				}
				else if ( (curMode == MODE_INDICES || curMode == MODE_INDEX_MOVERS )
						&& this.listIndices != null && curSecIdx >= 0 )
				{
					Log.i(LOG_TAG, "Try to show next index " + this.listIndices.get(curSecIdx + 1).Id
							+ " @ idx " + (curSecIdx + 1) );
					clearData();
					++curSecIdx;
					this.curSec = this.listIndices.get(curSecIdx).Id;
					this.curSecName = this.listIndices.get(curSecIdx).ShortName;
					secTS = Calendar.getInstance().getTimeInMillis();
					updateUpDnButtonUIState();
					this.adjustAddBtn();
				}
				//////// Download the data and report sec metrics
				onSecurityChanged();
			}
		}
	}
	
	/**
	 * If neither move branch ran, curSec and secTS are unchanged, so showData only refreshes the
	 * pane.
	 */
	private void onSecurityChanged()
	{
		//// REport new security metrics and show data
		SecurityDetailMetrics.reportSecurity("Securities", this.curSec );
		showData();
	}
	
	private void onRemoveCurrentSecurity()
	{
		Log.i(LOG_TAG, "REMOVE btn clicked");

		// build the MAIN ALERTDIALOG
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		String prompt	= this.context.getResources().getString(R.string.remove_prompt);
		String yes		= this.context.getResources().getString(R.string.yes);
		String no		= this.context.getResources().getString(R.string.no);
		prompt			= prompt.replaceAll("%1", this.curSec);
		// The dialog is not cancelable, so it closes only through yes or no.
		builder.setMessage(prompt)
				.setCancelable(false)
				.setPositiveButton(yes,
						new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id)
								{
									Log.i(LOG_TAG, "user confirmed to remove cur seceurity " + curSec);
									removeCurSecurity();
								}
							}
						)
				.setNegativeButton(no,
						new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									Log.i(LOG_TAG, "user cancelled action to remove cur seceurity " + curSec);
									dialog.cancel();
								}
							}
						);
		AlertDialog alert = builder.create();
        alert.show();
        
	}
	
	private void removeCurSecurity()
	{
		// The security is removed from the store, then from the in-memory list at curSecIdx,
		// before leaving this view.
		MyStocksStore.getInstance().removeStock(this.curSec);
		this.listSecurities.remove(this.curSecIdx);
		// Now pop-back to the previous view
		back();
	}
	
	private void onAddCurSec2MyStksList()
	{
		MyStocksStore.getInstance().addStock(this.curSec, this.curSecName);
		// Hidden at once, since the security is now in the list; this matches what adjustAddBtn
		// would decide.
		btnAdd.setVisibility(View.GONE);
		String msg = this.curSec + " " + context.getResources().getString(R.string.added_2_my_stks);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Switch to correct layout: PORT vs LAND layout, according to the device current orientation
	 */
	private void switchToCorrectLayout()
	{
		
		boolean isPort = BloombergHelper.getInstance().isPortraitMode();
		// Does nothing while curLayout is LAYOUT_NONE; it only moves between the two layouts.
		if (curLayout == LAYOUT_LAND && isPort)
		{
			switchToLayout(LAYOUT_PORT);
		}
		else if (curLayout == LAYOUT_PORT && !isPort)
		{
			switchToLayout(LAYOUT_LAND);
		}
	}
	
	private void updateCurPane()
	{
		if ( curPaneIdx >= 0 && curPaneIdx < panes.length && panes[curPaneIdx] != null)
		{
			Object tag = panes[curPaneIdx].getTag();
			if (tag instanceof PaneInterface )
			{
				if ( tag instanceof PaneInterface2 )
				{
					if ( data != null )
					{
						((PaneInterface2) tag).setSecurity(curSec, curSecName, this.data);
					}
					else
					{
						// Look from Indices
						MarketSecurityItem item = null;
						if ( listIndices != null && curSecIdx >= 0 && curSecIdx < listIndices.size()
								&& listIndices.get(curSecIdx) != null )
						{
							item = listIndices.get(curSecIdx);
						}
						if (item != null)
						{
							((PaneInterface2) tag).setSecurity(curSec, curSecName, item.Values);
						}
						else
						{
							((PaneInterface) tag).setSecurity(curSec, curSecName);
						}
					}
				}
				else
				{
					((PaneInterface) tag).setSecurity(curSec, curSecName);
				}
				((PaneInterface)tag).updateData();
			}
		}
	}
	
	private void clearCurPane()
	{
		if ( curPaneIdx >= 0 && curPaneIdx < panes.length && panes[curPaneIdx] != null)
		{
			Object tag = panes[curPaneIdx].getTag();
			if (tag instanceof PaneInterface )
			{
				((PaneInterface)tag).clear();
			}
		}
	}
	
	///////// Over-ride methods
	@Override
	public void onActivityInvisible()
	{
		Metrics.reportLeaveAction("SecurityDetail");
	}
	
	@Override
	public void onLeftSwipe(MotionCoordinates coordinates)
	{
		// Swipes are forwarded to the industrial pane only while it reports being displayed;
		// otherwise they are ignored.
		if(industrialPane.isDisplayed)
		{
			industrialPane.onLeftSwipe(coordinates);
		}
	}
	
	@Override
	public void onRightSwipe(MotionCoordinates coordinates)
	{
		if(industrialPane.isDisplayed)
		{
			industrialPane.onRightSwipe(coordinates);
		}
	}

	
	/**
	 * Adjust the visibility of ADD button side by side with "-" button
	 */
	private void adjustAddBtn()
	{
		// Visible only outside My Stocks, with a non-null curSec that is not already in the store.
		int v = View.GONE;
		if (canShowAddBtn())
		{
			if (!MyStocksStore.getInstance().isInStockInList(curSec))
			{
				v = View.VISIBLE;
			}
			else
			{
				Log.i(LOG_TAG, "Hide ADD btn as " + this.curSec + " is alreayd in MyStocks lst");
			}
		}
		this.btnAdd.setVisibility(v);
	}

	private boolean canShowAddBtn()
	{
		boolean result = false;
		
		String prefix = "canShowAdd: ";
		if (this.curMode == MODE_MY_STOCKS)
		{
			Log.i(LOG_TAG, prefix + "N. Mode is MyStocks");
		}
		else if (this.curSec == null)
		{
			Log.i(LOG_TAG, prefix + "N. Cur sec is null");
		}
		else
		{
			Log.i(LOG_TAG, prefix + "Y");
			result = true;
		}
		return result;
	}
	
	private void updateUpDnButtonUIState()
	{
		this.enableUpButton(this.hasPrevSecurity());
		this.enableDownButton(this.hasNextSecurity());
	}
	
	private void enableUpButton(boolean enable)
	{
		// Acts only when the state changes. The flag starts true, so a first call with true does
		// nothing.
		if (isUpBtnEnabled != enable)
		{
			isUpBtnEnabled = enable;
			enforceButtonState(this.btnUp, isUpBtnEnabled);
			Drawable releasedBg = isUpBtnEnabled ? this.context.getResources().getDrawable(R.drawable.nav_arrow_up_ro)
					: this.context.getResources().getDrawable(R.drawable.nav_arrow_up);
			this.btnUp.imageResourcePressed(releasedBg);
		}
	}

	private void enableDownButton(boolean enable)
	{
		if (isDnBtnEnabled != enable)
		{
			isDnBtnEnabled = enable;
			enforceButtonState(this.btnDown, isDnBtnEnabled);
			Drawable releasedBg = isDnBtnEnabled ? this.context.getResources().getDrawable(R.drawable.nav_arrow_down_ro)
					: this.context.getResources().getDrawable(R.drawable.nav_arrow_down);
			this.btnDown.imageResourcePressed(releasedBg);
		}
	}
	
	/**
	 * Force the state to be correct according to data
	 * 
	 */
	private void enforceButtonState()
	{
	    enforceButtonState(this.btnUp, isUpBtnEnabled);
	    enforceButtonState(this.btnDown, isDnBtnEnabled);
	}
	
	private void enforceButtonState(Button btn, boolean enable)
	{
		btn.getBackground().setColorFilter(enable ? tintEnabled : tintDisabled
														, PorterDuff.Mode.SRC_ATOP);
	}
	
	private boolean hasPrevSecurity()
	{
		boolean result = false;
		
		// True only for indexes 1 to size-1 of the list for curMode; with size 3, that is indexes
		// 1 and 2.
		if (this.curSecIdx > 0)
		{
			if (curMode == MODE_MY_STOCKS && this.listSecurities != null
					&& curSecIdx < listSecurities.size())
			{
				result = true;
			}
			else if ((curMode == MODE_INDICES || curMode == MODE_INDEX_MOVERS )
					&& this.listIndices != null && curSecIdx < listIndices.size())
			{
				result = true;
			}
		}
		return result;
	}
	
	private boolean hasNextSecurity()
	{
		boolean result = false;
		
		// True only for indexes 0 to size-2; with size 3, that is indexes 0 and 1.
		if (this.curSecIdx >= 0)
		{
			if ( curMode == MODE_MY_STOCKS && this.listSecurities != null && curSecIdx < listSecurities.size() - 1)
			{
				result = true;
			}
			else if ((curMode == MODE_INDICES || curMode == MODE_INDEX_MOVERS)
					&& this.listIndices != null && curSecIdx < listIndices.size() - 1)
			{
				result = true;
			}
		}
		return result;
	}
}
