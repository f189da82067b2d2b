/*
 * Shows a security's quote and profile in a panel laid out elsewhere. The constructor looks up
 * each text view once by id; setData then writes every view from a fixed key of the given map, and
 * clearData blanks them all. Missing quote values show "-", while missing text fields show an
 * empty string. A colour bar reflects whether the change value starts with a minus sign, and the
 * type line is hidden for securities whose code contains "IND".
 */
package com.torlelor.android.tablet.views.stocks;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.HashMap;

public class SecurityInfoPanel {
	private static final String me = "secInfoPanel";
	/**
	 * Used for missing ticker and name and by clearData for every field.
	 */
	private static final String empty = "";		//Default text
	/**
	 * Shown when a quote value is absent from the map.
	 */
	private static final String noData = "-";	//Default text
	
	/**
	 * Colours are read once in the constructor; they stay 0 if it returned early.
	 */
	private int clrMktUp;
	private int clrMktDown;
	private int clrBlack;

	private View clrBar;
	private TextView ticker;
	private TextView name;
	private TextView type;
	private TextView last;
	private TextView change;
	private TextView pctChng;
	
	private TextView today_high;
	private TextView today_low;
	private TextView today_open;
	private TextView today_volume;
	private TextView time;
	
	private TextView year_high;
	private TextView year_low;
	private TextView year_pe;
	private TextView year_return;
	private TextView mkt_cap;
	
	public SecurityInfoPanel(Activity context, ViewGroup v){
		// With a null ViewGroup all view fields stay null; every later method checks each view for
		// null, so the panel then does nothing.
		if(v == null){
			Log.e(me, "Bound to null ViewGroup");
			return;
		}
		
		Log.i(me, "Created");
		//Color Bar on left and text color related to market
		clrBlack = context.getResources().getColor(R.color.black);
		clrMktUp = BloombergHelper.getInstance().getMarketUpColor();
		clrMktDown = BloombergHelper.getInstance().getMarketDownColor();
		
		// Any id missing from the bound layout leaves its field null, and setData and clearData
		// skip that field, so smaller layouts can share this class.
		clrBar = (View)v.findViewById(R.id.clr_bar);
		ticker = (TextView)v.findViewById(R.id.ticker);

		name = (TextView)v.findViewById(R.id.name);
		type = (TextView)v.findViewById(R.id.type);			//e.g. "Equity  AMEX  USD"
		
		last = (TextView)v.findViewById(R.id.last);
		change = (TextView)v.findViewById(R.id.chng);
		pctChng = (TextView)v.findViewById(R.id.pct);
		
		//Daily
		today_high = (TextView)v.findViewById(R.id.today_high);
		today_low = (TextView)v.findViewById(R.id.today_low);
		today_open = (TextView)v.findViewById(R.id.today_open);
		today_volume = (TextView)v.findViewById(R.id.today_volume);
		time = (TextView)v.findViewById(R.id.today_time);

		//52 week
		year_high = (TextView)v.findViewById(R.id.year_high);
		year_low = (TextView)v.findViewById(R.id.year_low);
		year_pe = (TextView)v.findViewById(R.id.year_pe);
		year_return = (TextView)v.findViewById(R.id.year_return);
		mkt_cap = (TextView)v.findViewById(R.id.year_mkt_cap);
	}
	
	//Interface public to outside world
	public void setData(String sec, HashMap<String,String> data){
		// An empty or null map leaves whatever was shown before in place; it does not clear the
		// panel.
		if((data == null) || (data.size() == 0)){
			Log.e(me, "setData(null) or data.size() == 0");
			return;
		}
		
		Log.i(me, "setData() with " + data.size() + " items");
		
		if(ticker != null){
			// The ticker comes from the sec argument, not from the map.
			ticker.setText(sec != null ? sec : empty);
		}
		
		if(name != null){
			String nm = data.get("px:DS520");
			name.setText(nm != null ? nm : empty);
		}
		
		// Any sec containing the substring "IND" hides the type line; a null sec keeps it visible.
		enableEquityInfo(sec == null || sec.indexOf("IND") < 0);
		if(type != null){
			String subgroup = data.get("px:DS202");
			String exch = data.get("px:DS197");
			String currency = data.get("px:DS004");
			
			// Joins the non-empty parts with two spaces and no leading separator: with only
			// exchange and currency present the text is "exch  currency"; with none present it is
			// empty.
			StringBuffer sb = new StringBuffer(32);
			if(subgroup != null && subgroup.length() > 0) sb.append(subgroup);
			if(exch != null && exch.length() > 0){
				if(sb.length() > 0) sb.append("  ");
				sb.append(exch);
			}
			if(currency != null && currency.length() > 0){
				if(sb.length() > 0) sb.append("  ");
				sb.append(currency);
			}
			type.setText(sb.toString());
		}
		
		if(last != null){
			String lst = data.get("px:PR005");
			last.setText(lst != null ? lst :noData);
		}
		
		if(change != null){
			String chng = data.get("px:PR051");
			change.setText(chng != null ? chng : noData);
			
			//Color Bar on left
			if(clrBar != null && chng != null){
				// Only the leading character decides: "-0.25" gives the down colour, "0.00" or
				// "+1.2" the up colour; a missing change value makes the bar black. The bar is
				// left alone when the change view is absent.
				if(chng.startsWith("-")){
					clrBar.setBackgroundColor(clrMktDown);
				}
				else{
					clrBar.setBackgroundColor(clrMktUp);
				}
			}
			else if(clrBar != null){
				clrBar.setBackgroundColor(clrBlack);
			}
		}
		
		if(pctChng != null){
			String pct = data.get("px:PR052");
			pctChng.setText(pct != null ? pct : noData);
		}

		//Today
		if(today_high != null){
			String h = data.get("px:PR007");
			today_high.setText(h != null ? h : noData);
		}
		if(today_low != null){
			String l = data.get("px:PR008");
			today_low.setText(l != null ? l : noData);
		}
		if(today_open != null){
			String o = data.get("px:PR006");
			today_open.setText(o != null ? o : noData);
		}
		if(today_volume != null){
			String v = data.get("px:PR013");
			today_volume.setText(v != null ? v : noData);
		}
		if(time != null){
			String t = data.get("px:UTIME");
			time.setText(t != null ? t : noData);
		}

		//52 weeks
		if(year_high != null){
			String yh = data.get("px:HS001");
			year_high.setText(yh != null ? yh : noData);
		}
		if(year_low != null){
			String yl = data.get("px:HS002");
			year_low.setText(yl != null ? yl : noData);
		}
		if(year_pe != null){
			String pe = data.get("px:RR900");
			year_pe.setText(pe != null ? pe : noData);
		}
		if(year_return != null){
			String r = data.get("px:RT012");
			year_return.setText(r != null ? r : noData);
		}
		if(mkt_cap != null){
			String mc = data.get("px:RR902");
			mkt_cap.setText(mc != null ? mc : noData);
		}
	}
	
	/**
	 * Every field becomes empty, including those setData would fill with "-"; the type line's
	 * visibility stays as the last setData left it.
	 */
	public void clearData(){
		Log.i(me, "Clear data");
		if(clrBar != null) clrBar.setBackgroundColor(clrBlack);
		if(ticker != null) ticker.setText(empty);
		if(name != null) name.setText(empty);
		if(type != null) type.setText(empty);
		if(last != null) last.setText(empty);
		if(change != null) change.setText(empty);
		if(pctChng != null) pctChng.setText(empty);
		if(today_high != null) today_high.setText(empty);
		if(today_low != null) today_low.setText(empty);
		if(today_open != null) today_open.setText(empty);
		if(today_volume != null) today_volume.setText(empty);
		if(time != null) time.setText(empty);
		if(year_high != null) year_high.setText(empty);
		if(year_low != null) year_low.setText(empty);
		if(year_pe != null) year_pe.setText(empty);
		if(year_return != null) year_return.setText(empty);
		if(mkt_cap != null) mkt_cap.setText(empty);
	}
	
	/**
	 * INVISIBLE keeps the view's space in the layout, so the views around it do not shift.
	 */
	private void enableEquityInfo(boolean enabled){
		if(type != null) type.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}
}
