/*
 * Shows a screen of news headlines grouped by category, or a single list of related news opened
 * from another screen. On first activation, setData() leads to updateCategories() and
 * getSelectedCategories(), which build one NewsCategoryView per checked category; a UI-thread
 * runnable then adds those views and calls initialize(), which fills them from cached items and
 * queues an UPDATE message one second later. The UPDATE handler starts a cached pass and a network
 * pass of update(), each on its own thread, and the network pass ends by handling any pending
 * Show_News_Story op. Later activations use the NEWS_DATE stamp and the NEWS_HDL_DIRTY setting to
 * decide whether to refresh or repaint. The listCategories list, the selectedCategories list and
 * the parallel titles/checked arrays are shared by the UI thread, the update threads and the
 * category dialog.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewsView extends BloombergView {
	/**
	 * Message code for showStoryHandler only; UPDATE goes to a separate handler, so the two codes
	 * never meet.
	 */
	private static final int SHOW_NEWS_STORY = 99;

	ViewFlipper flipper;

	/**
	 * Settings key whose value is the time of the last connected network refresh, in milliseconds
	 * since the epoch, as a decimal string.
	 */
	public static String NEWS_DATE = "NEWS_DATE";
	/**
	 * Settings key holding either "yes|<category name>" or "no|no"; onActivated reads the category
	 * name after the first "|" and resets the value to "no|no" once it has repainted.
	 */
	private static String NEWS_HDL_DIRTY = "NEWS_HDL_DIRTY";

	LinearLayout panelNews;
	private TextView txtTitle;
	private Button btnExit;
	private Button btnEdit;
	/**
	 * Lets only the first non-related activation run the full setData() build; later activations
	 * refresh instead.
	 */
	private boolean isFirst = true;

	ArrayList<NewsListItem> listRelatedNews;
	// List of Categories used by this view
	ArrayList<Category> listCategories;
	/**
	 * One view per checked category, in listCategories order; getSelectedCategories rebuilds it
	 * while holding this object's monitor, and update() copies it under the same monitor.
	 */
	ArrayList<NewsCategoryView> selectedCategories = new ArrayList<NewsCategoryView>();
	// Titles of the categories shown in the category selection dialog
	String[] titles;
	// boolean values if the position is checked or not
	boolean[] checked;
	/**
	 * Set by initialize() once it has scheduled the delayed UPDATE; until then onActivated skips
	 * the refresh and dirty-flag checks.
	 */
	private boolean isInitialized = false;
	Activity context;
	/**
	 * True while the screen shows a related-news list; set by setData(list, title), cleared by
	 * clearData(), and passed into each new NewsCategoryView.
	 */
	private boolean isRelatedNews = false;
	NewsDetailsView newsDetailsView;

	private static final int UPDATE = 1;
	long updateInterval = 10 * 60 * 1000;

	/**
	 * Held by each update() thread for its whole run, so the cached pass and the network pass
	 * started by one UPDATE message never run at the same time.
	 */
	private Object sObj = new Object();

	/**
	 * A Handler built without a Looper binds to the thread that constructs this NewsView, so
	 * UPDATE is handled there.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				update(true);
				update(false);
				break;
			}
			super.handleMessage(msg);
		}
	};

	// When handling the show news story command, the story is displayed
	// after a delay
	private String storyUrlToShow = "";
	/**
	 * Set together with storyUrlToShow by takeCarePendingOps just before the delayed
	 * SHOW_NEWS_STORY message is sent.
	 */
	private NewsCategoryView catViewToShow = null;

	private Handler showStoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_NEWS_STORY:
			{
				Log.i("NewsVw", "showStoryView("+(storyUrlToShow != null ? storyUrlToShow : "null")+") in delayed msg handler");
				// The story is shown only if a target view is set and the URL is non-empty.
				if (catViewToShow != null && storyUrlToShow != null && storyUrlToShow.length() > 0)
					catViewToShow.showStoryView(storyUrlToShow);
			}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private int count = 1;
	private boolean isFirstRun = true;

	/**
	 * Inflates the news layout, wires the header buttons (Edit opens the category dialog, Exit
	 * closes the database and helper singletons) and loads the category list once; onActivated
	 * reloads the list later.
	 */
	public NewsView(Activity context, ViewFlipper flipper) {
		super(context, flipper);
		this.flipper = flipper;
		// This details view is handed to every NewsCategoryView created by this screen.
		newsDetailsView = new NewsDetailsView(context, flipper);
		this.context = context;
		container = (ViewGroup) this.context.getLayoutInflater().inflate(
				R.layout.news, null);
		txtTitle = (TextView) container.findViewById(R.id.headerTitle);
		panelNews = (LinearLayout) container.findViewById(R.id.news_content);
		panelNews.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		btnEdit = (Button) container.findViewById(R.id.btnHeaderRight);
		btnEdit.setText((String) context.getResources().getText(R.string.edit));
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayCategories();
			}
		});
		btnExit = (Button) container.findViewById(R.id.btnHeaderLeft);
		btnExit.setText((String) context.getResources().getText(R.string.exit));
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setData(list, title) replaces this listener with back() when the screen switches
				// to related news.
				DatabaseManager.getInstance().close();
				BloombergHelper.getInstance().close();
			}
		});
		// Tagging the container with this object lets code that holds only the view find its
		// NewsView.
		container.setTag(this);
		listCategories = BloombergManager.getInstance().getCategories();
	}
	
	@Override
	public void onDeactivated(int mode) {
		super.onDeactivated(mode);
	}

	/**
	 * Copies listRelatedNews first because setData(list, title) clears listRelatedNews before
	 * adding its argument; passing the field itself would empty it before the addAll.
	 */
	public void repaintRelatedNews() {
		try {
			// remove all headlines in related news
			ArrayList<NewsListItem> listNews = new ArrayList<NewsListItem>();
			listNews.addAll(listRelatedNews);
			panelNews.removeAllViews();
			// add headlines to panel, set expanded value always on true
			setData(listNews, txtTitle.getText().toString());
			show(getView());
		}
		catch (Exception ex) {
			Log.e("NewsView:repaintRelatedNews:", "Caught exception.");
		}
	}
	
	/**
	 * Returns the index of the first selected view whose category name matches, or -1; with views
	 * "Top" and "Markets", "Markets" gives 1 and "Sports" gives -1.
	 */
	public int getIndexOfUserReadCat(String catName) {
		int rtv = -1;
		try {
			NewsCategoryView view;
			int sz = selectedCategories.size();
			for (int i=0; i<sz; i++) {
				view = selectedCategories.get(i);
				// The name is compared literally with String.equals.
				if (view.category.equals(catName)) {
					rtv = i;
					break;
				}
			}
		}
		catch (Exception ex) {
			Log.e("NewsView:getIndexOfUserReadCat:", "Caught exception");
		}
		return rtv;
	}
	
	/**
	 * Fetches the read status and the news list on the calling thread, then hands only the view
	 * update to the UI thread; an unknown category name does nothing.
	 */
	public void repaintHdlsInUserReadCat(String catName) {
		int idx = getIndexOfUserReadCat(catName);
		if (idx != -1) {
			try {
				final NewsCategoryView view = selectedCategories.get(idx);
				final String readStatusString = BloombergManager.getInstance().getNewsStatus();
				final ArrayList<NewsListItem> listNews = BloombergManager.getInstance().getNewsList(view.uri, view.category);
		
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.updateItems(listNews, readStatusString, isCatExpanded(view), false);
					}
				});
				// postInvalidate may be called from any thread, unlike invalidate.
				container.postInvalidate();
			}
			catch (Exception ex) {
				Log.e("NewsView:repaintHdlsInUserReadCat:", "Caught exception.");
			}
		}
	}

	@Override
	public void onActivated(int mode) {
		// Records whether this activation started a refresh; if one started, the pending story op
		// is left for update(false), which handles it once its UI jobs finish.
		boolean updtThrdStarted = false;
		if (isRelatedNews) {
			// Related news is opened from another view to display news.
			String temp = BloombergHelper.getInstance().getSettings(NEWS_HDL_DIRTY);
			// In related mode any "yes|" value triggers a repaint of the whole list, whatever
			// category it names.
			if (temp.contains("yes|")) {
				// Repaint headlines in Related news view 
				repaintRelatedNews();
				BloombergHelper.getInstance().saveSettings(NEWS_HDL_DIRTY, "no|no");
			}
		}
		else {
			if (isFirst) {
				updtThrdStarted = true;
				setData();
				isFirst = false;
			} else if (isInitialized) {
				String settings = BloombergHelper.getInstance().getSettings(
						NEWS_DATE);
				long lastUpdate = 0;
				try {
					lastUpdate = Long.valueOf(settings);
				} catch (Exception ex) {
				}
	
				// Refreshes when the last stamp is over 10 minutes (600000 ms) old, or always when
				// mode is FROM_START_AFTER_SUSPENDED. A missing or unparsable stamp leaves lastUpdate
				// at 0, which forces a refresh.
				if ((lastUpdate + updateInterval) < new Date().getTime()
						|| mode == FROM_START_AFTER_SUSPENDED) {
					updateHdlsOfSelCats();
					updtThrdStarted = true;
					Log.i("onActivated update", "called update");
				}
				
				String temp = BloombergHelper.getInstance().getSettings(NEWS_HDL_DIRTY);
				if (temp.contains("yes|")) {
					// For "yes|Markets" this yields "Markets"; the flag is reset only when a name
					// is present.
					String catName = temp.substring(temp.indexOf("|") + 1);
					if (catName != null && catName.length() != 0) {
						repaintHdlsInUserReadCat(catName);
						BloombergHelper.getInstance().saveSettings(NEWS_HDL_DIRTY, "no|no");
					}
				}
			}
			// Reloads the category list on every non-related activation; the views already held in
			// selectedCategories are kept as they are.
			listCategories = BloombergManager.getInstance().updateCategories(); // refresh the list of categories

			super.onActivated(mode);
			// If update thread is not up and running, check if we have a pending op to handle the show news story command
			if (!updtThrdStarted) {
				Log.i("NewsVw", "Update thread is not up. process pendingOps now");
				takeCarePendingOps();
			}
		}
	}
	
	/**
	 * Reads the Show_News_Story op, defaulting a missing URL or category to "" and a missing delay
	 * to "true", and consumes it before acting, so it is handled at most once. If no selected view
	 * has an exactly matching category name, the op is dropped. Otherwise the story is shown after
	 * 1500 ms through showStoryHandler, or at once when delay is not "true".
	 */
	private void takeCarePendingOps() {
		Intent pd = BloombergManager.getInstance().getPendingOp("Show_News_Story");
		if (pd != null) {
			String url = pd.getStringExtra("story_url");
			if (url == null)
				url = "";
			String cat = pd.getStringExtra("category");
			if (cat == null)
				cat = "";
			String delay = pd.getStringExtra("delay");
			if (delay == null)
				delay = "true";
			Log.i("NewsVw", "Consume Show_News_Story pending op: "+url+", "+cat+", "+delay);
			BloombergManager.getInstance().consumePendingOp(pd);

			if (url.length() != 0 && cat.length() != 0) {
				newsDetailsView.getNewsReadStatus();
				int sz = selectedCategories.size();
				for (int i=0; i<sz; i++) {
					NewsCategoryView view = selectedCategories.get(i);
					if (view.category.equals(cat)) {
						if ("true".equals(delay)) {
							storyUrlToShow = url;
							catViewToShow = view;
							Message msg = new Message();
							msg.what = SHOW_NEWS_STORY;
							showStoryHandler.sendMessageDelayed(msg, 1500); // put delay
						}
						else {
							Log.i("NewsVw", "Directly showStoryView("+url+")");
							view.showStoryView(url);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the status records on the calling thread, then runs initialize() on a new thread;
	 * initialize only posts UI work and schedules UPDATE, so it does not block the caller.
	 */
	public void updateHdlsOfSelCats() {
		// reads records from DB
		final String readRecordString = DatabaseManager.getInstance()
				.getNewsStatusRecords();

		Thread thread = new Thread() {
			@Override
			public void run() {
				initialize(readRecordString);
			}
		};
		thread.start();
	}

	/**
	 * Resets the panel and leaves related mode, then rebuilds titles/checked so index i of both
	 * arrays matches index i of listCategories; the category dialog depends on this alignment.
	 */
	public void setData() {
		clearData();
		txtTitle.setText((String) context.getResources().getText(
				R.string.news_headlines));
		try {
			titles = new String[listCategories.size()];
			checked = new boolean[listCategories.size()];

			int i = 0;
			for (Category category : listCategories) {
				titles[i] = category.title;
				checked[i] = category.checked;
				i++;
			}
			updateCategories();
		}
		catch (Exception ex) {
			Log.e("NewsView:setData:", "Caught exception.");
		}
	}

	/**
	 * Switches to related-news mode: keeps its own copy of the list, turns Exit into Back, hides
	 * Edit, and adds one expanded category view with an empty URI. Existing panel children are not
	 * removed here; repaintRelatedNews removes them before calling it.
	 */
	public void setData(ArrayList<NewsListItem> listNews, String title) {
		if (listRelatedNews == null) {
			listRelatedNews = new ArrayList<NewsListItem>();
		}
		if (listRelatedNews.size() != 0) {
			listRelatedNews.clear();
		}
		listRelatedNews.addAll(listNews);

		isRelatedNews = true;
		txtTitle.setText(title);
		btnExit.setText((String) context.getResources().getText(R.string.back));
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});
		btnEdit.setVisibility(View.GONE);
		NewsCategoryView item = new NewsCategoryView(context, flipper, newsDetailsView,
				(String) context.getResources().getText(R.string.company_news),
				"", isRelatedNews);
		String readStatusString = BloombergManager.getInstance()
				.getNewsStatus();
		item.updateItems(listNews, readStatusString, true, false);
		panelNews.addView(item.getView());
	}

	@Override
	public void clearData() {
		panelNews.removeAllViews();
		setStatusBar("");
		isRelatedNews = false;
	}

	/*
	 * this method creates a category view for every checked category
	 * and collects them in the list of selected categories
	 */
	public synchronized void getSelectedCategories() {
		try {
			if (selectedCategories == null) {
				selectedCategories = new ArrayList<NewsCategoryView>();
			}
	
			if (selectedCategories.size() != 0) {
				selectedCategories.clear();
			}
	
			for (Category category : listCategories) {
				if (category.checked) {
					NewsCategoryView item = new NewsCategoryView(context, flipper, newsDetailsView,
							category.title, category.uri, isRelatedNews);
	
					if (item.listCategories.size() != 0) {
						item.listCategories.clear();
					}
					item.listCategories.addAll(listCategories);
	
					if (item.newsListItems.size() != 0) {
						item.newsListItems.clear();
					}
					ArrayList<NewsListItem> listNews = BloombergManager
							.getInstance().getNewsList(item.uri, item.category);
					item.newsListItems.addAll(listNews);
					selectedCategories.add(item);
				}
			}
		}
		catch (Exception ex) {
			Log.e("NewsView:getSelectedCategories:", "Caught exception.");
		}
	}

	/**
	 * Builds the views on the calling thread, then on the UI thread shows the spinner in place of
	 * Edit, replaces the panel's children and calls initialize(); the runnable at the end of
	 * update() hides the spinner again.
	 */
	private void updateCategories() {
		Log.i("NewsVw", "updateCategories()");
		final String readRecordString = DatabaseManager.getInstance()
				.getNewsStatusRecords();
		getSelectedCategories();
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listCategories != null) {
					btnEdit.setVisibility(View.INVISIBLE);
					container.findViewById(R.id.editSpinner).setVisibility(
							View.VISIBLE);
					panelNews.removeAllViews();
					NewsCategoryView view;
					int ttlSelCats = selectedCategories.size();
					for (int x=0; x<ttlSelCats; x++) {
						view = selectedCategories.get(x);
						panelNews.addView(view.getView());
					}
					initialize(readRecordString);
					container.refreshDrawableState();
				}
			}
		});
	}

	/**
	 * Runs only when Main allows preloading, and fetches each item by guid in list order. The
	 * count of remaining items drives the status text: with 12 items it changes at 10 and 5
	 * (plural text with "%d" replaced) and at 1 (singular text). An exception stops the remaining
	 * downloads.
	 */
	public void downloadArticles(ArrayList<NewsListItem> listNews) {
		if (((Main) context).shouldPreloadStories()) {
			try {
				int ttl = listNews.size();
				int index;
				for (int x=0; x<ttl; x++) {
					index = ttl - x;
					if (index == 1) {
						setStatusBar((String) container.getResources().getText(
								R.string.downloading_articale));
					}
					else if (index % 5 == 0) {
						setStatusBar(
								((String) container.getResources().getText(
										R.string.plural_downloading_articale))
										.replace("%d", String.valueOf(index)));
					}
					BloombergManager.getInstance().getNews(listNews.get(x).guid, true);
				}
			}
			catch (Exception e) {
				Log.e("NewsView:downloadArticles:", "Caught exception.");
			}
		}
	}

	/**
	 * Looks up the category by URI; a match counts as expanded only if it is also checked, so an
	 * unchecked category marked expanded gives false. Empty lists or no match also give false.
	 */
	public boolean isCatExpanded(NewsCategoryView view) {
		boolean expd = false;
		try {
			if (listCategories == null || listCategories.size() == 0 
					|| selectedCategories == null || selectedCategories.size() == 0){
				// nothing to look up
			}
			else {
				String viewUri = view.uri;
				for (Category cat : listCategories){
					if (cat.uri.equals(viewUri)) {
						if (cat.checked)
							expd = cat.expanded;
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			Log.e("NewsView:isCatExpanded:", "Caught exception.");
		}

		return expd;
	}

	@Override
	public void showData() {
	}

	/**
	 * Does nothing, not even a status change, when Main refuses requests. cnt counts UI runnables
	 * that have been posted but have not yet finished; each thread has its own counter.
	 */
	public void update(final boolean fromDB) {
		if (((Main) context).canSubmitRequests()) {
			setStatusBar(context.getResources().getString(
					R.string.loadingDots));

			Thread thread = new Thread() {
				Object lockCnt = new Object();
				int cnt = 0;
				
				private void incLock() {
					synchronized (lockCnt) {
						cnt++;
						Log.i("NewsVw", "lockCnt inc to "+cnt);
					}
				}
				
				private void decLock() {
					synchronized (lockCnt) {
						cnt--;
						Log.i("NewsVw", "lockCnt dec to "+cnt);
						lockCnt.notifyAll();
					}
				}

				@Override
				public void run() {
					synchronized (sObj) {
						// Runs once per NewsView, in whichever pass takes sObj first; only a
						// network pass reloads a missing list or one with fewer than 3 categories.
						if (isFirstRun) {
							isFirstRun = false;
							if (!fromDB) {
								if (listCategories == null
										|| listCategories.size() < 3) {
									listCategories = BloombergManager.getInstance()
											.updateCategories();
								}
							}
							titles = new String[listCategories.size()];
							checked = new boolean[listCategories.size()];
							int i = 0;
							for (Category category : listCategories) {
								titles[i] = category.title;
								checked[i] = category.checked;
								i++;
							}
						}
	
						final String readStatusString = BloombergManager
								.getInstance().getNewsStatus();
	
						ArrayList<NewsListItem> listNewsExapanded = new ArrayList<NewsListItem>();
						ArrayList<NewsListItem> listNewsFolded = new ArrayList<NewsListItem>();
						
						NewsCategoryView view;
						int x;
						ArrayList<NewsCategoryView> selCats;
						// Works on a copy taken under the same monitor as getSelectedCategories,
						// so a rebuild during this pass does not change the loop.
						synchronized (NewsView.this) {
							selCats = new ArrayList<NewsCategoryView>(selectedCategories);
						}
						// Expanded categories are processed first, so their articles are preloaded
						// before those of folded ones.
						for (x=0; x<selCats.size(); x++) {
							view = selCats.get(x);
							
							if (view.isCatExpanded(view.uri)) {
								
								listNewsExapanded.addAll(processCategory(view,
										readStatusString, fromDB));
							}
						}
						
						// True for every network pass, and for a cached pass only while
						// disconnected; a connected cached pass leaves the spinner for the network
						// pass to clear.
						if ((fromDB && BloombergManager.getInstance().isConnected()) == false) {
							incLock();
							context.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									btnEdit.setVisibility(View.VISIBLE);
									container.findViewById(R.id.editSpinner)
											.setVisibility(View.GONE);
									decLock();
								}
							});
						}
						
						// The network pass waits up to 5 s for cnt to reach zero so the story
						// opens in views that already show their items. Each wait lasts at least
						// 500 ms: at 4800 ms, 200 ms are left, so it waits 500 and then proceeds
						// once time is up. An interrupt skips the pending op.
						if (!fromDB) {
							long maxWait = 5000; // max wait 5 seconds
							long startTm = new Date().getTime();
							long timeLeft;
							while (true) {
								timeLeft = startTm + maxWait - new Date().getTime(); // adjust max wait time
								if (cnt == 0 || timeLeft < 0) { // all jobs are done or time is up
									Log.i("NewsVw", "Proceed to takeCarePendingOps. cnt="+cnt+", tmWait="+(maxWait-timeLeft));
									takeCarePendingOps();
									break;
								}
								Log.i("NewsVw", "Waiting UI jobs to finish...");
								synchronized (lockCnt) {
									try {
										lockCnt.wait(timeLeft > 500 ? timeLeft : 500); // wait at least 500 ms
									} catch (InterruptedException e) {
										break;
									}
								}
							}
						}
						
						// Download thread of related stories
						if (!fromDB) {
							downloadArticles(listNewsExapanded);
						}
						
						// Folded categories are processed after the pending op is handled, and
						// their UI updates are not waited for.
						for (x=0; x<selCats.size(); x++) {
							view = selCats.get(x);
							if (view.isCatExpanded(view.uri) == false) {
								listNewsFolded.addAll(processCategory(view,
										readStatusString, fromDB));
							}
						}
						
						// Download thread of related stories
						if (!fromDB) {
							downloadArticles(listNewsFolded);
						}
						
						container.postInvalidate();
						String date = BloombergHelper.getInstance().getSettings(
								NEWS_DATE);
						// Without any saved stamp the status shows the connection error text
						// instead of a date.
						if (date != null && date.length() != 0) {
							setStatusBar(new Date(Long.parseLong(date)));
						} else {
							setStatusBar(context.getResources().getString(
									R.string.error_connection));
						}
					}
				}

				// Updates the list from cache or network according to fromDB, then posts a UI
				// update that reads getNewsList again rather than the returned list. It returns
				// the list for preloading. incLock comes before the post so cnt cannot reach zero
				// before the runnable ends.
				private ArrayList<NewsListItem> processCategory(final NewsCategoryView view,
						final String readStatusString, final boolean fromDB) {
					if (!fromDB) {
						setStatusBar(((String) context.getResources().getText(
								R.string.downloading))
								+ " " + view.category);
					} else {
						setStatusBar(((String) context.getResources().getText(
								R.string.loading))
								+ " "
								+ view.category
								+ " "
								+ ((String) context.getResources().getText(
										R.string.fromCache)));
					}

					ArrayList<NewsListItem> listNews = BloombergManager
							.getInstance().updateNewsList(view.uri,
									view.category, fromDB);
					incLock();
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							view.updateItems(BloombergManager.getInstance()
									.getNewsList(view.uri, view.category),
									readStatusString, isCatExpanded(view),
									fromDB);
							decLock();
						}
					});
					// A network pass made while connected stamps NEWS_DATE with the current time
					// after each category, and onActivated measures the refresh interval from this
					// stamp.
					if (!fromDB && BloombergManager.getInstance().isConnected())
						BloombergHelper.getInstance().saveSettings(NEWS_DATE,
								String.valueOf(new Date().getTime()));

					return listNews;
				}
			};

			thread.start();
		}
	}

	/**
	 * Pushes each view's stored items to its UI without fetching; when handling the last selected
	 * category it queues UPDATE one second later. count always equals x + 1 here; with no selected
	 * categories nothing is scheduled and isInitialized is left unchanged.
	 */
	public void initialize(String readRecordString) {
		if (listCategories != null) {
			count = 1;
			final String readStatusString = readRecordString;
			int ttlSelCats=selectedCategories.size();
			for (int x=0; x<ttlSelCats; x++) {
				final NewsCategoryView view  = selectedCategories.get(x);// points to the categoryView in the news panel
				 
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.updateItems(view.newsListItems, readStatusString,
								isCatExpanded(view), true);
					}

				});
				// schedule a delayed update after the last category
				if (count == ttlSelCats) {
					Message msg = new Message();
					msg.what = UPDATE;
					// handleMessage reads only msg.what; obj is not used.
					msg.obj = view.category;
					updateHandler.sendMessageDelayed(msg, 1000);
					isInitialized = true;
				}

				count++;
			}
		}
	}

	/**
	 * Works only after setData() or update() has filled checked. Toggles edit checked in place and
	 * log a Metrics event; OK persists only the categories whose state changed and rebuilds the
	 * panel, while Cancel restores checked from the beforeChk snapshot.
	 */
	private void displayCategories() {

		if (checked != null) {
			final boolean[] beforeChk = new boolean[checked.length];
			int i=0;
			for (boolean check : checked) {
				beforeChk[i] = check;
				i++;
			}
			
			BloombergHelper.getInstance().IsExternalActivity = true;
			new AlertDialog.Builder(context)
					.setTitle(
							(String) context.getResources().getText(
									R.string.select_categories))
					.setMultiChoiceItems(titles, checked,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									checked[whichButton] = isChecked;

									Map<String, String> map = new HashMap<String, String>();
									map.put((isChecked ? "Selected"
											: "Unselected"),
											titles[whichButton]);
									Metrics.onEvent("News Category", map);
								}
							})
					.setPositiveButton(
							(String) context.getResources().getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									boolean isChanged = false;
									int c;
									// check if a category was added
									boolean[] changed = new boolean[checked.length];
									for (c = 0; c < checked.length; c++) {
										if (checked[c] != beforeChk[c]) {
											isChanged = true;
											changed[c] = true;
										}
									}
									// dont reload categories if none changed,
									// unnecessary overhead
									if (isChanged) {
										listCategories = BloombergManager
												.getInstance().updateCategories();
										int i=0;
										boolean isUnchecked = true;
										for (Category category : listCategories){
											// A category that was unchecked and is now checked is
											// also expanded, so it opens with its headlines
											// visible.
											if (category.checked == false
													&& checked[i] == true) {
												category.expanded = true;
											}
											category.checked = checked[i];
											if (category.checked)
												isUnchecked = false;
											i++;
										}
										
										// Unchecking everything re-checks and expands the first
										// two categories.
										if (isUnchecked) {
											Log.i("display Categories", "all unchecked");
											listCategories.get(0).checked = true;
											listCategories.get(0).expanded = true;
											checked[0]=true;
											checked[1]=true;
											listCategories.get(1).expanded = true;
											listCategories.get(1).checked = true;
										}
										
										ArrayList<Category> listCategoriesToUpdate = new ArrayList<Category>();
										
										for (c=0; c<listCategories.size(); c++) {
											// The reloaded list can be longer than the snapshot
											// arrays; only indexes inside changed are considered.
											if (changed.length>c && changed[c]) {
												listCategoriesToUpdate.add(listCategories.get(c));
											}
										}
										
										BloombergManager.getInstance().updateCategories(listCategoriesToUpdate);
										updateCategories();
									}
								}
							})
					.setNegativeButton(
							(String) context.getResources().getText(
									R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									int i=0;
									for (boolean check : beforeChk) {
										checked[i] = check;
										i++;
									}
								}
							}).create().show();
			
			BloombergHelper.getInstance().IsExternalActivity = false;
		}
	}

	/**
	 * Shuts down the shared details view before the base class shuts down.
	 */
	@Override
	public void shutDown() {
		Log.w("NewsView", "Shutting down...");
		if (newsDetailsView != null)
			newsDetailsView.shutDown();
		super.shutDown();
		Log.w("NewsView", "Shut down.");
	}

}
