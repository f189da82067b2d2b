package com.torlelor.android.tablet;

/**
 * This class defines additional permissions in the package.
 * 
 */
public final class Manifest {

	/**
	 * The nested name mirrors Android's Manifest.permission, so callers write
	 * Manifest.permission.IMPORT_BLP_DATA.
	 */
	public static final class permission {
		/*
		 * Permission for importing app data
		 */
		public static final String IMPORT_BLP_DATA = "com.torlelor.android.tablet.IMPORT_BLP_DATA";
	}

}
