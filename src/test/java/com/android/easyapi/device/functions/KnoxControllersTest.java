package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnoxControllersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void browserPolicySetThroughOneControllerIsReadThroughTheNext() {
        assertTrue(SamsungPolicyManager.getInstance(context).getBrowserPolicy().setJavaScriptEnabled(false));
        assertFalse(SamsungPolicyManager.getInstance(context).getBrowserPolicy().isJavaScriptEnabled());
        assertTrue(SamsungPolicyManager.getInstance(context).getBrowserPolicy().setJavaScriptEnabled(true));
        assertTrue(SamsungPolicyManager.getInstance(context).getBrowserPolicy().isJavaScriptEnabled());
    }

    @Test
    public void firewallDenyRuleIsReadBackAndCleared() {
        FirewallController firewall = new FirewallController(EnterpriseDeviceManager.getInstance(context));
        firewall.clearDomainRules();
        List<String> denied = Arrays.asList("ads.example.com", "tracker.example.net");
        assertTrue(firewall.setDenyDomains(denied));
        assertEquals(denied, new FirewallController(EnterpriseDeviceManager.getInstance(context)).getDenyDomains2());
        assertTrue(firewall.clearDomainRules());
    }
}
