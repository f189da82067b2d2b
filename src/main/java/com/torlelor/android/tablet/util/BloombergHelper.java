/*
 * A process-wide singleton gathers the tablet app's shared helpers. It turns raw market values,
 * dates and times into display text with up, down or neutral colors, and converts between New York
 * and device time. It also keeps a few flags in SharedPreferences, measures screen size,
 * orientation and DPI scaling, and reports connectivity. Further helpers cover logging filters,
 * files, serialization, URLs and intents. Most instance methods get their Context or Activity from
 * ContextManager at call time and fall back to a default when there is none. initialize must run
 * before the formatters and tablet checks, because it creates the date formats, the tablet-check
 * lock, the colors and the scale values they read.
 */
package com.torlelor.android.tablet.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.CustomTextView;
import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.views.BloombergView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mutable state lives in one shared instance. Only initByContext and checkTabletDevice take locks;
 * the other getters and setters read and write fields without synchronization.
 */
public class BloombergHelper {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null, though formatting
	 * and colors stay unset until initialize has run.
	 */
	private static BloombergHelper _instance = new BloombergHelper();
	/**
	 * These formats are null until initByContext creates them from the device locale;
	 * formatNumber, getReallyShortDateTime and the ISO helpers dereference them.
	 */
	public DateFormat localDateFormat;
	public DateFormat localTimeFormat;
	/**
	 * Holds "MM/dd" or "dd/MM", chosen by isMonthBeforeDate, with no year.
	 */
	public DateFormat reallyShortDateFormat;
	public static final String SETTINGS		= "BloombergSettings";
	/**
	 * Set to true right after sendEmail, loadUrl or launchBrowser start another activity; nothing
	 * here sets it back to false.
	 */
	public static boolean blpLaunchActivity = false;
	/**
	 * Written only by checkDevice: the screen diagonal in inches and the mean of the x and y dpi.
	 */
	public static float scrnSize = 0.0f;
	public static float dpi = 0.0f;
	public static final int ACTIVATED_FORWARD = 0;
	public static final int ACTIVATED_MENU = 1;
	public static final int ACTIVATED_BACK = 2;
	public static final int ACTIVATED_REFRESH = 3;
	/**
	 * Type codes for formatNumber; each value is distinct and selects one case of its switch.
	 */
	public static final int TIME                 = 10;
	public static final int VALUE                = 3;
	public static final int DATE                 = 1;
	public static final int DATE_TIME            = 12;
	public static final int LAST_UPDATE_TIME     = 13;
	public static final int TIME_SECONDS         = 8;
	public static final int DECIMAL2             = 5;
	public static final int DECIMAL3             = 14;
	public static final int DECIMAL4             = 11;
	public static final int PROCENT              = 2;
    public static final int PROCENT_INCLUDE      = 6;
	private static final int border = 8;
	public static final int PE                   = 4;
	public static final int VOLUME               = 9;
	public static final int BIG1                 = 16;
	public static final int BIG3                 = 15;
	public static final int BIG3_U               = 18;
	public static final int BIG_MOVE             = 17;
	public static final String CONN_TYPE_WIFI = "WIFI";
	public static final String CONN_TYPE_3G   = "3G";
	public static final String CONN_TYPE_NONE = "NONE";
	public static final int CHART_1YEAR = 3;
	public static final int CHART_6MONTH = 2;
	public static final int CHART_5YEAR = 4;
	public static final int CHART_MONTH = 1;
	public static final int CHART_DAY   = 0;
	/**
	 * Result codes of shouldAutoRefresh: zero allows a refresh, and each negative value names the
	 * first check that failed.
	 */
	public static final int AR_OK = 0;
	public static final int AR_NO_ACTIVITY  = -1;
	public static final int AR_NO_SUBMIT    = -2;
	public static final int AR_SCREEN_OFF   = -3;
	public static final int AR_NOT_VISIBLE  = -4;
	/**
	 * Density above which initByContext damps the growth of the scale factor.
	 */
	private static final float scaleThreshold = 1.5f;
	/**
	 * Color ints resolved once from resources in initByContext; they stay 0 until then.
	 */
	private int red;
	private int orange;
	private int white;
	private int marketUp;
	private int marketDown;
	private int unreadHdl;
	private int readHdl;
	/**
	 * The exact String instance that setStatus compares by reference to choose red text.
	 */
	private String err_conn;
	public boolean IsExternalActivity = false;
	/**
	 * Example for 1234.5: dfDecimal2 gives "1234.50" (no grouping), dfDecimal3 "1,234.500",
	 * dfDecimal1 "1,234.5" and dfDecimal4 "1234.5000".
	 */
	private final DecimalFormat dfDecimal2 = new DecimalFormat("0.00");
	private final DecimalFormat dfDecimal3 = new DecimalFormat("#,###.000");
	private final DecimalFormat dfDecimal1 = new DecimalFormat("#,###.0");
	private final DecimalFormat dfDecimal4 = new DecimalFormat("0.0000");
	private static final String me = "BlpHlp";
	/**
	 * initialized makes the resource loading in initByContext run once; initLock serializes
	 * concurrent initByContext calls.
	 */
	private boolean initialized = false;
	private Object initLock = new Object();
	private boolean isTablet = false;
	private boolean isBigTab = false;
	/**
	 * Stays null until initByContext creates it, so checkTabletDevice, which synchronizes on it,
	 * needs initialization to have happened first.
	 */
	private Object tabCheckingLock = null;
	private boolean tabChecked = false;
	/**
	 * Records which orientations have had their dimensions measured; getWidthPixels re-measures
	 * until both have been seen.
	 */
	private static final int SCRN_DIM_CHKD_NONE       = -1;
	private static final int SCRN_DIM_CHKD_PORTRAIT   =  0;
	private static final int SCRN_DIM_CHKD_LANDSCAPE  =  1;
	private static final int SCRN_DIM_CHKD_BOTH       =  2;
	/**
	 * resW always holds the shorter screen edge and resH the longer; these defaults apply only
	 * until a measurement succeeds.
	 */
	private int resW = 480,
				resH = 800;
	private int scrnDimChkd = SCRN_DIM_CHKD_NONE;
	private float screenSize = 0.0f;
	private String devSizeDesc = "Unknown";
	/**
	 * Cached orientation that getScreenOrientation returns while auto-rotate is enabled; set by
	 * checkTabletDevice and setOrientation.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private String version = "";
    private boolean debuggable = false;
    /**
     * Static cache keyed by flag tag, holding only drawables fetched online; bundled resources are
     * never put here.
     */
    private static Hashtable<String, Drawable> flagsCache = new Hashtable<String, Drawable>();
    private int indexOfVideoStrip = 0;
    private boolean isVideoStripExpanded = false;
    private boolean isVideoStripChecked = false;
	/**
	 * scale feeds px2sp; dpiScalingRatio is the mean display dpi relative to 160 and drives header
	 * and pt-to-px scaling.
	 */
	private float scale = 1.0f;
	private double dpiScalingRatio = 1;

	public static BloombergHelper getInstance() {
		return _instance;
	}
	
	/**
	 * Uses the context held by ContextManager; when that is null, initByContext only logs an error
	 * and nothing is set.
	 */
	public void initialize() {
    	Context context = ContextManager.getInstance().getContext();
    	initByContext(context);
	}
	
	public void initialize(Context cntxt) {
		initByContext(cntxt);
	}
	
	/**
	 * Repeat calls rebuild the date formats and the tablet check every time, but colors, version,
	 * debug flag, video-strip settings and scale are loaded only on the first successful call.
	 */
	private void initByContext(Context context) {
		if(context == null) {
		    Log.e(me, "initByCntxt(null) failed");
		} else {
		    synchronized(initLock) {
		        // Rebuilt on every call, so a later initialize picks up a changed locale or
		        // 12/24-hour setting.
		        localTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		        localDateFormat = android.text.format.DateFormat.getDateFormat(context);
		        reallyShortDateFormat = new SimpleDateFormat(isMonthBeforeDate(context) ? "MM/dd" : "dd/MM");
		        
		        // A new lock replaces the old one on each call, and the forced check below
		        // re-measures the screen even when tabChecked is already true.
		        tabCheckingLock = new Object();
		        // do device checking regardless initialized status
		        checkTabletDevice(true);
		
		        if(initialized) {
		            Log.w(me, "initByCntx(" + stripPkgName(context.toString()) + ") ignored. Already initialized");
		        } else {
		            Log.i(me, "Initializing by context " +
		                BloombergHelper.stripPkgName(context.toString()) + "...");
		            
		            red = context.getResources().getColor(R.color.solid_red);
		            // The forced check above has already measured the screen, so isTabletDevice
		            // returns a fresh answer here that picks the tablet or phone orange.
		            if(isTabletDevice())
		                orange = context.getResources().getColor(R.color.orange);
		            else
		                orange = context.getResources().getColor(R.color.solid_orange);
		            white = context.getResources().getColor(R.color.solid_white);
		            marketUp = context.getResources().getColor(R.color.green);
		            marketDown = context.getResources().getColor(R.color.red);
		            unreadHdl		= context.getResources().getColor(R.color.white);
		            readHdl			= context.getResources().getColor(R.color.gray);
		            err_conn = context.getResources().getString(R.string.error_connection);
		            loadVersion(context);
		            loadDebuggable(context);
		            // These loads go through getSettings, which uses ContextManager's context
		            // rather than the parameter; with no context there, getSettings returns "" and
		            // the defaults apply.
		            loadIndexOfVideoStrip();
		            loadIsVideoStripExpanded();
		            loadIsVideoStripChecked();
		            // video scaling
		            try {
		            	// Example: density 2.0 exceeds 1.5, giving 1.5 + 0.5 / 1.5 ≈ 1.83; density
		            	// 1.0 stays 1.0.
		            	scale = context.getResources().getDisplayMetrics().density;
		            	if(scale > scaleThreshold)
		            		scale = scaleThreshold + (scale - scaleThreshold) / scaleThreshold;
		            } catch(Exception e) { // just in case
		            	scale = 1.0f;
		            }
		            // Example: xdpi 320 and ydpi 320 give (2.0 + 2.0) / 2 = 2.0.
		            dpiScalingRatio = (BloombergHelper.getInstance().getDisplay().xdpi/160 + 
		            		BloombergHelper.getInstance().getDisplay().ydpi/160 ) / 2;
		            // Any scale above 1 is replaced by the DPI ratio, so the damped density
		            // computed above does not survive; only densities of 1 or less keep their
		            // value.
		            if(scale > 1.0f) {
		            	scale = (float)dpiScalingRatio;
		            }
		            initialized = true;
		        }
		        // Runs on every successful call, outside the initialized check.
		        Metrics.initializeIfNoOwner(context);
		    }
		}
	}

	/**
	 * A missing key comes back from getSettings as "", which fails parseInt and leaves the index
	 * at 0.
	 */
	private void loadIndexOfVideoStrip() {
	    String indexOfVideo = getInstance().getSettings("idxvds");
	    if (indexOfVideo != null) {
	        try {
	            indexOfVideoStrip = Integer.parseInt(indexOfVideo);
	        } catch (Exception e) {
	            indexOfVideoStrip = 0;
	        }
	    }
    }

	/**
	 * Updates the field and persists it as a decimal string under "idxvds".
	 */
	public void setIndexOfVideoStrip(int indexOfVideoStrip) {
	    this.indexOfVideoStrip = indexOfVideoStrip;
	    getInstance().saveSettings("idxvds", Integer.toString(indexOfVideoStrip));
    }

    public int getIndexOfVideoStrip() {
        return indexOfVideoStrip;
    }

    public boolean isVideoStripChecked() {
        return isVideoStripChecked;
    }

    public void setVideoStripChecked(boolean checked) {
        isVideoStripChecked = checked;
        getInstance().saveSettings("vdschckd", Boolean.toString(isVideoStripChecked));
    }

    /**
     * A missing or empty stored value counts as checked and is written back as "true"; an
     * unparsable value is read as false by parseBoolean.
     */
    private void loadIsVideoStripChecked() {
        String isVideoStripCheckedStr = getInstance().getSettings("vdschckd");
        if (isVideoStripCheckedStr!= null && isVideoStripCheckedStr.length() != 0) {
            try {
                isVideoStripChecked = Boolean.parseBoolean(isVideoStripCheckedStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isVideoStripChecked = true;
            setVideoStripChecked(true);
        }
    }

    /**
     * Same defaulting as the checked flag: missing or empty means expanded, and "true" is saved.
     */
    private void loadIsVideoStripExpanded() {
        String isVideoStripExpandedStr = getInstance().getSettings("vdsxpnd");
        if (isVideoStripExpandedStr != null && isVideoStripExpandedStr.length() != 0) {
            try {
                isVideoStripExpanded = Boolean.parseBoolean(isVideoStripExpandedStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isVideoStripExpanded = true;
            setVideoStripExpanded(true);
        }
    }

    public boolean isVideoStripExpanded() {
        return isVideoStripExpanded;
    }

    public void setVideoStripExpanded(boolean isVideoStripExpanded) {
        this.isVideoStripExpanded = isVideoStripExpanded;
        getInstance().saveSettings("vdsxpnd", Boolean.toString(isVideoStripExpanded));
    }

    /**
     * The result is not rounded to an integer; for example, 10 px with scale 1.5 gives 15.5.
     */
    public float px2sp(float pxSize) {
    	return (float) (pxSize * scale + 0.5f);
    }

    /**
     * The lookup goes from bundled drawable resource, to the static cache, to an online fetch
     * through ProxyManager; null is returned when there is no context or nothing is found.
     */
    public Drawable getFlag(String tag) {
    	Drawable image = null;
    	Context context = ContextManager.getInstance().getContext();
    	if(context == null) {
            Log.e(me, "getFlag("+tag+") failed. Context is null");
        } else {
        	// getIdentifier returns 0 when this package has no drawable with that name.
        	int resID = context.getResources().getIdentifier(tag,"drawable", "com.torlelor.android.tablet");
        	if (resID != 0) {
        		image = context.getResources().getDrawable(resID);
        	}
        	else {
        		if(flagsCache.containsKey(tag))
        			image = flagsCache.get(tag);
        		else {
        			// Only non-null images are cached, so a tag whose fetch fails is fetched again
        			// on the next call.
        			image = ProxyManager.getInstance().getOnlineImageResource(tag);
        			if(image != null) {
        				flagsCache.put(tag, image);
        			}
        		}
        	}
        }
        return image;
    }
	
	/**
	 * First puts newlines into spaces, then parses the text as HTML and keeps only the plain text,
	 * so tags are dropped and entities are decoded; null gives null.
	 */
	public String filterText(String data) {
		String originalText;
		if (data == null)
			originalText = null;
		else {
			originalText = simpleFilterText(data);
			Spanned spannedHTML = Html.fromHtml(originalText);
			originalText = spannedHTML.toString();
		}
		
		return originalText;
	}
	
	/**
	 * Each CRLF or LF becomes one space, and a lone CR is kept; for example, "a\r\nb\nc" becomes
	 * "a b c".
	 */
	public String simpleFilterText(String data) {
		return (data == null) ? null : data.replaceAll("(\r\n|\n)", " "); 
	}

	/**
	 * Rewrites the field's text in place according to type and sets its color; an unknown type
	 * code leaves the field unchanged.
	 */
	public void formatNumber(CustomTextView field, int type) {
		// The placeholders "-" and "N.A." only turn white and are not parsed.
		if ("-".equals(field.getText().toString()) || "N.A.".equals(field.getText().toString())) { 
			field.setTextColor(white);
		}
		else {
			switch (type) {
				case DATE_TIME :
					// getDate accepts epoch milliseconds or a date string, and a string it cannot
					// parse throws out of this method.
					field.setText(localDateFormat.format(getDate((String)field.getText())));
					field.setCustomTextColor(orange);
				break;
				// DATE leaves the text and color unchanged.
				case DATE :
					break;
				case TIME :
				    Log.e("Date", (String)field.getText());
					field.setText(localTimeFormat.format(getDate((String)field.getText())));
					field.setCustomTextColor(white);
					break;
				case TIME_SECONDS :
					// Text holds epoch seconds; unparsable text leaves 0, which
					// getReallyShortDateTime shows as "-".
					String txt = field.getText().toString();
					long tm = 0;
					try {
						tm = Long.parseLong(txt);
					} catch(Exception e) { /* ignore */ }
					field.setText(getReallyShortDateTime(tm));
					field.setCustomTextColor(white);
					break;
				case VALUE :
					roundProcentAndValue(field);
					break;
				case PROCENT :
					roundProcentAndValue(field);
					break;
				case DECIMAL2 :
					setDecimalField(field, dfDecimal2);
					break;
				case DECIMAL3 :
					setDecimalField(field, dfDecimal3);
					break;
				case DECIMAL4 :
					setDecimalField(field, dfDecimal4);
					break;
				case PE :
					setDecimalField(field, dfDecimal2);
					break;
				case VOLUME :
					formatVolume(field);
					field.setCustomTextColor(white);
					break;
                // Appends "%" after the signed, rounded value; for example, "1.234" becomes
                // "+1.23%".
                case PROCENT_INCLUDE :
                    roundProcentAndValue(field);
                    if (!"-".equals(field.getText())) {
                        field.setText(field.getText() + "%");
                    }
                    break;
				case BIG1:
					setBigDecimalField(field, dfDecimal1, true);
					break;
				case BIG3:
					setBigDecimalField(field, dfDecimal3, false);
					break;
                // Scaled with a unit suffix like BIG1, then forced to white.
                case BIG3_U:
                    setBigDecimalField(field, dfDecimal3, true);
                    field.setCustomTextColor(white); // color is always white, not green
                    break;
				case BIG_MOVE:
					setBigMoveField(field);
					break;
				// Text is parsed by getDate and replaced with a relative "ago" string.
				case LAST_UPDATE_TIME:
					field.setText(lastUpdateTime(getDate((String)field.getText())));
					break;
			}
		}
	}

	/**
	 * Picks minutes, hours, days or months from localized resource strings, putting the count in
	 * place of "%d"; a future date, or no context, gives "".
	 */
	public String lastUpdateTime(Date date) {
		Date today = new Date(); 
        Context context = ContextManager.getInstance().getContext();
        String timepassed = ""; 
        if( context != null ) {
            String result;
            // Integer division truncates to whole minutes before Math.round, so 119 seconds counts
            // as 1 minute.
            long diff = Math.round((today.getTime() - date.getTime()) / (60 * 1000));
            if(diff < 0)
                result = ""; 
            else if (diff < 60) {
                if (diff == 1) {
                    result = (String)context.getResources().getText(R.string.minute_ago);
                } else {
                    result = ((String)context.getResources().getText(R.string.plural_minute_ago)).replace("%d",	String.valueOf(diff));
                }
            } else if (diff < 1440) {
                // Example: 150 minutes gives h = 2; 3000 minutes gives d = 2 days; 75 days reaches
                // the month branch.
                int h = Math.round(diff / 60);
                if (h == 1) {
                    result = (String)context.getResources().getText(R.string.hour_ago);
                } else {
                    result = ((String)context.getResources().getText(R.string.plural_hour_ago)).replace("%d" , String.valueOf(h));
                }
            } else {
                int d = Math.round(diff / 1440);
                if (d < 60) {	
                    if (d == 1) {
                        result = (String)context.getResources().getText(R.string.day_ago);
                    } else {
                        result = ((String)context.getResources().getText(R.string.plural_day_ago)).replace("%d" , String.valueOf(d));
                    }
                } else {
                    // Months are days / 30 rounded, so 75 days gives round(2.5) = 3 months.
                    int month = Math.round(d / 30.0F);
                    result = ((String)context.getResources().getText(R.string.plural_month_ago)).replace("%d" , String.valueOf(month));
                }
            }
            timepassed = result;
        }
		return timepassed;
	}

	/**
	 * Numeric text is taken as epoch milliseconds; any other text goes to the legacy Date(String)
	 * parser, which throws IllegalArgumentException for text it cannot read.
	 */
	public Date getDate(String value) {
		Date time;
		try {
			Long lt = Long.parseLong(value);
			time = new Date(lt);
		} catch (Exception e) {
            time = new Date(value);
		}
		return time;
	}                                                                                              

	/**
	 * Like getDate, but numeric text is epoch seconds, multiplied by 1000.
	 */
	public Date getDate1000(String data) {
		Date time;
		try {
			long units = Long.parseLong(data);
			time = new Date(units * 1000);
		} catch (Exception e) {
			time = new Date(data);
		}
		return time;
	}

	/**
	 * The text is parsed as float (about 7 significant digits) and re-formatted; for example,
	 * "3.14159" with dfDecimal2 gives "3.14". Empty text becomes "-", and unparsable text is kept
	 * as it is.
	 */
	private void setDecimalField(CustomTextView field, DecimalFormat df) {
		field.setCustomTextColor(white);
		float value;
		String fieldTxt = field.getText().toString();
		if ( fieldTxt == null || fieldTxt.length() == 0) {
			fieldTxt = NO_VAL;
		}
		else {
			try {
				value = Float.parseFloat(fieldTxt);
				fieldTxt = df.format(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		field.setText(fieldTxt);
	}

	/**
	 * Unparsable text is left untouched and no color is set; a null from formatBigNumber would
	 * also leave it.
	 */
	private void setBigDecimalField(CustomTextView field, DecimalFormat df, boolean showUnit) {
		float value;
		try {
			value =  Float.parseFloat((String)field.getText());
			String sValue = formatBigNumber(value, df, showUnit);
			if(sValue != null) {
				field.setText(sValue);
			}
		} catch (NumberFormatException e) {
		}		
	}

	/**
	 * The first tier whose magnitude matches wins. Example: 2.5E9 with dfDecimal3 and showUnit
	 * gives "2.500B". The thousand tier uses strict comparisons, so exactly 1000 stays
	 * "1,000.000".
	 */
	private String formatBigNumber(float value, DecimalFormat df, boolean showUnit) {
	    return
		((value >= 1E18f)  || (value <= -1E18f))? (df.format(value/1E18f) + (showUnit ? "E" : "")) :
		((value >= 1E15f)  || (value <= -1E15f))? (df.format(value/1E15f) + (showUnit ? "P" : "")):
		((value >= 1E12f)  || (value <= -1E12f))? (df.format(value/1E12f) + (showUnit ? "T" : "")):
		((value >= 1E9f)   || (value <= -1E9f)) ? (df.format(value/1E9f)  + (showUnit ? "B" : "")):
		((value >= 1E6f)   || (value <= -1E6f)) ? (df.format(value/1E6f)  + (showUnit ? "M" : "")):
		((value > 1000)    || (value < -1000))  ? (df.format(value/1E3f)  + (showUnit ? "K" : "")):
		(df.format(value));
	}

	/**
	 * Scales like BIG3 with a unit suffix, then colors by sign: a leading '-' means down,
	 * otherwise up. Zero is shown as a plain white "0".
	 */
	private void setBigMoveField(CustomTextView field) {
		char ch;
		float value;
		try {
			value =  Float.parseFloat((String)field.getText());
			String sValue = formatBigNumber(value, dfDecimal3, true);
			if(sValue != null) {
				field.setText(sValue);
				ch = sValue.charAt(0);
				if (value == 0.0f) {
					field.setCustomTextColor(white);
					field.setText("0");
				} else
					if (ch != '-') {
						field.setCustomTextColor(marketUp);
				} else {
					field.setCustomTextColor(marketDown);
				}
			}
		} catch (NumberFormatException e) {
		}			
	}		
	
	/**
	 * Shortens large volumes using localized tier strings. Values below 10,000, or any value when
	 * there is no context, keep their original text.
	 */
	private void formatVolume(TextView field) {
		BigDecimal number;
		BigDecimal p = null;
		String s = null;
		String value = (String)field.getText();
		// Negative values become "", which BigDecimal rejects, so the field shows "-".
		if((value != null) && (value.length() > 0) && (value.charAt(0) == '-')) {
			value = "";
		}
		
		try
		{
			number = new BigDecimal(value);
		} catch (Exception e)
		{
			field.setText(NO_VAL);
			return;
		}

		// Each tier starts at ten of its unit but divides by one unit. Example: 25,000,000 reaches
		// the million tier (at least 10,000,000), is divided by 1,000,000, and "25.00" replaces
		// "%.2f" in the million string.
		BigDecimal trillion = new BigDecimal("10000000000000");
		BigDecimal billion = new BigDecimal("10000000000");
		BigDecimal million = new BigDecimal("10000000");
		BigDecimal thousand = new BigDecimal("10000");

		Context context = ContextManager.getInstance().getContext();
		if( context != null ) 
			if (number.compareTo(trillion) == 1 || number.compareTo(trillion) == 0)
			{
				p = new BigDecimal("1000000000000");
				s = (String)context.getResources().getText(R.string.trillion);
			}
			else if (number.compareTo(billion) == 1 || number.compareTo(billion) == 0)
			{
				p = new BigDecimal("1000000000");
				s = (String)context.getResources().getText(R.string.billion);
			}
			else if (number.compareTo(million) == 1 || number.compareTo(million) == 0)
			{
				p = new BigDecimal("1000000");
				s = (String)context.getResources().getText(R.string.million);
			}
			else if (number.compareTo(thousand) >= 0)
			{
				p = new BigDecimal("1000");
				s = (String)context.getResources().getText(R.string.thousand);
			}


		if ((p != null) && (s != null))
		{
			// Division by a power of ten is exact, so BigDecimal.divide cannot throw here; the
			// quotient goes through float before two-decimal formatting.
			String result = dfDecimal2.format(number.divide(p).floatValue());
			result = s.replace("%.2f", result);
			field.setText(result);
		}
	}

	/**
	 * Example: "1.234" becomes "+1.23" in the up color, "-0.5" becomes "-0.50" in the down color,
	 * and "0" stays "0" in white. Empty text becomes "-", and unparsable text is only logged and
	 * left as it is.
	 */
	private void roundProcentAndValue(CustomTextView field){

		Float val;
		String txt = (String)field.getText();
		if(txt == null || txt.length() == 0) {
			field.setText(NO_VAL);
			field.setCustomTextColor(white);
			return;
		}
		try
		{
			val = Float.parseFloat((String)field.getText());

			String sign = "";
			if (val.floatValue() == 0.0f) {
				field.setCustomTextColor(white);
				field.setText("0");
			} else {
				if (val > 0)
				{
					field.setCustomTextColor(marketUp);
					sign = "+";
				}
				else
				{
					field.setCustomTextColor(marketDown);
				}

				field.setText(sign + dfDecimal2.format(val));
			}
		} catch (Exception e)
		{
			Log.e(me, "rndPrcnt&Val: excp. " + fmtExcp(e));
		}
	}

	/**
	 * Posts the update to the UI thread of ContextManager's current activity, and does nothing
	 * without one; statusBar must already be assigned.
	 */
	public void setStatus(final String status) {
		Activity act = ContextManager.getInstance().getActivity();
		if(act != null) {
	    	act.runOnUiThread(new Runnable() {
		    	public void run() {
			    	// This is a reference comparison, so only the same String instance as err_conn
			    	// (as passed by setStatusBarConnectionError) turns red; an equal copy stays
			    	// white.
			    	if(err_conn == status) {
			    		statusBar.setTextColor(red);
			    	} else {
			    		statusBar.setTextColor(white);
			    	}
			    	statusBar.setText(status);
		    	}
	    	});	
		}
	}
	
	public void setStatusBarConnectionError() {
		setStatus(err_conn);
	}
	
	public String getTextOfStatusBar() {
		String text = null;
		if (statusBar != null) {
			text = statusBar.getText().toString();
		}
		return text;
	}
	
	/**
	 * Assigned from outside this class; setStatus writes to it without a null check.
	 */
	public TextView statusBar;
	
	/**
	 * The dialog is built on the activity's UI thread; its OK button only dismisses it.
	 */
	public void showError(final String message) {
    	BloombergHelper.getInstance().IsExternalActivity = true;
    	final Activity act = ContextManager.getInstance().getActivity();
    	if(act != null) {
	    	act.runOnUiThread(new Runnable() {
		    	public void run() {
		    		new AlertDialog.Builder(act)
					 .setTitle(message)
					 .setPositiveButton((String)act.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) { }
					 }).create().show();
		    	}
	    	});	
    	}
		BloombergHelper.getInstance().IsExternalActivity = false;
	}
		
	/**
	 * commit writes synchronously to the private preferences file named by SETTINGS; with no
	 * context the value is dropped.
	 */
	public void saveSettings(String key, String value) {
    	Context context = ContextManager.getInstance().getContext();
    	if(context != null) {
			SharedPreferences mySharedPreferences = context.getSharedPreferences(
				SETTINGS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString(key, value);
			editor.commit();
    	}
	}
	
	/**
	 * Returns "" both for a missing key and when there is no context, so callers cannot tell the
	 * two apart.
	 */
	public String getSettings(String key) {
    	Context context = ContextManager.getInstance().getContext();
    	if(context == null) {
    		return "";
    	} else {
    		SharedPreferences mySharedPreferences = context.getSharedPreferences(
    			SETTINGS, Context.MODE_PRIVATE);
    		return mySharedPreferences.getString(key, "");
    	}
	}
	
	/**
	 * Opens a chooser for a send intent; the recipient is added only when email is non-empty,
	 * while subject and text are always attached.
	 */
	public void sendEmail(String email, String subject, String text) {
    	BloombergHelper.getInstance().IsExternalActivity = true;
    	Context context = ContextManager.getInstance().getContext();
    	if(context != null) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			if (email != null && email.length() > 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			context.startActivity(Intent.createChooser(emailIntent, ""));
			BloombergHelper.blpLaunchActivity = true;
			BloombergHelper.getInstance().IsExternalActivity = false;
    	}
	}
	
	/**
	 * No NEW_TASK flag is added, so the caller must pass an Activity.
	 */
	public void loadUrl(Activity context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
        BloombergHelper.blpLaunchActivity = true;
	}
	
	/**
	 * finish runs on the activity's UI thread; this does nothing when ContextManager has no
	 * activity.
	 */
	public void close() {
		final Activity act = ContextManager.getInstance().getActivity();
		if(act != null) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					act.finish();
				}
			});
		}
	}
		
	/**
	 * Changes views directly rather than posting to the UI thread, so Android requires callers to
	 * be on that thread.
	 */
	public void showBottomMenu(boolean show) {
		Activity act = ContextManager.getInstance().getActivity();
		if(act == null) {
            // do nothing
		} else if (show) {
			Log.i(me, "Show navigation buttons");
			act.findViewById(R.id.banner).setVisibility(View.VISIBLE);
			act.findViewById(R.id.banner).invalidate();
			act.findViewById(R.id.mainMenu).setVisibility(View.VISIBLE);
			act.findViewById(R.id.statusBar).setVisibility(View.VISIBLE);
		} else {
			Log.i(me, "Hide navigation buttons");
			act.findViewById(R.id.banner).setVisibility(View.GONE);
			act.findViewById(R.id.banner).invalidate();
			act.findViewById(R.id.mainMenu).setVisibility(View.GONE);
			act.findViewById(R.id.statusBar).setVisibility(View.GONE);
		}
	}
	
	private static String tzNewYorkName = "America/New_York";

	public static final TimeZone tzNewYork = 
			TimeZone.getTimeZone(tzNewYorkName);  
	 
	public static GregorianCalendar getNyCalendar() {
		return new GregorianCalendar(tzNewYork);
	}

	/**
	 * lastTradeTS is in epoch seconds, and 0 means now. The value is either an eight-character
	 * date, or seconds since midnight applied to that day in New York time.
	 */
	public Date getDateFromGraphTime(String val, long lastTradeTS) {
		int year;
		int month;
		int day;
		int time;
		int h;
		int m;
		int s;

		GregorianCalendar calendar = getNyCalendar();
		if(lastTradeTS != 0)
			calendar.setTimeInMillis(lastTradeTS * 1000);

		// The eight-character form is yyyyMMdd with the month converted to 0-based. It replaces
		// only the date, so the time of day from lastTradeTS or now is kept.
		if (val.length() == 8)
		{
			year = Integer.parseInt(val.substring(0, 4));
			month  = Integer.parseInt(val.substring(4, 6)) - 1;
			day = Integer.parseInt(val.substring(6));
			calendar.set(year, month, day);
		}
		else {
			// Example: 34200 gives s = 0, m = 30 and h = 9, that is 09:30:00 in New York.
			time = Integer.parseInt(val);
			s = time % 60;
			time /= 60;
			m = time % 60;
			time  /= 60;
			h = time;
			setCalendarTime(calendar, h, m, s);
		}

		return calendar.getTime();
	}

	/**
	 * Takes the first yyyy-MM-ddTHH:mm:ss match anywhere in the input and ignores fractions and
	 * zone suffixes; without a match the result is epoch 0.
	 */
	public Date dateSetISO8601(String input) {
		Date parsed ,date2Set = new Date(); 
		String pattern = "(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)";
		Pattern pettern = Pattern.compile(pattern);
		Matcher matcher = pettern.matcher(input);

		if (!matcher.find()) {
			date2Set.setTime(0); 
		} else {

			int year;
			int month;
			int day;

			year   = Integer.parseInt(matcher.group(1)) - 1900;
			month  = Integer.parseInt(matcher.group(2)) - 1;
			day    = Integer.parseInt(matcher.group(3));

			parsed = new Date(year, month, day);
			parsed.setHours(Integer.parseInt(matcher.group(4)));
			parsed.setMinutes(Integer.parseInt(matcher.group(5)));
			parsed.setSeconds(Integer.parseInt(matcher.group(6)));
	
			// getTimezoneOffset is in minutes and positive west of UTC. In a zone five hours
			// behind UTC it is 300, so the locally built time moves five hours later.
			int offset = parsed.getTimezoneOffset(); 
			long time = (parsed.getTime() + (offset*60*1000));
			date2Set.setTime(time); 
		}
		return date2Set;
	}

	/**
	 * Shifts by the opposite offset to dateSetISO8601, then joins the locale date and time formats
	 * with 'T'; localDateFormat and localTimeFormat must already be set.
	 */
	public String date2ISO8601String(Date date) {
		Date res; 
		int offset = date.getTimezoneOffset();
		long time = date.getTime() - (offset*60*1000);
		res = new Date(time);
		return localDateFormat.format(res) + "T" + localTimeFormat.format(res);
	}
	
	public String getVersion() {
		return version;
	}
	
	/**
	 * Reads the versionName of this package; if the package is not found, version keeps its
	 * previous value.
	 */
	private void loadVersion(Context context) {
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pi;
			try {
				pi = packageManager.getPackageInfo("com.torlelor.android.tablet", 0);
				version = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}
	
	public boolean isDebuggable() {
		return debuggable;
	}
	
	private void loadDebuggable(Context context) {
	    debuggable = getDebuggable(context);
	}
	
	/**
	 * Defaults to true when there is no context or the package cannot be found; otherwise it tests
	 * FLAG_DEBUGGABLE in the application flags.
	 */
	private static boolean getDebuggable(Context context) {
	    boolean result = true;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pi;
            try {
                pi = packageManager.getPackageInfo("com.torlelor.android.tablet", 0);
                result = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return result;
    }

    /**
     * Returns only the language code of the current configuration, such as "en", or "" without a
     * context.
     */
    public String getLocale() {
    	Context context = ContextManager.getInstance().getContext();
    	if(context == null)
    		return "";
    	else
    		return context.getResources().getConfiguration().locale.getLanguage();
    }

	/**
	 * Maps the C1 control character U+0080 to U+20AC, the euro sign. String.replace swaps every
	 * occurrence at once, so later loop passes find none left.
	 */
	public String extendAscii(String input)
	{
		if (input == null)
			return input;

		for (int i = 0; i < input.length(); i++)
		{
			if (input.charAt(i) == 128)
				input = input.replace(input.charAt(i), (char)0x20AC);
		}

		return input;
	}

	private final String WIFI = "WIFI";
    private final String MOBILE = "MOBILE";
    private final String OFFLINE = "OFFLINE";

	/**
	 * Returns "WIFI", the mobile operator name (or "MOBILE" if that is empty), or "OFFLINE". With
	 * no context it returns "MOBILE".
	 */
	public String getConnectivity() {
    	Context context = ContextManager.getInstance().getContext();
    	String result;
    	if(context == null)
    		result = MOBILE;
    	else {
	        ConnectivityManager connMgr = (ConnectivityManager)
	        		context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (wifi != null && wifi.isConnected()) {
	            result = WIFI;
	        } else {
	        	 NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        	 if (mobile != null && mobile.isConnected()) {
	                TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	                if(telMgr != null) {
	                	// The operator name is returned as it is, so callers comparing with MOBILE
	                	// or WIFI will not match it.
	                	result = telMgr.getNetworkOperatorName();
	                	if(result != null && result.length() > 0)
	                		return result;
	                }
                    result = MOBILE;
	            } else
                    result = OFFLINE;
            }
    	}
        return result;
    }
	
	/**
	 * Only an exact "WIFI" from getConnectivity counts as Wi-Fi; otherwise the telephony network
	 * type decides.
	 */
	public boolean isHighBandwidth() {
		final boolean result;
		if(WIFI.equals(getConnectivity()))
			result = true;
		else {
	    	Context context = ContextManager.getInstance().getContext();
	    	if(context == null)
	    		result = false;
	    	else {
		        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		        int networkType = telMgr.getNetworkType();
		        // Listed 3G-family types count as high; 2G types, unknown and any unlisted type
		        // count as low, the last two with a warning.
		        switch(networkType) {
		        // high bandwidth
			        case TelephonyManager.NETWORK_TYPE_UMTS: // 3G
			        case TelephonyManager.NETWORK_TYPE_EVDO_0:
			        case TelephonyManager.NETWORK_TYPE_EVDO_A:
			        case TelephonyManager.NETWORK_TYPE_1xRTT:
			        case TelephonyManager.NETWORK_TYPE_HSDPA:
			        case TelephonyManager.NETWORK_TYPE_HSUPA:
			        case TelephonyManager.NETWORK_TYPE_HSPA:
			            	result = true;
			        	break;
			        // low bandwidth
			        case TelephonyManager.NETWORK_TYPE_GPRS: // 2G
			        case TelephonyManager.NETWORK_TYPE_EDGE: // 2G
			        case TelephonyManager.NETWORK_TYPE_CDMA:
			        case TelephonyManager.NETWORK_TYPE_IDEN:
			             result = false;
			             break;
		        	// unknown bandwidth
			        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        Log.w(me, "NetworkType=TelephonyManager.NETWORK_TYPE_UNKNOWN");
			            result = false;
			            break;
		        	default:
                        Log.w(me, "Unhandled NetworkType=" + networkType);
			             result = false;
			             break;
		        }
	    	}
        }
        return result;
    }

	/**
	 * The first 'M' or 'd' in the locale's date order decides; for example, d, M, y gives false
	 * and the "dd/MM" short format. It returns true when neither appears.
	 */
	public static boolean isMonthBeforeDate(Context context){
		//Depending on locale, either month or day will be put first
		char[] dateOrder = android.text.format.DateFormat.getDateFormatOrder(context);
		boolean monthBeforeDay = true;
		for(int i = 0 ; i < dateOrder.length; i++){
			boolean found_d = dateOrder[i] == 'd';
			boolean found_M = dateOrder[i] == 'M';

			if(found_M){
				monthBeforeDay = true;
				break;
			}
			if(found_d){
				monthBeforeDay = false;
				break;
			}
		}
		return monthBeforeDay;
	}
	
	/**
	 * utime is in epoch seconds, and 0 gives "-". A time on today's device-calendar date shows
	 * only the time; any other day shows the short month/day form.
	 */
	public String getReallyShortDateTime(long utime) {
		String result;
		if(utime == 0)
			result = NO_VAL;
		else {
			Date now = new Date();
			Date asDate = ny2LocalTime(utime * 1000);
			if(now.getDate() == asDate.getDate() && now.getMonth() == asDate.getMonth()
					&& now.getYear() == asDate.getYear())
				result = this.localTimeFormat.format(asDate).toString();
			else
				result = this.reallyShortDateFormat.format(asDate).toString();
		}
		return result;
	}

	/**
	 * Only Activity and Service contexts give metrics; any other context, including null, returns
	 * null, which callers must handle.
	 */
	public DisplayMetrics getDisplay() {
		WindowManager wm;
		DisplayMetrics display;
		Context context = ContextManager.getInstance().getContext();

		if(context instanceof Activity)
			wm = ((Activity)context).getWindowManager();
		else if(context instanceof Service)
			wm = (WindowManager) ((Service)context).getSystemService(Context.WINDOW_SERVICE);
		else {
			Log.e(me, "Get DispMetrics failed. Unknown context");
			return null;
		}

		display = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(display);

		return display;
	}

	public double getDPIScalingRatio() {
		return dpiScalingRatio;
	}
	
	/**
	 * Decodes as UTF-8 and returns null on an I/O or encoding failure; the stream is not closed
	 * here.
	 */
	public static String inputStreamToString(InputStream is) {
	    String result = null;
	    try {
            result = inputStreamToString(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(me, "inptStrm2Str excp1: " + fmtExcp(e));
        } catch (IOException e) {
            Log.w(me, "inptStrm2Str excp2: " + fmtExcp(e));
        }
	    return result;
	}
	
	/**
	 * Reads 10,000-char chunks until the reader returns -1; neither the reader nor the stream is
	 * closed, so the caller owns the stream.
	 */
	public static String inputStreamToString(InputStream is, String encoding) throws IOException {
        char[] buf = new char[10000];
        int read;
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(is, encoding);
        do {
            read = in.read(buf, 0, buf.length);
            if(read > 0) {
                out.append(buf, 0, read);
            }
        } while(read >= 0);
        return out.toString();
    }

	/**
	 * Measures the display once, or again when forced: orientation, short and long edge, physical
	 * diagonal, tablet size class and a size description.
	 */
	private void checkTabletDevice(boolean forced) {
		float w;
		float h;
		float d;

		Log.i(me, "Enter chkTabDev(" + forced + ")");

		synchronized(tabCheckingLock) {
			if( !forced && tabChecked) {
		        Log.w(me, "chkTabDev skipped. Not forced and tabChecked==true");
		    } else {
                Log.i(me, "chkTabDev: tabChecked=" + tabChecked);

                // An early return leaves tabChecked false, so the next isTabletDevice call tries
                // again.
                DisplayMetrics display = getDisplay();
                if(display == null) {
                    Log.e(me, "Tablet dev checking failed. No DispMetrics");
                    return;
                }

                resW = display.widthPixels;
                resH = display.heightPixels;
                // The edges are swapped in landscape so that resW holds the short edge and resH
                // the long one, whatever the orientation.
                if(resW > resH) {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                    resW = display.heightPixels;
                    resH = display.widthPixels;
                    scrnDimChkd = SCRN_DIM_CHKD_LANDSCAPE;
                } else {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                    scrnDimChkd = SCRN_DIM_CHKD_PORTRAIT;
                }
                // Physical inches per axis. Example: 1280 x 800 px at 160 dpi gives 8 and 5
                // inches, a diagonal of about 9.43, so the device counts as a big tablet.
                w = display.widthPixels/display.xdpi;
                h = display.heightPixels/display.ydpi;
                d = (float)Math.sqrt(w*w + h*h);
                // Above 8.5 inches counts as a big tablet and above 4.75 as a tablet; these flags
                // are only ever set to true here.
                if(d > 8.5){
                    this.isTablet = true;
                    this.isBigTab = true;
                    Log.i(me, "Big Tablet device detected. Ori: " + orientation);
                } else if(d > 4.75) {
                    this.isTablet = true;
                    Log.i(me, "Medium Tablet device detected. Ori: " + orientation);
                }
                screenSize = d;
                devSizeDesc = String.format("%dX%d@%.1f\"", resH, resW, screenSize);
                tabChecked = true;
		    }
		}
		Log.i(me, "chkTabDev done!");
    }

	/**
	 * Measures lazily on first use; the forced check in initByContext usually measures first.
	 */
	public boolean isTabletDevice() {
		if(!tabChecked) {
            checkTabletDevice(false);
        }
		return this.isTablet;
	}

	public boolean isBigTabletDevice() {
		if(!tabChecked) {
            checkTabletDevice(false);
        }
		return isBigTab;
	}

	/**
	 * True only for a big tablet whose Build.MANUFACTURER matches the given maker name, ignoring
	 * case.
	 */
	public boolean isSamsung10() {
	   	return BloombergHelper.getInstance().isBigTabletDevice() &&
	   		(Build.MANUFACTURER.equalsIgnoreCase("samsung"));
   	}

	// Width along the shorter screen edge; dimensions are re-checked until both
	// orientations have been seen.
	public int getWidthPixels() {
        // Once both orientations have been measured, the stored short edge is final.
        if(scrnDimChkd == SCRN_DIM_CHKD_BOTH) {
            return this.resW;
        } else {
            int ornt = getScreenOrientation();
            // Re-measures unless the current orientation is the one already recorded as measured.
            if((ornt != Configuration.ORIENTATION_PORTRAIT || scrnDimChkd != SCRN_DIM_CHKD_PORTRAIT)
                && (ornt != Configuration.ORIENTATION_LANDSCAPE || scrnDimChkd != SCRN_DIM_CHKD_LANDSCAPE)) {
                checkScreenDim();
            }
            return this.resW;
        }
    }

    /**
     * Keeps the largest short and long edges seen across orientations. Example: portrait 800 x
     * 1232 followed by landscape 1280 x 800 leaves resH at 1280.
     */
    private void checkScreenDim() {
        int w;
        int h;
        DisplayMetrics display = getDisplay();

        if(display == null) {
            Log.e(me, "Scrn dim checking failed. No DispMetrics");
        } else {
            w = display.widthPixels;
            h = display.heightPixels;
            if(w > h) {
                w = display.heightPixels;
                h = display.widthPixels;
                markOrientationChecked(SCRN_DIM_CHKD_LANDSCAPE);
                Log.w(me, "2nd screen dim chk in L mode: " + w +"X"+ h);
            } else {
                markOrientationChecked(SCRN_DIM_CHKD_PORTRAIT);
                Log.w(me, "2nd screen dim chk in P mode: " + w +"X"+ h);
            }
            if(w > this.resW)
                this.resW = w;
            if(h > this.resH)
                this.resH = h;
        }
    }

    /**
     * Moves NONE to the measured orientation, and the other orientation to BOTH; measuring the
     * same orientation again changes nothing.
     */
    private void markOrientationChecked(int chkdOrnt) {
        if(this.scrnDimChkd == SCRN_DIM_CHKD_BOTH) {
            // no-op
        } else if(this.scrnDimChkd == SCRN_DIM_CHKD_NONE) {
            // current-orientation dim wasn't checked
            scrnDimChkd = chkdOrnt;
        } else if (this.scrnDimChkd != chkdOrnt) {
            // current-orientation dim was checked && now get the other
            this.scrnDimChkd = SCRN_DIM_CHKD_BOTH;
        }
    }

    /**
     * Unlike getWidthPixels, this triggers no re-measurement.
     */
    public int getHeightPixels() {
		return this.resH;
	}

	public float getDeviceSize() {
		if(!this.tabChecked)
			this.checkTabletDevice(false);
		return screenSize;
	}
	
	/**
	 * Diagonal below 5.5 inches. If measurement never succeeded, screenSize stays 0 and this
	 * returns true.
	 */
	public boolean is5InchTablet() {
		return getDeviceSize() < 5.5f;
	}
	
	public String getDeviceSizeDesc() {
	    if(!this.tabChecked)
	        this.checkTabletDevice(false);
	    return devSizeDesc;
	}
	
	/**
	 * Asks for sensor rotation when auto-rotate is on and for portrait when it is off, and calls
	 * setRequestedOrientation only if the requested value differs. Non-Activity contexts are
	 * ignored.
	 */
	public void changeScreenOrientationtoSensor() {
		Context context = ContextManager.getInstance().getContext();
		if (context instanceof Activity) {
			if(this.isAutoRotateEnabled() && ((Activity)context).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) 
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			else if (!this.isAutoRotateEnabled() && ((Activity)context).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}
	}

	public boolean isPortraitMode() {
		return (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Only a stored "0" for accelerometer rotation counts as disabled; a null context counts as
	 * enabled.
	 */
	public boolean isAutoRotateEnabled() {
		Context context = ContextManager.getInstance().getContext();
		if (context != null && Settings.System.getString(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION).equals("0"))
			return false;
		else
			return true;
	}
	
	/**
	 * With auto-rotate off, it reads the live activity configuration (landscape if there is no
	 * activity); with it on, it returns the cached field.
	 */
	public int getScreenOrientation() {
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		if(!BloombergHelper.getInstance().isAutoRotateEnabled()) {
			Activity act = ContextManager.getInstance().getActivity();
			if(act == null)
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			else
				orientation = act.getResources().getConfiguration().orientation;
		} else {
			orientation = this.orientation;
		}
		return orientation;
	}
	
	/**
	 * Updates only the cached value that getScreenOrientation uses while auto-rotate is enabled.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	    Log.i(me, "Orientation changed to " + orientation);
	}
	
	public static int getBorderWidth() {
		return border;
	}
	
	public int getMarketUpColor() {
		return this.marketUp;
	}
	
	public int getMarketDownColor() {
		return this.marketDown;
	}

	public int getUnreadNewsHdlColor() {
		return this.unreadHdl;
	}
	
	public int getReadNewsHdlColor() {
		return this.readHdl;
	}
	
	/**
	 * Applies the read or unread headline color; a null view is ignored.
	 */
	public void handleNewsHdlReadUnreadColor (TextView hdlTxt, boolean read) {
		if (hdlTxt != null)
			_forceHdlUnreadColor (hdlTxt, read);
	}
	
	private void _forceHdlUnreadColor (TextView hdlTxt, boolean read) {
		if (read)
			hdlTxt.setTextColor(BloombergHelper.getInstance().getReadNewsHdlColor());
		else
			hdlTxt.setTextColor(BloombergHelper.getInstance().getUnreadNewsHdlColor());
	}

	/**
	 * False for the listed index tickers, compared ignoring case, and true for any other; tkr must
	 * not be null.
	 */
	public static boolean isMoversAvailable(String tkr) {
		return
		!tkr.equalsIgnoreCase("SPX:IND") &&
		!tkr.equalsIgnoreCase("CCMP:IND") &&
		!tkr.equalsIgnoreCase("SPTSX:IND") &&
		!tkr.equalsIgnoreCase("SPMIB:IND") &&
		!tkr.equalsIgnoreCase("RTSI$:IND") &&
		!tkr.equalsIgnoreCase("NIFTY:IND") &&
		!tkr.equalsIgnoreCase("AS51:IND") &&
		!tkr.equalsIgnoreCase("RTY:IND");
	}

	/**
	 * Placeholder text used by several formatters for a missing or unusable value.
	 */
	private final static String NO_VAL = "-";

    // Trim out the class's package name part from a standard class name
    // as returned by call Object.toString() if it's derived from Object!
    public static String stripPkgName(String s) {
        // Example: "a.b.Foo@12" gives "Foo@12"; a string with no dot is returned unchanged.
        String result = null;
        int pos;
        if(s == null)
            result = null;
        else {
            pos = s.lastIndexOf(".");
            result = (pos >= 0) ? s.substring(pos+1) : s;
        }
        return result;
    }

	/**
	 * Prefers the message and falls back to toString when the message is null.
	 */
	public static String fmtExcp(Exception e) {
		return (e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public String fmtLocalData(Date d) {
		return this.localDateFormat.format(d);
	}

	public String fmtTimeAgoString(Date d) {
		return this.lastUpdateTime(d);
	}
	
	/**
	 * Null when the current activity is absent or is not Main.
	 */
	public Main getMainActivity() {
		Main result;
		Activity act = ContextManager.getInstance().getActivity();
		if(act instanceof Main)
			result = (Main)act;
		else
			result = null;
		return result;
	}

    /**
     * The Date holds the current instant; the Calendar's New York zone does not change that
     * instant.
     */
    public static Date getNewYorkTime() {
        return Calendar.getInstance(tzNewYork).getTime();
    }

    /**
     * A new formatter is made on each call and uses the device time zone.
     */
    public static String formatDateUSFormat(Date date) {
        Format fmt = new SimpleDateFormat("MM/dd/yyyy");
        return fmt.format(date);
    }

	/**
	 * converts New York time date to normalized local device date.
	 * @param tmNY long : Timestamp in NY mills
	 * @return Date : device based Date
	 */
	public static Date ny2LocalTime(long tmNY) {
		// The Calendar's zone affects only its field views; getTime returns the same instant as
		// tmNY.
		Calendar nyTime = Calendar.getInstance(tzNewYork);
		nyTime.setTimeInMillis(tmNY);
        return nyTime.getTime();
	}

    /**
    * Convert ANY New York date to UTC date.
    * @param nyDate Date : New York based Date
    * @return
    *         Date : UTC-based Date
    */
	public static Date ny2Utc(Date nyDate) {
        // The offset includes daylight saving in force at that date, so four or five hours are
        // added.
        int offset = tzNewYork.getOffset(nyDate.getTime());
        // The offset is negative for New York, so multiplying by -1 adds its absolute value.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(nyDate.getTime());
        cal.add(Calendar.MILLISECOND, (offset * -1));

        return cal.getTime();
    }

    /**
    * Convert NY time second offset in a given day to corresponding device Local Date.
     * @param secOffsetInDayNY int : NY Second offset within the day
     * @param referenceDate long : NY date in seconds whose day is used; 0 means now
     * @return
    *         Date : Local-based Date
    */
    public static Date nySecOffsetToLocalDate(int secOffsetInDayNY, long referenceDate) {
        // Example: secOffsetInDayNY 34200 gives 09:30 New York time on the reference day, returned
        // as the same instant in a device-zone Calendar.
        GregorianCalendar nyCalendar = BloombergHelper.getNyCalendar();
        if(referenceDate != 0)
            nyCalendar.setTimeInMillis(referenceDate * 1000);
        // reset NY time to that day's midnight and then add the given offset
        BloombergHelper.resetToMidnightSameDay(nyCalendar);
        nyCalendar.add(GregorianCalendar.SECOND, secOffsetInDayNY);
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTimeInMillis(nyCalendar.getTimeInMillis());
        return localCalendar.getTime();
    }

    /**
     * Milliseconds are left untouched.
     */
    public static void setCalendarTime(Calendar cal, int hour, int min, int sec) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
    }

    /**
     * Only the hour, minute and second are zeroed, so any milliseconds remain.
     */
    public static void resetToMidnightSameDay(Calendar cal) {
        setCalendarTime(cal, 0, 0, 0);
    }

    /**
     * Adds the device zone offset and the DST offset in force at that instant; for example, a zone
     * at UTC+2 adds 7,200,000 ms.
     */
    public static Date utc2Local(Date utcDate) {
        long utcMiliseconds = utcDate.getTime();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(utcMiliseconds);
        Date localDate = new Date(utcMiliseconds + cal.get(Calendar.ZONE_OFFSET)
             + cal.get(Calendar.DST_OFFSET));
        return localDate;
    }

	// Show reallyShortDate for news like quote details
	public String newsDateString(long dateLong) {
		Date dt = ny2LocalTime(dateLong);
		return this.reallyShortDateFormat.format(dt);
	}

    /**
     * dateLong is in milliseconds and is rendered as a relative "ago" string.
     */
    public String newsAgoString(long dateLong) {
        Date dt = ny2LocalTime(dateLong);
        return BloombergHelper.getInstance().lastUpdateTime(dt);
    }

	/**
	 * Cuts at the first space at or after maxLen, so words are kept whole. Example: "alpha beta
	 * gamma" with maxLen 7 gives "alpha beta". Without a later space the whole string is returned;
	 * null or empty gives "".
	 */
	public String cutString(String inStr, int maxLen) {
		String rtn = "";
		if (inStr != null && inStr.length() > 0) {
			if (inStr.length() > maxLen) {
				int len = inStr.length();
				rtn = inStr;
				for (int i = maxLen; i < len; i++) {
					if (inStr.charAt(i) == ' ') {
						rtn = inStr.substring(0, i);
						break;
					}
				}
			} else {
				rtn = inStr;
			}
		}
		return rtn;
	}
	
    /**
     * Treats the two as equal when one ends with or contains "/" plus the other, trimmed, or when
     * they match ignoring case; null arguments throw.
     */
    public boolean isURIsEqual(String uri1, String uri2) {
        return uri1.contains((new StringBuilder("/").append(uri2.trim())).toString()) ||
                uri2.contains((new StringBuilder("/").append(uri1.trim())).toString()) ||
                uri1.equalsIgnoreCase(uri2);
    }
    
    /**
     * Returns the iid parameter, or the whole URL when there is none.
     */
    public static String getIidFromUrl(String url) {
        return getQueryStringParamOrFull(url, "iid");
    }

    public static String getSidFromNewsStoryUrl(String url) {
        return getQueryStringParamOrFull(url, ProxyManager.getStoryIDTokenName(url));
    } 

    /**
     * Falls back to the whole URL when the parameter is missing, so the result is null only for a
     * null URL.
     */
    private static String getQueryStringParamOrFull(String url, String param) {
        String val = extractQueryStringParam(url, param);
        if(val == null) val = url;
        return val;
    }

	/**
	 * Example: "x?iid=42&y=1" with "iid" gives "42"; the value runs to the next '&' or the end.
	 * The first occurrence of the name followed by '=' is used, and a missing parameter gives
	 * null.
	 */
	public static String extractQueryStringParam(String url, String param) {
        String s = null;
        int pos = -1;
        if(url != null) {
            pos = url.indexOf(param + "=");
            if(pos != -1) {
                int pos2 = url.indexOf("&", pos);
                if(pos2 == -1)
                    pos2 = url.length();
                s = url.substring(pos + param.length()+1, pos2);
            }
        }
        return s;
    }

    /**
     * Checks run in order: Main activity present, requests can be submitted, screen on, view
     * visible. The first check that fails decides the code.
     */
    public static int shouldAutoRefresh(String who, BloombergView view) {
        Activity act = ContextManager.getInstance().getActivity();
        int rtnCode = AR_OK;
        if( act instanceof Main == false) {
            Log.i(me, "autoRefresh ignored. No access to Main activity");
            rtnCode = AR_NO_ACTIVITY;
        } else {
            Main main = (Main)act;
            if(!main.canSubmitRequests()) {
                Log.i(who, "autoRefresh ignored. Can not submit request");
                rtnCode = AR_NO_SUBMIT;
            } else if(Main.isScreenOff()) {
                Log.i(me, "autoRefresh ignored. Screen is off");
                rtnCode = AR_SCREEN_OFF;
            } else if(!main.isThisViewVisible(view)) {
                Log.i(me, "autoRefresh ignored. View not visible");
                rtnCode = AR_NOT_VISIBLE;
            }
        }
        return rtnCode;
    }

    /**
     * Software layers exist from API 11, so older versions skip this.
     */
    @SuppressLint("NewApi")
    public static void disableHardwareAccelerationOnView(View v) {
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
          v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Flattens newlines, then cuts long text at a word boundary via cutString, then keeps only the
     * text between the first "<p>" and the first "</p>". rawSum must not be null.
     */
    public static String preProcessSummaryText(String rawSum, int maxLen) {
        String s = BloombergHelper.getInstance().simpleFilterText(rawSum.trim());
        if(s.length() > maxLen)
            s = BloombergHelper.getInstance().cutString(s, maxLen);

        if(s.indexOf("</p>") != -1) {
            s = s.substring(0, s.indexOf("</p>"));
        }
        int pos = s.indexOf("<p>");
        if(pos != -1)
            s = s.substring(pos + "<p>".length());
        return s;
    }

    ///////////////////////////////////////////////////////////////
    // customized Android SDK logging control system
    ///////////////////////////////////////////////////////////////

    private static String[] allowedLog = new String[] {
    };

    /**
     * Both lists are empty, so checkLogPrefix lets every prefix through.
     */
    private static String[] deniedLog = new String[] {
    };

    private static final String Y = "Y";

    /**
     * Null until initLoggingSys runs; checkLogPrefix treats null like an empty list.
     */
    private static HashMap<String, String> logWhiteList;
    private static HashMap<String, String> logBlackList;

    /**
     * Builds lookup sets from the two arrays; calling it again replaces them.
     */
    public static void initLoggingSys() {
        logWhiteList = new HashMap<String, String>();
        int cnt = allowedLog.length;
        for(int i=0; i < cnt; i++)
            logWhiteList.put(allowedLog[i], Y);

        logBlackList = new HashMap<String, String>();
        cnt = deniedLog.length;
        for(int i=0; i < cnt; i++)
            logBlackList.put(deniedLog[i], Y);
    }

    /**
     * Non-debuggable builds drop VERBOSE, DEBUG and INFO, while WARN and above go on to the prefix
     * filter. Before initialize runs, debuggable is false, so INFO is dropped.
     */
    public static boolean isLogEnabled(String tag, int level, String prefix) {
        if(!BloombergHelper.getInstance().isDebuggable() && level <= Log.INFO)
            return false;
        else
            return checkLogPrefix(prefix);
    }

    /**
     * Reads the debug flag straight from the given context, so it works before the singleton is
     * initialized.
     */
    public static boolean isLogEnabled(Context context, String tag, int level, String prefix) {
        if(!getDebuggable(context) && level <= Log.INFO)
            return false;
        else
            return checkLogPrefix(prefix);
    }

    /**
     * An empty allow list allows every prefix and an empty deny list denies none; otherwise a
     * prefix must be allowed and not denied.
     */
    private static boolean checkLogPrefix(String prefix) {
        return (logWhiteList == null || logWhiteList.size() <= 0 || logWhiteList.containsKey(prefix))
            && (logBlackList == null || logBlackList.size() <= 0 || !logBlackList.containsKey(prefix));
    }

 // returns milli seconds since Jan 1, 1970
    public static long now () {
        // Epoch milliseconds, the same value as System.currentTimeMillis.
        return Calendar.getInstance().getTimeInMillis();
    }

    /** Closes a stream or reader, if there is one; a failure to close is only logged. */
    public static void closeStream(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(me, "close excp: " + fmtExcp(e));
            }
        }
    }

    /** Java serialization helpers */
    public static void serializeObject(Object obj, String filePath, String name) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(obj);
            out.close();
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me))
                Log.i("Bloomberg", me + "Obj " + name + " serialized to file " + filePath);
        } catch (IOException e) {
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
                Log.e("Bloomberg", me + "Serialize " + name + " to " + filePath + " excp: ", e);
        } finally {
            closeStream(fos);
        }
    }

    /**
     * Any exception, including a missing file or unknown class, yields null, so callers must
     * handle null.
     */
    public static Object deserializeObject(String filePath, String name) {
        Object obj;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            ObjectInputStream in = new ObjectInputStream(fis);
            obj = in.readObject();
            in.close();
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me))
                Log.i("Bloomberg", me + "Obj " + name + " deserialized from file " + filePath);
        } catch (Exception e) {
            obj = null; // just in case
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
                Log.e("Bloomberg", me + "Deserialize " + name + " from " + filePath + " excp: ", e);
        } finally {
            closeStream(fis);
        }
        return obj;
    }

    /** Device/Android OS hardware/software related helpers */

    public static void launchBrowser(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            blpLaunchActivity = true;
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me))
                Log.i("Bloomberg", me + "Sent intent to launche browser for " + url);
        } catch (Exception e) {
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
                Log.e("Bloomberg", me + "Launch broswer excp: " + e.toString());
        }
    }

    /**
     * Ends with "/" so that callers can append a file name; the app-private "cache" directory is
     * created if needed. Without a context it returns "/".
     */
    public static String getCacheFolderFullPath() {
        Context context = ContextManager.getInstance().getContext();
        String path;
        if(context == null) {
            path = "/";
        } else {
            File fd = context.getDir("cache", Context.MODE_PRIVATE);
            path = fd.getAbsolutePath() + "/";
        }
        return path;
    }

    public static boolean doesFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * False when the file does not exist or could not be deleted.
     */
    public static boolean removeFile(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        if(file.exists())
            result = file.delete();
        return result;
    }

    /**
     * Defaults to false (screen on) when there is no context or no power service.
     */
    public static boolean isScreenOff(Context context) {
        String me2 = "isScrnOff: ";
        boolean isOff = false;

        if(context == null) {
            if(BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
                Log.e("Bloomberg", me + me2 + "abort. Null context. Assume false");
        } else {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if(pm == null) {
                if(BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
                    Log.e("Bloomberg", me + me2 + "abort. Null PwrMgr. Assume false");
            } else {
                isOff = !pm.isScreenOn();
                if(BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me))
                    Log.i("Bloomberg", me + me2 + isOff);
            }
        }

        return isOff;
    }

    /**
     * Active Wi-Fi maps to "WIFI" and active mobile to "3G"; everything else, including other
     * network types and any exception such as a null context, stays "NONE".
     */
    public static String getConnectionType(Context context) {
        String connType = "NONE";
        try {
                ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if(info == null) {
                    connType = BloombergHelper.CONN_TYPE_NONE;
                } else {
                    int netType = info.getType();
                    if(netType == ConnectivityManager.TYPE_WIFI) {
                        if(info.isConnected()) {
                            connType = BloombergHelper.CONN_TYPE_WIFI;
                        } else {
                            connType = BloombergHelper.CONN_TYPE_NONE;
                        }
                    } else if(netType == ConnectivityManager.TYPE_MOBILE) {
                        if(info.isConnected()) {
                            connType = BloombergHelper.CONN_TYPE_3G;
                        } else {
                            connType = BloombergHelper.CONN_TYPE_NONE;
                        }
                    }
                }
            } catch (Exception e) {
                if(BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
                    Log.e("Bloomberg", me + "getConnType excp: ", e);
            }
        return connType;
    }

    /**
     * 24-hour time in the device zone; null when formatting throws, for example for a null date.
     */
    public String getHHmm( Date date) {
        String s = null;
        try {
            s = new SimpleDateFormat("HH:mm").format(date);
        } catch (Exception e) {}
        return s;
    }

    /**
     * Example: "09:30" gives 930; malformed input gives -1.
     */
    public int HHmmTo2400(String HHmm) {
        int result = -1;
        try {
            String[] HH_n_mm = HHmm.split(":");
            result = (Integer.valueOf(HH_n_mm[0])) * 100 + Integer.valueOf(HH_n_mm[1]);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Checks whether the device supports HTTP Live Streaming (HLS).
     * @return boolean : always false
     */
    public static boolean checkIfDeviceSupportHls() {
        return false;
    }

    /**
     * Checks whether the device supports the LiveTV feature.
     * @return boolean : always false
     */
    public static boolean checkIfDeviceSupportLiveTV() {
        return false;
    }

    /**
     * Finds the first of the prefixes "wdssid=", "storyid=" and "sid=", checked in that order, and
     * returns the text after it up to the next '&'. Example: "x?storyid=123&y=2" gives "123"; no
     * prefix gives "".
     */
    public static String getSidFromGuid(String guid){
        String sid = "";
        if(guid == null || guid.length() == 0)
            return sid;
        String sidPrefix = null;
        try {
            if(guid.indexOf(WDSSID) != -1)
                sidPrefix = WDSSID;
            else if (guid.indexOf(STORYID) != -1)
                sidPrefix = STORYID;
            else if (guid.indexOf(STORYSID) != -1)
                sidPrefix = STORYSID;

            if (sidPrefix == null)
                return sid;

            sid = guid.substring(guid.indexOf(sidPrefix) + sidPrefix.length());
            if(sid.indexOf("&") != -1)
                sid = sid.substring(0, sid.indexOf("&"));
        } catch (Exception e) {
            Log.e("bbhlp:gtsdfrmgd:", "Caught exception.");
            return sid;
        }
        return sid;
        
    }
    private static final String WDSSID = "wdssid=";
    private static final String STORYID = "storyid=";
    private static final String STORYSID = "sid=";

    // Scales a standard header's height by the DPI ratio and sizes its
    // child buttons to their background images.
    public void dpiScaleStdHeader(ViewGroup hdr) {
        // Example: with a DPI ratio of 2.0 the header becomes 90 px high; a header without layout
        // params gets new full-width params.
        if(hdr != null) {
            int heightHdr = (int)(45*BloombergHelper.getInstance().getDPIScalingRatio());
            ViewGroup.LayoutParams lp = hdr.getLayoutParams();
            if(lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, heightHdr);
            } else
                lp.height = heightHdr;
            hdr.setLayoutParams(lp);
            dpiScaleChildrenButton(hdr);
        }
    }

    /**
     * Walks nested groups recursively and sets each Button to the intrinsic size of its
     * background; buttons without a background keep their size.
     */
    private void dpiScaleChildrenButton(final ViewGroup vg) {
        int cntChild = vg.getChildCount();
        View child;
        Button btn;
        Drawable drawable;
        int w;
        int h;
        ViewGroup.LayoutParams lp;
        for(int i = 0; i < cntChild; i++) {
            child = vg.getChildAt(i);
            if(child instanceof Button) {
                btn = (Button)child;
                drawable = btn.getBackground();
                if(drawable != null) {
                    w = drawable.getIntrinsicWidth();
                    h = drawable.getIntrinsicHeight();
                    lp = btn.getLayoutParams();
                    if(lp == null) {
                        lp = new ViewGroup.LayoutParams(w, h);
                    } else {
                        lp.width = w;
                        lp.height = h;
                    }
                    btn.setLayoutParams(lp);
                }
            } else if(child instanceof ViewGroup) {
                dpiScaleChildrenButton((ViewGroup)child);
            }
        }
    }

    /**
     * Replaces each '@&lt;n&gt;pt' measure in the given css with the matching px
     * value for the current device Pt2Px scale; '@@' is left as is.
     *
     * @param css String of css, may be null
     * @return converted css, or null for null input
     */
    public static String pt2pxInCss(String css) {
        // The scale comes from getPt2PxScale, which needs initialize to have set the DPI ratio.
        String pt = "pt";
        int lenPt = pt.length();
        char tag = '@';

        if(css == null) return null;
        float scale = BloombergHelper.getPt2PxScale();
        StringBuilder sb = new StringBuilder(css.length()+32);
        int posTag;
        char ch;
        int posPt;
        float ptVal;
        float pxVal;
        String val;
        String pxSize;
        int start = 0;
        int len = css.length();
        while(start < len) {
            posTag = css.indexOf(tag, start);
            if(posTag == -1) {
                sb.append(css.substring(start));
                break;
            }
            // A trailing '@' at the very end is copied unchanged.
            if(posTag+1 >= len) {
                sb.append(css.substring(start));
                break;
            }
            ch = css.charAt(posTag+1);
            if(ch == tag) {
                // '@@' is copied unchanged
                posTag++;
            } else if((posPt = css.indexOf(pt, posTag+1)) != -1 && (posPt - posTag <= 8)) {
                // A marker must have "pt" within 8 characters of its '@'. Example: at a DPI ratio
                // of 1.0, "@12pt" gives 12 × 2.22 ≈ 26.7, written as "27px". An unparsable number
                // becomes "0px".
                val = css.substring(posTag+1, posPt);
                ptVal = 0;
                try {
                    ptVal = Float.parseFloat(val);
                } catch (Exception e) { /* keep 0 */ }
                pxVal = ptVal*scale;
                pxSize = String.format("%.0f", pxVal); // no decimals
                sb.append(css.substring(start, posTag));
                sb.append(pxSize);
                sb.append("px"); // px always
                start = posPt + lenPt;
                continue;
            }
            // An '@' without a usable "pt", or the second '@' of "@@", is copied, and scanning
            // resumes right after it.
            sb.append(css.substring(start, posTag+1));
            start = posTag + 1;
        }
        return sb.toString();

    }

    /**
     * Truncates toward zero; for example, 10 pt at a DPI ratio of 1.5 gives 33 px.
     */
    public static int pt2px(float pt) {
        return (int)(pt * BloombergHelper.getPt2PxScale());
    }

    // 160 px per inch at base density over 72 pt per inch, scaled by the device DPI ratio
    public static float getPt2PxScale() {
        // Example: a DPI ratio of 1.5 gives about 3.33 px per pt.
        return (float)((20.0/9.0)*BloombergHelper.getInstance().getDPIScalingRatio());
    }

    /**
     * True only when the headline starts with "DO NOT" and contains "THIS TOP HAS ONLY" after the
     * first character; such headlines are logged.
     */
    public static boolean isDummyHeadline(String hdl) {
    	boolean isDummyHdl = false;
		if(hdl == null || hdl.length() == 0) {
		    // do nothing
		} else {
	        if(hdl.startsWith("DO NOT") && hdl.indexOf("THIS TOP HAS ONLY") > 0) {
	            isDummyHdl = true;
	        }
	        if(isDummyHdl)
	        	Log.e("BlpHlp", "Dummy hdl found: " + hdl);
		}
        return isDummyHdl;
    }  

    /**
     * Hide the software keyboard for the specified view.
     * @param v View
     */
    public void hideSoftKeyboard(final View v) {
        // Needs a view attached to a window for its token; without a context it does nothing.
        InputMethodManager imm = this.getInputMethodMgr();
        if(imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * show the software keyboard
     */
    public void showSoftKeyboard() {
        InputMethodManager imm = this.getInputMethodMgr();
        if(imm != null) {
            // toggleSoftInput toggles, so calling it while the keyboard is already shown may hide
            // it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
    }

    /**
     * 
     * @return DEVICE-input-method service or null
     */
    public InputMethodManager getInputMethodMgr() {
        // Null without a context, so the keyboard helpers above skip their work.
        Context context = ContextManager.getInstance().getContext();
        return (context == null) ?
            null : (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    /**
     * On 5" devices the movers volume column header is shortened to "Vol".
     * @param container
     */
    public void handleMoversColHeaderOnSamllTab(View container) {
    	// The column header is changed only when it and its volume label are both found in the
    	// container.
    	if (BloombergHelper.getInstance().is5InchTablet()) {
    		View colHdr = container.findViewById(R.id.col_hdr);
        	if (colHdr != null) {
        		TextView colVol = (TextView)colHdr.findViewById(R.id.vol_hdr);
        		if (colVol != null)
        			colVol.setText("Vol");
        	}
    	}
    }

    public boolean isOSJellyBean() {
    	return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Whitespace-only strings count as empty.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null ||"".equals(str.trim());
    }

    /**
     * Sets only the static scrnSize and dpi; for example, 1280 x 800 px at 160 dpi gives a
     * diagonal of about 9.43 and a dpi of 160. Null metrics leave both unchanged.
     */
    public void checkDevice() {
        float w;
        float h;

        Log.i(me, "chkDev");

        DisplayMetrics display = getDisplay();
        if(display == null) {
            Log.e(me, "Dev checking failed. No DispMetrics");
            return;
        }

        int resW = display.widthPixels;
        int resH = display.heightPixels;
        if(resW > resH) {
            resW = display.heightPixels;
            resH = display.widthPixels;
        }
        w = display.widthPixels/display.xdpi;
        h = display.heightPixels/display.ydpi;
        scrnSize = (float)Math.sqrt(w*w + h*h);

        dpi = (display.xdpi + display.ydpi)/2;

        Log.i(me, "chkDev done!");
    }

}
