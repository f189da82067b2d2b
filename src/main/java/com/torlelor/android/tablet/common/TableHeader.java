/*
 * Manages three switchable table column headers and the rows whose cells follow them. Each header
 * has a list of items and a selected index. Header 1 drives each row's second cell, header 2 the
 * third and header 3 the fourth. setSettingsPrefix loads saved selections, and a header click
 * cycles its selection, redraws the header and every row, and saves the new index. Selection
 * changes go through the updateColNSelIfChanged methods, which tell the one registered listener
 * using zero-based column indexes, while Draw, setEvents and both clear methods post their work to
 * the UI thread.
 */
package com.torlelor.android.tablet.common;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;

public class TableHeader {

    private Activity context;

    private TextView col1text;
    private TextView col2text;
    private TextView col3text;
    private ImageView col1img;
    private ImageView col2img;
    private ImageView col3img;

    /**
     * Items for the column header 1
     */
    public ArrayList<TableHeaderItem> col1values = new ArrayList<TableHeaderItem>();

    /**
     * Items for the column header 2
     */
    public ArrayList<TableHeaderItem> col2values = new ArrayList<TableHeaderItem>();

    /**
     * Items for the column header 3
     */
    public ArrayList<TableHeaderItem> col3values = new ArrayList<TableHeaderItem>();

    /**
     * Array of Rows
     */
    public ArrayList<TableRow> rows = new ArrayList<TableRow>();

    /**
     * Current selected item of Column header 1
     */
    public int col1Selected = 0;

    /**
     * Current selected item of Column header 2
     */
    public int col2Selected = 0;

    /**
     * Current selected item of Column header 3
     */
    public int col3Selected = 0;

    /**
     * Prefix for the attributes that are used to save the state of the table
     */
    private String prefix;

    /**
     * Single listener; setTableHeaderListener replaces it, and null stops notifications.
     */
    private TableHeaderListener listener = null;

    public void setCol1Text(TextView view) {
        col1text = view;
    }

    public void setCol2Text(TextView view) {
        col2text = view;
    }

    public void setCol3Text(TextView view) {
        col3text = view;
    }

    public void setCol1Img(ImageView view) {
        col1img = view;
    }

    public void setCol2Img(ImageView view) {
        col2img = view;
    }

    public void setCol3Img(ImageView view) {
        col3img = view;
    }

    /**
     * Constructor
     *
     * @param context
     *            Parent activity
     */
    public TableHeader(Activity context) {
        this.context = context;
    }

    /**
     * set the prefix
     *
     * @param prefix
     *            Sets the prefix to load the settings from
     */
    public void setSettingsPrefix(String prefix) {
        this.prefix = prefix;

        // Keys are the prefix plus _col_1 to _col_3, so prefix mkt reads mkt_col_1. A null prefix
        // gives keys starting with the text null, because string concatenation writes null that
        // way.
        String col1 = BloombergHelper.getInstance().getSettings(prefix + "_col_1");
        String col2 = BloombergHelper.getInstance().getSettings(prefix + "_col_2");
        String col3 = BloombergHelper.getInstance().getSettings(prefix + "_col_3");

        int sel;
        try {
            // Empty text gives 0, and any exception, from a non-number or from a null setting,
            // also gives 0. The value is not range-checked here; Draw resets it to 0 when it lies
            // past the item list.
            sel = col1.length() == 0 ? 0 : Integer.parseInt(col1);
        } catch (Exception e) {
            sel = 0;
        }
        // The listener is notified only when the loaded value differs from the current selection.
        updateCol1SelIfChanged(sel);

        try {
            sel = col2.length() == 0 ? 0 : Integer.parseInt(col2);
        } catch (Exception e) {
            sel = 0;
        }
        updateCol2SelIfChanged(sel);

        try {
            sel = col3.length() == 0 ? 0 : Integer.parseInt(col3);
        } catch (Exception e) {
            sel = 0;
        }
        updateCol3SelIfChanged(sel);
    }

    /**
     * Blanks the header texts and hides the images but leaves item lists, selections and rows
     * untouched; views never set are skipped.
     */
    public void clear() {
        if (col1text != null) {
            col1text.setText("");
        }
        if (col2text != null) {
            col2text.setText("");
        }
        if (col3text != null) {
            col3text.setText("");
        }
        if (col1img != null) {
            col1img.setVisibility(View.GONE);
        }
        if (col2img != null) {
            col2img.setVisibility(View.GONE);
        }
        if (col3img != null) {
            col3img.setVisibility(View.GONE);
        }
    }

    /**
     * Draw the header columns to the screen
     */
    public void Draw() {
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A saved or earlier selection can point past a list that has since shrunk;
                // selection 3 with two items falls back to 0 and notifies the listener. The != 0
                // test skips the call when an empty list already has selection 0.
                if (col1Selected >= col1values.size() && col1Selected != 0) {
                    updateCol1SelIfChanged(0);
                }
                if (col2Selected >= col2values.size() && col2Selected != 0) {
                    updateCol2SelIfChanged(0);
                }
                if (col3Selected >= col3values.size() && col3Selected != 0) {
                    updateCol3SelIfChanged(0);
                }

                // Columns whose text view was never set are not drawn.
                if (col1text != null) {
                    DrawCol(col1values, col1text, col1img, col1Selected);
                }

                if (col2text != null) {
                    DrawCol(col2values, col2text, col2img, col2Selected);
                }

                if (col3text != null) {
                    DrawCol(col3values, col3text, col3img, col3Selected);
                }
            }
        });
    }

    private void DrawCol(ArrayList<TableHeaderItem> values, TextView text,
            ImageView img, int selected) {

        // An empty list blanks the header text and hides its image.
        if (values.size() == 0) {
            if (img != null) {
                img.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setText("");
            }
        } else {
            // The image is shown only for two or more items, which is also when setEvents makes
            // the header clickable.
            if (values.size() == 1) {
                if (img != null) {
                    img.setVisibility(View.GONE);
                }
            } else {
                if (img != null) {
                    img.setVisibility(View.VISIBLE);
                }
            }
            if (text != null) {
                // Needs selected inside values; Draw resets out-of-range selections before calling
                // here.
                text.setText(values.get(selected).title);
            }
        }
    }

    public void rePaintTable() {
        // Repaints all rows for each header in turn, using the current selections.
        rePaint(1);
        rePaint(2);
        rePaint(3);
    }

    /**
     * Sets the click events of the columns
     */
    public void setEvents() {

        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Only headers with two or more items get a click handler. It is attached to the
                // parent of the header text, so the text views must be set and the lists filled
                // before this runs.
                if (col1values.size() > 1) {

                    ((View) col1text.getParent())
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Cycles to the next item with wrap-around, so with three
                                    // items selection 2 becomes 0. The header and then every row's
                                    // second cell are redrawn, and the index is saved under the
                                    // prefix's _col_1 key.
                                    int sel = increment(col1Selected, col1values.size());
                                    updateCol1SelIfChanged(sel);
                                    Log.i("TblHdr", "Col1 changed to " + col1values.get(col1Selected).title);

                                    DrawCol(col1values, col1text, col1img, col1Selected);

                                    rePaint(1);

                                    BloombergHelper.getInstance().saveSettings(
                                            prefix + "_col_1", String.valueOf(col1Selected));
                                }
                            });
                }

                if (col2values.size() > 1) {

                    ((View) col2text.getParent())
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Same cycle for header 2, which drives each row's third cell.
                                    int sel = increment(col2Selected, col2values.size());
                                    updateCol2SelIfChanged(sel);
                                    DrawCol(col2values, col2text, col2img, col2Selected);
                                    
                                    rePaint(2);

                                    BloombergHelper.getInstance().saveSettings(
                                            prefix + "_col_2", String.valueOf(col2Selected));
                                }
                            });
                }

                if (col3values.size() > 1) {

                    ((View) col3text.getParent())
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Same cycle for header 3, which drives each row's fourth
                                    // cell.
                                    int sel = increment(col3Selected, col3values.size());
                                    updateCol3SelIfChanged(sel);
                                    DrawCol(col3values, col3text, col3img, col3Selected);
                                    
                                    rePaint(3);
                                    
                                    BloombergHelper.getInstance().saveSettings(
                                            prefix + "_col_3", String.valueOf(col3Selected));
                                }
                            });
                }
            }

        });

    }

    /**
     * Increments the int parameter with wrap on the max parameter
     * 
     * @param value
     *            the value to increment
     * @param max
     *            The max number
     * @return the new value. if the new value is the max then the return value
     *         will be zero, otherwise it is value + 1
     */
    private int increment(int value, int max) {
        // Pre-increments, so value 0 with max 3 returns 1 and value 2 returns 0.
        return ++value == max ? 0 : value;
    }

    public void addRow(TableRow row) {
        // The row is painted with the current selections before it joins rows, so later header
        // clicks repaint it too.
        rePaint(row);
        rows.add(row);
    }

    public void rePaint(TableRow row) {
        if (col1values.size() > col1Selected) {
            row.drawCol2(col1Selected, col1values.get(col1Selected).type);
        }
        // A row with a market security item uses the selected header item's title as a key into
        // that item; other rows use the selection as an index into their own value lists. A column
        // is skipped when its selection lies past the header's item list.
        if (row.marketSecurityItem != null) {
            if (col2values.size() > col2Selected) {
                row.drawCol3(col2values.get(col2Selected).title,
                        col2values.get(col2Selected).type);
            }
        } else {
            if (col2values.size() > col2Selected) {
                row.drawCol3(col2Selected, col2values.get(col2Selected).type);
            }
        }
        if (row.marketSecurityItem != null) {
            if (col3values.size() > col3Selected) {
                row.drawCol4(col3values.get(col3Selected).title,
                        col3values.get(col3Selected).type);
            }
        } else {
            if (col3values.size() > col3Selected) {
                row.drawCol4(col3Selected, col3values.get(col3Selected).type);
            }
        }
    }

    /**
     * Repaint the table maintaining the current options
     * 
     * @param index
     *            the column header (1 to 3)
     */
    private void rePaint(int index) {
        for (TableRow row : rows) {
            // index picks one header; values other than 1 to 3 repaint nothing.
            switch (index) {
            case 1:
                if (col1values.size() > col1Selected) {
                    row.drawCol2(col1Selected, col1values.get(col1Selected).type);
                }
                break;
            case 2:
                if (col2values.size() > col2Selected) {
                    if (row.marketSecurityItem != null) {
                        row.drawCol3(col2values.get(col2Selected).title,
                                col2values.get(col2Selected).type);
                    } else {
                        row.drawCol3(col2Selected, col2values.get(col2Selected).type);
                    }
                }
                break;
            case 3:
                if (col3values.size() > col3Selected) {
                    if (row.marketSecurityItem != null) {
                        row.drawCol4(col3values.get(col3Selected).title,
                                col3values.get(col3Selected).type);
                    } else {
                        row.drawCol4(col3Selected, col3values.get(col3Selected).type);
                    }
                }
                break;
            }

        }
    }

    /**
     * resets the table.The arrays with the headers, etc
     */
    public void clearAll() {
        // On the UI thread runOnUiThread runs at once. From another thread it queues the runnable,
        // and the runnables queued below run after it, in order.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                col1values.clear();
                col2values.clear();
                col3values.clear();
            }
        });
        clearOnlyData();
        // Runs after the lists are emptied and the selections reloaded, blanking the header texts
        // and images.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                clear();
            }
        });
    }

    /**
     * Clears the row entries but retain the columns
     */
    public void clearOnlyData() {
        // Rows are dropped and each selection is reloaded from saved settings, so unsaved
        // selection changes revert and the listener hears of any that differ.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                rows.clear();
                setSettingsPrefix(prefix);
            }
        });
    }

    public void setTableHeaderListener(TableHeaderListener l) {
        listener = l;
    }

    private void notifyColSelectionChanged(int colIdx, int newSel) {

        // colIdx is zero-based: header 1 is reported as 0 and header 3 as 2.
        if (listener != null) {
            listener.onHeaderSelectionChanged(colIdx, newSel);
        }
    }

    private void updateCol1SelIfChanged(int newSel) {

        // An unchanged value sends no notification, so reloading the same saved selection is
        // silent.
        if (col1Selected != newSel) {

            col1Selected = newSel;
            notifyColSelectionChanged(0, newSel);
        }
    }

    private void updateCol2SelIfChanged(int newSel) {

        if (col2Selected != newSel) {

            col2Selected = newSel;
            notifyColSelectionChanged(1, newSel);
        }
    }

    private void updateCol3SelIfChanged(int newSel) {

        if (col3Selected != newSel) {

            col3Selected = newSel;
            notifyColSelectionChanged(2, newSel);
        }
    }
}
