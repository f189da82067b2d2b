/*
 * Four float bounds, a maximum and minimum percentage for each of two groups, filled in by
 * callers.
 */
package com.torlelor.android.tablet.entities;

public class MoversChangeStats
{
    public float maxPctLdrs;
    public float minPctLdrs;
    public float maxPctLgrs;
    public float minPctLgrs;
}
