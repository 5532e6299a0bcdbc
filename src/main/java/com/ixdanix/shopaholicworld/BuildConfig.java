package com.ixdanix.shopaholicworld;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
