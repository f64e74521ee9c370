package com.caltevio.dropboxdownloader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
