/*
 * Serializable record of a content category: a title, a URI, four display flags and a sort order.
 */
package com.torlelor.android.tablet.entities;

import java.io.Serializable;

public class Category implements Serializable {
    
    /**
     * An explicit serialVersionUID keeps serialized instances readable across compatible field
     * changes.
     */
    private static final long serialVersionUID = -6238301286832883690L;
	/**
	 * ID -1 and STATUS_ID 0 are the starting values, and neither constructor changes them; order
	 * and more also keep their defaults.
	 */
	public int ID = -1;
	public int STATUS_ID = 0;
	
	public String   title;
	public String   uri;
	public boolean  checked  = false;
	public boolean  expanded = false;
	public boolean  more     = false;
	public boolean  shown    = false;
	public int      order;
	
	public Category(){};
	
	public Category(String _title, String _uri, boolean _checked, boolean _expanded, boolean _shown) {
		title   = _title;
		uri     = _uri;
		checked = _checked;
		expanded= _expanded;
		shown   = _shown;
	}
}
