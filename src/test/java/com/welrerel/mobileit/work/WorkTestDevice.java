package com.welrerel.mobileit.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerel.omadm.DeviceAdminReceiver;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The device the Android-for-Work tests run on: Play services and the Play Store installed. */
final class WorkTestDevice {

    static void setUp(Application app, boolean deviceOwner) {
        // Process singletons outlive a test's application under Robolectric: start from fresh ones.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ManagedAccountEventsReceiver.class, "instance", null);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        if (deviceOwner) {
            shadowOf(dpm).setDeviceOwner(admin);
        }
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, deviceOwner ? 1 : 0);
        install(app, "com.android.vending", 80711100);
    }

    static void install(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
