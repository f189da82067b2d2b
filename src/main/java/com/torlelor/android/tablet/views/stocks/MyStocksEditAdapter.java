/*
 * Holds an editable working copy of the stock list for an edit screen, where each row shows a
 * ticker, position and price fields, and delete and move buttons. Edits update the item in place,
 * mark its status (insert, update or delete) and set the changed flag; saveChanges then hands the
 * whole list to MyStocksStore, and onCancelled reloads from it. A store listener keeps the copy in
 * step with the store, but full reloads happen only while there are no unsaved edits. The items
 * list is also the lock for its own contents. Observers are held in a separate list and notified
 * on the UI thread, and only when the context is an Activity.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.CustomButton;
import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.managers.DatabaseManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class MyStocksEditAdapter extends BaseAdapter {
    protected Context context = null;
    /**
     * Guards the observers list; it is separate from the items lock, so notifying observers never
     * holds the items lock.
     */
    private Object obsvLock = null;
    private ArrayList<DataSetObserver> observers = null;
    private MyStocksStoreListener storeListener = null;
    private NumericFieldChangeListener numericFieldChangeListener = new NumericFieldChangeListener();
    /**
     * Last position or price field to gain focus; it is never cleared. saveChanges and onCancelled
     * commit its text because that field may not have lost focus yet.
     */
    private EditText focusedText = null;

    private int rowResId = 0;
    /**
     * Shows at most four fraction digits and no trailing zeros, using US symbols so the decimal
     * point is '.', which Double.parseDouble accepts when the text is read back; e.g. 12.50 shows
     * as "12.5" and 3.0 as "3".
     */
    private static DecimalFormat format = new DecimalFormat("0.####",
        new DecimalFormatSymbols(Locale.US));

    private ArrayList<MyStockItem> items = null;
    /**
     * Removed items whose id is not -1, marked STATUS_DELETE; the list is emptied by setData,
     * cleanUp and saveChanges.
     */
    private ArrayList<MyStockItem> itemsDeled = null;
    /**
     * True once the working copy has edits not yet saved; it blocks reloads in
     * loadLocalListIfNeeded and tells saveChanges and onCancelled whether there is anything to do.
     */
    private boolean changed = false;
    private static final String me = "myStksEdAdpt";

    public MyStocksEditAdapter(Context context) {
        super();
        this.context = context;
        obsvLock = new Object();
        observers = new ArrayList<DataSetObserver>();

        items = new ArrayList<MyStockItem>();
        itemsDeled = new ArrayList<MyStockItem>();

        // Init and list-change events reload the whole copy, but only if nothing is unsaved;
        // single add and delete events are applied in place even while edits are pending.
        storeListener = new MyStocksStoreListener() {
            public void onInitializationDone() {
                Log.i(me, "MyStksStore init done notified.");
                loadLocalListIfNeeded();
            }

            public void onMyStocksListChanged() {
                Log.i(me, "MyStksStore lst chngd notified.");
                loadLocalListIfNeeded();
            }

            public void onAddOneStock(MyStockItem item) {
                Log.i(me, "MyStksStore stk add notified. " + item.ticker());
                // The added item is built from the store's item and marked STATUS_LIFE, since it
                // already exists in the store.
                MyStockItem dup = new MyStockItem(item);
                dup.statusId(DatabaseManager.STATUS_LIFE);
                synchronized (items) {
                    items.add(dup);
                }
                notifyChangeToObservers();
            }

            public void onDeleteOneStock(MyStockItem item) {
                Log.i(me, "MyStksStore stk del notified. " + item.ticker());
                boolean found = false;
                MyStockItem mine = null;
                synchronized (items) {
                    int cnt = items.size();
                    for (int i1 = 0; i1 < cnt; i1++) {
                        mine = (MyStockItem) items.get(i1);
                        if (mine.ticker().equals(item.ticker())) {
                            // Only the first item with a matching ticker and an id other than 0 is
                            // removed; a match with id 0 is skipped and the search goes on.
                            if (mine.id != 0) {
                                items.remove(i1);
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if (found) {
                    Log.i(me, "Rm from list: " + mine.ticker());
                    notifyChangeToObservers();
                }
            }
        };
        MyStocksStore.getInstance().registerMyStocksStoreListener(storeListener);

        rowResId = (BloombergHelper.getInstance().isBigTabletDevice() ?
            R.layout.my_stocks_edit_row_pad_10 : R.layout.my_stocks_edit_row_pad_7);

        // The first load runs synchronously, so the adapter has its rows before any view asks for
        // them.
        loadLocalList();
    }

    /**
     * Reloads from the store only when there are no unsaved edits. Otherwise
     * a store change would discard the user's pending edits.
     */
    private void loadLocalListIfNeeded() {
        if (items == null || !changed) {
            loadLocalList();
        }
    }

    private void loadLocalList() {
        ArrayList<MyStockItem> data = MyStocksStore.getInstance().getList(true);
        setData(data);
    }

    public void cleanUp() {
        synchronized (items) {
            cleanUpNoLock();
        }
    }

    /**
     * Callers must already hold the items lock; setData uses this form because it holds that lock
     * itself.
     */
    private void cleanUpNoLock() {
        items.clear();
        itemsDeled.clear();
        Log.i(me, "cleandUp()");
    }

    public void setData(ArrayList<MyStockItem> data) {
        synchronized (items) {
            // Replacing the data drops every pending edit, including queued deletions in
            // itemsDeled; every loaded item is marked STATUS_LIFE and changed is reset.
            cleanUpNoLock();
            items.addAll(data);
            int cnt = items.size();
            for (int i = 0; i < cnt; i++) {
                items.get(i).statusId(DatabaseManager.STATUS_LIFE);
            }
            changed = false;
        }
        // Called after the lock is released, so observers are not notified while the items lock is
        // held.
        notifyChangeToObservers();
    }

    /**
     * Fetches the list on a new thread, then runs setData on the UI thread, and observers are
     * still notified on the UI thread.
     */
    public void reloadDataAsync() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                final ArrayList<MyStockItem> data = MyStocksStore.getInstance().getList(true);
                Runnable apply = new Runnable() {
                    public void run() {
                        setData(data);
                    }
                };
                // Without an Activity, setData runs on the worker thread, and its notification
                // then reaches no observer.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(apply);
                } else {
                    apply.run();
                }
            }
        });
        t.start();
    }

    public int getCount() {
        synchronized (items) {
            int cnt = items.size();
            return cnt;
        }
    }

    public Object getItem(int arg0) {
        MyStockItem item = getMyStockItem(arg0);
        return item;
    }

    private MyStockItem getMyStockItem(int idx) {
        synchronized (items) {
            return (idx >= 0 && idx < items.size() ? items.get(idx) : null);
        }
    }

    /**
     * The id is just the position, so it changes whenever rows are moved or deleted.
     */
    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            v = LayoutInflater.from(context).inflate(rowResId, parent, false);
        }

        // Inflating with the parent gives the row the list's layout params; the cast requires them
        // to be AbsListView.LayoutParams. Width and height are reset to fill the list's width and
        // wrap their content.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        v.setLayoutParams(lp);

        updateView(v, position);
        return v;
    }

    /**
     * The own observer list replaces BaseAdapter's, so BaseAdapter's notifyDataSetChanged would
     * reach none of these observers; changes are sent through notifyChangeToObservers instead. An
     * observer that is already registered (by equals) is ignored rather than added twice.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            synchronized (obsvLock) {
                for (int i = 0; i < observers.size(); i++) {
                    if ((observers.get(i)).equals(observer)) {
                        Log.w(me, "regDatSetObsv() ignored. Already exists. " +
                            observer.getClass().toString());
                        return;
                    }
                }
                observers.add(observer);
                Log.i(me, "regDatSetObsv() added. " + observer.getClass().toString());
            }
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            synchronized (obsvLock) {
                for (int i = 0; i < observers.size(); i++) {
                    if ((observers.get(i)).equals(observer)) {
                        observers.remove(i);
                        Log.i(me, "unregDatSetObsv() OK. Removed. " +
                            observer.getClass().toString());
                        return;
                    }
                }
                Log.w(me, "unregDatSetObsv() ignored. Not found. " +
                    observer.getClass().toString());
            }
        }
    }

    /**
     * The notification is posted to the UI thread even when called from there, so it runs after
     * the current callback returns. Without an Activity context no observer is told.
     */
    protected void notifyChangeToObservers() {
        if (context instanceof Activity) {
            Runnable run = new Runnable() {
                public void run() {
                    synchronized (obsvLock) {
                        for (int i = 0; i < observers.size(); i++) {
                            observers.get(i).onChanged();
                            Log.i(me, "Notify observer of change. " +
                                observers.get(i).getClass().toString());
                        }
                    }
                }
            };
            ((Activity) context).runOnUiThread(run);
        }
    }

    /**
     * The two numeric fields' tags carry the bound item itself and its field number. The buttons'
     * tags carry only the row position, which is read again when the button is clicked.
     */
    private void updateView(View v, int position) {
        MyStockItem item = getMyStockItem(position);

        TextView ticker = (TextView) v.findViewById(R.id.mystock_edit_row_ticker);
        EditText pos = (EditText) v.findViewById(R.id.mystock_edit_row_position);
        pos.setOnFocusChangeListener(numericFieldChangeListener);
        EditText price = (EditText) v.findViewById(R.id.mystock_edit_row_price);
        price.setOnFocusChangeListener(numericFieldChangeListener);
        // A recycled row may hold text typed for the row it showed before, whose focus change was
        // skipped while the list detached it; it is committed to that row's item first.
        checkIfValueChanged(pos);
        checkIfValueChanged(price);

        ticker.setText(item.ticker());
        pos.setText(format.format(item.position()));
        pos.setTag(createEditFieldTag(position, 0));
        price.setText(format.format(item.price()));
        price.setTag(createEditFieldTag(position, 1));

        CustomButton btnDelete = (CustomButton) v.findViewById(R.id.btn_my_stock_row_delete);
        // The click acts on whatever item sits at this index at click time; after a move or
        // delete, the notification rebinds each visible row with its new position.
        btnDelete.setTag(new Integer(position));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyStocksMetrics.reportMyStocksParam(true, "Delete");
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int idx = ((Integer) tag).intValue();
                    onItemDeleted(idx);
                }
            }
        });

        CustomButton btnMoveUp = (CustomButton) v.findViewById(R.id.btn_my_stock_row_move_up);
        btnMoveUp.setTag(new Integer(position));
        btnMoveUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyStocksMetrics.reportMyStocksParam(true, "MoveUp");
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int idx = ((Integer) tag).intValue();
                    onItemMoveUp(idx);
                }
            }
        });

        CustomButton btnMoveDown = (CustomButton) v.findViewById(R.id.btn_my_stock_row_move_down);
        btnMoveDown.setTag(new Integer(position));
        btnMoveDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyStocksMetrics.reportMyStocksParam(true, "MoveDown");
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int idx = ((Integer) tag).intValue();
                    onItemMoveDown(idx);
                }
            }
        });
    }

    // === ADD
    public void addNewItem(MyStockItem newItem) {
        String me2 = "addNewItm: ";
        // New items are appended at the end and marked STATUS_INSERT, so the save can tell them
        // from stored rows.
        newItem.statusId(DatabaseManager.STATUS_INSERT);
        synchronized (items) {
            items.add(newItem);
            changed = true;
        }
        Log.i(me, me2 + "added " + newItem.ticker());
        notifyChangeToObservers();
    }

    // === DELETE
    private void onItemDeleted(int idx) {
        if (idx >= 0) {
            boolean done = false;
            synchronized (items) {
                if (idx < items.size()) {
                    MyStockItem item = items.remove(idx);
                    changed = true;
                    done = true;
                    // An item with id -1 is dropped outright; any other item is kept in itemsDeled
                    // with STATUS_DELETE.
                    if (item.id != -1) {
                        itemsDeled.add(item);
                        item.statusId(DatabaseManager.STATUS_DELETE);
                    }
                }
            }
            if (done) {
                notifyChangeToObservers();
            }
        }
    }

    // === MOVE UP
    private void onItemMoveUp(int idx) {
        String me2 = "onItmMvUp: ";
        if (!abortIfInvalidIdx(idx, me2)) {
            // Index 0 cannot go up; otherwise, e.g. idx 2 swaps with 1, and the item ends at
            // position 1.
            if (idx == 0) {
                Log.i(me, "Item " + items.get(idx).ticker() + " already at top. " +
                    "Can not move up any more. " + idx);
            } else {
                swapItemPair(idx - 1, idx);
                notifyChangeToObservers();
            }
        }
    }

    // === MOVE DOWN
    private void onItemMoveDown(int idx) {
        String me2 = "onItmMvDn: ";
        if (!abortIfInvalidIdx(idx, me2)) {
            // The last index cannot go down; e.g. with 5 items, idx 4 is logged and left, while
            // idx 3 swaps with 4.
            if (idx == items.size() - 1) {
                Log.i(me, "Item " + items.get(idx).ticker() + " already at bottom. " +
                    "Can not move down any more. " + idx);
            } else {
                swapItemPair(idx, idx + 1);
                notifyChangeToObservers();
            }
        }
    }

    // === common
    private boolean abortIfInvalidIdx(int idx, String who) {
        // Returns true (abort) when idx is out of range; e.g. idx 5 with 5 items, or any negative
        // idx.
        if (idx < 0 || idx >= items.size()) {
            Log.i(me, who + "abort. Invalid idx " + idx + ". itms.sz=" + items.size());
            return true;
        }
        return false;
    }

    private void swapItemPair(int idx1, int idx2) {
        synchronized (items) {
            MyStockItem tmp = items.get(idx1);
            items.set(idx1, items.get(idx2));
            items.set(idx2, tmp);
        }
        changed = true;
    }

    /**
     * Links one numeric field to the item it edits and to which value it holds (0 position, 1
     * price); missing tags read as a null item and field -1.
     */
    private class EditFieldTag {
        public MyStockItem item;
        int fldNum;
    }

    // === SAVE
    public boolean saveChanges() {
        // The focused field may still hold typed text that was never committed; without this step
        // the save would miss that text.
        if (focusedText != null) {
            checkIfValueChanged(focusedText);
        }

        boolean b = false;
        if (changed) {
            // The store receives the whole working list with each item's status; removed items are
            // not in this list.
            MyStocksStore.getInstance().fullUpdateList(items);
            itemsDeled.clear();
            changed = false;
            b = true;
        }
        // True only when there was something to write.
        return b;
    }

    public class NumericFieldChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (v.isTemporarilyDetached()) {
                return; // the list moves focus while it lays out its rows
            }
            String p = ((EditText) v).getText().toString();
            // Gaining focus clears a lone "0" so typing replaces it; losing focus puts "0" back
            // into an empty field and then commits the value.
            if (hasFocus) {
                focusedText = (EditText) v;
                if (p.equals("0")) {
                    ((EditText) v).setText("");
                }
            } else {
                if (p.equals("")) {
                    ((EditText) v).setText("0");
                }
                checkIfValueChanged((EditText) v);
            }
        }
    }

    // field 0 is the position, field 1 is the price
    private void checkIfValueChanged(EditText v) {
        // A freshly inflated row has no tag yet, so the item is null and nothing is committed.
        Object tag = v.getTag();
        MyStockItem item = getMyStockItemFromEditFieldTag(tag);
        int fldIdx = getFiledNumFromEditFieldTag(tag);
        if (item != null) {
            if (fldIdx == 0) {
                double newPos = 0;
                try {
                    // Text that does not parse, such as "-" or "1.2.3", is committed as 0.
                    newPos = Double.parseDouble(v.getText().toString());
                } catch (Exception e) {
                }
                if (item.position() != newPos) {
                    Log.w(me, "Item " + item.ticker() + " pos chngd frm " +
                        item.position() + " to " + newPos);
                    item.position(newPos);
                    // Only a STATUS_LIFE item turns into STATUS_UPDATE; a STATUS_INSERT item keeps
                    // its status, so a new item edited before saving is still inserted.
                    if (item.statusId() == DatabaseManager.STATUS_LIFE) {
                        item.statusId(DatabaseManager.STATUS_UPDATE);
                    }
                    changed = true;
                }
            } else if (fldIdx == 1) {
                double newPrice = 0;
                try {
                    newPrice = Double.parseDouble(v.getText().toString());
                } catch (Exception e) {
                }
                if (item.price() != newPrice) {
                    Log.w(me, "Item " + item.ticker() + " prc chngd frm " +
                        item.price() + " to " + newPrice);
                    item.price(newPrice);
                    if (item.statusId() == DatabaseManager.STATUS_LIFE) {
                        item.statusId(DatabaseManager.STATUS_UPDATE);
                    }
                    changed = true;
                }
            }
        }
    }

    /**
     * The tag stores the item itself, not its index, so the text is written to the right item even
     * if rows are moved after binding.
     */
    private Object createEditFieldTag(int position, int fldNum) {
        EditFieldTag tag = new EditFieldTag();
        tag.item = getMyStockItem(position);
        tag.fldNum = fldNum;
        return tag;
    }

    private MyStockItem getMyStockItemFromEditFieldTag(Object tag) {
        return (tag instanceof EditFieldTag ? ((EditFieldTag) tag).item : null);
    }

    private int getFiledNumFromEditFieldTag(Object tag) {
        return (tag instanceof EditFieldTag ? ((EditFieldTag) tag).fldNum : -1);
    }

    /**
     * The returned field may now be bound to a different row than when it gained focus.
     */
    public EditText getLastFocusedEditText() {
        return focusedText;
    }

    public void onCancelled() {
        // Only reloads when there are unsaved edits. The reload runs on a background thread. A
        // value still being typed counts, or leaving the field would commit it after the cancel.
        if (focusedText != null) {
            checkIfValueChanged(focusedText);
        }
        if (changed) {
            reloadDataAsync();
        }
    }
}
