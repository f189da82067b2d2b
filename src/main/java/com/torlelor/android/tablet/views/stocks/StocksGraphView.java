/*
 * Shows a price chart for one tag inside a flipper-hosted view and lets the user switch among five
 * ranges, indexed 0 to 4. setData seeds a cache of results keyed by tag and range and derives
 * shorter ranges from a longer one. showData then selects a range, which clears the chart and, on
 * a background thread, either draws the cached result or fetches one through BloombergManager,
 * stores it and tries again. Worker threads post all widget and dialog work through runOnUiThread.
 * On phones a header cycles through open, high, low and last values and the range buttons keep one
 * selected; on tablets those widgets are never looked up.
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.ChartView;
import com.torlelor.android.tablet.common.CustomButton;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.ChartDataPoint;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StocksGraphView extends BloombergView {

    /**
     * Range index most recently requested; each worker compares its own index against it so that a
     * request overtaken by a newer selection draws nothing. It is volatile because both the UI
     * thread and worker threads write it.
     */
    public volatile int id;

    /**
     * Result code copied from the last result fetched or drawn.
     */
    public int rcode;

    /**
     * Cache of results keyed by tag + "_" + range index, so tag X with range 3 is stored under
     * "X_3". It is created lazily by setData or getChartsData.
     */
    private HashMap<String, ChartsResult> res;

    /**
     * String map given to setData; drawDetails reads the open line, the last line and its time
     * from it.
     */
    private HashMap<String, String> data;

    private ChartView chartView;

    private ProgressDialog dialog;

    private String tag;

    private TextView title;

    private CustomButton btnLeft;

    private CustomButton btnEdit;

    private CustomButton btnSelected;

    /**
     * Header button labels in cycle order open, high, low, last; each index matches a value of
     * selectedTitles.
     */
    private ArrayList<String> btnTitles;

    private View panelHeader;

    private View panelButtons;

    private TextView titleDetails;

    /**
     * Index 0 to 3 of the detail shown in the header; showData sets it to -1 so that the next
     * drawDetails lands on 0.
     */
    private int selectedTitles;

    private CustomButton btnOneDay;

    private CustomButton btnOneMonth;

    private CustomButton btnSixMonth;

    private CustomButton btnOneYear;

    private CustomButton btnFiveYear;

    private DateFormat localDateFormat;

    //params
    public boolean showVolume = false;

    /**
     * Read once in the constructor; when false the header, button and panel fields are filled, and
     * every method that touches them checks this flag first.
     */
    public boolean isTablet = false;

    /**
     * When true, updateChartData never asks the chart to draw volume.
     */
    public boolean isSparkle = false;

    public boolean showScales = true;

    /**
     * Builds a non-cancelable, indeterminate progress dialog, inflates the layout and, on phones
     * only, wires the header and range buttons.
     */
    public StocksGraphView(Activity context, ViewFlipper flipper) {
        super(context, flipper);

        isTablet = BloombergHelper.getInstance().isTabletDevice();
        localDateFormat = android.text.format.DateFormat.getDateFormat(context);

        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getResources().getText(R.string.downloading));
        dialog.setCancelable(false);

        this.context = context;
        container = (ViewGroup)this.context.getLayoutInflater().inflate(R.layout.stocks_graph, null);

        chartView = (ChartView)container.findViewById(R.id.graphImage);

        // Phone-only setup; on tablets title, the buttons and both panels stay null.
        if (!isTablet) {
            btnTitles = new ArrayList<String>();
            btnTitles.add(context.getResources().getString(R.string.open));
            btnTitles.add(context.getResources().getString(R.string.high));
            btnTitles.add(context.getResources().getString(R.string.low));
            btnTitles.add(context.getResources().getString(R.string.last));

            title = (TextView)container.findViewById(R.id.headerTitle);
            btnLeft = (CustomButton)container.findViewById(R.id.btnHeaderLeft);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawDetails();
                }
            });

            btnEdit = (CustomButton)container.findViewById(R.id.btnHeaderEdit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    chartView.showContextMenu();
                }
            });

            titleDetails = (TextView)container.findViewById(R.id.headerDetails);

            // Each range button logs a "Graph" metrics event with its label, then selects its
            // index: 0 for one day, 1 for one month, 2 for six months, 3 for one year and 4 for
            // five years.
            btnOneDay = (CustomButton)container.findViewById(R.id.btnOneDay);
            btnOneDay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Page View Type", "1 day");
                    Metrics.onEvent("Graph", map);
                    changeSelectedGraph((CustomButton)v, 0);
                }
            });

            btnOneMonth = (CustomButton)container.findViewById(R.id.btnOneMonth);
            btnOneMonth.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Page View Type", "1 month");
                    Metrics.onEvent("Graph", map);
                    changeSelectedGraph((CustomButton)v, 1);
                }
            });

            btnSixMonth = (CustomButton)container.findViewById(R.id.btnSixMonth);
            btnSixMonth.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Page View Type", "6 months");
                    Metrics.onEvent("Graph", map);
                    changeSelectedGraph((CustomButton)v, 2);
                }
            });

            btnOneYear = (CustomButton)container.findViewById(R.id.btnOneYear);
            btnOneYear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Page View Type", "1 year");
                    Metrics.onEvent("Graph", map);
                    changeSelectedGraph((CustomButton)v, 3);
                }
            });

            btnFiveYear = (CustomButton)container.findViewById(R.id.btnFiveYear);
            btnFiveYear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("Page View Type", "5 year");
                    Metrics.onEvent("Graph", map);
                    changeSelectedGraph((CustomButton)v, 4);
                }
            });

            // Tapping the chart toggles the range button panel; when the panel reappears, focus
            // returns to the selected range button.
            final LinearLayout buttons = (LinearLayout)container.findViewById(R.id.panel_buttons);
            chartView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (buttons.getVisibility() == LinearLayout.INVISIBLE) {
                        buttons.setVisibility(LinearLayout.VISIBLE);
                        if (btnSelected != null) {
                            btnSelected.requestFocus();
                        }
                    } else {
                        buttons.setVisibility(LinearLayout.INVISIBLE);
                    }
                }
            });

            panelHeader = container.findViewById(R.id.panelHeader);
            panelButtons = container.findViewById(R.id.panel_buttons);
        }

        if (isSparkle) {
            showVolume = false;
        }

        // The container carries this view as its tag, so code holding only the container can reach
        // it through getTag.
        container.setTag(this);
    }

    /**
     * GONE rather than INVISIBLE, so hidden parts give up their layout space.
     */
    private void showContent(boolean show) {
        chartView.setVisibility(show ? LinearLayout.VISIBLE : LinearLayout.GONE);
        if (!isTablet) {
            panelHeader.setVisibility(show ? LinearLayout.VISIBLE : LinearLayout.GONE);
            panelButtons.setVisibility(!show ? LinearLayout.GONE : LinearLayout.VISIBLE);
        }
    }

    /**
     * Advances the header detail by one, wrapping from 3 back to 0, and commits the new index only
     * when its source is available. From index 0 with no points loaded, getHigh returns null, the
     * index stays 0, and the next tap tries high again.
     */
    private void drawDetails() {
        if (!isTablet) {
            int tmp = selectedTitles;
            tmp++;
            if (tmp > 3) tmp = 0;
            switch (tmp) {
                case 0:
                    if (data != null) {
                        selectedTitles = tmp;
                        btnLeft.setText(btnTitles.get(selectedTitles));
                        titleDetails.setText(data.get("px:PR006"));
                    }
                    break;
                case 1:
                    // High and low come from the points currently set on the chart, so they
                    // describe whichever range is drawn.
                    ChartDataPoint high = chartView.getHigh();
                    if (high != null) {
                        selectedTitles = tmp;
                        btnLeft.setText(btnTitles.get(selectedTitles));
                        titleDetails.setText(high.value
                                + " "
                                + context.getResources().getString(R.string.on)
                                + " "
                                + localDateFormat.format(high.date));
                    }
                    break;
                case 2:
                    ChartDataPoint low = chartView.getLow();
                    if (low != null) {
                        selectedTitles = tmp;
                        btnLeft.setText(btnTitles.get(selectedTitles));
                        titleDetails.setText(low.value
                                + " "
                                + context.getResources().getString(R.string.on)
                                + " "
                                + localDateFormat.format(low.date));
                    }
                    break;
                case 3:
                    if (data != null) {
                        selectedTitles = tmp;
                        btnLeft.setText(btnTitles.get(selectedTitles));
                        // The time value is read as seconds and multiplied by 1000 for Date, so 60
                        // becomes 60000 ms; parseLong throws if the value is absent or not
                        // numeric.
                        titleDetails.setText(data.get("px:PR005")
                                + " "
                                + context.getResources().getString(R.string.on)
                                + " "
                                + localDateFormat.format(new Date(Long.parseLong(data.get("px:UTIME")) * 1000)));
                    }
                    break;
            }
        }
    }

    /**
     * Marks the tapped button and unmarks the previous one; the first call has nothing to unmark.
     */
    private void changeSelectedGraph(CustomButton btn, int id) {
        if (!isTablet) {
            if (btnSelected == null) {
                btnSelected = btn;
                btnSelected.setSelectedButton(true);
            } else {
                btnSelected.setSelectedButton(false);
                btnSelected = btn;
                btnSelected.setSelectedButton(true);

            }
        }

        changeSelectedGraph(id);
    }

    /**
     * Clears the chart at once so the old range is not shown while loading, then hands the work to
     * a new thread.
     */
    private void changeSelectedGraph(final int id) {
        this.id = id;
        chartView.setDataPoints(null, false);
        chartView.invalidate();

        // Update charts data
        new Thread(new Runnable() {
            public void run() {
                // Locking on the view serializes workers, and the index check drops stale ones:
                // after a tap on one month and then one year, the waiting one-month worker sees 3
                // instead of 1 and returns.
                synchronized (StocksGraphView.this) {
                    if (id == StocksGraphView.this.id) {
                        updateChartData(id);
                    }
                }
            }
        }).start();
    }

    /**
     * Function for getting realtimedata do not invoke from UI thread
     */
    private void updateChartData(final int id) {
        // Runs on a worker thread; the network fetch in getChartsData blocks.
        this.id = id;
        // With an empty cache, fetch; getChartsData stores the result and calls back into this
        // method.
        if (res == null || res.size() == 0) {
            getChartsData(id);
            return;
        }

        String key = tag + "_" + Integer.toString(id);

        ChartsResult chartsResult = res.get(key);
        // No usable points: a missing key starts a fetch. A stored result with a code other than
        // -5 dismisses the dialog and shows an error toast. A -5 result only dismisses the dialog
        // if it is showing; otherwise it fetches again.
        if (chartsResult == null || chartsResult.chartData == null || chartsResult.chartData.size() == 0) {
            if (!res.containsKey(key)) {
                getChartsData(id);
                return;
            } else {
                if (chartsResult.rcode != -5) {
                    if (chartsResult != null) {
                        final String[] toastMsg = {"Error in getting data"};

                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(context, toastMsg[0], Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    if (dialog.isShowing()) {
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        getChartsData(id);
                        return;
                    }
                }
            }
        } else {
            // Volume is drawn only on a tablet that is not in sparkle mode and only for ranges
            // other than 0.
            boolean showV = false;
            if (!isTablet || isSparkle) {
                showV = false;
            } else {
                if (id == 0) {
                    showV = false;
                } else {
                    showV = showVolume;
                }
            }

            // Repeats the staleness check, since the UI thread may have chosen another range while
            // this worker ran.
            if (id == this.id) {
                drawChart(chartsResult.chartData, showV);
            }
            rcode = chartsResult.rcode;
        }
    }

    /**
     * Function for getting realtimedata do not invoke from UI thread
     */
    private void getChartsData(final int id) {
        // Shows the dialog, fetches with a blocking call, derives shorter ranges when needed, then
        // dismisses the dialog. Only the first element of the returned list is used.
        if (res == null) {
            res = new HashMap<String, ChartsResult>();
        }

        context.runOnUiThread(new Runnable() {
            public void run() {
                dialog.show();
            }
        });

        this.id = id;
        final ArrayList<ChartsResult> chartResList = BloombergManager
                .getInstance().getForceChartData(tag, id);
        if (chartResList != null && chartResList.get(0).chartData != null
                && !chartResList.get(0).chartData.isEmpty()) {
            // A one-year or five-year fetch also refreshes the derived one-month and six-month
            // entries, and the one-year entry when the source period is 4.
            if (id == 3 || id == 4) {
                createGraphDataForOneAndSixMonth(chartResList.get(0));
            }
        }
        context.runOnUiThread(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        });

        // The fetched result is stored under its own key before updateChartData runs again, so
        // that call finds the entry and draws it instead of fetching. A fresh -5 without points is
        // not handed back, since updateChartData would fetch it again, without end while the
        // server keeps answering -5; the next selection of the range fetches it again.
        if (chartResList != null) {
            String key =  tag + "_" + id;
            res.put(key, chartResList.get(0));
            rcode = chartResList.get(0).rcode;
            if (rcode != -5 || (chartResList.get(0).chartData != null && chartResList.get(0).chartData.size() > 0))
                updateChartData(id);
        }
    }

    /**
     * Builds shorter ranges by filtering the source points against cut-offs taken back from the
     * date of the last point, so the list is treated as ending with its newest point. The
     * comparisons are strict, so a point exactly on a cut-off is left out. Calendar.add clamps
     * month ends, so day 31 minus one month falls on day 30 of a 30-day month. Derived results
     * copy only date and chartData. The cache must already exist; both callers create it first.
     */
    private void createGraphDataForOneAndSixMonth(ChartsResult resIn) {
        if(resIn == null || resIn.chartData == null || resIn.chartData.size()==0){
            return;
        }
        Calendar calOneMonth = Calendar.getInstance();
        Date date = resIn.chartData.get(resIn.chartData.size()-1).date;
        calOneMonth.setTime(date);
        calOneMonth.add(Calendar.MONTH, -1);
        Calendar calSixMonth = Calendar.getInstance();
        calSixMonth.setTime(date);
        calSixMonth.add(Calendar.MONTH, -6);
        
        Calendar cal1Y = Calendar.getInstance();
        cal1Y.setTime(date);
        cal1Y.add(Calendar.YEAR, -1);
        long cal1YTime = cal1Y.getTime().getTime();
        
        ArrayList<ChartDataPoint> resOneMonth = new ArrayList<ChartDataPoint>();
        ArrayList<ChartDataPoint> resSixMonth = new ArrayList<ChartDataPoint>();
        ArrayList<ChartDataPoint> resOneYear = new ArrayList<ChartDataPoint>();
        for(ChartDataPoint point : resIn.chartData){
            if(calOneMonth.getTime().getTime() < point.date.getTime()){
                resOneMonth.add(point);
            }
            if(calSixMonth.getTime().getTime() < point.date.getTime()){
                resSixMonth.add(point);
            }
            // The one-year list is built only from period-4 data, so a one-year source never
            // overwrites its own entry.
            if(resIn.period == 4 && cal1YTime < point.date.getTime()){
                resOneYear.add(point);
            }
        }
        ChartsResult oneMonth = new ChartsResult();
        oneMonth.date = resIn.date;
        oneMonth.chartData = resOneMonth;
        String key =  tag + "_" + 1;
        res.put(key, oneMonth);
        
        
        ChartsResult sixMonth = new ChartsResult();
        sixMonth.date = resIn.date;
        sixMonth.chartData = resSixMonth;
        key =  tag + "_" + 2;
        res.put(key, sixMonth);
        
        if(resIn.period == 4){
            ChartsResult oneYr = new ChartsResult();
            oneYr.date = resIn.date;
            oneYr.chartData = resOneYear;
            key =  tag + "_" + 3;
            res.put(key, oneYr);
        }
    }

    /**
     * The res parameter is the point list and hides the cache field. The display height is read on
     * the calling thread and passed into the UI-thread runnable. On tablets the volume and
     * axis-scale flags are set before the points are assigned.
     */
    private void drawChart(final ArrayList<ChartDataPoint> res, final boolean _showVolume) {
        Display display = context.getWindowManager().getDefaultDisplay();
        final float ht = display.getHeight();
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (isTablet) {
                    chartView.showVolume = _showVolume;
                    chartView.drawScaleXP = true;
                    chartView.drawScaleXS = false;
                }
                chartView.setDataPoints(res, _showVolume);
                chartView.setMyHeight(ht);
                chartView.setMyWidth(-1);
                chartView.invalidate();
            }
        });
    }

    /**
     * Empties the chart before the base class clears its own state.
     */
    @Override
    protected void clearData() {
        chartView.setDataPoints(null, false);
        super.clearData();
    }

    /**
     * Starts on five years on tablets and one year on phones, where the one-year button is also
     * marked. Loading is asynchronous, so the drawDetails call below runs before the new points
     * arrive; after the reset to -1 it shows the open value, which needs only data.
     */
    @Override
    protected void showData() {
        super.showData();
        if (isTablet) {
            changeSelectedGraph(4);
        } else {
            changeSelectedGraph(btnOneYear, 3);
        }
        if (!isTablet) title.setText(tag);
        selectedTitles = -1;
        drawDetails();
    }

    @Override
    public void onActivated(int mode) {
        // Content is made visible before base activation, and the chart is redrawn afterwards.
        Log.i("StocksGraphView", "onActivated");
        showContent(true);
        super.onActivated(mode);
        chartView.invalidate();
    }

    @Override
    protected void setScreenOrientation() {
        // Locks the activity to landscape while this view is shown.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Must run before showData, because tag forms every cache key. Seeds the cache with resIn
     * under its own period, makes that period the current index, and derives the one-month and
     * six-month entries from it, plus one year when the period is 4.
     */
    public void setData(String tag, ChartsResult resIn, HashMap<String, String> data) {
        this.data = data;
        this.tag = tag;
        this.id = resIn.period;
        if (res == null) {
            res = new HashMap<String, ChartsResult>();
        }
        String key = this.tag + "_" + resIn.period;
        res.put(key, resIn);
        createGraphDataForOneAndSixMonth(resIn);
    }

    @Override
    public void back() {
        // Hides the chart, then releases the landscape lock: back to sensor-driven orientation on
        // tablets and to portrait on phones.
        showContent(false);
       if(BloombergHelper.getInstance().isTabletDevice()){
           context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
       }else{
           context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       }
    }

    @Override
    public void onResize() {
        // Calls the base class back directly, skipping this class's override, so content stays
        // visible and orientation is not changed.
        super.back();
    }
}
