/*
 * Network kinds with display values; toString returns the value, and getTypeById maps text back to
 * a constant.
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum NetworkType {
    
    ThreeG("3G"),
    FourG("4G"),
    Wifi("Wifi"),
    Offline("Offline"),
    Mobile("Mobile");
    
    public String value;
    NetworkType(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Matches whole values ignoring case, so "wifi" gives Wifi; null or anything unmatched, such
     * as "5G", falls back to Mobile.
     */
    public static NetworkType getTypeById(String value) {
        if (value == null) {
            return Mobile;
        }
        
        for (NetworkType region : NetworkType.values()) {
            if (region.value.equalsIgnoreCase(value)) {
                return region;
            }
        }
        
        return Mobile;
    }

}
