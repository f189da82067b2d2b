/*
 * Keeps the app's single SQLite database behind one shared instance. It creates and upgrades the
 * schema, and it stores cached news lists, articles, images, market, chart and stock data
 * alongside user data such as categories and MyStocks. initialize(context) must run first, because
 * it builds the open helper and opens the database. Many public methods open the database lazily,
 * while the market, details, charts and stocks-cache methods use the handle directly and expect it
 * to be open already. Each successful open starts a low-priority thread that, about once a day,
 * deletes rows older than ten days table by table, napping between tables and stopping whenever
 * shutdownThrd is set. When the file grows past 100MB, or a backup flag is still set, bigBang
 * saves MyStocks and categories to files, deletes the database file, reopens it empty and restores
 * those two lists.
 */
package com.torlelor.android.tablet.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.ChartDataPoint;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.entities.DetailsResult;
import com.torlelor.android.tablet.entities.MarketsResult;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.entities.MyStocksResult;
import com.torlelor.android.tablet.entities.NewsItem;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.entities.ReusableBitmap;
import com.torlelor.android.tablet.entities.SearchItem;
import com.torlelor.android.tablet.entities.VideoTVFeatureStrip;
import com.torlelor.android.tablet.entity.ConfigSettings;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DatabaseManager {
	/**
	 * Row-size choice for insertTestingData: CASE_TYPE_NORMAL_ROW repeats the first stored article
	 * body twice, and any other value grows the body to at least 200K characters.
	 */
	public static final int CASE_TYPE_NORMAL_ROW = 0;
	public static final int CASE_TYPE_HUGE_ROW = 1;

	/**
	 * Tells removeExpiredData how to read the id column of an expired row, with getInt for integer
	 * keys or getString for text keys such as URLs and privateIds.
	 */
	private static final int COL_TYPE_INTEGER = 0;
	private static final int COL_TYPE_STRING = 1;

	/**
	 * Row status codes carried by Category and MyStockItem. updateCategory acts on INSERT and
	 * UPDATE, and updateMyStock also acts on DELETE. STATUS_LIFE and any other value leave the
	 * database untouched.
	 */
	public static final int STATUS_LIFE = -1;
	public static final int STATUS_INSERT = 0;
	public static final int STATUS_UPDATE = 1;
	public static final int STATUS_DELETE = 2;

	private static final String me = "DbMgr";

	/**
	 * Settings key holding "true" or "false". It is set to true once backup files are written and
	 * back to false after they are restored. doBigBangIfNeeded reads it, so a BigBang cut short
	 * before its restore step is redone from the files on the next start.
	 */
	private static final String backupExistsKey = "dbTblBakExists";

	/**
	 * Both version strings are written with their serialized blob, and reads match them by exact
	 * equality. Changing either string makes previously stored rows invisible to the getters.
	 */
	private static final String VIDEO_STRIP_VERSION = "1.0";
	private static final String CONFIG_SETTINGS_VERSION = "1.0";

	private static final String DATABASE_NAME = "BloombergDB";
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes onUpgrade run once with the stored older
	 * number, and the two thresholds below choose which upgrade branch applies.
	 */
	private static final int DATABASE_VERSION = 65;
	private static final int DB_VER_WITH_IMAGES = 64;
	private static final int DB_VER_WITH_IMAGES_DATE = 65;

	private static final String COL_ID = "_id";
	private static final String COL_PRI_ID = "privateId";
	private static final String COL_URL = "url";
	private static final String COL_STD_DATE = "date";
	private static final String COL_PUB_DATE = "pubdate";

	/**
	 * Created eagerly when the class loads, but it has no helper or handle until initialize() is
	 * called.
	 */
	private static DatabaseManager instance = new DatabaseManager();

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	/**
	 * Guards isOpen, db and bigBangInProgress during open, close and the BigBang stage changes.
	 * bigBangInProgress makes ordinary open() calls return without opening while the file is being
	 * replaced.
	 */
	private Object dbOpenLock = new Object();
	private boolean bigBangInProgress = false;
	private boolean isOpen = false;

	private static final String NEWS_LIST_TABLE = "NewsList";
	/**
	 * One row per headline. Rows sharing a privateId form one list, and the date column holds the
	 * insertion time used by expiry. getNewsList reads columns by position 0 to 13, so the column
	 * order here must not change.
	 */
	private static final String NEWS_LIST_CREATE = "CREATE TABLE IF NOT EXISTS NewsList (" + "_id integer primary key autoincrement, " + COL_PRI_ID + " VARCHAR not null, " + "category VARCHAR null, " + "title VARCHAR null, " + "description VARCHAR null, " + "link VARCHAR not null, " + "guid VARCHAR not null, " + "pubDate BIGINT not null, " + "sid VARCHAR not null, " + COL_STD_DATE + " BIGINT not null, " + "imgurl VARCHAR null, " + "imgwidth BIGINT null, " + "imgheight BIGINT null, " + "videoenabled int" + ");";

	private static final String NEWS_READ_TABLE = "NewsRead";
	/**
	 * Holds a single status string. updateNewsStatus always updates the row with _id 1 once the
	 * table is non-empty.
	 */
	private static final String NEWS_READ_CREATE = "CREATE TABLE IF NOT EXISTS NewsRead (" + COL_ID + " integer primary key autoincrement, " + "status VARCHAR not null" + ");";

	private static final String NEWS_TABLE = "News";
	/**
	 * Article bodies keyed by privateId. getNews reads title, description and date at positions 1,
	 * 2 and 4.
	 */
	private static final String NEWS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS News (" + COL_ID + " integer primary key autoincrement, " + "title VARCHAR not null, " + "description VARCHAR null, " + COL_PRI_ID + " VARCHAR null, " + COL_STD_DATE + " BIGINT not null" + ");";

	private static final String CATEGORIES_TABLE = "Categories";
	private static final String CATEGORIES_DISP_NAME = "Categories";
	private static final String CATEGORIES_BACKUP_FILE = "categories.bak";
	/**
	 * The three flags are stored as 0/1 integers. getCategories reads all six columns by position.
	 */
	private static final String CATEGORIES_CREATE = "CREATE TABLE IF NOT EXISTS " + CATEGORIES_TABLE + " (" + COL_ID + " integer primary key autoincrement, " + "title VARCHAR not null, " + "uri VARCHAR not null, " + "checked int not null, " + "expanded int not null, " + "shown int not null " + ");";

	private static final String NEWS_IMG_TABLE = "NewsImg";
	/**
	 * Expiry for this table uses the pubdate column rather than date, and rows are keyed by their
	 * text privateId.
	 */
	private static final String NEWS_IMG_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS NewsImg (" + COL_PRI_ID + " VARCHAR primary key, " + COL_URL + " VARCHAR null, " + "description VARCHAR null, " + "width integer null, " + "height integer null, " + COL_PUB_DATE + " BIGINT null, " + "misc VARCHART null" + ");";

	private static final String NEWS_IMGS_TABLE = "NewsImgs";
	/**
	 * The assets column (position 2) holds a Java-serialized list of article artifacts. The date
	 * column is what expiry reads; databases upgraded from version 64 get it with a default of 0.
	 */
	private static final String NEWS_IMGS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS NewsImgs (" + COL_PRI_ID + " VARCHAR primary key, " + "version VARCHAR, " + "assets BLOB not null, " + COL_STD_DATE + " BIGINT not null" + ");";

	private static final String IMAGES_TABLE = "Images";
	/**
	 * PNG bytes keyed by URL. The date column acts as a last-access timestamp: saveImage and
	 * updateCachedImageTimeStamp set it, expiry reads it, and getImage takes the blob from
	 * position 4.
	 */
	private static final String IMAGES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS Images (" + COL_URL + " VARCHAR primary key, " + COL_STD_DATE + " BIGINT not null, " + "width INT not null, " + "height INT not null, " + "img BLOB not null" + ");";

	private static final String NEWS_VIDEO_STRIP_TABLE = "NewsVideoStrip";
	/**
	 * Single-row tables: each update deletes every row and inserts one blob together with its
	 * version string.
	 */
	private static final String NEWS_VIDEO_STRIP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS NewsVideoStrip (" + "version VARCHAR, " + "videostrip BLOB not null" + ");";

	private static final String CONFIG_SETTINGS_TABLE = "ConfigSettings";
	private static final String CONFIG_SETTINGS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS ConfigSettings (" + "version VARCHAR, " + "configsettings BLOB not null" + ");";

	private static final String MARKETS_TABLE = "MARKETS";
	/**
	 * The MARKETS, DETAILS and MyStockDetails tables share one layout: raw response text at
	 * position 1, a privateId key at 2 and a date at 3. Each update deletes by privateId first, so
	 * at most one row per key normally remains.
	 */
	private static final String MARKETS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS MARKETS (" + COL_ID + " integer primary key autoincrement, " + "data VARCHAR not null, " + COL_PRI_ID + " VARCHAR null, " + COL_STD_DATE + " BIGINT not null" + ");";

	private static final String DETAILS_TABLE = "DETAILS";
	private static final String DETAILS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS DETAILS (" + COL_ID + " integer primary key autoincrement, " + "data VARCHAR not null, " + COL_PRI_ID + " VARCHAR null, " + COL_STD_DATE + " BIGINT not null" + ");";

	private static final String MY_STOCKS_TABLE = "MyStocks";
	private static final String MY_STOCKS_DISP_NAME = "MyStocks";
	private static final String MY_STOCKS_BACKUP_FILE = "myStocks.bak";
	/**
	 * Ticker values are stored with a four-digit "NNNN|" prefix, so sorting by Ticker returns the
	 * user's order. Example: "0002|" + ticker sorts after "0001|" + ticker.
	 */
	private static final String MY_STOCKS_CREATE = "CREATE TABLE IF NOT EXISTS MyStocks (_id integer primary key autoincrement, Ticker VARCHAR not null, Name VARCHAR not null, Position FLOAT not null, Price FLOAT not null );";

	/**
	 * Prefix number of the last prefixed row read by getMyStocks. Rows arrive in ascending Ticker
	 * order and zero-padding makes text order match numeric order, so this ends up as the largest
	 * prefix. It resets to 0 only when the query fails.
	 */
	private int lastMyStockPrefix = 0;

	private static final String MY_STOCKS_DETAILS_TABLE = "MyStockDetails";
	private static final String MY_STOCKS_DETAILS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS MyStockDetails (" + COL_ID + " integer primary key autoincrement, " + "data VARCHAR not null, " + COL_PRI_ID + " VARCHAR null, " + COL_STD_DATE + " BIGINT not null" + ");";

	private static final String STOCKS_CACHE_TABLE = "StocksCache";
	/**
	 * Recent search picks. addStocksCacheItem deletes any earlier row with the same Ticker before
	 * inserting, so each ticker appears once.
	 */
	private static final String STOCKS_CACHE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS StocksCache (" + COL_ID + " integer primary key autoincrement, " + "Name VARCHAR not null, " + "Ticker VARCHAR null, " + COL_STD_DATE + " BIGINT not null" + ");";

	private static final String CHARTS_TABLE = "CHARTS";
	/**
	 * Keyed by privateId together with privateType. exchOpen and exchClose hold second offsets,
	 * and utime holds the last-trade time; getChartData reads them at positions 5, 6 and 7.
	 */
	private static final String CHARTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS CHARTS (" + COL_ID + " integer primary key autoincrement, " + "data VARCHAR not null, " + "privateId VARCHAR null, " + "privateType INT null, " + COL_STD_DATE + " BIGINT not null, " + "exchOpen INT null, " + "exchClose INT null," + "utime BIGINT not null" + ");";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the minimum gap between two completed cleanup passes.
	 */
	private static final long INTERVAL_DB_CLEAN_UP = 86400000L; /* each day */

	/**
	 * Pause between tables during a cleanup pass. With ten tables there are nine naps, so a pass
	 * lasts at least 90 seconds.
	 */
	private static final long TIME_NAP = 10000L; /* 10 second */

	private static final String LAST_DB_CLEAN_UP_TIME_KEY = "LstDbClnUpTm";
	/**
	 * Cleanup thread state. tmLastCleanUp is epoch milliseconds, and shutdownThrd is polled by
	 * every cleanup loop so close() can stop it between steps.
	 */
	private Thread cleanUpThrd = null;
	long tmLastCleanUp = 0;
	private boolean shutdownThrd = false;

	/**
	 * 10 * 86,400,000 = 864,000,000 ms. A row is deleted once now minus its timestamp is strictly
	 * greater than this.
	 */
	private static final long TYPICAL_DATA_TTL = 864000000L; /* 10 days in ms */
	private static final long TTL_IMAGES_DATA = TYPICAL_DATA_TTL;
	private static final long TTL_NEWS_LIST = TYPICAL_DATA_TTL;
	private static final long TTL_NEWS = TYPICAL_DATA_TTL;
	private static final long TTL_MARKET_DATA = TYPICAL_DATA_TTL;
	private static final long TTL_CHART_DATA = TYPICAL_DATA_TTL;
	private static final long TTL_STOCKS_DETAIL = TYPICAL_DATA_TTL;
	private static final long TTL_NEWS_IMGS = TYPICAL_DATA_TTL;
	private static final long TTL_STOCKS_CACHE = TYPICAL_DATA_TTL;
	private static final long TTL_NEWS_IMG = TYPICAL_DATA_TTL;
	private static final long TTL_MY_STOCKS_DETAIL = TYPICAL_DATA_TTL;

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes. isDBFileTooBig compares the file length against it.
	 */
	private static final long MAX_DB_FILE_SIZE = 100 * 1024 * 1024; /*
																	 * 100MB
																	 * threshold
																	 */
	private ArrayList<MyStockItem> myStocksBackup = null;
	/**
	 * In-memory copies of the user data, held between backing up (or loading the backup files) and
	 * restoring them in bigBang. backupPath is built once on first use.
	 */
	private ArrayList<Category> categoriesBackup = null;
	private static final String backupSubFolder = "backup";
	private String backupPath = null;

	private static final int IMAGES_TABLE_MAX_ROWS = 2000;
	private static final int NEWS_LIST_TABLE_MAX_ROWS = 2000;
	private static final int MARKETS_TABLE_MAX_ROWS = 20;
	private static final int STOCKS_DETAIL_TABLE_MAX_ROWS = 50;
	private static final int NEWS_IMGS_TABLE_MAX_ROWS = 3000;
	private static final int STOCKS_CACHE_TABLE_MAX_ROWS = 50;
	private static final int NEWS_IMG_TABLE_MAX_ROWS = 2000;
	private static final int CHART_TABLE_MAX_ROWS = 50;
	private static final int MY_STOCKS_DETAIL_TABLE_MAX_ROWS = 50;
	private static final int NEWS_TABLE_MAX_ROWS = 2000;

	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Initialize DBHelper. Should be called when app is about to launch
	 */
	public void initialize(Context context) {
		// Must run before any other call, because every other method depends on DBHelper.
		// addDefaultValuesIntoDbTables then opens the database, which also starts the cleanup
		// thread.
		DBHelper = new DatabaseHelper(context);
		dbOpenLock = new Object();
		addDefaultValuesIntoDbTables();
	}

	/**
	 * Add default value to Categories table
	 */
	public void addDefaultValuesIntoDbTables() {
		// Seeds the two default categories only when the Categories table is empty, so a user's
		// own list is never overwritten. Any exception, including a failed open, is logged and
		// swallowed.
		try {
			if (!isOpen) {
				open();
			}

			if (isTableEmpty(CATEGORIES_TABLE)) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", "Worldwide");
				initialValues.put("uri", "topworldwide.xml");
				initialValues.put("checked", 1);
				initialValues.put("expanded", 1);
				initialValues.put("shown", 1);
				db.insert(CATEGORIES_TABLE, null, initialValues);

				ContentValues initialValues1 = new ContentValues();
				initialValues1.put("title", "Exclusive");
				initialValues1.put("uri", "exclusive.xml");
				initialValues1.put("checked", 1);
				initialValues1.put("expanded", 1);
				initialValues1.put("shown", 1);
				db.insert(CATEGORIES_TABLE, null, initialValues1);
			}

			isTableEmpty(MY_STOCKS_TABLE);

		} catch (Exception ex) {
			Log.e(me, "addDefVal2Tbl excp: " + BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * Check if a table empty
	 * 
	 * @param tblName
	 *            database table name
	 * @return true if given table is empty or an error has occurred.
	 */
	public boolean isTableEmpty(String tblName) {
		// Fetches every row just to test the count. The cursor is closed after the try, so it is
		// released on both the success path and the error path.
		boolean empty = true;
		Cursor res = null;

		try {
			res = db.query(tblName, null, null, null, null, null, null);
			if ((res != null) && (res.getCount() != 0)) {
				empty = false;
			}
		} catch (Exception ex) {
			Log.e(me, "isTblEmpt(" + tblName + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		}

		if (res != null) {
			res.close();
		}
		return empty;
	}

	/* check if a table exists */
	public boolean isTabelExist(String tblName) {
		// A missing table makes the query throw, which leaves has false. Any non-null cursor
		// counts as existing, even one with no rows.
		boolean has = false;
		Cursor res = null;

		try {
			res = db.query(tblName, null, null, null, null, null, null);
			if (res != null) {
				has = true;
			}
		} catch (Exception ex) {
			Log.e(me, "isTblExst(" + tblName + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		}

		if (res != null) {
			res.close();
		}

		return has;
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Release DBHelper. Should be called when app is shut down.
	 */
	public void close() {

		// The cleanup thread is stopped before the lock is taken, so it is told to quit before the
		// handle goes away. After a close, isOpen is false, and the next lazy open() reopens the
		// database and restarts the thread.
		stopCleanUpThread();

		synchronized (dbOpenLock) {
			if (isOpen()) {
				try {
					db.close();
					DBHelper.close();
					db = null;
					isOpen = false;
					Log.w(me, "DB closed.");
				} catch (Exception ex) {
					Log.e(me, "close excp: " + BloombergHelper.fmtExcp(ex));
				}
			} else {
				Log.w(me, "close() ignored. DB is not opened yet");
			}
		}
	}

	public void open() throws SQLiteException {
		open(false);
	}

	/**
	 * bigBang passes true here to reopen the new file while bigBangInProgress still turns away
	 * every other caller. The database is opened writable first, with read-only as the fallback.
	 * If both fail, db is null and isOpen stays false.
	 */
	private void open(boolean ignoreBigBangFlag) throws SQLiteException {
		synchronized (dbOpenLock) {
			if (isOpen) {
				Log.w(me, "open() ignored. DB is already opened.");
				return;
			}
			if (!ignoreBigBangFlag && bigBangInProgress) {
				Log.w(me, "open() ignored. DB is in process of BigBang.");
				return;
			}

			try { // Open DB in read-write mode first
				db = DBHelper.getWritableDatabase();
				Log.w(me, "DB opened in writable mode");
				isOpen = true;
			} catch (SQLiteException e) {
				try { // Open DB in read-only mode
					db = DBHelper.getReadableDatabase();
					Log.w(me, "DB opened in read only mode");
					isOpen = true;
				} catch (SQLiteException e1) {
					Log.e(me, "Open DB excp: " + BloombergHelper.fmtExcp(e1));
					db = null;
					isOpen = false;
				}
			}
		}

		// Started outside dbOpenLock. startCleanUpThread is synchronized and does nothing when a
		// thread already exists, so repeated opens never create a second thread.
		if (isOpen) {
			startCleanUpThread();
		}
	}

	public void init() {
		// Runs the helper's onCreate on the current handle. That drops and recreates every table
		// except NewsRead and seeds MyStocks again unless a BigBang is running, so the database
		// must be open.
		DBHelper.onCreate(db);
	}

	/**
	 * Update news status.
	 */
	public void updateNewsStatus(String readRecordString) {
		// The table keeps a single row: it is inserted when the table is empty, and afterwards the
		// row with _id 1 is overwritten. A null or empty string returns right after the open step,
		// without writing anything.
		if (!isOpen) {
			open();
		}

		if ((readRecordString == null) || (readRecordString.length() == 0)) {
			return;
		}

		int id = 1;
		String COL_STR_ID = "_id=";

		ContentValues value = new ContentValues();
		value.put("status", readRecordString);

		Cursor res = null;
		try {
			res = db.query(NEWS_READ_TABLE, null, null, null, null, null, null);
			if (res.getCount() == 0) {
				db.insert(NEWS_READ_TABLE, null, value);
			} else {
				db.update(NEWS_READ_TABLE, value, COL_STR_ID + id, null);
			}
		} catch (Exception ex) {
			Log.e(me, "updtNewsStatus excp: " + BloombergHelper.fmtExcp(ex));
		}

		if (res != null) {
			res.close();
		}
	}

	/**
	 * Get news status records.
	 */
	public String getNewsStatusRecords() {
		// Returns "" when the table is empty and null when the query throws. Column 1 holds the
		// status text.
		String statusString = "";

		if (!isOpen) {
			open();
		}

		Cursor res;
		try {
			res = db.query(NEWS_READ_TABLE, null, null, null, null, null, null);
		} catch (Exception ex) {
			Log.e(me, "getNewsStatusRec excp: " + BloombergHelper.fmtExcp(ex));
			return null;
		}

		if (res.moveToFirst()) {
			statusString = res.getString(1);
		}

		if (res != null) {
			res.close();
		}

		return statusString;
	}

	/**
	 * Save category.
	 */
	public void updateCategory(Category item) {
		// On insert, expanded is forced to equal checked. On update, all three flags are written
		// to the row matched by item.ID. Other status values change nothing.
		if (!isOpen) {
			open();
		}

		if (item.STATUS_ID == STATUS_INSERT) {
			Log.i("Inserting category", item.title);
			ContentValues initialValues = new ContentValues();
			initialValues.put("title", item.title);
			initialValues.put("uri", item.uri);
			if (item.checked) {
				initialValues.put("checked", 1);
				initialValues.put("expanded", 1);
			} else {
				initialValues.put("checked", 0);
				initialValues.put("expanded", 0);
			}
			if (item.shown) {
				initialValues.put("shown", 1);
			} else {
				initialValues.put("shown", 0);
			}
			try {
				db.insert(CATEGORIES_TABLE, null, initialValues);
			} catch (Exception ex) {
				Log.e(me, "updtCat ins excp: " + BloombergHelper.fmtExcp(ex));
			}
		} else if (item.STATUS_ID == STATUS_UPDATE) {
			Log.i("Updating category", item.title);
			ContentValues initialValues = new ContentValues();
			initialValues.put("title", item.title);
			initialValues.put("uri", item.uri);
			if (item.checked) {
				initialValues.put("checked", 1);
			} else {
				initialValues.put("checked", 0);
			}
			if (item.expanded) {
				initialValues.put("expanded", 1);
			} else {
				initialValues.put("expanded", 0);
			}
			if (item.shown) {
				initialValues.put("shown", 1);
			} else {
				initialValues.put("shown", 0);
			}

			try {
				db.update(CATEGORIES_TABLE, initialValues, COL_ID + "=" + item.ID,
						null);
			} catch (Exception ex) {
				Log.e(me, "updatCat upd excp: " + BloombergHelper.fmtExcp(ex));
			}
		}
	}

	/**
	 * Save categories.
	 */
	public void updateCategories(ArrayList<Category> items) {
		// Each item is handled by its own status, with no transaction, so a failure part way
		// through keeps the writes already made.
		if (!isOpen) {
			open();
		}

		for (int i = 0; i < items.size(); i++) {
			Category item = items.get(i);
			updateCategory(item);
		}
	}

	/**
	 * Replaces the whole table: first clear it, then bulk-insert in one transaction. If clearing
	 * fails, nothing is inserted. With a null list the table is still cleared, and
	 * insertCategories logs the resulting exception.
	 */
	public void saveCategories(ArrayList<Category> items) {

		String msgPrefix = "saveCats("
				+ (items == null ? "null" : items.size()) + ") ";

		if (!isOpen) {
			open();
		}

		if (!clearCategoryTable()) {
			Log.e(me, msgPrefix
					+ "abort. Failed to clear Category table!");
			return;
		}

		insertCategories(items);

		Log.i(me, msgPrefix + "Done!");
	}

	private boolean clearCategoryTable() {
		String msgPrefix = "clrCatTbl: ";
		boolean rtn = false;

		try {
			// A where clause of "1" matches every row and makes delete report how many rows it
			// removed.
			int items = db.delete(CATEGORIES_TABLE, "1", null);
			Log.i(me, msgPrefix + items + " rows deleted");
			rtn = true;
		} catch (Exception ex) {
			Log.e(me, msgPrefix + "excp: " + BloombergHelper.fmtExcp(ex));
		}

		return rtn;
	}

	/**
	 * Get categories.
	 */
	public ArrayList<Category> getCategories() {
		// Ordered by _id, so categories come back in insertion order. Each item is marked
		// STATUS_UPDATE, so passing it back to updateCategory rewrites the same row. A failed
		// query returns an empty list.
		ArrayList<Category> items = new ArrayList<Category>();

		if (!isOpen) {
			open();
		}

		Cursor res;
		try {
			res = db
					.query(CATEGORIES_TABLE, null, null, null, null, null, "_id");
		} catch (Exception ex) {
			Log.e(me, "getCat excp: " + BloombergHelper.fmtExcp(ex));
			return items;
		}

		if (res.moveToFirst()) {
			do {
				Category item = new Category();
				item.STATUS_ID = STATUS_UPDATE;
				item.ID = res.getInt(0);
				item.title = res.getString(1);
				item.uri = res.getString(2);
				if (res.getInt(3) == 1) {
					item.checked = true;
				} else {
					item.checked = false;
				}
				if (res.getInt(4) == 1) {
					item.expanded = true;
				} else {
					item.expanded = false;
				}
				if (res.getInt(5) == 1) {
					item.shown = true;
				} else {
					item.shown = false;
				}
				items.add(item);
			} while (res.moveToNext());
		}

		if (res != null) {
			res.close();
		}

		return items;
	}

	/**
	 * Save MyStocks items into MyStocks table.
	 */
	public void updateMyStocks(ArrayList<MyStockItem> list)
	{
		// The counter is pre-incremented, so the first item gets prefix 1: for three items the
		// prefixes are "0001|", "0002|" and "0003|". Only INSERT and UPDATE rows receive a new
		// prefix.
		int counter = 0;
		for (MyStockItem item : list)
		{
			updateMyStock(item, ++counter);
		}
	}

	/**
	 * Returns the new row id after an insert (insert itself gives -1 on failure). Otherwise,
	 * including when the insert throws, it returns item.id. The database is not opened here.
	 */
	public long updateMyStock(MyStockItem item, int counter) {

		String msgPrefix = "updtMyStk: ";

		if (item.statusId() == STATUS_INSERT) {
			Log.i(me,
					msgPrefix + "INSERT " + item.ticker());

			ContentValues initialValues = new ContentValues();
			// String.format pads to four digits; for example, counter 7 becomes "0007|", which is
			// put in front of the ticker.
			String prefix = String.format("%04d|", counter++);
			initialValues.put("Ticker", prefix + item.ticker());
			initialValues.put("Name", item.name());
			initialValues.put("Position", item.position());
			initialValues.put("Price", item.price());
			try {
				return db.insert(MY_STOCKS_TABLE, null, initialValues);
			} catch (Exception ex) {
				Log.e(me, msgPrefix + "INSERT "
						+ item.ticker() + " excp. "
						+ BloombergHelper.fmtExcp(ex));
			}
		} else if (item.statusId() == STATUS_UPDATE) {
			Log.i(me,
					msgPrefix + "UPDATE " + item.ticker());

			ContentValues initialValues = new ContentValues();
			String prefix = String.format("%04d|", counter++);
			initialValues.put("Ticker", prefix + item.ticker());
			initialValues.put("Name", item.name());
			initialValues.put("Position", item.position());
			initialValues.put("Price", item.price());

			try {
				db.update(MY_STOCKS_TABLE, initialValues, COL_ID + "=" + item.id,
						null);
			} catch (Exception ex) {
				Log.e(me, msgPrefix + "UPDATE "
						+ item.ticker() + " excp. "
						+ BloombergHelper.fmtExcp(ex));
			}
		} else if (item.statusId() == STATUS_DELETE) {
			Log.i(me,
					msgPrefix + "DELETE " + item.ticker());
			try {
				db.delete(MY_STOCKS_TABLE, COL_ID + "=" + item.id, null);
			} catch (Exception ex) {
				Log.e(me, msgPrefix + "DELETE "
						+ item.ticker() + " excp. "
						+ BloombergHelper.fmtExcp(ex));
			}
		}

		return item.id;
	}

	/**
	 * Get MyStocks from myStocks table.
	 */
	public ArrayList<MyStockItem> getMyStocks() {
		// Ordering by Ticker gives the user's order because of the zero-padded prefix. The method
		// does not open the database itself.
		String msgPrefix = "getMyStk: ";
		ArrayList<MyStockItem> items = new ArrayList<MyStockItem>();

		Cursor res = null;

		try {
			res = db.query(MY_STOCKS_TABLE, null, null, null, null, null, "Ticker");
		} catch (Exception ex) {
			Log.e(me, msgPrefix + "query excp. "
					+ BloombergHelper.fmtExcp(ex));
			if (res != null) {
				res.close();
			}
			lastMyStockPrefix = 0;
			return items;
		}

		if (res.moveToFirst()) {
			do {
				MyStockItem item = new MyStockItem();
				item.statusId(STATUS_UPDATE);
				item.id = res.getInt(0);

				String rawTkr = res.getString(1);

				// Stored tickers carry a "NNNN|" ordering prefix
				if (rawTkr != null && rawTkr.length() > 5 && rawTkr.charAt(4) == '|' &&
						Character.isDigit(rawTkr.charAt(0)) && Character.isDigit(rawTkr.charAt(3))) {
					try {
						// A parse failure leaves the previous value in place; the prefix is still
						// cut off.
						lastMyStockPrefix = Integer.parseInt(rawTkr.substring(0, 4));
					}
					catch (Exception e) {}
					rawTkr = rawTkr.substring(5);
				}
				item.ticker(rawTkr);

				item.name(res.getString(2));
				item.position(res.getDouble(3));
				item.price(res.getDouble(4));
				items.add(item);
			} while (res.moveToNext());
		}

		if (res != null) {
			res.close();
		}

		Log.i(me, msgPrefix + "Load " + items.size() + " items from DB. lstPrfx=" + lastMyStockPrefix);
		return items;
	}

	/**
	 * Returns the value recorded by the most recent getMyStocks call, such as 12 if the last row
	 * read was "0012|…".
	 */
	public int getLastLoadedMyStocksPrefix()
	{
		return lastMyStockPrefix;
	}

	/**
	 * Ignores the items' status codes and rewrites the table in list order, with prefixes starting
	 * at 0000. If the delete fails, the table is left as it was. The insert runs in its own
	 * transaction, so if it fails the table is left empty.
	 */
	public void fullUpdateMyStocks(ArrayList<MyStockItem> list) {
		String msgPrefix = "fullUpdtMyStks: ";

		if (list == null) {
			Log.w(me, msgPrefix + "abort. list is null");
			return;
		}

		if (!isOpen) {
			open();
		}

		/* delete all existing */
		try {
			long start = BloombergHelper.now();
			int cnt = db.delete(MY_STOCKS_TABLE, "1", null);
			long end = BloombergHelper.now();
			Log.i(me, msgPrefix + "1st del existing rows " + cnt
					+ ". It took " + (end - start) + "ms");
		} catch (Exception ex) {
			Log.e(me, msgPrefix + "del excp. "
					+ BloombergHelper.fmtExcp(ex));
			return;
		}

		/* insert with real record */
		insertMyStocksItems(list);
	}

	/**
	 * Save one news list.
	 */
	public void updateNewsList(ArrayList<NewsListItem> list) {
		// Every item is assumed to share the first item's privateId, and all stored rows for that
		// id are replaced. Each insert is separate, so a failed row is skipped while the others
		// stay.
		if ((list == null) || (list.size() == 0)) {
			return;
		}

		if (!isOpen) {
			open();
		}

		deleteNewsListOfCategory(list.get(0).privateId);

		for (NewsListItem item : list) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(COL_PRI_ID, item.privateId);
			initialValues.put("category", item.category);
			initialValues.put("title", item.title);
			initialValues.put("description", item.description);
			initialValues.put("link", item.link);
			initialValues.put("guid", item.guid);
			initialValues.put("pubDate", item.pubDate);
			initialValues.put("sid", item.sid);
			// Insertion time, not pubDate. Expiry reads this value, and updateNewsListDate
			// refreshes it.
			initialValues.put(COL_STD_DATE, new Date().getTime());
			initialValues.put("imgurl", item.imageUrl);
			initialValues.put("imgwidth", item.imgWidth);
			initialValues.put("imgheight", item.imgHeight);
			initialValues.put("videoenabled", item.videoEnabled ? 1 : 0);

			try {
				db.insert(NEWS_LIST_TABLE, null, initialValues);
			} catch (Exception ex) {
				Log.e(me, "updtNewsLst excp: " + BloombergHelper.fmtExcp(ex));
			}
		}
	}

	/**
	 * Resets the expiry clock of a whole list without rewriting its rows. Example: a list stored
	 * nine days ago and touched now survives another ten days.
	 */
	public void updateNewsListDate(String privateId) {

		String msgPrefix = "updtNewsLstDate(" + privateId + ") ";

		if (privateId == null || privateId.length() == 0) {
			Log.e(me, msgPrefix + "abort. Null param");
			return;
		}
		if (!isOpen) {
			open();
		}

		ContentValues value = new ContentValues();
		value.put(COL_STD_DATE, new Date().getTime());

		try {
			int cntRows = db.update(NEWS_LIST_TABLE, value, COL_PRI_ID + "=?", new String[] { privateId });
			Log.i(me, msgPrefix + cntRows + " records updated");
		} catch (Exception ex) {
			Log.e(me, msgPrefix + "excp: " + BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * Load one news list.
	 */
	public ArrayList<NewsListItem> getNewsList(String id) {
		// Rows come back in _id order, which is the order they were inserted. Headlines that
		// isDummyHeadline flags by title are skipped. A failure part way through returns the items
		// read so far.
		ArrayList<NewsListItem> items = new ArrayList<NewsListItem>();
		Cursor res = null;

		if (!isOpen) {
			open();
		}

		try {
			res = db.query(NEWS_LIST_TABLE, null, COL_PRI_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, "_id asc");
			if (res.moveToFirst()) {
				do {
					if (!BloombergHelper.isDummyHeadline(res.getString(3))) {
						NewsListItem item = new NewsListItem();
						item.STATUS_ID = STATUS_UPDATE;
						item.ID = res.getInt(0);
						item.privateId = res.getString(1);
						item.category = res.getString(2);
						item.title = res.getString(3);
						item.description = res.getString(4);
						item.link = res.getString(5);
						item.guid = res.getString(6);
						item.pubDate = res.getLong(7);
						item.sid = res.getString(8);
						item.date = res.getLong(9);
						item.imageUrl = res.getString(10);
						item.imgWidth = res.getInt(11);
						item.imgHeight = res.getInt(12);
						// The videoenabled column is read in its own try, so a failure there keeps
						// the default flag and does not drop the row.
						try {
							item.videoEnabled = (res.getInt(13) == 1);
						} catch (Exception e) {
							e.printStackTrace();
						}

						items.add(item);
					}
				} while (res.moveToNext());
			}
		} catch (Exception ex) {
			Log.e(me, "getNewsLst excp: " + BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return items;
	}

	/**
	 * Load one news.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public NewsItem getNews(String id, boolean fullStory) {
		// Two lookups. First the NewsImgs blob provides the artifacts, then the News rows provide
		// the body. Without a body row the result is null even when artifacts were found, and a
		// failure in either query also returns null.
		NewsItem item = null;
		Cursor res = null;

		Log.i(me, "getNews, id=" + id);

		if (!isOpen) {
			open();
		}

			try {
				res = db.query(NEWS_IMGS_TABLE, null, COL_PRI_ID + "=?",
						new String[] { String.valueOf(id) }, null, null, null);

				if (res.moveToFirst()) {
					item = new NewsItem();
					byte[] objBytes = res.getBlob(2);
					Object obj = null;

					// Deserialization errors are only printed. The item is still built, just
					// without artifacts.
					try {
						ByteArrayInputStream bis = new ByteArrayInputStream(objBytes);
						ObjectInputStream ois = new ObjectInputStream(bis);
						obj = ois.readObject();
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (ClassNotFoundException ex) {
						ex.printStackTrace();
					}
					if (obj instanceof List<?>) {
						item.setArtifacts((List) obj);
					}
				} else {
					Log.i(me, "getNews: item not in img database. " + id);
				}
			} catch (Exception ex) {
				Log.e(me, "getNews: " + id + ":query img tbl excp: "
						+ BloombergHelper.fmtExcp(ex));
				return null;
			} finally {
				if (res != null) {
					res.close();
				}
			}

			/* Get news*/
			try {
				res = db.query(NEWS_TABLE, null, COL_PRI_ID + "=?",
						new String[] { String.valueOf(id) }, null, null, COL_STD_DATE + " asc");
				// Rows are ordered by date ascending and each one overwrites the fields, so the
				// newest body wins. When fullStory is false, the description is blanked.
				if (res.moveToFirst()) {
					do {
						if (item == null) {
							item = new NewsItem();
						}
						item.title = res.getString(1);
						if (fullStory) {
							item.description = res.getString(2);
						} else {
							item.description = "";
						}
						item.date = res.getLong(4);
					} while (res.moveToNext());
				} else {
					Log.i(me, "getNews: item not in database. " + id);
					return null;
				}
			} catch (Exception ex) {
				Log.e(me, "getNews: " + id + ": query body excp: "
						+ BloombergHelper.fmtExcp(ex));
				return null;
			} finally {
				if (res != null) {
					res.close();
				}
			}

			if (item != null) {
				item.sid = id;
			}

		return item;
	}

	/**
	 * Always inserts a new News row rather than replacing older ones, and getNews then picks the
	 * newest by date. NewsImgs is keyed by privateId, so inserting a second artifacts row for the
	 * same id fails and the stored artifacts stay as they were.
	 */
	public void updateNews(NewsItem item, String id) {
		if (item != null) {
			if (!isOpen) {
				open();
			}

			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", item.title);
				initialValues.put("description", item.description);
				initialValues.put(COL_PRI_ID, id);
				initialValues.put(COL_STD_DATE, item.date);
				db.insert(NEWS_TABLE, null, initialValues);
			} catch (Exception ex) {
				Log.e(me, "updtNews(" + id + ") excp: "
						+ BloombergHelper.fmtExcp(ex));
			}

			try {
				// save news img.
				if (item.getArtifacts() != null && item.getArtifacts().size() > 0) {
					// The trailing flush pushes the buffered bytes into baos before toByteArray is
					// taken. Without it the array could miss the end of the serialized list.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(
							new BufferedOutputStream(baos));

					os.flush();
					os.writeObject(item.getArtifacts());
					os.flush();
					byte[] sendBuf = baos.toByteArray();
					os.close();

					if (sendBuf != null) {
						ContentValues initialValues = new ContentValues();
						initialValues.put(COL_PRI_ID, id);
						initialValues.put("assets", sendBuf);
						initialValues.put("version", "1.0");
						initialValues.put(COL_STD_DATE, item.date);

						db.insert(NEWS_IMGS_TABLE, null, initialValues);
					}
				}

			} catch (Exception ex) {
				Log.e(me, "updtNews(" + id + ") img excp: "
						+ BloombergHelper.fmtExcp(ex));
			}
		}
	}

	/**
	 * Delete all news list of a category/privateId.
	 */
	public void deleteNewsListOfCategory(String title) {

		// The parameter is compared with privateId, not with a title column. Rows with any other
		// privateId are not touched.
		String msgPrefix = "delNewsLstOf1cat(" + title + ") ";

		if (!isOpen) {
			open();
		}

		try {
			int cntDel = db.delete(NEWS_LIST_TABLE, COL_PRI_ID + " =?",
					new String[] { String.valueOf(title) });
			Log.i(me, msgPrefix + cntDel + " items deleted from DB");
		} catch (Exception ex) {
			Log.e(me, msgPrefix + "excp: " + BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * Delete then insert keeps one row per id, and the timestamp is the current time. No
	 * transaction is used, and the database is not opened here.
	 */
	public void updateMarketData(String data, String id) {
		try {
			db.delete(MARKETS_TABLE, COL_PRI_ID + "=?", new String[] { String.valueOf(id) });

			ContentValues initialValues = new ContentValues();
			initialValues.put("data", data);
			initialValues.put(COL_PRI_ID, id);
			initialValues.put(COL_STD_DATE, new Date().getTime());
			db.insert(MARKETS_TABLE, null, initialValues);
			Log.i(me, "updtMktDta(" + data + ", " + id + ")");
		} catch (Exception ex) {
			Log.e(me, "updtMktDta(" + data + ", " + id + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * The stored text is parsed by ProxyManager on every read. If several rows match, the last one
	 * wins. Returns null when nothing matches or an exception occurs.
	 */
	public MarketsResult getMarketData(String id) {
		MarketsResult markets = null;
		Cursor res = null;

		try {
			res = db.query(MARKETS_TABLE, null, COL_PRI_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, null);

			if (res.moveToFirst()) {
				Log.i(me, "getMarketData(" + id + ")");
				markets = new MarketsResult();
				do {
					String xmlData = res.getString(1);
					markets.listMarkets = ProxyManager.getInstance().parseMarketData(xmlData);
					markets.date = res.getLong(3);
				} while (res.moveToNext());
			}
		} catch (Exception ex) {
			Log.e(me, "getMktDta(" + id + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return markets;
	}

	/**
	 * Works like getMarketData, but on the DETAILS table with the details parser.
	 */
	public DetailsResult getStocksDetails(String id) {
		DetailsResult details = null;
		Cursor res = null;

		try {
			res = db.query(DETAILS_TABLE, null, COL_PRI_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, null);

			if (res.moveToFirst()) {
				Log.i(me, "getStkDtl(" + id + ")");
				details = new DetailsResult();
				do {
					String xmlData = res.getString(1);
					details.stocksData = ProxyManager.getInstance().parseStocksDetails(xmlData);
					details.date = res.getLong(3);
				} while (res.moveToNext());
			}
		} catch (Exception ex) {
			Log.e(me, "getStkDtl(" + id + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return details;
	}

	/**
	 * Stores data.rawData with the result's own date rather than the current time, so expiry
	 * counts from that date.
	 */
	public void updateStockDetails(DetailsResult data, String id) {
		try {
			db.delete(DETAILS_TABLE, COL_PRI_ID + "=?", new String[] { String.valueOf(id) });

			ContentValues initialValues = new ContentValues();
			initialValues.put("data", data.rawData);
			initialValues.put(COL_PRI_ID, id);
			initialValues.put(COL_STD_DATE, data.date);
			db.insert(DETAILS_TABLE, null, initialValues);
			Log.i(me, "updtStkDtl(" + data + ", " + id + ")");
		} catch (Exception ex) {
			Log.e(me, "updtStkDtl(" + data + ", " + id + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * Works like getStocksDetails, but on MyStockDetails with the MyStocks parser.
	 */
	public MyStocksResult getMyStocksDetails(String id) {
		MyStocksResult details = null;
		Cursor res = null;

		try {
			res = db.query(MY_STOCKS_DETAILS_TABLE, null, COL_PRI_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, null);

			if (res.moveToFirst()) {
				Log.i(me, "getMyStkDtl(" + id + ")");
				details = new MyStocksResult();
				do {
					String xmlData = res.getString(1);
					details.stocksData = ProxyManager.getInstance()
							.parseMyStocksDetails(xmlData);
					details.date = res.getLong(3);
				} while (res.moveToNext());
			}
		} catch (Exception ex) {
			Log.e(me, "getMyStkDtl(" + id + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return details;
	}

	/**
	 * Replace-by-id, like updateStockDetails; the date comes from the result.
	 */
	public void updateMyStockDetails(MyStocksResult data, String id) {
		try {
			db.delete(MY_STOCKS_DETAILS_TABLE, COL_PRI_ID + "=?", new String[] { String.valueOf(id) });

			ContentValues initialValues = new ContentValues();
			initialValues.put("data", data.rawData);
			initialValues.put(COL_PRI_ID, id);
			initialValues.put(COL_STD_DATE, data.date);
			db.insert(MY_STOCKS_DETAILS_TABLE, null, initialValues);
			Log.i(me, "updtMyStkDtl(" + data + ", " + id + ")");
		} catch (Exception ex) {
			Log.e(me, "updtMyStkDtl(" + data + ", " + id + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * The delete by Ticker makes each ticker appear once, and the fresh timestamp moves a repeated
	 * pick to the end of the date-ordered list.
	 */
	public void addStocksCacheItem(SearchItem item) {
		try {
			db.delete(STOCKS_CACHE_TABLE, "Ticker=?", new String[] { String.valueOf(item.WBTKR) });

			ContentValues initialValues = new ContentValues();
			initialValues.put("Name", item.DS520);
			initialValues.put("Ticker", item.WBTKR);
			initialValues.put(COL_STD_DATE, new Date().getTime());
			db.insert(STOCKS_CACHE_TABLE, null, initialValues);
			Log.i(me, "addStkCchItm");
		} catch (Exception ex) {
			Log.e(me, "addStkCchItm excp: " + BloombergHelper.fmtExcp(ex));
		}
	}

	public ArrayList<SearchItem> getStocksCache() {
		ArrayList<SearchItem> items = new ArrayList<SearchItem>();
		Cursor res = null;

		try {
			// Oldest first, since rows are sorted by date ascending. Returns an empty list on
			// failure.
			res = db.query(STOCKS_CACHE_TABLE, null, null, null, null, null, COL_STD_DATE + " asc");
			if (res.moveToFirst()) {
				Log.i(me, "getStocksCache " + res.getCount());
				do {
					SearchItem item = new SearchItem();
					item.DS520 = res.getString(1);
					item.WBTKR = res.getString(2);
					items.add(item);
				} while (res.moveToNext());
			}
		} catch (Exception ex) {
			Log.e(me, "getStkCch excp: " + BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return items;
	}

	public void clearStocksCache() {
		try {
			db.delete(STOCKS_CACHE_TABLE, null, null);
		} catch (Exception ex) {
			Log.e(me, "clrStkCch excp: " + BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * The type is inlined as an integer, and the tag is bound as an argument. Returns null when no
	 * row matches. If several rows match, every row's points are appended to one chartData list.
	 */
	public ChartsResult getChartData(String tag, int type) {
		ChartsResult result = null;
		Cursor res = null;

		try {
			res = db.query(CHARTS_TABLE, null, COL_PRI_ID + "=?"
							+ " AND privateType=" + type,
					new String[] { String.valueOf(tag) }, null, null, null);

			if (res.moveToFirst()) {
				Log.i(me, "getChrtDta(" + tag + ")");
				result = new ChartsResult();

				do {
					try {
						/* try extract extra attrs */
						int nCol = 5; // exchOpen
						// Columns 5 to 7 hold the exchange open and close offsets and the
						// last-trade time. A failure here is logged, and the fields keep their
						// defaults.
						result.exchOpenOffset = res.getInt(nCol++);
						result.exchCloseOffset = res.getInt(nCol++);
						result.utmLastTrade = res.getInt(nCol++);
						Log.e(me, "getChrtDat(" + tag + ", tp=" + type + ") got extra: eOt="
								+ result.exchOpenOffset + ", eCt=" + result.exchCloseOffset + ", ut=" + result.utmLastTrade);
					} catch (Exception e) {
						Log.e(me, "getChrtDat(" + tag + ") tp=" + type + ": excp: " + BloombergHelper.fmtExcp(e));
					}

					String rawData = res.getString(1);
					// Points are separated by '-' and fields by '"', in the form
					// time"value["volume]. Example: token A"12.5"300 gives value 12.5 and volume
					// 300, while A"12.5 gives volume -1. Tokens with fewer than two fields are
					// skipped. The time field is converted by getDateFromGraphTime together with
					// utmLastTrade.
					String[] points = rawData.split("-");
					Date date = new Date();

					for (String point : points) {
						String[] values = point.split("\"");
						if (values.length < 2) {
							continue;
						}

						date = BloombergHelper.getInstance().getDateFromGraphTime(values[0], result.utmLastTrade);
						double value = Double.parseDouble(values[1]);
						double volume = -1;
						if (values.length >= 3) {
							volume = Double.parseDouble(values[2]);
						}
						ChartDataPoint chartPoint = new ChartDataPoint(value, volume, date);
						result.chartData.add(chartPoint);
					}

					// Only type 0 gets exchange bounds. exchClose is exchOpen plus the offset gap
					// in milliseconds. Example: offsets 100 and 400 put the close 300 seconds, or
					// 300,000 ms, after the open.
					if (type == 0) {
						result.exchOpen = BloombergHelper.nySecOffsetToLocalDate(
								result.exchOpenOffset, result.utmLastTrade).getTime();
							result.exchClose =
									result.exchOpen + (result.exchCloseOffset - result.exchOpenOffset) * 1000L;

						Log.e(me, "eO=" + result.exchOpen + ", eC=" + result.exchClose);
					}
					result.date = res.getLong(4);
				} while (res.moveToNext());
			}
		} catch (Exception ex) {
			Log.e(me, "getChrtDta(" + tag + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return result;
	}

	/**
	 * Replaces the row for this (tag, type) pair and stores the caller's date and exchange fields
	 * as given.
	 */
	public void updateChartData(String tag, int type,
								String data, long date, int exchOpen, int exchClose, long utmLastTrade)
	{
		try {
			db.delete(CHARTS_TABLE, COL_PRI_ID + "=?"
					+ " AND privateType=" + type, new String[] { String.valueOf(tag) });

			ContentValues initialValues = new ContentValues();
			initialValues.put("data", data);
			initialValues.put(COL_PRI_ID, tag);
			initialValues.put("privateType", type);
			initialValues.put(COL_STD_DATE, date);
			initialValues.put("exchOpen", exchOpen);
			initialValues.put("exchClose", exchClose);
			initialValues.put("utime", utmLastTrade);

			db.insert(CHARTS_TABLE, null, initialValues);
			Log.i(me, "updtChrtDta(" + tag + ")");
		} catch (Exception ex) {
			Log.e(me, "updtChrtDta(" + tag + ") excp: "
					+ BloombergHelper.fmtExcp(ex));
		}
	}

	/**
	 * Decodes the stored PNG blob. Returns null when there is no row, when decoding yields no
	 * bitmap, or on an exception. lastAccessTM comes from the date column.
	 */
	public ReusableBitmap getImage(String url) {

		String msgPrefix = "getImg(" + url + ") ";

		if (!isOpen) {
			open();
		}

		ReusableBitmap rbmp = null;
		Cursor res = null;

		try {
			res = db.query(IMAGES_TABLE, null, COL_URL + "=?", new String[] { String.valueOf(url) },
					null, null, null);

			if (res.moveToFirst()) {
				byte[] pixels = res.getBlob(4);
				Bitmap bmp = BitmapFactory
						.decodeByteArray(pixels, 0, pixels.length);

				if (bmp == null) {
					Log.w(me, msgPrefix + "DB rcd found. But can not convert back to Bitmap!");
				} else {
					Log.i(me, msgPrefix + "image loaded");
					rbmp = new ReusableBitmap(url, ReusableBitmap.STATUS_CACHE_HIT);
					rbmp.bmp = bmp;
					rbmp.lastAccessTM = res.getLong(1);
				}
			}
			else {
				Log.w(me, msgPrefix + "DB rcd not found!");
			}
		}
		catch (Exception ex) {
			Log.e(me, msgPrefix + "excp: "	+ BloombergHelper.fmtExcp(ex));
		}
		finally {
			if (res != null) {
				res.close();
			}
		}

		return rbmp;
	}

	/**
	 * Encodes the bitmap as PNG, which is lossless, so the quality argument has no effect. URL is
	 * the primary key, so saving a URL that is already stored makes insert return -1 and the
	 * method return false. Refreshing such a row needs updateCachedImageTimeStamp, or a delete
	 * first.
	 */
	public boolean saveImage(Bitmap bmp, String url, long ts) {

		String msgPrefix = "savImg(" + url + ") ";

		if (!isOpen) {
			open();
		}

		ContentValues value = new ContentValues();
		value.put(COL_URL, url);
		value.put(COL_STD_DATE, ts);
		value.put("width", bmp.getWidth());
		value.put("height", bmp.getHeight());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] rawBytes = baos.toByteArray();

		value.put("img", rawBytes);

		boolean rtn = false;

		try {
			long rowID = db.insert(IMAGES_TABLE, null, value);

			if (rowID != -1L) {
				Log.i(me, msgPrefix + rawBytes.length
						+ " bytes saved");
			} else {
				Log.e(me, msgPrefix + "error occured! rtn=-1L");
			}
			rtn = rowID == -1L ? false : true;
		}
		catch (Exception ex) {
			Log.e(me,msgPrefix + "excp: " + BloombergHelper.fmtExcp(ex));
			rtn = false;
		}
		finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					Log.w(me, msgPrefix + "excp when close baos. "
							+ BloombergHelper.fmtExcp(e));
				}
			}
		}

		return rtn;
	}

	/**
	 * Returns metadata only, oldest access first. Pixels stay in the database, and each entry is
	 * marked STATUS_NO_PIXELS until getImage loads it.
	 */
	public ArrayList<ReusableBitmap> getCachedImageList() {

		String msgPrefix = "getCchdImgLst() ";

		Cursor res = null;

		if (!isOpen) {
			open();
		}

		ArrayList<ReusableBitmap> lst = new ArrayList<>();

		try {
			res = db.query(IMAGES_TABLE, null, null, null, null, null, COL_STD_DATE + " asc");
			if (res.moveToFirst()) {
				do {
					ReusableBitmap rbmp = new ReusableBitmap(res.getString(0), ReusableBitmap.STATUS_NO_PIXELS);
					rbmp.bmp = null; // Leave bitmap on DB. Load when needed.
					rbmp.lastAccessTM = res.getLong(1);
					lst.add(rbmp);
				} while (res.moveToNext());
				Log.i(me, msgPrefix + "got " + lst.size()
						+ " cached images");
			} else {
				Log.i(me, msgPrefix + "got NO cached images");
			}

		} catch (Exception ex) {
			Log.e(me,
					msgPrefix
					+ "excp: " + BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return lst;
	}

	/**
	 * The cutoff is inclusive: with a cutoff of 1000, rows dated 1000 or earlier are deleted.
	 * Returns 0 on failure.
	 */
	public int deleteOldImages(long cutOffDate) {
		String msgPrefix = "delOldImgs(" + cutOffDate + ") ";

		if (!isOpen) {
			open();
		}

		int deletions = 0;
		try {
			deletions = db.delete(IMAGES_TABLE, COL_STD_DATE + " <= " + cutOffDate, null);
			Log.i(me, msgPrefix + deletions + " images deleted");
		} catch (Exception ex) {
			Log.e(me,
					msgPrefix
					+ "excp: "
					+ BloombergHelper.fmtExcp(ex));
		}

		return deletions;
	}

	/**
	 * Deletes the single row for this URL. The return value is 1 when it existed and 0 otherwise
	 * or on failure.
	 */
	public int deleteOldImage(String url) {
		String msgPrefix = "delOldImg(" + url + ") ";

		if (!isOpen) {
			open();
		}

		int deletions = 0;
		try {
			deletions = db.delete(IMAGES_TABLE, COL_URL + "=?", new String[] { String.valueOf(url) });

			Log.i(me, msgPrefix + deletions + " images deleted");
		} catch (Exception ex) {
			Log.e(me,
					msgPrefix
					+ "excp: "
					+ BloombergHelper.fmtExcp(ex));
		}

		return deletions;
	}

	/**
	 * Returns true only when a row for the URL exists and was updated. A missing URL returns false
	 * without inserting anything.
	 */
	public boolean updateCachedImageTimeStamp(String url, long ts) {
		String msgPrefix = "updtImgTS(" + url + ") ";

		if (!isOpen) {
			open();
		}
		ContentValues value = new ContentValues();
		value.put(COL_STD_DATE, ts);

		boolean rtn = false;

		try {
			int rowsUpdtd = db.update(IMAGES_TABLE, value, COL_URL + "=?", new String[] { String.valueOf(url) });
			Log.i(me, msgPrefix + rowsUpdtd + " images updted");
			rtn = rowsUpdtd < 1 ? false : true;
		} catch (Exception ex) {
			Log.e(me,
					msgPrefix
					+ "excp: "
					+ BloombergHelper.fmtExcp(ex));
			rtn = false;
		}

		return rtn;
	}

	/**
	 * Only a row whose version equals VIDEO_STRIP_VERSION is read. A blob that does not
	 * deserialize to the expected type yields null.
	 */
	public VideoTVFeatureStrip getNewsVideoStrip() {
		String msgPrefix = "getNwsVdStr";

		if (!isOpen) {
			open();
		}

		Cursor res = null;
		VideoTVFeatureStrip strip = null;

		try {
			res = db.query(NEWS_VIDEO_STRIP_TABLE, null, "version='"
					+ VIDEO_STRIP_VERSION + "'", null, null, null, null);

			if (res.moveToFirst()) {

				byte[] objBytes = res.getBlob(1);
				Object obj = null;

				try {
					ByteArrayInputStream bis = new ByteArrayInputStream(
							objBytes);
					ObjectInputStream ois = new ObjectInputStream(bis);
					obj = ois.readObject();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (ClassNotFoundException ex) {
					ex.printStackTrace();
				}

				if (obj instanceof VideoTVFeatureStrip) {
					strip = (VideoTVFeatureStrip) obj;
				}
			} else {
				Log.i(me, msgPrefix + " not in database. "
						+ VIDEO_STRIP_VERSION);
			}
		} catch (Exception ex) {
			Log.e(me, msgPrefix + VIDEO_STRIP_VERSION + " "
					+ BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return strip;
	}

	/**
	 * Save news video strip.
	 */
	public boolean updateNewsVideoStrip(VideoTVFeatureStrip strip) {

		// Returns false for a null strip or when an exception occurs. Any older row is removed
		// first, so the table holds at most the one blob just written.
		boolean rtn = false;

		if (strip != null) {
			if (!isOpen) {
				open();
			}

			try {
				// Delete older ones first
				db.delete(NEWS_VIDEO_STRIP_TABLE, null, null);
				// Insert new one
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(baos));

				os.flush();
				os.writeObject(strip);
				os.flush();
				byte[] sendBuf = baos.toByteArray();
				os.close();

				ContentValues initialValues = new ContentValues();
				initialValues.put("videostrip", sendBuf);
				initialValues.put("version", VIDEO_STRIP_VERSION);

				db.insert(NEWS_VIDEO_STRIP_TABLE, null, initialValues);

				rtn = true;
			} catch (Exception ex) {
				Log.e(me, "updtNwsVdStr(" + VIDEO_STRIP_VERSION + ") excp: " + BloombergHelper.fmtExcp(ex));
			}
		}

		return rtn;
	}

	/**
	 * Uses the db argument rather than the field because it runs from onCreate, before
	 * getWritableDatabase has returned a handle. Items are read until getMyStockItem returns null.
	 * Prefixes count successful inserts from 0000, and the method returns true when at least one
	 * row went in.
	 */
	private boolean loadMyStocksListFromOtherBlpApps(SQLiteDatabase db)
	{
		boolean rtn = false;
		String msgPrefix = "ldMyStksLstFrmBlpApp: ";

		Cursor cursor = BloombergProviderClient.getMyStocksList();

		if (cursor != null)
		{
			int cnt = 0;
			while (true)
			{
				MyStockItem item = BloombergProviderClient.getMyStockItem(cursor);

				if (item == null)
				{
					break;
				}

				ContentValues initialValues = new ContentValues();
				String prefix = String.format("%04d|", cnt);
				initialValues.put("Ticker", prefix + item.ticker());
				initialValues.put("Name", item.name());
				initialValues.put("Position", item.position());
				initialValues.put("Price", item.price());
				try {
					db.insert(MY_STOCKS_TABLE, null, initialValues);
					cnt++;
				} catch (Exception ex) {
					Log.e(me, msgPrefix + "excp: " + BloombergHelper.fmtExcp(ex));
				}
			}

			BloombergProviderClient.freeCursor(cursor);
			if (cnt > 0)
			{
				Log.i(me, msgPrefix + "Got " + cnt + " myStock items");
			}
			rtn = cnt > 0;
		}
		else
		{
			Log.i(me, msgPrefix + "Cursor is null");
		}

		return rtn;
	}

	/**
	 * Same read pattern as getNewsVideoStrip: the version must match and the blob must deserialize
	 * to ConfigSettings, otherwise the result is null.
	 */
	public ConfigSettings getConfigSettings() {
		String msgPrefix = "getCnfgStts";

		if (!isOpen) {
			open();
		}

		Cursor res = null;
		ConfigSettings config = null;

		try {
			res = db.query(CONFIG_SETTINGS_TABLE, null, "version='"
					+ CONFIG_SETTINGS_VERSION + "'", null, null, null, null);

			if (res.moveToFirst()) {

				byte[] objBytes = res.getBlob(1);
				Object obj = null;

				try {
					ByteArrayInputStream bis = new ByteArrayInputStream(
							objBytes);
					ObjectInputStream ois = new ObjectInputStream(bis);
					obj = ois.readObject();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (ClassNotFoundException ex) {
					ex.printStackTrace();
				}

				if (obj instanceof ConfigSettings) {
					config = (ConfigSettings) obj;
				}
			} else {
				Log.i(me, msgPrefix + " not in database. "
						+ CONFIG_SETTINGS_VERSION);
			}
		} catch (Exception ex) {
			Log.e(me,
					msgPrefix
							+ CONFIG_SETTINGS_VERSION
							+ BloombergHelper.fmtExcp(ex));
		} finally {
			if (res != null) {
				res.close();
			}
		}

		return config;
	}

	/**
	 * Save config settings.
	 */
	public void updateConfigSettings(ConfigSettings config) {
		// A null config is ignored. Otherwise all existing rows are deleted and one serialized
		// blob is inserted with CONFIG_SETTINGS_VERSION.
		if (config != null) {
			if (!isOpen) {
				open();
			}

			try {
				// Delete older ones first
				db.delete(CONFIG_SETTINGS_TABLE, null, null);
				// Insert new one
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream os = new ObjectOutputStream(
						new BufferedOutputStream(baos));

				os.flush();
				os.writeObject(config);
				os.flush();
				byte[] sendBuf = baos.toByteArray();
				os.close();

				ContentValues initialValues = new ContentValues();
				initialValues.put("configsettings", sendBuf);
				initialValues.put("version", CONFIG_SETTINGS_VERSION);

				db.insert(CONFIG_SETTINGS_TABLE, null, initialValues);
			} catch (Exception ex) {
				Log.e(me, "updtCnfgSts(" + CONFIG_SETTINGS_VERSION + ") excp: "
						+ BloombergHelper.fmtExcp(ex));
			}
		}
	}

	/**
	 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is lower
	 * than DATABASE_VERSION, and onOpen on every open.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Each table is dropped before it is created, because init() also runs this on an existing
		 * database. NewsRead is only created if missing, so the read status survives init().
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("SQLiteOpenHelper", "onCreate");

			db.execSQL("DROP TABLE IF EXISTS " + MY_STOCKS_TABLE);
			db.execSQL(MY_STOCKS_CREATE);

			// During a BigBang, MyStocks is restored from the backup afterwards, so default
			// seeding is skipped to avoid an extra row.
			if (! bigBangInProgress) {
				setDefaultMyStock(db);
			}

			db.execSQL("DROP TABLE IF EXISTS " + NEWS_LIST_TABLE);
			db.execSQL(NEWS_LIST_CREATE);

			db.execSQL(NEWS_READ_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
			db.execSQL(CATEGORIES_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + NEWS_TABLE);
			db.execSQL(NEWS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + NEWS_IMG_TABLE);
			db.execSQL(NEWS_IMG_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + NEWS_IMGS_TABLE);
			db.execSQL(NEWS_IMGS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + NEWS_VIDEO_STRIP_TABLE);
			db.execSQL(NEWS_VIDEO_STRIP_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + CONFIG_SETTINGS_TABLE);
			db.execSQL(CONFIG_SETTINGS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + MARKETS_TABLE);
			db.execSQL(MARKETS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + DETAILS_TABLE);
			db.execSQL(DETAILS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + MY_STOCKS_DETAILS_TABLE);
			db.execSQL(MY_STOCKS_DETAILS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + STOCKS_CACHE_TABLE);
			db.execSQL(STOCKS_CACHE_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + CHARTS_TABLE);
			db.execSQL(CHARTS_TABLE_CREATE);

			db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE);
			db.execSQL(IMAGES_TABLE_CREATE);
		}

		/**
		 * Runs on every open. IF NOT EXISTS makes these statements no-ops when the tables are
		 * present, so they only add tables missing from older files.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			/* Add missing new tables if upgrading from earlier versions.
			 * Following statements won't have any damage, since they
			 * require table does not exist first.
			 */

			Log.e(me, "DbHelper.onOpen() called.");

			db.execSQL(NEWS_IMG_TABLE_CREATE);
			db.execSQL(NEWS_VIDEO_STRIP_TABLE_CREATE);
			db.execSQL(CONFIG_SETTINGS_TABLE_CREATE);

			// If last version does not support Images table, we
			// should create it.
			db.execSQL(IMAGES_TABLE_CREATE);
		}

		/**
		 * Seeds MyStocks: the list is imported from the provider first, and only if that imports
		 * nothing is a single hard-coded row inserted with prefix 0000 and zero position and
		 * price.
		 */
		private void setDefaultMyStock(SQLiteDatabase db) {
			// Add default MyStock item
			Log.i(me, "setDefMyStockItem");

			// check if we can get some myStk from other BLP apps.
			if (DatabaseManager.getInstance().loadMyStocksListFromOtherBlpApps(
					db)) {
				return;
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put("Ticker", "0000|GOOG:US");
			initialValues.put("Name", "Google Inc"); // Hard-coded company name
			initialValues.put("Position", 0);
			initialValues.put("Price", 0);
			try {
				db.insert(MY_STOCKS_TABLE, null, initialValues);
			} catch (Exception ex) {
				Log.e(me, "setDefMyStock excp: "
						+ BloombergHelper.fmtExcp(ex));
			}
		}

		/**
		 * Only upgrades to the current version are handled. Below 64, NewsImgs is recreated
		 * (dropping cached artifacts but gaining the date column), the single-blob tables are
		 * ensured, and videoenabled is added if missing. At exactly 64, the date column is added
		 * with default 0. Rows dated 0 exceed the TTL, so the next cleanup removes them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (newVersion == DATABASE_VERSION && oldVersion < DB_VER_WITH_IMAGES) {
				db.execSQL("DROP TABLE IF EXISTS " + NEWS_IMGS_TABLE);
				db.execSQL(NEWS_IMGS_TABLE_CREATE);
				db.execSQL(NEWS_VIDEO_STRIP_TABLE_CREATE);
				db.execSQL(CONFIG_SETTINGS_TABLE_CREATE);
				List<String> ar = GetColumns(db, NEWS_LIST_TABLE);
				if (!ar.contains("videoenabled")) {
					String upgradeQuery = "ALTER TABLE " + NEWS_LIST_TABLE + " ADD COLUMN  videoenabled int";
					db.execSQL(upgradeQuery);
				}
			} else if (newVersion == DATABASE_VERSION && oldVersion < DB_VER_WITH_IMAGES_DATE) {
				List<String> ar = GetColumns(db, NEWS_IMGS_TABLE);
				if (!ar.contains(COL_STD_DATE)) {
					String upgradeQuery = "ALTER TABLE " + NEWS_IMGS_TABLE
							+ " ADD COLUMN  " + COL_STD_DATE + " BIGINT not null DEFAULT 0";
					db.execSQL(upgradeQuery);
				}
			}
		}

		/**
		 * Column names come from a one-row query and are available even when the table is empty.
		 * Returns null if the query throws.
		 */
		public List<String> GetColumns(SQLiteDatabase db, String tableName) {
			List<String> ar = null;
			Cursor c = null;
			try {
				c = db.rawQuery("select * from " + tableName + " limit 1", null);
				if (c != null) {
					ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
				}
			} catch (Exception e) {
				Log.v(tableName, e.getMessage(), e);
				e.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
			return ar;
		}
	}

	/**
	 * All inserts run in one transaction. An exception skips setTransactionSuccessful, so
	 * endTransaction rolls back every row. The boolean flags are bound as 1 or 0.
	 */
	private void insertCategories(ArrayList<Category> categoies) {
		long start = BloombergHelper.now();

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, CATEGORIES_TABLE);
		final int ttlCol = ih.getColumnIndex("title");
		final int uriCol = ih.getColumnIndex("uri");
		final int chkdCol = ih.getColumnIndex("checked");
		final int expdCol = ih.getColumnIndex("expanded");
		final int shownCol = ih.getColumnIndex("shown");

		try {
			db.beginTransaction();
			for (Category cat : categoies) {
				ih.prepareForInsert();

				ih.bind(ttlCol, cat.title);
				ih.bind(uriCol, cat.uri);
				ih.bind(chkdCol, cat.checked);
				ih.bind(expdCol, cat.expanded);
				ih.bind(shownCol, cat.shown);

				ih.execute();
			}
			db.setTransactionSuccessful();

			long end = BloombergHelper.now();

			Log.i(me, "fastInsertCats done. It took " + (end - start) + "ms");
		} catch (Exception e) {
			Log.e(me, "fastInsertCats excp: " + BloombergHelper.fmtExcp(e));
		} finally {
			db.endTransaction();
			ih.close();
		}
	}

	/**
	 * Generate test data for performance testing. Uses existing data.
	 *
	 * @param type
	 *            CASE_TYPE_NORMAL_ROW for typical sized news rows,
	 *            anything else for large news rows
	 */
	public void insertTestingData(int type) {

		// Inflates the database for size testing by copying existing rows. Each copy's date is
		// moved back by TYPICAL_DATA_TTL, so it counts as expired as soon as any time has passed
		// since the source row was written.
		final int targetDBSize = 1024 * 1024 * 1024; // 1GB
		final int largeNewsSz = 204800; // 200K
		final int maxBatchSize = 2048000;

		Cursor res = null;

		// Insert another 70 records into charts table
		try {
			res = db.query(CHARTS_TABLE, null, null, null, null, null, null);
			// get first record from table
			if (res.moveToFirst()) {
				if (res != null) {
					ContentValues initialValues_3 = new ContentValues();
					initialValues_3.put("data", res.getString(1));
					initialValues_3.put(COL_PRI_ID, res.getString(2));
					initialValues_3.put("privateType", res.getInt(3));
					// The copies differ from the source only in date. The 70 inserts per table run
					// outside any transaction.
					initialValues_3.put(COL_STD_DATE, res.getLong(4) - TYPICAL_DATA_TTL);
					for (int i = 0; i < 70; ++i) {
						db.insert(CHARTS_TABLE, null, initialValues_3);
					}
					Log.e(me, "Done inserting testing data to Charts DB");
				}
			}
		} catch (Exception ex) {
			if (ex != null) {
				Log.e(me, "insert testing data" + BloombergHelper.fmtExcp(ex));
			}
		} finally {
			if (res != null) {
				res.close();
			}
		}

		// Insert another 70 records into mystock details table
		try {
			res = db.query(MY_STOCKS_DETAILS_TABLE, null, null, null, null, null, null);
			if (res.moveToFirst()) {
				if (res != null) {
					ContentValues initialValues_4 = new ContentValues();
					// "data", "privateId", "date",
					initialValues_4.put("data", res.getString(1));
					initialValues_4.put(COL_PRI_ID, res.getString(2));
					initialValues_4.put(COL_STD_DATE, res.getLong(3) - TYPICAL_DATA_TTL);
					for (int i = 0; i < 70; ++i) {
						db.insert(MY_STOCKS_DETAILS_TABLE, null, initialValues_4);
					}
					Log.e(me, "Done inserting testing data to MyStksDtl DB");
				}
			}
		} catch (Exception ex) {
			if (ex != null) {
				Log.e(me, "insert testing mystock details" + BloombergHelper.fmtExcp(ex));
			}
		} finally {
			if (res != null) {
				res.close();
			}
		}

		// Insert another 70 records into stock details table
		try {
			res = db.query(DETAILS_TABLE, null, null, null, null, null, null);
			if (res.moveToFirst()) {
				if (res != null) {
					ContentValues initialValues_2 = new ContentValues();
					// "data", "privateId", "date",
					initialValues_2.put("data", res.getString(1));
					initialValues_2.put(COL_PRI_ID, res.getString(2));
					initialValues_2.put(COL_STD_DATE, res.getLong(3) - TYPICAL_DATA_TTL);
					for (int i = 0; i < 70; ++i) {
						db.insert(DETAILS_TABLE, null, initialValues_2);
					}
					Log.e(me, "Done inserting testing data to StkDtl DB");
				}
			}
		} catch (Exception ex) {
			if (ex != null) {
				Log.e(me, "insert testing stock dtails: " + BloombergHelper.fmtExcp(ex));
			}
		} finally {
			if (res != null) {
				res.close();
			}
		}

		StringBuilder descBuilder = new StringBuilder();
		try {
			res = db.query(NEWS_TABLE, null, null, null, null, null,
					COL_STD_DATE + " asc");
			// get first record from table
			if (res.moveToFirst()) {

				ContentValues initialValues = new ContentValues();
				initialValues.put("title", res.getString(1));
				long startTS = BloombergHelper.now();

				StringBuilder tempDesc = new StringBuilder();
				tempDesc.append(res.getString(2));
				tempDesc.append(res.getString(2));
				int typicalNewsSz = tempDesc.length();
				Log.w(me, "Typical article size is " + typicalNewsSz + " bytes");

				int rowSz = (type == CASE_TYPE_NORMAL_ROW) ? typicalNewsSz : largeNewsSz;
				// Integer division. For large rows, 1,073,741,824 / 204,800 = 5242 rows.
				int rowsNeeds = targetDBSize / rowSz;
				Log.w(me, "For " + targetDBSize + " DB size we need " + rowsNeeds + " records");

				String description;
				if (type != CASE_TYPE_NORMAL_ROW) {
					// Doubles of the sample body are appended until the text is at least
					// largeNewsSz long, so the final length can exceed 200K.
					while (descBuilder.length() < largeNewsSz) {
						descBuilder.append(tempDesc);
					}
					description = descBuilder.toString();
				} else {
					description = tempDesc.toString();
				}
				Log.w(me, "Testing news article size we chose: " + description.length());
				long endTS = BloombergHelper.now();
				Log.w(me, "Preparing test news article took: "
						+ (endTS - startTS) + "ms");

				initialValues.put("description", description);
				initialValues.put(COL_PRI_ID, res.getString(3) + "abc&XYZ*345");
				initialValues.put(COL_STD_DATE, res.getLong(4) - TYPICAL_DATA_TTL);

				startTS = BloombergHelper.now();

				int rowesInserted = 0;
				DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, NEWS_TABLE);
				final int ttlCol = ih.getColumnIndex("title");
				final int dscrpCol = ih.getColumnIndex("description");
				final int prvtCol = ih.getColumnIndex(COL_PRI_ID);
				final int dateCol = ih.getColumnIndex(COL_STD_DATE);

				while (rowesInserted < rowsNeeds) {

					try {
						long start = BloombergHelper.now();

						db.beginTransaction();

						// Insert in batches of about maxBatchSize bytes per transaction
						int tempSize = 0;
						// The size check runs before each insert. With 204,800-byte rows, tempSize
						// takes the values 0 through 2,048,000, so each transaction holds 11 rows.
						while ((tempSize <= maxBatchSize)
								&& (rowesInserted < rowsNeeds)) {
							ih.prepareForInsert();

							ih.bind(ttlCol, res.getString(1));
							ih.bind(dscrpCol, description);
							ih.bind(prvtCol, res.getString(3) + "abc&XYZ*345");
							ih.bind(dateCol, res.getLong(4) - TYPICAL_DATA_TTL);

							ih.execute();
							tempSize += rowSz;
							rowesInserted++;
						}
						db.setTransactionSuccessful();
						long end = BloombergHelper.now();

						Log.i(me, "insertTestNews done. It took " + (end - start) + "ms");
					} catch (Exception e) {
						Log.e(me, "insertTestNews excp: " + BloombergHelper.fmtExcp(e));
					} finally {
						db.endTransaction();
					}
				}
				ih.close();
				endTS = BloombergHelper.now();
				Log.w(me, "Total testing data DB insertion took: "
						+ (endTS - startTS) + "ms");
			}
		} catch (Exception ex) {
			if (ex != null) {
				Log.e(me, "insert testing news data: " + BloombergHelper.fmtExcp(ex));
			}
		} finally {
			if (res != null) {
				res.close();
			}
		}
	}

	/**
	 * Test data: 60 passes over 10 tickers give 600 rows, prefixed 0000 to 0599, inserted in one
	 * transaction. Names are set to the ticker, with fixed position and price.
	 */
	public void insertMyStocks() {
		List<String> myList = Arrays.asList("JNJ:US", "PG:US", "ESSR:LN",
				"RIL:IN", "BRK/A:US", "TOP40:IND", "XU100:IND", "AAPL:US", "C:US", "000810:KS");

		long start = BloombergHelper.now();

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, MY_STOCKS_TABLE);
		final int tickerCol = ih.getColumnIndex("Ticker");
		final int nameCol = ih.getColumnIndex("Name");
		final int positionCol = ih.getColumnIndex("Position");
		final int priceCol = ih.getColumnIndex("Price");

		try {
			db.beginTransaction();

			int counter = 0;

			for (int i = 0; i < 60; ++i) {
				for (String ticker : myList) {
					Log.i("insertMyStocks", "STATUS_INSERT");

					String prefix = String.format("%04d|", counter++);

					ih.prepareForInsert();

					ih.bind(tickerCol, prefix + ticker);
					ih.bind(nameCol, ticker);
					ih.bind(positionCol, 50);
					ih.bind(priceCol, 10);

					ih.execute();
				}
			}
			db.setTransactionSuccessful();

			long end = BloombergHelper.now();

			Log.i(me, "insertTestStocks done. It took " + (end - start) + "ms");
		} catch (Exception e) {
			Log.e(me, "insertTestStocks excp: " + BloombergHelper.fmtExcp(e));
		} finally {
			db.endTransaction();
			ih.close();
		}
	}

	/* insert many rows into MyStocks table in one transaction */
	private void insertMyStocksItems(ArrayList<MyStockItem> items) {
		// Prefixes restart at 0000 and follow list order. The StringBuilder is cleared after each
		// bind. An exception rolls back the whole batch.
		long start = BloombergHelper.now();

		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, MY_STOCKS_TABLE);
		final int tkrCol = ih.getColumnIndex("Ticker");
		final int namCol = ih.getColumnIndex("Name");
		final int posCol = ih.getColumnIndex("Position");
		final int prcCol = ih.getColumnIndex("Price");
		int cnt = 0;
		StringBuilder sb = new StringBuilder(64);

		try {
			db.beginTransaction();

			for (MyStockItem item : items)
			{
				ih.prepareForInsert();

				String prefix = String.format("%04d|", cnt++);
				sb.append(prefix);
				sb.append(item.ticker());
				ih.bind(tkrCol, sb.toString());
				sb.setLength(0);
				ih.bind(namCol, item.name());
				ih.bind(posCol, item.position());
				ih.bind(prcCol, item.price());

				ih.execute();
			}
			db.setTransactionSuccessful();

			long end = BloombergHelper.now();

			Log.i(me, "fastInsMyStks done. It took " + (end - start) + "ms");
		} catch (Exception e) {
			Log.e(me, "fastInsMyStks excp: " + BloombergHelper.fmtExcp(e));
		} finally {
			db.endTransaction();
			ih.close();
		}
	}

	/**
	 * Synchronized on the manager. shutdownThrd is cleared even when a thread already exists,
	 * which lets an exiting thread notice a reopen and restart itself.
	 */
	private synchronized void startCleanUpThread() {
		shutdownThrd = false;

		if (cleanUpThrd == null) {
			cleanUpThrd = new Thread(new Runnable() {
				public void run() {
					String msgPrefix = "clnUpThrd: ";

					Log.w(me, msgPrefix + "started");
					traceDBStats();

					// A missing or unreadable saved time gives 0, which makes the first cleanup
					// due immediately.
					tmLastCleanUp = loadLastCleanUpTime();

					while (!shutdownThrd) {

						long now = BloombergHelper.now();
						// Example: the last pass ended 20 hours ago, so the thread naps 4 hours.
						// An interrupt from wakeUpCleanUpThread ends the nap early, and a pass
						// then runs unless shutdown was requested. A pass that stops early leaves
						// tmLastCleanUp unchanged, so the next iteration starts another at once.
						boolean pastDue = ((now - tmLastCleanUp) >= INTERVAL_DB_CLEAN_UP);
						if (pastDue) {
							Log.e(me, msgPrefix
									+ "DB clean up past due. Do it now");
						} else {
							try {
								long nap = INTERVAL_DB_CLEAN_UP
										- (now - tmLastCleanUp);

								Log.e(me, msgPrefix + "Initial nap: "
										+ fmtTimeSpan(nap));

								Thread.sleep(nap);
							} catch (Exception e) {
							}
							Log.e(me, msgPrefix + "waken up.");
						}

						if (!shutdownThrd) {
							removeExpiredCache();
						}
					}

					Log.w(me, msgPrefix + "exit");
					// The run loop ends only after shutdown, but close() followed quickly by
					// open() can clear the flag again. In that case the exiting thread starts its
					// own replacement, because open's start call still saw this thread and did
					// nothing.
					synchronized (DatabaseManager.this) {
						cleanUpThrd = null;
						if (!shutdownThrd) {
							startCleanUpThread();
						}
					}
				}
			});

			cleanUpThrd.setPriority(Thread.MIN_PRIORITY);
			cleanUpThrd.start();
		}
	}

	private void stopCleanUpThread() {
		// The flag is set before the interrupt so the thread, once its sleep is cut short, sees it
		// and exits instead of cleaning.
		shutdownThrd = true;
		wakeUpCleanUpThread();
	}

	public void wakeUpCleanUpThread() {
		if (cleanUpThrd != null) {
			Log.e(me, "Notify clnUp thrd to wake up");
			cleanUpThrd.interrupt();
		}
	}

	/**
	 * Logs the row count of every table. A table that cannot be counted shows 0.
	 */
	public void traceDBStats() {
		Log.e(me, "DB stats:");

		int rows = getTableRowCount(CATEGORIES_TABLE);
		Log.w(me, " Categories table:    " + rows + " rows");

		rows = getTableRowCount(MY_STOCKS_TABLE);
		Log.w(me, " MyStocks table:      " + rows + " rows");

		rows = getTableRowCount(NEWS_READ_TABLE);
		Log.w(me, " NewsRead table:      " + rows + " rows");

		rows = getTableRowCount(NEWS_LIST_TABLE);
		Log.w(me, " NewsList table:      " + rows + " rows");

		rows = getTableRowCount(NEWS_TABLE);
		Log.w(me, " News table:          " + rows + " rows");

		rows = getTableRowCount(NEWS_IMG_TABLE);
		Log.w(me, " NewsImg table:       " + rows + " rows");

		rows = getTableRowCount(NEWS_IMGS_TABLE);
		Log.w(me, " NewsImgs table:      " + rows + " rows");

		rows = getTableRowCount(NEWS_VIDEO_STRIP_TABLE);
		Log.w(me, " NewsVdoStrp table:   " + rows + " rows");

		rows = getTableRowCount(CONFIG_SETTINGS_TABLE);
		Log.w(me, " CfgSttngs table:     " + rows + " rows");

		rows = getTableRowCount(MARKETS_TABLE);
		Log.w(me, " Markets table:       " + rows + " rows");

		rows = getTableRowCount(DETAILS_TABLE);
		Log.w(me, " Details table:       " + rows + " rows");

		rows = getTableRowCount(MY_STOCKS_DETAILS_TABLE);
		Log.w(me, " MyStksDetails table: " + rows + " rows");

		rows = getTableRowCount(STOCKS_CACHE_TABLE);
		Log.w(me, " StksCache table:     " + rows + " rows");

		rows = getTableRowCount(CHARTS_TABLE);
		Log.w(me, " Charts table:        " + rows + " rows");

		rows = getTableRowCount(IMAGES_TABLE);
		Log.w(me, " Images table:        " + rows + " rows");
	}

	/**
	 * Remove expired rows from all cache tables, napping between tables.
	 */
	public void removeExpiredCache() {
		// Tables are cleaned in a fixed order with a nap between each, checking shutdownThrd
		// around every step. The completion time is saved only after the last table, so a pass cut
		// short by shutdown is repeated on the next start.
		removeExpiredNewsListData();
		if (!shutdownThrd) {
			takeNap();
			if (!shutdownThrd) {
				removeExpiredNewsData();
				if (!shutdownThrd) {
					takeNap();
					if (!shutdownThrd) {
						removeExpiredNewsImgData();
						if (!shutdownThrd) {
							takeNap();
							if (!shutdownThrd) {
								removeExpiredNewsImgsData();
								if (!shutdownThrd) {
									takeNap();
									if (!shutdownThrd) {
										removeExpiredMarketData();
										if (!shutdownThrd) {
											takeNap();
											if (!shutdownThrd) {
												removeExpiredStocksDetailData();
												if (!shutdownThrd) {
													takeNap();
													if (!shutdownThrd) {
														removeExpiredMyStocksDetailData();
														if (!shutdownThrd) {
															takeNap();
															if (!shutdownThrd) {
																removeExpiredStocksCacheData();
																if (!shutdownThrd) {
																	takeNap();
																	if (!shutdownThrd) {
																		removeExpiredChartData();
																		if (!shutdownThrd) {
																			takeNap();
																			if (!shutdownThrd) {
																				removeExpiredImagesData();
																				tmLastCleanUp = BloombergHelper.now();
																				saveLastCleanUpTime();
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}

							}

						}

					}
				}
			}
		}
	}

	private void takeNap() {
		takeBreak(TIME_NAP);
	}

	/**
	 * An interrupt ends the sleep early without notice. Thread.sleep clears the interrupt status
	 * when it throws, so the next break sleeps normally.
	 */
	private void takeBreak(long tm) {
		try {
			Thread.sleep(tm);
		} catch (Exception e) {
		}
	}

	/**
	 * Each wrapper supplies the table, its TTL, the timestamp column, and the id column with its
	 * type.
	 */
	private void removeExpiredNewsListData() {
		removeExpiredData("rmExpNewsLstDat: ", NEWS_LIST_TABLE,
				TTL_NEWS_LIST, COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredNewsData() {
		removeExpiredData("rmExpNewsDat: ", NEWS_TABLE,
				TTL_NEWS, COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredNewsImgData() {
		removeExpiredData("rmExpNewsImgDat: ", NEWS_IMG_TABLE,
				TTL_NEWS_IMG, COL_PUB_DATE, COL_PRI_ID, COL_TYPE_STRING);
	}

	private void removeExpiredNewsImgsData() {
		removeExpiredData("rmExpNewsImgsDat: ", NEWS_IMGS_TABLE,
				TTL_NEWS_IMGS, COL_STD_DATE, COL_PRI_ID, COL_TYPE_STRING);
	}

	private void removeExpiredMarketData() {
		removeExpiredData("rmExpMktDat: ", MARKETS_TABLE, TTL_MARKET_DATA,
				COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredStocksDetailData() {
		removeExpiredData("rmExpStkDtlDat: ", DETAILS_TABLE, TTL_STOCKS_DETAIL,
				COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredMyStocksDetailData() {
		removeExpiredData("rmExpMyStkDtlDat: ", MY_STOCKS_DETAILS_TABLE,
				TTL_MY_STOCKS_DETAIL, COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredStocksCacheData() {
		removeExpiredData("rmExpStksCchDat: ", STOCKS_CACHE_TABLE,
				TTL_STOCKS_CACHE, COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredChartData() {
		removeExpiredData("rmExpChrtDtlDat: ", CHARTS_TABLE, TTL_CHART_DATA,
				COL_STD_DATE, COL_ID, COL_TYPE_INTEGER);
	}

	private void removeExpiredImagesData() {
		removeExpiredData("rmExpImgsDat: ", IMAGES_TABLE, TTL_IMAGES_DATA,
				COL_STD_DATE, COL_URL, COL_TYPE_STRING);
	}

	/**
	 * Repeats three steps: query id and timestamp sorted oldest first, collect up to 100 expired
	 * ids from the front, then close the cursor, pause one second and delete them one by one. It
	 * stops on an empty table, the first unexpired row, a batch that deletes nothing, an
	 * exception, or shutdown.
	 */
	private void removeExpiredData(String who, String tblName, long ttl,
			String dateCol, String idCol, int idColType) {
		// Scan rows oldest first, deleting expired ones in batches

		int numRows = getTableRowCount(tblName);
		if (numRows == 0) {
			Log.e(me, who + "abort. Table is empty");
			return;
		}

		String whereStr = "";
		String orderStr = dateCol + " asc";
		String[] cols = { idCol, dateCol };

		final long CYCLE_TIME = 100L;
		final int BATCH_SIZE = 100;

		Cursor c = null;
		long ts;
		long now;
		long opStartTS;

		while (true) {
			try {
				opStartTS = BloombergHelper.now();
				c = db.query(tblName, cols, whereStr, null, null, null,
						orderStr);
				now = BloombergHelper.now();
				Log.w(me, who + "query took " + (now - opStartTS) + "ms");
				opStartTS = now;

				long cycleStartTS;
				if (c.moveToFirst()) {
					ArrayList<Object> idsNeedToBeDel = new ArrayList<Object>();
					Object id = null;

					cycleStartTS = BloombergHelper.now();
					// The scan ends at the first unexpired row or after 100 ids; the rest of the
					// cursor is left for the next query.
					do {
						ts = c.getLong(1); // check timestamp
						now = BloombergHelper.now();

						// The comparison is strict: a row exactly TTL old survives.
						if (now - ts > ttl) {
							if (idColType == COL_TYPE_INTEGER) {
								// Ids are boxed so String.valueOf turns them into the text bound
								// in the delete.
								id = new Integer(c.getInt(0));
							} else if (idColType == COL_TYPE_STRING) {
								id = c.getString(0);
							}

							idsNeedToBeDel.add(id);
							id = null;

							// Throttle: once scanning has run 100 ms or more, the thread sleeps
							// twice the elapsed time; for example, 150 ms of work leads to a 300
							// ms break.
							if (now - cycleStartTS >= CYCLE_TIME) {
								Log.w(me, who
										+ "searching expired rec took too long. Take a nap");
								takeBreak(2 * (now - cycleStartTS));
								if (shutdownThrd) {
									return;
								}

								cycleStartTS = BloombergHelper.now();
							}
						} else {
							// Rows are sorted by timestamp, so no later row
							// is expired either.
							break;
						}
					} while (c.moveToNext()
							&& idsNeedToBeDel.size() < BATCH_SIZE);

					// Close |c| before deleting rows in the table to avoid
					// issues
					c.close();
					c = null;

					Log.w(me, "Finding " + idsNeedToBeDel.size()
							+ " expired rec took: " + (now - opStartTS) + "ms");

					if (idsNeedToBeDel.size() > 0) {
						if (shutdownThrd) {
							return;
						}

						takeBreak(1000L);

						if (shutdownThrd) {
							return;
						}

						int ok = 0;
						int nbrDel = idsNeedToBeDel.size();
						cycleStartTS = BloombergHelper.now();
						opStartTS = cycleStartTS;
						for (int i = 0; i < nbrDel; ++i) {
							try {
								// Rows are deleted one at a time so shutdown can be checked
								// between them. The same throttle as the scan applies.
								ok += db.delete(tblName, idCol + "=?",
										new String[] { String.valueOf(idsNeedToBeDel.get(i)) });
							} catch (Exception e) {
								Log.e(me, who + "del row excp: " + idCol + "="
										+ idsNeedToBeDel.get(i) + ", "
										+ BloombergHelper.fmtExcp(e));
							}

							now = BloombergHelper.now();

							if (now - cycleStartTS >= CYCLE_TIME) {
								takeBreak(2 * (now - cycleStartTS));
								cycleStartTS = BloombergHelper.now();
							}

							if (shutdownThrd) {
								return;
							}
						}

						Log.e(me, who + "Expired rec deleted: " + ok + "/"
								+ nbrDel);

						// The next query would return the same undeletable rows, so the method
						// returns here instead of looping forever.
						if (ok == 0) {
							Log.w(me, who
									+ "Can not delete any row. Abort to avoid dead loop");
							return;
						}

						idsNeedToBeDel.clear();

						Log.w(me, "Deleting op took: " + (now - opStartTS)
								+ "ms");
					} else {
						// ts is the timestamp of the first unexpired row, logged as its age in
						// coarse units.
						Log.i(me, who + "No more expired rec found! "
								+ "Earliest rec is "
								+ fmtTimeSpan(BloombergHelper
										.now() - ts) + " ago");
						return;
					}
				} else {
					Log.i(me, who + "cursor is empty");
					return;
				}
			} catch (Exception ex) {
				Log.e(me, who + "excp: " + BloombergHelper.fmtExcp(ex));
				return;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Returns 0 on any failure, which removeExpiredData treats as an empty table.
	 */
	private int getTableRowCount(String tblName) {

		Cursor c = null;
		int rtn = 0;

		try {
			c = db.rawQuery("SELECT COUNT(*) FROM " + tblName, null);
			c.moveToFirst();
			rtn = c.getInt(0);
		} catch (Exception e) {
			Log.e(me, "getTblRowCnt(" + tblName + ") excp: "
					+ BloombergHelper.fmtExcp(e));
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return rtn;
	}

	/**
	 * Truncates to the largest whole unit under which the span fits: 90,000 ms gives "1min" and
	 * 5,400,000 ms gives "1hr".
	 */
	private String fmtTimeSpan(long ms) {
		if (ms < 1000L) {
			return Long.toString(ms) + "ms";
		}
		if (ms < (60L * 1000L)) {
			return Long.toString(ms / 1000L) + "sec";
		}
		if (ms < (3600L * 1000L)) {
			return Long.toString(ms / (60L * 1000L)) + "min";
		}
		if (ms < (86400L * 1000L)) {
			return Long.toString(ms / (3600L * 1000L)) + "hr";
		}

		return Long.toString(ms / (86400L * 1000L)) + "day";
	}

	/**
	 * Returns 0 when the setting is missing, empty or not a number.
	 */
	private long loadLastCleanUpTime() {
		String tmp = BloombergHelper.getInstance().getSettings(
				LAST_DB_CLEAN_UP_TIME_KEY);
		long l = 0;

		if ((tmp != null) && (tmp.length() != 0)) {
			try {
				l = Long.parseLong(tmp);
			} catch (Exception e) {
			}
		}

		return l;
	}

	/**
	 * Called only after a full pass, so the saved time marks the end of the last completed
	 * cleanup.
	 */
	private void saveLastCleanUpTime() {
		BloombergHelper.getInstance().saveSettings(LAST_DB_CLEAN_UP_TIME_KEY,
				Long.toString(tmLastCleanUp));
	}

	//
	// Allow caller to reset DB clean up schedule
	//
	public void resetLastCleanUpTime() {
		// Writing "0" makes the next thread start run cleanup at once. A running thread keeps its
		// in-memory tmLastCleanUp.
		BloombergHelper.getInstance().saveSettings(LAST_DB_CLEAN_UP_TIME_KEY, "0");
	}

	/**
	 * File.length returns 0 for a missing file, so a database not yet created is never too big.
	 */
	public static boolean isDBFileTooBig(Context context) {
		File dbFile = getDatabaseFile(context);

		return dbFile.length() > MAX_DB_FILE_SIZE;
	}

	private static File getDatabaseFile(Context context) {
		return context.getDatabasePath(DATABASE_NAME);
	}

	/* BigBang: delete the DB file and recreate it, keeping MyStocks and Categories */
	public void doBigBangIfNeeded(Context context) {
		// A true backup flag means an earlier BigBang never finished its restore, so it is redone
		// from the files whatever the size. When only the size triggers it, the backup step reads
		// through db, so the database must already be open.
		boolean backupExists = doesBackupExist();

		if (backupExists || isDBFileTooBig(context)) {
			bigBang(context, backupExists);
		}
	}

	/**
	 * The order matters. Back up first, then set the flag so lazy opens on other threads are
	 * refused while the file is missing. Close, delete the file, then reopen with open(true),
	 * which runs onCreate without default stocks. Restore, which also clears the backup flag, and
	 * finally clear the stage flag.
	 */
	private void bigBang(Context context, boolean backupExists) {
		Log.e(me, "Database is doing ### BIGBANG ###");

		long start = BloombergHelper.now();
		long end;

		if (!backupExists) {
			backupUsefulStuffs();
			end = BloombergHelper.now();

			Log.e(me, "Done backing up useful stuffs. Took " + (end - start)
					+ "ms");
		} else {
			loadExistingBackups();
			end = BloombergHelper.now();

			Log.e(me, "Done loading existing backups. Took " + (end - start)
					+ "ms");
		}

		start = end;
		enterBigBangStage();

		end = BloombergHelper.now();

		Log.e(me, "Officially entering BigBang stage. Took " + (end - start)
				+ "ms");

		start = end;
		close();

		end = BloombergHelper.now();

		Log.e(me, "Close database first. Took " + (end - start) + "ms");

		start = end;

		File dbFile = getDatabaseFile(context);

		Log.e(me, "Locate physical DB file: " + dbFile.getAbsolutePath());

		// A false result is only logged; open then reopens whatever file remains.
		boolean bDone = dbFile.delete();

		end = BloombergHelper.now();

		Log.e(me, "Physically delete database file: " + bDone + ". Took "
				+ (end - start) + "ms");

		start = end;
		open(true);

		end = BloombergHelper.now();
		Log.e(me, "Open DB in Bigbang stage. Took " + (end - start) + "ms");

		start = end;
		restoreUsefulStuffs();

		end = BloombergHelper.now();

		Log.e(me, "Done restoring useful stuffs in DB. Took " + (end - start)
				+ "ms");

		start = end;
		leaveBigBangStage();

		end = BloombergHelper.now();

		Log.e(me, "Leave BigBang statge. Took " + (end - start) + "ms");
	}

	/**
	 * The files are written before the flag is set, so a true flag means the backup files were
	 * written before it was set.
	 */
	private void backupUsefulStuffs() {
		createBackupDirIfNeeded();

		myStocksBackup = getMyStocks();

		persistentMyStocks();

		categoriesBackup = getCategories();

		persistentCategories();

		markBackupExist(true);

		Log.e(me, "Backup: myStks: " + myStocksBackup.size() + ", cats: "
				+ categoriesBackup.size());
	}

	/**
	 * Boolean.parseBoolean returns false for null and for any text other than "true", ignoring
	 * case.
	 */
	private boolean doesBackupExist() {
		String val = BloombergHelper.getInstance().getSettings(backupExistsKey);
		boolean exists = false;

		try {
			exists = Boolean.parseBoolean(val);
		} catch (Exception e) {
		}

		return exists;
	}

	private void markBackupExist(boolean exists) {
		String val = Boolean.toString(exists);

		BloombergHelper.getInstance().saveSettings(backupExistsKey, val);
	}

	/**
	 * A missing or unreadable file leaves that backup null, and restoreUsefulStuffs then skips it.
	 */
	@SuppressWarnings("unchecked")
	private void loadExistingBackups() {
		Object obj = deserializeObject(MY_STOCKS_BACKUP_FILE, MY_STOCKS_DISP_NAME);

		if (obj instanceof ArrayList<?>) {
			myStocksBackup = (ArrayList<MyStockItem>) obj;
			Log.w(me, "Load backup MyStocks items: " + myStocksBackup.size());
		} else {
			Log.e(me, "Load backup MyStocks failed");
		}

		obj = deserializeObject(CATEGORIES_BACKUP_FILE, CATEGORIES_DISP_NAME);

		if (obj instanceof ArrayList<?>) {
			categoriesBackup = (ArrayList<Category>) obj;
			Log.w(me, "Load backup Category items: " + categoriesBackup.size());
		} else {
			Log.e(me, "Load backup Categories failed");
		}
	}

	private Object deserializeObject(String fileName, String dispName) {
		return BloombergHelper.deserializeObject(getBackupFolderPath()
				+ fileName, dispName);
	}

	private void persistentMyStocks() {
		persistentObject(myStocksBackup, MY_STOCKS_BACKUP_FILE, MY_STOCKS_DISP_NAME);
	}

	private void persistentCategories() {
		persistentObject(categoriesBackup, CATEGORIES_BACKUP_FILE, CATEGORIES_DISP_NAME);
	}

	private void persistentObject(Object obj, String fileName, String dispName) {
		BloombergHelper.serializeObject(obj, getBackupFolderPath() + fileName,
				dispName);
	}

	/**
	 * The cache folder path plus "backup/" is built once and reused for every backup file.
	 */
	private String getBackupFolderPath() {
		if (backupPath == null) {
			backupPath = BloombergHelper.getCacheFolderFullPath()
					+ backupSubFolder + "/";
		}

		return backupPath;
	}

	/**
	 * mkdir creates only the last folder, so it fails if the cache folder does not exist. Failure
	 * is only logged.
	 */
	private void createBackupDirIfNeeded() {
		String path = getBackupFolderPath();
		File dir = new File(path);

		if (dir.exists()) {
			Log.i(me, "Backup dir already exists. " + dir.getAbsolutePath());
		} else {
			if (dir.mkdir()) {
				Log.i(me, "Backup dir created: " + dir.getAbsolutePath());
			} else {
				Log.e(me, "Backup dir creation failed. " + dir.getAbsolutePath());
			}
		}
	}

	/**
	 * Runs only if the reopen succeeded. The backup flag is cleared after both lists have been
	 * handled, so a crash before this point leaves it set for a retry. The lists are cleared and
	 * dropped afterwards.
	 */
	private void restoreUsefulStuffs() {
		if (isOpen()) {

			if (myStocksBackup != null) {
				restoreMyStocks(myStocksBackup);
				Log.e(me, "Restore myStocks items: " + myStocksBackup.size());
				myStocksBackup.clear();
				myStocksBackup = null;
			} else {
				Log.e(me, "Nothing in MyStocks list can be restored");
			}

			if (categoriesBackup != null) {
				restoreCategories(categoriesBackup);
				Log.e(me, "Restore category items: " + categoriesBackup.size());
				categoriesBackup.clear();
				categoriesBackup = null;
			} else {
				Log.e(me, "Nothing in Categories can be restored");
			}

			markBackupExist(false);
		} else {
			Log.e(me, "Restore failed. DB is not open!!");
		}
	}

	private void restoreMyStocks(ArrayList<MyStockItem> myStocks) {
		insertMyStocksItems(myStocks);
	}

	private void restoreCategories(ArrayList<Category> categories) {
		insertCategories(categories);
	}

	/**
	 * Set under dbOpenLock so an open() on another thread sees the flag when it checks.
	 */
	private void enterBigBangStage() {
		synchronized (dbOpenLock) {
			bigBangInProgress = true;
		}
	}

	private void leaveBigBangStage() {
		synchronized (dbOpenLock) {
			bigBangInProgress = false;
		}
	}

	public static String getDatabaseName() {
		return DATABASE_NAME;
	}

	public static int getCurrentDatabaseVersion() {
		return DATABASE_VERSION;
	}
}
