/*
 * One chart sample: a value, a volume and its date, set through the constructor but public and
 * mutable.
 */
package com.torlelor.android.tablet.entities;

import java.util.Date;

public class ChartDataPoint {
    public double value;
    public double volume;
    public Date date;
    public ChartDataPoint(double _value, double _volume, Date _date) {
        value  = _value;
        volume = _volume;
        date   = _date;
    }
}
