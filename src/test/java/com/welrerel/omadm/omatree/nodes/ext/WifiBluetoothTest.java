package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.easyapi.device.functions.Bluetooth;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WifiBluetoothTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final OmaTreeEngine engine = new OmaTreeEngine(app, null);

    @Test
    public void wifiStatusIsReadAndReplaced() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertEquals("0", engine.GetNode("./Ext/Wifi/Status").Data);

        assertEquals(200, engine.ReplaceNode(new OmaTreeItem("./Ext/Wifi/Status", "int", null, "1")));

        assertEquals(true, wifi.isWifiEnabled());
        assertEquals("1", engine.GetNode("./Ext/Wifi/Status").Data);
    }

    @Test
    public void bluetoothStatusIsReadAndReplaced() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        assertEquals("1", engine.GetNode("./Ext/Bluetooth/Status").Data);

        assertEquals(200, engine.ReplaceNode(new OmaTreeItem("./Ext/Bluetooth/Status", "int", null, "0")));

        assertEquals(false, adapter.isEnabled());
        assertEquals("0", engine.GetNode("./Ext/Bluetooth/Status").Data);
    }

    @Test
    public void pairedDevicesAreListedOnceAfterEachReload() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(headset));

        Bluetooth bluetooth = engine.getFunction(Bluetooth.class);
        bluetooth.reload();

        assertEquals(1, bluetooth.getIds().length);
        assertEquals("00:11:22:33:44:55", bluetooth.get(bluetooth.getIds()[0]).getAddress());
    }
}
