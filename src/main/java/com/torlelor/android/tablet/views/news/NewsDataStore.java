/*
 * Keeps the news screen's shared state in one lazily created instance: the category list merged
 * from the local database and the proxy, the checked subset paged six per screen, a headline
 * holder, the read-status records, the video strip and the listeners to notify. initializeStore
 * runs the startup steps in order: it merges the categories, arms the video strip refresh, starts
 * the image store, loads read status on a background thread and queues headline downloads for
 * checked categories. Two Handler subclasses keep at most one pending delayed message each and
 * re-arm it, so categories are rechecked daily and the video strip every two minutes. Download
 * managers report back through the on... callbacks, which update the state and then fan out to the
 * registered listeners while holding lsnrLock.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.entities.NewsStatus;
import com.torlelor.android.tablet.entities.ReusableBitmap;
import com.torlelor.android.tablet.entities.VideoTVFeatureStrip;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.managers.ImageDataStore;
import com.torlelor.android.tablet.managers.ImageStoreListener;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.managers.DownloadDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class NewsDataStore
{
   /**
    * Codes returned by getNewsUrlType; NEWS_URL_UNKNOWN (-1) covers null, empty and unrecognised
    * URLs.
    */
   public static final int NEWS_URL_UNKNOWN = -1;
   public static final int NEWS_URL_CATEGORIES = 0;
   public static final int NEWS_URL_HEADLINES = 1;
   public static final int NEWS_URL_STORY = 2;
   public static final int NEWS_URL_VIDEO_STRIP = 3;

   /**
    * Titles in this enum make a newly arrived proxy category start out checked in
    * loadNewsCategories; the comparison ignores case.
    */
   public enum DefaultCat
   {
      Featured("Featured"),
      Worldwide("Worldwide"),
      MostRead("Most Read"),
      Exclusive("Exclusive"),
      Technology("Technology");
      
      private String title;
      
      DefaultCat (String title)
      {
         this.title = title;
      }
      
      public String getTitle ()
      {
         return this.title;
      }
      
      /**
       * Scans all five values and returns true at the first case-insensitive title match; a null
       * title gives false, because equalsIgnoreCase(null) returns false.
       */
      public static boolean contains (String title)
      {
         boolean rtn = false;
         
         for (DefaultCat item : DefaultCat.values ())
         {
            if (item.getTitle ().equalsIgnoreCase (title))
            {
               rtn = true;
               break;
            }
         }
         
         return rtn;
      }
   }
   
   private static final String me = "NewsDataStore";
   public static final String testGuidPrefix = "dummy_guid";
   /**
    * Passed to the ImageDataStore constructor when the single instance is built.
    */
   private static final int maxImgSize = 145;
   /**
    * 86400000 ms is 24 hours between category refreshes, 120000 ms is 2 minutes between video
    * strip refreshes, and 60000 ms is the 1 minute retry after a failed or empty video strip
    * fetch.
    */
   private static final long categoriesUpdateInterval = 86400000L;
   private static final long videoStripUpdateInterval = 120000L;
   private static final long videoStripFailedUpdateInternal = 60000L;
   /**
    * Settings key under which the last category update time is kept as a decimal string of
    * milliseconds.
    */
   private static final String KEY_CATEGORY_UPDATE_TIME = "CtUpdTime";

   public static NewsDataStore instance = null;
   /**
    * This list and defaultCatPxy hold 34 entries each and line up by index; for example, index 12
    * pairs "Municipal Bonds" with "muni_bonds" and index 17 pairs "Spending" with "spend".
    */
   public static List<String> defaultCatName =
      Arrays.asList ("Worldwide", "Exclusive", "Most Read", "Bonds",
         "Commodities", "Currencies", "Economy", "Emerging Markets", "Energy",
         "Funds", "Health Care", "Insurance", "Municipal Bonds", "Stocks",
         "Muse", "Opinion", "Politics", "Spending", "Technology", "Asia",
         "Australia & New Zealand", "Canada", "China", "Europe", "France",
         "Germany", "India", "Italy", "Japan", "Latin America", "UK", "US",
         "International Sports", "US Sports");

   public static List<String> defaultCatPxy =
      Arrays.asList ("topworldwide", "exclusive", "mostread", "bonds",
         "commodities", "currencies", "economy", "emerging_markets", "energy",
         "funds", "health_care", "insurance", "muni_bonds", "stocks", "muse",
         "opinion", "politics", "spend", "technology", "regionasia",
         "regionaustralianewzealand", "regioncanada", "regionchina",
         "regioneurope", "regionfrance", "regiongermany", "regionindia",
         "regionitaly", "regionjapan", "regionlatinamerica", "regionuk",
         "regionus", "intsports", "sports");

   /**
    * Both featured code lists hold eight entries.
    */
   public static List<String> featuredTOPCodes =
      Arrays.asList ("EXTR", "EX2", "EXT3", "EXT4", "EXT5", "EXT6", "EXT7",
         "EXT8");
   public static List<String> featuredNICodes =
      Arrays.asList ("EXTRTOP", "EXT2TOP", "EXT3TOP", "EXT4TOP", "EXT5TOP",
         "EXT6TOP", "EXT7TOP", "EXT8TOP");
   /**
    * Key that hasHdlsOfACatBeenDownloaded substitutes when it is given a featured category URL.
    */
   public static String featuredNewsCatName = "Featured";
   public static int CAT_HDL_STATUS_DOWNLOADED = 0;
   public static int CAT_HDL_STATUS_BEING_DOWNLOADED = 1;
   public static int CAT_HDL_STATUS_NOT_SCHEDULED = 2;
   /**
    * Upper bound on read records; once hdlReadHt holds this many, updateHeadlineReadStatus evicts
    * the last readList entry before adding a new one.
    */
   public static int maxRedRecords = 800;
   /**
    * Settings key whose empty value marks the first run; checkFirstRun writes a non-empty value on
    * that run.
    */
   public static String FIRST_RUN = "FIRST_RUN";
   /**
    * Settings key for the category index range, stored as "start|end".
    */
   private static String CAT_IDX_RANGE = "CAT_IDX_RANGE";
   private Activity context;
   private Category currentCategory;
   private NewsItem currentStory;
   private VideoTVFeatureStrip videoStrip;
   private final Object newsDataStoreLock = new Object ();
   // for data store initialization/shutdown control
   public boolean hasStoreInitialized = false;
   /**
    * shutdown and initializing are written under storeStateLock; initializeStore and cleanup use
    * them to detect overlapping calls.
    */
   private boolean shutdown = false;
   private boolean initializing = false;
   private Object storeStateLock = new Object ();
   // is this the first run after the app has been installed?
   public boolean isFirstRun = true;
   // Listener & notification management
   private Object lsnrLock = new Object ();
   /**
    * Every notify method walks this list while holding lsnrLock, so each listener callback runs
    * with the lock held, on whatever thread raised the event.
    */
   public ArrayList<NewsDataStoreListener> listeners = new ArrayList<NewsDataStoreListener> ();
   private Object readLstLock = new Object ();
   /**
    * hdlReadHt maps sid to read time for quick membership tests, and readList keeps the same
    * records in order for the persisted string; both are guarded by readLstLock and are meant to
    * hold the same sids.
    */
   private Hashtable<String, String> hdlReadHt = new Hashtable<String, String> ();
   private Hashtable<String, String> hdlHt = new Hashtable<String, String> ();
   private ArrayList<NewsStatus> readList = new ArrayList<NewsStatus> ();
   /** list of headlines */
   private Object newsLstItemsLock = new Object ();
   /**
    * Headline holder; putListOfHdlsIntoHdlListHolder keeps at most one entry per guid.
    */
   protected ArrayList<NewsListItem> newsListItems = new ArrayList<NewsListItem> ();
   private Object lstCatsLock = new Object ();
   /**
    * listCategories is the full ordered list; listSelectedCategories holds the same Category
    * objects whose checked flag is set, rebuilt by populateSelectedCategoryList; both are guarded
    * by lstCatsLock.
    */
   protected ArrayList<Category> listCategories = new ArrayList<Category> ();
   protected ArrayList<Category> listSelectedCategories = new ArrayList<Category> ();
   private Object hdlsOfCatMapLock = new Object ();
   /**
    * Used as a set of category names that have headlines; each key maps to itself.
    */
   protected HashMap<String, String> hdlsOfCatExist = new HashMap<String, String> ();

   /**
    * -1 means not read yet; getCurrentPageNumber fills it from settings on first use.
    */
   private int currentPageNumber = -1;

   private ImageDataStore imgStore = null;

   public Date lastCategoriesUpdateDate = null;

   /**
    * A Handler built with no arguments binds to the Looper of the constructing thread, so the
    * first getInstance call must come from a thread with a Looper, and handleMessage runs on that
    * thread.
    */
   private CategoriesAutoRefreshHandler categoriesAutoRefreshHandler =
      new CategoriesAutoRefreshHandler ();

   private VideoStripAutoRefreshHandler videoStripAutoRefreshHandler =
      new VideoStripAutoRefreshHandler ();

   /**
    * Set by saveCategories and read back through isCategorySelectionChanged.
    */
   private boolean newsCategorySelectionChanged = false;

   // private constructor
   private NewsDataStore ()
   {
      // Only builds the image store; its worker is started later by initializeStore through
      // initializeAsync.
      imgStore = new ImageDataStore (maxImgSize);
   }

   // singleton constructor
   public static synchronized NewsDataStore getInstance ()
   {
      // The method is synchronized on the class, so two threads calling at once still get one
      // instance.
      if (instance == null)
      {
         instance = new NewsDataStore ();
      }

      return instance;
   }

   public void saveCatRange (int startIdx, int endIdx)
   {
      // For example, startIdx 6 and endIdx 11 are stored as "6|11".
      String rngStr = startIdx + "|" + endIdx;
      BloombergHelper.getInstance ().saveSettings (CAT_IDX_RANGE, rngStr);
   }

   // return category range. Default range is from index 0 to 5
   public ArrayList<Integer> getCatRange ()
   {
      // The default, when nothing is stored, is [0, 5]; a stored "6|11" gives [6, 11], and a value
      // with a single token gives a one-element list. A non-numeric token throws
      // NumberFormatException to the caller.
      ArrayList<Integer> range = new ArrayList<Integer> ();

      String rngStr =
         BloombergHelper.getInstance ().getSettings (CAT_IDX_RANGE);

      if (rngStr == null || rngStr.length () == 0)
      {
         // add(index, value) form: value 0 goes to position 0, then value 5 to position 1.
         range.add (0, 0);
         range.add (1, 5);
      }
      else
      {
         // The pipe is escaped because split takes a regular expression.
         String del = "\\|";
         String[] tmp = rngStr.split (del);
         range.add (Integer.parseInt (tmp[0]));

         if (tmp.length > 1)
         {
            range.add (Integer.parseInt (tmp[1]));
         }
      }

      return range;
   }

   public void checkFirstRun ()
   {
      String setting = BloombergHelper.getInstance ().getSettings (FIRST_RUN);

      // Only an empty stored value counts as first run; the value "first" is then saved so later
      // calls see a non-empty setting. A null setting does not match, since equalsIgnoreCase(null)
      // is false.
      if ("".equalsIgnoreCase (setting))
      {
         isFirstRun = true;
         BloombergHelper.getInstance ().saveSettings (FIRST_RUN, "first");
      }
      else
      {
         isFirstRun = false;
      }
   }

   /*
    * This method needs to be called only once right after the application is
    * launched. It loads categories from DB/backend and some data from DB.
    */
   public void initializeStore (Activity appContext)
   {
      String prefix = "initStore() ";

      // check switches
      synchronized (this.storeStateLock)
      {
         if (this.shutdown)
         {
            Log.w (me, prefix + "abort. Shutdown in progress");
            return;
         }

         if (this.hasStoreInitialized)
         {
            Log.w (me, prefix + "abort. Initialized already");

            return;
         }

         if (this.initializing)
         {
            Log.w (me, prefix + "abort. Being initialized already");

            return;
         }

         // Set inside the lock so that a concurrent second call sees initializing and returns
         // instead of running the steps twice.
         this.initializing = true;
      }

      // Kept for later use: downloadNewsStories and the video strip handler cast it to Main, so it
      // has to be a Main activity.
      this.context = appContext;

      Log.e (me, prefix + "initializing..." + "shutdown: "
         + this.shutdown);

      // load categories from DB/proxy
      if (!shutdown)
      {
         // initDB true keeps loadNewsCategories from raising
         // NewsContainerView.needReloadCategories during startup.
         loadNewsCategories (true);
      }

      // initialize video strip auto refresh mechanism
      if (!shutdown)
      {
         initializeVideoStripRefreshing ();
      }

      // initialize image store/downloader thread
      if (!shutdown)
      {
         imgStore.initializeAsync ();
      }

      // load story status data
      if (!shutdown)
      {
         // Returns at once; isHeadlineRead may report false for read stories until the background
         // parse has finished.
         loadStoryReadStatusData ();
      }

      // download headlines of non-empty categories
      if (!shutdown && this.listCategories != null
         && this.listCategories.size () != 0)
      {
         // Queues one high-priority task per checked category; the headline download manager
         // thread is started just after.
         getHeadlinesOfCategories ();
      }

      // start NewsHeadlineDownloadManager thread
      if (!shutdown)
      {
         NewsHeadlineDownloadManager.getInstance ().start ();
      }

      // check if checked and shown categories are too many
      // than limited number of categories on screen
      if (!shutdown)
      {
         // Marks at most six checked categories as shown, matching the six-per-screen paging.
         initializeCheckedandShownCategories ();

         // broadcast message that categories have been loaded to apply GUI
         // update
         this.notifyCategoriesReady ();
      }

      // Both flags change in one locked block, so a concurrent cleanup sees either still
      // initializing or fully initialized.
      synchronized (this.storeStateLock)
      {
         this.hasStoreInitialized = true;
         this.initializing = false;
      }

      // has received cleanup() request
      if (this.shutdown)
      {
         Log.w (me,
            prefix
               + "has to cleanup as shutdown flag was set during initialization");
         cleanup ();
      }
   }

   /**
    * Loads the cached strip from the database, then either schedules the next refresh for the rest
    * of the 2-minute interval or refreshes at once. Each break in the do-while(false) block falls
    * through to an immediate refresh: no cached strip, no stored refresh time, or a time that
    * fails to parse. Example: last refresh 30 s ago gives pastTime 30000, and the next refresh is
    * scheduled in 90000 ms.
    */
   private void initializeVideoStripRefreshing ()
   {
      this.videoStrip = DatabaseManager.getInstance ().getNewsVideoStrip ();

      do
      {
         if (this.videoStrip == null)
         {
            break;
         }

         String lastTimeStr =
            BloombergHelper.getInstance ().getSettings ("lstVdRfrTm");

         if (lastTimeStr == null)
         {
            break;
         }

         try
         {
            long pastTime = BloombergHelper.now ()
               - Long.parseLong (lastTimeStr);

            if (pastTime < videoStripUpdateInterval)
            {
               this.videoStripAutoRefreshHandler
                  .scheduleNext (videoStripUpdateInterval - pastTime);

               return;
            }
         }
         catch (Exception e)
         {
            e.printStackTrace ();

            break;
         }
      } while (false);

      refreshVideoStrip ();
   }

   /**
    * Merges the category list. The database list is the base: an entry whose uri is in the proxy
    * data takes the proxy title; failing that, an entry whose title matches takes the proxy uri;
    * otherwise it is removed. Proxy entries left unmatched are inserted as new at their proxy
    * index. The result becomes listCategories, is saved only if something changed, and the 24-hour
    * refresh is re-armed. If the proxy returns null, the database list is used unchanged.
    */
   private void loadNewsCategories (boolean initDB)
   {
      String prefix = "loadNewsCategories() ";

      // get categories from local DB
      ArrayList<Category> catsFromDB = this.getNewsCategoriesFromDB ();
      Log.i (me, prefix + "load "
         + (catsFromDB == null ? "null" : catsFromDB.size ())
         + " categories from DB");

      // get categories from proxy/backend
      ArrayList<Category> catsFromProxy = this.getNewsCategoriesFromProxy ();
      Log.i (me, prefix + "load "
         + (catsFromProxy == null ? "null" : catsFromProxy.size ())
         + " categories from proxy");

      boolean changed = false;

      // if proxy has data, compare it with DB data
      if (catsFromProxy != null)
      {
         // use a hashmap to accelerate retrieval
         HashMap<String, Category> mapProxySetByURI =
            new HashMap<String, Category> ();

         HashMap<String, Category> mapProxySetByTitle =
            new HashMap<String, Category> ();

         HashMap<String, Category> mapDBSetByTitle =
            new HashMap<String, Category> ();

         // Gives the merge a list to add new categories into when the database has none.
         if (catsFromDB == null)
         {
            catsFromDB = new ArrayList<Category> ();
         }

         for (Category item : catsFromDB)
         {
            if (!mapDBSetByTitle.containsKey (item.title))
            {
               mapDBSetByTitle.put (item.title, item);
            }
         }

         // When titles repeat, the first proxy entry wins in the title map, while in the uri map
         // below a later entry with the same uri overwrites an earlier one.
         for (Category item : catsFromProxy)
         {
            if (!mapProxySetByTitle.containsKey (item.title))
            {
               mapProxySetByTitle.put (item.title, item);
            }
         }

         for (Category item : catsFromProxy)
         {
            mapProxySetByURI.put (item.uri, item);
         }

         // check delete
         int cnt = catsFromDB != null ? catsFromDB.size () : 0;
         Category catDB = null;

         // Walks backwards so that removing entry i does not shift entries that are still to be
         // visited.
         for (int i = cnt - 1; i >= 0; --i)
         {
            catDB = catsFromDB.get (i);

            if (catDB == null)
            {
               continue;
            }

            // if a category listed in DB also appears in proxy data, then
            // update DB with data from proxy
            Category prxyItem = mapProxySetByURI.get (catDB.uri);

            if (prxyItem != null)
            {
               if (!catDB.title.equals (prxyItem.title))
               {
                  changed = true;

                  Log.w (me, prefix + "category uri " + prxyItem.uri
                     + " title change: frm " + catDB.title + " to "
                     + prxyItem.title);

                  // Only the title is replaced on the database object, so its checked, expanded,
                  // more and order flags are kept.
                  catDB.title = prxyItem.title;
               }

               // remove from hashmap, so that whatever left in the map is the
               // new category added, which later are added to the DB.
               mapProxySetByURI.remove (prxyItem.uri);
            }
            else
            {
               // Check category title if it exists in the Proxy list
               if (mapProxySetByTitle.containsKey (catDB.title))
               {
                  // A title match with a different uri adopts the proxy uri; removing that uri
                  // from the map stops the same category from being added again as new.
                  Category catProxy = mapProxySetByTitle.get (catDB.title);
                  catDB.uri = catProxy.uri;
                  changed = true;
                  // Since category title is matched, remove it from Proxy list
                  mapProxySetByURI.remove (catDB.uri);
               }
               else
               {
                  // The category in DB was deleted by backend remotely. Now
                  // delete it to sync with backend
                  changed = true;

                  Log.w (me, prefix + "category uri " + catDB.uri
                     + " deleted frm backend");

                  catsFromDB.remove (i);
               }
            }
         }

         // add new categories to database
         cnt = catsFromProxy != null ? catsFromProxy.size () : 0;

         for (int i = 0; i < cnt; ++i)
         {
            // Only proxy entries not consumed by the pass above are found here.
            Category prxyItem = mapProxySetByURI.get (catsFromProxy.get (i).uri);

            if (prxyItem != null)
            {
               if (DefaultCat.contains (prxyItem.title))
               {
                  prxyItem.checked = true;
               }

               Log.w (me, prefix + "new category uri " + prxyItem.uri
                  + " added by backend");

               // Inserts at the proxy's position when the list is long enough, otherwise appends.
               // Example: a new category at proxy index 3 goes to position 3 of a 10-entry list,
               // but to the end of a 2-entry list.
               if (i >= catsFromDB.size ())
               {
                  catsFromDB.add (prxyItem);
               }
               else
               {
                  catsFromDB.add (i, prxyItem);
               }

               changed = true;
            }
         }

         mapProxySetByURI.clear ();
         mapProxySetByTitle.clear ();
         mapDBSetByTitle.clear ();
      }

      // catsFromDB is null here only when both the database and the proxy returned null;
      // listCategories is then left as it was.
      if (catsFromDB != null)
      {
         synchronized (this.lstCatsLock)
         {
            this.listCategories = catsFromDB;
            Log.e ("NewsDataStore", "init listCat to "
               + this.listCategories.size () + " entries");

            // Called while lstCatsLock is held, so readers never see the new full list paired with
            // an old checked subset.
            populateSelectedCategoryList ();
         }
      }

      if (changed)
      {
         this.saveCategories ();

         // Only the timer-driven refresh (initDB false) raises the view's reload flag; startup
         // relies on notifyCategoriesReady instead.
         if (!initDB)
         {
            NewsContainerView.needReloadCategories = true;
         }
      }

      // release the proxy list
      if (catsFromProxy != null)
      {
         // Clearing the proxy list does not affect the Category objects already moved into
         // catsFromDB.
         catsFromProxy.clear ();
      }

      // Re-armed for a full 24 hours after every merge, whether called at startup or by the timer.
      this.categoriesAutoRefreshHandler.sleep (categoriesUpdateInterval);
   }

   // clean up running instance
   public synchronized static void cleanUpInstance ()
   {
      if (instance != null)
      {
         instance.cleanup ();
      }
   }

   /**
    * Only the first six checked categories get shown set to true; shown is not reset on the
    * others.
    */
   private void initializeCheckedandShownCategories ()
   {
      int numOfShownCats = 0;

      for (Category cat : this.listSelectedCategories)
      {
         if (numOfShownCats >= 6)
         {
            break;
         }

         cat.shown = true;
         ++numOfShownCats;
      }
   }

   /**
    * Handle cleanup - shutdown threads, clear cached data
    */
   public void cleanup ()
   {
      // The do-while(false) block lets the state checks exit early. While initialization runs, the
      // first call raises shutdown and returns, and any repeat call returns at once; otherwise
      // every shared collection is cleared, the image store is stopped, and the flags are reset so
      // initializeStore can run again.
      do
      {
         Log.i (me, "Cleanup() is called");

         synchronized (this.storeStateLock)
         {
            if (this.initializing)
            {
               if (this.shutdown) // prevent multiple cleanup() requests
               {
                  break;
               }

               this.shutdown = true;

               if (this.initializing) // initializeStore() will call cleanup() when done
               {
                  break;
               }

               if (!hasStoreInitialized)
               {
                  break;
               }
            }
         }

         // clear listeners
         synchronized (this.lsnrLock)
         {
            this.listeners.clear ();
         }

         // clear story-related resources
         this.hdlReadHt.clear ();
         this.readList.clear ();
         this.hdlHt.clear ();

         // clear other non-UI stuffs
         this.newsListItems.clear ();
         this.listCategories.clear ();
         this.listSelectedCategories.clear ();
         this.hdlsOfCatExist.clear ();

         this.currentCategory = null;
         this.currentStory = null;

         // imgStore.shutdown() may wait for a time
         this.imgStore.shutdown ();
         this.imgStore.clear ();

         // Make data store initialization to happen again next time.
         this.hasStoreInitialized = false;
         this.shutdown = false;

         // Removing the pending what=0 messages stops either timer from firing after cleanup.
         if (this.categoriesAutoRefreshHandler != null)
         {
            this.categoriesAutoRefreshHandler
               .removeMessages (0);
         }

         if (this.videoStripAutoRefreshHandler != null)
         {
            this.videoStripAutoRefreshHandler
               .removeMessages (0);
         }
      } while (false);
   }

   public VideoTVFeatureStrip getVideoStrip ()
   {
      // The cached strip is returned when present; otherwise the database is read on each call and
      // the result is not cached.
      if (this.videoStrip != null)
      {
         return this.videoStrip;
      }

      return DatabaseManager.getInstance ().getNewsVideoStrip ();
   }

   public void setVideoStrip (VideoTVFeatureStrip videoStrip)
   {
      this.videoStrip = videoStrip;
   }

   /*
    * Asynchronous call
    */
   public void refreshVideoStrip ()
   {
      Thread thrd = new Thread (new Runnable ()
      {
         @Override
         public void run ()
         {
            VideoTVFeatureStrip videoStripFromProxy =
               ProxyManager.getInstance ().getNewsVideoStrip ();

            // no video returned
            if (null == videoStripFromProxy
               || null == videoStripFromProxy.content
               || 0 == videoStripFromProxy.content.size ())
            {
               videoStripAutoRefreshHandler
                  .scheduleNext (videoStripFailedUpdateInternal);

               return;
            }

            // update video strip if:
            // 1. videoStrip is empty
            // 2. videoStipFromProxy is different than videoStrip
            if (null == videoStrip || null == videoStrip.content
               || 0 == videoStrip.content.size ()
               || videoStrip.shouldUpdateWithNewVideoStrip (videoStripFromProxy))
            {
               // The in-memory strip is replaced before the database write, so it holds the new
               // strip even if the write then fails.
               videoStrip = videoStripFromProxy;

               boolean videoStripUpdatedInDB =
                  DatabaseManager.getInstance ().updateNewsVideoStrip (
                     videoStripFromProxy);

               if (!videoStripUpdatedInDB)
               {
                  videoStripAutoRefreshHandler
                     .scheduleNext (videoStripFailedUpdateInternal);

                  return;
               }

               notifyPostDownload (
                  ProxyManager.MOBAPP_DATA_SERVER_NEWS_VIDEO_STRIP_URL,
                  BloombergHelper.now ());
            }

            // update last refresh time
            BloombergHelper.getInstance ().saveSettings ("lstVdRfrTm",
               Long.toString (BloombergHelper.now ()));

            videoStripAutoRefreshHandler
               .scheduleNext (videoStripUpdateInterval);
         }
      });

      thrd.start ();
   }

   /**
    * Runs on the handler's thread. A missing or unparsable stored time is replaced by now and
    * treated as now, which leads to a full 24-hour wait. Example: a last update 20 hours ago gives
    * a wait of 4 hours (14400000 ms); past 24 hours, a new thread merges categories with initDB
    * false, and that merge re-arms the timer itself.
    */
   private void refreshCategories ()
   {
      long currentTime = Calendar.getInstance ().getTimeInMillis ();
      String lastCategoriesUpdateTimeStr =
         BloombergHelper.getInstance ().getSettings (KEY_CATEGORY_UPDATE_TIME);
      long lastCategoriesUpdateTime = currentTime;

      try
      {
         lastCategoriesUpdateTime = Long.parseLong (lastCategoriesUpdateTimeStr);
      }
      catch (Exception e)
      {
         BloombergHelper.getInstance ().saveSettings (
            KEY_CATEGORY_UPDATE_TIME,
            Long.toString (Calendar.getInstance ().getTimeInMillis ()));

         e.printStackTrace ();
      }

      if (currentTime > lastCategoriesUpdateTime + categoriesUpdateInterval)
      {
         Log.i (me, "Auto refresh handler kicks in...");

         Thread thrd = new Thread (new Runnable ()
         {
            @Override
            public void run ()
            {
               // initDB false makes a changed merge raise NewsContainerView.needReloadCategories.
               loadNewsCategories (false);

               // update category update time which is used to control the
               // download interval
               BloombergHelper.getInstance ().saveSettings (
                  KEY_CATEGORY_UPDATE_TIME,
                  Long.toString (Calendar.getInstance ().getTimeInMillis ()));
            }
         });

         thrd.start ();
      }
      else
      {
         this.categoriesAutoRefreshHandler.sleep (categoriesUpdateInterval
            - (currentTime - lastCategoriesUpdateTime));
      }
   }

   public ArrayList<Category> getNewsCategoriesFromDB ()
   {
      return DatabaseManager.getInstance ().getCategories ();
   }

   public ArrayList<Category> getNewsCategoriesFromProxy ()
   {
      return ProxyManager.getInstance ().getCategories ();
   }

   public void setCurrentCategory (Category cat)
   {
      this.currentCategory = cat;
   }

   public Category getCurrentCategory ()
   {
      return this.currentCategory;
   }

   public void setCurrentStory (NewsItem item)
   {
      this.currentStory = item;
   }

   public NewsItem getCurrentStory ()
   {
      return this.currentStory;
   }

   // get number of categories that are selected
   public int getNumberOfSelectedCategories ()
   {
      return this.getSelectedCategories ().size ();
   }

   /**
    * Returns a fresh list so callers can iterate without holding lstCatsLock; the Category objects
    * inside are still the shared ones.
    */
   public ArrayList<Category> getSelectedCategories ()
   {
      ArrayList<Category> out = new ArrayList<Category> ();

      synchronized (this.lstCatsLock)
      {
         out.addAll (this.listSelectedCategories);

         return out;
      }
   }

   /**
    * Filters the full list, not only the checked subset, on the expanded flag.
    */
   public ArrayList<Category> getExpandedCategories ()
   {
      ArrayList<Category> out = new ArrayList<Category> ();

      synchronized (this.lstCatsLock)
      {
         for (Category category : this.listCategories)
         {
            if (category.expanded)
            {
               out.add (category);
            }
         }

         return out;
      }
   }

   /**
    * changeCategorySelectedStatus and its two siblings set a flag on the given object and persist
    * it through this method; none of them calls populateSelectedCategoryList, so the checked
    * subset is not rebuilt here.
    */
   public void updateOneCategoryInDatabase (Category cat)
   {
      BloombergManager.getInstance ().updateCategory (cat);
   }

   public void changeCategorySelectedStatus (Category cat, boolean _selected)
   {
      cat.checked = _selected;
      updateOneCategoryInDatabase (cat);
   }

   public void changeCategoryExpandedStatus (Category cat, boolean _expanded)
   {
      cat.expanded = _expanded;
      updateOneCategoryInDatabase (cat);
   }

   public void changeCategoryMoreStatus (Category cat, boolean _more)
   {
      cat.more = _more;
      updateOneCategoryInDatabase (cat);
   }

   // update state of a category in local list
   private void updateStateOfCatInList (Category cat)
   {
      try
      {
         synchronized (this.lstCatsLock)
         {
            if (this.listCategories == null)
            {
               this.listCategories = new ArrayList<Category> ();
               this.listCategories =
                  BloombergManager.getInstance ().getCategories ();
            }
            if (this.listCategories.size () != 0)
            {
               int idx = getIdxOfCatInList (cat.uri);
               if (idx >= 0)
               {
                  Category cat2 = this.listCategories.get (idx);
                  if (cat2.checked != cat.checked)
                  {
                     cat2.checked = cat.checked;
                     populateSelectedCategoryList ();
                  }
                  cat2.expanded = cat.expanded;
                  cat2.more = cat.more;
                  cat2.order = cat.order;
               }
            }
         }
      }
      catch (Exception e)
      {
         Log.e ("NewsStore:updatedCatetoryState:", "Caught exception.");
      }
   }

   // get category list item's index given uri
   private int getIdxOfCatInList (ArrayList<Category> list, String _uri)
   {
      int idx = -1;

      try
      {
         synchronized (this.lstCatsLock)
         {
            int size = list.size ();
            for (int i = 0; i < size; i++)
            {
               Category cat = list.get (i);

               if (BloombergHelper.getInstance ().isURIsEqual (_uri.trim (),
                  cat.uri.trim ()))
               {
                  idx = i;
                  break;
               }
            }
         }
      }
      catch (Exception ex)
      {
         Log.e ("NewsStore:getIdxOfCat:", "Caught exception:" + ex.toString ());
      }

      return idx;
   }

   public int getIdxOfCatInList (String _uri)
   {
      return getIdxOfCatInList (this.listCategories, _uri);
   }

   public int getIdxOfCatInSelectedList (String _uri)
   {
      return getIdxOfCatInList (this.listSelectedCategories, _uri);
   }

   /**
    * Out-of-range indexes yield null instead of an exception; the list is read without the lock.
    */
   public Category getCatInListByIdx (int idx)
   {
      if (idx < 0 || idx >= this.listCategories.size ())
      {
         return null;
      }

      return this.listCategories.get (idx);
   }

   public Category getCatInSelectedListByIdx (int idx)
   {
      if (idx < 0 || idx >= this.listSelectedCategories.size ())
      {
         return null;
      }

      return this.listSelectedCategories.get (idx);
   }

   /**
    * Matches uris ignoring case, unlike getIdxOfCatInList, which goes through isURIsEqual on
    * trimmed values; -1 when not found.
    */
   public int getCategoryId (List<Category> categoriesList, String uri)
   {
      for (int i = 0; i < categoriesList.size (); i++)
      {
         Category cat = categoriesList.get (i);

         if (cat.uri.equalsIgnoreCase (uri))
         {
            return i;
         }
      }

      return -1;
   }

   public boolean isCatExpanded ()
   {
      // Needs a non-null current category set through setCurrentCategory beforehand.
      return this.currentCategory.expanded;
   }

   /**
    * True only when the category with exactly this uri is found, checked and expanded; an
    * unchecked category always gives false. Exceptions are logged and give false.
    */
   public boolean isCatExpanded (String uri)
   {
      boolean expd = false;

      try
      {
         synchronized (this.lstCatsLock)
         {
            if (this.listCategories == null
               || this.listCategories.size () == 0)
            {
               return expd;
            }

            for (Category cat : this.listCategories)
            {
               if (cat.uri.equals (uri))
               {
                  if (cat.checked)
                  {
                     expd = cat.expanded;
                  }

                  break;
               }
            }

            return expd;
         }
      }
      catch (Exception e)
      {
         Log.e ("NewsStore:isCatExpanded:", "Caught exception.");
      }

      return expd;
   }

   public int getNumberOfSelectedCats ()
   {
      synchronized (this.lstCatsLock)
      {
         return this.listSelectedCategories == null ? 0
                  : this.listSelectedCategories.size ();
      }
   }

   public boolean hasHdlsOfACatBeenDownloaded (String catName)
   {
      boolean rtn = false;

      // Featured category URLs are looked up under the "Featured" key rather than under their own
      // text; catName must be non-null, as contains is called on it before any check.
      if (catName.contains ("http://m.news.example/")
         && catName.contains ("EXTR"))
      {
         catName = featuredNewsCatName;
      }

      synchronized (this.hdlsOfCatMapLock)
      {
         if (this.hdlsOfCatExist != null &&
            this.hdlsOfCatExist.size () != 0 &&
            this.hdlsOfCatExist.get (catName) != null)
         {
            rtn = true;
         }

         return rtn;
      }
   }

   // put a list of headlines into holder
   public void putListOfHdlsIntoHdlListHolder (ArrayList<NewsListItem> lst)
   {
      if (lst == null || lst.size () == 0)
      {
         return;
      }

      synchronized (this.newsLstItemsLock)
      {
         for (NewsListItem item : lst)
         {
            int idx = getIdxOfHeadlineInList (item.guid);

            if (idx == -1)
            {
               this.newsListItems.add (item);
            }
            else if (this.newsListItems.get (idx).date < item.date)
            {
               this.newsListItems.remove (idx);
               this.newsListItems.add (item);
            }
         }
      }
   }

   // get headlines of a category from local DB
   public ArrayList<NewsListItem> getHeadlinesOfOneCategory (String inUrlStr,
      String catName)
   {
      Log.w ("NewsDataStore", "getHeadlinesOfOneCategory, inUrl=" + inUrlStr
         + " inCatName=" + catName);

      if (catName.contains ("Featured"))
      {
         Log.i ("NewsDataStore", "featured cat");
      }
      else if (inUrlStr.contains ("http"))
      {
         int index = inUrlStr.lastIndexOf ("/");
         String shortName = (String) inUrlStr.subSequence (index + 1,
            Math.max (index + 1, inUrlStr.lastIndexOf ('.') - ".xml".length ()));
      }
      else if (!inUrlStr.contains ("xml"))
      {
         String xmlName = inUrlStr + ".xml";
      }

      ArrayList<NewsListItem> rtnLst2 = new ArrayList<NewsListItem> ();
      ArrayList<NewsListItem> res =
         new ArrayList<NewsListItem> ();
      res.addAll (DatabaseManager.getInstance ().getNewsList (catName));

      // do not output duplicate
      Hashtable<String, String> hdlHt2 = new Hashtable<String, String> ();
      int mrkReadCnt = 0;

      for (int i = 0; i < res.size (); ++i)
      {
         NewsListItem item = res.get (i);
         // Example key: category "Energy" with sid "42" gives "Energy_42".
         String key = item.category + "_" + item.sid;

         if (!hdlHt2.containsKey (key))
         {
            hdlHt2.put (key, key);
            rtnLst2.add (item);
         }

         if (isHeadlineRead (item))
         {
            item.read = true;
            ++mrkReadCnt;
         }
      }

      if (mrkReadCnt > 0)
      {
         Log.i ("NewsDataStore", "getHdlsOfOneCat(" + catName + ") mark "
            + mrkReadCnt + " hdl READ");
      }

      // remember that headlines of this category exist
      if (rtnLst2.size () > 0)
      {
         _markHdlsOfOneCatExist (catName);
      }

      return rtnLst2;
   }

   public void getCategoriesByDataManager ()
   {
      // Queues a high-priority category download task.
      NewsCategoryDownloadManager.NewsCategoryDownloadTask task =
         new NewsCategoryDownloadManager.NewsCategoryDownloadTask (this,
            DownloadDataManager.PRIORITY_HIGH);
      NewsCategoryDownloadManager.getInstance ().addTask (task);
   }

   // dispatch download headline of categories to a bg thread.
   public void getHeadlinesOfCategories ()
   {
      // This empty check runs before the lock is taken; the loop itself runs under lstCatsLock.
      if (this.listSelectedCategories == null ||
         this.listSelectedCategories.size () == 0)
      {
         return;
      }

      synchronized (this.lstCatsLock)
      {
         for (int i = 0, cnt = this.listSelectedCategories.size (); i < cnt; ++i)
         {
            Category cat = this.listSelectedCategories.get (i);

            getHeadlinesOfOneCatByDataManager (cat, false);
         }
      }
   }

   // dispatch download headline of 1 category to a bg thread.
   // param(cat): Category object
   // param(fromDB): set true if load from cache otherwise set it false
   public void getHeadlinesOfOneCatByDataManager (Category cat, boolean fromDB)
   {
      // The task carries the category uri and title, so the download manager can report back by
      // either.
      NewsHeadlineDownloadManager.NewsHeadlineDownloadTask task =
         new NewsHeadlineDownloadManager.NewsHeadlineDownloadTask (this,
            DownloadDataManager.PRIORITY_HIGH, cat.uri, cat.title, fromDB);

      NewsHeadlineDownloadManager.getInstance ().addTask (task);
   }

   // get headlines of a category from local DB.
   public ArrayList<NewsListItem> getHeadlinesOfOneCategory (int idx)
   {
      ArrayList<NewsListItem> rtnLst = null;

      // Index into the full category list, not the checked subset; out of range gives null.
      if (idx >= 0 && idx < this.listCategories.size ())
      {
         String catTitle = this.listCategories.get (idx).title;
         String catUrl = this.listCategories.get (idx).uri;
         rtnLst = getHeadlinesOfOneCategory (catUrl, catTitle);
      }

      return rtnLst;
   }

   // get nth headline item inside a category, given the index of the item in
   // the category lst
   // return null if fails
   public NewsListItem getHdlOfACatByIdx (String catName, String catTitle, int idx)
   {
      NewsListItem rtnItem = new NewsListItem ();

      ArrayList<NewsListItem> lstOfCat = new ArrayList<NewsListItem> ();
      lstOfCat.addAll (this.getHeadlinesOfOneCategory (catName, catTitle));

      if (lstOfCat.size () == 0)
      {
         rtnItem = null;
      }
      else if (idx >= 0 && idx < lstOfCat.size ())
      {
         rtnItem = lstOfCat.get (idx);
      }
      else
      {
         rtnItem = null;
      }
      return rtnItem;
   }

   // get number of headlines of a particular category
   public int getNumOfHdlsOfACat(String catName, String catTitle)
   {
      ArrayList<NewsListItem> lstOfHdl =
         new ArrayList<NewsListItem> ();
      lstOfHdl.addAll (this.getHeadlinesOfOneCategory (catName, catTitle));

      return lstOfHdl.size ();
   }

   // load the news read status record
   public void getNewsReadStatus ()
   {
      String recordString = BloombergManager.getInstance ().getNewsStatus ();
      if (recordString != null && recordString.length () != 0)
      {
         String del = "\\|";
         String[] statusTokens = recordString.split (del);
         int numItems = statusTokens.length;
         synchronized (this.readLstLock)
         {
            // prepare hash table and array list
            this.readList.clear ();
            this.hdlReadHt.clear ();
            for (int i = 0; i < numItems; ++i)
            {
               String fields = statusTokens[i];

               // get SID and time
               int idx = fields.indexOf (" ");
               if (idx > 0)
               {
                  String sid = fields.substring (0, idx);
                  String sdt = fields.substring (idx + 1);

                  // add it to the list
                  if (sid != null && sid.length () != 0)
                  {
                     NewsStatus item =
                        new NewsStatus (sid, 1, Long.parseLong (sdt));

                     // no duplicate allowed
                     if (!this.hdlReadHt.containsKey (sid))
                     {
                        this.readList.add (item);
                        this.hdlReadHt.put (sid, sdt);
                     }
                  }
               }
            }
         }
      }
   }

   // get story status data. This is done in a bg thread, so call this function
   // may return quickly than really get all data.
   private void loadStoryReadStatusData ()
   {
      Thread thrd = new Thread (new Runnable ()
      {
         @Override
         public void run ()
         {
            // The thread is not joined, so callers go on before the records are loaded.
            NewsDataStore.this.getNewsReadStatus ();
         }
      });

      thrd.start ();
   }

   // get an index of headline item in given list
   public int getIdxOfHdlItemInGivenLst (ArrayList<NewsListItem> lst,
      NewsListItem item)
   {
      // Compares with guid.equals, so an entry in lst with a null guid throws
      // NullPointerException.
      int rtn = -1;

      if (lst == null || lst.size () == 0 || item == null)
      {
         return rtn;
      }

      for (int i = 0, sz = lst.size (); i < sz; ++i)
      {
         NewsListItem it = lst.get (i);

         if (it.guid.equals (item.guid))
         {
            rtn = i;
            break;
         }
      }

      return rtn;
   }

   // whether a headline is marked read?
   public boolean isHeadlineRead (NewsListItem item)
   {
      // fall back to the SID taken from the guid when the item has none
      String keySid;

      if (item.sid == null || item.sid.length () == 0)
      {
         // The sid derived from the guid is used only for this lookup and is not written back into
         // the item, unlike updateHeadlineReadStatus(NewsListItem).
         keySid = BloombergHelper.getSidFromGuid (item.guid);
      }
      else
      {
         keySid = item.sid;
      }

      return isHeadlineRead (keySid);
   }

   // whether a headline is marked read?
   public boolean isHeadlineRead (String sid)
   {
      boolean isRead = false;

      try
      {
         synchronized (this.readLstLock)
         {
            // A null table is replaced with an empty one, so the answer is false.
            if (this.hdlReadHt == null)
            {
               this.hdlReadHt = new Hashtable<String, String> ();
            }
            else
            {
               isRead = this.hdlReadHt.containsKey (sid);
            }
         }
      }
      catch (Exception e)
      {
         Log.e ("NewsStore:isRead:", "Caught exception.");
      }
      return isRead;
   }

   // get headline entity object by its key
   public NewsListItem getNewsListItemBySid (String sid)
   {
      NewsListItem rtn = null;

      if (sid == null || sid.length () == 0 || this.newsListItems == null ||
         this.newsListItems.size () == 0)
      {
         return rtn;
      }

      for (int i = 0; i < this.newsListItems.size (); ++i)
      {
         NewsListItem item = this.newsListItems.get (i);

         if (item.sid.equals (sid))
         {
            rtn = item;
            break;
         }
      }

      return rtn;
   }

   /**
    * Mark story as read.
    * 
    * @param sid
    */
   public void markNewsRead (String sid)
   {
      if (isHeadlineRead (sid))
      {
         return;
      }

      this.updateHeadlineReadStatus (sid);
      this.notifyNewsBeingRead (sid);
   }

   // update headline read status. Mark headline read.
   public void updateHeadlineReadStatus (NewsListItem item)
   {
      if (item.sid == null || item.sid.length () == 0)
      {
         // The derived sid is written back into the item, so later calls find it set.
         item.sid = BloombergHelper.getSidFromGuid (item.guid);
      }

      updateHeadlineReadStatus (item.sid);
   }

   // update headline read status. Mark headline read.
   public void updateHeadlineReadStatus (String sid)
   {
      try
      {
         synchronized (this.readLstLock)
         {
            // if hash table is empty, create it right now
            if (this.hdlReadHt == null)
            {
               this.hdlReadHt = new Hashtable<String, String> ();
            }
            // create read list
            if (this.readList == null)
            {
               this.readList = new ArrayList<NewsStatus> ();
            }
            // get current time, save read status for this headline
            Date date = new Date ();
            // Same as the branch below but without the eviction check, as an empty table cannot be
            // full.
            if (this.hdlReadHt.size () == 0)
            {
               NewsStatus st = new NewsStatus (sid, 1, date.getTime ());
               this.hdlReadHt.put (sid, "" + date.getTime ());
               this.readList.add (0, st);
            }
            else if (!this.hdlReadHt.containsKey (sid))
            {
               int size = this.hdlReadHt.size ();
               // if the read list is full, need to delete the oldest item
               if (size >= maxRedRecords)
               {
                  NewsStatus sta = this.readList.get (size - 1);
                  this.readList.remove (size - 1);
                  this.hdlReadHt.remove (sta.sid);
               }
               // add the new item to read list
               NewsStatus st = new NewsStatus (sid, 1, date.getTime ());
               this.hdlReadHt.put (sid, "" + date.getTime ());
               this.readList.add (0, st);
            }

            DatabaseManager.getInstance ().updateNewsStatus (
               this.generateHeadlineReadRecordStringInOrder ());
         }
      }
      catch (Exception e)
      {
         Log.e ("NewsStore:updateReadStatus:", "Caught exception.");
      }
   }

   // generate headline read status record string in an order
   public String generateHeadlineReadRecordStringInOrder ()
   {
      int counter = 0;
      String recordString = "";
      try
      {
         for (NewsStatus state : this.readList)
         {

            if (counter != 0)
            {
               recordString += "|";
            }

            recordString += state.sid;
            recordString += " ";
            recordString += state.time;
            counter++;
         }
      }

      catch (Exception e)
      {
         Log.e ("NewsStore:generateReadRecordStringInOrder:", "Caught exception.");
      }

      return recordString;
   }

   // generate headline read status record string in no particular order
   public String generateReadRecordStringNoOrder ()
   {
      String recordString = "";

      if (this.hdlReadHt == null || this.hdlReadHt.size () == 0)
      {
         return recordString;
      }

      Enumeration<String> keys = this.hdlReadHt.keys ();
      int counter = 0;

      while (keys.hasMoreElements ())
      {
         if (counter != 0)
         {
            recordString += "|";
         }

         String key = keys.nextElement ().toString ();
         String val = this.hdlReadHt.get (key);

         recordString += key;
         recordString += " ";
         recordString += val;
         counter++;
      }

      return recordString;
   }

   // parse the headline read status record
   public void parseNewsStatusRecord (String recordString)
   {
      try
      {
         if (recordString == null || recordString.length () == 0)
         {
            return;
         }

         String del = "\\|";
         String[] statusTokens = recordString.split (del);
         int numItems = statusTokens.length;

         for (int i = 0; i < numItems; ++i)
         {
            String fields = statusTokens[i];
            int idx = fields.indexOf (" ");

            if (idx > 0)
            {
               String sid = fields.substring (0, idx);
               String sdt = fields.substring (idx + 1);

               if (sid != null && sid.length () != 0)
               {
                  NewsStatus item = new NewsStatus (sid, 1, Long.parseLong (sdt));
                  // no duplicates
                  if (!this.hdlReadHt.containsKey (sid))
                  {
                     this.readList.add (item);
                     this.hdlReadHt.put (sid, sdt);
                  }
               }
            }
         }

         NewsStatus.sort (this.readList);
      }
      catch (Exception e)
      {
         Log.e ("NewsStore:parseNewsStatusRecord:", "Caught exception.");
      }
   }

   // get the index of headline item in the list holder
   public int getIdxOfHeadlineInList (String guid)
   {
      // Uses compareTo == 0 as equality; a null guid throws, is caught and gives -1. The holder
      // lock is not taken here; putListOfHdlsIntoHdlListHolder calls it while holding
      // newsLstItemsLock.
      int idx = -1;

      try
      {
         if (this.newsListItems == null || this.newsListItems.size () == 0)
         {
            return idx;
         }

         for (int i = 0, size = this.newsListItems.size (); i < size; ++i)
         {
            NewsListItem item = this.newsListItems.get (i);

            if (guid.compareTo (item.guid) == 0)
            {
               idx = i;
               break;
            }
         }
      }
      catch (Exception e)
      {
         Log.e ("NewsStore:getIdx:", "Caught exception.");
      }

      return idx;
   }

   // Notify all Listeners of pending download
   protected void notifyPreDownload (String url, String extra)
   {
      // Listeners that implement NewsDataStoreListener2 receive the extra text through
      // preDownload2; others get only the url.
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            if (this.listeners.get (i) instanceof NewsDataStoreListener2)
            {
               ((NewsDataStoreListener2) this.listeners.get (i)).preDownload2 (
                  url, extra);
            }
            else
            {
               this.listeners.get (i).preDownload (url);
            }
         }
      }
   }

   // Notify all Listeners of completed download
   protected void notifyPostDownload (String url, long date)
   {
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            this.listeners.get (i).postDownload (url, date);
         }
      }
   }

   protected void notifyNewsBeingRead (String sid)
   {
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            this.listeners.get (i).onNewsBeingRead (sid);
         }
      }
   }

   // Notify all Listeners of item read
   protected void notifyPostRead (String url, long date)
   {
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            this.listeners.get (i).postRead (url);
         }
      }
   }

   // Notify all Listeners of failed download
   protected void notifyDownloadFailed (String url)
   {
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            this.listeners.get (i).onDownloadFailed (url);
         }
      }
   }

   // Notify all Listeners that download has been cancelled
   protected void notifyDownloadCancelled (String url)
   {
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            this.listeners.get (i).onDownloadCancelled (url);
         }
      }
   }

   // Notify all Listeners that categories have been loaded
   protected void notifyCategoriesReady ()
   {
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            this.listeners.get (i).onCategoriesListAvailable ();
         }
      }
   }

   // notify headline download was not successful
   public void notifyDownloadHeadlinesFailed (String url, String title)
   {
      // Same split as notifyPreDownload: NewsDataStoreListener2 listeners also receive the title.
      synchronized (this.lsnrLock)
      {
         for (int i = 0; i < this.listeners.size (); i++)
         {
            if (this.listeners.get (i) instanceof NewsDataStoreListener2)
            {
               ((NewsDataStoreListener2) this.listeners.get (i)).onDownloadHeadlinesFailed2 (
                  url, title);
            }
            else
            {
               this.listeners.get (i).onDownloadHeadlinesFailed (url);
            }
         }
      }
   }

   // callback when the category list is available; notifies listeners
   public void onCatsListAvailable (String url, ArrayList<Category> lst)
   {
      Date dt = new Date ();
      this.notifyPostDownload (url, dt.getTime ());
   }

   // callback before headlines are downloaded; notifies listeners
   public void onBeforeDownloadHdls (String url, String title)
   {
      Log.i ("NewsDataStore", "onB4DnldHdls: url=" + url + " title= " + title);
      this.notifyPreDownload (url, title);
   }

   // callback when headlines of a category have been downloaded; notifies
   // listeners and pre-loads the stories in a bg thread
   public void onHdlsOfCatBeenDownloaded (String _url, String _id, long _date,
      final ArrayList<NewsListItem> _lst)
   {
      Log.i ("NewsDataStore", "onHdslOfCatBeenDownloaded: url=" + _url
         + " id= " + _id);

      _markHdlsOfOneCatExist (_id);
      this.notifyPostDownload (_url, _date);

      Thread thrd = new Thread (new Runnable ()
      {
         @Override
         public void run ()
         {
            // pre-load news articles of the list
            NewsDataStore.this.downloadNewsStories (_lst);
         }
      });

      thrd.start ();
   }

   // headline download was not successful
   public void onHdlsOfOneCatDnldFailed (String url, String id)
   {
      notifyDownloadHeadlinesFailed (url, id);
   }

   // download news stories of the given headlines; show a status message when
   // the 1st story is not cached yet
   private void downloadNewsStories (final ArrayList<NewsListItem> listNews)
   {
      if (((Main) this.context).shouldPreloadStories ())
      {
         try
         {
            int ttl = listNews.size ();
            for (int x = 0; x < ttl; x++)
            {
               if (x == 0 && listNews.get (0) != null)
               {
                  String urlString = listNews.get (0).guid;
                  if (urlString != null)
                  {
                     String id =
                        urlString.substring (
                           urlString.lastIndexOf ("=") + 1, urlString.length ());
                     NewsItem temp =
                        DatabaseManager.getInstance ().getNews (id, true);
                     if (temp == null || temp.description == null)
                     {
                        // This runs on a worker thread, and the status update has to run on the UI
                        // thread.
                        this.context.runOnUiThread (new Runnable ()
                        {
                           @Override
                           public void run ()
                           {
                              BloombergHelper.getInstance ().setStatus (
                                 NewsDataStore.this.context.getResources ()
                                    .getText (
                                       R.string.downloading_articles).toString ()
                                    + " for "
                                    + listNews.get (0).category);
                           }
                        });
                     }
                  }
               }
               BloombergManager.getInstance ().getNews (listNews.get (x).guid,
                  true);
            }
         }
         catch (Exception e1)
         {
            Log.e ("NewsView:downloadArticles:", "Caught exception.");
         }
      }
   }

   public void onStoryBeenDownloaded (String _url, String _id, NewsItem _item)
   {
      // The database is updated before listeners are told, so a listener that reads the story back
      // finds it.
      DatabaseManager.getInstance ().updateNews (_item, _id);

      Log.i ("NewsDataStore", "onStoryBeenDownloaded, id=" + _id);
      notifyPostDownload (_url, _item.date);
   }

   public NewsItem getNewsStory (String sid, boolean fullStory)
   {
      Log.i ("NewsDataStore", "getNewsStory, sid=" + sid);
      return DatabaseManager.getInstance ().getNews (sid, fullStory);
   }

   /***
    * Callback when a headline/story has been read.
    * 
    * @param _item
    * @param _bdyId
    */
   public void onStoryBeenRead (NewsListItem _item, String _bdyId)
   {
      if (isHeadlineRead (_item))
      {
         return;
      }

      NewsStatus sts =
         new NewsStatus (_item.sid, _item.read ? 1 : 0, _item.date);

      synchronized (this.readLstLock)
      {
         // Checked again under the lock because the earlier test ran without it, and it may have
         // used a sid derived from the guid rather than _item.sid.
         if (!this.hdlReadHt.containsKey (_item.sid))
         {
            readList.add (0, sts);
            this.hdlReadHt.put (_item.sid, "" + _item.date);
         }
      }

      // Notify all Listeners that the item has been read
      this.notifyPostRead (_item.sid, _item.date);
   }

   /***
    * Register a NewsDataStoreListener
    * 
    * @param listener
    * 
    */
   public void registerNewsDataStoreListener (NewsDataStoreListener listener)
   {
      // Duplicates are detected with equals, so registering the same listener twice keeps one
      // entry.
      if (null == listener)
      {
         return;
      }

      synchronized (this.lsnrLock)
      {
         for (int i = 0, n = this.listeners.size (); i < n; i++)
         {
            if (this.listeners.get (i).equals (listener))
            {
               return;
            }
         }

         this.listeners.add (listener);
      }
   }

   /***
    * Unregister a NewsDataStoreListener
    * 
    * @param listener
    * 
    */
   public void unregisterNewsDataStoreListener (NewsDataStoreListener listener)
   {
      // Removes only the first equal entry; an unknown listener is logged and ignored.
      if (null == listener)
      {
         return;
      }

      synchronized (this.lsnrLock)
      {
         for (int i = 0, n = this.listeners.size (); i < n; i++)
         {
            if (this.listeners.get (i).equals (listener))
            {
               this.listeners.remove (i);

               return;
            }
         }

         Log.w (me, "unregNewsDataLsnr() ignored. Not found. "
            + listener.getClass ().toString ());
      }
   }

   /***
    * Register a download listener (only logs the call)
    * 
    * @param o
    */
   public void registerListener (Object o)
   {
      Log.i (me, "registerListener");
   }

   /***
    * Unregister download callback (only logs the call)
    * 
    * @param o
    */
   public void unregisterLisenter (Object o)
   {
      Log.i (me, "unRegisterListener");
   }

   // get category list
   public ArrayList<Category> getCategories ()
   {
      // Returns the live list, not a copy, unlike getSelectedCategories.
      return this.listCategories;
   }

   // save category list to database
   public void saveCategories ()
   {
      // Only the database write runs under lstCatsLock; the change flag and the broadcast follow
      // outside the lock.
      synchronized (this.lstCatsLock)
      {
         DatabaseManager.getInstance ().saveCategories (this.listCategories);
      }

      markCategorySelectionChanged (true);
      BloombergManager.getInstance ().broadcastCategoryChangedMsg ();

      Log.i (me, "Categories saved. " + this.listCategories.size ());
   }

   // set categories.
   public void setCategories (ArrayList<Category> items)
   {
      String prefix =
         "setCats(" + (items == null ? "null" : items.size ()) + ") ";

      if (items == null || items.size () == 0)
      {
         Log.e (me, prefix + "ignore. Param is null or empty list");
         return;
      }

      synchronized (this.lstCatsLock)
      {
         this.listCategories = items;

         this.populateSelectedCategoryList ();
      }

      this.saveCategories ();

      // notify the category list is ready for use
      this.notifyCategoriesReady ();
   }

   /**
    * Keeps the order of the full list and shares its Category objects; the shown callers hold
    * lstCatsLock while calling it.
    */
   private void populateSelectedCategoryList ()
   {
      if (this.listSelectedCategories == null)
      {
         this.listSelectedCategories = new ArrayList<Category> ();
      }
      else
      {
         this.listSelectedCategories.clear ();
      }

      if (this.listCategories == null || this.listCategories.size () == 0)
      {
         return;
      }

      // create list of categories that are selected
      int numCat = this.listCategories.size ();

      for (int i = 0; i < numCat; ++i)
      {
         if (this.listCategories.get (i).checked)
         {
            this.listSelectedCategories.add (this.listCategories.get (i));
         }
      }

      Log.i (me, "popSelCatLst: Now " + this.listSelectedCategories.size ()
         + " entries");
   }

   /**
    * Derives the page from the first shown category and saves it under "CURRENTPAGENUMBER"; a null
    * or empty list leaves the page unchanged.
    */
   public void resetShownCategories (List<Category> shownCategories)
   {
      if (shownCategories == null || shownCategories.size () == 0)
      {
         return;
      }

      this.currentPageNumber = calculatePageNumber (shownCategories);
      BloombergHelper.getInstance ().saveSettings ("CURRENTPAGENUMBER",
         Integer.toString (this.currentPageNumber));
   }

   /**
    * Returns the first page i with i*6 greater than the first shown category's index among checked
    * categories, which is index/6 + 1. Example: index 7 fails at i=1 (6 > 7 is false) and gives
    * page 2 at i=2. An index of -1, for a uri not found, gives page 1; so do zero checked
    * categories and an index past the last screen.
    */
   private int calculatePageNumber (List<Category> shownCategories)
   {
      int newPageNumber = 1;

      List<Category> selectedCategories = this.getSelectedCategories ();
      Category firstShownCategory = shownCategories.get (0);
      int catStartIdx =
         getCategoryId (selectedCategories, firstShownCategory.uri);
      int numScreensOfSelCats = this.getNumOfScreensForSelectedCats ();

      if (numScreensOfSelCats == 0)
      {
         return newPageNumber;
      }

      int i = 1;

      while (i <= numScreensOfSelCats)
      {
         if (i * 6 > catStartIdx)
         {
            newPageNumber = i;
            break;
         }

         ++i;
      }

      return newPageNumber;
   }

   /*
    * Asychronous, returns immediately
    */
   public void updateHdlsOfOneCat (final String catUri, final String catTitle)
   {
      final String prefix =
         "updtHdlsOf1Cat(" + catUri + ", " + catTitle + ") ";

      if (catUri == null || catUri.length () == 0)
      {
         Log.e (me, prefix + "ignored. Null params");
         return;
      }

      Log.i (me, prefix + "downloading hdls of " + catUri
         + " in another thread...");

      Thread thrd = new Thread (new Runnable ()
      {
         @Override
         public void run ()
         {
            ArrayList<NewsListItem> result =
               BloombergManager.getInstance ()
                  .updateNewsList (catUri, catTitle, false);

            Log.i (me, prefix + "Updt hdls of cat " + catUri
               + " done");

            if (result != null && result.size () > 0)
            {
               Date dt = new Date ();

               NewsDataStore.this.notifyPostDownload (catUri, dt.getTime ());
            }
            else
            {
               NewsDataStore.this.notifyDownloadHeadlinesFailed (catUri,
                  catTitle);
            }
         }
      });

      thrd.start ();
   }

   public int getCurrentPageNumber ()
   {
      // Read lazily from settings once; a missing value stores and uses page 1, and a non-numeric
      // value throws NumberFormatException.
      if (this.currentPageNumber == -1)
      {
         String currentPageNumberStr =
            BloombergHelper.getInstance ().getSettings (
               "CURRENTPAGENUMBER");

         if (currentPageNumberStr == null || currentPageNumberStr.length () == 0)
         {
            currentPageNumberStr = "1";
            BloombergHelper.getInstance ().saveSettings (
               "CURRENTPAGENUMBER", currentPageNumberStr);
         }

         this.currentPageNumber = Integer.parseInt (currentPageNumberStr);
      }

      return this.currentPageNumber;
   }

   /**
    * Page p covers checked indexes (p-1)*6 to p*6-1, cut off at the list end. Example: page 2 with
    * 8 checked categories gives indexes 6 and 7. No checked categories gives null; a page past the
    * end gives an empty list.
    */
   public List<Category> getShownCategories ()
   {
      List<Category> shownCategories = new ArrayList<Category> ();

      List<Category> selectedCategories = this.getSelectedCategories ();

      if (selectedCategories == null || selectedCategories.size () == 0)
      {
         return null;
      }

      int pageNo = this.getCurrentPageNumber ();

      if (pageNo == -1)
      {
         shownCategories = null;
      }
      else
      {
         int startIndex = (pageNo - 1) * 6;
         int endIndex = startIndex + 6;

         for (int i = startIndex; i < endIndex && i < selectedCategories.size (); i++)
         {
            shownCategories.add (selectedCategories.get (i));
         }
      }

      return shownCategories;
   }

   /**
    * Ceiling division by six: 13 checked categories give 3 screens, 12 give 2, 0 give 0.
    */
   public int getNumOfScreensForSelectedCats ()
   {
      int totalSelCats = this.getSelectedCategories ().size ();
      int rtn;

      if (totalSelCats % 6 == 0)
      {
         rtn = totalSelCats / 6;
      }
      else
      {
         rtn = totalSelCats / 6 + 1;
      }

      return rtn;
   }

   // mark headline in a category already exist in DB
   private void _markHdlsOfOneCatExist (String catName)
   {
      synchronized (this.hdlsOfCatMapLock)
      {
         if (this.hdlsOfCatExist.get (catName) == null)
         {
            hdlsOfCatExist.put (catName, catName);
            Log.i ("NewsDataStore", "mrkHdlsOfCatExist(" + catName + ")");
         }
      }
   }

   // this API is NOT thread safety
   public ReusableBitmap getImage (String url, int imageSize)
   {
      return this.imgStore.getImage (url, imageSize);
   }

   // this API is NOT thread safety
   public ReusableBitmap getImage (String url)
   {
      // Passes -1 as the size.
      return this.getImage (url, -1);
   }

   // this API is NOT thread safety
   public boolean addImageRef (ReusableBitmap rbmp)
   {
      return this.imgStore.addRef (rbmp);
   }

   // this API is NOT thread safety
   public boolean returnImage (ReusableBitmap rbmp)
   {
      return this.imgStore.returnImg (rbmp);
   }

   // this API is NOT thread safety
   public void registerImageStoreListener (ImageStoreListener l)
   {
      this.imgStore.registerListener (l);
   }

   // this API is NOT thread safety
   public void unregisterImageStoreListener (ImageStoreListener l)
   {
      this.imgStore.unregisterListener (l);
   }

   /**
    * The checks run in a set order (video strip, category list, headlines, story), so a URL that
    * matches several gets the first matching type. A uri equal to a known category counts as a
    * headline URL, and getInstance here creates the store if none exists yet.
    */
   public static int getNewsUrlType (String url)
   {
      int i = NEWS_URL_UNKNOWN;

      do
      {
         if (url == null || url.length () == 0)
         {
            break;
         }

         if (ProxyManager.isNewsVideoStripUrl (url))
         {
            i = NEWS_URL_VIDEO_STRIP;

            break;
         }

         if (ProxyManager.isNewsCategoryListUrl (url))
         {
            i = NEWS_URL_CATEGORIES;

            break;
         }

         // A category's own uri (the backend gives bare ids) names its headlines as well.
         if (ProxyManager.isNewsHeadlineUrl (url) || getInstance ().getIdxOfCatInList (url) != -1)
         {
            i = NEWS_URL_HEADLINES;

            break;
         }

         if (ProxyManager.isNewsStoryUrl (url))
         {
            i = NEWS_URL_STORY;
         }
      } while (false);

      return i;
   }

   /**
    * Posts an immediate message, but refreshIfNeeded still applies its switches and the 2-minute
    * interval, so the result may be only a reschedule. Any pending delayed message is left in the
    * queue.
    */
   public void forceReloadVideoStripData ()
   {
      this.videoStripAutoRefreshHandler
         .sendMessage (this.videoStripAutoRefreshHandler
            .obtainMessage (0));
   }

   public void markCategorySelectionChanged (boolean b)
   {
      Log.w (me, "catSelChngd flag set to " + b);
      this.newsCategorySelectionChanged = b;
   }

   public boolean isCategorySelectionChanged ()
   {
      Log.w (me, "catSelChngd flag is " + this.newsCategorySelectionChanged);

      return this.newsCategorySelectionChanged;
   }

   /**
    * Every message, whatever its what, runs refreshCategories on the handler's thread.
    */
   class CategoriesAutoRefreshHandler extends Handler
   {
      @Override
        public void handleMessage (Message msg)
      {
         refreshCategories ();
      }

      /**
       * Removing pending what=0 messages before posting keeps at most one category refresh queued.
       */
      public void sleep (long delayMillis)
      {
         removeMessages (0);
         sendMessageDelayed (
            obtainMessage (0), delayMillis);
      }
   }

   /**
    * scheduleNext, like sleep above, keeps at most one what=0 message pending, so repeated
    * scheduling does not pile up refreshes.
    */
   class VideoStripAutoRefreshHandler extends Handler
   {
      @Override
        public void handleMessage (Message msg)
      {
         this.refreshIfNeeded ();
      }

      public void scheduleNext (long delayMillis)
      {
         removeMessages (0);
         sendMessageDelayed (
            obtainMessage (0), delayMillis);
      }

      private void refreshIfNeeded ()
      {
         // Each break in this do-while(false) block means the refresh is skipped and falls through
         // to a retry in 2 minutes; the path that acts returns early instead.
         do
         {
            // skip if video strip is unselected
            if (!BloombergHelper.getInstance ().isVideoStripChecked ())
            {
               break;
            }

            // skip if video strip is not expanded
            if (!BloombergHelper.getInstance ().isVideoStripExpanded ())
            {
               break;
            }

            // skip if in screen saver mode or auto refresh is not wanted
            if (Main.isScreenOff ()
               || BloombergHelper.shouldAutoRefresh ("NewsDataStore",
                  ((Main) context).getNewsContainerPanel ().getNewsHdlsVw7 ()) == 0)
            {
               break;
            }

            // force reloading 2 minute+
            long currentTime = Calendar.getInstance ().getTimeInMillis ();
            String lastVideoStrRefreshTimeStr =
               BloombergHelper.getInstance ().getSettings ("lstVdRfrTm");
            long lastVideoStripRefreshTime = 0;

            try
            {
               // An unparsable or missing time leaves 0, which makes the check below refresh at
               // once.
               lastVideoStripRefreshTime =
                  Long.parseLong (lastVideoStrRefreshTimeStr);
            }
            catch (Exception e)
            {
               e.printStackTrace ();
            }

            // Example: a last refresh 50 s ago gives a reschedule in 70000 ms; more than 120000 ms
            // ago refreshes now.
            if (currentTime > lastVideoStripRefreshTime + videoStripUpdateInterval)
            {
               Log.i (me, "Auto video strip refresh handler kicks in...");

               refreshVideoStrip ();
            }
            else
            {
               videoStripAutoRefreshHandler
                  .scheduleNext (videoStripUpdateInterval
                     - (currentTime - lastVideoStripRefreshTime));
            }

            // Skips the fallback reschedule; refreshVideoStrip's thread schedules the next run
            // itself.
            return;
         } while (false);

         // refresh skipped, try later
         videoStripAutoRefreshHandler.scheduleNext (videoStripUpdateInterval);
      }
   }
}
