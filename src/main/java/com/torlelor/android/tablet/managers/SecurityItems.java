package com.torlelor.android.tablet.managers;

import java.util.ArrayList;
import java.util.List;

public class SecurityItems {

	private List<SecurityItem> items;

	/**
	 * The list is created on first call, so this method never returns null. The same list is
	 * returned each time, and changes made by callers are kept.
	 */
	public List<SecurityItem> getItems() {
		if (items == null) {
			items = new ArrayList<SecurityItem>();
		}
		return items;
	}

	/**
	 * Every value is kept as text exactly as delivered. For example "35,157,184" has grouping
	 * commas and "-2.96" has a sign, so strip commas before parsing numbers. Field names copy the
	 * keys in the sample record above character for character, including case and underscores.
	 */
	public static class SecurityItem {
		/*
		 * "id": "QEL US Equity", "first": "Qualstar Corp", "highprice": "",
		 * "trail_12m_eps": "", "last": "QEL US Equity", "name": "QEL US",
		 * "title": "QEL US Equity", "openprice": "", "rel_pe_ratio": "",
		 * "return_com_eqy": "", "description":
		 * "Qualstar Corp is engaged in designing, manufacturing and marketing robotic automation libraries that automate data storage and retrieval. These libraries incorporate robotics and are designed to interface with open systems for use in back-up, vaulting, archival storage and distributed networks.  The company's products include tape libraries of various sizes, including desktop to enterprise libraries.  The company also supplies and supports third-party storage products, including storage cabinets, tapes and other robotic and non-robotic storage devices sold under its own brand or agreements with major suppliers or co-marketing partners.",
		 * "eqy_dvd_yld_rel": "", "eqy_dvd_yld_12m": "", "peratio": "",
		 * "longname": "", "short_int": "9.22", "lastprice": "2.95",
		 * "eqy_sh_out_real": "", "eqy_float": "35,157,184", "lowprice": "",
		 * "netdaychange": "-0.09", "marketcap": "",
		 * "Zacks_PE_on_Current_Year_EPS": "", "exchange": "NSDQ Stock Exchange",
		 * "percentchange": "-2.96", "volume": "", "dvd_sh_last": ""
		 */

		public String id;
		public String first;
		public String highprice;
		public String trail_12m_eps;
		public String last;
		public String name;
		public String title;
		public String openprice;
		public String rel_pe_ratio;
		public String return_com_eqy;
		public String description;
		public String eqy_dvd_yld_rel;
		public String eqy_dvd_yld_12m;
		public String peratio;
		public String longname;
		public String short_int;
		public String lastprice;
		public String eqy_sh_out_real;
		public String eqy_float;
		public String lowprice;
		public String netdaychange;
		public String marketcap;
		public String Zacks_PE_on_Current_Year_EPS;
		public String exchange;
		public String percentchange;
		public String volume;
		public String dvd_sh_last;
		/**
		 * This field and the ones below it are not in the sample record above, so they may remain
		 * null.
		 */
		public String shortname;	
		
		public String fiftytwoweekhigh;		
		public String fiftytwoweekhighdate;		
		public String fiftytwoweeklow;		
		public String fiftytwoweeklowdate;		
		public String yearreturn;
		
		public String marketstatus;
		public String lasttradetime;
		public String middle;
		
		public String Zacks_Current_Fiscal_Year_Earnings_Growth_Rates;
		public String Zacks_Current_Fiscal_Year_Estimated_EPS;
		public String Zacks_Current_Fiscal_Year_Estimated_EPS_period_end_YYYYMM;
		public String Zacks_Current_Quarter_Estimated_EP_S;
		public String Zacks_Current_Quarter_Estimated_EPS_period_end_YYYYMM;
		public String Zacks_Next_Quarter_Estimated_EPS;
		public String Zacks_Next_Quarter_Estimated_EPS_period_end_YYYYMM;
		public String company;
		
		public String displayName;

	}

}
