/*
 * Builds and shows a dialog whose body is a message above a list with one row per button flag set
 * in a bit mask, and reports the tapped row's flag or a cancel to a listener. The flags are
 * distinct powers of two, so callers OR them together. BUTTONS and LABELS are parallel arrays that
 * fix the row order as OK, Cancel, Yes, No, whatever order the caller combines them in.
 */
package com.torlelor.android.tablet.common;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelor.android.tablet.R;

/**
 * A dialog with a message and one choice per button flag that is set.
 */
public class AlertDlg {

    public static final int OK = 1;
    public static final int CANCEL = 2;
    public static final int YES = 4;
    public static final int NO = 8;

    /**
     * Entry i here pairs with entry i of LABELS, so the two arrays must change together.
     */
    private static final int[] BUTTONS = { OK, CANCEL, YES, NO };
    private static final int[] LABELS = { R.string.ok, R.string.cancel, R.string.yes, R.string.no };

    public interface AlertListener {
        public void onButtonClicked(int btn);

        public void onCanceled();
    }

    /**
     * Returns the dialog already shown, and the listener must not be null. Example: buttons = YES
     * | NO = 12 gives two rows, Yes then No, and tapping the second calls onButtonClicked(8). With
     * buttons = 0 the list is empty, so only a cancel can end the dialog through the listener.
     */
    public static AlertDialog alert(String title, String message, int buttons, boolean cancelable,
            Activity activity, final AlertListener listener) {
        View view = activity.getLayoutInflater().inflate(R.layout.alert_choice, null);
        ((TextView) view.findViewById(R.id.choice_desc)).setText(message);

        // Holds the flag for each list position, so the click handler can map a position back to
        // its flag.
        final List<Integer> codes = new ArrayList<Integer>();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < BUTTONS.length; i++) {
            if ((buttons & BUTTONS[i]) != 0) {
                codes.add(BUTTONS[i]);
                labels.add(activity.getString(LABELS[i]));
            }
        }
        ListView list = (ListView) view.findViewById(R.id.choice_list);
        list.setAdapter(new ArrayAdapter<String>(activity, R.layout.alert_choice_item, R.id.choice_item, labels));

        final AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(title).setView(view)
                .setCancelable(cancelable).create();
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCanceled();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Dismiss does not fire the cancel listener, so a row tap reports only
                // onButtonClicked and never onCanceled as well.
                dlg.dismiss();
                listener.onButtonClicked(codes.get(position));
            }
        });
        dlg.show();
        return dlg;
    }
}
