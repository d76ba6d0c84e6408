/*
 * Derives the server page URLs from the stored MSISDN during construction: its prefix picks a base
 * URL string resource, and each page path resource is appended to that base. The four public URL
 * fields are filled once here and then logged at verbose level by print.
 */
package com.welrerel.omadm.localization;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;

/**
 * Connectivity settings (server URLs), chosen by the prefix of the stored license ID.
 */
public class ConnectivityConfigs {
    private static final String TAG = "ConnectivityConfigs";
    private static final String CODE_ALFA = "10";
    private static final String CODE_SOLUBEC = "20";

    String base_url = "";

    public String enrollment_url = "";
    public String msisdn_activation_url = "";
    public String terms_conditions_url = "";
    public String privacy_policy_url = "";

    String licenseID = "";

    public ConnectivityConfigs(Context context) {
        int base_url_id;
        ActivationPreferences activationPreferences = new ActivationPreferences(context);
        licenseID = activationPreferences.getMsisdn();
        // The "20" prefix is tested first. Any other value, including "10" and an empty ID, gets
        // the welrerel base, so the last two branches differ only in their log message. For
        // example, "2012" selects the solubec base.
        if (licenseID.startsWith(CODE_SOLUBEC)) {
            LogUtils.f("Rica", "Code Solubec", context);
            base_url_id = R.string.solubec_base_url;
        } else if (licenseID.startsWith(CODE_ALFA)) {
            LogUtils.f("Rica", "Code alfa", context);
            base_url_id = R.string.welrerel_base_url;
        } else {
            LogUtils.f("Rica", "Code correct", context);
            base_url_id = R.string.welrerel_base_url;
        }

        base_url = context.getString(base_url_id);
        // The URLs are plain concatenation with no separator added, so the base and page strings
        // must join directly.
        enrollment_url = base_url + context.getString(R.string.activation_page);
        msisdn_activation_url = base_url + context.getString(R.string.msisdn_activation_page);
        terms_conditions_url = base_url + context.getString(R.string.terms_conditions_page);
        privacy_policy_url = base_url + context.getString(R.string.privacy_policy_page);

        print();
    }

    public static boolean isConfigurable(Context context) {
        return false;
    }

    public void print() {
        LogUtils.verbose(TAG, enrollment_url);
        LogUtils.verbose(TAG, msisdn_activation_url);
        LogUtils.verbose(TAG, terms_conditions_url);
        LogUtils.verbose(TAG, privacy_policy_url);
    }
}
