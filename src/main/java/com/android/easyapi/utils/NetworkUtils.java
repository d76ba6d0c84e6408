package com.android.easyapi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;

/** Mobile network helpers. */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    private static final int TYPE_MOBILE_HIPRI = 5;
    private static final long HIPRI_WAIT_MS = 10000L;

    /**
     * Brings up the high-priority mobile connection and routes the host through it (legacy
     * ConnectivityManager calls, reached by reflection).
     *
     * @param waitForConnection whether to wait until the connection is up before routing
     * @return whether the route was set
     */
    public static boolean forceHipriRoute(Context context, String host, boolean waitForConnection) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            ReflectionUtils.invoke(cm, "startUsingNetworkFeature", new Class<?>[] { int.class, String.class },
                    new Object[] { ConnectivityManager.TYPE_MOBILE, "enableHIPRI" });
            long deadline = System.currentTimeMillis() + HIPRI_WAIT_MS;
            while (waitForConnection && !isNetworkInState(context, TYPE_MOBILE_HIPRI, NetworkInfo.State.CONNECTED)
                    && System.currentTimeMillis() < deadline)
                ThreadUtils.sleep(500);
            InetAddress address = InetAddress.getByName(host);
            if (!(address instanceof Inet4Address))
                return false;
            byte[] b = address.getAddress();
            int hostInt = (b[3] & 0xff) << 24 | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | (b[0] & 0xff);
            return (Boolean) ReflectionUtils.invoke(cm, "requestRouteToHost", new Class<?>[] { int.class, int.class },
                    new Object[] { TYPE_MOBILE_HIPRI, hostInt });
        } catch (Exception e) {
            LogUtils.warn(TAG, "Hipri route not set: " + e);
            return false;
        }
    }

    /** The "mobile data" setting: 1 on, 0 off, dflt when unknown. */
    public static int getMobileDataEnabled(Context context, int dflt) {
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", dflt);
    }

    /** Whether the network of that legacy type (0 mobile, 5 mobile hipri) is in the state. */
    public static boolean isNetworkInState(Context context, int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(type);
        return info != null && info.getState() == state;
    }
}
