/*
 * Static front end over the FlurryAgent analytics library. Each report helper packs its values
 * into a fresh String-to-String map and passes it to onEvent, which forwards the event to Flurry
 * and, in debuggable builds, also logs it with its key=value pairs. Session handling is separate:
 * initializeIfNoOwner opens a Flurry session only when none is open and records the calling
 * Context as owner, and endSessionIfIsOwner closes it only for that same Context. Both session
 * methods take the shared sessionLock before touching owner, so a start and an end cannot
 * interleave.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.util.Log;

import com.torlelor.android.tablet.util.BloombergHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Metrics {
		
	/*************************************************************************
	 * Metrics strings
	 *************************************************************************/
	public static final String	METRICS_PARAM_REFRESH		= "Refresh";
	public static final String	METRICS_PARAM_ACTION		= "Action";
	public static final String	METRICS_PARAMVAL_CANCEL		= "Cancel";
	public static final String	METRICS_PARAMVAL_TAKE		= "Take";
	public static final String	METRICS_PARAMVAL_LEAVE		= "Leave";
	public static final String	METRICS_PARAMVAL_LANDSCAPE	= "Orientation-L";
	public static final String	METRICS_PARAMVAL_PORTRAIT	= "Orientation-P";
	public static final String	METRICS_PARAMVAL_SWIPE		= "Swipe";
	public static final String	METRICS_PARAM_SECURITIES	= "Securities";
	public static final String	METRICS_PARAMVAL_GRPEXPAND	= "GroupExpand-";
	public static final String	METRICS_PARAM_MOVERSEL		= "MoverSelected";
	public static final String	METRICS_PARAMVAL_SHOW		= "Shown";
	public static final String	METRICS_PARAM_OPENADS		= "OpenAds";
	public static final String	METRICS_PARAM_DISMISSADS	= "DismissAds";
	public static final String	METRICS_EVENT_ADS			= "Ads";
	public static final String	METRICS_EVENT_PROMOTION 	= "Promotion";	
	
	/*************************************************************************
	 * Member variables
	 *************************************************************************/
	// Note this class here should not do anything unrelated to metrics (e.g., all other business logics)
	// If you feel for your report the need to go beyond the existing methods, just add some new method to 
	// assist the report here
	private static final String	me	= "Metrics";
	/**
	 * Guards every read and write of owner, so checking it and then changing it happen as one
	 * step.
	 */
	private static Object sessionLock = new Object();
	/**
	 * The Context that opened the current session, or null when no session is open; it is compared
	 * by identity when ending.
	 */
	private static Context owner = null;

	/*************************************************************************
	 * APIs
	 *************************************************************************/
	private Metrics() {	}

	/**
	 * A null map sends the bare event; an empty map takes the parameter branch and logs an empty
	 * list after the event name.
	 */
	public static void onEvent(String evt, Map<String, String> parameters) {
		if (null == parameters) {
			FlurryAgent.onEvent(evt);
			if (BloombergHelper.getInstance().isDebuggable()) {
				Log.w(me, "Rpt event [" + evt + "] with NO parameters");
			}
		} else {
			FlurryAgent.onEvent(evt, parameters);		
			if (BloombergHelper.getInstance().isDebuggable()) {
				// The debug line joins pairs as "k1=v1, k2=v2", with a separator only before the
				// second and later pairs; their order follows the map's key iteration, which a
				// HashMap does not fix.
				StringBuilder sb = new StringBuilder(64);
				Set<String> kys = parameters.keySet();
				for (String ky : kys) {
					String val = parameters.get(ky);
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(ky);
					sb.append("=");
					sb.append(val);
				}
				Log.w(me, "Rpt event [" + evt + "] " + sb.toString());		
			}		
		}
	}
	
	/**
	 * Wraps one property in a new map; for example, reportEvent("Ads", "OpenAds", url) sends event
	 * "Ads" with {OpenAds=url}.
	 */
	public static void reportEvent(String evt, String propName, String propVal) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(propName, propVal);
		onEvent(evt, parameters);
	}

	public static void reportAction(String evt, String action) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(METRICS_PARAM_ACTION, action);
		onEvent(evt, parameters);
	}
	
	/**
	 * Sends two parameters: Action=Refresh, and Refresh=who to record where the refresh came from.
	 */
	public static void reportRefreshAction(String evt, String who) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(METRICS_PARAM_ACTION, METRICS_PARAM_REFRESH);
		parameters.put(METRICS_PARAM_REFRESH, who);
		onEvent(evt, parameters);
	}

	public static void reportLeaveAction(String evt) {
		reportAction(evt, METRICS_PARAMVAL_LEAVE);
	}

	public static void reportOrientation(String evt, String orientationPropName) {
		reportEvent(evt, orientationPropName, getOrientationValue());
	}

	/**
	 * Reads the orientation from the helper singleton at each call rather than caching it.
	 */
	public static String getOrientationValue() {
		return BloombergHelper.getInstance().isPortraitMode() ? METRICS_PARAMVAL_PORTRAIT : METRICS_PARAMVAL_LANDSCAPE;
	}

	public static void reportOpenAds(String willOpenUrl) {
		reportEvent(METRICS_EVENT_ADS, METRICS_PARAM_OPENADS, willOpenUrl);
	}

	public static void reportDismissAds(String method) {
		reportEvent(METRICS_EVENT_ADS, METRICS_PARAM_DISMISSADS, method);
	}	
	
	// The below might be called from several templates so we need to ensure the Flurry Agent is initialized only once
	public static void initializeIfNoOwner(Context context) {
		// Only the first caller opens a session, and so does the first caller after the owner has
		// ended it; calls from any other Context while a session is open change nothing.
		synchronized (sessionLock) {
			if (owner == null) {
				owner = context;
				// The session key passed to Flurry depends on whether the build is debuggable.
				if (BloombergHelper.getInstance().isDebuggable()) {
					FlurryAgent.onStartSession(context, "YOUR_FLURRY_DEBUG_API_KEY");
					Log.i(me, "FlurryAgent initialized in debug mode by " + BloombergHelper.stripPkgName(context.toString()));
				} else {
					FlurryAgent.onStartSession(context, "YOUR_FLURRY_RELEASE_API_KEY");	
					Log.i(me, "FlurryAgent initialized in release mode by " + BloombergHelper.stripPkgName(context.toString()));
				}
			}
		}
	}

	/**
	 * Terminate the metrics session if the given context is the one that started it
	 * 
	 * @param context
	 */
	public static boolean endSessionIfIsOwner(Context context) {
		synchronized (sessionLock) {
			boolean rtn = false;
			// This compares by reference, not equals: only the exact Context instance that opened
			// the session can end it. For any other Context it returns false and the session stays
			// open.
			if (owner != null && owner == context) {
				rtn = true;
				FlurryAgent.onEndSession(owner);
				// Clearing owner lets the next initializeIfNoOwner call start a new session.
				owner = null;
				Log.i(me, "FlurryAgent endSession by " + BloombergHelper.stripPkgName(context.toString()));
			}
			return rtn;
		}
	}
	
	/*************************************************************************
	 * Promotion report
	 *************************************************************************/
	public static void reportPromotionActionShown() {
		reportPromotionAction(METRICS_PARAMVAL_SHOW);
	}

	public static void reportPromotionActionTaken() {
		reportPromotionAction(METRICS_PARAMVAL_TAKE);
	}

	public static void reportPromotionActionCancel() {
		reportPromotionAction(METRICS_PARAMVAL_CANCEL);
	}
	
	/**
	 * All promotion reports use the "Promotion" event, with Action set to Shown, Take or Cancel.
	 */
	private static void reportPromotionAction(String action) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(METRICS_PARAM_ACTION, action);
		Metrics.onEvent(METRICS_EVENT_PROMOTION, parameters);
	}

}
