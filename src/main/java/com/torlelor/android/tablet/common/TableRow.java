package com.torlelor.android.tablet.common;

import android.util.Log;
import android.widget.ImageView;

import com.torlelor.android.tablet.entities.MarketSecurityItem;

import java.util.ArrayList;

/**
 * Class that represents a row item inside a list (table)
 */
public class TableRow {

    public ImageView markets_col1;
    public CustomTextView markets_col2;
    public CustomTextView markets_col3;
    public CustomTextView markets_col4;
    public ImageView markets_col5;

    /**
     * Contains the parameters of each security item for the second column
     */
    public ArrayList<String> col2 = new ArrayList<String>();

    /**
     * Contains the parameters of each security item for the third column
     */
    public ArrayList<String> col3 = new ArrayList<String>();

    /**
     * Contains the parameters of each security item for the fourth column
     */
    public ArrayList<String> col4 = new ArrayList<String>();
    /**
     * The object that describes one row property
     */
    public MarketSecurityItem item;
    public MarketSecurityItem marketSecurityItem = null;

    /**
     * Paints the second column row
     * 
     * @param index
     *            the currently selected value of the column
     */
    public void drawCol2(int index, int type) {
        // An index past the row's data is logged and the cell is left as it was.
        if (index >= col2.size()) {
            Log.e("drawCol2", "index " + index + " is out of bounds " + col2.size());
        } else {
            markets_col2.setType(type);
            markets_col2.setText(col2.get(index));
        }
    }

    /**
     * Paints the third column row
     * 
     * @param index
     *            the currently selected value of the column
     */
    public void drawCol3(int index, int type) {
        if (index >= col3.size()) {
            Log.e("drawCol3", "index " + index + " is out of bounds " + col3.size());
        } else {
            markets_col3.setType(type);
            markets_col3.setText(col3.get(index));
        }
    }

    /**
     * Paints the third column row
     *
     * @param index
     *            the key of the value in the market security item
     */
    public void drawCol3(String index, int type) {
        markets_col3.setType(type);

        // The key is the header item's title. marketSecurityItem must be non-null here.
        String find = marketSecurityItem.Values.get(index).toString();
        // An empty value is displayed as "1.0000".
        if(find.length() == 0){
            find = "1.0000";
        }
        markets_col3.setText(find);
    }

    /**
     * Paints the fourth column row
     *
     * @param index
     *            the currently selected value of the column
     */
    public void drawCol4(int index, int type) {
        if (index >= col4.size()) {
            Log.e("drawCol4", "index " + index + " is out of bounds " + col4.size());
        } else {
            markets_col4.setType(type);
            markets_col4.setText(col4.get(index));
        }
    }

    /**
     * Paints the fourth column row
     *
     * @param index
     *            the key of the value in the market security item
     */
    public void drawCol4(String index, int type) {
        markets_col4.setType(type);

        // Same lookup and empty-value rule as drawCol3(String).
        String find = marketSecurityItem.Values.get(index).toString();
        if(find.length() == 0){
            find = "1.0000";
        }
        markets_col4.setText(find);
    }
}
