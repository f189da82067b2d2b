/*
 * Flat record of one news list entry: title, description, link and category, status and read
 * fields, ids, dates, image details and a video flag. toString builds a short text form.
 */
package com.torlelor.android.tablet.entities;

import java.util.Date;

public class NewsListItem
{
	public int     ID = -1;
	public int     STATUS_ID = 0;
	public String  title;
	public String  description;
	public boolean read;
	public long date;
	
    public String link;
	public String category;
	
	public String guid;
	public long   pubDate;
	public String sid;
    
    public String imageUrl;
    public String imageDes;
	public int    imgWidth;
	public int    imgHeight;
	
	public String   privateId;
	public boolean  videoEnabled;
	
	@Override
	public String toString()
	{
	    StringBuffer sb = new StringBuffer(32);
	    // Trims the title to its first 32 characters, so a 50-character title shows characters 0
	    // to 31.
	    sb.append("NewsLstItm[ttl="); sb.append(title.substring(0, Math.min(32, title.length())));
	    // Treats date as epoch milliseconds and formats it in the default locale and time zone.
	    sb.append(", date=");   sb.append(new Date(this.date).toLocaleString());
	    sb.append(", read=");   sb.append(this.read);
	    sb.append(", guid=");   sb.append(guid);
	    sb.append(", sid=");    sb.append(sid);
        sb.append(", videoEnabled="); sb.append(videoEnabled);
	    return sb.toString();
	}
}
