/*
 * Drives a permission sequence for an activity: showAuthorizationMessage checks code 0, then code
 * 1, then battery optimization, and opens the message screen for the first step not yet satisfied.
 * Results come back through onActivityResult, keyed by the same code, and
 * onRequestPermissionsResult, which re-request, show the blocked dialog or move to the next step.
 * Three boolean fields are shared across these callbacks to stop the sequence repeating while the
 * activity stays visible; onPause and onStop reset them.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import androidx.annotation.NonNull;

import com.android.easyapi.device.utils.ManufacturerUtils;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ViewUtils;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.security.PermController;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PermissionPreferences;
import com.welrerel.omadm.sharedprefs.UserPreferences;

import androidx.core.content.ContextCompat;

public class PostActPermController implements PermController
{
    /**
     * True once any step has run; onResume starts the sequence only while it is false, and onPause
     * and onStop clear it.
     */
    public boolean permissionsChecked = false;
    private Activity activity;
    private PermissionPreferences permPrefs;
    private UserPermission userPermission;
    private PowerManager powerManager;
    private AlertDialog dialog = null;
    /**
     * Set when code 2 starts the battery optimization request, so returning from that prompt does
     * not restart the sequence; cleared only in onStop.
     */
    private boolean requestedWhiteListing = false;
    /**
     * Lets the vendor alert run at most once until onStop; it is set before any check, so a call
     * that shows nothing still counts.
     */
    private boolean huaweiNotified = false;
    private static final String TAG = "PostActPermController";

    public PostActPermController(Activity activity)
    {
        this.activity = activity;
        this.permPrefs = new PermissionPreferences(activity);
        userPermission = new UserPermission(activity);
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        LogUtils.info("Dana", "Starting perm controller", activity);
    }

    /**
     * Returns true only when the alert dialog was actually shown; callers then skip their battery
     * step, which the dialog's cancel button performs instead.
     */
    private boolean ifHuaweiAlert(Context context)
    {

        if (huaweiNotified) {
            return false;
        }
        huaweiNotified = true;
        // Runs only when the manufacturer check passes on API 21 to 23, that is from Lollipop up
        // to before Nougat.
        if (ManufacturerUtils.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            UserPreferences userPrefs = new UserPreferences(context);
            // Defaults to true, so the alert appears until the user ticks the checkbox.
            boolean ifHuaweiAlert = userPrefs.getBoolean("huawei_protectedapps_notify", true);
            if (ifHuaweiAlert) {
                Intent intent = new Intent();
                intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                // The dialog is offered only when the protect screen resolves, so the positive
                // button's startActivity has a target.
                if (Navigation.isCallable(activity, intent)) {
                    CheckBox checkBox = new AppCompatCheckBox(activity);
                    checkBox.setText(context.getString(R.string.checkbox_dont_ask));
                    checkBox.setOnCheckedChangeListener((button, dontAsk) -> {
                        // Stored inverted: ticking the checkbox writes false, which stops the
                        // alert on later calls.
                        userPrefs.putBoolean("huawei_protectedapps_notify", !dontAsk);
                    });
                    checkBox.setTextColor(ContextCompat.getColor(context, R.color.defaultText));


                    LinearLayout layout = new LinearLayout(context);
                    layout.addView(checkBox);
                    layout.setPadding(ViewUtils.dpToPx(context, 16), 0, 0, 0);
                    new AlertDialog.Builder(activity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(activity.getString(R.string.alert_huawei_title))
                            .setMessage(String.format(activity.getString(R.string.alert_huawei_message), activity.getString(R.string.app_name)))
                            .setView(layout)
                            .setPositiveButton(activity.getString(R.string.alert_huawei_btn), (dialog, which) -> activity.startActivity(intent))
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                // Cancel performs the same battery check the callers would have
                                // done: API 23 or higher and not yet exempt opens the code-2
                                // message.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                                        Navigation.showMessageActivity(activity, 2);
                                    }
                                }
                            })
                            .show();
                    return true;
                }
            }
        } else {
            LogUtils.debug(TAG, "Huawei popup Not supported...", activity);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogUtils.debug(TAG, "Activity requestCode: " + requestCode + ", resultCode: " + resultCode, activity);
        // Any result other than RESULT_OK ends the sequence for this resume by marking it checked,
        // so onResume will not reopen the message screen.
        if (resultCode != Activity.RESULT_OK)
        {
            permissionsChecked = true;
            return;
        }
        int permissionStatus;
        switch (requestCode)
        {
            case 0:
            {
                permissionStatus = userPermission.getStatus(requestCode);
                if (permissionStatus == PackageManager.PERMISSION_GRANTED)
                    return;

                permissionsChecked = true;
                // A status of -2 after the permission was already requested shows the blocked
                // dialog; any other non-granted status breaks out to requestPermissions below.
                if (permPrefs.getRequested(requestCode) && permissionStatus == -2)
                    dialog = Navigation.getBlockedPermissionsDialog(activity, requestCode);
                else
                    break;

                dialog.show();
                return;
            }
            case 1:
            {
                permissionStatus = userPermission.getStatus(requestCode);
                // Unlike code 0, code 1 marks the sequence checked even when the permission is
                // already granted.
                permissionsChecked = true;
                if (permissionStatus == PackageManager.PERMISSION_GRANTED)
                    return;

                if (permPrefs.getRequested(requestCode) && permissionStatus == -2)
                {
                    dialog = Navigation.getBlockedPermissionsDialog(activity, requestCode);
                    dialog.show();
                    return;
                }
                break;
            }
            case 2:
            {
                permissionsChecked = true;
                // All three flags are set before asking to ignore battery optimization, so neither
                // onResume nor the vendor alert starts again when that prompt returns.
                requestedWhiteListing = true;
                huaweiNotified = true;
                userPermission.requestIgnoreBatteryOptimization();
                return;
            }
            case 4:
                LogUtils.info(TAG, "Taking user to permissions page", activity);
                permissionsChecked = true;
                // If the all-files settings screen cannot be started, the app details page is
                // opened instead.
                try {
                    Navigation.showExternalStorageSettings(activity);
                } catch (Exception ex) {
                    Navigation.showApplicationSettings(activity, activity.getPackageName());
                }
                return;
            default:
                return;
        }
        // Reached only through break from codes 0 and 1, when the permission is neither granted
        // nor blocked.
        userPermission.requestPermissions(requestCode);
    }

    @Override
    public void onPause()
    {
        // Clearing the flag lets the next onResume rerun showAuthorizationMessage; the blocked
        // dialog is dismissed so it is not left showing.
        permissionsChecked = false;
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        LogUtils.debug(TAG, "Permission results received for requestCode: " + requestCode, activity);
        permissionsChecked = true;
        if (requestCode == 0)
        {
            // Recording the request lets onActivityResult later treat a status of -2 as blocked.
            permPrefs.setRequested(requestCode, true);
            // grantResults are not inspected here; showAuthorizationMessage reads the current
            // statuses and picks the next step.
            showAuthorizationMessage();
        }
        else
        {	permPrefs.setRequested(requestCode, true);
            LogUtils.info("Dana","It is here",activity);
            // Any other code goes straight to the battery step, unless the vendor alert is shown
            // and takes it over.
            if (!ifHuaweiAlert(activity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        Navigation.showMessageActivity(activity, 2);
                    } else {
                        LogUtils.debug(TAG, "BATTERY OPTIMIZED!", activity);
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        // Starts the sequence only when canMakeSmores is true, nothing has run yet and no battery
        // request is pending.
        if (UserPermission.canMakeSmores() && !permissionsChecked && !requestedWhiteListing)
        {
            permissionsChecked = true;
            showAuthorizationMessage();
        }
    }

    @Override
    public void onStop()
    {
        // Resets every flag, so the next time the activity starts the whole sequence runs again,
        // including the vendor alert.
        permissionsChecked = false;
        requestedWhiteListing = false;
        huaweiNotified = false;
    }

    public void showAuthorizationMessage()
    {
        LogUtils.info("Dana","Showing auth messages",activity);
        permissionsChecked = true;
        LogUtils.info("Dana", "Showing mandatory", activity);
        // Checks are ordered: code 0 first, code 1 only when code 0 is granted, battery only when
        // both are granted; at most one message screen opens per call.
        if(userPermission.getStatus(0) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.info("Dana", "Showed mandatory", activity);
            Navigation.showMessageActivity(activity, 0);
        }else {
            LogUtils.info("Dana", "Showing Optional", activity);
            if(userPermission.getStatus(1) != PackageManager.PERMISSION_GRANTED) {
                LogUtils.info("Dana", "Showed optional", activity);
                Navigation.showMessageActivity(activity, 1);
            } else {
                LogUtils.info("Dana", "Showing BATTERY OPTIMIZATION", activity);
                if (!ifHuaweiAlert(activity)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LogUtils.info("Dana", "Not huwaweiii and more than M", activity);
                        if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                            LogUtils.info("Dana", "IT IS NOT IGNORING SO WE ASK", activity);
                            Navigation.showMessageActivity(activity, 2);
                        } else {
                            LogUtils.debug(TAG, "Battery Optimized", activity);
                        }
                    }
                }
            }
        }

    }
}
