/*
 * Callback for header selection changes: zero-based column index and new selection.
 */
package com.torlelor.android.tablet.common;

public interface TableHeaderListener {

    void onHeaderSelectionChanged(int colIdx, int newSel);
}
