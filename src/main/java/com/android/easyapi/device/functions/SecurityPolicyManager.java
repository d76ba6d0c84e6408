package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;

/**
 * Storage encryption through the Knox DeviceSecurityPolicy. The setters report nothing, as the
 * policy's own do not.
 */
public class SecurityPolicyManager {

    private DeviceSecurityPolicy policy;

    SecurityPolicyManager(EnterpriseDeviceManager edm) {
        policy = edm.getDeviceSecurityPolicy();
    }

    public boolean isInternalStorageEncryptionEnabled() {
        return policy.isInternalStorageEncrypted();
    }

    public boolean isExternalStorageEncryptionEnabled() {
        return policy.isExternalStorageEncrypted();
    }

    public void setInternalStorageEncryption(boolean enable) {
        policy.setInternalStorageEncryption(enable);
    }

    public void setExternalStorageEncryption(boolean enable) {
        policy.setExternalStorageEncryption(enable);
    }
}
