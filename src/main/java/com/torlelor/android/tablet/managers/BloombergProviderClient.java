/*
 * Reads MyStocks rows from a content provider through the current activity's ContentResolver. A
 * caller gets a cursor sorted by Ticker from getMyStocksList, calls getMyStockItem repeatedly to
 * turn rows into MyStockItem objects one at a time, and then hands the cursor to freeCursor.
 * Failures are logged and reported as null rather than thrown.
 */
package com.torlelor.android.tablet.managers;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torlelor.android.tablet.entities.MyStockItem;
import com.torlelor.android.tablet.util.BloombergHelper;

public class BloombergProviderClient {
    private static final String	me = "BlpPrvdrClnt";
    private static final String BlpUri = "content://com.torlelor.android.managers.BloombergProvider/MyStocks";

    public static Cursor getMyStocksList() {
		String me1 = "getMyStksLst: ";
		Cursor cursor = null;
		
		Activity act = ContextManager.getInstance().getActivity();
		if(null == act)
		{
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me))
				Log.w("Bloomberg", me1 + "abort. Null activity");
		}
		else
		{
			ContentResolver cr = act.getContentResolver();
			if(null == cr) {
				if (BloombergHelper.isLogEnabled("Bloomberg", Log.ERROR, me))
					Log.e("Bloomberg", me1 + "abort. Null CntntRslvr");
	}
			else {
				try {
					// A null projection asks for all columns, which getMyStockItem then reads by
					// position.
					cursor = cr.query(Uri.parse(BlpUri), null,
										null, null, "Ticker");
					
					if(null == cursor) {
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me))
							Log.w("Bloomberg", me1 + "query rtns null cursor");
					}
					else {
						int qty=cursor.getCount();
						if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me))
							Log.i("Bloomberg", me1 + "rtns cursor with " + qty + " items");
	}
			}
				catch(Exception exc) {
					Log.e("Bloomberg", me1 + "excp. " + BloombergHelper.fmtExcp(exc));
					cursor = null;
			}
		}
	}

		return cursor;
	}

    /**
     * Reads the row under the cursor and then advances, so repeated calls walk the rows until null
     * comes back past the last one; a fresh cursor is first moved to its first row.
     */
    public static MyStockItem getMyStockItem(Cursor c) {
		String me1 = "getMyStkItm: ";
		MyStockItem it = null;

		if(null == c)
		{
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me))
				Log.w("Bloomberg", me1 + "cursor is null");
		}
		else if(c.isBeforeFirst() && !c.moveToFirst())
		{
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me))
				Log.w("Bloomberg", me1 + "Rtn null. Cursor is empty");
	}
		else if(c.isAfterLast())
		{
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.INFO, me))
				Log.i("Bloomberg", me1 + "Rtn null. Past last item");
	}
		else
		{
			it = new MyStockItem();
			try
			{
				// Column order: id, ticker, name, position, price
				int i = 0;
				it.id = c.getInt(i++);
				it.ticker(c.getString(i++));
				it.name(c.getString(i++));
				it.position(c.getFloat(i++));
				it.price(c.getFloat(i++));
			}
			catch(Exception exc)
			{
				Log.e("Bloomberg", me1 + "excp. " + BloombergHelper.fmtExcp(exc));
				it = null;
			}
			// Runs after the catch as well, so a row that fails to parse returns null and the next
			// call reads the row after it.
			c.moveToNext();
		}

		return it;
	}

    /**
     * A null cursor is only logged, and an exception from close is logged and not rethrown.
     */
    public static void freeCursor(Cursor c) {
		String me1 = "freeCursor: ";
		if(null == c)
		{
			if (BloombergHelper.isLogEnabled("Bloomberg", Log.WARN, me))
				Log.w("Bloomberg", me1 + "cursor is null");
		}
		else
		{
			try
		{
				c.close();
			}
			catch(Exception exc)
			{
				Log.e("Bloomberg", me1 + "excp. " + BloombergHelper.fmtExcp(exc));
	}
		}
	}
}
