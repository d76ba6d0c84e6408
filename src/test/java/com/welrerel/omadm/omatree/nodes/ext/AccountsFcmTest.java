package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.LocalBroadcasts;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsFcmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final OmaTreeEngine engine = new OmaTreeEngine(app, null);

    @After
    public void tearDown() throws Exception {
        LocalBroadcasts.forget();
    }

    @Test
    public void managedAccountTokenIsHandedOnAndItsStatusRead() throws Exception {
        final List<String> tokens = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra(EventsBroadcaster.EXTRA_TOKEN));
            }
        }, new IntentFilter(EventsBroadcaster.EVENT_ADD_MANAGED_ACCOUNT));

        assertEquals(200, engine.AddNode(new OmaTreeItem("./Ext/Accounts/ManagedAccount/ActivationToken", "chr", null, "token-1")));
        assertEquals(405, engine.AddNode(new OmaTreeItem("./Ext/Accounts/ManagedAccount/ActivationToken", "chr", null, "")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokens.size());
        assertEquals("token-1", tokens.get(0));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AddManagedAccountTask", 200).commit();
        assertEquals("200", engine.GetNode("./Ext/Accounts/ManagedAccount/PlayServices/UpdateStatus").Data);
    }

    @Test
    public void fcmTokenStatusIsReportedOnceAfterTheTokenIsRead() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Token", "fcm-token").commit();
        assertEquals("0", engine.GetNode("./Ext/FCM/TokenStatus").Data);

        assertEquals("fcm-token", engine.GetNode("./Ext/FCM/RegistrationID").Data);

        assertEquals("1", engine.GetNode("./Ext/FCM/TokenStatus").Data);
        assertEquals("0", engine.GetNode("./Ext/FCM/TokenStatus").Data);
    }
}
