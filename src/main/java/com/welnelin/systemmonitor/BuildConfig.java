package com.welnelin.systemmonitor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
