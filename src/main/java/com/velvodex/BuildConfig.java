package com.velvodex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
