package com.welrerel.omadm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoDBTest {

    @Test
    public void storesAndFindsAnInstallNoticeByPackage() {
        ApplicationInfoDB db = ApplicationInfoDB.open(RuntimeEnvironment.getApplication());
        InstallAppInfo info = new InstallAppInfo();
        info.packageName = "org.example.app";
        info.file_path = "/sdcard/app.apk";
        info.file_size = 1024L;
        info.file_lastmodified = 1L;
        info.notification_id = 17;
        info.notification_tag = "Dpc_Notification";
        Long id = db.add(info);
        InstallAppInfo[] found = db.fetchApplicationInfo("org.example.app");
        assertEquals(1, found.length);
        assertEquals(Integer.valueOf(17), found[0].notification_id);
        db.delete(id);
        assertNull(db.get(id));
        db.close();
    }
}
