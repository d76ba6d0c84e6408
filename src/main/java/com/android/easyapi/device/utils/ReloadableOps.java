package com.android.easyapi.device.utils;

/**
 * Data that is loaded on demand and can be dropped and loaded again.
 */
public interface ReloadableOps {

    /** Loads the data if it is not loaded yet. */
    ReloadableOps ensureLoaded();

    /** Drops the data; the next ensureLoaded loads it again. */
    void resetState();

    /** Drops and loads the data now. */
    void reload();

    /** True while the data still has to be loaded. */
    boolean needsLoad();
}
