package com.android.easyapi.device.functions;

import com.android.easyapi.device.utils.ReloadableOps;

/**
 * A source of network connections that refreshes itself while started.
 */
public interface ConnectionProvider<T> {

    void start();

    void stop();

    /** The table the connections are read from. */
    ReloadableOps getTable();

    long[] getLongIds();

    /** Ids of the TCP (connection-oriented) entries. */
    long[] getConnectionIds();

    T[] getAllConnections();

    T[] getEstablishedConnections();

    T[] getListeningConnections();

    /** True once the table has been read. */
    boolean isReady();
}
