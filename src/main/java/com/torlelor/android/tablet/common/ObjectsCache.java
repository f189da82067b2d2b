package com.torlelor.android.tablet.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class ObjectsCache<K, V> {
	/**
	 * Each key maps either to one V or to an ArrayList<V> holding two or more values.
	 */
	private Hashtable<K, Object> key2ObjMap;
	private String name;
	private Object lock = new Object();
	private static final String me = "ObjCache";
	
	public ObjectsCache(String name) {
		key2ObjMap = new Hashtable<K, Object>();
		this.name = name;
		Log.i(me, this.name + " created!");
	}
	
	//Derived class should override this method if they need to use a different key
	protected K getObjectCacheKey(K key) {
		return key;
	}
	
	public boolean doesKeyExist(K key) {
		boolean rtn = false;
		key = getObjectCacheKey(key);
		synchronized(lock) {
			rtn = key2ObjMap.containsKey(key);
		}
		return rtn;
	}
	
	public void cacheObject(K hint, V value) {
		K key = getObjectCacheKey(hint);
		synchronized(lock) {
			// Values are compared with equals, so the same value is never stored twice under one
			// key.
			if (!key2ObjMap.containsKey(key)) {
				// Put it into the cache
				key2ObjMap.put(key, value);
			} else {
				boolean added = false;
				// We have a match in the cache already. Multiple objects can map to the same cache key.
				// Do not overwrite any existing key to value map but create an array to store all multiple values
				Object mapto = key2ObjMap.get(key);
				if (mapto instanceof ArrayList<?>) {
					// we have an array
					@SuppressWarnings("unchecked")
					ArrayList<V> imgvws = (ArrayList<V>)mapto;
					int count = imgvws.size();
					for (int i=0; i<count; i++) {
						if (imgvws.get(i).equals(value)) {
							// Item already exists within this array, and thus already in cache
							Log.w(me, this.name + " cached " + hint + " ignored. ImgVw already exists in array");
							return;
						}
					}
					imgvws.add(value);
					added = true;
				} else {
					// Not an array, single object
					if (mapto.equals(value)) {
						// Exactly the same item, already in cache
						Log.w(me, this.name + " cached " + hint + " ignored. ImgVw already exists in cache");
						return;
					}
				}
				// Make it an array of two
				if (!added) {
					ArrayList<V> imgvws = new ArrayList<V>();
					// A second distinct value turns the single entry into a two-element list.
					imgvws.add((V) mapto);
					imgvws.add(value);
					key2ObjMap.put(key, imgvws);
				}
			}
		}
	}
	

	public boolean removeObject(K hint, V value) {
		boolean rtn = false;
		K key = getObjectCacheKey(hint);
		synchronized(lock) {
			if (!key2ObjMap.containsKey(key)) {
				Log.i(me, this.name + " remove " + hint + " ignored. Key not found");
			} else {
				Object mapto = key2ObjMap.get(key);
				if (mapto instanceof ArrayList<?>) {
					// we have an array
					@SuppressWarnings("unchecked")
					ArrayList<V> imgvws = (ArrayList<V>)mapto;
					int count = imgvws.size();
					for (int i=0; i<count; i++) {
						if (imgvws.get(i).equals(value)) {
							// Found the item within this array
							if (1 == imgvws.size()) {
								// There is only one so directly remove the key=>val mapping entry
								key2ObjMap.remove(key);
							} else if (2 == imgvws.size()) {
								// Only the other item remains, store it as a single object
								V toPutinHash = imgvws.get(1-i); // ok, only be 0 or 1
								// Shrinking to one value stores it back as a single object; 1-i
								// picks the other slot, so i=0 gives 1 and i=1 gives 0.
								key2ObjMap.remove(key);
								key2ObjMap.put(key, toPutinHash);
								imgvws.clear();
							} else {
								// At least 3 left, just remove this one
								imgvws.remove(i);
							}
							rtn = true;
							// Returns at the first equal entry, so only one match is removed.
							return rtn;
						}
					}
					Log.w(me, this.name + " rm " + hint + " ignored Not found in array");
				} else {
					// Not an array, single object
					if (mapto.equals(value)) {
						// Exactly the same item, remove it
						key2ObjMap.remove(key);
						rtn = true;
					} else {
						// This happens if the key maps to different single object
						Log.w(me, this.name + " rm " + hint + " ignored as key maps to a diff single item");
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Returns null when the key is absent, otherwise a new list that the caller may change without
	 * touching the cache.
	 */
	public ArrayList<V> getCachedObjects(K key) {
		key = getObjectCacheKey(key);
		synchronized(lock) {
			ArrayList<V> list = null;
			if (!key2ObjMap.containsKey(key)) {
				// we have none.
			} else {
				// Return a copy of the cached values
				Object mapto = key2ObjMap.get(key);
				list = new ArrayList<V>();
				if (mapto instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<V> imgvws = (ArrayList<V>)mapto;
					list.addAll(imgvws);
				} else {
					list.add((V) mapto);
				}
			}
			return list;
		}
	}

	public void clear() {
		synchronized(lock) {
			key2ObjMap.clear();
			Log.i(me, this.name + " cache cleared all");
		}
	}
	
	/**
	 * Returns the table's live key view outside the lock, so later cache changes show through it.
	 */
	public Set<K> keySet() {
		return this.key2ObjMap.keySet();
	}
		
}
