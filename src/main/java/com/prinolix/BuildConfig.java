package com.prinolix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
