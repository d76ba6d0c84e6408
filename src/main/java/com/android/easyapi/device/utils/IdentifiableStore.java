package com.android.easyapi.device.utils;

/**
 * A store whose entries are added, replaced and removed by id.
 */
public interface IdentifiableStore<ID, TYPE> {

    /** @return the id of the new entry, or null when it was not added */
    ID add(TYPE value);

    /** @return whether an entry of that id was removed */
    boolean delete(ID id);

    /** @return whether an entry of that id was replaced */
    boolean update(ID id, TYPE value);
}
