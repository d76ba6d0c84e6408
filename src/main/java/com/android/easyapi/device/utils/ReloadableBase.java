package com.android.easyapi.device.utils;

import android.content.Context;

public abstract class ReloadableBase implements ReloadableOps {

    /**
     * True means data must be loaded. ensureLoaded loads only while this is true.
     */
    private boolean enabled;

    protected Context context;

    protected ReloadableBase(Context context) {
        this.context = context;
        this.enabled = true;
    }

    @Override
    public final ReloadableBase ensureLoaded() {
        if(enabled) reload();
        return this;
    }

    @Override
    public final void resetState() {
        onReset();
        this.enabled = true;
    }

    @Override
    public final void reload() {
        // Clear first, then load, then mark loaded. If onLoad throws, enabled stays true and the
        // next ensureLoaded retries.
        resetState();
        onLoad();
        this.enabled = false;
    }

    public final void refresh() {
        reload();
    }

    @Override
    public boolean isEnabled2() {
        return enabled;
    }

    protected abstract void onReset();

    protected abstract void onLoad();

}
