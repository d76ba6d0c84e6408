package com.android.easyapi.device.functions;

/**
 * The calls BrowserPolicyController makes available.
 */
public interface BrowserApi {

    boolean setCookiesEnabled(boolean enable);

    boolean isJavaScriptEnabled();

    boolean setAutoFillEnabled(boolean enable);

    boolean setJavaScriptEnabled(boolean enable);

    boolean setForceFraudWarningEnabled(boolean enable);

    boolean isAutoFillEnabled();

    boolean setPopupsEnabled(boolean enable);

    boolean isForceFraudWarningEnabled();

    boolean isPopupsEnabled();

    boolean isCookiesEnabled();
}
