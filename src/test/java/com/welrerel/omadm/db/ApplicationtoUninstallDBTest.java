package com.welrerel.omadm.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationtoUninstallDBTest {

    @Test
    public void storesAndClearsAnUninstallNotice() {
        ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(RuntimeEnvironment.getApplication());
        UninstallAppInfo info = new UninstallAppInfo();
        info.packageName = "org.example.old";
        info.notification_id = 55;
        Long id = db.add(info);
        UninstallAppInfo[] found = db.fetchApplicationInfo("org.example.old");
        assertEquals(1, found.length);
        assertEquals(Integer.valueOf(55), found[0].notification_id);
        db.delete(id);
        assertEquals(0, db.fetchApplicationInfo("org.example.old").length);
        db.close();
    }
}
