/*
 * Static build queries, each a fixed comparison against the generated BuildConfig constants, so
 * the answers cannot change while the app runs. Any flavour other than the names tested here makes
 * every is-method return false.
 */
package com.ss.berris.impl;

import com.ss.berries.BuildConfig;

/**
 * Build flags, all taken from the app's BuildConfig.
 */
public class Methods {

    public static boolean DEBUG = BuildConfig.DEBUG;

    /**
     * True when either the flavour or the build type is "test", so a test build type of any
     * flavour counts.
     */
    public static boolean isTestVersion() {
        return "test".equals(BuildConfig.FLAVOR) || "test".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean isDogerVersion() {
        return "doger".equals(BuildConfig.FLAVOR);
    }

    public static boolean isAdsDisabled() {
        return "noads".equals(BuildConfig.FLAVOR);
    }

    public static boolean isPro() {
        return "pro".equals(BuildConfig.FLAVOR);
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getVersionNameCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getChannel() {
        return BuildConfig.FLAVOR;
    }

    /**
     * Returns the flavour, the same value as getChannel.
     */
    public static String getBranch() {
        return BuildConfig.FLAVOR;
    }
}
