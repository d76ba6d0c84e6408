/*
 * Exposes browser settings for cookies, JavaScript, autofill, pop-ups and forced fraud warnings
 * through BrowserApi by forwarding each call to a Knox BrowserPolicy obtained once at
 * construction. Each setter returns the policy's boolean result unchanged and each getter reads
 * the current setting back, so success and state come entirely from the policy.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.browser.BrowserPolicy;

public class BrowserPolicyController implements BrowserApi {

    /**
     * Set once in the constructor and used by every method; there is no other way to replace it.
     */
    private BrowserPolicy policy;


    /**
     * Package-private, so instances are created by code in this package.
     */
    BrowserPolicyController(EnterpriseDeviceManager edm) {
        policy = edm.getBrowserPolicy();
    }

    @Override
    public boolean setCookiesEnabled(boolean enable) {
        return policy.setCookiesSetting(enable);
    }

    @Override
    public boolean isJavaScriptEnabled() {
        return policy.getJavaScriptSetting();
    }

    @Override
    public boolean setAutoFillEnabled(boolean enable) {
        return policy.setAutoFillSetting(enable);
    }

    @Override
    public boolean setJavaScriptEnabled(boolean enable) {
        return policy.setJavaScriptSetting(enable);
    }

    @Override
    public boolean setForceFraudWarningEnabled(boolean enable) {
        return policy.setForceFraudWarningSetting(enable);
    }

    @Override
    public boolean isAutoFillEnabled() {
        return policy.getAutoFillSetting();
    }

    @Override
    public boolean setPopupsEnabled(boolean enable) {
        return policy.setPopupsSetting(enable);
    }

    @Override
    public boolean isForceFraudWarningEnabled() {
        return policy.getForceFraudWarningSetting();
    }

    @Override
    public boolean isPopupsEnabled() {
        return policy.getPopupsSetting();
    }

    @Override
    public boolean isCookiesEnabled() {
        return policy.getCookiesSetting();
    }

}
