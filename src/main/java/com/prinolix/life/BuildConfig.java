package com.prinolix.life;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
