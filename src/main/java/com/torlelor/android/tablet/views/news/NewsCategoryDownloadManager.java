/*
 * Keeps one shared table of integer status values keyed by category name, plus a download task
 * that fetches the news category list. Every read and write of the table locks on the table
 * itself, so the table can be used from several threads. The task gets the list from ProxyManager
 * and passes it, together with its URL, to NewsDataStore.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.util.Log;

import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.DownloadDataManager;
import com.torlelor.android.tablet.managers.ProxyManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class NewsCategoryDownloadManager extends DownloadDataManager {
    public static String me = "NewsCategoryDownloadTask";

    private static NewsCategoryDownloadManager mgr = null;

    /**
     * Hashtable rejects null keys, so a null category name throws NullPointerException in every
     * accessor below.
     */
    private Hashtable<String, Integer> newsCategoryStatus = new Hashtable<String, Integer>();

    public NewsCategoryDownloadManager(Activity activity) {
        super(1);
    }

    /**
     * The instance is created on first use; the method is synchronized so that two threads calling
     * it at once still share a single manager.
     */
    public static synchronized NewsCategoryDownloadManager getInstance() {
        if (null == mgr) {
            mgr = new NewsCategoryDownloadManager(ContextManager.getInstance().getActivity());
        }
        return mgr;
    }

    @Override
    public String getName() {
        return "[NewsCategory] ";
    }

    /**
     * Clears the status of all categories
     */
    public void refresh() {
        synchronized (newsCategoryStatus) {
            newsCategoryStatus.clear();
        }
    }

    public int getNewsCategoryStatus(String category) {
        synchronized (newsCategoryStatus) {
            Integer status = newsCategoryStatus.get(category);
            // A category that was never set, was reset, or was cleared by refresh() reads as 0, so
            // callers cannot tell these cases apart.
            return status == null ? 0 : status;
        }
    }

    public void resetNewsCategoryStatus(String category) {
        synchronized (newsCategoryStatus) {
            newsCategoryStatus.remove(category);
        }
    }

    public void setNewsCategoryStatus(String category, int status) {
        synchronized (newsCategoryStatus) {
            newsCategoryStatus.put(category, new Integer(status));
        }
    }

    public static class NewsCategoryDownloadTask extends DownloadDataManager.DownloadDataTask {

        public NewsCategoryDownloadTask(Object reqstr, int priority) {
            super(reqstr, priority, "http://mobapp.example/apps/business/newscategories");
        }

        @Override
        protected Object downloadIt() {
            ArrayList<Category> rtn = ProxyManager.getInstance().getCategories();
            return rtn;
        }

        @Override
        public String getName() {
            return "NewsCatDnldTsk";
        }

        @Override
        protected void afterDownload(Object result) {
            ArrayList<Category> lst = (ArrayList<Category>) result;
            // A null or empty list is only logged; the result is still forwarded below, so
            // NewsDataStore is notified even when nothing arrived.
            if (null == lst || 0 == lst.size()) {
                Log.i(me, "Returned category list is either null or empty");
            } else {
                Log.i(me, "After downloading:" + lst.size());
            }
            NewsDataStore.getInstance().onCatsListAvailable(getUrl(), lst);
        }
    }
}
