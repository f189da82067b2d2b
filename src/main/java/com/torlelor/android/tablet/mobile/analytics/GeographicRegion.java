/*
 * Regions with string values; toString returns the value, and getRegionById maps text back to a
 * constant.
 */
package com.torlelor.android.tablet.mobile.analytics;

public enum GeographicRegion {
    
    Americas("Americas"),
    Europe("Europe"),
    Asia("Asia"),
    EMEA("EMEA"),
    AsiaPacific("AsiaPacific"),
    NotKnown("NotKnown");
    
    public String value;
    GeographicRegion(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    /**
     * Matches whole values ignoring case, so "asia" gives Asia and never AsiaPacific; null or an
     * unmatched string such as "apac" gives NotKnown.
     */
    public static GeographicRegion getRegionById(String value) {
        if (value == null) {
            return NotKnown;
        }
        
        for (GeographicRegion region : GeographicRegion.values()) {
            if (region.value.equalsIgnoreCase(value)) {
                return region;
            }
        }
        
        return NotKnown;
    }

}
