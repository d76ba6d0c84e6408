// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.browser;

/** Settings of the device's browser. */
public class BrowserPolicy {

    public boolean setCookiesSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getCookiesSetting() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setJavaScriptSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getJavaScriptSetting() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAutoFillSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getAutoFillSetting() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setForceFraudWarningSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getForceFraudWarningSetting() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setPopupsSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getPopupsSetting() {
        throw new SecurityException("Knox licence not activated");
    }
}
