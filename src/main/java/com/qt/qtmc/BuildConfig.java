package com.qt.qtmc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
