/*
 * Lets the user type a ticker pattern and shows matching securities as tappable rows, or recently
 * picked items when the panel is empty on activation. Each text change restarts a 100 ms timer
 * whose task runs a quiet background search. An explicit search (keyboard search action, hardware
 * Enter or the button) runs a foreground search with spinner, status and metrics. Both query
 * searchItems with a trailing wildcard on a worker thread and pass results to drawRows, which
 * rebuilds panelContent on the UI thread. A shared sequence counter lets only the newest
 * background search publish. Tapping a row either opens the precreated details view or, in My
 * Stocks mode, stores the pick and goes back.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.admarvel.AdMarvelHelper;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.SearchItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Main Ticker selection view.  Allows user to enter a ticker, and then matches to list along the bottom.
 */
public class StocksFinderView extends BloombergView {
	
	/**
	 * Log tag used for lifecycle and resize messages.
	 */
	private static final String me = "stkFndrVw";
	
	private EditText editText;
	
	private Button btnSearch;
	private LinearLayout panelContent;
	/**
	 * Built once in the constructor and reused for every row tap, so each selection only calls
	 * setSecurity on it rather than constructing a new view.
	 */
	private StocksDetailsView stocksDetailsView;
	/**
	 * Set only in My Stocks mode when a row is tapped, just before back(), so the view returned to
	 * can read which item was picked.
	 */
	public SearchItem SelectedItem = null;
	/**
	 * Chooses between opening details and returning a pick on row taps, hides each row's third
	 * column, and lets the header's right button act as Cancel.
	 */
	private boolean isMyStocks = false;
	
	private Button btnRight;
	private InputMethodManager inputMethodManager ;
	/**
	 * Holds the pending debounce timer; replaced on every text change and cancelled and nulled on
	 * deactivation.
	 */
	private Timer timer = null;
	/**
	 * Bumped by every foreground and background search; a background search publishes only if the
	 * counter still equals the value it took when it started.
	 */
	private final AtomicInteger backgroundSearchSeq = new AtomicInteger();

	public StocksFinderView(Activity context, ViewFlipper viewFlipper){
		super(context, viewFlipper);
		Log.i(me,"Being created");

		this.context = context;
		
		// The 7-inch layout is the default and is swapped for the 10-inch one on big tablets; the
		// same choice is repeated for every row layout below.
		int resId = (R.layout.stocks_finder_pad_7);
        if(BloombergHelper.getInstance().isBigTabletDevice()) resId = (R.layout.stocks_finder_pad_10);
		container = (ViewGroup) this.context.getLayoutInflater().inflate(resId, null);
		
		RelativeLayout hdr = (RelativeLayout) container.findViewById(R.id.headerStockFinder);
		BloombergHelper.getInstance().dpiScaleStdHeader(hdr);
		
        View pane = container.findViewById(R.id.pane);
        if(pane != null) pane.setBackgroundColor(context.getResources().getColor(R.color.black));
        
        panelContent = (LinearLayout) container.findViewById(R.id.panelContent);
        btnRight = (Button) container.findViewById(R.id.btnHeaderRight);
	    // Stays hidden until setMyStocksMode(true) shows it; its click does nothing outside My
	    // Stocks mode anyway.
	    btnRight.setVisibility(View.GONE);
        btnRight.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(isMyStocks){
			    	StocksFinderMetrics.reportAction("Cancel");
		    		back(); // close me
		    	}
		    }
		});

        editText = (EditText) container.findViewById(R.id.editText);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			// triggers when user touches the "search" button on the keyboard
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	searchIfEnteredSomething();
                	handled = true;
                }
                return handled;
            }
        });
		editText.setOnKeyListener(new View.OnKeyListener() {
			// triggers if user physically presses "enter" key (for many versions of many physical keyboards)
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// The flag test skips Enter events produced by the soft keyboard, which already
				// reach the editor action listener above, so one press does not search twice.
				if((keyCode == KeyEvent.KEYCODE_ENTER) && ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0)){
					// ACTION_UP is 1 and ACTION_DOWN is 0, so this mask test passes only for the
					// key-up event and the search runs once per press.
					if((event.getAction() & KeyEvent.ACTION_UP) == KeyEvent.ACTION_UP){
						searchIfEnteredSomething();
					}
					// the enter key is consumed on both down and up
					handled = true; 
				}
				return handled;    
		    }
		});
		editText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				// Fires for every edit, including the programmatic setText("") calls in
				// onActivated and clearPreviousSearchResult.
				forceTimerKickIn();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		btnSearch = (Button) container.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	searchIfEnteredSomething();
		    }
		});
		
		// The last argument 0 is passed through to the details view as is.
		stocksDetailsView = new StocksDetailsView(context, viewFlipper, 0); // need to preCreate this for Views hand off 
		
		// set our tag in the container, so it can be later checked during view switching
		container.setTag(this);
		
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private TimerTask createTimerTask(){
		return new TimerTask(){
			public void run() {
				if(editText != null){
					// Runs on the timer's own thread, not the UI thread, and passes the trimmed
					// text at the moment the delay expires.
					backgroundSearch(editText.getText().toString().trim());
				}
			}
		};
	}

	// restarts the delayed background search after each text change
	private void forceTimerKickIn() {
		// Cancelling the old timer drops a search still waiting out its delay, so a burst of
		// typing yields one search about 100 ms after the last keystroke; for example, typing
		// "IBM" quickly schedules three tasks, but only the last one runs.
		if(timer != null){
			timer.cancel();
			timer.purge();
		} 
		timer = new Timer();
		timer.schedule(createTimerTask(), 100);
	}
	
	public void preActivate(int fromWhere){
		// called immediately before becoming active
		if(fromWhere == FROM_FIRST_VIEW || fromWhere == FROM_MENU_CHOICE){
			// Entering from the first view or a menu choice empties the panel, which makes
			// onActivated redraw the history; other entry paths keep the previous results on
			// screen.
			clearPreviousSearchResult();
		}
	}
	
	public void onActivated(int fromWhere){
		// SEARCH mode
		Log.i(me,"onActivated(" + fromWhere + ")");
		super.onActivated(fromWhere);
	
		StocksFinderMetrics.reportOrientation();

		// History is drawn only into an empty panel, so results left from an earlier visit are not
		// overwritten.
		if(panelContent.getChildCount() == 0){
			drawHistoryRow();
		}
		
		// Clearing the text fires the text watcher; its background search skips the empty
		// pattern, so the history drawn above stays.
		editText.setText("");
		editText.requestFocus();
		inputMethodManager.showSoftInput(editText, 0);
	}
	
	public void onDeactivated(int fromWhere){
		
		// Stopping the timer here keeps a pending background search from firing and redrawing rows
		// after the view has gone.
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		Log.i(me,"onDeactivated(" + fromWhere + ")");
		super.onDeactivated(fromWhere);
	}
	
	private void drawHistoryRow(){
		// When the cache is empty, nothing is drawn and the panel stays empty, without even the
		// "No Matches" row.
		ArrayList<SearchItem> listItems = BloombergManager.getInstance().getStocksCache();
		if(listItems.size() > 0){
			// Called on the UI thread, where runOnUiThread runs the drawing at once, so the rows
			// are in place before the clear row is appended after them.
			drawRows(listItems, true);
			
			// add the "Clear History" row
			int resId = R.layout.stocks_finder_row_clear_pad_7;
			if(BloombergHelper.getInstance().isBigTabletDevice()) resId = R.layout.stocks_finder_row_clear_pad_10;
			View row = (View) context.getLayoutInflater().inflate(resId, null);
			View row2 = row.findViewById(R.id.row);
			row2.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	StocksFinderMetrics.reportAction("ClearHistory");
			    	// Empties both the screen and the stored cache, so the next activation finds
			    	// nothing to show.
			    	panelContent.removeAllViews();
			    	BloombergManager.getInstance().clearStocksCache();
			    }
			});
    		panelContent.addView(row);
		}
	}
	
	public void setMyStocksMode(boolean isMine){
		// Updates the button's visibility together with the flag, so the header button and row
		// behaviour switch modes at the same time.
		btnRight.setVisibility( isMine ? View.VISIBLE : View.GONE);
		isMyStocks = isMine;
	}
	
	public void clearPreviousSearchResult(){
		panelContent.removeAllViews();
		// Clearing the text also restarts the debounce timer, but the empty pattern makes that
		// background search return at once.
		editText.setText("");
	}
    
	private void searchIfEnteredSomething(){
	    if(editText != null){
	    	// The keyboard is hidden even when the field is empty and no search follows.
	    	inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	    	String text = editText.getText().toString().trim();
	    	if(text.length() == 0) return; // TODO: ***** THIS MEANS THAT AN IMMEDIATE SECOND ENTER STILL EXECUTES A SEARCH !! fix
            StocksFinderMetrics.reportAction("Search");
            StocksFinderMetrics.reportSearchText(text);
            search(text);
	    }
	}
	
	// *********************************************
	// SEARCH ITEM HANDLING
	// *********************************************
	// '*' is appended to the pattern as a wildcard
	private void search(final String pattern){
		// Fixed test patterns trigger maintenance actions; none of these branches returns, so the
		// normal search below still runs for the same text afterwards.
		if("bbdebug1".equals(pattern)){
			// Flips the test-ads flag and shows its new state in a dialog with an OK button.
			AdMarvelHelper.setUseTestAds( ! AdMarvelHelper.isUseTestAds());
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setMessage("Test mode is " + (AdMarvelHelper.isUseTestAds() ? "ON" : "OFF"));
            ab.setCancelable(true);
            ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog testDialog = ab.create();
            testDialog.show();
		
		} else if("bbmystock1".equals(pattern)){
			// Database work runs on a new thread, and the completion dialog is posted back to the
			// UI thread because dialogs must be shown there.
			Thread thread = new Thread(){
				public void run(){
					DatabaseManager.getInstance().insertMyStocks();
					MyStocksStore.getInstance().reloadListAsync();
					context.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder ab = new AlertDialog.Builder(context);
				            ab.setMessage("Mystocks Insertion Completed");
				            ab.setCancelable(true);
				            ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                    dialog.cancel();
				                }
				            });
				            AlertDialog testDialog = ab.create();
				            testDialog.show();
						}
					});
				}
			};
			thread.start();
		} else if(pattern.startsWith("bbdummy")){
			Thread thread = new Thread(){
				public void run(){
					// The character after the seven-letter prefix picks the data set: "bbdummy0"
					// inserts set 0, while "bbdummy", "bbdummy5" or any other suffix inserts set
					// 1.
					if(pattern.length() > 7 && pattern.charAt(7) == '0'){
						DatabaseManager.getInstance().insertTestingData(0);
					}else{
						DatabaseManager.getInstance().insertTestingData(1);
					}
					
					context.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder ab = new AlertDialog.Builder(context);
				            ab.setMessage("Data insertation Completed");
				            ab.setCancelable(true);
				            ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                    dialog.cancel();
				                }
				            });
				            AlertDialog testDialog = ab.create();
				            testDialog.show();
						}
					});
				}
			};
			thread.start();
		} else if("bbclndb0".equals(pattern)){
			DatabaseManager.getInstance().resetLastCleanUpTime();
			// This dialog and the next have no button and are dismissed only by cancelling, since
			// they are cancelable.
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setMessage("Immediate DB cleaning up approved");
            ab.setCancelable(true);
            AlertDialog testDialog = ab.create();
            testDialog.show();
		} else if("bbclndb1".equals(pattern)){
			DatabaseManager.getInstance().wakeUpCleanUpThread();
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setMessage("DB cleaning up initiated");
            ab.setCancelable(true);
            AlertDialog testDialog = ab.create();
            testDialog.show();
		}
		
		setStatusBar((String) this.context.getResources().getText(R.string.searching));
		// Paired with the spinnerRelease in the worker, which runs after the try/catch, so the
		// count stays balanced whether the search returns rows, returns null or throws.
		spinnerAddRef();
		// A background search still running is older than this one and its result is dropped.
		backgroundSearchSeq.incrementAndGet();
		
		Thread thread = new Thread ( ) { 
        	public void run(){
        		try{
				    // The wildcard makes the pattern a prefix match; for example, "IBM" is sent as
				    // "IBM*". Unlike the background search, this result is drawn without a
				    // sequence check.
				    ArrayList<SearchItem> listItems = BloombergManager.getInstance().searchItems(pattern + "*");
				    // A null list is treated as a connection failure, while an empty list is drawn
				    // as "No Matches".
				    if(listItems == null){
				    	// TODO: refactor this out into error handler
				    	setStatusBar(context.getResources().getString(R.string.error_connection));
				    } else {
				    	drawRows(listItems, false);
			        	Log.i("StocksFinderView","DataDisplayed");
			        	setStatusBar(new Date());
				    }
        		}catch(Exception e){
        			Log.i("Error", "Search failed", e);
        			setStatusBar(context.getResources().getString(R.string.error_connection));
        		}
        		spinnerRelease();
        		context.runOnUiThread(new Runnable() {
        			public void run() {
        				// Re-enabling must happen on the UI thread because this runs on the
        				// worker.
        				btnSearch.setEnabled(true);
        			}
				});
        	}
        };
        // Disabled before the thread starts, so the button cannot launch a second foreground
        // search until this one finishes.
        btnSearch.setEnabled(false);
        thread.start();
	}
	
	// *********************************************
	// BACKGROUND SEARCH ITEM HANDLING
	// *********************************************
	private void backgroundSearch(final String pattern){
		// Unlike search, this leaves the spinner and the button alone and reports no metrics.
		// Empty text (as after onActivated clears the field) searches nothing, so the history stays.
		if(pattern.length() == 0) return;
		// For example, if the task for "IB" takes sequence 5 and a later keystroke starts "IBM"
		// with 6, the "IB" result sees 6 on return and is discarded.
		final int seq = backgroundSearchSeq.incrementAndGet();
		Thread thread = new Thread ( ) { 
        	public void run(){
        		try{
				    ArrayList<SearchItem> listItems = BloombergManager.getInstance().searchItems(pattern + "*");
				    // Checked after the network call, so a newer search started while this one
				    // waited wins even if this one returns later.
				    if(seq != backgroundSearchSeq.get()) return;
				    if(listItems == null){
				    	setStatusBar(context.getResources().getString(R.string.error_connection));
				    } else {
				    	drawRows(listItems, false);
			        	Log.i("StocksFinderView","DataDisplayed");
			        	setStatusBar(new Date());
				    }
        		}catch(Exception e){
        			Log.i("Error", "Background search failed", e);
        			// Errors are reported only by the newest search, so a stale failure cannot
        			// overwrite the status of a newer search.
        			if(seq == backgroundSearchSeq.get()){
        				setStatusBar(context.getResources().getString(R.string.error_connection));
        			}
        		}
        	}
        };
        thread.start();
	}
	
	/**
	 * Safe to call from any thread, because all view work is posted to the UI thread; the layout
	 * ids are resolved first so the runnable only reads final values.
	 */
	private void drawRows(final ArrayList<SearchItem> listItems, final boolean history) {
		final boolean isBigTab = BloombergHelper.getInstance().isBigTabletDevice();
	
		int resIdNoMatch = isBigTab ? R.layout.text_row_pad_10 : R.layout.text_row_pad_7;
		final int resIdNoMatchFinal = resIdNoMatch;
		
		final int resIdRow = isBigTab ? R.layout.stocks_finder_row_pad_10 : R.layout.stocks_finder_row_pad_7;
		
        context.runOnUiThread(new Runnable() { 
        	public void run(){ 
        		// Each call replaces the whole panel, so results never accumulate across searches.
        		panelContent.removeAllViews(); 	
        		if(listItems.size()==0){
        			View row = (View) context.getLayoutInflater().inflate(resIdNoMatchFinal, null);
        			((TextView) row.findViewById(R.id.text)).setText("No Matches");
        			panelContent.addView(row);
        		}
        		// Rows get a fixed height of 60 units scaled by the DPI ratio; with a ratio of 1.5
        		// each row is 90 pixels tall.
        		final int heightRow = (int) (60.0 * BloombergHelper.getInstance().getDPIScalingRatio());
        		for (SearchItem item : listItems) {
        			View row2 = (View) context.getLayoutInflater().inflate(resIdRow, null);
        			// The click handler and tag go on the inner row view, while the whole inflated
        			// layout is what gets added to the panel.
        			View row = row2.findViewById(R.id.row);
        			// The item travels through the tag, so the click handler reads it from the
        			// clicked view instead of the loop variable.
        			row.setTag(item);
        			ViewGroup.LayoutParams lp = row.getLayoutParams();
        			// A freshly inflated view with no parent can have no layout params, so a
        			// wrap-width set is created in that case.
        			if(lp==null){
        				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heightRow);
        			}else{
        				lp.height = heightRow;
        			}
        			row.setLayoutParams(lp);
        			
        			TextView col1 = (TextView) row.findViewById(R.id.col1);
        			col1.setText(item.WBTKR);
        			
        			TextView col2 = (TextView) row.findViewById(R.id.col2);
        			col2.setText(item.DS520);
        			
        			row.setOnClickListener(new View.OnClickListener() {
        			    public void onClick(View v){
        			    	SearchItem item = (SearchItem) v.getTag();
        			    	String ticker = item.WBTKR.toString();
        			    	// The history flag given to drawRows decides which of the two metric
        			    	// labels is reported.
        			    	String reportAction = history ? "SelectFromHistory" : "SelectFromMatched";
        			    	StocksFinderMetrics.reportAction(reportAction);
        			    	StocksFinderMetrics.reportSelectedStock(ticker);
        			    	// Every pick is added to the history cache before the mode branch, so
        			    	// it reappears in the history list on a later activation.
        			    	BloombergManager.getInstance().addStocksCacheItem(item); // no matter if My Stocks or not
        			    	if(!isMyStocks){
            			    	String name = item.DS520.toString();
        			    		stocksDetailsView.setSecurity(ticker, name, null);
        				    	show(stocksDetailsView.getView());
        			    	} else {
        			    		SelectedItem = item;
        			    		back();
        			    	}
        			    }
        			});
        			
        			// The third column is hidden for picks that only return a selection.
        			if(isMyStocks) row.findViewById(R.id.col3).setVisibility(View.GONE);
        			
        			panelContent.addView(row2);
				}
			} 
		}); 
	}
	
	public void onResize(){
		super.onResize();
		Log.i(me, "onResize()");
		// Orientation is reported again on every resize, as well as on each activation.
		StocksFinderMetrics.reportOrientation();
	}
	
	public void onActivityInvisible() {
		// Reports leaving this screen when the activity is no longer visible.
		Metrics.reportLeaveAction("StocksFinder");
	}
}
