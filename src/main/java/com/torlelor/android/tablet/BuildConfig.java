package com.torlelor.android.tablet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
