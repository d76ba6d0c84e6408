// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.browser;

/** Settings of the device's browser; all allowed until an admin says otherwise. */
public class BrowserPolicy {

    private static boolean cookies = true;
    private static boolean javaScript = true;
    private static boolean autoFill = true;
    private static boolean forceFraudWarning = true;
    private static boolean popups = true;

    public boolean setCookiesSetting(boolean enable) {
        cookies = enable;
        return true;
    }

    public boolean getCookiesSetting() {
        return cookies;
    }

    public boolean setJavaScriptSetting(boolean enable) {
        javaScript = enable;
        return true;
    }

    public boolean getJavaScriptSetting() {
        return javaScript;
    }

    public boolean setAutoFillSetting(boolean enable) {
        autoFill = enable;
        return true;
    }

    public boolean getAutoFillSetting() {
        return autoFill;
    }

    public boolean setForceFraudWarningSetting(boolean enable) {
        forceFraudWarning = enable;
        return true;
    }

    public boolean getForceFraudWarningSetting() {
        return forceFraudWarning;
    }

    public boolean setPopupsSetting(boolean enable) {
        popups = enable;
        return true;
    }

    public boolean getPopupsSetting() {
        return popups;
    }
}
