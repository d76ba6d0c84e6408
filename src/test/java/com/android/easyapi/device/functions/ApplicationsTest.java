package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    private static PackageInfo pkg(String name, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        return info;
    }

    @Test
    public void listsInstalledApplications() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(pkg("org.example.notes", "Notes", 0));
        shadowOf(context.getPackageManager()).installPackage(pkg("org.example.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM));

        Applications apps = new Applications(context);
        assertTrue(Arrays.asList(apps.installedApps.getIds()).contains("org.example.notes"));
        assertEquals("Notes", apps.getLabel("org.example.notes"));
        assertTrue(Arrays.asList(apps.installedApps.getUserPackages()).contains("org.example.notes"));
        assertFalse(Arrays.asList(apps.installedApps.getUserPackages()).contains("org.example.dialer"));
        assertTrue(apps.installedApps.isSystemApp("org.example.dialer"));
        assertFalse(apps.installedApps.isSystemApp("org.example.notes"));
    }
}
