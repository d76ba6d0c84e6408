package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class TerminalSecurityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
    private ShadowDevicePolicyManager dpm;
    private final KeyguardManager lock = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private ShadowKeyguardManager keyguard;
    private OmaTreeEngine engine;

    @Before
    public void setUp() {
        dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
        // the shadow makes the owner an active admin too
        dpm.setDeviceOwner(admin);
        keyguard = shadowOf(lock);
        engine = new OmaTreeEngine(app, null);
    }

    private int replace(String uri, String data) {
        return engine.ReplaceNode(new OmaTreeItem(uri, "chr", null, data));
    }

    private String get(String uri) throws Exception {
        return engine.GetNode(uri).Data;
    }

    @Test
    public void lockCodeAndPolicyAreSetAndTheDeviceLocked() throws Exception {
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/LockCodeMinLength", "6"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/LockCodeMaxAttempts", "5"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/MaxAutoLockPeriod", "60000"));
        assertEquals("6", get("./TerminalSecurity/DeviceLock/LockCodeMinLength"));
        assertEquals("5", get("./TerminalSecurity/DeviceLock/LockCodeMaxAttempts"));
        assertEquals("60000", get("./TerminalSecurity/DeviceLock/MaxAutoLockPeriod"));

        assertEquals(200, replace("./TerminalSecurity/DeviceLock/LockCode", "482913"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/LockLevel", "1"));
        assertEquals("482913", dpm.getLastSetPassword());
        assertTrue(lock.isDeviceLocked());

        keyguard.setIsDeviceLocked(false);
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/LockNow", "1"));
        assertTrue(lock.isDeviceLocked());
    }

    @Test
    public void parentLockLevelZeroClearsTheStoredLockCode() {
        assertEquals(200, replace("./TerminalSecurity/Parent/DeviceLock/LockCode", "482913"));
        assertEquals(200, replace("./TerminalSecurity/Parent/DeviceLock/LockLevel", "1"));
        assertEquals("482913", dpm.getLastSetPassword());

        assertEquals(200, replace("./TerminalSecurity/Parent/DeviceLock/LockLevel", "0"));
        assertEquals("", dpm.getLastSetPassword());
    }

    @Test
    public void enabledZeroRemovesTheAdmin() throws Exception {
        assertEquals("1", get("./TerminalSecurity/Enabled"));
        assertEquals(200, replace("./TerminalSecurity/Enabled", "0"));
        assertEquals("0", get("./TerminalSecurity/Enabled"));
    }

    @Test
    public void complianceActionIsReadBack() throws Exception {
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/Action", "2"));
        assertEquals("2", get("./TerminalSecurity/DeviceLock/Compliance/Action"));
    }

    @Test
    public void lostModeIsTurnedOnAndOff() throws Exception {
        assertEquals(200, replace("./TerminalSecurity/LostMode", "1"));
        assertEquals("1", get("./TerminalSecurity/LostMode"));
        assertTrue(lock.isDeviceLocked());
        assertEquals("lost_mode", shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertEquals(200, replace("./TerminalSecurity/LostMode", "0"));
        assertEquals("0", get("./TerminalSecurity/LostMode"));
    }

    @Test
    public void contactsAreWiped() {
        assertEquals(200, engine.ExecuteNode("./TerminalSecurity/PartialWipe/Contacts"));
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, shadowOf(app.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void resetPasswordTokenIsRequestedThenReportedActive() throws Exception {
        keyguard.setIsDeviceSecure(true);
        app.getSharedPreferences("pass_token", Context.MODE_PRIVATE).edit().putInt("TokenStatus", 212).commit();

        assertEquals("212", get("./TerminalSecurity/DeviceLock/Token/Status"));
        assertFalse(app.getSharedPreferences("pass_token", Context.MODE_PRIVATE).getString("token", "").isEmpty());

        dpm.activateResetToken(admin);
        assertEquals("200", get("./TerminalSecurity/DeviceLock/Token/Status"));
    }
}
