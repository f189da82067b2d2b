/*
 * Picks the ad configuration for news, markets, my-stocks, news preroll and video-strip
 * placements. A key is built from a fixed prefix, an ad type and an orientation suffix, with
 * "_Test" appended when the static test flag is on. That key is matched by exact name against the
 * ads list held by ConfigManager. If nothing matches, a built-in AdMarvelSiteId is converted into
 * an AdConfig. News and preroll lookups first try the category URI and only then fall back to a
 * default key. The test flag is shared static state, so setUseTestAds changes the result of every
 * later lookup.
 */
package com.torlelor.android.tablet.admarvel;

import com.torlelor.android.tablet.entities.AdConfig;
import com.torlelor.android.tablet.managers.ConfigManager;

public class AdMarvelHelper {
    private static final String LOG_PREFIX ="AdMrvlMng: ";
    /**
     * Created eagerly; every method in the class is static, so this instance holds no state of its
     * own.
     */
    private static AdMarvelHelper instance = new AdMarvelHelper();

    private static final String SITE_NAME_PREFIX = "BBG_AndroidTablets_";
    private static final String LANDSCAPE_SUFFIX = "_Landscape";
    private static final String PORTRAIT_SUFFIX = "_Portrait";

    private static final String AD_TYPE_NEWS = "News";
    private static final String AD_TYPE_MARKETS = "Markets";
    private static final String AD_TYPE_MY_STOCKS = "MyStocks";

    private static final String AD_TYPE_VIDEO_STRIP_PREROLL = "Video_Strip_Preroll";

    /**
     * Read by each public getter to choose between "_Test" keys or fixed test configs and the
     * production keys.
     */
    private static boolean useTestAds = false;

    private static final String TEST_SUFFIX = "_Test";

    public static AdMarvelHelper getInstance() {
        return instance;
    }

    public static boolean isUseTestAds() {
        return useTestAds;
    }

    public static void setUseTestAds(boolean useTestAds) {
        AdMarvelHelper.useTestAds = useTestAds;
    }

    /**
     * Get the name of the site as used as key name
     * in the ad config
     */
    private static String getSiteName(String adType, Boolean isPortrait) {
        // For example, adType "Markets" with isPortrait true gives
        // "BBG_AndroidTablets_Markets_Portrait".
        return SITE_NAME_PREFIX + adType + (isPortrait?PORTRAIT_SUFFIX : LANDSCAPE_SUFFIX);
    }

    private static String getTestSiteName(String adType, Boolean isPortrait) {
        // For example "BBG_AndroidTablets_News_Landscape_Test".
        return getSiteName(adType, isPortrait) + TEST_SUFFIX;        
    }

    /**
     * The ad type comes from the given config: News is found by a substring of its name, Markets
     * and MyStocks through matchType. The result is then looked up under the matching test key.
     */
    public static AdConfig getTestSiteId(AdConfig adConfig ){
            
        String adType = adConfig.getName().contains(AD_TYPE_NEWS) ? 
                AD_TYPE_NEWS 
                : adConfig.matchType(AD_TYPE_MARKETS) ? 
                        AD_TYPE_MARKETS 
                        : adConfig.matchType(AD_TYPE_MY_STOCKS) ? 
                                AD_TYPE_MY_STOCKS 
                                : null;        
                
        String siteName = getTestSiteName(adType, adConfig.isPortrait());
        return getAdConfigBySiteName(siteName);
    }

    /**
     * This method will find the specific AdConfig from the configuration by
     * the site name (which is the key in the config list in the JSON).
     * If not found, it will return the site id configuration of Admarvel (backup)
     */
    private static AdConfig getAdConfigBySiteName(String siteName) {

        // A missing config or an empty ads list skips the name scan and goes straight to the
        // built-in site-id fallback.
        if (ConfigManager.getInstance().getConfig() ==null
                || ConfigManager.getInstance().getConfig().ads == null
                || ConfigManager.getInstance().getConfig().ads.size() ==0) {     
            
            return getAdConfigFromAdMarvelSiteId(siteName);
        }

        /**
         * This category can be contained in the config values
         */
        for (AdConfig adConfig : ConfigManager.getInstance().getConfig().ads) {
            // Exact name match, first hit wins. A production key such as "..._News_Portrait" does
            // not match a "..._News_Portrait_Test" entry.
            if (siteName.equals(adConfig.getName())) {
                return adConfig;
            }
        }

        /**
         * If nothing is found in the JSON ad config, we will try to find if
         * any AdMarvel SiteId is defined as backup
         */
        return getAdConfigFromAdMarvelSiteId(siteName);
    }

    /**
     * Portrait is chosen only when the key contains "_Portrait"; any other key takes the landscape
     * branch. The type is then tested by substring in the order News, Markets, MyStocks. For
     * example, "BBG_AndroidTablets_News_Default_Preroll" has no "_Portrait" and contains "News",
     * so it yields NEWS_TABLET_L. "..._Markets_Portrait_Test" yields MARKETS_TABLET_P because the
     * suffix is not examined. A key that matches none of the types leaves the id null.
     */
    private static   AdConfig getAdConfigFromAdMarvelSiteId(String siteName) {

        AdMarvelSiteId adMarvelSiteId = null;        
        
        if (siteName.contains(PORTRAIT_SUFFIX)) {
          
            if (siteName.contains(AD_TYPE_NEWS)) {
                adMarvelSiteId = AdMarvelSiteId.NEWS_TABLET_P;
            } else if (siteName.contains(AD_TYPE_MARKETS)) {
                adMarvelSiteId = AdMarvelSiteId.MARKETS_TABLET_P;
            } else if (siteName.contains(AD_TYPE_MY_STOCKS)) {
                adMarvelSiteId = AdMarvelSiteId.MYSTOCKS_TABLET_P;
            }
            return  convertAdMarvelSiteIdtoAdConfig(adMarvelSiteId);
    
        } else {

            if (siteName.contains(AD_TYPE_NEWS)) {
                adMarvelSiteId = AdMarvelSiteId.NEWS_TABLET_L;
            } else if (siteName.contains(AD_TYPE_MARKETS)) {
                adMarvelSiteId = AdMarvelSiteId.MARKETS_TABLET_L;
            } else if (siteName.contains(AD_TYPE_MY_STOCKS)) {
                adMarvelSiteId = AdMarvelSiteId.MYSTOCKS_TABLET_L;
            }
            return  convertAdMarvelSiteIdtoAdConfig(adMarvelSiteId);                
        }

    }

    private static AdConfig  convertAdMarvelSiteIdtoAdConfig(AdMarvelSiteId adMarvelSiteId) {
        // Propagates the no-type-matched case from the caller as a null config.
        if (adMarvelSiteId == null ) {
            return null;
        }
        // The enum constant's name becomes the config name, so a fallback config is named, for
        // example, "NEWS_TABLET_P" rather than the site key.
        AdConfig config = new AdConfig(adMarvelSiteId.name(), adMarvelSiteId.siteId,
                 adMarvelSiteId.uriBasename, adMarvelSiteId.isInterstitial);
        return config;

    }


    public static AdConfig getMarketAdConfig(Boolean isPortrait) {
        AdConfig adConfig = null;

        // Test mode only changes the key by appending "_Test"; the lookup and fallback path stay
        // the same.
        if (useTestAds) {
            adConfig = getAdConfigBySiteName(getTestSiteName(AD_TYPE_MARKETS, isPortrait));
        } else {
            adConfig = getAdConfigBySiteName(getSiteName(AD_TYPE_MARKETS, isPortrait));
        }
        return adConfig;        

    }


    public static AdConfig getMyStocksAdConfig(Boolean isPortrait) {        
        AdConfig adConfig = null;

        if (useTestAds) {
            adConfig = getAdConfigBySiteName(getTestSiteName(AD_TYPE_MY_STOCKS, isPortrait));
        } else {
            adConfig = getAdConfigBySiteName(getSiteName(AD_TYPE_MY_STOCKS, isPortrait));
        }

        return adConfig;
    }

    /**
     * In test mode the category is ignored and a fixed test preroll config is returned. Otherwise
     * the first config whose URI equals the category, ignoring case, and that is flagged as
     * preroll wins. If none is found, the default preroll key is used.
     */
    public static AdConfig getNewsPrerollAdConfig(String categoryURI) {

        AdConfig adConfig = null;

        if (useTestAds) {            
            adConfig = getNewsPrerollTestAdConfig();

        } else {
            // A null category or a missing config or ads list skips the scan and goes straight to
            // the default.
            if (categoryURI != null && ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getConfig().ads != null) {
                for (AdConfig adConfigLoop : ConfigManager.getInstance().getConfig().ads) {
                    if (adConfigLoop.getUri() != null
                            && adConfigLoop.getUri().equalsIgnoreCase(categoryURI)
                            && adConfigLoop.isPreroll()) {
                        adConfig = adConfigLoop;
                        break;
                    }
                }
            }
            if (adConfig == null) {
                adConfig = getNewsDefaultPrerollAdConfig();
            }
        }
        return adConfig;
    }

    private static AdConfig getNewsPrerollTestAdConfig() {
        // A new config object is built on every call, so callers do not share an instance.
        return new AdConfig("BBG_AndroidTablets_Preroll_Test","39532", null);
    }
    private static AdConfig getNewsDefaultPrerollAdConfig() {
        // This key has no orientation suffix, so when it is not in the config the fallback
        // resolves it to NEWS_TABLET_L.
        return getAdConfigBySiteName("BBG_AndroidTablets_News_Default_Preroll");
    }

    /**
     * Same scan as the preroll lookup, but a config must match both the category URI and the
     * requested orientation. The first such entry wins; otherwise the default news key for that
     * orientation is used.
     */
    public static AdConfig getNewsAdConfig(String categoryURI, boolean isPortrait) {
        AdConfig adConfig = null;
        if (useTestAds) {
            adConfig = getAdConfigBySiteName(getTestSiteName(AD_TYPE_NEWS,isPortrait));
        } else {
            if (categoryURI != null && ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getConfig().ads != null) {
                for (AdConfig adConfigLoop : ConfigManager.getInstance().getConfig().ads) {
                    if (adConfigLoop.getUri()!=null && adConfigLoop.getUri().equalsIgnoreCase(categoryURI) &&
                            adConfigLoop.isPortrait() == isPortrait) {
                        adConfig = adConfigLoop;
                        break;
                    }
                }
            }
            if (adConfig == null) {
                adConfig = getNewsDefaultAdConfig(isPortrait);
            }
        }
        return adConfig;
    }

    private static AdConfig getNewsDefaultAdConfig(boolean isPortrait) { 
        // For example, portrait gives "BBG_AndroidTablets_News_Default_Portrait", which falls back
        // to NEWS_TABLET_P when not configured.
        return getAdConfigBySiteName(getSiteName("News_Default", isPortrait));
    }

    /**
     * Test mode reuses the news preroll test config. Otherwise it returns the first config whose
     * name contains "Video_Strip_Preroll" and does not end in "_Test", or a built-in default when
     * the list is missing, empty or has no such entry.
     */
    public static AdConfig getVideoStripPrerollConfig() {
        AdConfig adConfig = null;
        if (useTestAds) {            
            adConfig = getNewsPrerollTestAdConfig();
        } else {
            if (ConfigManager.getInstance().getConfig() ==null
                    || ConfigManager.getInstance().getConfig().ads == null
                    || ConfigManager.getInstance().getConfig().ads.size() ==0) {                 
               return getDefaultVideoStripPrerollConfig();
            }
            
            for (AdConfig adConfigLoop : ConfigManager.getInstance().getConfig().ads) {
                if (adConfigLoop.getName().contains(AD_TYPE_VIDEO_STRIP_PREROLL)
                        && !adConfigLoop.getName().endsWith(TEST_SUFFIX)) {
                    return adConfigLoop;
                }
            }            
            return getDefaultVideoStripPrerollConfig();
        }
        // Only the test-mode branch reaches this return; the other branch always returns earlier.
        return adConfig;
        
    }
    
    private static AdConfig getDefaultVideoStripPrerollConfig() {
        return new AdConfig("BBG_AndroidTablets_Promo_Video_Strip_Preroll", "36523", null);                
    }
                    
    

}
