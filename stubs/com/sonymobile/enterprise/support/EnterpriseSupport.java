package com.sonymobile.enterprise.support;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Sony enterprise SDK's feature support query, which can't be had. A feature is
 * supported unless it needs hardware the device lacks (PackageManager system features).
 */
public class EnterpriseSupport {

    public enum Feature {
        DISABLE_WIFI(PackageManager.FEATURE_WIFI),
        DISABLE_BLUETOOTH(PackageManager.FEATURE_BLUETOOTH),
        DISABLE_NFC(PackageManager.FEATURE_NFC),
        DISABLE_ROAMING(PackageManager.FEATURE_TELEPHONY),
        DISABLE_AUTOSYNC_WHEN_ROAMING(PackageManager.FEATURE_TELEPHONY),
        DISABLE_TETHERING(PackageManager.FEATURE_TELEPHONY),
        DISABLE_BROWSER(null),
        DISABLE_MAIL(null),
        DISABLE_NON_MARKET_APP_INSTALLATION(null),
        DISABLE_SCREEN_CAPTURE(null),
        DISABLE_SETTINGS(null),
        DISABLE_STORAGE_CARD(null),
        DISABLE_USB_MASS_STORAGE(PackageManager.FEATURE_USB_HOST),
        DISABLE_APPLICATION(null),
        PACKET_FILTER(null),
        ADD_REMOVE_EMAIL_ACCOUNT(null),
        ADD_EAS_ACCOUNT(null),
        ADD_REMOVE_VPN_CONFIGURATION(null),
        CONTROL_APN(PackageManager.FEATURE_TELEPHONY),
        INSTALL_UNINSTALL_APPLICATION(null);

        private final String systemFeature;

        Feature(String systemFeature) {
            this.systemFeature = systemFeature;
        }
    }

    private final Context context;

    public EnterpriseSupport(Context context) {
        this.context = context;
    }

    public boolean isFeatureSupported(Feature feature) {
        return feature.systemFeature == null
                || context.getPackageManager().hasSystemFeature(feature.systemFeature);
    }
}
