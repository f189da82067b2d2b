package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.HashMap;

/**
 * Shows sixteen field values and three labels that carry an estimate period, all read from one map
 * of field keys to strings.
 */
public class EarningsPane extends BloombergView {
	private static final String defNoValue = "N.A.";
	private static final String empty = "";
	
	// reference to TextView of label and values in layout
	// make sure that those TextViews are in the same order 
	// as in their corresponding resource arrays
	private TextView[] values = null;
	/**
	 * valResIds, valFld, unitLabelResId and unitLabelPrefixResId are parallel. Index i in each
	 * refers to the same field, so all four must keep the same length and order.
	 */
	private int[] valResIds = new int[] {
			R.id.value1,
			R.id.value2,
			R.id.value3,
			R.id.value4,
			R.id.value5,
			R.id.value6,
			R.id.value7,
			R.id.value8,
			R.id.value9,
			R.id.value10,
			R.id.value11,
			R.id.value12,
			R.id.value13,
			R.id.value14,
			R.id.value15,
			R.id.value16
		};
	
	//key values to fetch data
	private String[] valFld = new String[] {
		"px:RR906",
		"px:ZCQEPS",
		"px:ZNQEPS",
		"px:ZCYEPS",
		"px:RR900",
		"px:RR901",
		"px:ZCYEGR",
		"px:ZPECYE",
		"px:DS381",
		"px:RR902",
		"px:DS377",
		"px:RR029",
		"px:PR238",
		"px:DV025",
		"px:DV014",
		"px:DV024"
	};
	
	/**
	 * A non-zero entry marks a value whose label gets a magnitude suffix. Its prefix string id
	 * sits at the same index in unitLabelPrefixResId.
	 */
	private int[] unitLabelResId = new int[]{0,0,0,0,0,0,0,0,R.id.label9,R.id.label10,0,0,0,0,0,0};
	private String[] unitLabelPrefix = null;
	private int[] unitLabelPrefixResId = new int[]{0,0,0,0,0,0,0,0,R.string.shares,R.string.market_cap,0,0,0,0,0,0};

	// reference to TextView of label for date related Indicators
	// make sure that those TextViews are in the same order 
	// as in their corresponding resource arrays
	private TextView[] dateLabels = null;
	private int[] dateLabelTxtResIds = new int[] {
			R.id.label2,		// Est. EPS for Current Qtr
			R.id.label3,		// Est. EPS for Next Quarter
			R.id.label4			// Est. EPS for Current Year
	};
	
	//key values to fetch data
	private String[] dateLabelVals = new String[] {
			"px:ZEPSCQ",		// Est. EPS for Current Qtr
			"px:ZEPSNQ",		// Est. EPS for Next Quarter
			"px:ZEPSCY",		// Est. EPS for Current Year
	};
	
	private String[] dateLabelPrefix = null;
	private int[] dateLabelPrefixResId = new int[]{R.string.quarter_est_eps_cur, R.string.quarter_est_eps_next, R.string.year_est_eps};


	private HashMap<String, String> data = null;
	
	public EarningsPane(Activity context, ViewFlipper flipper) {
		super(context, flipper);
		this.context = context;
		container = (ViewGroup) this.context.getLayoutInflater().inflate(
                BloombergHelper.getInstance().isBigTabletDevice() ? R.layout.my_stocks_earnings_pane_pad_10
						: R.layout.my_stocks_earnings_pane_pad_7, null);
		container.setBackgroundColor(context.getResources().getColor(R.color.black));
		// init the pane
		int numFlds = valResIds.length;
		values = new TextView[numFlds];
		// Entries stay null wherever unitLabelResId is 0. Such entries are never read, because
		// showData checks the same condition.
		unitLabelPrefix = new String[numFlds];
		for (int i = 0; i < numFlds; i++) {
			values[i] = (TextView) container.findViewById(valResIds[i]);
			if (unitLabelResId[i] != 0) {
				unitLabelPrefix[i] = context.getResources().getString(unitLabelPrefixResId[i]);
			}
		}
		
		// init date related label
		numFlds = dateLabelTxtResIds.length;
		dateLabels = new TextView[numFlds];
		dateLabelPrefix = new String[numFlds];
		for (int i = 0; i < numFlds; i++) {
			dateLabels[i] = (TextView) container.findViewById(dateLabelTxtResIds[i]);
			dateLabelPrefix[i] = context.getResources().getString(dateLabelPrefixResId[i]);
		}
		
		container.setTag(this);
		
	}

	@Override
	protected void showData() {
		String me = "myStkErnsPane.showDat";
		Log.i(me, "called");
		String val;
		
		if (data == null) {
			Log.w(me, "Clear view as data=null");
		}

		// show values
		for (int x=0; x<values.length; x++) {
			if (values[x] != null) {
				if (data != null) {
					val = data.get(valFld[x]);
				}
				else {
					// With no map at all, values are blanked. With a map that lacks the key,
					// "N.A." is shown instead.
					val = empty;
				}
				if (val == null) {
					val = defNoValue;
				}
				
				values[x].setText(val);
				
				if (unitLabelResId[x] != 0) {
					String unit = null;
					try {
						// The value is shown in the unit its label names, so 2.5e9 shows as
						// "2.50" with " (Billions)". Text that fails to parse, such as "N.A."
						// or "", leaves the label with just its prefix.
						float v = Float.parseFloat(val);
						float scale = 1;
						if (v >= 1e9f) {
							unit = " (Billions)";
							scale = 1e9f;
						}
						else if (v >= 1e6f) {
							unit = " (Millions)";
							scale = 1e6f;
						}
						else if (v >= 1e3f) {
							unit = " (Thousands)";
							scale = 1e3f;
						}
						if (unit != null) {
							values[x].setText(String.format("%.2f", v / scale));
						}
					}
					catch (NumberFormatException e) {
						
					}
					
					// The unit label is looked up on every call rather than cached.
					TextView label = (TextView) container.findViewById(unitLabelResId[x]);
					if (label != null) {
						if (unit == null) {
							label.setText(unitLabelPrefix[x]);
						}
						else {
							label.setText(unitLabelPrefix[x] + unit);
						}
					}
				}
			}
		}
		
		// show date related labels 
		for (int x=0; x<dateLabels.length; x++) {
			if (dateLabels[x] != null) {
				String dt = null; 
				
				if (data != null) {
					dt = data.get(dateLabelVals[x]);
				}
				
				String label = dateLabelPrefix[x];
				// Only a 6-character value adds a period. Anything else, or a missing value, shows
				// the bare prefix.
				if (dt == null || dt.length() != 6) {
					;
				}
				else {
					// Characters 2-3 become the year and 4-5 the month. For example, "201103"
					// appends " (03/11)".
					String yy = dt.substring(2,4);
					String mm = dt.substring(4);
					label += " (" + mm + "/" + yy + ")";
				}
				
				dateLabels[x].setText(label);
			}
		}
	}

	public void setData(String security, HashMap<String, String> data) {
		// Replaces the whole map and redraws immediately.
		this.data = data;
		this.showData();
	}
	
	@Override
	protected void clearData() {
		// Goes through showData with null data, so values blank out and date labels revert to
		// their prefixes.
		this.data = null;
		this.showData();
	}
	
	public void show() {
		Animation slideIn = AnimationUtils.loadAnimation(this.context,
				R.anim.slide_bottom_to_top);
		Animation slideOut = AnimationUtils.loadAnimation(this.context,
				R.anim.shrinking);
		flipper.setInAnimation(slideIn);
		flipper.setOutAnimation(slideOut);
		// This pane is assumed to be child 4 of the flipper. The animations apply only to this
		// switch and are cleared afterwards, so later switches are not animated.
		flipper.setDisplayedChild(4);
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
	}

}
