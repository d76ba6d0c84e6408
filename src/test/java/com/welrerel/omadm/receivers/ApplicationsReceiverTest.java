package com.welrerel.omadm.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.UninstallAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void post(String tag, int id) {
        nm.notify(tag, id, new Notification.Builder(app, "c").setContentTitle("t").build());
    }

    @Test
    public void packageAddedClearsItsDownloadNotice() {
        ApplicationInfoDB db = ApplicationInfoDB.open(app);
        InstallAppInfo info = new InstallAppInfo();
        info.packageName = "org.example.app";
        info.file_path = app.getCacheDir() + "/gone.apk";
        info.file_size = 10L;
        info.file_lastmodified = 1L;
        info.notification_id = 300;
        info.notification_tag = "Apps";
        db.add(info);
        db.close();
        post("Apps", 300);

        ApplicationsReceiver.getInstance().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.app")));

        assertNull(shadowOf(nm).getNotification("Apps", 300));
        db = ApplicationInfoDB.open(app);
        assertEquals(0, db.fetchApplicationInfo("org.example.app").length);
        db.close();
    }

    @Test
    public void packageRemovedClearsItsUninstallNotice() {
        ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(app);
        UninstallAppInfo info = new UninstallAppInfo();
        info.packageName = "org.example.app";
        info.notification_id = 301;
        db.add(info);
        db.close();
        post("Apps", 301);

        ApplicationsReceiver.getInstance().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.app")));

        assertNull(shadowOf(nm).getNotification("Apps", 301));
        db = ApplicationtoUninstallDB.open(app);
        assertEquals(0, db.fetchApplicationInfo("org.example.app").length);
        db.close();
    }
}
