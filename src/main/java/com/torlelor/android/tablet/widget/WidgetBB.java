/*
 * Drives home-screen widgets that show either a rotating stock quote with a small chart from the
 * user's stock list or a rotating news headline. The provider turns widget callbacks and custom
 * broadcasts into intents for WidgetMgrSvc, which records which widget id uses which style
 * (persisted as an id|style string), groups ids by style and forwards them to MyStocksWidgetSvc or
 * NewsWidgetSvc. Those two content services share the WidgetSvc base, which keeps the ids each one
 * paints, per-id failure counters and a screen-off check that skips timer work. Each content
 * service polls on its own Timer, caches the fetched data, and pushes RemoteViews to its ids
 * through AppWidgetManager. Prev/next taps travel as broadcasts to the provider, then to the
 * manager service, then to the owning content service as CMD_PREV or CMD_NEXT.
 */
package com.torlelor.android.tablet.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.entities.MyStocksResult;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.news.NewsDataStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provider entry point; it keeps no state of its own and hands every piece of work to one of the
 * nested services by starting it with a command extra, so each callback returns quickly.
 */
public class WidgetBB extends AppWidgetProvider {
    private static final String me = "WidgetBB";

    /**
     * Sends the ids to WidgetMgrSvc, which decides per id which content service owns it; the array
     * is cloned so the extra does not share the caller's array. A null or empty array starts
     * nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(me, "onUpdate() appWidgetIds=" + WidgetUtils.intArray2String(appWidgetIds));
        if(appWidgetIds != null && appWidgetIds.length>0) {
            Intent intent = new Intent(context, WidgetMgrSvc.class);
            intent.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_ON_UPDATE);
            intent.putExtra(WidgetSvc.WIDGET_IDS_KEY, (int[])appWidgetIds.clone());
            context.startService(intent);
        }
    }

    /**
     * Same routing as onUpdate but with CMD_ON_DELETED; the manager drops the ids from its style
     * table and tells each owning service to stop painting them.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(me, "onDelete() appWidgetIds=" + WidgetUtils.intArray2String(appWidgetIds));
        if(appWidgetIds != null && appWidgetIds.length>0) {
            Intent intent = new Intent(context, WidgetMgrSvc.class);
            intent.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_ON_DELETED);
            intent.putExtra(WidgetSvc.WIDGET_IDS_KEY, (int[])appWidgetIds.clone());
            context.startService(intent);
        }
    }

    /**
     * Runs when the first instance of this provider appears; all three services are started up
     * front so their timers and receivers exist before any ids arrive. These intents carry no
     * command extra, and every handleStartIntent ignores a missing command.
     */
    @Override
    public void onEnabled(Context context) {
        Log.i(me, "onEnabled()");
        context.startService(new Intent(context, WidgetMgrSvc.class));
        context.startService(new Intent(context, MyStocksWidgetSvc.class));
        context.startService(new Intent(context, NewsWidgetSvc.class));
        super.onEnabled(context);
    }

    /**
     * Dispatches custom actions by exact string match; any other action falls through to the base
     * class, which turns the standard widget broadcasts into onUpdate, onDeleted, onEnabled and
     * onDisabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stock list changed: the stocks service zeroes its data timestamp and restarts its timer,
        // so the next tick refetches.
        if("tablet.android.bloomberg.com.MY_STOCKS_CHANGED".equals(intent.getAction())) {
            Log.i(me, "Received MY_STOCKS_CHANGED broadcast msg");
            sendSimpleCmd2Service(context, MyStocksWidgetSvc.class, MyStocksWidgetSvc.CMD_RELOAD_MY_STOCKS);
        } else if("tablet.android.bloomberg.com.NEWS_CATEGORY_CHANGED".equals(intent.getAction())) {
            // Category selection changed: the news service zeroes its category timestamp, which
            // makes its next paint queue all ids and reload.
            Log.i(me, "Received NEWS_CATEGORY_CHANGED broadcast msg");
            sendSimpleCmd2Service(context, NewsWidgetSvc.class, NewsWidgetSvc.CMD_RELOAD_NEWS_CATOGORY);
        } else if("tablet.android.bloomberg.com.WIDGET_STYLE_CHANGED".equals(intent.getAction())) {
            // -1 is the sentinel for a missing id; the check below rejects it together with null
            // or empty style strings.
            int id = intent.getIntExtra(WidgetSvc.ID_KEY, -1);
            String oldStyle = intent.getStringExtra(WidgetSvc.OLD_STYLE_KEY);
            String newStyle = intent.getStringExtra(WidgetSvc.NEW_STYLE_KEY);
            
            Log.i(me, "Received WIDGET_STYLE_CHANGE broadcast msg: id=" + id
                    + ", oldStyle=" + (oldStyle==null||oldStyle.length()==0?"":oldStyle)
                    + ", newStyle=" + (newStyle==null||newStyle.length()==0?"":newStyle));
            
            // Only complete style changes are forwarded, because the manager maps both the old and
            // the new style to a service class; a partial one is logged and dropped.
            if(id != -1 && oldStyle != null && oldStyle.length()!=0 && newStyle!=null && newStyle.length()!=0) {
                Intent intentSvc = new Intent(context, WidgetMgrSvc.class);
                intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_WIDGET_STYLE_CHANGE);
                intentSvc.putExtra(WidgetSvc.ID_KEY, id);
                intentSvc.putExtra(WidgetSvc.OLD_STYLE_KEY, oldStyle);
                intentSvc.putExtra(WidgetSvc.NEW_STYLE_KEY, newStyle);
                context.startService(intentSvc);
            } else {
                Log.w(me, "Bad broadcast msg: Missing widget id or style info");
            }
        } else if("tablet.android.bloomberg.com.NEWS_PREV".equals(intent.getAction())) {
            Log.i(me, "Received NEWS_PREV broadcast msg");
            // Button taps are counted in metrics here, then relayed through WidgetMgrSvc, which
            // turns CMD_NEWS_PREV into a plain CMD_PREV for the news service.
            WidgetMetrics.reportAction("PreviousNews");
            sendSimpleCmd2Service(context, WidgetMgrSvc.class, WidgetMgrSvc.CMD_NEWS_PREV);
        } else if("tablet.android.bloomberg.com.NEWS_NEXT".equals(intent.getAction())) {
            Log.i(me, "Received NEWS_NEXT broadcast msg");
            WidgetMetrics.reportAction("NextNews");
            sendSimpleCmd2Service(context, WidgetMgrSvc.class, WidgetMgrSvc.CMD_NEWS_NEXT);
        } else if("tablet.android.bloomberg.com.WIDGET_CONFIG_CANCELED".equals(intent.getAction())) {
            // A canceled configuration is handled as the deletion of that single id, tagged with
            // the CANCELED reason so the manager does not report a Delete metric for it.
            int id = intent.getIntExtra(WidgetSvc.ID_KEY, -1);
            Log.i(me, "Received WIDGET_CONFIG_CANCELED broadcast msg. id=" + id);
            Intent intentSvc = new Intent(context, WidgetMgrSvc.class);
            intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_ON_DELETED);
            intentSvc.putExtra(WidgetSvc.WIDGET_IDS_KEY, new int[]{id});
            intentSvc.putExtra(WidgetMgrSvc.REASON_KEY, WidgetMgrSvc.CANCELED);
            context.startService(intentSvc);
        } else if("tablet.android.bloomberg.com.MY_STOCKS_NEXT".equals(intent.getAction())) {
            Log.i(me, "Received MY_STOCKS_NEXT broadcast msg");
            WidgetMetrics.reportAction("NextStock");
            sendSimpleCmd2Service(context, WidgetMgrSvc.class, WidgetMgrSvc.CMD_MYSTOCKS_NEXT);
        } else if("tablet.android.bloomberg.com.MY_STOCKS_PREV".equals(intent.getAction())) {
            Log.i(me, "Received MY_STOCKS_PREV broadcast msg");
            WidgetMetrics.reportAction("PreviousStock");
            sendSimpleCmd2Service(context, WidgetMgrSvc.class, WidgetMgrSvc.CMD_MYSTOCKS_PREV);
        } else if("tablet.android.bloomberg.com.EULA_AGREED".equals(intent.getAction())) {
            Log.i(me, "Received EULA_AGREED broadcast msg");
            // After the EULA is accepted both content services reload, so widgets that showed the
            // EULA panel get real data on their next paint.
            sendSimpleCmd2Service(context, MyStocksWidgetSvc.class, MyStocksWidgetSvc.CMD_RELOAD_MY_STOCKS);
            sendSimpleCmd2Service(context, NewsWidgetSvc.class, NewsWidgetSvc.CMD_RELOAD_NEWS_CATOGORY);
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Runs when the last instance is removed; stopping the services runs their onDestroy, which
     * cancels timers, unregisters receivers and, for the manager, saves the style table.
     */
    @Override
    public void onDisabled(Context context) {
        Log.i(me, "onDisabled()");
        context.stopService(new Intent(context, WidgetMgrSvc.class));
        context.stopService(new Intent(context, MyStocksWidgetSvc.class));
        context.stopService(new Intent(context, NewsWidgetSvc.class));
        super.onDisabled(context);
    }
    
    /**
     * Starts svcClass with only a command extra; CMD_KEY is the command key for all three
     * services, so each one reads commands the same way.
     */
    private static void sendSimpleCmd2Service(Context context, Class<?> svcClass, String cmd) {
        Intent intentSvc = new Intent(context, svcClass);
        intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, cmd);
        context.startService(intentSvc);        
    }

    
    ////////////////  Inner Class: Widget Service  /////////

    protected static abstract class WidgetSvc extends Service {
        /**
         * Extra keys shared by the provider, the manager and both content services.
         */
        protected static final String WIDGET_IDS_KEY = "WidgetIds";
        protected static final String ID_KEY = "WidgetId";
        protected static final String OLD_STYLE_KEY = "WidgetStyleOld";
        protected static final String NEW_STYLE_KEY = "WidgetStyleNew";

        /**
         * Growable id list: only the first numWidgets slots are live, the rest are spare. Changes
         * go through idLock; the private helpers assume the caller already holds it.
         */
        protected int[] widgetIds = new int[8];
        protected int numWidgets= 0;
        /**
         * Ticks skipped while the screen is off, counted only for the periodic log in
         * shouldIgnoreThisUpdt.
         */
        protected int ignoreUpdtCnt = 0;
        protected Object idLock = new Object();

        /**
         * Consecutive update failures per widget id; an absent entry means zero.
         */
        private HashMap<Integer, Integer> mapFailCnt = new HashMap<Integer, Integer>();

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
            // Clears the count so a timer tick still running sees no widgets and returns at its
            // first check.
            numWidgets = 0;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Appends id unless it is already present, growing the array by 8 when full (eight ids
         * fill it, the ninth moves them into a 16-slot array). Returns false for a duplicate so
         * callers repaint only new ids. Caller must hold idLock.
         */
        private boolean addWidget(int id) {
            int i;
            for(i=0; i<numWidgets; i++) {
                if(widgetIds[i] == id) {
                    return false;
                }
            }
            if(numWidgets == widgetIds.length) {
                int[] biggerArr = new int[numWidgets+8];
                for(i=0; i<numWidgets;i++ ) {
                    biggerArr[i] = widgetIds[i];
                }
                widgetIds = biggerArr;
            }
            widgetIds[numWidgets++] = id;
            resetFailCnt(id);
            return true;
        }

        /**
         * Adds a batch under one lock and returns just the ids that were new, in input order;
         * already known ids are left out.
         */
        protected int[] addWidgets(int[] ids) {
            synchronized(idLock) {
                ArrayList<Integer> arrIds = new ArrayList<Integer>();
                int i;
                for(i=0; i<ids.length; i++) {
                    if(addWidget(ids[i])) {
                        arrIds.add(new Integer(ids[i]));
                    }
                }
                int[] addedIds = new int[arrIds.size()];
                for(i=0; i<addedIds.length; i++) {
                    addedIds[i] = arrIds.get(i).intValue();
                }
                return addedIds;
            }
        }

        /**
         * Removes the first match by shifting later ids left one slot, so order is kept: [4,7,9]
         * minus 7 gives [4,9] with numWidgets 2. Also clears that id's failure count. Caller must
         * hold idLock.
         */
        private boolean delWidget(int id) {
            for(int i=0; i<numWidgets; i++) {
                if(widgetIds[i] == id) {
                    for(int j=i; j<numWidgets-1; j++) {
                        widgetIds[j] = widgetIds[j+1];
                    }
                    numWidgets--;
                    resetFailCnt(id);
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Mirror of addWidgets: returns only the ids that were present and got removed.
         */
        protected int[] delWidgets(int[] ids) {
            synchronized(idLock) {
                ArrayList<Integer> arrIds = new ArrayList<Integer>();
                int i;
                for(i=0; i<ids.length; i++) {
                    if(delWidget(ids[i])) {
                        arrIds.add(new Integer(ids[i]));
                    }
                }
                int[] delIds = new int[arrIds.size()];
                for(i=0; i<delIds.length; i++) {
                    delIds[i] = arrIds.get(i).intValue();
                }
                return delIds;
            }
        }

        /**
         * Snapshot of the live ids, so painting can loop over them without holding idLock while
         * other commands change the list.
         */
        protected int[] copyWidgetIds() {
            synchronized(idLock) {
                int[] ids = new int[numWidgets];
                for(int i=0; i<numWidgets; i++) {
                    ids[i] = widgetIds[i];
                }
                return ids;
            }
        }

        /**
         * Not locked itself; every caller in this class already holds idLock.
         */
        private void resetFailCnt(int id) {
            mapFailCnt.remove(new Integer(id));
        }

        /**
         * Bumps and returns the failure count for id, so the first failure returns 1.
         */
        private int incUpdtFailureCnt(int id) {
            synchronized(idLock) {
                Integer ID = new Integer(id);
                int cnt = 0;
                if(mapFailCnt.containsKey(ID)) {
                    cnt = mapFailCnt.get(ID).intValue();
                }
                cnt++;
                mapFailCnt.put(ID, new Integer(cnt));
                return cnt;
            }
        }

        /**
         * Consecutive failures allowed before an id is dropped from this service's list.
         */
        protected int getMaxFailureCnt() {
            return 5;
        }

        /**
         * Called after a batch update threw. With several ids it retries each one alone with the
         * same views, so one bad id is charged without counting against the others; a single id is
         * charged directly.
         */
        protected void onUpdateWidgetFailed(String who, AppWidgetManager manager, int[] ids, RemoteViews updateViews) {
            if(ids == null||ids.length==0) {
                Log.e(who, "onUpdtWdgtFailed() error. ids is null or empty");
            } else if(ids.length==1) {
                onUpdateWidgetFailed(who, ids[0]);
            } else {
                for(int i=0; i<ids.length; i++) {
                    try {
                        manager.updateAppWidget(ids[i], updateViews);
                        onUpdateWidgetSuccess(ids[i]);
                    } catch(Exception e) {
                        onUpdateWidgetFailed(who, ids[i]);
                    }
                }
            }
        }

        /**
         * When the count reaches getMaxFailureCnt (the fifth consecutive failure) the id is
         * removed and this service stops painting it; below that it stays and is tried again on
         * the next paint. The manager's style table keeps the id.
         */
        protected void onUpdateWidgetFailed(String who, int id) {
            int cnt = incUpdtFailureCnt(id);
            String msg = "Updt wdgt " + id + " failed for " + cnt + " times. ";
            if(cnt >= getMaxFailureCnt()) {
                Log.e(who, msg + "Give up and remove it from list");
                synchronized(idLock) {
                    delWidget(id);
                }
            } else {
                Log.e(who, msg + "Will retry later");
            }
        }

        /**
         * Any success clears the counters, so only consecutive failures lead to removal.
         */
        protected void onUpdateWidgetSuccess(int[] ids) {
            synchronized(idLock) {
                for(int i=0; i<ids.length; i++) {
                    resetFailCnt(ids[i]);
                }
            }            
        }

        protected void onUpdateWidgetSuccess(int id) {
            synchronized(idLock) {
                resetFailCnt(id);
            }
        }

        /**
         * Broadcast carrying only an action, to be matched by the provider's onReceive.
         */
        protected PendingIntent createClickPendingIntent(Context context, String action) {
            return createClickPendingIntent(context, action, null, null);
        }

        /**
         * Request code 0 and flags 0: an existing PendingIntent whose intent matches ignoring
         * extras is returned as is, so different buttons must be told apart by their actions, not
         * by extras.
         */
        protected PendingIntent createClickPendingIntent(Context context, String action, String extra, String val) {   
            Intent intent = new Intent();
            intent.setAction(action);
            if(extra != null) {
                intent.putExtra(extra, val);
            }
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        /**
         * Reads the eula2 preference; only the exact value agree counts as accepted, and a missing
         * key reads as empty and so counts as not accepted. If the context or the preferences
         * cannot be obtained it returns true.
         */
        protected boolean isEulaAgreed() {
            boolean agreed = true;  // Assume it has been agreed
            Context context = getApplicationContext();
            if(context != null) {
                SharedPreferences mySharedPreferences = context.getSharedPreferences("BloombergSettings", Context.MODE_PRIVATE);
                if(mySharedPreferences != null) {
                    agreed = "agree".equals(mySharedPreferences.getString("eula2",""));
                } else {
                    Log.e(me, "Can not get sharedPref. Assume EULA has been agreed");
                }
            } else {
                Log.e(me, "Can not getAppContext. Assume EULA has been agreed");
            }
            return agreed;
        }
        
        /**
         * Returns true while the manager reports the screen off. Skipped ticks are counted and
         * logged once per getIgnoreUpdtTraceThreshold; the first tick after the screen comes back
         * logs the total and resets the count.
         */
        protected boolean shouldIgnoreThisUpdt(String who) {
            boolean ignore = false;
            if(WidgetMgrSvc.isScreenOff()) {
                ignoreUpdtCnt++;
                ignore = true;
                if(ignoreUpdtCnt >= getIgnoreUpdtTraceThreshold()) {
                    Log.i(who, "Ignore updates for " + ignoreUpdtCnt + " times.");
                    ignoreUpdtCnt = 0;
                }
            } else if(ignoreUpdtCnt > 0) {
                Log.i(who, "Start to update after ignoring " + ignoreUpdtCnt + " updates");
                ignoreUpdtCnt = 0;
            }
            return ignore;
        }
        /**
         * With the stocks service's 5000 ms tick, 360 skipped ticks log about once per 30 minutes
         * of screen-off time.
         */
        protected int getIgnoreUpdtTraceThreshold() {
            return 360;
        }

    }
    
    
    /////////////  Inner Class: MyStocks Widget Service  /////

    public static class MyStocksWidgetSvc extends WidgetSvc {
        /**
         * Sent by the provider when the stock list changes or the EULA is accepted.
         */
        public static final String CMD_RELOAD_MY_STOCKS = "Reload_My_Stocks";
        /**
         * Style name for this service, written to the manager's saved table and compared with the
         * style-change extras.
         */
        private static final String TITLE_MY_STOCKS = "My Stocks";

        private static final String me = "MyStksWgtSvc";
        private static final String sDefSec = "GOOG:US";
        /**
         * Chart background color in ARGB with full alpha.
         */
        private static final int BACKGROUND_COLOR = 0xFF1D1D1D;

        /**
         * Last quote batch; res.date is compared with reloadInterval to decide a refetch, and
         * zeroing it forces one.
         */
        private MyStocksResult res = null;
        /**
         * Timer period: the stock on screen rotates every 5000 ms.
         */
        private long updateTime = 5000;
        /**
         * Quotes at least 300000 ms (5 minutes) old are refetched on the next tick.
         */
        private long reloadInterval = 300000;
        private String[] listTickets;
        private String tickets;
        /**
         * Chart for the ticker at index, fetched each tick; a fetch that returns nothing leaves
         * the previous value.
         */
        private ChartsResult result;
        private DecimalFormat dfDecimal2 = new DecimalFormat("0.00");
        /**
         * Position in res.stocksData of the stock on screen; updateData advances it before each
         * paint, so between ticks it holds the one just shown.
         */
        private int index = 0;
        private Timer timer = null;

        /**
         * Starts ticking at once (delay 0); ticks do nothing until some widget id is registered.
         */
        @Override
        public void onCreate() {
            Log.i(me, "onCreate()");
            timer = new Timer();
            timer.schedule(createTimerTask(), 0, updateTime);
            super.onCreate();
        }

        /**
         * Cancels the timer before the base clears the ids; a tick already running can still
         * finish.
         */
        @Override
        public void onDestroy() {
            Log.i(me, "onDestroy()");
            if(timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            super.onDestroy();
        }

        /**
         * Older platform entry point; both start paths pass the intent to handleStartIntent.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onStart(Intent intent, int startId) {
            if(intent == null) {
                Log.w(me, "onStart(intent=null). Do nothing");
            } else {
                Log.i(me, "onStart(" + intent.toString() + ", " + startId + ")");
                handleStartIntent(intent);
            }
        }

        /**
         * START_STICKY lets the system recreate the service after it is killed and call this with
         * a null intent, which is why null is accepted and ignored.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if(intent == null) {
                Log.w(me, "onStartCommand(intent=null). Do nothing");
            } else {
                Log.i(me, "onStartCommand(" + intent.toString());
                handleStartIntent(intent);
            }
            return START_STICKY;
        }

        /**
         * Dispatches on the CMD_KEY extra; an unknown or missing command matches no branch and
         * does nothing.
         */
        private void handleStartIntent(Intent intent) {
            String cmd = intent.getStringExtra(WidgetMgrSvc.CMD_KEY);
            if(CMD_RELOAD_MY_STOCKS.equals(cmd)) {
                Log.i(me, "Hanlde \"Reload_My_Stock\" start cmd");
                if(res != null) {
                    res.date = 0; // so that timer task will force reload data
                }
                // Restarting the timer runs the refetch now instead of up to 5000 ms later.
                forceTimerKickIn();
            } else if(WidgetMgrSvc.CMD_ON_UPDATE.equals(cmd)) {
                int[] ids = intent.getIntArrayExtra(WidgetSvc.WIDGET_IDS_KEY);
                Log.i(me, "Handle \"" + WidgetMgrSvc.CMD_ON_UPDATE + "\" start cmd. IDs=" + WidgetUtils.intArray2String(ids));
                // Only ids not yet known are painted here; ids already in the list are repainted
                // by the timer.
                int[] newIds = addWidgets(ids);
                if(newIds != null && newIds.length>0) {
                    Log.i(me, "Widget ids just added: " + WidgetUtils.intArray2String(ids));
                    paintWidgets(newIds);
                }
            } else if(WidgetMgrSvc.CMD_ON_DELETED.equals(cmd)) {
                int[] ids = intent.getIntArrayExtra(WidgetSvc.WIDGET_IDS_KEY);
                Log.i(me, "Handle \"" + WidgetMgrSvc.CMD_ON_DELETED + "\" start cmd. IDs=" + WidgetUtils.intArray2String(ids));
                int[] delIds = delWidgets(ids);
                if(delIds != null && delIds.length>0) {
                    Log.i(me, "Widget ids just deleted: " + WidgetUtils.intArray2String(ids));
                }
            } else if(WidgetMgrSvc.CMD_WIDGET_STYLE_CHANGE.equals(cmd)) {
                int id = intent.getIntExtra(WidgetSvc.ID_KEY, -1);
                String oldStyle = intent.getStringExtra(WidgetSvc.OLD_STYLE_KEY);
                String newStyle = intent.getStringExtra(WidgetSvc.NEW_STYLE_KEY);
                Log.i(me, "Handle \"" + WidgetMgrSvc.CMD_WIDGET_STYLE_CHANGE + "\" start cmd. ID=" + id
                        + " oldStyle=" + oldStyle + ", newStyle=" + newStyle);

                // The manager sends the same style-change intent to both the old and the new
                // owner, so this service removes or adds the id depending on which side of the
                // change it is on.
                if(WidgetBB.MyStocksWidgetSvc.TITLE_MY_STOCKS.equals(oldStyle)) {
                    int[] delId = delWidgets(new int[]{id});
                    if(delId == null || delId.length==0) {
                        Log.w(me, "Widget id " + id + " NOT found! Weired!");
                    } else {
                        Log.i(me, "Widget id " + id + " removed due to style change");
                    }
                }

                if(WidgetBB.MyStocksWidgetSvc.TITLE_MY_STOCKS.equals(newStyle)) {
                    int[] newIds = addWidgets(new int[]{id});
                    if(newIds == null || newIds.length == 0) {
                        Log.w(me, "Widget id " + id + " already exists! Weired!");
                    } else {
                        Log.i(me, "Widget id " + id + " added and will be repained");
                        paintWidgets(newIds);
                    }
                }
            } else if(WidgetMgrSvc.CMD_NEXT.equals(cmd)) {
                // Next needs no index change: restarting the timer runs updateData at once, and
                // that advances index by one.
                Log.i(me, "Handle \""+WidgetMgrSvc.CMD_NEXT+"\" start cmd");
                forceTimerKickIn();
            } else if(WidgetMgrSvc.CMD_PREV.equals(cmd)) {
                Log.i(me, "Handle \""+WidgetMgrSvc.CMD_PREV+"\" start cmd");
                // Steps back two because updateData adds one before painting. With 4 tickers at
                // index 1: 1-2=-1, +4=3, the tick moves it to 4, which wraps to 0, so ticker 0
                // shows; from index 0 it lands on 3, the last one.
                index -= 2;
                if(listTickets ==null) {
                    Log.e(me, "listTickets == null");
                    index = 0;
                } else if(index < 0) {
                    if(listTickets.length>0) {
                        index += listTickets.length;
                    } else if(index<0) {
                        index = 0;
                    }
                }
                forceTimerKickIn();
            }
        }

        private void paintAllWidgets() {
            if(res==null) {
                forceTimerKickIn();
            } else {
                updateRemoteViews();
            }
        }

        /**
         * With no data yet the timer is restarted so a fetch runs now and paints every id, these
         * included; with data only the given ids are painted from the cache.
         */
        private void paintWidgets(int[] ids) {
            if(res==null) {
                forceTimerKickIn();
            } else {
                updateRemoteViews(ids);
            }
        }

        /**
         * A cancelled Timer cannot take new tasks, so a fresh Timer is created; it fires
         * immediately and then every updateTime.
         */
        private void forceTimerKickIn() {
            timer.cancel();
            timer.purge();
            timer = new Timer();
            timer.schedule(createTimerTask(), 0, updateTime);
        }

        /**
         * Each schedule call needs a new TimerTask, because a task that was scheduled once cannot
         * be scheduled again.
         */
        private TimerTask createTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    updateData();
                }
            };
        }

        private void updateRemoteViews() {
            int[] idsAll = copyWidgetIds();
            updateRemoteViews(idsAll);
        }

        /**
         * Builds one RemoteViews and sends it to all ids in one call; a null from buildUpdate
         * means nothing is sent. On an exception the base class retries the ids one by one and
         * charges failures per id.
         */
        private void updateRemoteViews(int[] ids) {
            if(ids == null || ids.length == 0) {
                return;
            }
            RemoteViews updateViews = buildUpdate(this);
            if(updateViews != null) {
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                if(manager != null) {
                    Log.i(me, "updateRemoveViews(" + WidgetUtils.intArray2String(ids));
                    try {
                        manager.updateAppWidget(ids, updateViews);
                        onUpdateWidgetSuccess(ids);
                    } catch(Exception e) {
                        Log.e(me, "updtRmtVws excp: " + BloombergHelper.fmtExcp(e));
                        onUpdateWidgetFailed(me, manager, ids, updateViews);
                    }
                } else {
                    Log.e(me, "updateRemoteViews(" +  WidgetUtils.intArray2String(ids) + ") failed dur to null appWidgetMgr");
                }
            }
        }

        /* note - this is running on an updateTime timer */
        final void updateData() {
            // No widgets or the screen is off: no quotes or charts are fetched while nobody can
            // see them.
            if(numWidgets==0 || shouldIgnoreThisUpdt(me)) {
                return;
            }

            Date today = new Date();
            // Refetch when nothing is cached or the batch is at least reloadInterval old: fetched
            // at t, it reloads on the first tick at or after t+300000.
            if (res == null) {
                res = getWidgetData();
            } else if ( res.date + reloadInterval <= today.getTime()) {
                res = getWidgetData();
            }
            
            if(res==null||res.stocksData==null||res.stocksData.size()==0) {
                return;
            }

            // Advance and wrap: with 3 stocks, index 2 becomes 3 and wraps to 0; a negative index
            // also resets to 0.
            index++;
            if (index < 0 || index >= (res.stocksData.size())) {
                index =0;
            }

            HashMap<String,String> ticket = res.stocksData.get(index);
            String ticker = ticket.get("px:WBTKR");
            Log.i(me, "get chart");
            // Fetches the chart for the stock about to be shown on every tick, on the timer
            // thread; a null or empty list leaves result unchanged.
            ArrayList<ChartsResult> resLst = BloombergManager.getInstance().getForceChartData(ticker, 3);
            if(resLst != null && resLst.size()!=0) {
                result = resLst.get(0);
            }
            updateRemoteViews();
        } //updateData

        // rebuild the view for the current stock
        private RemoteViews buildUpdate(Context context) {
            // Picks one of three panels in the layout: EULA prompt, offline, or online quote.
            // Returns null only when the online panel finds no ticker at index.
            RemoteViews updateViews;
            String ticker = null;
            String valueHigh = null;
            String valueCurrent = null;
            String valueLow = null;
            long time = 0;

            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            // Until the EULA is accepted only the prompt panel shows, and tapping anywhere on the
            // widget opens the main activity.
            if(!isEulaAgreed()) {
                updateViews.setViewVisibility(R.id.w_offline, View.GONE);
                updateViews.setViewVisibility(R.id.w_online, View.GONE);
                updateViews.setViewVisibility(R.id.w_EULA, View.VISIBLE);
                
                Intent intentApp = new Intent(context, Main.class);
                intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingInt = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.widget, pendingInt);
                return updateViews;
            }

            // No data yet: the offline panel shows and no click handlers are set.
            if(res == null) {
                updateViews.setViewVisibility(R.id.w_offline, View.VISIBLE);
                updateViews.setViewVisibility(R.id.w_online, View.GONE);
                updateViews.setViewVisibility(R.id.w_EULA, View.GONE);
            } else {
                updateViews.setViewVisibility(R.id.w_offline, View.GONE);
                updateViews.setViewVisibility(R.id.w_online, View.VISIBLE);
                updateViews.setViewVisibility(R.id.w_EULA, View.GONE);

                Intent intentApp = new Intent(context, Main.class);
                intentApp.setAction("android.intent.action.MAIN");
                // The extra category tells the main activity to open on the stock list.
                intentApp.addCategory("tablet.android.bloomberg.com.OPEN_APP_MY_STOCKS");
                intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
                updateViews.setOnClickPendingIntent(R.id.w_prev, createClickPendingIntent(context, "tablet.android.bloomberg.com.MY_STOCKS_PREV"));
                updateViews.setOnClickPendingIntent(R.id.w_next, createClickPendingIntent(context, "tablet.android.bloomberg.com.MY_STOCKS_NEXT"));

                // index is range-checked before use; no stock data or an out-of-range index gives
                // a null ticker and so a null result.
                HashMap<String,String> ticket = (res.stocksData != null && index >= 0 && index < res.stocksData.size()) ? res.stocksData.get(index) : null;
                ticker = ticket == null ? null : ticket.get("px:WBTKR");
                //Check for bad data if ticker is null then the index is screwed.
                if (ticker == null) {
                    updateViews = null;
                } else {
                    // PR007, PR005 and PR008 fill the high, current and low fields; UTIME is
                    // parsed as a long for the time line and stays 0 when it is missing or not a
                    // number.
                    valueHigh = ticket.get("px:PR007");
                    valueCurrent = ticket.get("px:PR005");
                    valueLow = ticket.get("px:PR008");
                    String strTime = ticket.get("px:UTIME");
                    if(strTime != null) {
                        try {
                            time = Long.parseLong(strTime);
                        } catch(Exception e) {
                            Log.e("Bloimberg:WidgetBB","Error parsing UTIME: " + e.toString());
                        }
                    }
                    updateViews.setTextViewText(R.id.w_ticker, ticker.trim());
                    updateViews.setTextViewText(R.id.w_high,getDecimalValue(valueHigh));
                    updateViews.setTextViewText(R.id.w_current, getDecimalValue(valueCurrent));
                    updateViews.setTextViewText(R.id.w_low,getDecimalValue(valueLow));

                    updateViews.setTextViewText(R.id.w_time, BloombergHelper.getInstance().getReallyShortDateTime(time));

                    //Get the Play symbol and rotate it 180
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    Matrix mtx = new Matrix();
                    mtx.postRotate(180);
                    // Rotating the play icon by 180 degrees gives a left-pointing copy for the
                    // w_leftarrow image.
                    Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);

                    //add it back to the layout
                    updateViews.setImageViewBitmap(R.id.w_leftarrow, rotatedBMP);
                    setImage(ticker.trim(), updateViews);
                }
            }

            return updateViews;
        }

        /**
         * Formats to two decimals, e.g. 3.5 gives 3.50; null or unparsable text gives an empty
         * string.
         */
        private String getDecimalValue(String value) {
            String s ="";
            if(value!=null&&value!="") {
                float val;
                try {
                    val = Float.parseFloat(value);
                } catch(Exception e) {
                    return s;
                }
                s = dfDecimal2.format(val);
            }
            return s;
        }

        private void setImage(String ticker, RemoteViews updateViews) {
            setGraph(updateViews);
        }

        /**
         * Without a chart a static offline graphic is shown; otherwise a 100 by 50 ChartView is
         * laid out, drawn onto a bare Canvas, and the bitmap from getChart() is put into the image
         * view.
         */
        private void setGraph(RemoteViews updateViews) {
            if (result ==null) {
                updateViews.setImageViewResource(R.id.w_chart, R.drawable.offline_graph);
            } else {
                //create the new graphic for this ticket
                @SuppressWarnings("deprecation")
                ChartView chart = new ChartView(this, null);
                Canvas canvas = new Canvas();
                chart.setMyHeight(50f);
                chart.setMyWidth(100);
                chart.layout(0, 0, 100, 50);
                chart.setBgColor(BACKGROUND_COLOR);
                chart.setDataPoints(result.chartData, false);
                chart.draw(canvas);
                //set the new graphic to the view
                updateViews.setImageViewBitmap(R.id.w_chart, chart.getChart());
            }
        }
        
        /**
         * Tries updateWidgetDetails first and getWidgetDetails if that gives null; any exception
         * leaves res null so the caller skips painting. It also sets res itself and refreshes
         * tickets and listTickets, which CMD_PREV uses for wrapping.
         */
        private MyStocksResult getWidgetData() {
            try {
                tickets = getWidgetSecurityList();
                listTickets = tickets.split(",");
                res = BloombergManager.getInstance().updateWidgetDetails(tickets);
                if (res == null) {
                    res = BloombergManager.getInstance().getWidgetDetails(tickets);
                }
            } catch (Exception e) {
                Log.i(me, "getWidgetData Exception:" + e.toString());
                res = null;
            }
            return res;
        }

        /**
         * Joins the saved stock tickers with commas, e.g. three items give A,B,C. An empty list or
         * any exception falls back to the single default security in sDefSec.
         */
        private String getWidgetSecurityList() {
            String s = sDefSec;
            try {
                ArrayList<MyStockItem> myStocks = BloombergManager.getInstance().getMyStocks();
                //Build security list to poll
                StringBuilder sec = new StringBuilder(128);
                for (MyStockItem stock : myStocks) {
                    if (sec.length() > 0) {
                        sec.append(",");
                    }
                    sec.append(stock.ticker());
                }
                if (sec.length() > 0) {
                    s = sec.toString();
                }
                return s;
            } catch(Exception e) {
                
            }
            return s;
        }
    } // Class: MyStocks Widget Service


    //////////////////  Inner Class: News Widget Service  //////

    public static class NewsWidgetSvc extends WidgetSvc {
        /**
         * Sent when the news category selection changes or the EULA is accepted.
         */
        public static final  String CMD_RELOAD_NEWS_CATOGORY = "Reload_News_Category";
        private static final String TITLE_NEWS = "News";
        
        private static final String me = "NewsWgtSvc";
        /**
         * Title of the fallback category used when no category is both checked and expanded.
         */
        private static final String defNewsCat = "World Wide";
        /**
         * Consecutive missing-data paints tolerated before the timer goes back to its normal
         * period.
         */
        private static final int maxRetry = 5;
        /**
         * Delay before each retry fetch after buildUpdate found data missing.
         */
        private static final long retryDelay = 5000; // milliseconds

        /**
         * Shared cache guarded by synchronized(res): the selected categories, when they were
         * loaded, and headlines per category uri. It is assigned only in onCreate, so every lock
         * on it uses the same object.
         */
        private NewsResult res = null;
        /**
         * Both the timer period and the age, 300000 ms, after which categories or one category's
         * headlines count as stale.
         */
        private long reloadInterval = 300000;
        /**
         * Position of the shown headline: catIdx indexes expandSelectedCategories and hdlIdx the
         * cached list of that category.
         */
        private int catIdx = 0;
        private int hdlIdx = 0;
        /**
         * onDestroy takes this lock after setting shuttingDown, so it goes on only once no
         * updateData is inside its locked section.
         */
        private Object shutDownLock = new Object();
        private boolean shuttingDown = false;

        /**
         * Ids waiting for a repaint once fresh data arrives; getWidgetData paints them and clears
         * the field only if new headlines came in.
         */
        int[] idsPendingRepaint = null;
        /**
         * Retry state for missing headlines, driven by postBuildUpdate.
         */
        private int retryCnt = 0;
        private boolean isRetrying = false;
        /**
         * Set by forceTimerKickIn: the next tick refetches even fresh categories and ignores the
         * screen-off check; cleared once some category gets new headlines.
         */
        private boolean forceReload = false;

        private Timer timer = null;
        /**
         * Guards replacing the timer, since forceTimerKickIn, rescheduleTimer and onDestroy run on
         * different threads.
         */
        private final Object timerLock = new Object();
        /**
         * When the network comes back while a repaint is pending, a fetch starts at once instead
         * of waiting out the 5-minute period.
         */
        private BroadcastReceiver connectivityListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo activeNetInfo = (NetworkInfo)intent.getParcelableExtra (android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
                    if(activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
                        // We just got network connection established
                        Log.w(me, "Detected network connection established");
                        if(idsPendingRepaint != null) {
                            forceTimerKickIn();
                        }
                    } else {
                        // We just lost network connection
                        Log.w(me, "Detected network connection lost");
                    }
                }
            }
        };

        /**
         * The first tick may run before res is created, but it returns at once because no widget
         * id can be registered before a start command arrives.
         */
        @Override
        public void onCreate() {
            Log.i(me, "onCreate()");
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityListener, filter);

            timer = new Timer();
            timer.schedule(createTimerTask(), 0, reloadInterval);
            res = new NewsResult();
            super.onCreate();
        }

        /**
         * Order matters: cancel the timer so no new ticks start, set shuttingDown so a running
         * fetch quits at its next check, then take shutDownLock to wait for a tick still inside
         * updateData's locked block.
         */
        @Override
        public void onDestroy() {
            Log.i(me, "onDestroy()");
            unregisterReceiver(connectivityListener);
            forceReload = false;
            synchronized(timerLock) {
                if(timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
            shuttingDown = true;
            synchronized (shutDownLock) {
                Log.i(me, "Got the shutDownLock. Timer task is sure not running. Safe to shut down");
            }
            super.onDestroy();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onStart(Intent intent, int startId) {
            if(intent == null) {
                Log.w(me, "onStart(intent=null). Do nothing");
            } else {
                Log.i(me, "onStart(" + intent.toString() + ", " + startId + ")");
                handleStartIntent(intent);
            }
        }

        /**
         * Same null-tolerant sticky entry as the stocks service.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if(intent == null) {
                Log.w(me, "onStartCommand(intent=null). Do nothing");
            } else {
                Log.i(me, "onStartCommand(" + intent.toString());
                handleStartIntent(intent);
            }
            return START_STICKY;
        }

        private void handleStartIntent(Intent intent) {
            String cmd = intent.getStringExtra(WidgetMgrSvc.CMD_KEY);
            if(CMD_RELOAD_NEWS_CATOGORY.equals(cmd)) {
                Log.i(me, "Hanlde \"" + CMD_RELOAD_NEWS_CATOGORY + "\" start cmd");
                if(res != null) {
                    res.categoryTimestamp = 0; // so that timer task will force reload data
                }
                // The category timestamp is now 0, so this queues every id for repaint and
                // restarts the timer for a full reload.
                paintAllWidgets();
            } else if(WidgetMgrSvc.CMD_ON_UPDATE.equals(cmd)) {
                int[] ids = intent.getIntArrayExtra(WidgetSvc.WIDGET_IDS_KEY);
                Log.i(me, "Handle \"" + WidgetMgrSvc.CMD_ON_UPDATE + "\" start cmd. IDs=" + WidgetUtils.intArray2String(ids));
                int[] newIds = addWidgets(ids);
                if(newIds != null && newIds.length>0) {
                    Log.i(me, "Widget ids just added: " + WidgetUtils.intArray2String(ids));
                    // New ids are painted from the cache if it is under 5 minutes old, otherwise
                    // queued for the next fetch.
                    paintWidgets(newIds);
                }
            } else if(WidgetMgrSvc.CMD_ON_DELETED.equals(cmd)) {
                int[] ids = intent.getIntArrayExtra(WidgetSvc.WIDGET_IDS_KEY);
                Log.i(me, "Handle \"" + WidgetMgrSvc.CMD_ON_DELETED + "\" start cmd. IDs=" + WidgetUtils.intArray2String(ids));
                int[] delIds = delWidgets(ids);
                if(delIds != null && delIds.length>0) {
                    Log.i(me, "Widget ids just deleted: " + WidgetUtils.intArray2String(ids));
                }
            } else if(WidgetMgrSvc.CMD_WIDGET_STYLE_CHANGE.equals(cmd)) {
                int id = intent.getIntExtra(WidgetSvc.ID_KEY, -1);
                String oldStyle = intent.getStringExtra(WidgetSvc.OLD_STYLE_KEY);
                String newStyle = intent.getStringExtra(WidgetSvc.NEW_STYLE_KEY);
                Log.i(me, "Handle \"" + WidgetMgrSvc.CMD_WIDGET_STYLE_CHANGE + "\" start cmd. ID=" + id
                        + " oldStyle=" + oldStyle + ", newStyle=" + newStyle);

                if(WidgetBB.NewsWidgetSvc.TITLE_NEWS.equals(oldStyle)) {
                    int[] delId = delWidgets(new int[]{id});
                    if(delId == null || delId.length==0) {
                        Log.w(me, "Widget id " + id + " NOT found! Weired!");
                    } else {
                        Log.i(me, "Widget id " + id + " removed due to style change");
                    }
                }

                if(WidgetBB.NewsWidgetSvc.TITLE_NEWS.equals(newStyle)) {
                    int[] newIds = addWidgets(new int[]{id});
                    if(newIds == null || newIds.length == 0) {
                        Log.w(me, "Widget id " + id + " already exists! Weired!");
                    } else {
                        Log.i(me, "Widget id " + id + " added and will be repained");
                        paintWidgets(newIds);
                    }
                }
            } else if(WidgetMgrSvc.CMD_PREV.equals(cmd)) {
                Log.i(me, "Handle \""+WidgetMgrSvc.CMD_PREV+"\" start cmd");
                // Holding the cache lock keeps a concurrent fetch from replacing the category list
                // while this steps backwards.
                synchronized(res) {
                    if(res.expandSelectedCategories.size() == 0) {
                        Log.i(me, "Can not prev. No categopries exist");
                    } else {
                        if(catIdx < 0 || catIdx >= res.expandSelectedCategories.size()) {
                            catIdx = 0;
                            Log.i(me, "Reset cat. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                        }
                        int numCat = res.expandSelectedCategories.size();
                        // Mirror of the NEXT walk: 10000 pushes hdlIdx out of range so the next
                        // pass snaps it to the last headline of the new category. With A holding 3
                        // headlines and B 2, at B/0: pass 1 moves to A with 10000, pass 2 resets
                        // it to 2 and paints A/2.
                        for(int i=0; i<=numCat; i++) {
                            HeadlinesInCategory hdls = res.headlinesCache.get(res.expandSelectedCategories.get(catIdx).uri);
                            if(hdls == null || hdls.headlines.size()==0) {
                                // Wraps from the first category to the last.
                                if(catIdx <= 0) {
                                    catIdx = numCat-1;
                                } else {
                                   catIdx--;
                                }
                                hdlIdx = 10000;
                                Log.i(me, "Skip empty category. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                                continue;
                            } else {
                                if(hdlIdx < 0 || hdlIdx >= hdls.headlines.size()) {
                                    hdlIdx = hdls.headlines.size()-1;
                                    Log.i(me, "Reset hdlIdx. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                                } else {
                                    if(hdlIdx == 0) {
                                        if(catIdx <= 0) {
                                            catIdx = numCat-1;
                                        } else {
                                           catIdx--;
                                        }
                                        hdlIdx = 10000;
                                        Log.i(me, "Move to prev cat. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                                        continue;
                                    } else {
                                        hdlIdx--;
                                        Log.i(me, "Move to prev hdl in cur cat. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                                    }
                                }
                                paintAllWidgets();
                                return;
                            }
                        }
                        Log.w(me, "PREV ignored. Nothing to show as prev");
                    }
                }
            } else if(WidgetMgrSvc.CMD_NEXT.equals(cmd)) {
                Log.i(me, "Handle \""+WidgetMgrSvc.CMD_NEXT+"\" start cmd");
                synchronized(res) {
                    if(res.expandSelectedCategories.size() == 0) {
                        Log.i(me, "Can not next. No categopries exist");
                        return;
                    }
                    Log.i(me, "Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                    if(catIdx < 0 || catIdx >= res.expandSelectedCategories.size()) {
                        catIdx = 0;
                        Log.i(me, "Reset cat. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                    }
                    int numCat = res.expandSelectedCategories.size();
                    // Makes at most one pass per category plus one (a wrap within a single
                    // category takes two), so if every category is empty the loop ends and the
                    // command is dropped instead of spinning. Example with A holding 3 headlines
                    // and B holding 2, starting at A/2: pass 1 moves to B with hdlIdx -1, and pass
                    // 2 resets it to 0 and paints B/0.
                    for(int i=0; i<=numCat; i++) {
                        HeadlinesInCategory hdls = res.headlinesCache.get(res.expandSelectedCategories.get(catIdx).uri);
                        if(hdls == null || hdls.headlines.size()==0) {
                            if(catIdx >= numCat-1) {
                                catIdx = 0;
                            } else {
                               catIdx++;
                            }
                            hdlIdx = -1;
                            Log.i(me, "Skip empty category. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                            continue;
                        } else {
                            if(hdlIdx < 0 || hdlIdx >= hdls.headlines.size()) {
                                hdlIdx = 0;
                                Log.i(me, "Reset hdlIdx. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                            } else {
                                if(hdlIdx >= hdls.headlines.size()-1) {
                                    if(catIdx >= numCat-1) {
                                        catIdx = 0;
                                    } else {
                                       catIdx++;
                                    }
                                    hdlIdx = -1;
                                    Log.i(me, "Move to next cat. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                                    continue;
                                } else {
                                    hdlIdx++;
                                    Log.i(me, "Move to next hdl in cur cat. Current index: cat=" + catIdx + ", hdlIdx=" + hdlIdx);
                                }
                            }
                            paintAllWidgets();
                            return;
                        }
                    }
                    Log.w(me, "NEXT ignored. Nothing to show as next");
                }
            }
        }

        /**
         * Uses the cache when categories were loaded within reloadInterval: loaded at t, it is
         * used up to t+300000. Otherwise every id is queued and the timer restarted, so the fetch
         * repaints them.
         */
        private void paintAllWidgets() {
            if(res != null && res.categoryTimestamp + reloadInterval >= new Date().getTime()) {
                updateRemoteViews();
            } else {
                idsPendingRepaint = copyWidgetIds();
                forceTimerKickIn();
            }
        }

        private void paintWidgets(int[] ids) {
            if(res != null && res.categoryTimestamp + reloadInterval >= new Date().getTime()) {
                updateRemoteViews(ids);
            } else {
                // Cloned so a later change to the caller's array does not alter the queue.
                idsPendingRepaint = ids.clone();
                forceTimerKickIn();
            }
        }

        /**
         * Also sets forceReload, so the immediate tick refetches every category even if the cache
         * is fresh.
         */
        final void forceTimerKickIn() {
            Log.i(me, "forceTimerKickIn()");
            synchronized(timerLock) {
                timer.cancel();
                timer.purge();
                forceReload = true;
                timer = new Timer();
                timer.schedule(createTimerTask(), 0, reloadInterval);
            }
        }

        private TimerTask createTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    updateData();
                }
            };
        }

        private void updateRemoteViews() {
            int[] idsAll = copyWidgetIds();
            updateRemoteViews(idsAll);
        }

        /**
         * buildUpdate here never returns null, so some view is always sent; an exception falls
         * back to per-id retries in the base class.
         */
        private void updateRemoteViews(int[] ids) {
            RemoteViews updateViews = buildUpdate(this);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            if(manager != null) {
                Log.i(me, "Update remote view of widget: " +  WidgetUtils.intArray2String(ids));
                try {
                    manager.updateAppWidget(ids, updateViews);
                    onUpdateWidgetSuccess(ids);
                } catch(Exception e) {
                    Log.e(me, "updtRmtVws excp: " + BloombergHelper.fmtExcp(e));
                    onUpdateWidgetFailed(me, manager, ids, updateViews);
                }
            } else {
                Log.e(me, "No appWdgtMgr to updateRemoteViews: " + WidgetUtils.intArray2String(ids));
            }
        }

        /* note - this is running on an reloadInterval timer */
        final void updateData() {
            String me2 = "updtData() ";
            String quitShutDowm = "abort as svc is shutting down";
            Log.i(me, me2 + "called");

            // numWidgets and shuttingDown are read without locks as quick early exits;
            // shuttingDown is checked again under shutDownLock below.
            if(numWidgets==0) {
                Log.i(me, me2 + "do nothing as NO widget exists");
                return;
            }

            if(shuttingDown) {
                Log.i(me, me2 + quitShutDowm);
                return;
            }

            // Forced reloads and pending repaints run even with the screen off; only routine ticks
            // are skipped.
            if(!forceReload && idsPendingRepaint==null && shouldIgnoreThisUpdt(me)) {
                return;
            }
            // The rest runs under shutDownLock, which onDestroy waits on; shuttingDown is checked
            // again inside in case it was set while this thread waited.
            synchronized (shutDownLock) {
                if(shuttingDown) {
                    Log.i(me, me2 + quitShutDowm);
                    return;
                }
                Date today = new Date();
                // Fetch when forced, while retrying, with no cache, or once categories are
                // reloadInterval old: loaded at t, a tick at t+300000 reloads.
                if(forceReload || retryCnt>0 || res == null || res.categoryTimestamp + reloadInterval <= today.getTime()) {
                    // During retries all ids are queued, so the fetch repaints them and
                    // buildUpdate can judge again whether data is still missing.
                    if(retryCnt>0 && idsPendingRepaint == null) {
                        idsPendingRepaint = copyWidgetIds();
                    }
                    Log.i(me, me2 + "calling getWidgetData()...");
                    getWidgetData();
                }
            }
        }

        // rebuild the view from the cached headlines
        private RemoteViews buildUpdate(Context context) {
            // Chooses the EULA, offline or online panel; on the online path it repairs the
            // indexes, fills category, headline and time, and reports missing data to
            // postBuildUpdate.
            RemoteViews updateViews;

            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_news);
            if(!isEulaAgreed()) {
                updateViews.setViewVisibility(R.id.w_offline, View.GONE);
                updateViews.setViewVisibility(R.id.w_online, View.GONE);
                updateViews.setViewVisibility(R.id.w_EULA, View.VISIBLE);
                
                Intent intentApp = new Intent(context, Main.class);
                intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
                return updateViews;
            }
            // No categories loaded yet: the offline panel shows, and postBuildUpdate is not
            // reached, so no retry starts from here.
            if(res == null || res.expandSelectedCategories.size()==0) {
                updateViews.setViewVisibility(R.id.w_EULA, View.GONE);
                updateViews.setViewVisibility(R.id.w_offline, View.VISIBLE);
                updateViews.setViewVisibility(R.id.w_online, View.GONE);
                return updateViews;
            }

            updateViews.setViewVisibility(R.id.w_EULA, View.GONE);
            updateViews.setViewVisibility(R.id.w_offline, View.GONE);
            updateViews.setViewVisibility(R.id.w_online, View.VISIBLE);
            updateViews.setOnClickPendingIntent(R.id.w_prev, createClickPendingIntent(context, "tablet.android.bloomberg.com.NEWS_PREV"));
            updateViews.setOnClickPendingIntent(R.id.w_next, createClickPendingIntent(context, "tablet.android.bloomberg.com.NEWS_NEXT"));

            boolean missingData = false;
            String category = "";
            String headline = "";
            String timestamp = "";
            // Index repair and reads run under the cache lock, so a fetch cannot clear a headline
            // list halfway through.
            synchronized (res) {
                if(catIdx < 0 || catIdx >= res.expandSelectedCategories.size()) {
                    catIdx = 0;
                }
                
                if (catIdx < res.expandSelectedCategories.size()) {
                    Category cat = res.expandSelectedCategories.get(catIdx);
                    category = cat.title;
                    HeadlinesInCategory hdlsInCat = res.headlinesCache.get(cat.uri);

                    // An index past the end, as when a category's list got shorter, restarts at
                    // the first headline.
                    if(hdlIdx < 0 || (hdlsInCat != null && hdlIdx >= hdlsInCat.headlines.size())) {
                        hdlIdx = 0;
                    }
                    // A category with no cached headlines shows the loading text and counts as
                    // missing data, which starts the retry cycle.
                    if(hdlsInCat != null && hdlIdx < hdlsInCat.headlines.size()) {
                        headline = hdlsInCat.headlines.get(hdlIdx).title;

                        Intent intentApp = new Intent(context, Main.class);
                        intentApp.setAction("android.intent.action.MAIN");
                        intentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentApp.addCategory("tablet.android.bloomberg.com.OPEN_APP_NEWS");
                        // The extras tell the main activity which story to open;
                        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent,
                        // which matters because request code 0 is used for every headline.
                        intentApp.putExtra("type", "pending");
                        intentApp.putExtra("cmd", "Show_News_Story");
                        intentApp.putExtra("story_url",hdlsInCat.headlines.get(hdlIdx).guid);
                        intentApp.putExtra("category", category);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
                        updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
                        // pubDate is turned into a Date and formatted by WidgetUtils for the
                        // timestamp line.
                        timestamp = WidgetUtils.lastUpdateTime(context, new Date(hdlsInCat.headlines.get(hdlIdx).pubDate), me);
                    } else {
                        headline = (String)getResources().getText(R.string.loadingDots);
                        missingData = true;
                        Log.w("WidgetBB", "BadIdx: " + hdlIdx);
                    }
                } else {
                    category = (String)getResources().getText(R.string.loadingDots);
                    missingData = true;
                    Log.w("WidgetBB", "BadIdx: " + catIdx);
                }

                updateViews.setTextViewText(R.id.w_category, category);
                updateViews.setTextViewText(R.id.w_headline, headline);
                updateViews.setTextViewText(R.id.w_timestamp, timestamp);

                //Get the Play symbol and rotate it 180
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_media_play);
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                Matrix mtx = new Matrix();
                mtx.postRotate(180);
                Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);                

                //add it back to the layout
                updateViews.setImageViewBitmap(R.id.w_leftarrow, rotatedBMP);

                // Runs while holding res; it may also take timerLock to reschedule the timer.
                postBuildUpdate(missingData);
            }

            return updateViews;
        }

        /**
         * Runs on the timer thread. Loads the selected categories, refreshes stale headline lists,
         * then publishes the category list and its timestamp together under the res lock.
         * shuttingDown is checked between slow steps so shutdown is not held up. Returns false on
         * shutdown or exception, true otherwise even when nothing new arrived.
         */
        private boolean getWidgetData() {
            String me2 = "getWidgetData() ";
            String quitWhenShutDown = "abort due to shutting down in progress";
            Log.i(me, me2 + "called");
            boolean gotNewData = false;
            try {
                if(shuttingDown) {
                    Log.w(me, me2 + quitWhenShutDown);
                    return false;
                }
                ArrayList<Category> categories = DatabaseManager.getInstance().getCategories();
                // Taken before the headlines load, so the category timestamp marks the start of
                // this load.
                long catTimestamp = (new Date()).getTime();

                if(shuttingDown) {
                    Log.w(me, me2 + quitWhenShutDown);
                    return false;
                }

                ArrayList<Category> activeCategories = new ArrayList<Category>();
                for (Category cat : categories) {
                    // Only categories that are both checked and expanded are shown.
                    if (cat.checked && cat.expanded) {
                        activeCategories.add(cat);
                    }
                }
                if (activeCategories.size() == 0 ) {
                    // use world wide as default if no category is active
                    Category defCat = new Category();
                    defCat.title = defNewsCat;
                    defCat.uri = "topworldwide.xml";
                    defCat.checked = true;
                    defCat.expanded = true;
                    activeCategories.add(defCat);
                }

                long newsTimestamp = WidgetUtils.getNewsTimeStamp(this);
                // When the stored news timestamp is older than reloadInterval, the database is
                // skipped and headlines come straight from the network.
                boolean dataAging = newsTimestamp + reloadInterval < (new Date()).getTime();
                Log.i(me, me2 + "headline data on DB is aging: " + dataAging);
                
                for(Category cat : activeCategories) {
                    if(shuttingDown) {
                        Log.w(me, me2 + quitWhenShutDown);
                        return false;
                    }
                    
                    // A category is reloaded when forced, when missing from the cache, or when its
                    // headlines are older than reloadInterval.
                    boolean needLoad = forceReload;
                    if(res.headlinesCache.containsKey(cat.uri)) {
                        if(res.headlinesCache.get(cat.uri).hdlTimestamp + reloadInterval < (new Date()).getTime()) {
                            needLoad = true;
                        }
                    } else {
                        needLoad = true;
                    }
                    if(needLoad) {
                        ArrayList<NewsListItem> headlines = null;
                        if(!dataAging) {
                            headlines = DatabaseManager.getInstance().getNewsList(cat.title);
                            Log.i(me, me2 + "get headline data of cat " + cat.title + " from DB: "
                                    + (headlines==null?"null":headlines.size()));
                            if(shuttingDown) {
                                Log.w(me, me2 + quitWhenShutDown);
                                return false;
                            }
                        }
    
                        // Database empty or skipped: the featured category has its own proxy call,
                        // the others load by uri and title.
                        if(headlines == null || headlines.size()==0) {
                            if (cat.title.equals(NewsDataStore.featuredNewsCatName)) {
                                headlines = ProxyManager.getInstance().getFeaturedHeadlinesOfOneTopic(0); 
                            } else {
                                headlines = ProxyManager.getInstance().getNewsList(cat.uri, cat.title);
                            }
                            Log.i(me, me2 + "get headline data of cat " + cat.title + " from Proxy: "
                                    + (headlines==null?"null":headlines.size()));
                            if(shuttingDown) {
                                Log.w(me, me2 + quitWhenShutDown);
                                return false;
                            }
                        }
                        
                        if(headlines != null && headlines.size()>0) {
                            // An existing cached list is refilled in place under the lock, so
                            // buildUpdate never reads a half-filled list.
                            HeadlinesInCategory cachedHdls = res.headlinesCache.get(cat.uri);
                            synchronized(res) {
                                if(cachedHdls == null) {
                                    cachedHdls = new HeadlinesInCategory();
                                    cachedHdls.category = cat.title;
                                    res.headlinesCache.put(cat.uri, cachedHdls);
                                } else {
                                    cachedHdls.headlines.clear();
                                }
                                cachedHdls.headlines.addAll(headlines);
                                cachedHdls.hdlTimestamp = new Date().getTime();
                                gotNewData = true;
                            }
                        } else {
                            // A category that failed keeps its old cached headlines, if it had
                            // any.
                            Log.w(me, me2 + "Failed to get headline data for category " + cat.title);
                        }
                    }
                }

                if(shuttingDown) {
                    Log.w(me, me2 + quitWhenShutDown);
                    return false;
                }

                // Published only after every category was tried; until then buildUpdate keeps the
                // previous list.
                synchronized(res) {
                    res.expandSelectedCategories.clear();
                    res.expandSelectedCategories.addAll(activeCategories);
                    res.categoryTimestamp = catTimestamp;
                }
            } catch(Exception e) {
                Log.e(me, me2 + "Exception:" + BloombergHelper.fmtExcp(e));
                return false;
            }

            if(gotNewData) {
                forceReload = false; // At least one category got fresh headlines, so the forced reload is done
            }

            if(shuttingDown) {
                Log.w(me, me2 + quitWhenShutDown);
                return false;
            }
            // Pending ids are painted even without new data, but then stay queued, so a later
            // fetch paints them again.
            if(idsPendingRepaint != null) {
                Log.i(me, me2 + "Pending widget exist. Update remote view of :" + WidgetUtils.intArray2String(idsPendingRepaint));
                int[] ids = idsPendingRepaint;
                if(gotNewData) {
                    idsPendingRepaint = null;
                }
                updateRemoteViews(ids);
            } else {
                Log.i(me, me2 + "No pending repaint. Exits without repaint");
            }

            return true;
        }

        /**
         * Retry cycle for missing headlines. On the first miss isRetrying is set and the next tick
         * comes in 5000 ms with a Long.MAX_VALUE interval, so it fires once. Each miss adds one;
         * at the fifth the cycle ends and the 300000 ms period returns. A full paint while
         * retrying restores it too.
         */
        private void postBuildUpdate(boolean dataFiledMissing) {
            if(dataFiledMissing) {
                retryCnt++;
                Log.i(me, "Missing data field in buildUpdate for " + retryCnt + " times");
                if(isRetrying) {
                    if(retryCnt >= maxRetry) {
                        Log.w(me, "Retry reaches max times. Give up. Wait for next regular period");
                        isRetrying = false;
                        retryCnt = 0;
                        rescheduleTimer(reloadInterval, reloadInterval);
                    } else {
                        rescheduleTimer(retryDelay, Long.MAX_VALUE);
                    }
                } else {
                    isRetrying = true;
                    rescheduleTimer(retryDelay, Long.MAX_VALUE);
                }
            } else {
                if(isRetrying) {
                    Log.i(me, "buildUpdate success after retry " + retryCnt + " times");
                    isRetrying = false;
                    retryCnt = 0;
                    rescheduleTimer(reloadInterval, reloadInterval);
                } else {
                    Log.i(me, "buildUpdate success");
                }
            }
        }

        /**
         * Does nothing once onDestroy has set the timer to null, so a late paint cannot start
         * ticking again.
         */
        private void rescheduleTimer(long delay, long intvl) {
            Log.i(me, "Reschedule update timer to be " + delay + "ms later");
            synchronized(timerLock) {
                if(timer == null) {
                    return;
                }
                timer.cancel();
                timer.purge();
                timer = new Timer();
                timer.schedule(createTimerTask(), delay, intvl);
            }
        }

        /**
         * Cached headlines of one category; hdlTimestamp is when they were stored, used for the
         * staleness check.
         */
        private static class HeadlinesInCategory {
            public String category= "";
            public ArrayList<NewsListItem> headlines = new ArrayList<NewsListItem>();
            public long hdlTimestamp = 0;
        }

        /**
         * Cache for the news service; expandSelectedCategories is the order PREV and NEXT step
         * through.
         */
        private static class NewsResult {
            public ArrayList<Category> expandSelectedCategories = new ArrayList<Category>();
            public long categoryTimestamp = 0;
            public Hashtable<String, HeadlinesInCategory> headlinesCache = new Hashtable<String, HeadlinesInCategory>(); 
        }
    } // Class: News Widget Service

    //////////////////////     Inner Class: WidgetMgrSvc     //////////////////////////
    public static class WidgetMgrSvc extends Service {
        /**
         * Key of the command extra read by all three services.
         */
        public static final String CMD_KEY = "WidgetBBCmd";
        public static final String CMD_ON_UPDATE = "onUpdate";
        public static final String CMD_ON_DELETED = "onDeleted";
        public static final String CMD_WIDGET_STYLE_CHANGE = "Change_Style";
        public static final String CMD_NEWS_PREV = "news_prev";
        public static final String CMD_NEWS_NEXT = "news_next";
        public static final String CMD_MYSTOCKS_PREV = "mystocks_prev";
        public static final String CMD_MYSTOCKS_NEXT = "mystocks_next";
        /**
         * Generic step commands the manager sends to whichever content service owns the tapped
         * widget kind.
         */
        public static final String CMD_PREV = "prev";
        public static final String CMD_NEXT = "next";
        /**
         * Extra telling why ids are deleted; CANCELED skips the Delete metric.
         */
        public static final String REASON_KEY = "Reason";
        public static final String CANCELED = "canceled";
        private static final String me = "WdgtMgrSvc";
        /**
         * Extras MyScreenReceiver uses to pass the screen state into this service.
         */
        private static final String SCREEN_STATE = "screen_state";
        private static final String SCREEN_ON_OFF_CMD = "screenOnOff";
        /**
         * Static so the content services can read it through isScreenOff(); written only in
         * handleStartIntent.
         */
        private static boolean screenOff = false;

        private BroadcastReceiver mReceiver = null;

        /**
         * Widget id as a decimal string mapped to the content service class that paints it; saved
         * after each change and reloaded in onCreate.
         */
        private Hashtable<String, Class<?>> widgetIds = null;

        public static boolean isScreenOff() {
            return screenOff;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Sets up shared singletons and opens the database if needed, then restores the saved
         * styles and sends CMD_ON_UPDATE to each content service so widgets are painted again
         * after the process restarts.
         */
        @Override
        public void onCreate() {
            Log.i(me, "onCreate()");
            widgetIds = new Hashtable<String, Class<?>>();
            ContextManager.getInstance().setContext(this);
            BloombergHelper.getInstance().initialize(this);
            if(!DatabaseManager.getInstance().isOpen()) {
                DatabaseManager.getInstance().initialize(getApplicationContext());
                DatabaseManager.getInstance().open();
            }
            String oldStyles = WidgetUtils.loadWidgetStyles(this);
            Log.i(WidgetBB.WidgetMgrSvc.me, "Load saved widget styles: " + oldStyles);
            if(oldStyles != null && oldStyles.length()>0) {
                Hashtable<Class<?>, ArrayList<Integer>> wdgtsNeedUpdt = new Hashtable<Class<?>, ArrayList<Integer>>();
                // The saved string alternates id and style: 12|News|15|My Stocks gives 2 pairs. An
                // odd trailing token is dropped by the integer division, and pairs with an empty
                // field or a non-numeric id are skipped.
                String[] tokens = oldStyles.split("\\|");
                int num = tokens.length/2;
                for(int i=0; i<num; i++) {
                    if(tokens[i*2].length()>0 && tokens[i*2+1].length()>0) {
                        try {
                            int id = Integer.parseInt(tokens[i*2]);
                            String style = tokens[i*2+1];
                            Log.i(WidgetBB.WidgetMgrSvc.me, "Parsed out ID=" + id + ", style=" + style);
                            Class<?> svcClass = getSvcClass(style);
                            // Negative ids are not restored.
                            if(id >= 0 && svcClass != null) {
                                widgetIds.put(Integer.toString(id), svcClass);
                                Log.i(WidgetBB.WidgetMgrSvc.me, "Load saved style of widget id " + id + " style=" + svcClass.toString());
                                if(wdgtsNeedUpdt.containsKey(svcClass)) {
                                    wdgtsNeedUpdt.get(svcClass).add(new Integer(id));
                                } else {
                                    ArrayList<Integer> ids = new ArrayList<Integer>();
                                    ids.add(new Integer(id));
                                    wdgtsNeedUpdt.put(svcClass, ids);
                                }
                            }
                        } catch(NumberFormatException e) {
                            Log.i(WidgetBB.WidgetMgrSvc.me, "Ignore unrecognized saved widget style data");
                        }
                    }
                }
                Enumeration<Class<?>> keys = wdgtsNeedUpdt.keys();
                while(keys.hasMoreElements()) {
                    Class<?> svcClass = keys.nextElement();
                    int[] ids = WidgetUtils.ArrayList2IntArray(wdgtsNeedUpdt.get(svcClass));
                    if(ids != null && ids.length>0) {
                        Intent intentSvc = new Intent(this, svcClass);
                        intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_ON_UPDATE);
                        intentSvc.putExtra(WidgetSvc.WIDGET_IDS_KEY, (int[])ids.clone());
                        startService(intentSvc);
                    }
                }
                wdgtsNeedUpdt.clear();
            }

            super.onCreate();
            // Screen on and off broadcasts reach only receivers registered in code, so the
            // receiver is registered here for this service's lifetime.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new MyScreenReceiver();
            registerReceiver(mReceiver, filter);
            
        }

        /**
         * Saves the style table before teardown. The database is closed only when ContextManager
         * reports no activity; otherwise, if this service owned the metrics session, Metrics is
         * handed the remaining context.
         */
        @Override
        public void onDestroy() {
            Log.i(me, "onDestroy()");
            unregisterReceiver(mReceiver);
            saveKnowWidgetStyles();
            ContextManager.getInstance().setContext(null);
            boolean isSessionOwner = Metrics.endSessionIfIsOwner(this);
            if(ContextManager.getInstance().getActivity()==null) {
                DatabaseManager.getInstance().close();
            } else if(isSessionOwner) {
                Metrics.initializeIfNoOwner(ContextManager.getInstance().getContext());
            }
            super.onDestroy();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onStart(Intent intent, int startId) {
            if(intent == null) {
                Log.w(WidgetMgrSvc.me, "onStart(intent=null). Do nothing");
            } else {
                Log.i(WidgetMgrSvc.me, "onStart(" + intent.toString() + ", " + startId + ")");
                handleStartIntent(intent);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if(intent == null) {
                Log.w(WidgetMgrSvc.me, "onStartCommand(intent=null). Do nothing");
            } else {
                Log.i(WidgetMgrSvc.me, "onStartCommand(" + intent.toString());
                handleStartIntent(intent);
            }
            return START_STICKY;
        }

        /**
         * Writes the table as id|style pairs joined by |, e.g. 12|News|15|My Stocks; any class
         * other than the news service is saved as My Stocks. Hashtable order is not defined, so
         * the pair order can vary between saves.
         */
        private void saveKnowWidgetStyles() {
            if(widgetIds != null) {
                StringBuilder sb = new StringBuilder();
                Enumeration<String> keys = widgetIds.keys();
                while(keys.hasMoreElements()) {
                    String ID = keys.nextElement();
                    Class<?> svcClass = widgetIds.get(ID);
                    String style = WidgetBB.MyStocksWidgetSvc.TITLE_MY_STOCKS;
                    if(svcClass.equals(WidgetBB.NewsWidgetSvc.class)) {
                        style = WidgetBB.NewsWidgetSvc.TITLE_NEWS;
                    }
                    if(sb.length()>0) {
                        sb.append("|");
                    }
                    sb.append(ID);
                    sb.append("|");
                    sb.append(style);
                }
                String curStyle = sb.toString();
                WidgetUtils.saveWidgetStyles(this, curStyle);
                Log.i(me, "Save current known styles: " + curStyle);
            } else {
                WidgetUtils.saveWidgetStyles(this, "");
            }
        }

        private void handleStartIntent(Intent intent) {
            String cmd = intent.getStringExtra(CMD_KEY);
            if(CMD_ON_UPDATE.equals(cmd)) {
                int[] appWidgetIds = intent.getIntArrayExtra(WidgetSvc.WIDGET_IDS_KEY);
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_ON_UPDATE + "\" start cmd. IDs=" + WidgetUtils.intArray2String(appWidgetIds));
                Hashtable<Class<?>, ArrayList<Integer>> wdgtsNeedUpdt = new Hashtable<Class<?>, ArrayList<Integer>>();
                for(int i=0; i<appWidgetIds.length; i++) {
                    Class<?> svcClass;
                    String ID = Integer.toString(appWidgetIds[i]);
                    // An id not yet in the table defaults to the stocks service and is saved at
                    // once.
                    if(!widgetIds.containsKey(ID)) {
                        svcClass = getSvcClass(null); // Force it to default: MyStocks widget
                        Log.i(WidgetMgrSvc.me, "First update to widget " + appWidgetIds[i] + ". Set to default svc: " + svcClass.toString());
                        widgetIds.put(ID, svcClass);
                        saveKnowWidgetStyles();
                    } else {
                        svcClass = widgetIds.get(ID);
                        Log.i(WidgetMgrSvc.me, "Update existing widget " + appWidgetIds[i] + " with svc " + svcClass.toString());
                    }

                    // Ids are grouped per service so each service gets one CMD_ON_UPDATE carrying
                    // all of its ids.
                    if(wdgtsNeedUpdt.containsKey(svcClass)) {
                        wdgtsNeedUpdt.get(svcClass).add(new Integer(appWidgetIds[i]));
                    } else {
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        ids.add(new Integer(appWidgetIds[i]));
                        wdgtsNeedUpdt.put(svcClass, ids);
                    }
                }

                Enumeration<Class<?>> keys = wdgtsNeedUpdt.keys();
                while(keys.hasMoreElements()) {
                    Class<?> svcClass = keys.nextElement();
                    ArrayList<Integer> ids = wdgtsNeedUpdt.get(svcClass);
                    int[] ids2 = WidgetUtils.ArrayList2IntArray(ids);
                    if(ids2 != null && ids2.length > 0) {
                        Intent intentSvc = new Intent(this, svcClass);
                        intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_ON_UPDATE);
                        intentSvc.putExtra(WidgetSvc.WIDGET_IDS_KEY, (int[])ids2.clone());
                        startService(intentSvc);
                    }
                }
                wdgtsNeedUpdt.clear();
            } else if(CMD_ON_DELETED.equals(cmd)) {
                int[] appWidgetIds = intent.getIntArrayExtra(WidgetSvc.WIDGET_IDS_KEY);
                String reason = intent.getStringExtra(REASON_KEY);
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_ON_DELETED + "\" start cmd. IDs="
                        + WidgetUtils.intArray2String(appWidgetIds) + ", Reason="
                        + (reason==null?"null":reason));
                Hashtable<Class<?>, ArrayList<Integer>> wdgtsNeedDel = new Hashtable<Class<?>, ArrayList<Integer>>();
                for(int i=0; i<appWidgetIds.length; i++) {
                    Class<?> svcClass;
                    String ID = Integer.toString(appWidgetIds[i]);
                    // Unknown ids are ignored, so a repeated deletion does nothing.
                    if(!widgetIds.containsKey(ID)) {
                        Log.w(WidgetMgrSvc.me, "Widget " + appWidgetIds[i] + "(" + ID + ") doesn't exist! Ignore deletion");
                    } else {
                        svcClass = widgetIds.remove(ID);
                        saveKnowWidgetStyles();
                        Log.i(WidgetMgrSvc.me, "Delete existing widget " + appWidgetIds[i] + " with svc " + svcClass.toString());
                        if(!CANCELED.equals(reason)) {
                            WidgetMetrics.reportAction("Delete");
                        }
                        if(wdgtsNeedDel.containsKey(svcClass)) {
                            wdgtsNeedDel.get(svcClass).add(new Integer(appWidgetIds[i]));
                        } else {
                            ArrayList<Integer> ids = new ArrayList<Integer>();
                            ids.add(new Integer(appWidgetIds[i]));
                            wdgtsNeedDel.put(svcClass, ids);
                        }
                    }
                }

                Enumeration<Class<?>> keys = wdgtsNeedDel.keys();
                while(keys.hasMoreElements()) {
                    Class<?> svcClass = keys.nextElement();
                    int[] ids = WidgetUtils.ArrayList2IntArray(wdgtsNeedDel.get(svcClass));
                    if(ids != null && ids.length > 0) {
                        Intent intentSvc = new Intent(this, svcClass);
                        intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_ON_DELETED);
                        intentSvc.putExtra(WidgetSvc.WIDGET_IDS_KEY, (int[])ids.clone());
                        startService(intentSvc);
                    }
                }
                wdgtsNeedDel.clear();
            } else if(CMD_WIDGET_STYLE_CHANGE.equals(cmd)) {
                int id = intent.getIntExtra(WidgetSvc.ID_KEY, -1);
                String oldStyle = intent.getStringExtra(WidgetSvc.OLD_STYLE_KEY);
                String newStyle = intent.getStringExtra(WidgetSvc.NEW_STYLE_KEY);
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_WIDGET_STYLE_CHANGE + "\" start cmd. id="
                        + id + ", oldStyle=" + oldStyle + ", newStyle=" + newStyle);
                Class<?> svcClassOld = getSvcClass(oldStyle);
                Class<?> svcClassNew = getSvcClass(newStyle);
                // getSvcClass never returns null. Styles that map to the same class, such as two
                // unknown names, change nothing.
                if(svcClassOld.equals(svcClassNew)) {
                    Log.i(WidgetMgrSvc.me, "Widget svc class stay the same. Ignored. " + svcClassOld.toString());
                } else {
                    String ID = Integer.toString(id);
                    if(widgetIds.containsKey(ID)) {
                        widgetIds.remove(ID);
                    }
                    // The table and saved string are updated before the services hear of it; both
                    // the old and the new owner then get the same intent and each checks the style
                    // names itself.
                    widgetIds.put(ID, svcClassNew);
                    saveKnowWidgetStyles();
                    sendStyleChngEvntToSvc(this, svcClassOld, id, oldStyle, newStyle);
                    sendStyleChngEvntToSvc(this, svcClassNew, id, oldStyle, newStyle);
                }
            } else if(CMD_NEWS_PREV.equals(cmd)) {
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_NEWS_PREV + "\" start cmd");
                WidgetBB.sendSimpleCmd2Service(this, NewsWidgetSvc.class, CMD_PREV);
            } else if(CMD_NEWS_NEXT.equals(cmd)) {
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_NEWS_NEXT + "\" start cmd");
                WidgetBB.sendSimpleCmd2Service(this, NewsWidgetSvc.class, CMD_NEXT);
            } else if(CMD_MYSTOCKS_PREV.equals(cmd)) {
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_MYSTOCKS_PREV + "\" start cmd");
                WidgetBB.sendSimpleCmd2Service(this, MyStocksWidgetSvc.class, CMD_PREV);
            } else if(CMD_MYSTOCKS_NEXT.equals(cmd)) {
                Log.i(WidgetMgrSvc.me, "Handle \"" + CMD_MYSTOCKS_NEXT + "\" start cmd");
                WidgetBB.sendSimpleCmd2Service(this, MyStocksWidgetSvc.class, CMD_NEXT);
            } else if(SCREEN_ON_OFF_CMD.equals(cmd)) {
                // Stored in the static flag that shouldIgnoreThisUpdt reads.
                screenOff = intent.getBooleanExtra(SCREEN_STATE, false);
                Log.i(WidgetMgrSvc.me, "Handle \"" + SCREEN_ON_OFF_CMD + "\" start cmd. " + (screenOff ? "OFF" : "ON"));
            }
        }

        /**
         * Only the exact news title maps to the news service; null or any other text maps to the
         * stocks service.
         */
        private Class<?> getSvcClass(String style) {
            return WidgetBB.NewsWidgetSvc.TITLE_NEWS.equals(style)
                 ? WidgetBB.NewsWidgetSvc.class
                 : WidgetBB.MyStocksWidgetSvc.class;
        }

        /**
         * Keeps its own last screen state and relays each screen broadcast to the service as a
         * command, so the static flag is written only on the service's command path.
         */
        private class MyScreenReceiver extends BroadcastReceiver {

            private boolean screenOff;

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    screenOff = true;
                } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    screenOff = false;
                }
                Intent i = new Intent(context, WidgetMgrSvc.class);
                i.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.SCREEN_ON_OFF_CMD);
                i.putExtra(WidgetMgrSvc.SCREEN_STATE, screenOff);
                context.startService(i);
            }
        }
        
        @SuppressWarnings("unused")
        private void dumpWidgetIds() {
            Log.i(me, "Dump of widgetIds:");
            Enumeration<String> keys = widgetIds.keys();
            while(keys.hasMoreElements()) {
                String ID = keys.nextElement();
                Class<?> svcClass = widgetIds.get(ID);
                Log.i(me, "  " + ID + ":  " + svcClass.toString());
            }
        }
        /**
         * Carries the full change so the receiving content service can tell from the two style
         * names whether to add or remove the id.
         */
        private void sendStyleChngEvntToSvc(Context context, Class<?> svcClass, int widgetId, String oldStyle, String newStyle) {
            Intent intentSvc = new Intent(context, svcClass);
            intentSvc.putExtra(WidgetMgrSvc.CMD_KEY, WidgetMgrSvc.CMD_WIDGET_STYLE_CHANGE);
            intentSvc.putExtra(WidgetSvc.ID_KEY, widgetId);
            intentSvc.putExtra(WidgetSvc.OLD_STYLE_KEY, oldStyle);
            intentSvc.putExtra(WidgetSvc.NEW_STYLE_KEY, newStyle);        
            context.startService(intentSvc);        
        }
    } // Class: WidgetMgrSvc   
}
