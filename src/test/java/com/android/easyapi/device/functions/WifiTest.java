package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.android.easyapi.database.ConfigDatabase;
import com.welrerel.omadm.receivers.WifiStateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static WifiConfiguration network(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"secret123\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return config;
    }

    @Test
    public void keepsNetworkForLaterWhileWifiIsOff() {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(Integer.valueOf(-500), new Wifi(context).add(network("Guest")));
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("create_wifi", notice.getAction());
        assertEquals("\"Guest\"", notice.getStringExtra("ssid"));

        ConfigDatabase db = ConfigDatabase.open(context);
        Cursor cursor = db.fetchAll();
        assertTrue(cursor.moveToFirst());
        assertEquals("\"Guest\"", cursor.getString(cursor.getColumnIndex("ssid")));
        assertEquals(WifiConfiguration.KeyMgmt.WPA_PSK, cursor.getInt(cursor.getColumnIndex("allowed_key_management")));
        assertEquals("", cursor.getString(cursor.getColumnIndex("enterprise_config_client_certificate")));
        cursor.close();
        db.close();
    }

    @Test
    public void queuedNetworksComeBackEachWithItsOwnSecurity() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(false);
        new Wifi(context).add(network("Guest"));
        WifiConfiguration open = new WifiConfiguration();
        open.SSID = "\"Lobby\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        new Wifi(context).add(open);

        manager.setWifiEnabled(true);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiStateReceiver.getInstance().onReceive(context, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));

        WifiConfiguration lobby = manager.getConfiguredNetworks().stream()
                .filter(c -> "\"Lobby\"".equals(c.SSID)).findFirst().get();
        assertTrue(lobby.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(lobby.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
