package com.welrerel.omadm.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigDBSamsungTest {

    @Test
    public void queuesAWifiProfileUntilReplayed() {
        WifiConfigDBSamsung db = WifiConfigDBSamsung.open(RuntimeEnvironment.getApplication());
        WifiConfigInfoSamsung wifi = new WifiConfigInfoSamsung();
        wifi.ssid = "office";
        wifi.security = "WPA";
        wifi.preSharedKey = "secret123";
        db.add(wifi);
        // a second profile under the same SSID is refused
        assertEquals(Long.valueOf(-1), db.add(wifi));

        Cursor c = db.getAllConfigs();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("office", c.getString(c.getColumnIndex("ssid")));
        assertEquals("secret123", c.getString(c.getColumnIndex("psk")));
        c.close();

        db.destroy();
        c = db.getAllConfigs();
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }
}
