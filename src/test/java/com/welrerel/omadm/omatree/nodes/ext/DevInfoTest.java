package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.welrerel.omadm.omatree.OmaTreeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DevInfoTest {

    @Test
    public void reportsBatteryOsMemoryAndLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fr", "BE"));
        OmaTreeEngine engine = new OmaTreeEngine(app, null);

        assertEquals("42", engine.GetNode("./Ext/DevInfo/Battery/Level").Data);
        assertEquals("" + BatteryManager.BATTERY_STATUS_CHARGING, engine.GetNode("./Ext/DevInfo/Battery/State").Data);
        assertEquals("31", engine.GetNode("./Ext/DevInfo/Battery/Temperature").Data);
        assertEquals("" + Build.VERSION.SDK_INT, engine.GetNode("./Ext/DevInfo/OS/Name").Data);
        assertEquals(Build.VERSION.RELEASE, engine.GetNode("./Ext/DevInfo/OS/Release").Data);
        assertEquals("4000", engine.GetNode("./Ext/DevInfo/Hardware/RAM/Size").Data);
        assertEquals("3000", engine.GetNode("./Ext/DevInfo/Hardware/RAM/Usage").Data);
        assertEquals("fr-BE", engine.GetNode("./Ext/DevInfo/Lang").Data);
        Locale.setDefault(locale);
    }
}
