package com.samsung.android.scloud.backup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
