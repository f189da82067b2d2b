/*
 * Keeps one lazily created shared instance that holds an activity and a general context, and hands
 * out whichever is best to use. The setters and getters all lock the instance, so they can be
 * called from any thread.
 */
package com.torlelor.android.tablet.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torlelor.android.tablet.util.BloombergHelper;

public class ContextManager {
	private static final String me = "CntxtMgr";
	private static ContextManager inst = null;
	
	//our own activity; preferred over the general context when set
	private Activity act = null;
	
	//this is a general context (e.g. Application Context)
	private Context context = null;
	
	private ContextManager() {
	}
	
	/**
	 * Locking on the class makes sure only one instance is ever created, even when threads race on
	 * the first call.
	 */
	public static synchronized ContextManager getInstance() {
		if (null == inst) {
			inst = new ContextManager();
			Log.i(me, "is being created");
		}
		return inst;
	}
	
	public synchronized void setActivity(Activity a) {
		this.act = a;
		Log.i(me, "Activity set to " + (a== null ? "null" : BloombergHelper.stripPkgName(a.getClass().toString())));
	}
	
	public synchronized Activity getActivity() {
		return this.act;
	}

	public synchronized void setContext(Context c) {
		this.context = c;
		Log.i(me, "Context set to " + (c== null ? "null" : BloombergHelper.stripPkgName(c.getClass().toString())));
	}
	
	public synchronized Context getContext() {
		// Returns null when neither value has been set.
		return (null == act ? this.context : act);
	}
	

}
