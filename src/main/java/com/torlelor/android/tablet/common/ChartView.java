/*
 * Renders a line chart of ChartDataPoint prices, with an optional volume pane below it, into a
 * cached Bitmap that onDraw copies to the screen, and lets touch or trackball input paint a
 * crosshair and tooltips onto that bitmap. Points arrive through setDataPoints, or for sparkline
 * rows through getSparklineChart2. That method reuses the cached bitmap, reads stored chart data,
 * or queues a download task whose afterDownload hands the result to processSparklineChartData.
 * When no bitmap is cached, onDraw runs calScaleGraph to derive the day span, graph type, value
 * ranges, Y label lists and the label column width widthScaleYP; drawChart then maps each point to
 * pixels and drawScale adds axes and labels. Changing the ticker or the data discards the bitmap,
 * so the next onDraw rebuilds it, and tracking saves small backup bitmaps of the pixels it covers
 * so the next event can paste them back.
 */
package com.torlelor.android.tablet.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.entities.ChartDataPoint;
import com.torlelor.android.tablet.entities.ChartsResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.SparklineChartDownloadManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.managers.DownloadDataManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Most methods read fields filled by earlier steps: the pixel mappers need the ranges and
 * widthScaleYP that calScaleGraph sets, and touch lookups need listChartDataP as built by
 * drawChart.
 */
public class ChartView extends View {
  /**
   * Log tag for every Log call in this view.
   */
  private static final String me = "ChrtVw";
  /**
   * Paint actions for getSparklineChart2 and processSparklineChartData: INITIAL and REFRESH queue
   * a download, while RESIZE first tries the stored data and downloads only when isChartDataGood
   * rejects it.
   */
  public static int PAINT_ACTION_INITIAL = 0;
  public static int PAINT_ACTION_RESIZE = 1;
  public static int PAINT_ACTION_REFRESH = 2;

  /**
   * Identifies whose data the view holds; setTicker, getSparklineChart2 and afterDownload compare
   * against it to decide whether cached data or a late download still belongs here.
   */
  public String ticker = "";

  /**
   * Shared formatters; dfDecimal3 also rounds scale steps below 1 through a format-and-parse round
   * trip, and dfDecimal0 formats whole-number labels.
   */
  private static final DecimalFormat dfDecimal3 = new DecimalFormat("0.000");
  private static final DecimalFormat dfDecimal0 = new DecimalFormat("0");
  private static final DecimalFormat dfDecimal1 = new DecimalFormat("0.0");
  private static final DecimalFormat dfDecimal2 = new DecimalFormat("0.00");

  /**
   * Candidate minute spacings for intraday X labels; drawScale starts its search at index 4 (60
   * minutes) and moves one entry up or down at a time.
   */
  private static float[] intervalMinutes = new float[] { 5, 10, 15, 30, 60, 120, 240, 480, 600 };
  private static final String UNIT_NONE = "";
  private static final String UNIT_K = "K";
  private static final String UNIT_M = "M";
  private static final String UNIT_B = "B";
  private static final String UNIT_T = "T";
  private static final String UNIT_X = "X";
  /**
   * Used by formatYLabel when a value has more integer digits than UNIT has entries (16), giving
   * one decimal on a 1E12 divisor.
   */
  private static final double FACTOR_X = 1E12;
  private static final int DECIMAL_PLACE_X = 1;
  /**
   * UNIT, DECIMAL_PLACE and FACTOR are parallel tables indexed by the digit count from
   * getNumberOfDigits; a 7-digit value uses index 7, which gives unit M, divisor 1000000 and three
   * decimals, so 1234567 prints as 1.235M.
   */
  private static final String[] UNIT = new String[] {
    UNIT_NONE, UNIT_NONE, UNIT_NONE,   UNIT_NONE,
    UNIT_K,    UNIT_K,    UNIT_K,      UNIT_M,
    UNIT_M,    UNIT_M,    UNIT_B,      UNIT_B,
    UNIT_B,    UNIT_T,    UNIT_T,      UNIT_T};
  private static final int[] DECIMAL_PLACE = new int[] {
    3,         3,         2,           1,
    3,         2,         1,           3,
    2,         1,         3,           2,
    1,         3,         2,           1};
  private static final double[] FACTOR = new double[] {
                1,                    1,                1,                    1,
             1000,                 1000,             1000,                 1000000,
          1000000,              1000000,          1000000000,           1000000000,
       1000000000,        1000000000000L,   1000000000000L,       1000000000000L,
    };

  /**
   * The view's own list of points: setDataPoints copies into it, freeCachedData clears and nulls
   * it, and onDraw's sparkline reload assigns a result list to it directly.
   */
  private ArrayList<ChartDataPoint> data;
  /**
   * Price pane height from the last getMyHeight call, -1 before the first; onDraw's focus frame
   * and the sparkline end dot read it.
   */
  private float heightP = -1;
  /**
   * Widest price label found by calScaleY, used as the left edge of the gradient in
   * drawPSChartsInOneCanvas.
   */
  private float widthScaleY;
  private Paint paintWhite;
  private Paint paintWhiteSmall;
  private Paint paintGray;
  private Paint paintBlack;
  /**
   * Fill paint for clear(); drawChartFromCache picks it on each call (the background paint for
   * sparklines, black otherwise) and sets it back to null when done.
   */
  private Paint paintClear;
  private Paint paintNoData;
  private Paint paintOrange;
  private Paint paintBackground;
  /**
   * Value ranges that getYPointP and getYPointS and their inverses map onto pane heights;
   * getMinMaxForPS sets all four and calScaleY may widen the price range.
   */
  private double minValueP;
  private double maxValueP;
  private double minValueS;
  private double maxValueS;
  private double range;
  /**
   * Positions of the first lowest and first highest price, set by calMinMaxValue and read by
   * getLow and getHigh.
   */
  private int indexMin = 0;
  private int indexMax = 0;
  private ArrayList<Double> scaleYP;
  private ArrayList<Double> scaleYS;
  public boolean mustCal = true;
  private int deltaDays = 0;
  private int deltaMinute = 0;
  public boolean drawDotline = false;
  public boolean drawScaleXS = false;
  public boolean drawScaleYS = false;
  public boolean drawScaleYP = false;
  public boolean drawScaleXP = false;
  /**
   * When true, calScaleY widens the price label column so it also fits the largest volume label.
   */
  public boolean isPriceChart = true;
  public boolean showVolume = true;
  public boolean barVolume = true;
  public boolean showScale = false;
  public boolean allowTracking = false;
  /**
   * Chooses the smaller label paint; drawScale draws X labels only when this is false.
   */
  public boolean isSmallChart = true;
  public boolean isSparklineChart = false;
  public boolean sparklineChartDrawn = false;
  /**
   * Share of the view height given to the price pane when volume is shown; on a 300 px view the
   * price pane is 201 px and the volume pane gets the remaining 99 px less heightScaleX.
   */
  public float psHeightRatio = 0.67f;
  public float volumeChartHeight = 0.0f;
  public double maxOfYScalePriceChart = 0.0;
  public float widthScaleYPriceChart = 0.0f;
  /**
   * -1 means follow the View's own size; see getMyWidth and getMyHeight.
   */
  private float height = -1;
  private float width = -1;
  private float widthScaleYP;
  /**
   * Height of the X label strip below the chart; the constructor sets it to 15, and it is
   * subtracted from pane heights and touch areas.
   */
  private float heightScaleX = 0;
  /**
   * Pixel positions of mapped price and volume points; drawChart rebuilds them, and drawBarchart,
   * getLblIdx and the touch lookups read them, so those need a chart drawn first.
   */
  private ArrayList<ChartData> listChartDataP = null;
  private ArrayList<ChartData> listChartDataS = null;
  private SimpleDateFormat dfddMMMyy = new SimpleDateFormat("dd MMM yy");
  private SimpleDateFormat dfhhmm = new SimpleDateFormat("hh:mm");
  /**
   * Graph type chosen by calScaleX from the day span: 0 intraday, 1 weeks, 2 months, 3 half-years,
   * 4 years. It switches X mapping, label style and touch lookup between time-based and
   * index-based.
   */
  private int typeGraph;
  private int wNoData = 0;
  private int hNoData = 0;
  private boolean showNoDataHint = false;
  private String no_data;
  private int paint_action;

  /**
   * Cached rendering that onDraw copies to the screen; null means the next onDraw must rebuild it.
   */
  private Bitmap chart = null;
  public boolean isTablet = false;

  public boolean drawShade = false;

  /**
   * Trading minutes between exchange open and close, set by setExtraIntradayInfo; intraday X
   * positions divide the plot width by it.
   */
  public int marketOpenInMinutes = 0;
  /**
   * Open time in milliseconds; drawScale takes the hour and minute of the first intraday label
   * slot from it.
   */
  private long tmExchOpen;
  private long tmExchClose;

  /* Charts enhancements */
  public boolean isTracking = false;

  public Bitmap tltpBitmapBackup3; /* bmap of canvas behind Tooltip 3; price */
  public float   tltpPosX3; /* upper-left point x of Tooltip3 */
  public float   tltpPosY3; /* upper-left point y of Tooltip3 */

  public Bitmap tltpBitmapBackup6; /* bmap of canvas behind Tooltip 6; volume */
  public float   tltpPosX6; /* upper-left point x of Tooltip6 */
  public float   tltpPosY6; /* upper-left point y of Tooltip6 */

  public Bitmap tltpBitmapBackup7; /* bmap of canvas behind Tooltip 7;time */
  public float   tltpPosX7; /* upper-left point x of Tooltip7 */
  public float   tltpPosY7; /* upper-left point y of Tooltip7 */

  /**
   * One-pixel row and column saved from under the crosshair by createCrosshairBackupBmps.
   */
  public Bitmap crosshairBitmapBackupH;
  public Bitmap crosshairBitmapBackupV;
  /**
   * Canvas from the last onDraw, which redraw paints onto.
   */
  public Canvas canvas;

  /**
   * Last touch position in view pixels, already multiplied by precisionX and precisionY.
   */
  public float crosshairX = 0.0f;
  public float crosshairY = 0.0f;
  public boolean  showTltp3       = false;
  public boolean  showTltp6       = false;
  public boolean  showTltp7       = false;
  public boolean  showCrosshair   = false;
  public float    tltpTxtHt       = 0.0f; /* height of each text line          */
  public float    tltpWd          = 0.0f; /* width of tooltip box              */
  public float    tltpBoxMargin   = 5.0f; /* margin inside tooltip box         */
  public float    tltpShowDeviation = 10.0f;
  public float    startX          = 0.0f; /* previous x point */
  public float    startY          = 0.0f; /* previous y point */
  public float    tltpHt3         = 0.0f; /* height of Tooltip 3 */
  public float    tltpHt6         = 0.0f; /* height of Tooltip 6 */
  public float    tltpHt7         = 0.0f; /* height of Tooltip 7 */
  public int      tltpNumTxtLines3 = 1;   /* number of text lines for Tltp3    */
  public int      tltpNumTxtLines6 = 1;   /* number of text lines for Tltp6    */
  public int      tltpNumTxtLines7 = 1;   /* number of text lines for Tltp7    */

  /**
   * Factors applied to event coordinates: 1 for touch, or the event's reported precision for
   * trackball.
   */
  public float precisionX = 1.0f;
  public float precisionY = 1.0f;

  /**
   * Constructor called when inflating from XML
   */
  public ChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (attrs != null) {
      // Reads an optional noDataString attribute; the TypedArray is recycled right after, as the
      // platform requires.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChartView);
      no_data = a.getString(R.styleable.ChartView_noDataString);
      a.recycle();
    }
    // Without the attribute, the no_data string resource is used.
    if (no_data == null) {
      no_data = context.getResources().getString(R.string.no_data);
    }
    heightScaleX = 15;
    // createPaints measures no_data, so it must run after the text is chosen.
    createPaints();
  }

  public void setTicker(String tkr) {
    // A different ticker, or a null current one, frees the bitmap and points so the old ticker's
    // chart is not reused.
    if (ticker == null || !ticker.equals(tkr)) {
      freeCachedData();
    }
    ticker = tkr;
  }

  /**
   * Only the first result is checked: it must exist and hold at least one point, and entries after
   * index 0 are ignored.
   */
  public boolean isChartDataGood(ArrayList<ChartsResult> resultList) {
    boolean isOK = true;
    if (resultList == null || resultList.size() == 0 || resultList.get(0) == null || resultList.get(0).chartData == null
        || resultList.get(0).chartData.size() == 0) {
      isOK = false;
    }
    return isOK;
  }

  /**
   * Does its work on a new thread so stored-data reads stay off the caller's thread; inside run,
   * paint_action is this method's parameter rather than the field.
   */
  public void getSparklineChart2(String tkr, int paint_action) {
    Log.i(me, "getSpklChrt2: pos 0, tkr=" + tkr + ", pa=" + paint_action);
    // Stored so processSparklineChartData, which runs later, knows which path started it.
    this.paint_action = paint_action;
    // A null or empty ticker does nothing, not even a redraw.
    if (tkr == null || tkr.length() == 0)
      return;
    final String sec = tkr;
    // A new ticker drops the old bitmap and points and clears the drawn flag, so onDraw does not
    // try a stored-data reload before new points arrive.
    if (!tkr.equals(ticker)) {
      freeCachedData();
      this.sparklineChartDrawn = false;
      this.ticker = tkr;
    }
    // Period 0 is the only period this view requests for sparklines.
    final int period = 0;
    Thread thread = new Thread() {
      @Override
      public void run() {
        // A bitmap already cached for this ticker is reused; postInvalidate is the form of
        // invalidate that may be called off the UI thread.
        if (chart != null) {
          Log.i(me, "getSpklChrt2: Reuse cached bitmap image");
          postInvalidate();
        } else {
          if (paint_action == PAINT_ACTION_INITIAL) {
            /* Schedule task */
            scheduleDownloadSparklineChartData(sec);

          } else if (paint_action == PAINT_ACTION_RESIZE) {
            // Reads stored data on the worker thread; missing or empty data falls back to a
            // download.
            final ArrayList<ChartsResult> resultList = BloombergManager.getInstance().getChartData(sec, period);
            if (!isChartDataGood(resultList)) {
              scheduleDownloadSparklineChartData(sec);
            } else {
              // The data, paints and flags that onDraw reads are set on the UI thread.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  // A row rebound to another ticker meanwhile keeps that ticker's chart.
                  if (sec.equals(ticker)) {
                    processSparklineChartData(resultList, false);
                  }
                }
              });
            }

          } else if (paint_action == PAINT_ACTION_REFRESH) {
            scheduleDownloadSparklineChartData(sec);
  
          } else {
            Log.w(me, "Invalid paint action arg: " + paint_action);
          }
        }
      }
    };
    thread.start();
  }

  public boolean hasChartBeenDrawn() {
    return this.sparklineChartDrawn;
  }
  
  public void setChartHasBeenDrawn(boolean val) {
    this.sparklineChartDrawn = val;
  }

  /**
   * Queues a high-priority download with this view as requester; afterDownload drops the result
   * unless the requester is still a ChartView showing the same ticker, so a late result for an
   * earlier ticker is not drawn.
   */
  private void scheduleDownloadSparklineChartData(final String sec) {
    SparklineChartDownloadManager.SparklineChartDownloadTask task = new SparklineChartDownloadManager.SparklineChartDownloadTask(this, DownloadDataManager.PRIORITY_HIGH,
        sec) {
      @Override
      protected void afterDownload(Object result) {
        /* Just to make sure ticker hasn't changed */
        if (getRequester() instanceof ChartView) {
          String curTkr = ((ChartView) getRequester()).ticker;
          if (sec.equals(curTkr)) {
            processSparklineChartData(result, true);
          } else {
            Log.w(me, "afterDownload() ignored as tkr changed: org=" + sec + ", cur=" + curTkr);
          }

        } else {
          Log.w(me, "afterDownload() ignored as requester is not ChartView. " + getRequester());
        }
      }
      // Does nothing, so a cancelled download leaves the view as it was.
      @Override
      protected void onCanceled() {
      }
    };

    SparklineChartDownloadManager.getInstance().addTask(task);
  }



  /**
   * Accepts an untyped download result; anything that is not an ArrayList counts as no data. The
   * cast is unchecked, so the elements are assumed to be ChartsResult.
   */
  private void processSparklineChartData(Object result, boolean fromDnldTask) {
    ArrayList<ChartsResult> resultList = null;
    if (result != null && result instanceof ArrayList<?>) {
      resultList = (ArrayList<ChartsResult>) result;
    }

    // The caller has already checked that this ticker matches the requested one.
    final String tkr = ticker;
    final int period = 0;
    
    boolean isDataGood = isChartDataGood(resultList);
    // Marks this ticker with status 1 in the download manager only when a download returned good
    // data.
    if (fromDnldTask && isDataGood) {
      SparklineChartDownloadManager.getInstance().setSparklineChartStatus(tkr, 1);
    }
    // INITIAL and REFRESH fall back to stored data when the download result is bad; RESIZE keeps
    // the list it was given, which getSparklineChart2 has already checked.
    if (paint_action == PAINT_ACTION_INITIAL) {
      if (!isDataGood) { /* if called from afterDownload, resultList already has data */
        resultList = BloombergManager.getInstance().getChartData(tkr, period);
      }

    } else if (paint_action == PAINT_ACTION_RESIZE) {

    } else if (paint_action == PAINT_ACTION_REFRESH) {
      if (!isDataGood) {
        resultList = BloombergManager.getInstance().getChartData(tkr, period);
      }
    } else {
      // An unknown action returns without drawing anything.
      Log.w(me, "hdlSpklData: Invalid paint action arg: " + paint_action);
      return;
    }

    // Stored data can still be null or empty here; that is logged and nothing is drawn.
    if (resultList == null) {
      Log.e(me, "hdlSpklData: Get data returns null");
    } else if (resultList.size() == 0) {
      Log.e(me, "hdlSpklData: getChartData returns 0");
    } else {
      ChartsResult resGraph = resultList.get(0);
      if (resGraph != null){
        // Color 0 is fully transparent ARGB, so the sparkline area above the line is cleared to
        // transparency instead of black.
        setBgColor(0);
        paintClear = paintBackground;

        /* Parameters for sparkline chart */
        isTablet = true;
        isSparklineChart = true;
        showVolume = false;
        barVolume = false;
        isTracking = false;
        allowTracking = false;
        drawShade = false;
        drawDotline = false;
        showScale = false;
        drawScaleXS = false;
        drawScaleXP = false;
        drawScaleYS = false;
        drawScaleYP = false;
        setMyHeight(-1);
        setMyWidth(-1);

        /* Set data to show in chart */
        Log.i(me, "hdlSpklData: Got chart data. Size=" + resGraph.chartData.size());
        /* Sparkline chart currently needs these info */
        setExtraIntradayInfo(resGraph.exchOpen, resGraph.exchClose);
        // Copies the points and drops the bitmap and pixel lists, so the invalidate that follows
        // rebuilds everything.
        setDataPoints(resGraph.chartData, false);

        // Both paths run on the UI thread. The RESIZE path from getSparklineChart2 is posted there
        // and redraws through postInvalidate().
        if (fromDnldTask) {
          this.invalidate();
        } else {
          this.postInvalidate();
        }

      } else {
        Log.e(me, "hdlSpklData: No charting data available.");
      }
    }
  }

  public void setMyWidth(float w) {
    this.width = w;
  }
  public void setMyHeight(float h) {
    this.height = h;
  }

  /**
   * Reads getWidth() only while width is -1 and keeps that value afterwards, so a later size
   * change is not picked up until setMyWidth(-1) is called again.
   */
  public float getMyWidth() {
    this.width = (this.width == -1)? getWidth(): this.width;
    return this.width;
  }
  /**
   * Returns the price pane height and stores it in heightP: on a 300 px view with volume shown it
   * is 300 × 0.67 = 201, or 186 when drawScaleXP also reserves the 15 px label strip.
   */
  public float getMyHeight() {
    float h = (this.height <= 0)? getHeight(): this.height;
    if ( this.showVolume ) {
      this.heightP = h * this.psHeightRatio;

    } else {
      this.heightP = h;
    }
    if (this.drawScaleXP) {
      this.heightP -= this.heightScaleX;
    }
    return this.heightP;
  }

  /**
   * Volume pane height from the View's own height, ignoring the height field: 300 px gives about
   * 99, less the 15 px strip, about 84. Without a volume pane it is 0.
   */
  public float getMyHeightVolume() {
    if ( this.showVolume ) {
      this.volumeChartHeight = getHeight() * (1.0f - this.psHeightRatio );
      this.volumeChartHeight -= this.heightScaleX;

    } else {
      this.volumeChartHeight = 0.0f;
    }
    return this.volumeChartHeight;
  }

  /**
   * Null when there is no data or the stored index lies outside the list.
   */
  public ChartDataPoint getLow() {
    return (data != null && data.size() > indexMin && indexMin > -1)? data.get(indexMin) : null;
  }

  public ChartDataPoint getHigh() {
    return (data != null && data.size() > indexMax && indexMax > -1)? data.get(indexMax) : null;
  }

  /**
   * The last point of data; callers need data to be non-null and non-empty.
   */
  public ChartDataPoint getOpen() {
    return data.get(data.size() - 1);
  }

  /**
   * Text sizes go through the helper's px2sp; the drawing methods later toggle the antialias flags
   * of the white paints.
   */
  private void createPaints() {
    paintWhite = new Paint();
    paintWhite.setColor(getResources().getColor(R.color.solid_white));
    paintWhite.setTextSize(BloombergHelper.getInstance().px2sp(9));
    paintWhite.setAntiAlias(false);

    paintWhiteSmall = new Paint();
    paintWhiteSmall.setColor(getResources().getColor(R.color.white));
    paintWhiteSmall.setTextSize(BloombergHelper.getInstance().px2sp(8));
    paintWhiteSmall.setAntiAlias(true);

    paintBlack = new Paint();
    paintBlack.setColor(getResources().getColor(R.color.solid_black));
    paintBlack.setAntiAlias(true);

    paintGray = new Paint();
    paintGray.setColor(getResources().getColor(R.color.solid_gray));
    paintGray.setAntiAlias(true);

    this.paintNoData = new Paint();
    this.paintNoData.setColor(getResources().getColor(R.color.solid_white));
    this.paintNoData.setTextSize(BloombergHelper.getInstance().px2sp(12));
    this.paintNoData.setAntiAlias(true);
    // Measures the no-data text once for centering; ascent is negative, so hNoData is usually
    // negative, and onDraw's (height - hNoData) / 2 is the baseline that centers the text
    // vertically.
    this.wNoData = (int) this.paintNoData.measureText(no_data);
    Paint.FontMetrics fm = this.paintNoData.getFontMetrics();
    this.hNoData = (int) (fm.ascent + fm.descent);

    this.paintOrange = new Paint();
    this.paintOrange.setColor(getResources().getColor(R.color.solid_orange));
    this.paintOrange.setAntiAlias(true);

    // Starts transparent; setBgColor changes it, and sparklines use it as the clearing paint.
    this.paintBackground = new Paint();
    this.paintBackground.setColor(Color.TRANSPARENT);
    this.paintBackground.setAntiAlias(true);
  }

  public void setBgColor(int color) {
    this.paintBackground.setColor(color);
  }

  /**
   * Copies the points into the view's own list, so adding or removing entries in the caller's list
   * later does not change the chart. Null input returns false and leaves every field as it was.
   * Otherwise the bitmap and both pixel lists are dropped so the next onDraw recomputes scales and
   * redraws, and the volume flag is replaced by the argument.
   */
  public boolean setDataPoints(ArrayList<ChartDataPoint> _data, boolean _showVolume) {
    boolean status = true;
    if (_data == null) {
      Log.e(me, "setDataPts(). data is null.");
      status = false;

    } else {
      if (this.data == null) {
        this.data = new ArrayList<ChartDataPoint>();
      }
      if (!this.data.isEmpty()) {
        this.data.clear();
      }
      this.data.addAll(_data);
      Log.i(me, "setDataPoint: data size: " + this.data.size());

      this.showVolume = _showVolume;
      this.mustCal = true;
      this.chart = null;
      this.listChartDataP = null;
      this.listChartDataS = null;
    }
    return status;
  }

  /**
   * Converts the millisecond exchange times to whole trading minutes: an open at 09:30 and a close
   * at 16:00 are 23,400,000 ms apart, giving 390.
   */
  public void setExtraIntradayInfo(long exchOpen, long exchClose) {
    this.tmExchOpen = exchOpen;
    this.tmExchClose = exchClose;
    this.marketOpenInMinutes = (int) ((tmExchClose - tmExchOpen) / 60000);
  }

  /**
   * Fills the four-sided region between the top edge and the segment from (x1, y1) to (x2, y2)
   * with paintClear, which wipes the gradient above the price line and leaves shading only below
   * it. A vertical segment encloses no area and is skipped.
   */
  private void clear(Canvas canvas, float x1, float y1, float x2, float y2) {
    if (x1 == x2)
      return;

    Path path = new Path();
    path.setFillType(Path.FillType.EVEN_ODD);
    path.moveTo(x1, 0);
    path.lineTo(x1, y1);
    path.lineTo(x2, y2);
    path.lineTo(x2, 0);
    path.lineTo(x1, 0);
    path.close();

    canvas.drawPath(path, paintClear);
  }

  /**
   * Works out the Y label column width for the price (pChart) or volume scale by generating the
   * same label values as the scale and measuring the widest; for the price scale it also stores
   * the result in widthScaleYPriceChart.
   */
  public float getWidthScaleY(boolean pChart) {
    float localWidthScaleY = 0;
    double t;

    double min = getMinMax(pChart).get(0);
    double max = getMinMax(pChart).get(1);
    // Equal min and max are widened by 1 each way so the step below is not zero.
    if (min == max) {
      min = (min - 1);
      max = (max + 1);
    }

    // Calculate range here. Use 30 pixels per scale;
    int scaleYcount = 0;
    // One label per 30 px of pane height: with min 10, max 40 and a 201 px price pane the count is
    // round(6.7) = 7 and the raw step is 30 / 7 ≈ 4.29.
    if (pChart) {
      scaleYcount = Math.round(this.getMyHeight() / 30);
    } else {
      scaleYcount = Math.round(this.getMyHeightVolume() / 30);
    }
    double range = (float) (max - min) / scaleYcount;
    double current = min + (float) (range / 2);

    try {
      // Steps below 1 are nudged up by 0.0005 and cut to three decimals; larger steps become
      // Math.round(step + 0.5), so 4.29 becomes 5 and an exact 5 becomes 6.
      if (range < 1) {
        t = range + 0.0005;
        range = Double.parseDouble(dfDecimal3.format(t));
      } else {
        range = Math.round(range + 0.5);
      }
    } catch (Exception ex) {
      range = 1;
    }

    // The first label sits half a step above min and is rounded the same way: 10 + 2.14 rounds to
    // 12, giving labels 12, 17, 22, 27, 32 and 37 below max 40.
    try {
      if (range < 1) {
        current = Double.parseDouble(dfDecimal3.format(current));
      } else {
        current = Math.round(current);
      }
    } catch (Exception ex) {
      current = 1;
    }

    Paint localPaint = null;
    if (this.isSmallChart) {
      localPaint = this.paintWhiteSmall;
    } else {
      localPaint = this.paintWhite;
    }

    // Range labels
    ArrayList<Double> localScaleY = new ArrayList<Double>();
    while (current < max) {
      float tmp = 0;
      if (range < 1) {
        tmp = (float) localPaint.measureText(dfDecimal3.format(current));
      } else {
        tmp = (float) localPaint.measureText(dfDecimal0.format(current));
      }
      if (localWidthScaleY < tmp) {
        localWidthScaleY = tmp;
      }
      localScaleY.add(current);
      current += range;
    }
    // The price column must also fit the largest volume label: if it is already wider it gains 2
    // px, otherwise it grows 1 px at a time until it is at least 1 px wider, so 20 against 25.5
    // grows to 27.
    if (pChart) {
      double volumeMax = (float) getMinMax(false).get(1).doubleValue();
      String maxScaleYString = formatVolume("" + Double.toString(volumeMax));
      float tmp = (float) localPaint.measureText(maxScaleYString);
      if (localWidthScaleY > tmp) {
        localWidthScaleY += 2;
      } else {
        do {
          localWidthScaleY += 1;
        } while (!(localWidthScaleY - tmp >= 1));
      }
      widthScaleYPriceChart = localWidthScaleY;
    }

    // On tablets with a volume pane, the result is replaced by calcWidthScaleYPForTablet's width.
    if (this.isTablet && this.showVolume) {
      calcWidthScaleYPForTablet();
      localWidthScaleY = widthScaleYP;
    }
    return localWidthScaleY;
  }

  /**
   * Sizes the label column from the larger of the price maximum and, with volume shown, the volume
   * maximum, as formatted by formatYLabel; the width is stored in widthScaleYP and returned.
   */
  public float getMaxScaleYLableLengthOfPSChart(){
    Double v = ((Double) getMinMax(true).get(1));
    Double display = v;
    if (this.showVolume) {
        Double volV = ((Double) getMinMax(false).get(1));
        if (volV > v)
            display = volV;
        else
            display = v;
    }
      
    String result = formatYLabel(display);
    float max_len;
    
    if (this.isSmallChart) {    
        max_len = this.paintWhiteSmall.measureText(result);
    } else {
        max_len = this.paintWhite.measureText(result) + 2;
    }
    
    widthScaleYP = max_len;
    
    return max_len;
  }
  
  

  
  
  /**
   * Rebuilds the price pixel list from the current data on every call, fills the plot area with
   * the gradient (or transparency), then draws the price line over it and finally the volume pane
   * as a line or as bars.
   */
  private void drawChart(Canvas canvas) {
    if (listChartDataP == null) {
      listChartDataP = new ArrayList<ChartData>();
    }
    if (listChartDataP.size() != 0) {
      listChartDataP.clear();
    }

    listChartDataP.addAll(getListChartData(true));

    Paint paintBg = new Paint();
    paintBg.setAntiAlias(false);
    if (drawShade) {
      Shader s = new LinearGradient(0, 0, 0, this.getMyHeight(), getResources().getColor(R.color.graph_top),
          getResources().getColor(R.color.graph_bottom), Shader.TileMode.CLAMP);
      paintBg.setShader(s);
    } else {
      paintBg.setColor(Color.TRANSPARENT);
    }

    RectF r = new RectF();
    // The rectangle ends at the last mapped point's x, so shading stops where the data stops.
    r.set(this.widthScaleYP, 0, listChartDataP.get(listChartDataP.size()-1).x, this.getMyHeight());
    canvas.drawRect(r, paintBg);

    // Draws the line and wipes the gradient above it, using the listChartDataP just filled.
    drawChartFromCache(canvas, true);

    // Volume chart
    if (showVolume) {
      // The volume pixel list is rebuilt only when the pane is shown; drawBarchart reads it.
      if (listChartDataS == null) {
        listChartDataS = new ArrayList<ChartData>();
      }
      if (listChartDataS.size() != 0) {
        listChartDataS.clear();
      }

      listChartDataS.addAll(getListChartData(false));
      float prevX = 0.0f + widthScaleYP;
      float prevY = 0.0f;
      // The volume pane starts at the price pane's share of the canvas height, so every volume y
      // is shifted by that offset.
      float offset = canvas.getHeight() * psHeightRatio;

      if ( !barVolume ) {
        Paint localPaint;
        if (isSmallChart){
            localPaint = this.paintWhiteSmall;
        } else {
            localPaint = this.paintWhite;
        }    
      
        // Turns antialiasing off on the shared label paint and leaves it off; drawScale switches
        // it back on.
        localPaint.setAntiAlias(false);
  
        for (int index = 0; index < listChartDataS.size(); ++index) {
          ChartData point = listChartDataS.get(index);
          if (index > 0) {
            canvas.drawLine(prevX, prevY, point.x, point.y + offset, localPaint);
          }
          prevX = point.x;
          prevY = point.y + offset;
        }

      } else {
        drawBarchart(canvas);
      }
    }
  }
  
  /**
   * Keeps one point per calendar week, the last one before the weekday count wraps. The weekday of
   * the last candidate is advanced by the whole-day gap to each next point (Date.getDay counts
   * Sunday as 0), and a total of 7 or more means a new week began, so the previous point closes
   * the old week. For example, a Thursday (4) followed by a Monday four days later gives 8, so the
   * Thursday point is added and counting restarts at 1. Only a later point closes a week, so the
   * final week's last point is not in the result.
   */
  private ArrayList<ChartDataPoint> pickWeeklyDataPoints( ArrayList<ChartDataPoint> inputDataPoint, int s, int e) {
      ArrayList<ChartDataPoint> rtnLst = new ArrayList<ChartDataPoint>();
  
      int n;
      Date tmLastDataPtInWeek;
      int idxLastDataPtInWeek = s;
      int weekdayLastDataPtInWeek;
      int weekdayCurDataPt;

      try {
          tmLastDataPtInWeek    = inputDataPoint.get(s).date;
          weekdayLastDataPtInWeek = tmLastDataPtInWeek.getDay();
          for (n=s+1;n<=e;n++){
              Date Date1 = inputDataPoint.get(n).date;
              long diff = Date1.getTime() - tmLastDataPtInWeek.getTime();
              // Whole days between points, truncated, so a gap of 36 hours counts as 1.
              int daysDiff = (int) (diff / 1000 / 86400);
              weekdayCurDataPt = weekdayLastDataPtInWeek + daysDiff;
          
              if ( weekdayCurDataPt >= 7 ) {
                  rtnLst.add( inputDataPoint.get(idxLastDataPtInWeek) );
                  weekdayLastDataPtInWeek = weekdayCurDataPt%7;
              } else {
                  weekdayLastDataPtInWeek = weekdayCurDataPt;
              }
              idxLastDataPtInWeek = n;
              tmLastDataPtInWeek = inputDataPoint.get(n).date;

          }

          return rtnLst;
    
      } catch (Exception ex) {
          // Any exception is logged and the points found so far are returned.
          Log.e(me, "ChartView:pickWeeklyDataPoints Caught exception:" + ex.toString());
      }
    
      return rtnLst;
  }

  
  
  /**
   * Maps each point to pixels for the price line (value) or the volume pane (volume); x comes from
   * getXPoint_A, so both panes share the same horizontal positions. Any exception, such as null
   * data, is logged and the points mapped so far are returned.
   */
  public ArrayList<ChartData> getListChartData(boolean pChart) {
    ArrayList<ChartData> lst = new ArrayList<ChartData>();
    ArrayList<ChartDataPoint> localdata = new ArrayList<ChartDataPoint>();

    try {
        localdata.addAll( data );
    
        int sz = data.size();        
        int w  = (int) (this.getWidth() - widthScaleYP);
        if ( sz > w ) { /* more data points than pixels */
            localdata.addAll( pickWeeklyDataPoints( data, 0, sz-1) );
        }

        for (int index = 0; index < sz; ++index) {
          ChartDataPoint point = localdata.get(index);
          ChartDataPoint prePoint = null;
          if (index != 0) {
            prePoint = localdata.get(index-1);
          }
          // A point is mapped only if its date is later than the previous point's; repeated or
          // backward timestamps are dropped, so the pixel list can be shorter than data.
          if (prePoint == null || point.date.after(prePoint.date)) {
            float y ;
            if (pChart) {
              y = getYPointP(point.value);
            } else {
              y = this.getYPointS(point.volume);
            }
            float x = getXPoint_A(index);
            lst.add(new ChartData(x, y));
          }            
        }
      return lst;

    } catch (Exception ex) {
      Log.e(me, "ChartView:getListChartData: Caught exception.");
    }

    return lst;
  }

  /**
   * Draws the price chart in the upper half and the volume chart in the lower half of one canvas.
   * 
   * @param canvas
   */
  public void drawPSChartsInOneCanvas(Canvas canvas) {
    // Alternative layout that fits both charts into one canvas: price y values are halved into the
    // top half, and volume values are placed below a divider at half the canvas height. Unlike
    // drawChart, the pixel lists are computed only when null, so a list left from an earlier draw
    // is reused.
    Paint paintBg = new Paint();
    paintBg.setAntiAlias(true);
    Shader s = new LinearGradient(0, 0, 0, canvas.getHeight()/2, getResources().getColor(R.color.graph_top),
        getResources().getColor(R.color.graph_bottom), Shader.TileMode.CLAMP);
    paintBg.setShader(s);
    RectF r = new RectF();
    r.set(widthScaleY, 0, this.getMyWidth(), canvas.getHeight());
    canvas.drawRect(r, paintBg);

    int index;
    // Price chart
    if (listChartDataP == null) {
      listChartDataP = new ArrayList<ChartData>();
      for (index = 0; index < data.size(); ++index) {
        ChartDataPoint point = data.get(index);
        ChartDataPoint prePoint = null;
        if (index != 0) {
          prePoint = data.get(index - 1);
        }
        if (prePoint == null || point.date.after(prePoint.date)) {
          float y = getYPointP(point.value);
          float x = getXPoint_A(index);
          listChartDataP.add(new ChartData(x, y));
        }
      }
    }
    float prevX = 0.0f;
    float prevY = 0.0f;
    Paint localPaint;
    int datasetSz = listChartDataP.size();
    
    for (index = 0; index < datasetSz; ++index) {
      ChartData point = listChartDataP.get(index);
      if (index > 0) {
        // The clearing pass runs before the line pass so the wiped region does not cover the line.
        clear(canvas, prevX, prevY / 2, point.x, point.y / 2);
      }
      prevX = point.x;
      prevY = point.y;
    }

    if (this.isSmallChart){
        localPaint = this.paintWhiteSmall;
    } else {
        localPaint = this.paintWhite;
    }    
    
    for (index = 0; index < datasetSz; ++index) {
      ChartData point = listChartDataP.get(index);
      if (index > 0) {
        canvas.drawLine(prevX, prevY / 2, point.x, point.y / 2, localPaint);
      }
      prevX = point.x;
      prevY = point.y;
    }
    
    int Xms = 0;
    int Xme = canvas.getWidth();
    // Divider between the halves at half the canvas height.
    int Yms = canvas.getHeight() / 2;
    int Yme = Yms ;
    canvas.drawLine(Xms, Yms, Xme, Yme, this.isSmallChart? this.paintWhiteSmall:this.paintWhite);

    //  Volume chart 
    datasetSz = data.size();
    if (listChartDataS == null) {
      listChartDataS = new ArrayList<ChartData>();
      for (index = 0; index < datasetSz; ++index) {
        ChartDataPoint point = data.get(index);
        ChartDataPoint prePoint = null;
        if (index != 0) {
          prePoint = data.get(index - 1);
        }
        if (prePoint == null || point.date.after(prePoint.date)) {
          float y = getYPointS(point.volume);
          float x = getXPoint_A(index);
          listChartDataS.add(new ChartData(x, y));
        }
      }
    }
    // Points without a later date than the one before are left out of the list.
    datasetSz = listChartDataS.size();
    
    for (index = 0; index < datasetSz; ++index) {
      ChartData point = listChartDataS.get(index);
      if (index > 0) {
        clear(canvas, prevX, Yms + prevY, point.x, Yms+point.y);
      }
      prevX = point.x;
      prevY = point.y;
    }
    

    for (index = 0; index < datasetSz; ++index) {
      ChartData point = listChartDataS.get(index);
      if (index > 0) {
        canvas.drawLine(prevX, Yms + prevY / 2, point.x, Yms + point.y / 2, this.isSmallChart ? this.paintWhiteSmall
            : this.paintWhite);
      }
      prevX = point.x;
      prevY = point.y;
    }
  }

  /**
   * Draws the cached pixel list for one pane in two passes: clear() first fills above each segment
   * with the background paint, then the line is drawn over it. Antialiasing is switched off for
   * both passes, so they draw with hard pixel edges, and each paint's previous setting is restored
   * afterwards.
   */
  private void drawChartFromCache(Canvas canvas, boolean pChart) {
    float prevX = 0.0f;
    float prevY = 0.0f;

    // Volume points are shifted down past the price pane only when volume is shown.
    float offset = 0;
    if (this.showVolume) {
      if (pChart) {
        offset = 0;
      } else {
        offset = canvas.getHeight() * this.psHeightRatio;
      }
    }

    ArrayList<ChartData> lst = new ArrayList<ChartData>();
    if (pChart) {
      lst.addAll(listChartDataP);
    } else {
      lst.addAll(listChartDataS);
    }

    if (this.isSparklineChart) {
      paintClear = paintBackground;
    } else {
      paintClear = paintBlack;
    }
    boolean oldAntiAlias = paintClear.isAntiAlias();
    if (oldAntiAlias) {
      paintClear.setAntiAlias(false);
    }
    for (int index = 0; index < lst.size(); ++index) {
      ChartData point = lst.get(index);
      if (index > 0) {
        clear(canvas, prevX, prevY, point.x, point.y + offset);
      }
      prevX = point.x;
      prevY = point.y + offset;
    }
    if (oldAntiAlias) {
      paintClear.setAntiAlias(true);
    }
    paintClear = null;
    
    Paint paintLocal;
    if (this.isSmallChart){
        paintLocal = this.paintWhiteSmall;
    } else {
        paintLocal = this.paintWhite;
    }

    oldAntiAlias = paintLocal.isAntiAlias();
    if (oldAntiAlias) {
      paintLocal.setAntiAlias(false);
    }
    for (int index = 0; index < lst.size(); ++index) {
      ChartData point = lst.get(index);
      if (index > 0) {
        canvas.drawLine(prevX, prevY, point.x, point.y + offset, paintLocal);
      }
      prevX = point.x;
      prevY = point.y + offset;
    }


    // Skipped for intraday graphs (typeGraph 0).
    if (pChart && typeGraph != 0) {
      /* Vertical line from the last price point down to the bottom of the price chart */
      canvas.drawLine(prevX, prevY, prevX, this.getMyHeight(), this.paintBlack);
    }

    // Sparklines mark the last point with a dot whose radius scales with the pane, so a 70 px pane
    // gives 2 px.
    if (this.isSparklineChart) {
      canvas.drawCircle(prevX, prevY, heightP / 35, paintLocal);
    }

    if (oldAntiAlias) {
      paintLocal.setAntiAlias(true);
    }
  }

  /**
   * Draws volume as filled grey bars. Each bar starts where the previous bar plus its gap ended
   * and stops half a bar width past its point's x, running from the point's y down to the bottom
   * of the volume pane. Any exception is logged and the remaining bars are skipped.
   */
  private void drawBarchart(Canvas canvas) {
    try {
        int i;
        int pointCount = listChartDataS.size();
            
        float yOffset;
        if (this.showVolume) {
            yOffset = canvas.getHeight() * this.psHeightRatio;
        } else {
            yOffset = 0; 
        }
        
        /* Reduce width if too many data points */
        int pixelsPerPoint = (int)((canvas.getWidth() - widthScaleYP)/pointCount);
        int barWidth;  
        if ( pixelsPerPoint < 3) {
            barWidth = Math.max(1, pixelsPerPoint -1);
        } else {
            barWidth = (int) (pixelsPerPoint*0.8f);
        }
        int gapWidth; /* blank space between each point */
        if ( pixelsPerPoint > barWidth) {
            gapWidth = pixelsPerPoint - barWidth;
        } else {
            gapWidth = 0;
        }
        /* Configure bar painting */
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        Rect rect = new Rect();
        int pointX; /* x coordinate for current point */
        int pointY; /* y coordinate for current point */
        // The first bar starts at the label column's right edge.
        int curBarStarts = (int) widthScaleYP;
        int halfBarWidth = barWidth>1?barWidth/2:1;
        int iOffset = (int) yOffset;
        // Bottom of the volume pane in canvas coordinates.
        int volPaneBottom = (int) this.getMyHeightVolume() + iOffset;
        
        for (i = 0; i < pointCount; i++) {
            // listChartDataS holds the volume points drawChart just computed, without those whose
            // date is not later than the one before.
            pointY = (int)listChartDataS.get(i).y;
            pointX = (int)listChartDataS.get(i).x;
            rect.set(curBarStarts, pointY+iOffset, pointX+halfBarWidth, volPaneBottom);
            canvas.drawRect(rect, paint);
            
            curBarStarts = pointX+halfBarWidth+gapWidth;
        }
    } catch (Exception ex) {
        Log.e(me, "ChartView:drawBarchart Caught exception:" + ex.toString());
    }
  }
  
  /**
   * Returns n copies of c; zero or negative n gives an empty string.
   */
  private String repeat(char c, int n) {
    if (n <= 0) return "";
    StringBuffer s = new StringBuffer(n);
    for (int i = 0; i < n; ++i) s.append(c);
    return s.toString();
  }

  /**
   * Scales a numeric string to the largest of T, B, M or K whose threshold it reaches and prints
   * three decimals, so "2500000.0" becomes 2.500M. Text that BigDecimal cannot parse is returned
   * unchanged, as are values below 1000, including negatives. Dividing by a power of ten always
   * terminates, so divide without a MathContext does not throw here.
   */
  private String formatVolume(String volumeValueString) {
      BigDecimal number = null;

      try {
          number = new BigDecimal(volumeValueString);
      } catch (Exception ex) {
          Log.e(me, "ChartView:formatVolume: excp " + ex.getMessage().toString());
          return volumeValueString;
      }

      String s = null;
      BigDecimal p = null;

      BigDecimal trillion = new BigDecimal("1000000000000");
      BigDecimal billion = new BigDecimal("1000000000");
      BigDecimal million = new BigDecimal("1000000");
      BigDecimal thousand = new BigDecimal("1000");

      // compareTo returning 1 or 0 means the value is at or above the threshold.
      if (number.compareTo(trillion) == 1 || number.compareTo(trillion) == 0){
          p = new BigDecimal("1000000000000");
          s = "%.3fT";
      } else if (number.compareTo(billion) == 1 || number.compareTo(billion) == 0){
          p = new BigDecimal("1000000000");
          s = "%.3fB";
      } else if (number.compareTo(million) == 1 || number.compareTo(million) == 0){
          p = new BigDecimal("1000000");
          s = "%.3fM";
      } else if (number.compareTo(thousand) == 1 || number.compareTo(thousand) == 0){
          p = new BigDecimal("1000");
          s = "%.3fK";
      }

      if (p != null && s != null){
          String result = dfDecimal3.format(number.divide(p).floatValue());
          // Puts the formatted number in place of the %.3f placeholder, leaving the unit letter
          // after it.
          result = s.replace("%.3f", result);
          return result;
      }else  {
          return volumeValueString;
      }
  }

  public void drawPSChartsScaleInOneCanvas(Canvas canvas) {

  }

  /**
   * Draws the Y labels for each pane, the axis lines and, on large charts, the X labels; it does
   * nothing for sparklines or when showScale is off. It reruns calScaleGraph first, so the label
   * lists and widthScaleYP match the current data and size.
   */
  private void drawScale(Canvas canvas) {
    if (isSparklineChart) {
      return;
    }

    if (!this.showScale)
      return;

    float localWidthScaleY = 0;
    float offset = 0;
    // Volume labels and lines are shifted down by the price pane's share of the canvas height.
    if (this.showVolume) {
      offset = canvas.getHeight() * this.psHeightRatio;
    }

    // Figure out scale here. Have different scale for Price and Volume
    calScaleGraph();
    
    Paint localPaint = null;
    if (this.isSmallChart) {
      localPaint = this.paintWhiteSmall;
    } else {
      localPaint = this.paintWhite;
    }
    // Restores the antialiasing that drawChart's volume line may have turned off.
    localPaint.setAntiAlias(true);

    // Draw label for Price scale Y
    for (Double value : scaleYP) {
      float y = this.getYPointP(value);
      String result = formatYLabel(value);
      // Labels are right-aligned 2 px left of the label column edge, and the +4 baseline offset
      // lowers the text to sit around its tick value.
      float startX = this.widthScaleYP - localPaint.measureText(result) - 2.0f;
      canvas.drawText(result, startX, y+4.0f, localPaint);

      // Dotten Line
      if (drawDotline) {
        this.drawDottenLine(canvas, this.widthScaleYP, y, this.getMyWidth(), y);
      }
    }
    // Draw scale line for Y.
    canvas.drawLine(this.widthScaleYP, 0, this.widthScaleYP, this.getMyHeight(), localPaint);

    // Draw X line below PS chart
    if (this.showVolume) {
      canvas.drawLine(this.widthScaleYP, this.getMyHeight(), this.getMyWidth(), this.getMyHeight(), this.paintGray);
    }

    // Draw label for Volume scale Y
    localWidthScaleY = this.getWidthScaleY(true);
    if (this.showVolume) {
      // Recomputes all scales again before reading scaleYS.
      this.calScaleGraph();
      for (Double value : this.scaleYS) {
        float y = getYPointS(value);
        String result = formatYLabel(value);
        float startX = localWidthScaleY - localPaint.measureText(result) - 2.0f;
        canvas.drawText(result, startX, y + 4.0f + offset, localPaint);
        // Dotten Line
        if (drawDotline) {
          this.drawDottenLine(canvas, localWidthScaleY, y + offset, this.getMyWidth(), y + offset);
        }
      }
      // Draw scale line for Y.
      canvas.drawLine(localWidthScaleY, 0 + offset, localWidthScaleY, this.getMyHeightVolume() + offset, localPaint);
    }

    // Draw label for X
    if (!isSmallChart) {
      String txt;
      Calendar cal = Calendar.getInstance();
      cal.setTime(data.get(0).date);

      if (typeGraph == 0) { /* when it's intraday chart */
          // Spacing is measured in label widths: the gap each interval produces must come out
          // between 2 and 5 widths of a sample time label.
          float minLabelSpacing = 2;
          float maxLabelSpacing = 5;
          int step = 4;
          int interval;
          float wd = localPaint.measureText( "12:48" );
          int wLabel = (int) Math.ceil(wd);

          // Label widths per trading minute: a 600 px view with a 40 px column, 390 minutes and 25
          // px labels gives 560 / (390 × 25) ≈ 0.0574.
          float partialResult = ((float)(this.getWidth()-widthScaleYP))/(((float)this.marketOpenInMinutes)*wd);
    
          /* Find the step and interval to use */
          while ( true ) {
              // Starting at 60 minutes, the example gives 0.0574 × 60 ≈ 3.4 widths, inside 2 to 5,
              // so 60 is kept. Adjacent intervals differ by at most a factor of two while the band
              // spans 2.5, so the search never bounces between two steps, and it also stops at
              // either end of the table.
              float labelSpacing = partialResult*this.intervalMinutes[step];
              if ( labelSpacing > maxLabelSpacing && step > 0) {
                  step--; /* reduce spacing */
              } else if ( (labelSpacing >= minLabelSpacing) || step >= (this.intervalMinutes.length-1) ) {
                  break;
              } else {
                  step++; /* increase spacing */
              }
          } /* end WHILE loop */
          interval = (int) this.intervalMinutes[step];
    
          // Pixels per trading minute, 560 / 390 ≈ 1.44 in the example.
          float pre_calc = ((float) (this.getWidth() - widthScaleYP)/((float) this.marketOpenInMinutes));

          Date open = new Date(tmExchOpen);
          int startTime = open.getHours()*60+open.getMinutes();
          int endTime = startTime + this.marketOpenInMinutes;

          // The first label falls on the first interval boundary at or after the open: a 09:30
          // open (570) with 60-minute steps starts at 600, which is 10:00, drawn at 40 + 30 × 1.44
          // ≈ 83 px.
          int curTime = (int) Math.ceil(((float)startTime)/((float)interval))* interval;
    
          Date curDate = new Date(open.getTime());
          SimpleDateFormat sdfmt = new SimpleDateFormat("HH:mm");
          while ( curTime < endTime ) {
              int curPos = (int) ((curTime-startTime)*pre_calc+widthScaleYP);

              // Labels closer than half a label width to either end of the plot are skipped.
              if  (curPos >= (wLabel>>1) &&
                  (this.getWidth() - widthScaleYP - curPos) >= (wLabel>>1)) {
                  // Minutes are turned back into a clock time on a copy of the open date; only
                  // hour and minute matter.
                  int hour = (curTime/60)%24;
                  int min  = curTime%60;
                  curDate.setHours(hour);
                  curDate.setMinutes(min);
                  String tm = sdfmt.format(curDate);
                  float w = localPaint.measureText( tm )/2;
                  canvas.drawText(tm, curPos - w, this.getMyHeight() + 14, localPaint);
                  canvas.drawLine(curPos, this.getMyHeight(), curPos, this.getMyHeight()+3, localPaint);
              }
              curTime += interval;
          }

      } else { /* when it's not a one-day chart */
          // Non-intraday charts label the indices chosen by getLblIdx with dd MMM yy dates
          // centered on each point.
          ArrayList<Integer> lst = this.getLblIdx();
          int sz = lst.size();
    
          float lastX = 0;
          float lastW = 0;
          float x;
          float w;
    
          for (int i = 0; i < sz; ++i) {
              int idx = lst.get(i);
    
              /* deal with empty chart */
              if (idx < 0)
                continue;
    
              x = getXPoint_A(idx);
              txt = dfddMMMyy.format(data.get(idx).date);
              w = localPaint.measureText(txt) / 2;
              // Remembers the second-to-last label's x and half width to decide how the last one
              // is placed.
              if (i == sz - 2) {
                  lastX = x;
                  lastW = w;
              }
              if (!this.showVolume) {
                  if (i == sz - 1) {
                      // When the last label would run past the right edge and there is room after
                      // the previous label, it is drawn ending at its point instead of centered on
                      // it.
                      if ( (lastX + lastW < this.getWidth() - 2*w) && (x + w > this.getWidth()) ) {
                          w = localPaint.measureText(txt);
                      }
                  }
                  canvas.drawText(txt, x - w, this.getMyHeight() + 14, localPaint);
                  canvas.drawLine(x, this.getMyHeight(), x, this.getMyHeight() + 3, localPaint);
              } else {
                  if (i == sz - 1) {
                      if ((lastX + lastW < this.getWidth() - 2*w) && (x + w > this.getWidth())) {
                          w = localPaint.measureText(txt);
                      }
                  }
                  // With a volume pane, date labels go under the volume pane instead of the price
                  // pane.
                  canvas.drawText(txt, x - w, this.getMyHeightVolume() + offset + 14, localPaint);
                  canvas.drawLine(x, this.getMyHeightVolume() + offset, x, this.getMyHeightVolume()
                      + offset + 3, localPaint);
              }
          }
      }
    }

    // Draw X
    if (this.showVolume) {
      canvas.drawLine(this.widthScaleYP, this.getMyHeightVolume() + offset, this.getMyWidth(), this.getMyHeightVolume()
          + offset, localPaint);
    } else {
      canvas.drawLine(this.widthScaleYP, this.getMyHeight(), this.getMyWidth(), this.getMyHeight(), localPaint);
    }
  }

  /**
   * Picks which data indices get date labels. A slot is a sample label's width plus half again, so
   * 40 px text gives 60 px slots.
   */
  public ArrayList<Integer> getLblIdx() {
    float w;
    float lblRatio = 0.5f;
    ArrayList<Integer> lst = new ArrayList<Integer>();
    try { 
        if (this.isSmallChart) {
          w = this.paintWhiteSmall.measureText("14 Mar 10");
        } else {
          w = this.paintWhite.measureText("14 Mar 10");
        }
        w = w * (1 + lblRatio);

        // Slots that fit right of the label column: a 600 px view with a 40 px column fits
        // floor(560 / 60) = 9.
        int numMaxLbls = (int) Math.floor((this.getWidth() - widthScaleYP) / w);

        /* Make sure there's enough space for the date on the right side */
        if ( (numMaxLbls*w == this.getWidth()) ||
             (numMaxLbls*w + 0.5*w > this.getWidth()) ) {
            // One slot is dropped when all slots plus half a slot would exceed the full view
            // width; in the example 9 × 60 + 30 = 570 fits, so 9 stays.
            numMaxLbls = numMaxLbls -1;
        }

        int sz = listChartDataP.size();
        // With more points than pixels, non-sparkline charts take calendar-based indices from
        // pullIdxFromLargeDataset, and sparklines get no labels.
        if (sz > (int) (this.getWidth() - widthScaleYP)) { /* more data points than pixels */
            if ( !this.isSparklineChart ) {
                lst.addAll(0, this.pullIdxFromLargeDataset());
            }
        } else {
            int numDpts = listChartDataP.size();
            // The step is the point count divided by slots, rounded up: 100 points over 9 slots
            // gives 12, labelling indices 12, 24, … 96 while each label still fits before the
            // right edge. If no slot fits, the division by zero throws and the catch returns an
            // empty list.
            int step = (numDpts + numMaxLbls - 1) / numMaxLbls;
    
            for (int i = 1; i < numDpts; i++) {
              if (i % step == 0) {
                if (getXPoint_A(i) + w < this.getWidth()) {
                  lst.add((Integer) i);
                } else {
                  break;
                }
              }
            }
        }

    } catch (Exception ex) {
        Log.e(me, "ChartView:getLblIdx Caught exception:" + ex.toString());
    }

    return lst;
  }

  /**
   * Walks a calendar from the first point's date in steps set by typeGraph (hour, week, month,
   * quarter, year), maps each date to x with getXPoint and records the index of the point under
   * that x. The first step happens before the first label, so no label sits on the first date. The
   * index is -1 where no point lies under x, and drawScale skips those. Once a label would
   * overflow the width at an x with no point, the last index is added and the walk stops.
   */
  private ArrayList<Integer> pullIdxFromLargeDataset() {
    ArrayList<Integer> idxLst = new ArrayList<Integer>();

    float x;
    Date last;
    String txt;
    float w;

    Calendar cal = Calendar.getInstance();
    cal.setTime(data.get(0).date);
    last = data.get(data.size()-1).date;

    while (cal.getTime().getTime() < last.getTime()) {
      switch (typeGraph) {
      case 0:
        cal.add(Calendar.HOUR, 1); /* add an hour every time */
        break;
      case 1:
        cal.add(Calendar.DATE, 7);/* add a week every time */
        break;
      case 2:
        cal.add(Calendar.MONTH, 1); /* add a month every time */
        break;
      case 3:
        cal.add(Calendar.MONTH, 3); /* add three months a time */
        break;
      case 4:
        cal.add(Calendar.YEAR, 1); /* add a year a time */
        break;
      default:
        break;
      }

      x = getXPoint(cal.getTime());
      if (typeGraph == 0) {
        txt = dfhhmm.format(cal.getTime());
      } else {
        txt = dfddMMMyy.format(cal.getTime());
      }

      if (isSmallChart) {
        w = this.paintWhiteSmall.measureText(txt);
      } else {
        w = this.paintWhite.measureText(txt);
      }

      if( (x + w) <= this.getMyWidth() ) {
          idxLst.add(this.getIdxOfTouchedDataPoint(x, 0.0f));
      } else {
          if (this.getIdxOfTouchedDataPoint(x, 0.0f) == -1) {
              idxLst.add(data.size()-1);
              break;
          } 
      }
    }

    return idxLst;
  }

  /**
   * Draws 4 px dashes every 6 px, leaving 2 px gaps; equal y1 and y2 give a horizontal line.
   */
  private void drawDottenLine(Canvas canvas, float x1, float y1, float x2, float y2) {
    float j = x1;
    while (j < x2) {
      canvas.drawLine(j, y1, j + 4, y2, paintGray);
      j += 6;
    }
  }

  /**
   * The order matters: calDeltaDays must run before calScaleX picks typeGraph, calMinMaxValue
   * records the extreme indices before getMinMaxForPS overwrites both ranges, and calScaleY then
   * widens an empty price range. The label lists are rebuilt last because getScaleYForInputData
   * also sets widthScaleYP, which every X mapping uses.
   */
  private void calScaleGraph() {
    this.calDeltaDays();
    this.calScaleX();

    this.calMinMaxValue();
    this.getMinMaxForPS();

    this.calScaleY();

    if (scaleYP == null) {
      scaleYP = new ArrayList<Double>();
    }
    if (scaleYS == null) {
      scaleYS = new ArrayList<Double>();
    }
    
    if (this.scaleYP.size() != 0) {
      scaleYP.clear();
    }
    if (this.scaleYS.size() != 0) {
      scaleYS.clear();
    }
    
    // Replaces the list calScaleY just built with the one from getScaleYForInputData.
    this.scaleYP.addAll(this.getScaleYForInputData(true));

    if (this.showVolume) {
      this.scaleYS.addAll(getScaleYForInputData(false));
    }

    // Stores the largest price label in maxOfYScale.
    this.getMaxOfScaleY();
  }

  /**
   * Maps the day span to a graph type. Spans of exactly 1, 2, 40, 200 or 500 days match no branch
   * and keep the previous typeGraph.
   */
  private void calScaleX() {
    if (deltaDays == 0) {
      typeGraph = 0; //day
    } else if (deltaDays > 2 && deltaDays < 40) {
      typeGraph = 1; //weeks
    } else if (deltaDays > 40 && deltaDays < 200) {
      typeGraph = 2; //months
    } else if (deltaDays > 200 && deltaDays < 500) {
      typeGraph = 3; //6-months
    } else if (deltaDays > 500) {
      typeGraph = 4; //Year
    }
  }

  /**
   * Largest price label from the last calScaleGraph.
   */
  public double maxOfYScale = 0;

  /**
   * Largest value in scaleYP, counted from 0, so a list of only negative labels gives 0.
   */
  public double getMaxOfScaleY() {
    double rtVal = 0;
    for (Double y : scaleYP) {
      double t = (double) y;
      if (t > rtVal) {
        rtVal = t;
      }
    }
    maxOfYScale = rtVal;
    return rtVal;
  }

  /**
   * Builds the Y label values for one pane the way getWidthScaleY does, but measures text
   * formatted by formatYLabel and nudges steps below 1 by 0.005 before rounding. It also sets the
   * label column: the price pass stores its width plus 2 in widthScaleYP, and the volume pass
   * reuses the price width plus 2, so both panes share one left edge.
   */
  public ArrayList<Double> getScaleYForInputData(boolean pChart) {
    float localWidthScaleY = 0;
    ArrayList<Double> rtnLst = new ArrayList<Double>();
    ArrayList<Double> minmax = new ArrayList<Double>();

    minmax = getMinMax(pChart);
    double tmin = minmax.get(0);
    double tmax = minmax.get(1);
    if (tmin == tmax) {
      tmin = tmin - 1;
      tmax = tmax + 1;
    }

    // Calculate range here. Use 30 pixels per scale;
    int scaleYCnt = 0;
    if (pChart) {
      scaleYCnt = Math.round(this.getMyHeight() / 30);
    } else {
      scaleYCnt = Math.round(this.getMyHeightVolume() / 30);
    }

    // For volume from 1,000 to 50,000 in an 84 px pane: the count is round(2.8) = 3 and the step
    // 49,000 / 3 ≈ 16,333.3, rounded to 16,334. The first label, 1,000 + 8,166.7, rounds to 9,167,
    // giving 9,167, 25,501 and 41,835.
    double trng = (float) (tmax - tmin) / scaleYCnt;
    double tt;
    double current = tmin + (float) (trng / 2);

    try {
      if (trng < 1) {
        tt = trng + 0.005;
        trng = Double.parseDouble(dfDecimal3.format(tt));
      } else {
        trng = Math.round(trng + 0.5);
      }
    } catch (Exception ex) {
      trng = 1;
    }

    try {
      if (trng < 1) {
        current = Double.parseDouble(dfDecimal3.format(current));
      } else {
        current = Math.round(current);
      }
    } catch (Exception ex) {
      current = 1;
    }

    float tmp = 0;
    Paint localPaint = null;
    
    if (this.isSmallChart) {
      localPaint = this.paintWhiteSmall;
    } else {
      localPaint = this.paintWhite;
    }

    // Range labels
    String label;
    while (current < tmax) {
      label = formatYLabel(current); 
      tmp = (float) localPaint.measureText(label);
      if (localWidthScaleY < tmp) {
        localWidthScaleY = tmp;
      }
      rtnLst.add(current);
      current += trng;
    }

    if (pChart) {
      if( this.showVolume ) {
          String maxScaleYString = formatYLabel((Double) getMinMax(false).get(1));
      
          tmp = (float) localPaint.measureText(maxScaleYString);
          if (localWidthScaleY > tmp) {
            localWidthScaleY += 2;
          } else {
            do {
              localWidthScaleY += 1;
            } while (!(localWidthScaleY - tmp >= 1));
          }
      }
      this.widthScaleYPriceChart = localWidthScaleY;
      widthScaleYP = this.widthScaleYPriceChart + 2;
      
    } else {
      widthScaleYP = this.widthScaleYPriceChart + 2;
    }

    if (this.isTablet && this.showVolume)
      calcWidthScaleYPForTablet();
    return rtnLst;
  }

  /**
   * Sizes the label column from whichever maximum is larger, price or (with a volume pane) volume,
   * formatted by formatYLabel, plus 5 px; a 2,500,000 volume maximum prints as 2.500M.
   */
  public void calcWidthScaleYPForTablet() {
    Double v = ((Double) getMinMax(true).get(1)).doubleValue();
    Double display;
    
    if (this.showVolume) {
        Double volV = ((Double) getMinMax(false).get(1));
        if (volV > v)
            display = volV;
        else
            display = v;
    } else {
        display = v;
    }

    float max_len = 0.0f;

    String result = formatYLabel(display);
    if (isSmallChart) {    
        max_len = this.paintWhiteSmall.measureText(result);
    } else {
        max_len = this.paintWhite.measureText(result) + 2;
    }

    widthScaleYP = max_len;
    widthScaleYP += 5;
  }

  /**
   * Inverse of getYPointP: with min 10, max 40 and a 200 px pane, y 50 gives 40 − 50 × 30 / 200 =
   * 32.5.
   */
  private double getPValueFromYValue(float y) {
    double rtn = 0;
    try {
      rtn = maxValueP - y * (maxValueP - minValueP) / this.getMyHeight();
    } catch (Exception ex) {
      Log.e(me, "getPValueFromYValue Caught exception:" + ex.toString());
    }
    return rtn;
  }

  /**
   * Inverse of getYPointS, after moving y from view coordinates into the volume pane by
   * subtracting the price pane's share of the view height.
   */
  private double getSValueFromYValue(float y) {
    double rtn = 0;
    float offset = (float) (this.getHeight() * this.psHeightRatio);
    y = y - offset;
    try {
      rtn = maxValueS - y * (maxValueS - minValueS) / this.getMyHeightVolume();
    } catch (Exception ex) {
      Log.e(me, "getSValueFromYValue Caught exception:" + ex.toString());
    }
    return rtn;
  }

  /**
   * Field-based counterpart of getScaleYForInputData for the price range: it widens equal bounds,
   * sets the step in range, fills scaleYP and measures the widest label into widthScaleY. For
   * price charts the width also fits the largest volume label as formatted by formatVolume and is
   * saved as widthScaleYPriceChart; tablets then recompute widthScaleYP.
   */
  private void calScaleY() {
    try {
      double t;

      if (minValueP == maxValueP) {
        minValueP = (minValueP - 1);
        maxValueP = (maxValueP + 1);
      }

      // Calculate range here. Use 30 pixels per scale;
      int scaleYcount = Math.round(this.getMyHeight() / 30);
      range = (float) (maxValueP - minValueP) / scaleYcount;
      double current = minValueP + (float) (range / 2);

      // Round up to nearest integer
      try {
        if (range < 1) {
          t = range + 0.005;
          range = Double.parseDouble(dfDecimal3.format(t));
        } else {
          range = Math.round(range + 0.5);
        }
      } catch (Exception ex) {
        range = 1;
      }
      try {
        if (range < 1) {
          current = Double.parseDouble(dfDecimal3.format(current));
        } else {
          current = Math.round(current);
        }
      } catch (Exception ex) {
        current = 1;
      }

      // Range labels
      scaleYP = new ArrayList<Double>();
      widthScaleY = 0;
      
      Paint localPaint = null;
      if (this.isSmallChart) {
        localPaint = this.paintWhiteSmall;
      } else {
        localPaint = this.paintWhite;
      }


      while (current < maxValueP) {
        float tmp = 0;
        if (range < 1) {
          tmp = (float) localPaint.measureText(dfDecimal3.format(current));
        } else {
          tmp = (float) localPaint.measureText(dfDecimal0.format(current));
        }
        if (widthScaleY < tmp) {
          widthScaleY = tmp;
        }
        scaleYP.add(current);
        current += range;
      }
      
      if(this.isPriceChart) {
          String maxScaleYString = formatVolume("" + ((Double) getMinMax(false).get(1)).doubleValue());

          float tmp = (float) localPaint.measureText(maxScaleYString);
          if (widthScaleY > tmp) {
            widthScaleY += 2;
          } else {
            do {
              widthScaleY += 1;
            } while (!(widthScaleY - tmp >= 1));
          }
          widthScaleYPriceChart = widthScaleY;
      } else {
          widthScaleY = widthScaleYPriceChart;
      }

      if (this.isTablet)
        this.calcWidthScaleYPForTablet();

    } catch (Exception ex) {
      Log.e(me, "calScaleY Caught exception:" + ex.toString());
    }
  }

  /**
   * Keeps the leading three digits and pads with zeros: log10 gives the shift, x is scaled to
   * between 100 and 1000, and shift − 2 zeros are appended. For 5000 the shift is 3, y is 500 and
   * one zero is added.
   */
  public String doubleVolumeToString(double x) {
    int shift = (int) Math.log10(x);
    double y = x * Math.pow(10, 2 - shift);
    final String result = y + repeat('0', shift - 2);
    return result;
  }

  /**
   * Whole days between the first and last point; the minute span is recomputed only for same-day
   * data, so deltaMinute otherwise keeps its old value. Null or empty data is logged and leaves
   * both unchanged.
   */
  private void calDeltaDays() {
    try {
      Date first = data.get(0).date;
      Date last = data.get(data.size()-1).date;
      
      deltaDays = this.calDeltaDay(first.getTime(), last.getTime());
      if (deltaDays == 0) {
        deltaMinute = this.calDeltaMinute(first.getTime(), last.getTime());
      }

    } catch (Exception ex) {
      Log.e(me, "calDeltaDays excp: " + ex.toString());
    }
  }

  /**
   * Integer division truncates, so 36 hours give 1 day; Math.round here only converts the long
   * through float to int.
   */
  private int calDeltaDay(long date1, long date2) {
    long delta = (date2 - date1) / (1000 * 60 * 60 * 24);
    int res = Math.round(delta);
    return res;
  }

  /**
   * Same truncation in minutes, so 90 seconds give 1.
   */
  private int calDeltaMinute(long date1, long date2) {
    long delta = (date2 - date1) / (1000 * 60);
    int res = Math.round(delta);
    return res;
  }

  /**
   * Returns [min, max] of prices (pChart) or volumes in one scan; a single point gives equal
   * bounds and empty data gives [0, 0]. An exception such as null data is logged and returns
   * whatever was added, which can be an empty list.
   */
  public ArrayList<Double> getMinMax(boolean pChart) {
    ArrayList<Double> rtnLst = new ArrayList<Double>();
    ArrayList<ChartDataPoint> localData = new ArrayList<ChartDataPoint>();

    try {
      localData.addAll(data);

      double max = 0;
      double min = 0;

      for (int x = 0; x < localData.size(); x++) {
        ChartDataPoint point = localData.get(x);
        if (x == 0) {
          min = pChart ? point.value : point.volume;
          max = min;
        } else {
          if (pChart) {
            if (max < point.value) {
              max = point.value;
            } else if (min > point.value) {
              min = point.value;
            }
          } else {
            if (max < point.volume) {
              max = point.volume;
            } else if (min > point.volume) {
              min = point.volume;
            }
          }
        }
      }

      rtnLst.add(min);
      rtnLst.add(max);

      return rtnLst;

    } catch (Exception ex) {
      Log.e(me, "getMinMax Caught exception:" + ex.toString());
    }

    return rtnLst;
  }

  /**
   * Copies both ranges into the fields the pixel mappers use.
   */
  public void getMinMaxForPS() {
    try {
      ArrayList<Double> lst = new ArrayList<Double>();
      
      lst.addAll(getMinMax(true));
      this.minValueP = lst.get(0);
      this.maxValueP = lst.get(1);

      lst.clear();
      lst.addAll(getMinMax(false));
      this.minValueS = lst.get(0);
      this.maxValueS = lst.get(1);

    } catch (Exception ex) {
      Log.e(me, "getMinMaxForPS Caught exception:" + ex.toString());
    }
  }

  /**
   * Like getMinMax for prices, but also records where the extremes are; strict comparisons keep
   * the first occurrence of a repeated high or low.
   */
  private void calMinMaxValue() {
    double max = 0;
    double min = 0;

    try {
      for (int x = 0; x < this.data.size(); x++) {
        ChartDataPoint point = (ChartDataPoint) this.data.get(x);
        if (x == 0) {
          min = point.value;
          max = min;
          indexMin = indexMax = 0;
        } else if (max < point.value) {
          max = point.value;
          indexMax = x;
        } else if (min > point.value) {
          min = point.value;
          indexMin = x;
        }
      }
      this.maxValueP = max;
      this.minValueP = min;

    } catch (Exception ex) {
      Log.e(me, "calMinMaxValue Caught exception:" + ex.toString());
    }
  }

  /**
   * Maps a price linearly so maxValueP lands at y 0 and minValueP at the pane height: with 10 to
   * 40 on a 200 px pane, 25 maps to 100.
   */
  private float getYPointP(double value) {
    float rtn = 0;
    float ht  = this.getMyHeight();

    try {
      rtn = ht - (float) ((value - minValueP) / (maxValueP - minValueP) * ht);
    } catch (Exception ex) {
      Log.e(me, "getYPointP Caught exception:" + ex.toString());
    }
    return rtn;
  }

  /**
   * Same mapping for volume within the volume pane; callers add the pane offset themselves.
   */
  private float getYPointS(double value) {
    float rtn = 0;
    float vht = this.getMyHeightVolume();
    try {
      rtn = vht - (float) ((value - minValueS) / (maxValueS - minValueS) * vht);
    } catch (Exception ex) {
      Log.e(me, "getYPointS Caught exception:" + ex.toString());
    }
    return rtn;
  }

  /**
   * Intraday points are placed by minutes since the first point over the trading minutes, other
   * types by index over the point count. With a 600 px view, a 40 px column and 390 minutes, a
   * point 195 minutes in lands at 40 + 560 / 390 × 195 = 320, and index 50 of 100 also lands at
   * 320. Out-of-range indices and missing data give 0.
   */
  private float getXPoint_A(int idx) {
    float rtn = 0.0f;
    try {

      if (data == null || data.size() == 0 || idx < 0 || idx >= data.size()) {
        return rtn;
      } else {
        if (typeGraph == 0) {
          int delta = this.calDeltaMinute(data.get(0).date.getTime(), data.get(idx).date.getTime());
          rtn = widthScaleYP + (float) ((this.getMyWidth() - widthScaleYP) / this.marketOpenInMinutes * delta);
        } else {
          rtn = widthScaleYP + (float) ((this.getWidth() - widthScaleYP) * idx / data.size());
        }
      }
    } catch (Exception ex) {
      Log.e(me, "getXPoint_A Caught exception:" + ex.toString());
    }
    return rtn;
  }

  /**
   * Date-based mapping used by pullIdxFromLargeDataset: minutes over deltaMinute for intraday,
   * days over deltaDays otherwise.
   */
  private float getXPoint(Date date) {
    float rtn = 0;
    try {
      ChartDataPoint first = data.get(0);
      float wd = this.getMyWidth();

      if (typeGraph == 0) {
        int delta = this.calDeltaMinute(first.date.getTime(), date.getTime());
        rtn = widthScaleYP + (float) ((wd - widthScaleYP) / this.deltaMinute * delta);
      } else {
        int delta = this.calDeltaDay(first.date.getTime(), date.getTime());
        rtn = widthScaleYP + (float) ((wd - widthScaleYP) / this.deltaDays * delta);
      }
    } catch (Exception ex) {
      Log.e(me, "getXPoint Caught exception:" + ex.toString());
    }
    return rtn;
  }

  public Bitmap getChart() {
    return this.chart;
  }

  /**
   * Copies the cached bitmap when there is one. Otherwise, with points (or a sparkline already
   * drawn once), it renders into a new bitmap the size of the view and copies that; with neither,
   * it can show the centered no-data text. A sparkline whose points were freed reloads them from
   * stored data for the current ticker.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    String me2 = "onDraw: ";
    
    float wd = this.getMyWidth();
    float ht = (this.height <= 0) ? getHeight() : this.height;
    try {
      if (chart != null) {
        try {
          canvas.drawBitmap(chart, 0, 0, (this.isSmallChart) ? paintWhiteSmall : paintWhite);

        } catch (Exception ex) {
          ex.printStackTrace();
        }

      } else if ( (data != null && data.size() > 0)
              || (this.sparklineChartDrawn) ) {
        if ( (data == null || data.size() == 0)
              && (this.sparklineChartDrawn) ) {
          final int period = 0;
          ArrayList<ChartsResult> resultList = BloombergManager.getInstance().getChartData(this.ticker, period);
    
          if (!isChartDataGood(resultList)) {
            Log.w(me, me2 + "spklnChrtDrwn is true but data not found in DB!");
            return;
    
          } else if (resultList == null) {
            Log.e(me, me2 + "Get data returns null");
            return;

          } else if (resultList.size() == 0) {
            Log.e(me, me2 + "getChartData returns 0");
            return;

          } else {
            ChartsResult resGraph = resultList.get(0);
            if (resGraph != null) {
              // Uses the stored list directly instead of copying it as setDataPoints does.
              this.data = resGraph.chartData;
              
            } else {
              Log.e(me, me2 + "chart results [0] is null");
              return;
            }
          }
            
            
        }
        
        // Refreshes heightP, which the focus frame and the sparkline dot read.
        getMyHeight();
    
        // Bitmap.createBitmap throws for a zero width or height, which the outer catch prints;
        // nothing is cached then.
        chart = Bitmap.createBitmap(Math.round(wd), Math.round(ht), Bitmap.Config.ARGB_8888);
        Canvas tmp = new Canvas(chart);
        calScaleGraph();
        if (data.size() > 0) {
          drawChart(tmp);
          drawScale(tmp);
        }
        try {
          canvas.drawBitmap(chart, 0, 0, (this.isSmallChart) ? paintWhiteSmall : paintWhite);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        // Lets a later onDraw reload stored points if freeCachedData drops them.
        if (this.isSparklineChart) {
          this.sparklineChartDrawn = true;
        }
      } else if (this.no_data != null && this.showNoDataHint) {
        canvas.drawText(no_data, (wd - wNoData) / 2.0f, (getMyHeight() - hNoData) / 2.0f, this.paintNoData);
      }

      // Focused views get an orange frame whose height is the price pane, not the whole view.
      if (this.isFocused()) {
        canvas.drawLine(0, 0, wd, 0, this.paintOrange);
        canvas.drawLine(0, 0, 0, heightP, this.paintOrange);
        canvas.drawLine(wd - 1, heightP, wd - 1, 0, this.paintOrange);
        canvas.drawLine(0, heightP - 1, wd - 1, heightP - 1, this.paintOrange);
      }
      // Kept so redraw can paint on the same canvas outside onDraw.
      this.canvas = canvas;

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Recycling frees the bitmap's pixels and makes it undrawable, so the field is nulled with it
   * and the next onDraw rebuilds.
   */
  public void freeCachedData() {
    if (this.chart != null) {
      this.chart.recycle();
      this.chart = null;
    }
    if (this.data != null) {
      this.data.clear();
      this.data = null;
    }
  }

  /**
   * Rebuilds the bitmap from the data, discarding any crosshair or tooltips painted on the old
   * one, and paints it on the canvas saved by the last onDraw. Its height follows getHeight(), not
   * a set height, and any throw, as when no onDraw has stored a canvas yet, is printed.
   */
  public void redraw() {
    try {
      getMyHeight();

      this.chart = Bitmap.createBitmap(Math.round(this.getMyWidth()), Math.round(this.getHeight()),
          Bitmap.Config.ARGB_8888);
      Canvas tmp = new Canvas(chart);
      calScaleGraph();
      
      if (data.size() > 0) {
        drawChart(tmp);
        drawScale(tmp);
      }
      try {
        canvas.drawBitmap(chart, 0, 0, (this.isSmallChart) ? paintWhiteSmall : paintWhite);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Calls onDraw directly without super.draw, so the standard View.draw steps such as background
   * drawing are skipped.
   */
  @Override
  public void draw(Canvas canvas) {
    onDraw(canvas);
  }

  public int getIdxFromXc(float xC) {
    return -1;
  }

  /**
   * Encodes its answer as "Hit|index" or "Mis|-1" for getIdxOfTouchedDataPoint to parse. For
   * intraday graphs inV is a time in milliseconds and the result is the point at or before it:
   * with points at 10:00, 10:05 and 10:10, 10:07 fails at index 0 because it is past 10:05, then
   * lies between 10:00 and 10:10 at index 1, giving Hit|1. A time that matches no interval falls
   * through to a hit on the last index, and for other graphs inV is an index that is only
   * range-checked.
   */
  public String pindownPoint(long inV) {
    int n;
    String rtnStr = "Mis|" + -1;

    try {
        int sz = data.size();

        if (typeGraph == 0) {
            long t = inV;
            long pT;

            long prevT = data.get(0).date.getTime();

            for (n=0;n<sz;n++){
                pT = data.get(n).date.getTime();
                if ( t == pT) {
                    rtnStr = "Hit|" + n;
                    return rtnStr;
                } else if (n==sz-1) {
                    rtnStr = "Hit|" + (sz-1);
                    return rtnStr;
                } else {
                    long nextT = data.get(n+1).date.getTime();
                    if (t > prevT && t < nextT ) {
                        rtnStr = "Hit|" + n;
                        return rtnStr;

                    } else {
                        prevT = pT;
                        continue;
                    }
                }
            }
            return rtnStr;

        } else {
            int idx = (int) inV;
            if ( idx >= 0 && idx <= sz-1 ) {
                rtnStr = "Hit|" + idx;
            } else {
                rtnStr = "Mis|" + -1;
            }
        }

    } catch (Exception ex) {
        Log.e(me, "pindownPoint: Caught exception");
    }
    return rtnStr;
  }

  /**
   * True when x lies between the first and last mapped price points; y is not used. It needs a
   * non-empty listChartDataP from a drawn chart.
   */
  public boolean isTouchInValidDataRange(float xC, float yC) {
      boolean inRng = false;
      int sz = listChartDataP.size();
      if (xC >= listChartDataP.get(0).x && xC <= listChartDataP.get(sz-1).x) {
          inRng = true;
      }
      return inRng;
  }
  
  /* parameters should be in proper scale prior to this call */
  public boolean isTouchOnGraph(float xC, float yC) {
    boolean in = false;

    try {
      if (xC < this.widthScaleYP || xC > this.getWidth() ||
          yC < 0 || yC > this.getHeight()-this.heightScaleX ) {
        return in;
      } else {
        return true;
      }

    } catch (Exception ex) {
      Log.e(me, "isTouchOnGraph: Caught exception");
    }

    return in;
  }
  
  /**
   * Converts x back to a data index by inverting getXPoint_A. Intraday x becomes minutes after the
   * first point (x 320 in the 600 px example gives 280 × 390 / 560 = 195) and then a time that
   * pindownPoint resolves; other graphs scale x into an index over the pixel list size. Touches
   * outside the data range give -1.
   */
  public int getIdxOfTouchedDataPoint(float xC, float yC) {
    int idx = -1;
    int sz = listChartDataP.size();
    try {
        String rStr = "";
        if (typeGraph == 0) {
            if( this.isTouchInValidDataRange(xC, yC) ) {
                float f = (float) (((xC-widthScaleYP)*marketOpenInMinutes/(this.getWidth()-widthScaleYP))*60000);
                long t = (long) (data.get(0).date.getTime() + f);
                rStr = this.pindownPoint(t);
            }
        } else {
            idx = -1;

            if( this.isTouchInValidDataRange(xC, yC) ) {
                idx = (int) ((xC-widthScaleYP)*sz/(this.getWidth()-widthScaleYP));
                rStr = this.pindownPoint(idx);
            }
        }
        if ( rStr.contains("Hit") ) {
            idx = Integer.parseInt( rStr.substring(rStr.indexOf("|")+1) );
        }

    } catch (Exception ex) {
        Log.e(me, "getIdxOfTouchedDataPoint: Caught exception");
    }
    return idx;
  }

  /**
   * Copies a region of source; Bitmap.createBitmap throws if the region leaves the source, and the
   * callers' catch blocks log that.
   */
  public Bitmap createTltpBitmapBackup(Bitmap source, int x, int y, int width, int height) {
    return Bitmap.createBitmap(source, x, y, width, height);
  }

  /**
   * Saves the bitmap pixels under each tooltip that will be shown, using floored positions and the
   * shared width, so restoreTltpBackupBitmps can paste them back. Positions and heights must
   * already be set by setTltpsHeights and setTltpBoxPositions, and one try covers all three
   * copies, so a failing copy skips the ones after it.
   */
  public void setTltpBackupBitmaps() {
    Bitmap  bmap;
    int     x; /* upper-left x point */
    int     y; /* upper-left y point */
    int     w; /* bitmap width */
    int     h; /* bitmap height */

    try {
        bmap = this.chart;
        w    = (int)Math.ceil(this.tltpWd);

        if(this.showTltp3) {
            x = (int) Math.floor(this.tltpPosX3);
            y = (int) Math.floor(this.tltpPosY3);
            h = (int) Math.ceil(this.tltpHt3);
            tltpBitmapBackup3 = this.createTltpBitmapBackup(bmap, x, y, w, h);
        }

        if(this.showTltp6) {
            x = (int) Math.floor(this.tltpPosX6);
            y = (int) Math.floor(this.tltpPosY6);
            h = (int) Math.ceil(this.tltpHt6);
            this.tltpBitmapBackup6 = this.createTltpBitmapBackup(bmap, x, y, w, h);
        }

        if(this.showTltp7) {
            x = (int) Math.floor(this.tltpPosX7);
            y = (int) Math.floor(this.tltpPosY7);
            h = (int) Math.ceil(this.tltpHt7);
            this.tltpBitmapBackup7 = this.createTltpBitmapBackup(bmap, x, y, w, h);
        }

    } catch (Exception ex) {
        Log.e(me, "setTltpBackupBitmaps Caught exception:" + ex.toString());
    }
  }

  /**
   * Pastes each saved tooltip region back at the floored position it was copied from, removing the
   * tooltip text.
   */
  public void restoreTltpBackupBitmps() {
    float x;
    float y;

    try {
        Canvas tmpCanvas = new Canvas(chart);

        if(this.showTltp3 && this.tltpBitmapBackup3 != null) {
            x = (float) Math.floor(this.tltpPosX3);
            y = (float) Math.floor(this.tltpPosY3);
            try {
                tmpCanvas.drawBitmap(this.tltpBitmapBackup3, x, y, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(this.showTltp6 && this.tltpBitmapBackup6 != null ) {
            x = (float) Math.floor(this.tltpPosX6);
            y = (float) Math.floor(this.tltpPosY6);
            try {
                tmpCanvas.drawBitmap(this.tltpBitmapBackup6, x, y, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(this.showTltp7 && this.tltpBitmapBackup7 != null ) {
            x = (float) Math.floor(this.tltpPosX7);
            y = (float) Math.floor(this.tltpPosY7);
            try {
                tmpCanvas.drawBitmap(this.tltpBitmapBackup7, x, y, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    } catch (Exception ex) {
        Log.e(me, "restoreTltpBackupBmps: Caught exception");
    }
  }

  public void setCrosshairPosition(float xC, float yC) {
    crosshairX = xC;
    crosshairY = yC;
  }

  /**
   * Saves the one-pixel row at crosshairY from the label column to the right edge and the
   * one-pixel column at crosshairX down to the label strip, the pixels drawCrossHair overwrites.
   */
  public void createCrosshairBackupBmps() {
    int sX; /* upper-left x point */
    int sY; /* upper-left y point */
    int wd; /* bitmap width */
    int ht; /* bitmap height */
    try {
        sX = (int) this.widthScaleYP;
        sY = (int) this.crosshairY;
        wd = (int) (this.getWidth()-this.widthScaleYP);
        ht = 1;
        crosshairBitmapBackupH = Bitmap.createBitmap(this.chart, sX, sY, wd, ht);

        sX = (int) this.crosshairX;
        sY = 0;
        wd = 1;
        ht = (int) (this.getHeight() - this.heightScaleX);
        crosshairBitmapBackupV = Bitmap.createBitmap(this.chart, sX, sY, wd, ht);

    } catch (Exception ex) {
        Log.e(me, "createCrosshairBackupBmps: Caught exception:" + ex.toString());
    }
  }

  /**
   * Pastes the saved row and column back at the positions they were copied from.
   */
  public void restoreCrosshairBackupBmps() {
    int x;
    int y;
    try {
        Canvas tmpCanvas = new Canvas(this.chart);

        if (this.crosshairBitmapBackupH != null) {
            x = (int) this.widthScaleYP;
            y = (int) this.crosshairY;
            try {
                tmpCanvas.drawBitmap( this.crosshairBitmapBackupH, x, y, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (this.crosshairBitmapBackupV != null) {
            x = (int) this.crosshairX;
            y = 0;
            try {
                tmpCanvas.drawBitmap( this.crosshairBitmapBackupV, x, y, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    } catch (Exception ex) {
        Log.e(me, "restoreCrosshairBackupBmps: Caught exception");
    }
  }

  /**
   * Draws onto the cached bitmap, not the screen; the lines appear after displayTrackingData's
   * invalidate copies the bitmap.
   */
  public void drawCrossHair() {
    int pX;
    int pY;
    int startX, stopX;
    int startY, stopY;

    stopX  = this.getWidth();
    startX = (int) this.widthScaleYP;

    stopY  = (int) (this.getHeight() - this.heightScaleX);
    startY = 0;

    pX = (int) this.crosshairX;
    pY = (int) this.crosshairY;

    Canvas tmpCanvas = new Canvas(this.chart);
    tmpCanvas.drawLine(startX, pY, stopX, pY, this.paintWhite);
    tmpCanvas.drawLine(pX, startY, pX, stopY, this.paintWhite);
  }

  /**
   * Sizes and places the tooltips for the current crosshair. The width is the wider of the
   * formatted price and volume maxima, and at least a time or date label wide; the time tooltip
   * follows the crosshair x just above the label strip. The price tooltip (3) sits at the right
   * edge, below the crosshair when it fits and above it otherwise. With a volume pane, a crosshair
   * in the volume pane shows the volume tooltip (6) instead, and one exactly on the boundary shows
   * neither; tltpHt3 and tltpHt6 are read here, so setTltpsHeights must run first.
   */
  public void setTltpBoxPositions(){ /* this is used when setting xc, yc */
    float ht;
    float cW;
    float cH;
    int maxPStrWidthInPix;
    int maxSStrWidthInPix;

    try {
        Paint.FontMetrics fm = paintWhite.getFontMetrics();
        // Full text line height: ascent is negative, so its absolute value is added to the
        // descent.
        ht = Math.abs(fm.ascent) + fm.descent;
        this.tltpTxtHt = ht;
        cW = this.getWidth();
        cH = this.getHeight();

        /* Decide tooltip box width */
        getMinMaxForPS();

        maxPStrWidthInPix = (int) Math.ceil(paintWhite.measureText(formatVolume(Double.toString(this.maxValueP))));
        maxSStrWidthInPix = (int) Math.ceil(paintWhite.measureText(formatVolume(Double.toString(this.maxValueS))));
        if (maxPStrWidthInPix > maxSStrWidthInPix) {
            this.tltpWd = maxPStrWidthInPix;
        } else {
            this.tltpWd = maxSStrWidthInPix;
        }

        this.showTltp7 = true;
        this.tltpPosX7 = this.crosshairX;
        this.tltpPosY7 = cH - this.heightScaleX*2;

        if (typeGraph == 0) {
            this.showTltp3 = true;

            this.tltpPosX3 = cW - this.tltpWd - this.tltpBoxMargin*2;
            if ( (this.crosshairY + this.tltpBoxMargin*2 + this.tltpHt3) <
                    (this.getHeight() - this.heightP) ) {

                this.tltpPosY3 = this.crosshairY + this.tltpBoxMargin*2;
            } else {
                this.tltpPosY3 = this.crosshairY - this.tltpBoxMargin*2 - this.tltpHt3;
            }
            this.showTltp6 = false;
            this.tltpPosY6 = 0.0f;
            this.tltpPosX6 = 0.0f;

            if ( this.tltpWd < paintWhite.measureText("00:00") ){
                this.tltpWd = paintWhite.measureText("00:00");
            }
        } else { /* week, month, year */
            String txt = dfddMMMyy.format(data.get(0).date);
            if ( this.tltpWd < paintWhite.measureText(txt) ){
                this.tltpWd = paintWhite.measureText(txt);
            }

            /* Show tooltip1 (for the price graph) and tooltip2 (for volume) */
            if ( this.showVolume) {
                if ( this.crosshairY < this.getHeight()*this.psHeightRatio){
                    this.showTltp3 = true;
                    this.tltpPosX3 = cW - tltpWd - this.tltpBoxMargin*2;
                    if ( (this.crosshairY + this.tltpBoxMargin*2 + this.tltpHt3) <=
                            this.psHeightRatio * cH ) {
                        this.tltpPosY3 = this.crosshairY + this.tltpBoxMargin*2;;
                    } else {
                        this.tltpPosY3 = this.crosshairY - this.tltpBoxMargin*2 - this.tltpHt3;
                    }
                    this.showTltp6 = false;
                    this.tltpPosY6 = 0.0f;
                    this.tltpPosX6 = 0.0f;

                } else if (this.crosshairY > this.psHeightRatio*cH){
                    this.showTltp3 = false;
                    this.tltpPosY3 = 0.0f;
                    this.tltpPosX3 = 0.0f;
                    this.showTltp6 = true;
                    this.tltpPosX6 = cW - this.tltpWd - tltpBoxMargin*2;
                    if ( (this.crosshairY + this.tltpBoxMargin*2 + this.tltpHt6) <=
                            cH - this.heightP ) {

                        this.tltpPosY6 = this.crosshairY + this.tltpBoxMargin*2;;
                    } else {
                        this.tltpPosY6 = this.crosshairY - this.tltpBoxMargin*2 - this.tltpHt6;
                    }

                } else {
                    this.showTltp3 = false;
                    this.showTltp6 = false;
                    this.tltpPosY6 = 0.0f;
                    this.tltpPosY3 = 0.0f;
                    this.tltpPosX6 = 0.0f;
                    this.tltpPosX3 = 0.0f;
                }
            } else { /* show only tooltip1 (for the price graph) */
                this.showTltp3 = true;
                this.tltpPosX3 = cW - this.tltpWd - this.tltpBoxMargin*2;
                if ( (this.crosshairY + this.tltpBoxMargin*2 + this.tltpHt3) <
                        (this.getHeight() - this.heightP) ) {

                    this.tltpPosY3 = this.crosshairY + this.tltpBoxMargin*2;;
                } else {
                    this.tltpPosY3 = this.crosshairY - this.tltpBoxMargin*2 - this.tltpHt3;
                }
                this.showTltp6 = false;
                this.tltpPosY6 = 0.0f;
                this.tltpPosX6 = 0.0f;
            }
        }

    } catch (Exception ex) {
        Log.e(me, "setTltpBoxPositions Caught exception:" + ex.toString());
    }
  }

  /**
   * Writes each string in orange starting one margin in from (x, y) on the cached bitmap; no box
   * outline is drawn. Each call in this view passes one string.
   */
  public void drawTltpBoxAndContents(float x, float y,
                                     ArrayList<String> items) {
    String    str;
    int sz = items.size();
    float     ht = this.tltpTxtHt*sz;
    float     xc  = this.tltpBoxMargin + x;
    float     yc  = this.tltpBoxMargin + y;

    try {
        Canvas tmpCanvas = new Canvas(this.chart);

        for (int n=0;n<sz;n++){
            str = items.get(n);
            tmpCanvas.drawText(str, xc, yc, this.paintOrange);
            yc = yc + ht;
        }

    } catch (Exception ex) {
        Log.e(me, "drawTltpBoxAndContents Caught exceptionp");
    }
  }

  /**
   * Line counts times the text height stored by the last setTltpBoxPositions call.
   */
  public void setTltpsHeights() {
    try {
        this.tltpHt3 = this.tltpNumTxtLines3 * this.tltpTxtHt;
        this.tltpHt6 = this.tltpNumTxtLines6 * this.tltpTxtHt;
        this.tltpHt7 = this.tltpNumTxtLines7 * this.tltpTxtHt;

    } catch (Exception ex) {
        Log.e(me, "setTltpsHeights: Caught exception");
    }
  }

  /**
   * Only indices from 0 to size − 2 show tooltips, so a touch resolving to the last point or to -1
   * shows nothing. The price and volume numbers come from the crosshair's y through the inverse
   * mappings rather than from the point, while the time tooltip shows the point's date. invalidate
   * then copies the updated bitmap to the screen.
   */
  public void displayTrackingData(int idx) {
    ArrayList<String> items  = new ArrayList<String>();
    try {
        if (idx>=0 && idx<(data.size()-1)) {
            if(this.showTltp3) {
                items.add("" + formatVolume(Double.toString(this.getPValueFromYValue(this.crosshairY))));
                this.drawTltpBoxAndContents(this.tltpPosX3, this.tltpPosY3, items);
                this.tltpHt3 = this.tltpTxtHt * items.size();
            }

            items.clear();
            if(this.showTltp6) {
                items.add("" + formatVolume(Double.toString(this.getSValueFromYValue(this.crosshairY))));
                this.drawTltpBoxAndContents(this.tltpPosX6, this.tltpPosY6,
                                            items); // draw tooltip6
                this.tltpHt6 = this.tltpTxtHt * items.size();
            }

            items.clear();
            if(this.showTltp7) {
                if (typeGraph == 0) {
                    items.add("" + dfhhmm.format(data.get(idx).date));
                } else {
                    items.add("" + dfddMMMyy.format(data.get(idx).date));
                }
                this.drawTltpBoxAndContents(this.tltpPosX7, this.tltpPosY7, items);
                this.tltpHt7 = this.tltpTxtHt * items.size();
            }
            items.clear();
            this.invalidate();
        }

    } catch (Exception ex) {
        Log.e(me, "displayTrackingDat: Caught exception");
    }
  }

  /**
   * On a press or drag the backups are taken before anything is drawn, so a later release can
   * restore the clean pixels; on any other event the backups are pasted back and the tooltip flags
   * cleared. Touches outside the plot do nothing.
   */
  public void processEvent(MotionEvent event, boolean disp) {
    /* disp is true when event DOWN or MOVE, false for others */
    float xC;
    float yC;
    int   idx;

    xC = event.getX()*this.precisionX;
    yC = event.getY()*this.precisionY;

    if ( this.isTouchOnGraph(xC, yC) ) {
        if (disp) {
            idx =  getIdxOfTouchedDataPoint(xC, yC);

            setCrosshairPosition(xC, yC);
            createCrosshairBackupBmps();

            setTltpsHeights();
            setTltpBoxPositions();
            setTltpBackupBitmaps();

            drawCrossHair();

            displayTrackingData(idx);

        } else {
            restoreCrosshairBackupBmps();
            restoreTltpBackupBitmps();
            resetAllShowSwithes();
            invalidate();
        }
    }
  }

  /**
   * Records the press position before processing it.
   */
  public void handleActionDown(MotionEvent event) {
    startX = event.getX()*this.precisionX; /* record starting point */
    startY = event.getY()*this.precisionY;

    crosshairX = event.getX()*this.precisionX;
    crosshairY = event.getY()*this.precisionY;

    processEvent(event, true);
  }

  public void handleActionUp(MotionEvent event) {
    processEvent(event, false);
  }

  /**
   * Restores the previous crosshair area, then draws at the new position, and finally remembers
   * that position.
   */
  public void handleActionMove(MotionEvent event) {
    processEvent(event, false);
    processEvent(event, true);

    startX = event.getX()*this.precisionX;
    startY = event.getY()*this.precisionY;
  }

  public void resetAllShowSwithes() {
    showTltp7       = false;
    showTltp6       = false;
    showTltp3       = false;
    showCrosshair   = false;
  }

  /**
   * Acts only while isTracking is set. Release and drag first rebuild the bitmap with redraw,
   * wiping everything tracking painted, before the restore or draw steps run.
   */
  public void handleTouchEvent(MotionEvent event) {
    if (isTracking) {
      try {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          handleActionDown(event);
          break;
  
        case MotionEvent.ACTION_UP:
          redraw();
          handleActionUp(event);
          break;
  
        case MotionEvent.ACTION_MOVE:
          if (isTracking) { /* wipe out the old lines: tooltips and crosshair */
            redraw();
          }
          handleActionMove(event);
          break;

        case MotionEvent.ACTION_CANCEL:
          break;
        }
      } catch (Exception ex) {
        Log.e(me, "handleTouchEvent: excp: " + ex.toString());
      }
    }
  }

  /**
   * Touch coordinates are used as they are, and the event is always reported handled.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    this.precisionX = 1.0f;
    this.precisionY = 1.0f;

    handleTouchEvent(event);
    super.onTouchEvent(event);
    return true;
  }

  /**
   * Trackball coordinates are scaled by the event's precision before use.
   */
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    this.precisionX = event.getXPrecision();
    this.precisionY = event.getYPrecision();

    handleTouchEvent(event);
    super.onTrackballEvent(event);
    return true;
  }

  /**
   * One mapped point in canvas pixels.
   */
  class ChartData {
    float x;
    float y;

    public ChartData(float x, float y) {
      this.x = x;
      this.y = y;
    }
  }

  /**
   * onDraw shows the hint only when there are no points and no sparkline to reload.
   */
  public void enableNoDataHint(boolean val) {
      this.showNoDataHint = val;
      Log.w(me, "noDataHint enabled set to " + val);
  }

  /**
   * Scales a value by its integer digit count: 12,340 has 5 digits and becomes 12.34K, and 1,234
   * becomes 1.234K; values with more than 15 digits use the X unit with one decimal.
   */
  private String formatYLabel(double val) {
      String  unit;
      double  factor;
      int     decimalPlace;
      DecimalFormat   format;

      int numDecimalDigit = getNumberOfDigits((long)val);
      if (numDecimalDigit < UNIT.length) {
          unit            = UNIT[numDecimalDigit];
          factor          = FACTOR[numDecimalDigit];
          decimalPlace    = DECIMAL_PLACE[numDecimalDigit];
      } else {
          unit            = UNIT_X;
          factor          = FACTOR_X;
          decimalPlace    = DECIMAL_PLACE_X;
      }
      if (decimalPlace == 1) {
          format = dfDecimal1;
      } else if (decimalPlace == 2) {
          format = dfDecimal2;
      } else {
          format = dfDecimal3;
      }
      return format.format(val/factor) + unit;
  }

  /**
   * Counts the decimal digits of the integer part with a comparison tree, falling back to log10
   * from 10 digits up; anything below 10, including 0 and negatives, counts as 1.
   */
  private int getNumberOfDigits(long val) {
      return (val < 100000) ?
               (val < 100) ?
                 (val < 10) ? 1 :
                 2 :
               (val < 1000) ? 3 :
               (val < 10000) ? 4 :
               5 :
             (val < 10000000) ?
               (val < 1000000) ? 6 :
               7 :
             (val < 100000000) ? 8 :
             (val < 1000000000) ? 9 :
             (int)(Math.log10(val)+1);
  }

}
