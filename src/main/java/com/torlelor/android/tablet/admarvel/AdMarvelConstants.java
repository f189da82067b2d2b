/*
 * Holds the ad partner id and the test-ads password as shared string constants.
 */
package com.torlelor.android.tablet.admarvel;

public class AdMarvelConstants {
    public static final String ADS_PARTNER_ID ="YOUR_ADMARVEL_PARTNER_ID";    
    public static final String USE_TEST_ADS_PASSWORD = "YOUR_TEST_ADS_PASSWORD";
}
