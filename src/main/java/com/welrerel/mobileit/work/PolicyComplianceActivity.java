/*
 * Finishes device setup after provisioning by reading setup values from the admin extras bundle
 * and acting on them in onCreate. When the bundle is present, a non-empty identifier is saved with
 * the activation code, a non-empty SSID is added as a Wi-Fi network and enabled, and an activation
 * mode of WORK removes device admin and device owner. Afterwards, whether or not extras came, it
 * grants permissions and sets a restriction for com.google.android.gms when it still owns the
 * device or profile, enables the managed configurations proxy, sends an FRP config broadcast,
 * schedules the DPC launch and returns RESULT_OK. callEnsureWorkingEnvironment and
 * doAndroid12DOProvisioning form a separate retry loop.
 */
package com.welrerel.mobileit.work;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogUtils;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyController;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.protocol.util.MobitUtils;

public class PolicyComplianceActivity extends AppCompatActivity {

  private static final String TAG = "PolicyComplianceActivity";
  Context context;
  private DeviceAdminController admin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_policy_compliance);
    context = this;
    LogUtils.logInfo(TAG, "onCreate", this);

    LogUtils.logInfo(TAG, "We will proceed as we are android 12 or more", context);
    Intent intent = getIntent();
    admin = new DeviceAdminController(context, DeviceAdminReceiver.class);
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName adminComponent = DeviceAdminReceiver.getComponentName(context);
    // The bundle is optional; when it is missing only the steps after the extras block run.
    PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    if (dpm != null) {
      // Sets the profile name to the app name only when the DevicePolicyManager service was found.
      dpm.setProfileName(adminComponent, context.getString(R.string.app_name));
    }

    LogUtils.logInfo("Nora: ", "PROVISIONING COMPLETE for android 12", context);
    LogUtils.logDebug(TAG, "Profile Provisioning Complete: Device Owner 12", context);

    if (extras != null) {

      String identifier = "";
      String activationCode = "";
      String activationMode = "";
      String wifiSsid = "";
      String wifiKey = "";

      // Each extra falls back to an empty string when the key is missing or holds null, so the
      // later checks only have to test for empty values; for example a bundle with only
      // ztp_extra_wifi_ssid set leaves the other four as "".
      if (extras.get("ztp_extra_identifier") == null) {
        identifier = "";
        LogUtils.logInfo(TAG + "-ztp", "No identifier extra found", context);
      } else {
        //Get the identifier extra to update the identifier
        identifier = extras.getString("ztp_extra_identifier");

        LogUtils.logInfo(TAG + "-ztp", "Identifier extra: " + identifier, context);
      }

      if (extras.get("ztp_extra_activation_code") == null) {
        activationCode = "";
        LogUtils.logInfo(TAG + "-ztp", "No activation code extra found", context);
      } else {
        //Get the activation code extra to update the activation code
        activationCode = extras.getString("ztp_extra_activation_code");
        LogUtils.logInfo(TAG + "-ztp", "ActivationCode extra received", context);
      }

      if (extras.get("ztp_extra_activation_mode") == null) {
        activationMode = "";
        LogUtils.logInfo(TAG + "-ztp", "No activation mode extra found", context);
      } else {
        //Get the activation mode extra
        activationMode = extras.getString("ztp_extra_activation_mode");
        LogUtils.logInfo(TAG + "-ztp", "Activation Mode extra: " + activationMode, context);
      }

      if (extras.get("ztp_extra_wifi_ssid") == null) {
        wifiSsid = "";
        LogUtils.logInfo(TAG + "-ztp", "No WIFI SSID found", context);
      } else {
        //Get the WIFI SSID
        wifiSsid = extras.getString("ztp_extra_wifi_ssid");
        LogUtils.logInfo(TAG + "-ztp", "WIFI SSID extra: " + wifiSsid, context);
      }

      if (extras.get("ztp_extra_wifi_key") == null) {
        wifiKey = "";
        LogUtils.logInfo(TAG + "-ztp", "No wifi key found", context);
      } else {
        //Get the WIFI key
        wifiKey = extras.getString("ztp_extra_wifi_key");
        LogUtils.logInfo(TAG + "-ztp", "WIFI Key extra received", context);
      }

      // The activation code is saved only alongside a non-empty identifier, and is then saved even
      // if it is empty; without an identifier neither value is written.
      if (identifier != null && !identifier.isEmpty()) {
        //Set the extras to the database
        //Set the MSISDN
        ActivationPreferences act1 = new ActivationPreferences(context);
        act1.setMsisdn(identifier);

        //Set the activation code
        ActivationPreferences act2 = new ActivationPreferences(context);
        act2.setActivationCode(activationCode);

        LogUtils.logInfo(TAG + "-ztp", "Set the DB values", context);
      }


      // Wi-Fi is configured only for a non-empty SSID. A key gives WPA-PSK; no key gives an open
      // network.
      if (wifiSsid != null && !wifiSsid.equals("")) {
        //Setting the wifi info 
        LogUtils.logInfo(TAG + "-ztp", "Installing the wifi config", context);

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wc = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID or passphrase inside double quotes, and both
        // values pass through MobitUtils.quote before being set.
        wc.SSID = MobitUtils.quote(wifiSsid);
        if (wifiKey != null && !wifiKey.isEmpty()) {
          wc.preSharedKey = MobitUtils.quote(wifiKey);
          wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
          wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        LogUtils.logInfo(TAG + "-ztp", "Are we owner to install a wifi?: " + ProvisioningStateUtil.isDPCDeviceOwner(context), context);

        // API 31 and above use addNetworkPrivileged, which returns an AddNetworkResult holding a
        // status code and network id; older releases use addNetwork, which returns the id
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          LogUtils.logInfo(TAG + "-ztp", "Wifi install on Android 12+", context);
          final WifiManager.AddNetworkResult result = wifiManager.addNetworkPrivileged(wc);
          LogUtils.logInfo(TAG + "-ztp", "Wifi install result: " + result.statusCode, context);
          int netID = result.networkId;
          // Passing true to enableNetwork also asks the system to connect to the new network.
          wifiManager.enableNetwork(netID, true);
        } else {
          LogUtils.logInfo(TAG + "-ztp", "Wifi install on Android 11-", context);
          int netid = wifiManager.addNetwork(wc);
          LogUtils.logInfo(TAG + "-ztp", "Wifi install result: " + netid, context);
          wifiManager.enableNetwork(netid, true);
        }
        LogUtils.logInfo(TAG + "-ztp", "Completed Installing the wifi config", context);
      }

      // The match is exact and case-sensitive, so a value such as work does nothing; the mode is
      // saved before any removal is tried.
      if (activationMode != null && activationMode.equals("WORK")) {

        //setting Activation Mode
        ActivationPreferences act = new ActivationPreferences(context);
        act.setAppActivationMode(activationMode);

        try {

          // The three removal calls run in order inside one try block, so an exception in one
          // skips the rest and is only logged.
          ActivationUtils.removeDeviceAdmin(context);
          dpm.removeActiveAdmin(admin.getComponent());
          dpm.clearDeviceOwnerApp(context.getPackageName());
          // Logs only when the package is no longer device owner after the calls.
          if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
            LogUtils.log("Removed Device Owner");
          }

        } catch (Exception e) {
          LogUtils.logInfo("Nora", "Back pressed to remove owner failed.", context);
        }
      }

    } else {
      LogUtils.logInfo(TAG + "-ztp", "No extras found", context);
    }


    LogUtils.logInfo("Nora", "Launching DPC soon", context);
    // Everything from here runs whether or not extras were present. In WORK mode device owner and
    // admin were removed above; granting permissions and setting restrictions need owner rights,
    // so both are skipped then.
    boolean owner = dpm.isDeviceOwnerApp(context.getPackageName()) || dpm.isProfileOwnerApp(context.getPackageName());
    if (owner) {
      ProvisioningStateUtil.enablePermissions(context);
    }

    ComponentName admindevice = new ComponentName(context, DeviceAdminReceiver.class);
    // Turned on for the DeviceAdminReceiver component whether or not the app is still an owner.
    ManagedConfigurationsProxyController manageddpc = new ManagedConfigurationsProxyController(context, admindevice);
    manageddpc.enable();

    Bundle restrictions = new Bundle();
    LogUtils.logInfo(TAG, "Disabling Factory Reset Protection!", context);
    // The restriction is applied to com.google.android.gms only with owner rights, but the
    // broadcast below is sent either way.
    restrictions.putBoolean("disableFactoryResetProtectionAdmin", true);
    if (owner) {
      dpm.setApplicationRestrictions(admindevice, "com.google.android.gms", restrictions);
    }
    LogUtils.logInfo(TAG, "Sending broadcast: com.google.android.gms.auth.FRP_CONFIG_CHANGED", context);
    context.sendBroadcast(new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED"));
    // The launch is scheduled with a delay of 10000, and the activity returns RESULT_OK with an
    // empty intent and finishes right after scheduling it.
    ProvisioningStateUtil.LaunchDPCAfterDelay(context, 10000);
    setResult(RESULT_OK, new Intent());
    finish();
  }

  /**
   * Asks the work-account library to ensure a working environment; on success it records support
   * in ActivationPreferences and starts the app's launch activity in a new task, and on failure it
   * logs the error and schedules another attempt.
   */
  private void callEnsureWorkingEnvironment(Context context) {
    WorkingEnvironmentCallback provisioningCallback = new WorkingEnvironmentCallback() {
      @Override
      public void onFailure(WorkingEnvironmentCallback.Error provisioningError) {
        LogUtils.logInfo(TAG, "Failure: " + provisioningError.name() + ", " + provisioningError.toString(), context);
        doAndroid12DOProvisioning(context);
      }

      @Override
      public void onSuccess() {
        LogUtils.logInfo(TAG, "success", context);
        LogUtils.logDebug(TAG, "afw: AFW accounts supported!", context);
        new ActivationPreferences(context).setAfwEnvSupported(true);
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
          // The new-task flag lets startActivity work with whatever Context was passed in,
          // including one that is not an Activity.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(i);
        }
      }
    };
    AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
    androidForWorkAccountSupport.ensureWorkingEnvironment(provisioningCallback);
    LogUtils.logInfo(TAG, "afw: ensure working environment called!!", context);
  }

  //Retries the working environment check after a delay
  private void doAndroid12DOProvisioning(Context context) {
    // postDelayed counts in milliseconds, so each failure schedules a new check 5 seconds later on
    // the main thread, with no limit on the number of attempts until one succeeds.
    new Handler(Looper.getMainLooper()).postDelayed(() -> callEnsureWorkingEnvironment(context), 5000);
  }
}
