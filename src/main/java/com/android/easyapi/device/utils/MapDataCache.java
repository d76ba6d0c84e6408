/*
 * HashMap-backed cache that lists its keys as an array typed by getKeyClass.
 */
package com.android.easyapi.device.utils;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MapDataCache<ID, VALUE> implements DataCache<ID, VALUE>  {

    protected Map<ID, VALUE> map = new HashMap<>();

    @Override
    public VALUE get(ID key) {
        return map.get(key);
    }

    @Override
    public ID[] getIds() {
        // Building the array with the key class is what lets the later cast to ID[] hold. Key
        // order follows HashMap iteration, which is unspecified.
        Object[] ids = (Object[]) Array.newInstance(getKeyClass(), map.size());
        Iterator<ID> itr = map.keySet().iterator();
        int pos = 0;
        while(itr.hasNext()) {
            ids[pos] = itr.next();
            pos++;
        }
        return (ID[])ids;
    }

    protected abstract Class<ID> getKeyClass();

}
