package com.torlelor.android.tablet.managers;

/**
 * Single instance which keeps track of pre-roll ads rules. 
 */
public class PreRollAdsManager 
{
	public static final int POLICY_RELAXED                 = 0;
	public static final int POLICY_MUST_WATCH_ALL_OR_VISIT_SITE = 1; // User must watch all ads and or visit sponsor site
	
	private static PreRollAdsManager instance = null;
	
	private static boolean skipFirstVideo  = true;
	private static int  preRollInterval = 2;  // a pre-roll is played every preRollInterval videos
	private static int  policy          = 1;  // policy
	
	// state variables
	private int numVideosPlayed = 0;
	
	private PreRollAdsManager()
	{
		
	}
	
	public static synchronized PreRollAdsManager getInstance()
	{
		if ( instance == null )
		{
			instance = new PreRollAdsManager();
		}
    	return instance;
	}
	
	/**
	 * Example with skipFirst true and interval 2: counts 0 and 1 give no pre-roll, 2 gives one, 3
	 * none, 4 one. Under the strict policy a true result leaves the count unchanged, so later
	 * calls keep returning true until confirmAdsWatchedOrSponsorSiteVisited() is called.
	 */
	public boolean ifNeedToPlayPreRoll()
	{
		boolean playPreRoll = false;
		
		if (numVideosPlayed == 0)
		{
			if (skipFirstVideo)
			{
				playPreRoll = false;
			}
			else 
			{
				playPreRoll = true;
			}
		}
		else
		{
			// An interval of 0 makes this modulo throw ArithmeticException.
			if ( (numVideosPlayed%preRollInterval) == 0 )
			{
				playPreRoll = true;
			}
		}
		
		// Reminder: 
		//   - Can't keep increasing this counter when the policy is POLICY_MUST_WATCH_ALL_OR_VISIT_SITE
		//     otherwise the counter can alaws be there > preRollInterval no matter how many times 
		//     this function is called. We should only increase the counter when we know the user has watched the whole preroll ads
		//   - If the policy is POLICY_RELAXED, increasing the counter directly 
		if ( !playPreRoll || (policy != POLICY_MUST_WATCH_ALL_OR_VISIT_SITE) )
		{
			numVideosPlayed++;
		}
		
		return playPreRoll;
	}
	
	/**
	 * Under the relaxed policy the count was already advanced in ifNeedToPlayPreRoll(), so nothing
	 * is added here.
	 */
	public void confirmAdsWatchedOrSponsorSiteVisited()
	{
		if( policy==POLICY_MUST_WATCH_ALL_OR_VISIT_SITE )
		{
		    numVideosPlayed++;
		}
	}
	
	/**
	 * interval is not checked here and must be positive.
	 */
	public static void setRule(boolean skipFirst, int interval)
	{
		skipFirstVideo      = skipFirst;
		preRollInterval     = interval;
	}
	
	public static void setPolicy( int p )
	{
		// Any other value is ignored and the current policy stays.
		if((p==POLICY_RELAXED) || (p==POLICY_MUST_WATCH_ALL_OR_VISIT_SITE))
			policy = p;
	}
	
	public static int getPolicy()
	{
	    return policy;
	}
		
}
