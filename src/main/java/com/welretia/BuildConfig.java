package com.welretia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
