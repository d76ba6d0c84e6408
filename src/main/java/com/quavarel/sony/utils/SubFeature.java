package com.quavarel.sony.utils;

/**
 * A feature a SonyManager offers under its path prefix.
 */
public abstract class SubFeature {

    // Whether the device's Sony enterprise API offers this feature
    public abstract boolean isFeatureSupported();
}
