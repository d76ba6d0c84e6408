/*
 * Reacts to device-admin and system broadcasts for the app's management role. Each broadcast first
 * passes through onReceive, which builds a DeviceAdminController into the shared admin field
 * before handling the action itself or handing it to the superclass, which calls the matching
 * callback. When provisioning completes, activation values from the admin extras bundle are stored
 * in ActivationPreferences. The app then launches its main activity, or installs a Wi-Fi network
 * and may give up device ownership, or disables itself when it owns neither role. Boot reapplies
 * stored password policy, and unlocking rechecks password sufficiency.
 */
package com.welrerel.omadm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.androidforwork.utils.NotifyUser;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.security.QuickActions;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.util.Objects;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver{

    /**
     * Boolean extra, set to true on the launch intent that is started once profile-owner
     * provisioning completes.
     */
    public static final String LAUNCH_ACTIVATION = "launch_activation";
    private static final String TAG = DeviceAdminReceiver.class.getSimpleName();
    /**
     * Assigned at the top of every onReceive call; callbacks reached through super.onReceive and
     * restorePasswordPolicy depend on it having been set there first.
     */
    private DeviceAdminController admin;

    /**
     * Built from the application context, so any caller context yields the same component; it
     * identifies this receiver as the admin for setProfileName and setProfileEnabled.
     */
    public static ComponentName getComponentName(Context context){
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Android shows the returned text to the user as a warning before the admin is
        // deactivated.
        return context.getResources().getString(R.string.admin_disable_msg);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // The service is suspended before the superclass runs its own disable handling.
        ActivationUtils.suspendService(context);
        super.onDisabled(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        LogUtils.debug(TAG, "Password has changed", context);
        PolicyComplianceManager.onPasswordChanged(context);
        try {
            // Pauses 200 ms on the broadcast thread before the check; any exception from the pause
            // or the check is logged and swallowed, so the callback always returns normally.
            Thread.sleep(200);
            // Uses the admin field, which onReceive assigned before super.onReceive dispatched to
            // this callback.
            QuickActions.checkPasswordSufficiency(context, admin, true);
        }catch (Exception e){
            LogUtils.logException(e);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        //  Only work if we're on android version 6 or over
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the method does nothing at all, not even naming the profile.
            return;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // This local admin hides the field; the device-owner branch reaches the controller through
        // this.admin.
        ComponentName admin = getComponentName(context);
        PersistableBundle admin_extras = intent.getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");
        // The device-owner branch reads its ztp_extra_* keys from this bundle.
        PersistableBundle ztp_extras = intent.getParcelableExtra("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");

        // Set a name for the profile
        if (dpm != null){
            dpm.setProfileName(admin, context.getString(R.string.app_name));
        }

        LogUtils.info("Rica: ", "PROVISIONING COMPLETE", context);
        // Starts empty and becomes null if the bundle lacks the key, because getString returns
        // null for absent keys; the check further down handles both cases.
        String activationMode = "";
        if(admin_extras != null) {
            activationMode = admin_extras.getString("activation_mode");
        }
        //If the user activates the work profile
        if(ProvisioningStateUtil.isProfileOwner(context)) {
            LogUtils.info("Android 10", "Showing notif", context);
            NotifyUser.showNotifProfileReady(context);

            LogUtils.debug(TAG, "Profile Provisioning Complete: Profile Owner", context);
            // Enable the profile
            dpm.setProfileEnabled(admin);
            LogUtils.info("Android 10", "We set the data", context);

            //Save data
            if (admin_extras != null) {
                String msisdn = admin_extras.getString("msisdn");
                String activationCode = admin_extras.getString("activation_code");
                String connectionUrl = admin_extras.getString("connection_url");

                final ActivationPreferences prefs = new ActivationPreferences(context);
                // Each value is saved only when present and non-empty, so a missing key leaves the
                // value already stored in preferences unchanged.
                if (msisdn != null && !msisdn.equals("")) {
                    prefs.setMsisdn(msisdn);
                }

                if (activationCode != null && !activationCode.equals("")) {
                    prefs.setActivationCode(activationCode);
                }

                if (activationMode != null && !activationMode.equals("")) {
                    prefs.setAppActivationMode(activationMode);
                }

                if (connectionUrl != null && !connectionUrl.equals("")) {
                    prefs.setWPActivationUrl(connectionUrl);
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
            // context rather than from an Activity.
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            i.putExtra(LAUNCH_ACTIVATION,true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            LogUtils.info("Android 10", "receiver complete", context);
        }
        //If it's not a managed profile..
        else if(ProvisioningStateUtil.isDPCDeviceOwner(context)){
            LogUtils.debug(TAG, "Profile Provisioning Complete: Device Owner", context);

            // Empty defaults let the later isEmpty and equals calls run without null checks when
            // the bundle or a key is missing.
            String identifier = "";
            String activationCode = "";
            String wifiSSID = "";
            String activationModeAuto = "";
            String wifiKey = "";

            if (ztp_extras != null) {
                // get returning null means the key is absent, so the default is kept and only a
                // log line is written.
                if (ztp_extras.get("ztp_extra_identifier") == null) {
                    LogUtils.info(TAG + "-ztp", "No identifier extra found", context);
                } else {
                    identifier = ztp_extras.getString("ztp_extra_identifier");
                    LogUtils.info(TAG + "-ztp", "Identifier extra: " + identifier, context);
                }

                if (ztp_extras.get("ztp_extra_activation_code") == null) {
                    LogUtils.info(TAG + "-ztp", "No activation code extra found", context);
                } else {
                    activationCode = ztp_extras.getString("ztp_extra_activation_code");
                    LogUtils.info(TAG + "-ztp", "ActivationCode extra: " + activationCode, context);
                }

                if (ztp_extras.get("ztp_extra_activation_mode") == null) {
                    LogUtils.info(TAG + "-ztp", "No activation mode extra found", context);
                } else {
                    activationModeAuto = ztp_extras.getString("ztp_extra_activation_mode");
                    LogUtils.info(TAG + "-ztp", "Activation Mode extra: " + activationModeAuto, context);
                }

                if (ztp_extras.get("ztp_extra_wifi_ssid") == null) {
                    LogUtils.info(TAG + "-ztp", "No WIFI SSID found", context);
                } else {
                    wifiSSID = ztp_extras.getString("ztp_extra_wifi_ssid");
                    LogUtils.info(TAG + "-ztp", "WIFI SSID extra: " + wifiSSID, context);
                }

                if (ztp_extras.get("ztp_extra_wifi_key") == null) {
                    LogUtils.info(TAG + "-ztp", "No wifi key found", context);
                } else {
                    wifiKey = ztp_extras.getString("ztp_extra_wifi_key");
                    LogUtils.info(TAG + "-ztp", "WIFI Key extra found", context);
                }
            } else {
                LogUtils.info(TAG + "-ztp", "No extras found", context);
            }

            //We set the values
            if (!identifier.isEmpty()) {
                new ActivationPreferences(context).setMsisdn(identifier);
                new ActivationPreferences(context).setActivationCode(activationCode);
                LogUtils.info(TAG + "-ztp", "Set the DB values", context);
            }

            if (wifiSSID != null && !wifiSSID.equals("")) {
                LogUtils.info(TAG + "-ztp", "Installing the wifi config", context);
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = MobitUtils.quote(wifiSSID);
                // A key selects WPA_PSK with that pre-shared key; without one, the network is
                // added as open with KeyMgmt.NONE.
                if (wifiKey != null && !wifiKey.isEmpty()) {
                    wifiConfig.preSharedKey = MobitUtils.quote(wifiKey);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                } else {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                // On API 31 and above, addNetworkPrivileged returns a result that holds a status
                // code and a network id. Any exception is logged so provisioning continues on to
                // launching the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        //For ANDROID 12 above
                        WifiManager.AddNetworkResult wifiCfg = wifiManager.addNetworkPrivileged(wifiConfig);
                        LogUtils.info(TAG + "-ztp", "Wifi install result: " + wifiCfg.statusCode, context);
                        wifiManager.enableNetwork(wifiCfg.networkId, true);
                    }catch (Exception e){
                        LogUtils.info(TAG, "Exception caught: " + e.getCause() + " and: " + e.getMessage(), context);
                    }
                }else{
                    //For ANDROID 11 below
                    int netId = wifiManager.addNetwork(wifiConfig);
                    LogUtils.info(TAG + "-ztp", "Wifi install result: " + netId, context);
                    wifiManager.enableNetwork(netId, true);
                }
                LogUtils.info(TAG + "-ztp", "Completed Installing the wifi config", context);
            }


            // Only the exact value "WORK" triggers this: the mode is stored, then the admin is
            // removed and device ownership is cleared. isDeviceOwnerApp confirms the result, and
            // any failure is logged before the flow continues.
            if (activationModeAuto.equals("WORK")) {
                new ActivationPreferences(context).setAppActivationMode(activationModeAuto);
                try{
                    DevicePolicyManager devicePM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ActivationUtils.removeDeviceAdmin(context);
                    devicePM.removeActiveAdmin(this.admin.getComponent());
                    devicePM.clearDeviceOwnerApp(context.getPackageName());
                    if(!devicePM.isDeviceOwnerApp(context.getPackageName())) LogUtils.log("Removed Device Owner");
                }catch (Exception e){
                    LogUtils.info("Rica", "Back pressed to remove owner failed.",context);
                }
            }

            // Launched without the LAUNCH_ACTIVATION extra, unlike the profile-owner branch.
            Intent toMainUI = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            toMainUI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(toMainUI);

        }else{
            // Neither owner role: the app is marked as not the profile owner and the whole package
            // is disabled. DONT_KILL_APP keeps the running process alive while this finishes.
            LogUtils.debug(TAG, "Profile Provisioning Complete: Not the owner app.", context);
            new ActivationPreferences(context).setAfwProfileOwner(false);
            LogUtils.info(TAG, "Disabling Personal Side DPC", context);
            context.getPackageManager().setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.verbose("Rica: ", "Received");
        // A fresh controller is built for every broadcast, so each callback and
        // restorePasswordPolicy see one tied to this receiver class.
        admin = new DeviceAdminController(context, getClass());
        admin.setAdminClass(getClass());

        /*
         * Called when we get a broadcast from Android
         */
        LogUtils.verbose(TAG, "Action: " + intent.getAction());

        // Check if the broadcast is telling us that the managed profile has been created.
        if (DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED.equals(intent.getAction())) {
            LogUtils.debug(TAG, "ACTION_MANAGED_PROFILE_PROVISIONED", context);

            // As profile owner, this action only logs; provisioning setup happens in
            // onProfileProvisioningComplete.
            if (ProvisioningStateUtil.isProfileOwner(context)) {
                LogUtils.log(ProvisioningStateUtil.isDPCDeviceOwner(context) ? "We are Device owner AND profile owner, we should die." : "We are profile owner, we should not die.");
                LogUtils.debug(TAG, "Profile Owner App", context);
                LogUtils.info("Rica: ", "Profile Owner App", context);

            } else if (ProvisioningStateUtil.isDPCDeviceOwner(context)){
                // As device owner, the app is marked activated and the main activity starts 5000
                // ms later. The Handler posts to the looper of the thread running onReceive, and
                // the intent is a copy of the launch intent with an FMWPActivation extra.
                new ActivationPreferences(context).setAppActivationStatus(true);
                LogUtils.log("We are device owner, we do not get disabled");
                //Launch
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                        i.putExtra("FMWPActivation", true);
                        context.startActivity(i);
                    }
                }, 5000);
            }else{
                // Only the launcher activity component is disabled here, not the whole package as
                // in onProfileProvisioningComplete. requireNonNull throws if the package has no
                // launch intent or that intent has no component.
                new ActivationPreferences(context).setAfwProfileOwner(false);
                LogUtils.info(TAG, "Disabling Personal Side DPC", context);
                PackageManager pm  = context.getPackageManager();
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                Objects.requireNonNull(launchIntent);
                ComponentName componentName = launchIntent.getComponent();
                Objects.requireNonNull(componentName);
                pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
            }
        } else if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            LogUtils.debug(TAG, "Boot completed detected in DeviceAdminReceiver", context);
            // Boot is handled here alone; the password-sufficiency check below is not run on boot.
            restorePasswordPolicy(context);
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ||
                Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Each unlock rechecks the password, passing false where onPasswordChanged passes
            // true.
            QuickActions.checkPasswordSufficiency(context, admin, false);
        }else if("android.app.action.DEVICE_ADMIN_DISABLED".equals(intent.getAction())){
            LogUtils.info(TAG, "We do nothing, this will turn the app to device admin.", context);

        }
        else {
            // Actions not handled above go to the framework's dispatch, which calls the callbacks
            // in this class such as onPasswordChanged and onProfileProvisioningComplete.
            super.onReceive(context, intent);
        }
    }

    /**
     * Reapplies password quality, minimum length, the failed-attempts wipe limit and the lock
     * timeout from PasswordPolicyPreferences, logging minimum length before and after.
     */
    public void restorePasswordPolicy(Context context){
        // Restores only when admin.isAdminActive() returns true and the app is marked activated.
        // Otherwise device policy is left untouched.
        if(admin.isAdminActive() && new ActivationPreferences(context).getAppActivationStatus()){
            LogUtils.debug(TAG, "Restoring Password Policy from Preferences",context);
            PasswordPolicyPreferences passwordPolicyPreferences = new PasswordPolicyPreferences(context);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            LogUtils.debug(TAG, "before: Min Length in prefs: " + passwordPolicyPreferences.getPasswordMinimumLength(),context);
            LogUtils.debug(TAG, "before: Min Length on device: " + devicePolicyManager.getPasswordMinimumLength(admin.getComponent()),context);
            devicePolicyManager.setPasswordQuality(admin.getComponent(), passwordPolicyPreferences.getPasswordQuality());
            // Reads the quality back from the device rather than from preferences. Minimum length
            // is applied only when that quality is at least PASSWORD_QUALITY_NUMERIC; for example,
            // a stored quality of PASSWORD_QUALITY_UNSPECIFIED leaves the device's length
            // unchanged.
            if (devicePolicyManager.getPasswordQuality(admin.getComponent()) >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC){
                devicePolicyManager.setPasswordMinimumLength(admin.getComponent(), passwordPolicyPreferences.getPasswordMinimumLength());
            }

            // These two limits are applied whatever the quality, using the stored values as they
            // are.
            devicePolicyManager.setMaximumFailedPasswordsForWipe(admin.getComponent(),passwordPolicyPreferences.getMaximumFailedPasswordsForWipe());
            devicePolicyManager.setMaximumTimeToLock(admin.getComponent(), passwordPolicyPreferences.getMaximumTimeToLock());

            LogUtils.debug(TAG, "after: Min Length in prefs: " + passwordPolicyPreferences.getPasswordMinimumLength(),context);
            LogUtils.debug(TAG, "after: Min Length on device: " + devicePolicyManager.getPasswordMinimumLength(admin.getComponent()),context);
        }
    }
}
