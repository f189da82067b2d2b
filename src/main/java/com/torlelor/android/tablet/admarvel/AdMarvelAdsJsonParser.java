/*
 * Parses an ad response from a JSON reader into an AdMarvelAds and prefers HLS stream URLs when
 * the device can play them. Gson fills the fields by name. The device check then copies any
 * non-empty HLS variants over the 3G and Wi-Fi fields. Any exception is logged and turns into a
 * null result.
 */
package com.torlelor.android.tablet.admarvel;

import android.util.Log;

import com.torlelor.android.tablet.util.BloombergHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.InputStreamReader;

public class AdMarvelAdsJsonParser {

    private static final String LOG_TAG = "Bloomberg";
    private static final String LOG_PREFIX ="adsPrsr: ";    

    static public AdMarvelAds parse(InputStreamReader isr) {        
        
        try {
            Gson gson = new Gson();        
            AdMarvelAds am = gson.fromJson(isr, AdMarvelAds.class);
            boolean isHlsSupported = BloombergHelper.checkIfDeviceSupportHls();
            // Only non-empty HLS values replace the plain ones, so a response without HLS URLs
            // keeps its original 3G and Wi-Fi streams.
            if (isHlsSupported) {
                if (!BloombergHelper.isNullOrEmpty(am.getStream3ghls())) {            
                    am.setStream3g(am.getStream3ghls());                    
                }
                if (!BloombergHelper.isNullOrEmpty(am.getStreamwifiurlhls())) {
                    am.setStreamwifiurl(am.getStreamwifiurlhls());                            
                }                
            }
            return am;
        } catch (JsonParseException ex) {
            // Logging is written only when the helper reports that error-level logging is enabled
            // for this tag and prefix.
            if (BloombergHelper.isLogEnabled(LOG_TAG, Log.ERROR, LOG_PREFIX)) {
                Log.e(LOG_TAG, LOG_PREFIX+"Parse Excp: ", ex);
            }
        } catch (Exception ex) {
            if (BloombergHelper.isLogEnabled(LOG_TAG, Log.ERROR, LOG_PREFIX)) {
                Log.e(LOG_TAG, LOG_PREFIX+"Other Excp: ", ex);
            }
        }
        // Both catch paths fall through to here, so callers receive null on any parse or runtime
        // failure and must check for it.
        return null;
    }
}
