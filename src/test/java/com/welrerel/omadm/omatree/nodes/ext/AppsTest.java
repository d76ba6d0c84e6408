package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.Base64;

import com.welrerel.omadm.LocalBroadcasts;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private OmaTreeItem item(String uri, String data, boolean more) {
        return new OmaTreeItem(uri, "chr", null, data, more);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcasts.forget();
    }

    @Test
    public void appsAreListedReceivedInChunksAndUninstalled() throws Exception {
        install("com.samsung.notes");
        install("com.example.victim");
        OmaTreeEngine engine = new OmaTreeEngine(app, null);

        assertTrue(Arrays.asList(engine.GetNode("./Ext/Apps/Installed").Data.split("/")).contains("com.samsung.notes"));
        assertEquals("Name=com.samsung.notes;Version=1.0;System=0", engine.GetNode("./Ext/Apps/Installed/com.samsung.notes/Data").Data);

        byte[] first = { 'P', 'K', 3, 4 };
        byte[] second = { 9, 8, 7 };
        assertEquals(200, engine.AddNode(item("./Ext/Apps/Installed/1/Name", "apps/new.apk", false)));
        assertEquals(213, engine.AddNode(item("./Ext/Apps/Installed/1/Apk", Base64.encodeToString(first, Base64.DEFAULT), true)));
        assertEquals(200, engine.AddNode(item("./Ext/Apps/Installed/1/Apk", Base64.encodeToString(second, Base64.DEFAULT), false)));
        assertArrayEquals(new byte[] { 'P', 'K', 3, 4, 9, 8, 7 },
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "apps/new.apk").toPath()));

        assertEquals(200, engine.AddNode(item("./Ext/Apps/RemoveApp/ProductID", "com.example.victim", false)));
        assertEquals(200, engine.AddNode(item("./Ext/Apps/RemoveApp/NotificationId", "7", false)));
        assertEquals(200, engine.ExecuteNode("./Ext/Apps/RemoveApp/Uninstall"));
        Intent uninstalled = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("public_app_uninstalled", uninstalled.getAction());
        assertEquals("com.example.victim", uninstalled.getStringExtra("packageIdentifier"));

        assertEquals(200, engine.DeleteNode("./Ext/Apps/Installed/com.example.victim"));
        assertEquals("package:com.example.victim", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void publicAppIsOfferedWithTheDefaultNotificationIdAfterAClear() {
        OmaTreeEngine engine = new OmaTreeEngine(app, null);
        assertEquals(200, engine.AddNode(item("./Ext/Apps/PublicApp/NotificationId", "7", false)));
        assertEquals(200, engine.ExecuteNode("./ClearCache"));

        assertEquals(200, engine.AddNode(item("./Ext/Apps/PublicApp/ProductID", "org.example.app", false)));
        assertEquals(200, engine.ExecuteNode("./Ext/Apps/PublicApp/Install"));
        Intent offered = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("public_app_installed", offered.getAction());
        assertEquals("org.example.app", offered.getStringExtra("packageIdentifier"));
        assertEquals(60, offered.getIntExtra("installNotificationId", 0));
    }
}
