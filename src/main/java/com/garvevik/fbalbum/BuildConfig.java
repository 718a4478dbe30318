package com.garvevik.fbalbum;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
