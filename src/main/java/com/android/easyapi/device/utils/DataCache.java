/*
 * Read-only lookup of values by id, plus a listing of every id held.
 */
package com.android.easyapi.device.utils;

public interface DataCache<ID, TYPE> {

    TYPE get(ID id);

    ID[] getIds();
}
