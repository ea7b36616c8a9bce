package com.htc.studio.libcutandpaste;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
