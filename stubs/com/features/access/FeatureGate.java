package com.features.access;

/**
 * Stand-in for the purchase check that gates the automatic options. It answers unavailable;
 * only a test's own call to setAvailableForTest makes it available.
 */
public class FeatureGate {

    private static boolean available = false;

    public static boolean isAvailable() {
        return available;
    }

    public static void setAvailableForTest(boolean value) {
        available = value;
    }
}
