package com.torlelor.android.tablet.managers;

import android.util.Log;

import com.torlelor.android.tablet.entity.ConfigSettings;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.TimerTask;

/**
 * Singleton that periodically reloads ConfigSettings from the proxy, saves them to the database
 * and reschedules itself on its own timer thread.
 */
public class ConfigManager {
	private static final String me = "cfgMgr: ";
	public static final long freqDefChkCfg = 30000L;
	public static final long freqDefChkCfgFailed = 10000L;
	private static ConfigManager inst = new ConfigManager();
	private ConfigSettings config = null;
	private Object cfgLock = new Object();
	private boolean flgCurrCfgLoadFailed = false;
	private long timeCurrCfgLoadTS = 0; //when was the _CURRENT_ loaded config last tried to load? the "result" of the load attemp is stored in flgCurrCfgLoadFailed
	private SafeTimer timerCfgReload = null;
	private boolean shutdown = false;
	
	public static ConfigManager getInstance() {
		return inst;
	}
	
	public ConfigManager() {
		if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
			Log.i("Bloomberg", me + "Creating...");
		timerCfgReload = new SafeTimer("cfgTmr: ");
		if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
			Log.i("Bloomberg", me + "Created");
	}
	
	public ConfigSettings getConfig() {
		return config;
	}
	
	public void setConfig(ConfigSettings config) {
		this.config = config;
	}

	public void start() {
		if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
			Log.i("Bloomberg", me + "Starting...");
		// When nothing is saved, an empty ConfigSettings is used so later reads of config, such as
		// hasCfgFromBackend, never meet null.
		this.config = DatabaseManager.getInstance().getConfigSettings();
		if (null == this.config) {
			this.config = new ConfigSettings();	//saved config is null; create a DUMMY config for temp usage
		}
			
		// Cleared before scheduling, because setTimer4NextReload does not schedule anything while
		// shutdown is set.
		shutdown = false;
		setTimer4NextReload(false);
		
		if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
			Log.i("Bloomberg", me + "Started");
	}
	
	/**
	 * This method clears the reload timer and schedules the config reload at proper time.
	 * @param bCheckLastReload: whether the result of the last reload attempt is taken into account
	 */
	private void setTimer4NextReload(boolean bCheckLastReload) {
		if (timerCfgReload != null)
			timerCfgReload.clear();
		if (shutdown) {
			if (BloombergHelper.isLogEnabled("Bloomberg", 5, me))
				Log.i("Bloomberg", me + "No schdlReld timer. Shutdown");
			return;
		}
		
		// Delay 0 means reload right away; that is the case with no backend config, the screen on
		// and no recorded failure.
		long delay = 0; //how long to delay for the next TRY
		if (!hasCfgFromBackend()) //CD does not have a config (determine corresponding scheduling policy)
		{
			if (BloombergHelper.isScreenOff(ContextManager.getInstance().getContext()))
				delay = freqDefChkCfg;
			else if (bCheckLastReload && flgCurrCfgLoadFailed)
				delay = freqDefChkCfgFailed;
		}
		else //CD has an in-force config remains valid then. 
		{
			if (BloombergHelper.isScreenOff(ContextManager.getInstance().getContext()))
				delay = freqDefChkCfg;
			else {
				// Example: config updated 12000 ms ago gives 12000 - 30000 = -18000, so the next
				// load runs in 18000 ms.
				long aa = getCfgPastDue();
				Log.i("Bloomberg", me + "pastDue = " + aa);
				if (aa < 0)
				{
					delay = -aa;
					Log.i("Bloomberg", me + "pastDue < 0");
				}
				else if (bCheckLastReload && flgCurrCfgLoadFailed) {
					// Example: a failed try 4000 ms ago gives 4000 - 10000 = -6000, so the retry
					// waits 6000 ms; 10000 ms or more gives 0.
					long bb = BloombergHelper.now() - timeCurrCfgLoadTS - freqDefChkCfgFailed; //how long we should wait for the next attemp?
					Log.i("Bloomberg", me + "pastDue2=" + bb);
					if (bb < 0)
						delay = -bb;
				}
				else Log.i("Bloomberg", me + "Most recent try is good");
			}
		}
		
		timerCfgReload.scheduleTask(new TimerTask() {
			@Override
			public void run() { 
				//runs on the timer's thread, not the UI thread
				try
				{
					loadConfig();
				}
				catch (Exception ex)
				{
					if (BloombergHelper.isLogEnabled("Bloomberg", 6, me))
						Log.e("Bloomberg", me + "Load config excp: ", ex);
				}
				//we are still under the timer's own thread, no procedure is waiting any timer events
				//so it's safe to simpley reset the timer here
				setTimer4NextReload(true);
			} }, delay, bCheckLastReload);
		if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
			Log.i("Bloomberg", me + "load config scheduled in " + delay + "ms");
	}
	

	private void loadConfig() {
		if (shutdown) {
			if (BloombergHelper.isLogEnabled("Bloomberg", 5, me))
				Log.w("Bloomberg", me + "Load config abort by shutdown");
			return;
		}
		
		// Skipping here records no failure, so the next schedule uses the screen-off delay rather
		// than the failure retry.
		if (BloombergHelper.isScreenOff(ContextManager.getInstance().getContext())) { //considering screen off
			if (BloombergHelper.isLogEnabled("Bloomberg", 5, me))
				Log.w("Bloomberg", me + "Load config skipped due to screen OFF");
			return;
		}
		
		ConfigSettings config = ProxyManager.getInstance().getConfigSettings();
		
		// Checked again after the proxy fetch because shutDown may have run while the fetch was in
		// progress.
		if (shutdown) {
			if (BloombergHelper.isLogEnabled("Bloomberg", 5, me))
				Log.w("Bloomberg", me + "Load config abort by shutdown");
			return;
		}
		
		if (null == config) {
			synchronized (cfgLock) {
				flgCurrCfgLoadFailed = true;
				timeCurrCfgLoadTS = BloombergHelper.now(); //record the cfg pull TS no matter it failed or not
			}
			if (BloombergHelper.isLogEnabled("Bloomberg", 6, me))
				Log.e("Bloomberg", me + "Load config failed");
			return;
		}
		
		if (shutdown) {
			if (BloombergHelper.isLogEnabled("Bloomberg", 5, me))
				Log.w("Bloomberg", me + "Load config abort by shutdown");
			return;
		}
		
		
		synchronized (cfgLock) {
			this.config = config;
			this.flgCurrCfgLoadFailed = false;
			this.timeCurrCfgLoadTS = BloombergHelper.now(); //record the cfg pull TS no matter it failed or not
			
			DatabaseManager.getInstance().updateConfigSettings(config);
			// Runs after config is replaced, since it reads the field, not the local.
			updatePreRollConfigurations();
			
			if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
				Log.i("Bloomberg", me + "config reloaed OK");
		}
	}

	private void updatePreRollConfigurations() {
		if (null != config) {
			int nFrequency = 2;	//default frequency
			try {
				// A missing or non-numeric value keeps the default of 2.
				nFrequency = Integer.parseInt(config.prerollFrequency);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Any value other than "true" (case ignored), null included, passes true.
			PreRollAdsManager.setRule(! "true".equalsIgnoreCase(config.firstVideoShowsAd), nFrequency);
		}
	}

	public void shutDown() {
		if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
			Log.i("Bloomberg", me + "Shutting down...");
		shutdown = true;
		//cancel any schedule
		if (timerCfgReload != null) {
			timerCfgReload.clear();
			if (BloombergHelper.isLogEnabled("Bloomberg", 4, me))
				Log.i("Bloomberg", me + timerCfgReload.getName() + "Cancelled");
		}
	}

	private boolean hasCfgFromBackend() {
		// A LastUpdateTS of 0 marks the empty placeholder config created in start.
		return (this.config.getLastUpdateTS() != 0);
	}
	
	private long getCfgPastDue() {
		//it's past due units 0 and longer. <0 means not expired
		return BloombergHelper.now() - this.config.getLastUpdateTS() - freqDefChkCfg; 
	}
	
	public static void cleanUpInstance() {
		if (null != inst)
			inst.shutDown();
	}

}
