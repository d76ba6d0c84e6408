/*
 * Adds a map cache to the ReloadableBase load cycle. Subclasses fill data in onLoad, get and
 * getIds read it back, and onReset empties it before each load.
 */
package com.android.easyapi.device.utils;

import android.content.Context;

import java.util.Map;

public abstract class RefreshableDataCacher<ID, VALUE> extends ReloadableBase implements DataCache<ID, VALUE> {

    /**
     * getKeyClass is only called from getIds, so subclasses need not have it ready during
     * construction.
     */
    private MapDataCache<ID, VALUE> cache = new MapDataCache<ID, VALUE>() {
        @Override
        protected Class<ID> getKeyClass() {
            return RefreshableDataCacher.this.getKeyClass();
        }
    };
    /**
     * The same object as cache.map, so writes here are what get and getIds return. It must stay
     * declared after cache, which it reads while initializing.
     */
    protected final Map<ID, VALUE> data = cache.map;

    protected abstract Class<ID> getKeyClass();

    protected RefreshableDataCacher(Context context) {
        super(context);
    }

    @Override
    protected abstract void onLoad();

    @Override
    public ID[] getIds() {
        return cache.getIds();
    }

    @Override
    public VALUE get(ID id) {
        return cache.get(id);
    }

    @Override
    protected void onReset() {
        data.clear();
    }

}
