/*
 * Reads the TCP and UDP connection tables under /proc/net and presents each row as a Connection
 * with parsed addresses and ports. The constructor picks an IPv6 reader when both tcp6 and udp6
 * exist, otherwise an IPv4 reader, and starts it at once. Every public method then delegates to
 * that single NetstatBase instance. Each Connection keeps its row's columns in a string map keyed
 * by column names such as local_address. The IPv6 and IPv4 subclasses differ in the remote-address
 * key and in how much of the address they parse.
 */
package com.android.easyapi.device.functions;

import android.content.Context;

import com.android.easyapi.device.utils.DataCache;
import com.android.easyapi.device.utils.NetAddressUtils;
import com.android.easyapi.device.utils.ReloadableOps;


import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NetConnections implements DataCache<Long, NetConnections.Connection>, ConnectionProvider<NetConnections.Connection>, DeviceFunction {

    private NetstatBase<?> netstat;

    public NetConnections(Context context) {
        // The IPv6 check comes first, so a device with both pairs of files uses tcp6 and udp6.
        // With neither pair present, construction fails with a RuntimeException.
        if (Ipv6Netstat.isSupported()) {
            this.netstat = new Ipv6Netstat(context);
        } else if (Ipv4Netstat.isSupported()) {
            this.netstat = new Ipv4Netstat(context);
        } else {
            throw new RuntimeException("Netstat cannot be initialized on this device");
        }
        // Starting here means the reader runs as soon as the object exists; stop() and start() let
        // callers pause and resume it.
        this.netstat.start();
    }

    @Override
    public void stop() {
        this.netstat.stop();
    }

    @Override
    public ReloadableOps getTable() {
        return this.netstat.getTable();
    }

    @Override
    public void start() {
        this.netstat.start();
    }

    @Override
    public long[] getLongIds() {
        return this.netstat.getLongIds();
    }

    @Override
    public Connection get(Long id) {
        return this.netstat.get(id);
    }

    @Override
    public Long[] getIds() {
        return this.netstat.getIds();
    }

    @Override
    public long[] getConnectionIds() {
        return this.netstat.getConnectionIds();
    }

    @Override
    public Connection[] getAllConnections() {
        return this.netstat.getAllConnections();
    }

    @Override
    public Connection[] getEstablishedConnections() {
        return this.netstat.getEstablishedConnections();
    }

    @Override
    public boolean isReady() {
        return this.netstat.isReady();
    }

    @Override
    public Connection[] getListeningConnections() {
        return this.netstat.getListeningConnections();
    }

    @Override
    public String toString() {
        return this.netstat.toString();
    }

    public static abstract class Connection {

        /**
         * Column values of one table row, keyed by the subclass's *_KEY names; getAttribute
         * returns null for a key that is not present.
         */
        protected Map<String, String> attributes;

        public Connection(HashMap<String, String> attributes) {
            this.attributes = attributes;
        }

        public abstract String getLocalAddress();

        public abstract int getLocalPort();

        public abstract String getRemoteAddress();

        public abstract int getRemotePort();

        public String getAttribute(String key) {
            return this.attributes.get(key);
        }

    }

    private static class Ipv6Netstat extends NetstatBase<Ipv6Netstat.Ipv6Connection> {

        public static final String TCP6_PATH = "/proc/net/tcp6";
        public static final String UDP6_PATH = "/proc/net/udp6";

        Ipv6Netstat(Context context) {
            super(context, TCP6_PATH, UDP6_PATH);
        }

        public static boolean isSupported() {
            // Both the TCP and UDP IPv6 files must exist; one alone is not enough.
            return new File(TCP6_PATH).exists() && new File(UDP6_PATH).exists();
        }

        public class Ipv6Connection extends NetConnections.Connection {

            public static final String SL_KEY = "sl";
            public static final String LOCAL_ADDRESS_KEY = "local_address";
            public static final String REMOTE_ADDRESS_KEY = "remote_address";
            public static final String STATE_KEY = "st";
            public static final String TX_QUEUE_KEY = "tx_queue";
            public static final String RX_QUEUE_KEY = "rx_queue";
            public static final String TR_KEY = "tr";
            public static final String TIMER_KEY = "tm->when";
            public static final String RETRANSMIT_KEY = "retrnsmt";
            public static final String UID_KEY = "uid";
            public static final String TIMEOUT_KEY = "timeout";
            public static final String INODE_KEY = "inode";

            private Ipv6Connection(HashMap<String, String> attributes) {
                super(attributes);
            }

            // Only the last 8 hex digits of the address are parsed
            @Override
            public String getLocalAddress() {
                // For "0000000000000000FFFF00000100007F:1F90", spl[0] has 32 characters and
                // substring(24) gives "0100007F", which goes to parseAddress. A missing attribute
                // throws NullPointerException, and an address part under 8 characters makes
                // substring throw.
                String[] spl = attributes.get(LOCAL_ADDRESS_KEY).split(":");
                return NetAddressUtils.parseAddress(spl[0].substring(spl[0].length() - 8));
            }

            @Override
            public int getLocalPort() {
                // The text after the colon, such as "1F90", is the port field passed to parsePort.
                return NetAddressUtils.parsePort(attributes.get(LOCAL_ADDRESS_KEY).split(":")[1]);
            }

            @Override
            public String getRemoteAddress() {
                String[] spl = attributes.get(REMOTE_ADDRESS_KEY).split(":");
                // Same trimming as the local address, applied to the remote_address column.
                return NetAddressUtils.parseAddress(spl[0].substring(spl[0].length() - 8));
            }

            @Override
            public int getRemotePort() {
                return NetAddressUtils.parsePort(attributes.get(REMOTE_ADDRESS_KEY).split(":")[1]);
            }

        }

        @Override
        Ipv6Connection[] createArray(int length) {
            return new Ipv6Connection[length];
        }

        @Override
        Ipv6Connection createConnection(HashMap<String, String> attributes) {
            return new Ipv6Connection(attributes);
        }

    }

    private static class Ipv4Netstat extends NetstatBase<Ipv4Netstat.Ipv4Connection> {

        public static final String TCP_PATH = "/proc/net/tcp";
        public static final String UDP_PATH = "/proc/net/udp";

        Ipv4Netstat(Context context) {
            super(context, TCP_PATH, UDP_PATH);
        }

        public static boolean isSupported() {
            return new File(TCP_PATH).exists() && new File(UDP_PATH).exists();
        }

        /**
         * Reads IPv4 rows, whose address part is used whole. The remote column key here is
         * rem_address, unlike remote_address in the IPv6 class.
         */
        public class Ipv4Connection extends NetConnections.Connection {

            public static final String SL_KEY = "sl";
            public static final String LOCAL_ADDRESS_KEY = "local_address";
            public static final String REMOTE_ADDRESS_KEY = "rem_address";
            public static final String STATE_KEY = "st";
            public static final String TX_QUEUE_KEY = "tx_queue";
            public static final String RX_QUEUE_KEY = "rx_queue";
            public static final String TR_KEY = "tr";
            public static final String TIMER_KEY = "tm->when";
            public static final String RETRANSMIT_KEY = "retrnsmt";
            public static final String UID_KEY = "uid";
            public static final String TIMEOUT_KEY = "timeout";
            public static final String INODE_KEY = "inode";

            protected Ipv4Connection(HashMap<String, String> attributes) {
                super(attributes);
            }

            @Override
            public String getLocalAddress() {
                // Splits at the colon: for "0100007F:0050", the address part "0100007F" goes to
                // parseAddress and "0050" is the port part.
                return NetAddressUtils.parseAddress(attributes.get(LOCAL_ADDRESS_KEY).split(":")[0]);
            }

            @Override
            public int getLocalPort() {
                return NetAddressUtils.parsePort(attributes.get(LOCAL_ADDRESS_KEY).split(":")[1]);
            }

            @Override
            public String getRemoteAddress() {
                return NetAddressUtils.parseAddress(attributes.get(REMOTE_ADDRESS_KEY).split(":")[0]);
            }

            @Override
            public int getRemotePort() {
                return NetAddressUtils.parsePort(attributes.get(REMOTE_ADDRESS_KEY).split(":")[1]);
            }

        }

        @Override
        Ipv4Connection[] createArray(int length) {
            return new Ipv4Connection[length];
        }

        @Override
        Ipv4Connection createConnection(HashMap<String, String> attributes) {
            return new Ipv4Connection(attributes);
        }

    }

}
