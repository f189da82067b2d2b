/*
 * Node of a tree of industry items: coded string and double fields, a level starting at 1, and
 * child items in a map keyed by string.
 */
package com.torlelor.android.tablet.entities;

import java.util.HashMap;

public class IndustryItem
{
	public String  DS192;
	public String  DS199;
	public String  DS202;
	public String  WBTKR;
	public double  PR005      = 0.0;
	public double  PR051      = 0.0;
	public double  PR052      = 0.0;
	public int     level  = 1;
	public boolean hasSubItems = true;
	public HashMap<String,IndustryItem> subItems = new HashMap<String,IndustryItem>();

}
