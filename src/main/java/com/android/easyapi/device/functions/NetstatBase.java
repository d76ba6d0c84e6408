package com.android.easyapi.device.functions;

import android.content.Context;

import com.android.easyapi.device.utils.DataCache;
import com.android.easyapi.device.utils.ReloadableBase;
import com.android.easyapi.device.utils.ReloadableOps;
import com.android.easyapi.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the TCP and UDP socket tables of /proc/net. Each row becomes a connection whose
 * attributes are keyed by the header names; rows are numbered from 0, TCP first. While started,
 * the tables are read again every REFRESH_MS.
 */
abstract class NetstatBase<T extends NetConnections.Connection> implements DataCache<Long, T>, ConnectionProvider<T> {

    private static final String TAG = "Netstat";
    private static final long REFRESH_MS = 5000L;
    /** Socket states of the "st" column (include/net/tcp_states.h). */
    private static final String STATE_ESTABLISHED = "01";
    private static final String STATE_LISTEN = "0A";
    private static final String STATE_CLOSE = "07";
    private static final String STATE_KEY = "st";

    private final String tcpPath;
    private final String udpPath;
    private final Table table;
    private Timer timer;

    NetstatBase(Context context, String tcpPath, String udpPath) {
        this.tcpPath = tcpPath;
        this.udpPath = udpPath;
        this.table = new Table(context);
    }

    abstract T[] createArray(int length);

    abstract T createConnection(HashMap<String, String> attributes);

    /** The rows of both files; reading happens on load, so the last good read stays until then. */
    private class Table extends ReloadableBase {
        final Map<Long, T> rows = new LinkedHashMap<>();
        final List<Long> tcpIds = new ArrayList<>();
        final Map<Long, Boolean> isTcp = new HashMap<>();
        volatile boolean loaded;

        Table(Context context) {
            super(context);
        }

        @Override
        protected void onReset() {
            rows.clear();
            tcpIds.clear();
            isTcp.clear();
        }

        @Override
        protected void onLoad() {
            read(tcpPath, true);
            read(udpPath, false);
            loaded = true;
        }

        private void read(String path, boolean tcp) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String header = reader.readLine();
                if (header == null)
                    return;
                String[] keys = header.trim().split("\\s+");
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] tokens = line.trim().split("\\s+");
                    // "sl" ends in ':', and "tx_queue:rx_queue" and "tr:tm->when" share a column
                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < tokens.length; i++) {
                        if (i == 0)
                            values.add(tokens[0].replace(":", ""));
                        else if (i == 4 || i == 5)
                            for (String part : tokens[i].split(":"))
                                values.add(part);
                        else
                            values.add(tokens[i]);
                    }
                    HashMap<String, String> attributes = new HashMap<>();
                    for (int i = 0; i < keys.length && i < values.size(); i++)
                        attributes.put(keys[i], values.get(i));
                    long id = rows.size();
                    rows.put(id, createConnection(attributes));
                    isTcp.put(id, tcp);
                    if (tcp)
                        tcpIds.add(id);
                }
            } catch (IOException e) {
                LogUtils.warn(TAG, "Cannot read " + path + ": " + e);
            }
        }
    }

    @Override
    public synchronized void start() {
        if (timer != null)
            return;
        timer = new Timer("netstat", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (NetstatBase.this) {
                    table.reload();
                }
            }
        }, 0, REFRESH_MS);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public ReloadableOps getTable() {
        return table;
    }

    @Override
    public boolean isReady() {
        return table.loaded;
    }

    @Override
    public synchronized T get(Long id) {
        return table.rows.get(id);
    }

    @Override
    public synchronized Long[] getIds() {
        return table.rows.keySet().toArray(new Long[0]);
    }

    @Override
    public synchronized long[] getLongIds() {
        long[] ids = new long[table.rows.size()];
        int i = 0;
        for (Long id : table.rows.keySet())
            ids[i++] = id;
        return ids;
    }

    @Override
    public synchronized long[] getConnectionIds() {
        long[] ids = new long[table.tcpIds.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = table.tcpIds.get(i);
        return ids;
    }

    @Override
    public synchronized T[] getAllConnections() {
        return table.rows.values().toArray(createArray(0));
    }

    @Override
    public synchronized T[] getEstablishedConnections() {
        List<T> result = new ArrayList<>();
        for (Map.Entry<Long, T> row : table.rows.entrySet())
            if (table.isTcp.get(row.getKey()) && STATE_ESTABLISHED.equals(row.getValue().getAttribute(STATE_KEY)))
                result.add(row.getValue());
        return result.toArray(createArray(0));
    }

    /** TCP sockets in LISTEN and unconnected UDP sockets. */
    @Override
    public synchronized T[] getListeningConnections() {
        List<T> result = new ArrayList<>();
        for (Map.Entry<Long, T> row : table.rows.entrySet()) {
            String state = row.getValue().getAttribute(STATE_KEY);
            if (table.isTcp.get(row.getKey()) ? STATE_LISTEN.equals(state) : STATE_CLOSE.equals(state))
                result.add(row.getValue());
        }
        return result.toArray(createArray(0));
    }

    @Override
    public synchronized String toString() {
        return table.rows.size() + " connections (" + table.tcpIds.size() + " TCP) from " + tcpPath + ", " + udpPath;
    }
}
