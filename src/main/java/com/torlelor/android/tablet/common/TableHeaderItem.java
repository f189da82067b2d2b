package com.torlelor.android.tablet.common;

/**
 * Holder for the table header item. It contains the title of the header item
 * plus its type
 */
public class TableHeaderItem {

    /**
     * the title (usually the text that is shown)
     */
    public String title;

    /**
     * Type of title, -1 if none
     */
    public int type;

    /**
     * Constructor
     * 
     * @param title
     *            The title of the item
     * @param type
     *            The type of the item
     */
    public TableHeaderItem(String title, int type) {
        this.title = title;
        this.type = type;
    }

    /**
     * Constructor
     * 
     * @param title
     *            The title of the item
     */
    public TableHeaderItem(String title) {
        this.title = title;
        // Title-only items get -1. rePaint passes that to the cell's setType as the type.
        this.type = -1;
    }
}
