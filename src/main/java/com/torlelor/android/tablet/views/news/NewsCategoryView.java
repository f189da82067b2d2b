/*
 * Builds and drives one collapsible news category: a header row with the title and an arrow, above
 * a panel of headline rows. updateItems is the entry point. It loads read history either from a
 * stored record string or from the items' own read flags, renders each distinct story once, and
 * then reapplies the stored expanded state through expandORcollapse. Read history is held twice,
 * as hdlReadHt and readList, which change together and are written out through DatabaseManager
 * whenever a story is opened. Opening a headline takes the details view's update lock, marks the
 * story read, passes the full list and its index to the details view and brings that view forward.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.R;
import com.torlelor.android.tablet.common.CustomRelativeLayout;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.NewsListItem;
import com.torlelor.android.tablet.entities.NewsStatus;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class NewsCategoryView extends BloombergView 
{
   /**
    * Upper bound on cached read records. Once hdlReadHt holds this many entries, updateReadStatus
    * evicts the last readList entry before adding a new one.
    */
   public static int maxRedRecords = 100;
   /**
    * Settings key written with the value "yes|" plus the category name each time a headline in
    * this category is opened.
    */
   private static String NEWS_HDL_DIRTY = "NEWS_HDL_DIRTY";
   /**
    * When true, the arrow is hidden, header clicks do nothing, and expandORcollapse always shows
    * the panel.
    */
   private boolean isCompanyNews;
   public final String category;
   public final String uri;
   /**
    * Arrow and panel state last applied by expandORcollapse. It is compared with the stored
    * category state to decide whether the arrow needs animating.
    */
   public boolean expandTag = false;
   final ImageView img;
   private ViewGroup container;
   private CustomRelativeLayout row;  // holds the category header row which is the category name and expand/collapse arrow.
   private LinearLayout panel;
   /**
    * Guids of the rows rendered by the last updateItems call, in panel order.
    */
   private ArrayList<String> listItems = new ArrayList<String>();
   /**
    * Maps story id to its last read time in milliseconds, kept as text. Presence of a key is what
    * isRead treats as read.
    */
   private Hashtable<String, String> hdlReadHt = new Hashtable<String, String>();
   /**
    * Story ids already rendered during the current updateItems pass, so a repeated sid gets only
    * one row.
    */
   private Hashtable<String, String> hdlHt = new Hashtable<String, String>();
   /**
    * NewsStatus records for the same stories as hdlReadHt. After NewsStatus.sort, their order
    * decides the persisted string and which record gets evicted.
    */
   private ArrayList<NewsStatus> readList = new ArrayList<NewsStatus>();
   /**
    * Copy of every item passed to the last updateItems call, duplicates included. Indices from
    * getIdx refer to this list and are handed to the details view.
    */
   protected ArrayList<NewsListItem> newsListItems = new ArrayList<NewsListItem>();  
   private Activity context;
   private NewsDetailsView newsDetailsView;  
   /**
    * Starts empty and is only replaced by the manager's list inside updateCategoryState. Until
    * then, isCatExpanded reports false for every uri.
    */
   protected ArrayList<Category> listCategories = new ArrayList<Category>();
   
   public NewsCategoryView(Activity context, ViewFlipper flipper, NewsDetailsView newsDetailsView, String category, String uri, boolean isCompanyNews) 
   {
      super(context, flipper);
      
   	  this.isCompanyNews = isCompanyNews;
      
      this.newsDetailsView = newsDetailsView;

      this.context = context;      
   	  this.category = category;
      this.uri = uri;
      // The inflated layout is the root returned by getView. The panel, header row, title and
      // arrow are all looked up inside it.
      this.container = (ViewGroup)this.context.getLayoutInflater().inflate(R.layout.news_category, null);    
     
      container.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
      
      this.panel = (LinearLayout)container.findViewById(R.id.news_category_panel);    
      this.panel.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);              
      
      row = ((CustomRelativeLayout)container.findViewById(R.id.news_category_row));

      row.setTag(new NewsCategoryTag());      
      
      TextView title = ((TextView)container.findViewById(R.id.news_category_title));
      title.setText(category);
    
      img = (ImageView)container.findViewById(R.id.news_category_arrow);
      
      // Prepare the slide animations
      Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.extend);
      Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.collapse);
      slideDown.setFillAfter(true);
      slideUp.setFillAfter(true);
      
      // Company news has no expand/collapse control, so its arrow is removed from the layout.
      if(isCompanyNews)
      {
    	  img.setVisibility(View.GONE);
      }
      else
      {
          img.setVisibility(View.VISIBLE);
      }
          
      // Clicking the header row expands or collapses the category.
      row.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
        	  
              // Passing true makes expandORcollapse toggle relative to the stored category state
              // and write the result back through the manager.
              if(isCompanyNews == false)
              {
            	  expandORcollapse(true);
              }
          }
      });            
   }
   
   @Override
   public void onActivated(int fromWhere) 
   {
       super.onActivated(fromWhere);           
   }   
   
    
   /*
      Extracts the sid (story id) from a guid.
   */
   public String getSidFromGuid(String guid)
   {
      // Returns everything after the last '=' once either marker is present. For example,
      // "a?storyid=XY7" gives "XY7". Null, empty or marker-less guids give "".
      String sid = "";
      try
      { 		
         if(guid == null || guid.length() == 0)
    	    return sid;

         if(guid.indexOf("storyid=") == -1 && guid.indexOf("sid=") == -1)
	     return sid;
      
         // lastIndexOf means the text after the final '=' wins, even if another parameter follows
         // the marker. For example, "s?sid=Q&p=2" gives "2".
         int startIdx = guid.lastIndexOf("=") + 1;
         int guidLen = guid.length();   
         sid = guid.substring(startIdx, guidLen);
      }
      catch(Exception e)
       {
          Log.e("NewsCategoryView:getSidFromGuid:", "Caught exception.");
       }
         return sid;
   }

   /*
     Checks to see if the headline was previously read.
   */
   public boolean isRead(NewsListItem listItem)
   {
      // Uses the item's sid when set, else one derived from its guid without storing it on the
      // item. An empty cache answers false without looking.
      boolean res = false;
      String sid = null;         
      try
      {
         if(hdlReadHt == null)
         {
            hdlReadHt = new Hashtable<String, String>();
            return res;
         }
         
         if(hdlReadHt.size() == 0)
       	     return res;
               
         if(listItem.sid == null || listItem.sid.length() == 0)
            sid = getSidFromGuid(listItem.guid);
         else
            sid = listItem.sid;
         
         if(hdlReadHt.containsKey(sid))
        	 res = true;         
      }
      catch(Exception e)
      {
          Log.e("NewsCategoryView:isRead:", "Caught exception.");
      }
      
      return res;
   }
   
   /*
     Updates read status of a headline and records it to local database.
   */
   public void updateReadStatus(NewsListItem listItem)
   {
      try
      { 
         if(hdlReadHt == null)
            hdlReadHt = new Hashtable<String, String>();

         if(readList == null)
            readList = new ArrayList<NewsStatus>();
      
         Date rTime = new Date();
         int maxRowsInDB = 0;
       
         // The derived sid is written back to the item, so later calls and the persisted record
         // use the same key.
         if(listItem.sid == null || listItem.sid.length() == 0)
            listItem.sid = getSidFromGuid(listItem.guid);

         // With an empty cache, the record is added directly and no eviction check is needed.
         if(hdlReadHt.size() == 0)
         {
            // Add to cache list for read headlines.
            NewsStatus status = new NewsStatus(listItem.sid, 1, rTime.getTime());
            hdlReadHt.put(listItem.sid, rTime.getTime() + "");
            readList.add(0, status);
         }
         else 
         if(hdlReadHt.containsKey(listItem.sid) == false)
         {
            maxRowsInDB = hdlReadHt.size();
         
            // At the cap, the entry at index size-1 is removed from both structures before the new
            // one goes to the front. With 100 entries, index 99 is dropped and the count stays at
            // 100.
            if(maxRowsInDB >= maxRedRecords)
            {
               NewsStatus remItem = readList.get(maxRowsInDB-1);
               readList.remove(maxRowsInDB-1);
               hdlReadHt.remove(remItem.sid);
            }
            
            // A sid that is already present adds nothing and keeps its earlier time, but the list
            // is still sorted and persisted below.
            NewsStatus status = new NewsStatus(listItem.sid, 1, rTime.getTime());
            hdlReadHt.put(listItem.sid, rTime.getTime() + "");
            readList.add(0, status);
         }   
      
         // Sort the readList.            
         NewsStatus.sort(readList);
      
         // The whole read history is rewritten as one "sid time|sid time" string on every call,
         // not just the new record.
         DatabaseManager.getInstance().updateNewsStatus(generateReadRecordStringInOrder());

      }
      catch(Exception e)
      {
          Log.e("NewsCategoryView:updateReadStatus:", "Caught exception.");
      }      
   }
   
   /*
   	Fills up the readList from the headline items marked as read.
   */
   public void getStatusListFromItems(ArrayList<NewsListItem> items)
   {
      // Rebuilds readList from items flagged read, using each item's date as the read time. Any
      // exception is logged and the method returns quietly.
      try
      {      
         // Only readList is cleared here, not hdlReadHt. Sids already in hdlReadHt fail the check
         // below and so are not put back into readList.
         if(readList != null) 
         {
            if(readList.size() != 0)
               readList.clear();
         }
      
         if(items.size() == 0)
            return;
       
         for(NewsListItem item : items)
         {
            NewsStatus status;
            if(item.sid == null || item.sid.length() == 0)
               item.sid = getSidFromGuid(item.guid);
            if(item.read == true && hdlReadHt.containsKey(item.sid) == false)
            {
               status = new NewsStatus(item.sid, 1, item.date);
               readList.add(status); 
               hdlReadHt.put(item.sid, item.date + "");
            }
         }
      
         // Nothing is persisted when no item qualified, so an empty history never overwrites the
         // stored record.
         if(readList.size() != 0)
         {
            // Sort the readList.
            NewsStatus.sort(readList);	
         
            DatabaseManager.getInstance().updateNewsStatus(generateReadRecordStringInOrder());	    
         }
      }
      catch(Exception e)
      {
          Log.e("NewsCategoryView:getStatusListFromItems:", "Caught exception.");
      }
   }
 
   // Generates a string which lists the story ids followed by its last read times.
   public String generateReadRecordStringNoOrder()
   {
      // Produces the same "sid time" format joined by '|', but in Hashtable enumeration order,
      // which has no defined sequence. An empty or null cache gives "".
      String recordString = "";
      String totRec = "";
      String key = "";
      String val = "";

      if(hdlReadHt == null)
         return recordString;

      if(hdlReadHt.size() == 0)
         return recordString;
     
      Enumeration<String> emt = hdlReadHt.keys();     
         
      int idx = 0;
      while(emt.hasMoreElements())
      {
         // The separator goes before every entry except the first, so there is no leading or
         // trailing '|'.
         if(idx != 0)
            recordString += "|";
     
         totRec = emt.nextElement().toString();
         key = totRec;
         val = hdlReadHt.get(key);
         recordString += key;
         recordString += " ";
         recordString += val;

         idx++;
      }
      return recordString;
   }
   
   // Generates a string which lists the story ids followed by its last read time in the order of the read list.
   public String generateReadRecordStringInOrder()
   {
      // Serialises readList in its current order. For example, records A at 1000 and B at 2000
      // give "A 1000|B 2000", and an empty list gives "".
      String recordString = "";
      int idx = 0;
      
      try
      {     
         boolean firstTimeFlag = true;
         for(NewsStatus item : readList)
         {
    	    if(firstTimeFlag == false)
    	       recordString += "|";
      	
    	    recordString += item.sid; 
    	 
    	    recordString += " ";
    	 
    	    recordString += item.time;
    	 
            idx++;
         
            firstTimeFlag = false;
         }
      }
      catch(Exception e)
      {
         Log.e("NewsCategoryView:generateReadRecordStringInOrder:", "Caught exception.");
      }
      return recordString; 
   }
   
   /*
      Parses the stored string from local database to determine whether the specified story id was read and the time it was last read.
   */
   public void parseNewsStatusRecord(String recordString) 
   {      
      // Reverses generateReadRecordStringInOrder by adding each "sid time" pair to both caches. It
      // does not clear them first, so callers that want a fresh load must clear them.
      String[] statusTokens = null;
      String items = "";
      String sid = "";
      String sdt = "";
      int idx = 0;

      try
      {   
         if (recordString == null || recordString.length() == 0)
            return;
            
         int numItems;
         statusTokens = recordString.split("\\|");
         numItems = statusTokens.length;   

         for (idx=0; idx < numItems; idx++) 
         { 						
           items = statusTokens[idx];
           int startIdx = items.indexOf(" ");
           // Tokens with no space, or starting with a space, are skipped. For "A 1000", startIdx
           // is 1, giving sid "A" and time "1000".
           if(startIdx > 0)
           {
              sid = items.substring(0, startIdx);
              sdt = items.substring(startIdx + 1);

              if(sid != null && sid.length() != 0)
              {  
                 // Add to cache list for read headlines.
                 NewsStatus status = new NewsStatus(sid, 1, Long.parseLong(sdt));	    
                 // Duplicate sids keep their first time. hdlReadHt stores the time text exactly as
                 // parsed.
                 if(hdlReadHt.containsKey(sid) == false)
                 {
                    readList.add(status);
                    hdlReadHt.put(sid, sdt);
                 } 
              }   
           }
         }   

         // Sort the status list.
         NewsStatus.sort(readList);       
      }
      catch(Exception e)
      {
    	 Log.e("NewsCategoryView:parseNewsStatusRecord:", "Caught exception.");
      }
   }
   
   // Adds all visible headlines to the panel.  
   public synchronized void updateItems(ArrayList<NewsListItem> items, String readStatusList, boolean isExpanded, boolean waitingMsgFlag) 
   {
      // Synchronized so that two refreshes cannot interleave while they clear and rebuild the
      // panel and the shared caches.
      this.panel.removeAllViews();

      listItems.clear();
               
      if(hdlHt == null)
         hdlHt = new Hashtable<String, String>();
   
      if(hdlHt.isEmpty() == false)
         hdlHt.clear();

      // Add to readList and hdlReadHt. This is to check for read news in panel.
      if(readStatusList == null || readStatusList.length() == 0)
      {
         if(readList.size() == 0 && items.size() != 0)
            getStatusListFromItems(items);
      }
      else
      {
         if(readList != null)
         {
            if(readList.size() != 0)
            {
               readList.clear();
               hdlReadHt.clear();
            }
         }
   	    
         // Add to cache list for read headlines.
         parseNewsStatusRecord(readStatusList);
      }

   	  if(newsListItems != null)
      {
         if(newsListItems.size() != 0)
            newsListItems.clear();
      } 

      // newsListItems is refilled before any rows are made, so the click handlers created below
      // look items up in this list.
      newsListItems.addAll(items);

      // Add the display headline to panel.   
      this.panel.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
      TextView tV = new TextView(this.context);
     
      tV.setIncludeFontPadding(true);
     
      tV.setTextSize(17);
      tV.setTextColor(context.getResources().getColor(R.color.solid_gray));
      tV.setGravity(Gravity.LEFT);

       // The loading message takes precedence over both the empty message and the headlines.
       if(waitingMsgFlag == true) // show the loading text while initializing.
       {
    	  tV.setText(context.getResources().getString(R.string.loadingDots));
          this.panel.addView(tV);
       }
       else if(items == null || items.size() == 0)
       {
    	  tV.setText(context.getResources().getString(R.string.unableToLoadHeadlines));
          this.panel.addView(tV);
       }
       else
       {
      // Adds each headline to panel once.
      for(NewsListItem item : items)
      { 
         boolean displayFlag = false;    
          
       	if(item.sid == null || item.sid.length() == 0)
           item.sid = getSidFromGuid(item.guid); 
            
         // The first item with a given sid gets a row and later ones are skipped, though they stay
         // in newsListItems.
         if(hdlHt.containsKey(item.sid))
         {		           
            displayFlag = false;  // if already present don't display it again.
         }
         else
         {
            hdlHt.put(item.sid, item.date + ""); 
            displayFlag = true; 
         }
         
         if(displayFlag == true)
         {
            View rowHdl = this.context.getLayoutInflater().inflate(R.layout.news_row, null);
            TextView subject = (TextView)rowHdl.findViewById(R.id.news_subject);
            TextView news_date = (TextView)rowHdl.findViewById(R.id.news_date);
            TextView news_ago = (TextView)rowHdl.findViewById(R.id.news_ago);

            subject.setText(item.title); 
            news_date.setText(BloombergHelper.getInstance().newsDateString(item.pubDate));
            news_ago.setText(BloombergHelper.getInstance().newsAgoString(item.pubDate));
           
             // Read headlines start gray. changeColorOfReadHdl applies the same gray when a row is
             // opened later.
             if(isRead(item))
             {
                subject.setTextColor(Color.GRAY);
  
             } 

            Drawable drbl = context.getResources().getDrawable(android.R.drawable.list_selector_background);  
            rowHdl.setBackgroundDrawable(drbl);

            rowHdl.setOnClickListener(
	        new View.OnClickListener() 
                {
                   public void onClick(View v) 
                   {
                      // The click is ignored when the details view lock cannot be taken. This path
                      // releases the lock itself only when the item cannot be found.
                      if(newsDetailsView != null && newsDetailsView.acquireUpdtLock("catVw clicked") == true)
                      {
                         // The tag is the guid set below. getIdx returns the first newsListItems
                         // entry with that guid.
                         int idx = getIdx(v.getTag().toString());
                         if(idx < 0)
                         {
                            newsDetailsView.releaseUpdtLock("catVw clicked");
                            return;
                         }
                      
                         NewsListItem nit = (NewsListItem)newsListItems.get(idx);

                         // Marks the story read and persists it before the details view is given
                         // the list, so getNewsReadStatus can see the new state.
                         updateReadStatus(nit);
                         BloombergHelper.getInstance().saveSettings(NEWS_HDL_DIRTY, "yes" + "|" + category);

                         changeColorOfReadHdl(v);

			             newsDetailsView.getNewsReadStatus();

                         newsDetailsView.setNewsList(uri, category, newsListItems, idx);

                         // Bring the detail view to foreground.
                         NewsCategoryView.this.show(newsDetailsView.getView());
                      }
                   }
                });

            // The guid tag lets getIdx and showStoryView's findViewWithTag map a row back to its
            // item.
            rowHdl.setTag(item.guid);
            listItems.add(item.guid);
            this.panel.addView(rowHdl);
        }
      }
       }

      // Default animation state
      expandORcollapse(false);      
   }

   /*
     Changes the text color of a read headline by achieving a graying effect.
   */
   public void changeColorOfReadHdl(final View v)
   {
      // Posted to the UI thread so callers on other threads, such as showStoryView, can use it. v
      // must contain a news_subject view.
      context.runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Changing the color of the read headline achieves a graying effect.
            TextView subject = (TextView)v.findViewById(R.id.news_subject); 
            subject.setTextColor(Color.GRAY);     
            v.invalidate();   
         }
      });            
   }

   /*
     Returns the index of the headline with the given guid, or -1 if none matches.
   */
   public int getIdx(String guidStr)
   {
      // Linear search by exact guid match, returning the first hit. A null or empty list gives -1,
      // and any exception, such as a null argument, is logged and gives -1.
      String guid = "";
      String sid = "";

      int storyIdx = -1;
        
      try
      {
         if(newsListItems == null)
            return storyIdx;

         if(newsListItems.size() == 0)
     	    return storyIdx;	    
       
         int itemCt = newsListItems.size();
         for(int i=0; i < itemCt; i++)
	     {	    
            NewsListItem item = newsListItems.get(i);
            guid = item.guid;

            if(guidStr.compareTo(guid) == 0)
            {
               storyIdx = i;
               break;
            }
         }     
      }
      catch(Exception e)
      {
          Log.e("NewsCategoryView:getIdx:", "Caught exception.");
      }
      return storyIdx;
   }

   /*
	Updates state of category in cache. 
   */
   private void updateCategoryState(String uri, boolean isExpanded)
   {
     // Reloads listCategories from the manager, then sets expanded on the matching Category. If no
     // category matches, get(-1) throws and the error is only logged.
     try
     {
        if(listCategories == null)
           listCategories = new ArrayList<Category>();

        listCategories = BloombergManager.getInstance().getCategories();

        if(listCategories.size() == 0)
           return;
        
        int idx = getIdxOfCat(uri);

        Category cat = listCategories.get(idx);
    	cat.expanded = isExpanded;
     }
     catch(Exception e)
     {
         Log.e("NewsCategoryView:updatedCatetoryState:", "Caught exception.");
     }
   }

   /*
   	  Returns index in array of the category with the given uri
   */
   private int getIdxOfCat(String uri)
   {
      // Searches the current listCategories, so its result depends on the last updateCategoryState
      // call. An exception leaves the result at -1.
      int catIdx = -1;
      try
      {
         int catSize = listCategories.size();        

         for(int index=0; index < catSize; index++)
	     {   
           Category cat = listCategories.get(index);

           // The category uri must equal uri exactly.
           if(cat.uri.equals(uri))
	       {    
    	    	catIdx = index;
	       	    break;
	       }
	     }
       }
       catch(Exception e)
       {
           Log.e("NewsCategoryView:getIdxOfCat:", "Caught exception.");
       }
     
       return catIdx;
   }

   /*
     Determines if the category with specified uri is expanded or collapsed.
   */
   public boolean isCatExpanded(String uri)
   {
      // Only a checked category reports its expanded flag. An unchecked category, a missing uri or
      // an empty list all give false.
      boolean catExpandedFlag = false; // result will be false for non-checked, and an expanded flag of false

     try
     {
        if(listCategories == null)
	       return catExpandedFlag;

        if(listCategories.size() == 0)
  	       return catExpandedFlag;
 	    
        for(Category cat : listCategories)
    	{
           if(cat.uri.equals(uri) == true) 
           {
               if(cat.checked == true)
                  catExpandedFlag = cat.expanded;
	    	   break;
           }
    	}
     }
     catch(Exception e)
     {
         Log.e("NewsCategoryView:isCatExpanded:", "Caught exception.");
     }

	 return catExpandedFlag;
	 
   }
   
   /*
      Expands and collapse the category headline list.
   */
   private void expandORcollapse(boolean imgClickAnim)
   {
      try
	    {
           // Animations are loaded fresh each call. setFillAfter keeps the arrow in its end
           // position after the animation finishes.
           Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.extend);
           Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.collapse);
           slideDown.setFillAfter(true);
           slideUp.setFillAfter(true);

           // On the first call listCategories is still empty, so this reads false before
           // updateCategoryState has loaded the list.
           boolean newState = isCatExpanded(uri);

           if (isCompanyNews) 
             newState = true;   // company news category always expanded.
        
           // A refresh (false) applies the stored state and animates the arrow only when it
           // differs from expandTag. A click (true) toggles relative to the stored state.
           if(imgClickAnim == false) 
       	   {
       	      if(isCompanyNews == true)
       	      { 
                  img.startAnimation(slideDown);
                  expandTag = true;
                  //newState is ignored in this case.
                  panel.setVisibility(View.VISIBLE);
        	   }
       	       else if(newState != this.expandTag) {
                   img.startAnimation(newState ? slideDown : slideUp);
                   updateCategoryState(uri, newState);
       	 	       this.expandTag = newState;
       	 	       this.panel.setVisibility(newState ? View.VISIBLE : View.GONE);
        	    } 
       	        else
       	        {
                   // The state already matches, so there is no animation. The state is still
                   // written back, which also loads listCategories.
                   updateCategoryState(uri, newState);

       	 	       this.panel.setVisibility(newState ? View.VISIBLE : View.GONE);
       	        }
        	}
       	    else 
       	    {
               // Example: stored expanded is true, so a header click plays slideUp, hides the
               // panel and stores false.
               if(newState) 
               {
                   img.startAnimation(slideUp);
                   this.expandTag = false;
                   updateCategoryState(uri, false);        
                   this.panel.setVisibility(View.GONE);
               } 
               else 
               {
                   img.startAnimation(slideDown);
                   this.expandTag = true;
                   updateCategoryState(uri, true);        
                   this.panel.setVisibility(View.VISIBLE);
               }
       	    }
       	       
            // Only clicks push the changed Category to the manager. If the uri is not found,
            // get(-1) throws into the catch below.
            if(imgClickAnim == true)
	        {   
	           int catIdx = getIdxOfCat(uri);
	           Category item = listCategories.get(catIdx);
          	
               BloombergManager.getInstance().updateCategory(item);
	        }   
	    }
        catch(Exception e)
        {
           Log.e("NewsCategoryView:expandORcollapse:", "Caught exception.");
        }
    }

    @Override
    public ViewGroup getView() {
        // The inflated category layout, header and panel together.
        return container;
    }
    
    // Shows the story with the given guid in the details view.
    public void showStoryView(final String linkGuid) {
        
    	// Same flow as a row click, but the story is found by guid. Both the recolour and the view
    	// switch are posted to the UI thread.
    	if(newsDetailsView != null && newsDetailsView.acquireUpdtLock("catVw.showStoryVw") == true) {
           final int idx = getIdx(linkGuid);
           // On a miss, every guid currently held is logged and the lock is released, because the
           // details view will not take over.
           if(idx < 0 || idx >= newsListItems.size()) {
              try {
                 Log.i("catVw", "showStoryView() getIdx() failed: " + idx);
           
                 for(int nIdx=0; nIdx < newsListItems.size(); ++nIdx) {
                    Log.i("catVw", "newsListItem[" + nIdx + "]=" + newsListItems.get(nIdx).guid);
                 }
              } catch(Exception e) {
                 Log.i("catVw", "dump newsListItems excp: " + e.toString());
              }

              newsDetailsView.releaseUpdtLock("catVw.showStoryVw");

              return;
           }
      
         NewsListItem nit = newsListItems.get(idx);
      
         updateReadStatus(nit);

		 BloombergHelper.getInstance().saveSettings(NEWS_HDL_DIRTY, "yes" + "|" + category);

         // The row may be missing, for example when a duplicate sid was not rendered. In that case
         // only the colour change is skipped.
         View row = panel.findViewWithTag(linkGuid);
      
         if(row != null)
         {
            changeColorOfReadHdl(row);
         }    

         // These details-view calls run on the caller's thread. Only the view switch below is
         // posted to the UI thread.
         newsDetailsView.getNewsReadStatus();

         newsDetailsView.setNewsList(uri, category, newsListItems, idx);

           // Bring the detail view to foreground.
         context.runOnUiThread(new Runnable() {

             @Override

             public void run() {
                 NewsCategoryView.this.show(newsDetailsView.getView());

             }

         });
      }
   }    
 }
