package com.torlelor.android.tablet.entities;

import java.util.ArrayList;

public class ChartsResult
{
	/**
	 * Seconds after midnight: 34200 is 9:30 and 59400 is 16:30. New instances start with these.
	 */
	public static final int defExchOpenOffset  = 34200;  //offset in sec from 0:00 when exch opens
	public static final int defExchCloseOffset = 59400;  //offset in sec from 0:00 when exch closes

	public String ticker = "";
	public int    period = -1;
	public ArrayList<ChartDataPoint> chartData = new ArrayList<ChartDataPoint>();
	public String rawData = "";
	public long   date = 0;
	public int    exchOpenOffset  = defExchOpenOffset;
	public int    exchCloseOffset = defExchCloseOffset;
	public long   utmLastTrade = 0;
	public long   exchOpen  = 0;
	public long   exchClose = 0;
	/**
	 * -1 until a result code is set.
	 */
	public int    rcode = -1;
	public ChartsResult() {

	}
}
