/*
 * Binds image URLs to ImageViews: it shows bitmaps from the shared NewsDataStore, and it fills in
 * views later when the store reports that a download finished. Each view's tag records its state.
 * A URL string means the view is waiting, a ReusableBitmap means it is showing that bitmap, and
 * null means it has been released. bindImg tags and maps a view, then asks the store; a REQUESTED
 * answer puts the URL in the pending set, and a later success callback repaints every view mapped
 * to it. The mapping and the pending set are only touched under imgLock.
 */
package com.torlelor.android.tablet.views.news;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import com.torlelor.android.tablet.common.ObjectsCache;
import com.torlelor.android.tablet.entities.ReusableBitmap;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.ImageStoreListener;
import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NewsImageClient  {
	private static final String me = "newsImgClnt";
	
	/**
	 * Guards pendingImgReqs and imgUrl2Vws; every method ending in NoLock expects the caller to
	 * already hold it.
	 */
	private Object imgLock = null;
	private ImageStoreListener imgStoreListener;
	private ObjectsCache<String, ImageView> imgUrl2Vws;
	/**
	 * Used as a set of URLs the store has requested for this client; the value is only the marker
	 * "Y".
	 */
	private HashMap<String, String> pendingImgReqs = null;
	private ImageClientListener listener = null;
	private String name;
	
	/**
	 * Registers a listener with the store at construction, so shutdown must be called to
	 * unregister it. A null or empty name becomes a placeholder log prefix.
	 */
	public NewsImageClient(String name) {
		if (name == null || name.length() == 0) {
			this.name = "[No Name] ";
		} else {
			this.name = name;
		}
		imgLock = new Object();
		pendingImgReqs = new HashMap<String, String>();
		imgUrl2Vws = new ObjectsCache<String, ImageView>(this.name);
		imgStoreListener = new ImageStoreListener() {
			@Override
			public void onInitializationDone() {
				Log.i(me, NewsImageClient.this.name
						+ "Img store init done!");
			}

			@Override
			public void onImageDownloadSuccess(String url) {
				// isThisImg4Me consumes the pending entry, so a repeated callback for the same URL
				// is ignored.
				if (isThisImg4Me(url)) {
					Log.i(me, NewsImageClient.this.name
							+ "Img dnld successed: "
							+ BloombergHelper.getIidFromUrl(url));
					handleImgDnldOK(url);
				}
			}

			@Override
			public void onImageDownloadFailed(String url) {
				if (isThisImg4Me(url)) {
					Log.i(me, NewsImageClient.this.name + "Img dnld failed: "
							+ BloombergHelper.getIidFromUrl(url));
				}
			}

			@Override
			public void onImageDownloadCancelled(String url) {
				if (isThisImg4Me(url)) {
					Log.i(me, NewsImageClient.this.name
							+ "Img dnld cancelled: "
							+ BloombergHelper.getIidFromUrl(url));
				}
			}
		};
		
		NewsDataStore.getInstance().registerImageStoreListener(imgStoreListener);
	}
	
	/**
	 * Because every stored value is "Y", remove returns non-null exactly when the URL was pending.
	 */
	private boolean isThisImg4Me(String url) {
		synchronized (imgLock) {
			if (null != pendingImgReqs.remove(url))
				return true;
			else
				return false;
		}
	}

	private void add2PendingImgListNoLock(String url) {
		NewsImageClient.this.pendingImgReqs.put(url, "Y");
	}

	private void rmFrmPendingImgListNoLock(String url) {
		NewsImageClient.this.pendingImgReqs.remove(url);
	}

	private void rmUrl2ImgVwMappingNoLock(String url, ImageView img) {
		imgUrl2Vws.removeObject(url, img);
	}

	private void cacheUrl2ImgVwMappingNoLock(String url, ImageView img) {
		imgUrl2Vws.cacheObject(url, img);
	}

	private ArrayList<ImageView> getCachedImgVwsNoLock(String url) {
		return imgUrl2Vws.getCachedObjects(url);
	}

	/**
	 * Releases whatever a view held before it is reused for another URL.
	 */
	public void handlePrevDisplayImg(ImageView img) {
		String me2 = name + "hndlPrevDispHdl: ";
		synchronized (imgLock) {
			Object obj = img.getTag();
			if (obj instanceof String) { // It is waiting for img downloaded
				String url = (String) obj;
				rmUrl2ImgVwMappingNoLock(url, img); // rm url2img mapping
				ArrayList<ImageView> left = getCachedImgVwsNoLock(url);
				// The pending entry is kept while other views still wait; with two views bound to
				// one URL and one recycled, the download still fills the other.
				if (left == null || left.isEmpty()) {
					rmFrmPendingImgListNoLock(url); // rm it from pending list
													// if no other view waits
				}
				Log.i(me, me2 + BloombergHelper.getIidFromUrl(url)
						+ " is pending. Rm from pending lst as well as url2ImgVw mapping");
				img.setTag(null);
			} else if (obj instanceof ReusableBitmap) {
				ReusableBitmap rbmp = (ReusableBitmap) obj;
				rmUrl2ImgVwMappingNoLock(rbmp.url, img); // rm url2img mapping
				img.setTag(null);
				img.setImageBitmap(null);
				// The view no longer shows the bitmap, so its reference goes back to the store.
				NewsDataStore.getInstance().returnImage(rbmp);
				Log.i(me, me2 + BloombergHelper.getIidFromUrl(rbmp.url)
						+ " is shown. Rtn to store. Rm from url2ImgVw mapping");
			} else if (obj == null) {
				Log.e(me, me2 + "ignored. tag is null");
			} else {
				Log.e(me, me2 + "Failed. tag is unknown: "
						+ obj.getClass().toString());
			}
		}
	}

	private boolean _tryShowStoreBitmapNoLock(ImageView img, String urlToShow) {
		// -1 is passed through to the store as the image size when the caller gives none.
		return _tryShowStoreBitmapNoLock(img, urlToShow, -1);
	}
	
	private boolean _tryShowStoreBitmapNoLock(ImageView img, String urlToShow, int imageSize) {
		ReusableBitmap rbmp = NewsDataStore.getInstance().getImage(urlToShow, imageSize);
		return _tryShowReusableBitmapNoLock(img, rbmp);
	}

	private boolean _tryShowReusableBitmapNoLock(ImageView img,
			ReusableBitmap rbmp) {
		String me2 = name
				+ "tryShowRsblBmp("
				+ ((rbmp == null) ? "null" : BloombergHelper
						.getIidFromUrl(rbmp.url)) + ") ";
		Object obj = img.getTag();

		// Only a view still tagged with a URL string may take a bitmap; a view already showing one
		// or released is skipped.
		if (!(obj instanceof String)) {
			Log.e(me, me2 + "failed. img.tag is NOT String!");
			return false;
		}

		if (rbmp == null) {
			Log.e(me, me2 + "rbmp from store is null!");
			return false;
		}

		String orgUrl = (String) obj;
		// The view was rebound to another URL after this request, so the stale bitmap must not be
		// shown.
		if (!orgUrl.equals(rbmp.url)) {
			Log.e(me,
					me2 + "ignored. img.tag chng'd to "
							+ BloombergHelper.getIidFromUrl(orgUrl));
			return false;
		}

		// Check the status of the image in the store
		// if status is we found it, then show it. else do nothing but keep it
		// pending
		if (rbmp.status == ReusableBitmap.STATUS_CACHE_HIT) {
			// Tagging with the bitmap marks that this view holds a store reference that
			// handlePrevDisplayImg or clean must return.
			img.setTag(rbmp);
			img.setImageBitmap(rbmp.bmp);
			notifyListenerImageUpdated(rbmp.url, img);
			Log.i(me, me2 + "got rbmp from store memory. Show it up");
			return true;
		} else if (rbmp.status == ReusableBitmap.STATUS_REQUESTED) {
			// add it into pending list
			add2PendingImgListNoLock(rbmp.url);
			Log.i(me, me2
					+ "not in memory. But store req it from backend.");
			return false;
		} else {
			// do nothing. keep it pending
			Log.i(me, me2 + "Other status: " + rbmp.status
					+ ". Img will not show");
			return false;
		}
		
	}

	/**
	 * Android views may only be changed on the UI thread, so the repaint is posted there from a
	 * new thread.
	 */
	private void handleImgDnldOK(final String url) {
		// show the downloaded bmp in every ImageView linked to this url
		new Thread(new Runnable() {
			public void run() {
				Activity act = ContextManager.getInstance().getActivity();
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (imgLock) {

							ArrayList<ImageView> vws = getCachedImgVwsNoLock(url);
							// Null means no view is mapped to this URL, for example after clean
							// cleared the mapping.
							if (vws == null) {
								Log.e(me, NewsImageClient.this.name
										+ "hndlImgDnldOK("
										+ BloombergHelper
										.getIidFromUrl(url)
										+ ") ignored. No ImgVws linked to this url");
								return;
							}

							// One bitmap serves every view linked to the url. Each shown view after
							// the first adds a reference: three shown views means one getImage and
							// two addImageRef calls, matching one returnImage per view.
							ReusableBitmap rbmp = NewsDataStore.getInstance().getImage(
									url);
							int cnt = vws.size();
							int shown = 0;
							for (int i = 0; i < cnt; i++) {
								if (_tryShowReusableBitmapNoLock(vws.get(i), rbmp)) {
									if (shown != 0) {
										NewsDataStore.getInstance().addImageRef(rbmp); // add ref for the other buddies
									}
									shown++;
								}
							}
							// If no view accepted a cache-hit bitmap, the single reference taken
							// by getImage is returned so it is not held.
							if (shown == 0 && rbmp != null && rbmp.status == ReusableBitmap.STATUS_CACHE_HIT) {
								NewsDataStore.getInstance().returnImage(rbmp);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the bitmaps of shown views and empties both collections; views still waiting keep
	 * their URL tag.
	 */
	public void clean() {
		synchronized (imgLock) {
			pendingImgReqs.clear();
			Set<String> keys = imgUrl2Vws.keySet();
			for (String key : keys) {
				ArrayList<ImageView> vws = imgUrl2Vws.getCachedObjects(key);
				for (ImageView vw : vws) {
					if (vw == null) {
						continue;
					}
					Object obj = vw.getTag();
					if (obj != null && obj instanceof ReusableBitmap) {
						ReusableBitmap rbmp = (ReusableBitmap) obj;
						vw.setTag(null);
						vw.setImageBitmap(null);
						NewsDataStore.getInstance().returnImage(rbmp);
					}
				}
			}
			imgUrl2Vws.clear();
		}
		Log.w(me, name + "clean()'d");
	}
	
	/**
	 * Does not call clean, so shown bitmaps stay out until clean or handlePrevDisplayImg returns
	 * them.
	 */
	public void shutdown() {
		NewsDataStore.getInstance().unregisterImageStoreListener(imgStoreListener);
		setImageClientListener(null);
		Log.w(me, name + "Shutted down!");
	}
	
	public void bindImg(String inUrl, ImageView img) {
		bindImg(inUrl, img, -1);
	}
	
	/**
	 * Tags and maps the view before asking the store, so a download finishing right after still
	 * finds it.
	 */
	public void bindImg(String inUrl, ImageView img, int imageSize) {
		synchronized (imgLock) {
			// The tag of image, will be set to the url; 
			// It has three usages/objects/status:
			// 		String: the img hasn't retrieved from store; it waiting for download
			// 		ReusableBitmap: the img is displayed; need to return the img to store
			// 		null: Ignore it
			img.setTag(inUrl);
			// Add the url into url2ImgView mapping
			cacheUrl2ImgVwMappingNoLock(inUrl, img);

			// Check whether the image is ready,
			_tryShowStoreBitmapNoLock(img, inUrl, imageSize);
		}
	}
	
	public void setImageClientListener(ImageClientListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Callers hold imgLock here, so the listener runs while the lock is held.
	 */
	private void notifyListenerImageUpdated(String url, ImageView imgView) {
		if (listener != null) {
			listener.onImageUpdated(url, imgView);
		}
	}
	
	public static interface ImageClientListener {
		void onImageUpdated(String url, ImageView imgView);
	}
}
