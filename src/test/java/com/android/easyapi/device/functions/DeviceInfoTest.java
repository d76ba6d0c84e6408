package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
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
    public void readsStorage() {
        // 1000 blocks of 4096 bytes, 250 of them available
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        Storage storage = new Storage(context);
        assertEquals(4096000L, storage.dataStorage.getUsage().getTotal());
        assertEquals(3072000L, storage.dataStorage.getUsage().getUsed());
    }
}
