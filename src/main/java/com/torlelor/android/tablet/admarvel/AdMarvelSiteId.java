/*
 * Lists ad site ids, each with an optional category feed file basename and an interstitial flag.
 * The constructors chain, so constants given only an id have no basename and are not interstitial.
 * Private helpers map a basename to its constant, swap the six tablet constants for their test
 * counterparts, and pick a test id from a private static flag and the current connectivity.
 * AdMarvelHelper turns the tablet constants into AdConfig objects when no configured entry
 * matches.
 */
package com.torlelor.android.tablet.admarvel;

import com.torlelor.android.tablet.managers.BloombergManager;

public enum AdMarvelSiteId {

	// Site Ids
	NEWS_HEADLINES("7118"),
	NEWS_ARTICLE_DEFAULT("7119"),
	NEWS_ARTICLE_WORLDWIDE("7120", "topworldwide.xml"),
	NEWS_ARTICLE_EXCLUSIVE("7121", "exclusive.xml"),
	NEWS_ARTICLE_BONDS("7122", "bonds.xml"),
	NEWS_ARTICLE_MOST_READ("7123", "mostread.xml"),
	NEWS_ARTICLE_COMMODITIES("7124", "commodities.xml"),
	NEWS_ARTICLE_CURRENCIES("7125", "currencies.xml"),
	NEWS_ARTICLE_ECONOMY("7126", "economy.xml"),
	NEWS_ARTICLE_EMERGING_MARKETS("7127", "emerging_markets.xml"),
	NEWS_ARTICLE_ENERGY("7128", "energy.xml"),
	NEWS_ARTICLE_FUNDS("7129", "funds.xml"),
	NEWS_ARTICLE_HEALTH_CARE("7130", "health_care.xml"),
	NEWS_ARTICLE_INSURANCE("7131", "insurance.xml"),
	NEWS_ARTICLE_MUNICIPAL_BONDS("7132", "muni_bonds.xml"),
	NEWS_ARTICLE_STOCKS("7133", "stocks.xml"),
	NEWS_ARTICLE_MUSE("7134", "muse.xml"),
	NEWS_ARTICLE_OPINION("7135", "opinion.xml"),
	NEWS_ARTICLE_POLITICS("7136", "politics.xml"),
	NEWS_ARTICLE_SPENDING("7137", "spend.xml"),
	NEWS_ARTICLE_TECHNOLOGY("7138", "technology.xml"),
	NEWS_ARTICLE_ASIA("7140", "regionasia.xml"),
	NEWS_ARTICLE_AUSTRALIA_AND_NEW_ZEALAND("7139", "regionaustralianewzealand.xml"),
	NEWS_ARTICLE_CANADA("7141", "regioncanada.xml"),
	NEWS_ARTICLE_CHINA("7142", "regionchina.xml"),
	NEWS_ARTICLE_EUROPE("7143", "regioneurope.xml"),
	NEWS_ARTICLE_FRANCE("7144", "regionfrance.xml"),
	NEWS_ARTICLE_GERMANY("7145", "regiongermany.xml"),
	NEWS_ARTICLE_INDIA("7146", "regionindia.xml"),
	NEWS_ARTICLE_ITALY("7147", "regionitaly.xml"),
	NEWS_ARTICLE_JAPAN("7148", "regionjapan.xml"),
	NEWS_ARTICLE_LATIN_AMERICA("7149", "regionlatinamerica.xml"),
	NEWS_ARTICLE_UK("7150", "regionuk.xml"),
	NEWS_ARTICLE_INTERNATIONAL_SPORTS("7151", "intsports.xml"),
	NEWS_ARTICLE_US_SPORTS("7152", "sports.xml"),
	MARKETS_MENU("7153"),
	MAKRETS_LIST_EQUITY_INDICES("7154"),
	MARKETS_LIST_COMMODITIES("7156"),
	MARKETS_LIST_BONDS("7165"),
	MARKETS_LIST_CURRENCIES("7157"),
	COMPANY_NEWS_HEADLINES("7158"),
	COMPANY_NEWS_ARTICLE("7159"),
	MY_STOCKS_LIST_SECURITIES("7160"),
	
	// Tablet
	NEWS_TABLET_L("14003"),
	NEWS_TABLET_P("14004"),
	MARKETS_TABLET_L("14005"),
	MARKETS_TABLET_P("14006"),
	MYSTOCKS_TABLET_L("14007"),
	MYSTOCKS_TABLET_P("14008"),
	
	// Test tablet Ids
    NEWS_TABLET_L_TST("18119"),
    NEWS_TABLET_P_TST("18121"),
    MARKETS_TABLET_L_TST("18108"),
    MARKETS_TABLET_P_TST("18110"),
    MYSTOCKS_TABLET_L_TST("18113"),
    MYSTOCKS_TABLET_P_TST("18115"),
        
    // Offline banner
    OFFLINE_BANNER("7164"),
	
	// INTERSTITIALS
	INTERSTITIAL_NEWS("7161",null,true),
	INTERSTITIAL_MARKETS("7162",null,true),
	INTERSTITIAL_MY_STOCKS("7163",null, true),
	
	// Test Site Ids
	TEST_INTERSTITIAL("6774",null, true),
	TEST_BANNER("5493"),
	TEST_OFFLINE_BANNER("7113");
	
	public final String siteId;
	public final String uriBasename;
	public final boolean isInterstitial;		
	
	
	/**
	 * Defaults the basename to null and, through the next constructor, the interstitial flag to
	 * false.
	 */
	private AdMarvelSiteId(String siteId) {
		this(siteId, null);
	}	
	
	private AdMarvelSiteId(String siteId, String uri) {
		this(siteId, uri, false);
	}
	
	private AdMarvelSiteId(String siteId, String uri, boolean isInterstitial) {
		this.siteId = siteId;
		this.uriBasename = uri;
		this.isInterstitial = isInterstitial;
	}
	
	/**
	 * This flag is separate from AdMarvelHelper's test flag and changes only through the private
	 * useTestAds(boolean) setter.
	 */
	private static boolean useTestAds = false;

	/**
	 * With the flag off, a constant's own id is returned. With it on, interstitials map to
	 * TEST_INTERSTITIAL, and every other constant maps to TEST_BANNER when connected or to
	 * TEST_OFFLINE_BANNER when not.
	 */
	private String getSiteId() {
		AdMarvelSiteId adMarvelSiteIdPriv = this;
		if (useTestAds) {
			if (adMarvelSiteIdPriv.isInterstitial) {
				adMarvelSiteIdPriv = TEST_INTERSTITIAL;
			} else if (BloombergManager.getInstance().isConnected()) {
				adMarvelSiteIdPriv = TEST_BANNER;
			} 
			else {
				adMarvelSiteIdPriv = TEST_OFFLINE_BANNER;
			}
		}
		return adMarvelSiteIdPriv.siteId;
	}

	/**
	 * A linear scan returns the first constant whose basename equals the argument exactly. For
	 * example, "bonds.xml" gives NEWS_ARTICLE_BONDS, and "muni_bonds.xml" gives
	 * NEWS_ARTICLE_MUNICIPAL_BONDS. A null or unknown basename gives NEWS_ARTICLE_DEFAULT.
	 */
	private static AdMarvelSiteId getSiteIdForUriBasename(String uriBasename) {
		if (uriBasename != null) {
			for (AdMarvelSiteId element : AdMarvelSiteId.values()) {
				if (element.uriBasename != null && element.uriBasename.equals(uriBasename)) {
					return element;
				}
			}
		}
		return NEWS_ARTICLE_DEFAULT;
	}

	private static boolean useTestAds() {
		return useTestAds;
	}

	private static void useTestAds(boolean useTestAds) {
		AdMarvelSiteId.useTestAds = useTestAds;
	}
	
	/**
	 * Compares by identity and maps only the six tablet constants to their "_TST" counterparts.
	 * Any other constant, or null, is returned unchanged.
	 */
	private static AdMarvelSiteId getTestSiteId(AdMarvelSiteId siteId) {
	    AdMarvelSiteId site = siteId;
	    if (site == NEWS_TABLET_L) {
	        site = NEWS_TABLET_L_TST;
	    } else    
	    if (site == NEWS_TABLET_P) {
	        site = NEWS_TABLET_P_TST;
	    } else
	    if (site == MARKETS_TABLET_L) {
	        site = MARKETS_TABLET_L_TST;
	    } else    
	    if (site == MARKETS_TABLET_P) {
	        site = MARKETS_TABLET_P_TST;
	    } else
	    if (site == MYSTOCKS_TABLET_L) {
	        site = MYSTOCKS_TABLET_L_TST;
	    } else    
	    if (site == MYSTOCKS_TABLET_P) {
	        site = MYSTOCKS_TABLET_P_TST;
	    } 
	    
	    return site;
	}    

	
}
