/*
 * Tracks whether a subclass's data must be loaded. An instance starts out needing a load, and
 * ensureLoaded loads only in that case. reload and refresh always clear through onReset before
 * they call onLoad.
 */
package com.android.easyapi.device.utils;

import android.content.Context;

public abstract class ReloadableBase implements ReloadableOps {

    private boolean needsLoad;

    protected Context context;

    protected ReloadableBase(Context context) {
        this.context = context;
        this.needsLoad = true;
    }

    @Override
    public final ReloadableBase ensureLoaded() {
        // Loads at most once between resets and returns this either way, so the next call can be
        // chained.
        if(needsLoad) reload();
        return this;
    }

    @Override
    public final void resetState() {
        onReset();
        this.needsLoad = true;
    }

    @Override
    public final void reload() {
        // Clear first, then load, then mark loaded. If onLoad throws, needsLoad stays true and the
        // next ensureLoaded retries.
        resetState();
        onLoad();
        this.needsLoad = false;
    }

    public final void refresh() {
        reload();
    }

    @Override
    public boolean needsLoad() {
        return needsLoad;
    }

    protected abstract void onReset();

    protected abstract void onLoad();

}
