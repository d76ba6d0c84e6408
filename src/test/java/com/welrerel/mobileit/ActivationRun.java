package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.omatree.nodes.APTest;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.ManagementServer;

/**
 * An activation run from the launcher against the management-server stand-in, which must be
 * running already (stubs/standin/ManagementServer.java, on 127.0.0.1:8443 as activation_url says
 * and on 443 for its OMA-DM URL). It types the MSISDN and code (-Dmsisdn, -Dcode), validates,
 * accepts the terms, lets LoadingActivity activate, runs the sessions it starts and prints where
 * it ends. The device is a plain device admin whose IMEI is 356938035643809, its battery at 80%, with the
 * telephony APN table (content://telephony/carriers, as in APTest); -Dmanufacturer=samsung makes
 * it a Samsung device (Knox). Not part of the
 * test suite; run alone with
 * {@code mvn -B -ntp -q test -Dtest=ActivationRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationRun {

    @Test
    public void activateFromTheLauncher() throws Exception {
        String msisdn = System.getProperty("msisdn", "12345678");
        String code = System.getProperty("code", "123456");
        File trust = new File(System.getProperty("standin.dir", "target/standin"), "standin-trust.p12");
        HttpsURLConnection.setDefaultSSLSocketFactory(ManagementServer.trusting(trust).getSocketFactory());

        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        Robolectric.setupContentProvider(APTest.Carriers.class, "telephony");
        ShadowBuild.setManufacturer(System.getProperty("manufacturer", Build.MANUFACTURER));

        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        while (device.getNextStartedActivity() != null) { }
        System.out.println("=== launcher: typing " + msisdn + " and the code, Validate");
        screen.licenseIdText.setText(msisdn);
        screen.activationCodeText.setText(code);
        screen.validateButton.performClick();
        System.out.println("=== terms shown, OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = device.getNextStartedActivity();
        System.out.println("=== " + next.getComponent().getShortClassName() + " msisdn=" + next.getStringExtra("msisdn"));
        Robolectric.buildActivity(LoadingActivity.class, next).setup();

        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = device.getNextStartedService();
            if (service != null && service.getComponent().getClassName().equals(Session.class.getName())) {
                System.out.println("=== session started");
                Robolectric.buildService(Session.class, service).create().startCommand(0, 1);
            }
            next = device.getNextStartedActivity();
            if (next != null) {
                System.out.println("=== " + next.getComponent().getShortClassName()
                        + (next.hasExtra("message") ? ": " + next.getStringExtra("message") : ""));
                return;
            }
            Thread.sleep(50);
        }
        assertEquals("LoadingActivity ended", "LoadingActivity still running");
    }
}
