package com.cyterel.dogsounds;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
