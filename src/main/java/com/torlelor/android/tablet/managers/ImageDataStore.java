/*
 * Hands out shared, reference-counted bitmaps by URL through a three-step lookup: an in-memory map
 * of ManagedBitmap entries, then the DatabaseManager image cache, then a background download
 * through a DownloadDataManager. A second structure tracks database-cached images: a list of
 * pixel-less records ordered oldest-first by lastAccessTM, plus a URL index into it. When that
 * list grows past maxImgCached, the oldest records are deleted from the database, and their
 * bitmaps are dropped from memory when no caller holds them. getImage returns real results only
 * after the background initialization has finished, which listeners learn through
 * onInitializationDone. Each getImage that returns a cached bitmap, and each addRef that returns
 * true, must be paired with one returnImg, since the last returnImg recycles the pixels. Cache
 * state is touched only while holding lock; listeners are guarded separately by lsnrLock.
 */
package com.torlelor.android.tablet.managers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.torlelor.android.tablet.Main;
import com.torlelor.android.tablet.entities.ReusableBitmap;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class ImageDataStore {
	private static final String me = "imgStore";
	
	/**
	 * Passing this as the download size skips shrinking entirely.
	 */
	public final static int IMG_SIZE_ORIGINAL = 0x7fffffff;
	
	/**
	 * Default cap on records in the database LRU list, not on bitmaps held in memory.
	 */
	private static final int defMaxImgCached = 100;
    private static final int defMaxConcurrency = 2;

    private DownloadDataManager imgDnldMgr = null;
    /**
     * Guards cachedBmps, dbCachedImgs, url2DbCachedItems and bmpPending; every NoLock helper
     * expects the caller to already hold it.
     */
    private Object lock = new Object();
    /**
     * URL to in-memory bitmap with its reference count; an entry with refCnt 0 is a downloaded
     * bitmap that no caller has taken yet.
     */
    private HashMap<String, ManagedBitmap> cachedBmps = null;
    /**
     * Pixel-less records of database-cached images, kept ascending by lastAccessTM so index 0 is
     * the oldest and is evicted first.
     */
    private ArrayList<ReusableBitmap> dbCachedImgs = null;
    /**
     * URL index into dbCachedImgs holding the same record objects, so the timestamp found here
     * matches the list entry it points to.
     */
    private HashMap<String, ReusableBitmap> url2DbCachedItems;
    /**
     * Only key presence matters; it marks URLs with a queued download so repeated getImage calls
     * do not queue them twice.
     */
    private HashMap<String, String> bmpPending = null;
    
    private int maxImgSize;
    private int maxImgCached; 
    
    private boolean initialized = false;
    /**
     * Read and set under initLock so two threads cannot run initialize at the same time.
     */
    private boolean initBusy = false;
    private Object initLock = new Object();
    
	private Object lsnrLock = new Object();
    private ArrayList<ImageStoreListener> listeners = null;
    
    public ImageDataStore(int maxImgSize) {
    	this(maxImgSize, defMaxImgCached, defMaxConcurrency);
    }
    
    public ImageDataStore(int maxImgSize, int maxImg) {
    	this(maxImgSize, maxImg, defMaxConcurrency);
    }
    
	public ImageDataStore(int maxImgSize, int maxImg, int maxConc) {
		this.maxImgSize = maxImgSize;
		maxImgCached = maxImg;
		imgDnldMgr = new DownloadDataManager(maxConc) {
			@Override
			public String getName() {
				return "[imgDnld] ";
			}
		};
		
		cachedBmps = new HashMap<String, ManagedBitmap>();
		
		dbCachedImgs = new ArrayList<ReusableBitmap>();
        url2DbCachedItems = new HashMap<String, ReusableBitmap>();
        
		bmpPending = new HashMap<String, String>();
		listeners = new ArrayList<ImageStoreListener>();
		
		initialized = false;
		// Initialization runs on a new thread, so getImage and addRef report the store as
		// uninitialized until it finishes.
		initializeAsync();
		Log.i(me, "Created");
	}
    
    public void initializeAsync() {
    	Log.i(me, "Init img store in another thread...");
    	(new Thread(new Runnable(){
    		public void run(){
    			initialize();
    		}
    	})).start();    	
    }
    
    private void initialize() {
    	final String prefix = "init() ";
    	
    	if(initialized) {
    		Log.w(me, prefix + "ignored. Already init'd");
    		return;
    	}
    	
    	if(imgDnldMgr == null) {
    		return;
    	}
    	
    	// Claim the init under initLock; a second concurrent caller returns at once instead of
    	// loading the database list twice.
    	synchronized(initLock) {
    		if(initBusy) {
    			Log.w(me, me+"ignored. Other thread is init it now");
    			return;
    		} else {
    			initBusy = true;
    		}
    	}
    	
		// The list is used in the order the database returns it; the LRU insertion and search code
		// assume it is ascending by lastAccessTM. A null result leaves an empty list.
		dbCachedImgs = DatabaseManager.getInstance().getCachedImageList();
		if(dbCachedImgs != null) {
			for(ReusableBitmap rbmp : dbCachedImgs) {
				url2DbCachedItems.put(rbmp.url, rbmp);
			}
		} else {
			dbCachedImgs = new ArrayList<ReusableBitmap>();
		}
    	
    	imgDnldMgr.start();
		
		Log.i(me, prefix + "is done! sz=" + maxImgSize + ", max#=" + maxImgCached + ", dbBmp=" + dbCachedImgs.size());
    	
		// Set before listeners are told, so a listener can call getImage from
		// onInitializationDone.
		initialized = true;
		synchronized(initLock) { initBusy = false; }
		
    	// Listeners are called on the thread started by initializeAsync.
    	notifyStoreInitDone();
    	Log.i(me, prefix + "done!");
    }
    
    /**
     * Stops the download manager and cancels its queued tasks; the caches are left as they are.
     */
    public void shutdown() {
    	if(imgDnldMgr != null) {
    		imgDnldMgr.shutdown();
    		imgDnldMgr.cancelAllTasks();
    	}   	
    	Log.i(me, "shutted down");
    }
    
    /**
     * Recycles every in-memory bitmap regardless of refCnt, so bitmaps still held by callers
     * become unusable. It empties all maps and lists and marks the store uninitialized, but
     * database images stay. initializeAsync must run again before getImage returns cached bitmaps.
     */
    public void clear() {
    	synchronized(lock) {
    		if(cachedBmps != null) {
    			// reclaim bitmaps' for better garbage collection
        		Set<String> urls =  cachedBmps.keySet();
        		for(String url : urls) {
        			ManagedBitmap mbmp = cachedBmps.get(url);
        			if(mbmp != null && mbmp.bmp != null) {
        				if(mbmp.bmp.bmp != null && !mbmp.bmp.bmp.isRecycled()) {
        					mbmp.bmp.bmp.recycle();
        				}
        			}
        		}
        		Log.i(me, "clr recycled " + urls.size() + " in-memory bmps");
        		
        		urls.clear();
        		cachedBmps.clear();
    		}
    		
    		if(dbCachedImgs != null) {
    			dbCachedImgs.clear();
    		}
    		
    		if(url2DbCachedItems != null) {
    			url2DbCachedItems.clear();
    		}
    		
    		if(bmpPending != null) {
    			bmpPending.clear();
    		}
    	}
    	initialized = false;
    	
    	Log.i(me, "Clear()'d");
    }
    
    /**
     * -1 makes any download use the store's maxImgSize.
     */
    public ReusableBitmap getImage(String url){
    	return getImage(url, -1);
    }
    
	/**
	 * When the URL is found in memory or in the database, returns the cached object with one more
	 * reference. Otherwise returns a fresh object without pixels, with status UNINITIALIZED,
	 * REQUESTED or NOT_AVAILABLE. A successful download leaves the bitmap in memory with refCnt 0,
	 * so the next call for that URL takes the memory path and raises the count to 1.
	 */
	public ReusableBitmap getImage(String url, int imageSize) {
		String iid = BloombergHelper.getIidFromUrl(url);
		final String prefix = "getImg(" + iid + ") ";
		ReusableBitmap rbmp = null;
		
		if(!initialized) {
			return new ReusableBitmap(url, ReusableBitmap.STATUS_UNINITIALIZED);
		}
		
		synchronized(lock) {
			ManagedBitmap mbmp = _getCachedBmpInMemoryNoLock(url);
			if(mbmp != null) { // still in memory. Reuse it!
				mbmp.refCnt ++;
                // Moves the URL to the newest end of the LRU list and stamps both this object and
                // the database record with the current time.
                _adjustBmpInLRUListNoLock(mbmp.bmp, _getCurrentTS());
                // The adjust step may have added a new record, so trim the list back to
                // maxImgCached.
                _rmvOldBmpsFromLRUListNoLock();
                rbmp = mbmp.bmp;
                Log.i(me, prefix + "Reuse shared img. refCnt=" + mbmp.refCnt);
			} else {
				// Get bitmap from DB cache?
				rbmp = DatabaseManager.getInstance().getImage(url);
				if(rbmp != null) {
					// Starts at refCnt 1 for this caller; the object returned is the very one held
					// in the memory cache.
					mbmp = _cacheBmpInMemoryNoLock(rbmp, 1); // 1 initial ref
                    _adjustBmpInLRUListNoLock(rbmp, _getCurrentTS());
                    _rmvOldBmpsFromLRUListNoLock();
                    
                    Log.i(me, prefix + "Reuse DB cached img");
				} else { // Still not in memory cache or DB cache. Start dnld from network
					rbmp = new ReusableBitmap(url);
					// Already queued: report REQUESTED without queueing a second download.
					if(_isPendingDownloadNoLock(url)) {
						rbmp.status = ReusableBitmap.STATUS_REQUESTED;
					} else {
						// check if we can submit network request
						boolean bNetworkOK = false;
						// Downloads are queued only when the current activity is a Main that
						// allows requests; any other activity, or none, yields NOT_AVAILABLE.
						Activity act = ContextManager.getInstance().getActivity();
						if(act instanceof Main) {
							bNetworkOK = ((Main)act).canSubmitRequests();
						}
						
						if(bNetworkOK) {
							_requestDownloadImgNoLock(url, imageSize);
							rbmp.status = ReusableBitmap.STATUS_REQUESTED;
						} else {
							rbmp.status = ReusableBitmap.STATUS_NOT_AVAILABLE;
						}
					}
				}
			}
		}// synch region
		
		return rbmp;
	}
	
	// Add reference count. Used when reference additional ReusableBitmap object
	public boolean addRef(ReusableBitmap rbmp) {
		// Works only on a bitmap still in the memory cache, matched by URL; each true result needs
		// its own returnImg.
		final String prefix = "addRef(" + ((rbmp==null)? "null" : BloombergHelper.getIidFromUrl(rbmp.url)) + ") ";
		
		if(!initialized) {
			Log.e(me, prefix + "ignored. Img Store not initialize!");
			return false;
		}
		
		boolean result = false;
		if(rbmp == null) {
			Log.w(me, prefix + "ignored. Param is null");
			return false;
		}
		
		synchronized(lock) {
			ManagedBitmap mbmp = _getCachedBmpInMemoryNoLock(rbmp.url);
			if(mbmp != null) {
				mbmp.refCnt++;
				Log.i(me, prefix + "RefCnt++. refCnt=" + mbmp.refCnt);
                _DumpBmpInMemoryNoLock();
                result = true;
			} else {
				Log.e(me, prefix + "ignored. Img not found in memory cache!");
                result = false;
			}
		}
		return result;
	}
	
	// Handle Reference count here.
	public boolean returnImg(ReusableBitmap rbmp) {
		boolean result = true;
		String iid = (rbmp==null) ? "null" : BloombergHelper.getIidFromUrl(rbmp.url);
		final String prefix = "rtnImg(" + iid +") ";
		if(rbmp == null) {
			Log.e(me, prefix + "Ignored. Null param");
			return false;
		}
		
		if(rbmp.status == ReusableBitmap.STATUS_NOT_MANAGED) {
			Log.e(me, prefix + "Ignored. Not managed bitmap");
			return false;
		}
		
		synchronized(lock) {
			ManagedBitmap mbmp = _getCachedBmpInMemoryNoLock(rbmp.url);
			if(mbmp == null) {
				Log.e(me, prefix + "Failed. Not in memory!");
                result = false;
			} else {
				mbmp.refCnt --;

                if(mbmp.refCnt <= 0) {
                    if(mbmp.bmp != null && mbmp.bmp.bmp != null) {
                    	if(!mbmp.bmp.bmp.isRecycled()) {
                        	Log.w(me, prefix + "img recycled as this is the only user");
                    		mbmp.bmp.bmp.recycle();
                    	} else {
                        	Log.e(me, prefix + "img already recycled by others!");
                    	}
                    	// Nulled here so the removal below finds no pixels to recycle again.
                    	mbmp.bmp.bmp = null;
                    } else {
                    	Log.e(me, prefix + ".bmp or .bmp.bmp is null!");
                    }
                    _rmvBmpFromInMemoryCacheNoLock(rbmp.url);
                } else {
	                Log.i(me, prefix + "RefCnt=" + mbmp.refCnt + ". Still used by others");
                }
				result = true;
			}
		}
		return result;
	}
	
//========================================
//========================================
	
	private long _getCurrentTS() {
		return Calendar.getInstance().getTimeInMillis();
	}
	
	// Will not change bitmap LRU info. Just search by url in the hashtable.
	private ManagedBitmap _getCachedBmpInMemoryNoLock(String url) {
		return cachedBmps.get(url);
	}
	
	/**
	 * Replaces any existing entry for the same URL, and its refCnt along with it.
	 */
	private ManagedBitmap _cacheBmpInMemoryNoLock(ReusableBitmap rbmp, int initRefCnt) {
		ManagedBitmap mbmp = new ManagedBitmap();
		mbmp.bmp = rbmp;
		mbmp.refCnt = initRefCnt;
		
		cachedBmps.put(rbmp.url, mbmp);
		
		Log.i(me, "cache BMP iid="  + BloombergHelper.getIidFromUrl(rbmp.url) + " into in-memory cache");
        _DumpBmpInMemoryNoLock();
		return mbmp;
	}
	
	/**
	 * Removes the entry and recycles its pixels; returns false when the URL was not cached.
	 */
	private boolean _rmvBmpFromInMemoryCacheNoLock(String url) {
		ManagedBitmap mbmp = cachedBmps.remove(url);
		if(mbmp == null) {
			return false;
		}
		
		Log.i(me, "rm iid=" + BloombergHelper.getIidFromUrl(url) + " from in-memopry cache.");
		
		// reclaim the bitmap by recycling
		if(mbmp.bmp.bmp != null) {
            if(!mbmp.bmp.bmp.isRecycled()) {
                mbmp.bmp.bmp.recycle();
                Log.i(me, "Bmp url=" + BloombergHelper.getIidFromUrl(url) + " also is recycled");
            }
			mbmp.bmp.bmp = null;
		}
		
		_DumpBmpInMemoryNoLock();
		
		return true;
	}
	
    // Add into LRU internal data structure
	private void _addIntoLRUListNoLock(final ReusableBitmap rbmp, boolean newItem) {
        final String prefix = "add2LRU(" + ((rbmp==null)? "null" : BloombergHelper.getIidFromUrl(rbmp.url)) + ") ";
        //
        if(rbmp == null) {
            Log.e(me, prefix + "null param");
            return;
        }

        if(rbmp.status != ReusableBitmap.STATUS_NO_PIXELS) {
            Log.e(me, prefix + "Status can only be NO_PIXELS. But it is " + rbmp.status);
            return;
        }

        if(dbCachedImgs.size() == 0) {
            dbCachedImgs.add(rbmp);
        } else {
            int cnt = dbCachedImgs.size();
            if(rbmp.lastAccessTM >= dbCachedImgs.get(cnt-1).lastAccessTM) {
                dbCachedImgs.add(rbmp);
            } else if(rbmp.lastAccessTM > dbCachedImgs.get(0).lastAccessTM) {
                for(int i=cnt-1; i>=0; i--) {
                    if(rbmp.lastAccessTM >= dbCachedImgs.get(i).lastAccessTM) {
                        dbCachedImgs.add(i+1, rbmp);
                        break;
                    }
                }
            } else {
                dbCachedImgs.add(0, rbmp);
            }
        }

        // Pass false when re-inserting a record the URL index already holds.
        if(newItem) {
            url2DbCachedItems.put(rbmp.url, rbmp);
        }
    }
	
	// Remove LRU internal data structure
	private long _rmvOldBmpsFromLRUListNoLock() {
		int numBmps2Del = 0;
		
        if(dbCachedImgs.size() > maxImgCached) {
        	numBmps2Del = dbCachedImgs.size() - maxImgCached;
        }
        
        Log.i(me, "rmvOldBmpFrmLRULst: " + numBmps2Del +" need del. dbCache=" + dbCachedImgs.size() + ", cachedBmp=" + cachedBmps.size());
        
        if(numBmps2Del > 0) {
            // Read before the removals below shift the indexes.
            long lastAccessTM = dbCachedImgs.get(numBmps2Del-1).lastAccessTM;
            for(int i=0; i<numBmps2Del; i++) {
                ReusableBitmap rbmp = dbCachedImgs.remove(0);
                url2DbCachedItems.remove(rbmp.url);
                DatabaseManager.getInstance().deleteOldImage(rbmp.url);
                // A downloaded bitmap that nobody took stays in memory with refCnt 0 until here.
                ManagedBitmap mbmp = _getCachedBmpInMemoryNoLock(rbmp.url);
                if(mbmp != null && mbmp.refCnt <= 0) {
                    _rmvBmpFromInMemoryCacheNoLock(rbmp.url);
                }
            }
            return lastAccessTM;
        }
        
        return 0;
    }
	
	// Call this function when a cached bitmap is used. Change its position in the LRU list
	private boolean _adjustBmpInLRUListNoLock(ReusableBitmap rbmp, long ts) {
        int s=0, e=dbCachedImgs.size()-1;
        int idxExact = -1, idxRough = -1;

        ReusableBitmap rbmp2 = url2DbCachedItems.get(rbmp.url);
        long orgTs = (rbmp2 == null) ? 0 : rbmp2.lastAccessTM;
        int cnt = dbCachedImgs.size();

        if(orgTs != 0) {
            // Binary search on timestamp until an exact hit or until the midpoint reaches an end.
            // For [10,20,30,40,50] and orgTs 40, m=2 (30) sets s=2, then m=3 matches, so
            // idxRough=3. Lists of one or two entries break at once.
            while(true) {
                int m = (s+e)/2;
                if(m == s || m == e) {
                    break;
                }

                ReusableBitmap item = dbCachedImgs.get(m);
                if(orgTs == item.lastAccessTM) {
                    idxRough = m;
                    break;
                }

                if(orgTs < item.lastAccessTM) {
                    e = m;
                } else {
                    s = m;
                }
            }

            // No timestamp hit: check the two remaining endpoints by URL.
            if(idxRough == -1) {
                if(dbCachedImgs.get(s).url.equals(rbmp.url)) {
                    idxRough = s;
                }  else if(dbCachedImgs.get(e).url.equals(rbmp.url)) {
                    idxRough = e;
                }
            }

            // Several records can share one timestamp, so scan the run of equal timestamps
            // backward from the hit, then forward, for this URL.
            if(idxRough != -1) {
                for(int i=idxRough; i>=0; i--) {
                    ReusableBitmap item = dbCachedImgs.get(i);
                    if(item.lastAccessTM != orgTs) {
                        break;
                    } else if(item.url.equals(rbmp.url)) {
                        idxExact = i;
                        break;
                    }
                }

                // If cannot find nearby. Search forward
                if(idxExact == -1) {
                    for(int i=idxRough+1; i<cnt; i++) {
                        ReusableBitmap item = dbCachedImgs.get(i);
                        if(item.lastAccessTM != orgTs) {
                            break;
                        } else if(item.url.equals(rbmp.url)) {
                            idxExact = i;
                            break;
                        }
                    }
                }
            }
        }

        rbmp2 = null;
        if(idxExact != -1) {
            rbmp2 = dbCachedImgs.remove(idxExact);
            Log.i(me, "rm old rcd " + BloombergHelper.getIidFromUrl(rbmp2.url) + " @ " +rbmp2.lastAccessTM + " frm idx " + idxExact + " first");
        } else {
        	Log.i(me, "img " + BloombergHelper.getIidFromUrl(rbmp.url) + " @ " + rbmp.lastAccessTM + " not found in LRU list");
        }

        // Also stamps the caller's object, which on a memory hit is the cached bitmap itself.
        rbmp.lastAccessTM = ts;

        // Not found: build a fresh pixel-less record; it gets indexed because newItem is then
        // true.
        if(rbmp2 == null) {
            rbmp2 = new ReusableBitmap(rbmp.url, ReusableBitmap.STATUS_NO_PIXELS);
            rbmp2.bmp = null;
        }

        rbmp2.lastAccessTM = ts;
        _addIntoLRUListNoLock(rbmp2, (idxExact == -1));

        //update db
        DatabaseManager.getInstance().updateCachedImageTimeStamp(rbmp2.url, ts);
        
        return true;
    }
	
//========================================
//========================================
	
	private boolean _isPendingDownloadNoLock(String url) {
		return bmpPending.get(url) != null;
	}
	
	/**
	 * -1 means maxImgSize. Marking pending under the same lock as the check in getImage prevents a
	 * second request for the URL.
	 */
	private void _requestDownloadImgNoLock(final String url, final int imgSize) {
		Log.i(me, "schedule dnld image from network with image size." + " iid=" + BloombergHelper.getIidFromUrl(url));
		if (imgSize == -1){
			imgDnldMgr.addTask(new imageDownloadTask(this, DownloadDataManager.PRIORITY_LOW, url, maxImgSize));
		} else {
			imgDnldMgr.addTask(new imageDownloadTask(this, DownloadDataManager.PRIORITY_LOW, url, imgSize));
		}
		_markImgPendingDownloadNoLock(url);
	}
	
	/**
	 * Download task run by imgDnldMgr. downloadIt fetches, shrinks and stores the bitmap;
	 * afterDownload maps a null result to a failure event and a Bitmap to a success event.
	 */
	private class imageDownloadTask extends DownloadDataManager.DownloadDataTask {
		private int maxSize;
		public imageDownloadTask(Object requester, int priority, String url, int maxSize) {
			super(requester, priority, url);
			this.maxSize = maxSize;
		}

		@Override
		protected void afterDownload(Object result) {
			if(result == null) {
				notifyDownloadFailed(getUrl());
			} else if(result instanceof Bitmap){
				notifyDownloadSuccess(getUrl());
			} else {
				Log.e(me, "aftDnld: unknown result obj type. " + result.getClass().toString());
				notifyDownloadFailed(getUrl());
			}
		}

		@Override
		protected Object downloadIt() {
			String prefix = "dnldIt: " + BloombergHelper.getIidFromUrl(getUrl()) + " ";
			Bitmap bmp = ProxyManager.getInstance().getImage(getUrl());
			long ts = 0;
			
			//store it into DB to avoid another dnld
			if(bmp == null) {
				Log.e(me, prefix + "proxy rtns null");
			} else {
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				// Shrinks so the longer side equals maxSize, keeping the aspect ratio by integer
				// division: 1600x1200 with maxSize 800 gives 800x600, and 900x1800 gives 400x800.
				if(maxSize != IMG_SIZE_ORIGINAL && (w > maxSize || h > maxSize)) {
					int hNew=maxSize, wNew=maxSize;
					if(w >= h) {
						hNew = maxSize*h/w;
					} else {
						wNew = maxSize*w/h;
					}

					Log.i(me, prefix + "shrink img to " + wNew + "X" + hNew);
					Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, wNew, hNew, false);
					// The full-size original is recycled once the scaled copy exists.
					bmp.recycle();
					bmp = bmp2;
				}

				ts = _getCurrentTS();
				// Saved before taking lock, so database writes do not hold up getImage callers.
				DatabaseManager.getInstance().saveImage(bmp, getUrl(), ts);
				Log.i(me, prefix + "save newly dnld'd bmp to DB");
			}
			
			synchronized(lock) {
				// Cleared on failure too, so a later getImage can queue the URL again.
				_removePendingDownloadNoLock(getUrl());

				if(bmp != null) {
					ReusableBitmap rbmp = new ReusableBitmap(getUrl(), ReusableBitmap.STATUS_CACHE_HIT);
	                rbmp.bmp = bmp;
	                rbmp.lastAccessTM = ts;
	                // refCnt 0: no caller holds it yet. The next getImage raises the count, but
	                // LRU eviction may drop the bitmap before that.
	                _cacheBmpInMemoryNoLock(rbmp, 0);
	                
	                // The LRU list gets its own pixel-less record with the same timestamp.
	                rbmp = new ReusableBitmap(getUrl(), ReusableBitmap.STATUS_NO_PIXELS);
	                rbmp.bmp = null;
	                rbmp.lastAccessTM = ts;
	                _addIntoLRUListNoLock(rbmp, true);
	                
	                _rmvOldBmpsFromLRUListNoLock();
				}
			}
			
			return bmp;
		}		
	}	//back ground downloading
	
	private void _markImgPendingDownloadNoLock(String url) {
		bmpPending.put(url, "Y");
	}
	
	private boolean _removePendingDownloadNoLock(String url) {
		return bmpPending.remove(url) != null;
	}
	
//========================================
//========================================
	
	public void registerListener(ImageStoreListener l) {
		// Duplicates, compared with equals, are ignored.
		if(l == null) {
			return;
		}
		
		synchronized(lsnrLock) {
			for(int i=0; i<listeners.size(); i++) {
				if(listeners.get(i).equals(l)) {
					return;
				}
			}
			
			listeners.add(l);
		}
	}
	
	/**
	 * Removes only the first listener equal to the argument.
	 */
	public void unregisterListener(ImageStoreListener l) {
		if(l == null) {
			return;
		}
		
		synchronized(lsnrLock) {
			for(int i=0; i<listeners.size(); i++) {
				if(listeners.get(i).equals(l)) {
					listeners.remove(i);
					return;
				}
			}
			
			Log.w(me, "unregImgStorLsnr() ignored. Not found. " + l.getClass().toString());
		}
	}

	protected void notifyStoreInitDone() {
		Log.i(me, "notify listeners img store init done!");
		synchronized(lsnrLock) {
			for(int i=0; i<listeners.size(); i++) {
				listeners.get(i).onInitializationDone();
			}
		}
	}
	
	/**
	 * Listeners run while lsnrLock is held, on the thread that calls afterDownload.
	 */
	protected void notifyDownloadSuccess(String imgUrl) {
		synchronized(lsnrLock) {
			for(int i=0; i<listeners.size(); i++) {
				listeners.get(i).onImageDownloadSuccess(imgUrl);
			}
		}
	}
	
	protected void notifyDownloadFailed(String imgUrl) {
		synchronized(lsnrLock) {
			for(int i=0; i<listeners.size(); i++) {
				listeners.get(i).onImageDownloadFailed(imgUrl);
			}
		}
	}
	
	protected void notifyDownloadCancelled(String imgUrl) {
		synchronized(lsnrLock) {
			for(int i=0; i<listeners.size(); i++) {
				listeners.get(i).onImageDownloadCancelled(imgUrl);
			}
		}
	}
	
//========================================
//========================================
	
	private class ManagedBitmap {
		public ReusableBitmap bmp = null;
		/**
		 * Callers holding bmp; returnImg removes the entry when this reaches 0.
		 */
		public int refCnt = 0;
	}
	
	private void _DumpBmpInMemoryNoLock() {
    }
}
