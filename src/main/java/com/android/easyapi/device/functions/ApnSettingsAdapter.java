/*
 * Exposes APN management through ApnSettingsOperations by forwarding each call, with its arguments
 * and return value unchanged, to the Knox ApnSettingsPolicy that the constructor takes from an
 * EnterpriseDeviceManager. The id that createApnSettings returns is the key the other methods use
 * to look up, delete or mark an APN as preferred.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import java.util.List;

public class ApnSettingsAdapter implements ApnSettingsOperations {
    private ApnSettingsPolicy policy;

    /**
     * Package-private, so only code in this package builds the adapter; the policy is fetched once
     * here and reused by every method.
     */
    ApnSettingsAdapter (EnterpriseDeviceManager edm) {
        policy = edm.getApnSettingsPolicy();
    }

    @Override
    public ApnSettings getApnSettings(long id) {
        return policy.getApnSettings(id);
    }

    @Override
    public long createApnSettings(ApnSettings settings) {
        return policy.createApnSettings(settings);
    }

    @Override
    public List<ApnSettings> getApnList() {
        return policy.getApnList();
    }

    @Override
    public boolean deleteApn(long id) {
        return policy.deleteApn(id);
    }

    @Override
    public ApnSettings getPreferredApnSettings() {
        return policy.getPreferredApnSettings();
    }

    @Override
    public boolean setPreferredApn(long id) {
        return policy.setPreferredApn(id);
    }
}
