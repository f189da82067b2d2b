package com.torlelor.android.tablet.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.torlelor.android.tablet.R;

/**
 * Configuration screen shown when a widget is added. The user picks a style from widgets; leaving
 * without a pick cancels the whole add.
 */
public class ConfigDlg extends Activity {

    private static final String me = "WgtCfgDlg";
    /**
     * Index into widgets, so the default style is "My Stocks". Picking it sends no style-change
     * broadcast.
     */
    private static final int defWidgetStyle = 1;

    String[] widgets = {"News", "My Stocks"};
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean choiceMade = false;
    private Intent result = null;

    /**
     * Set once the cancel broadcast has gone out, so a later onPause does not send it a second
     * time.
     */
    private boolean suicide = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(me, "onCreate");

        // Find the widget id from the intent.
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_CANCELED);
            finish();
        }

        // prepare result in case user presses back button
        result = new Intent();
        // The result carries the default style with RESULT_CANCELED, so leaving with the back key
        // reports a cancel to the widget host.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        result.putExtra("WidgetStyle", widgets[defWidgetStyle]);
        setResult(RESULT_CANCELED);

        AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(me, "Widget " + widgets[position] + " is selected");
                // Set before finish() so the onPause that follows does not treat this as a cancel.
                choiceMade = true;

                WidgetMetrics.reportNewWidget(widgets[position]);

                // A pick other than the default redraws the widget and announces the change; the
                // default asks for the first update, which the host skips for a configured widget.
                if(position == defWidgetStyle) {
                    sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, ConfigDlg.this, WidgetBB.class)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId}));
                } else {
                    forceWidgetUpdate();

                    Intent intent = new Intent();
                    intent.setAction("tablet.android.bloomberg.com.WIDGET_STYLE_CHANGED");
                    intent.putExtra("WidgetId", mAppWidgetId);
                    intent.putExtra("WidgetStyleOld", widgets[defWidgetStyle]);
                    intent.putExtra("WidgetStyleNew", widgets[position]);
                    sendBroadcast(intent);
                    Log.i(me, "Broadcast WIDGET_STYLE_CHANGED event: " +
                            "WidgetID " + mAppWidgetId + 
                            " change style from " + widgets[defWidgetStyle] + 
                            " to " + widgets[position]);
                }

                result.putExtra("WidgetStyle", widgets[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        };

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_cfg);
        ListView lv = (ListView)findViewById(R.id.list);
        ArrayAdapter<String> adpt = new ArrayAdapter<String>(this,
            R.layout.widget_list_item,
            R.id.name,
            widgets);
        lv.setAdapter(adpt);
        lv.setOnItemClickListener(mListener);
    }

    /**
     * Any pause before a pick, including moving to the background, cancels the add and closes the
     * screen.
     */
    @Override
    public void onPause() {
        Log.i(me, "onPause()");

        //If user didn't make choice( both select and back key), just broadcast notifyConfigDlgCanceled
        //and return to widget manager, so the whole widget adding transaction can be canceled
        if (!suicide && !choiceMade) {
            Log.i(me, "User didn't select a style. Cancel out");

            suicide = true;
            notifyConfigDlgCanceled();
            finish();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(me, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Pushes the plain news layout to mAppWidgetId so the widget redraws before the style-change
     * broadcast goes out.
     */
    private void forceWidgetUpdate() {
        // First, grab the widget manager so we can force update the appropriate
        // widgets.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Push an empty news layout to force the widget to update.
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.widget_news);
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
    }

    /**
     * Tells listeners which widget id had its configuration abandoned.
     */
    private void notifyConfigDlgCanceled() {
        Intent intent = new Intent();
        intent.setAction("tablet.android.bloomberg.com.WIDGET_CONFIG_CANCELED");
        intent.putExtra("WidgetId", mAppWidgetId);
        sendBroadcast(intent);
        Log.i(me, "Broadcast WIDGET_CONFIG_CANCELED event with widgetId " + mAppWidgetId);
    }
}
