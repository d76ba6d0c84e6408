package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsBattery() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        Battery battery = new Battery(context);
        assertEquals(45, battery.getLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.getState());
        assertEquals(315, battery.getTemperature());
        assertEquals("Li-ion", battery.getTechnology());
    }

    @Test
    public void readsStorage() {
        // 1000 blocks of 4096 bytes, 250 of them available
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        Storage storage = new Storage(context);
        assertEquals(4096000L, storage.dataStorage.getUsage().getTotal());
        assertEquals(3072000L, storage.dataStorage.getUsage().getUsed());
    }

    @Test
    public void readsMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000000000L;
        info.availMem = 1500000000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        Memory memory = new Memory(context);
        assertEquals(4000000000L, memory.getUsage().getTotal());
        assertEquals(2500000000L, memory.getUsage().getUsed());
    }

    @Test
    public void readsCpuLoad() {
        double load = new CPU(context).getUsage().getValue();
        assertTrue(load >= 0 && load <= 100);
    }
}
