/*
 * Declares a class with no fields or methods.
 */
package com.torlelor.android.tablet;

public class CalcRouteConstants
{
}
