/*
 * Runs permission prompts for an activity in two stages, code 0 then code 1, by opening the
 * message screen with that code and handling what comes back. onResume picks the starting stage
 * from current statuses. onActivityResult re-requests, shows the blocked dialog or stops, and
 * onRequestPermissionsResult records the request and chains code 0 into code 1. Two flags keep the
 * prompts from reopening; only permissionsHandled is cleared, in onPause.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import androidx.annotation.NonNull;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.security.PermController;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PermissionPreferences;

public class PreActPermController implements PermController
{
    private Activity activity;
    private UserPermission userPermission;
    private PermissionPreferences permPrefs;

    private boolean permissionsHandled = false;
    /**
     * Never cleared once set; while true, onResume does not open the code-1 message.
     */
    private boolean optionalPermissionsHandled = false;

    private AlertDialog blockedPermissionsDialog;
    private final int requestCode = 0;
    private static final String TAG = "PreActPermController";

    public PreActPermController(Activity activity)
    {
        this.activity = activity;
        userPermission = new UserPermission(activity);
        permPrefs = new PermissionPreferences(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogUtils.error(TAG, "Activity Result, requestcode: " + requestCode + " resultcode: " + resultCode);

        int status;
        switch (requestCode)
        {
            case 0:
                // A cancelled code-0 message leaves permissionsHandled unchanged, so the next
                // onResume may show it again.
                if(resultCode != Activity.RESULT_OK)
                    return;

                status = userPermission.getStatus(requestCode);
                if (status == PackageManager.PERMISSION_GRANTED)
                    return;

                permissionsHandled = true;
                // A status of -2 after a prior request shows the blocked dialog; other denied
                // statuses break to requestPermissions below.
                if (permPrefs.getRequested(requestCode) && status == -2)
                    blockedPermissionsDialog = Navigation.getBlockedPermissionsDialog(activity, requestCode);
                else
                    break;

                blockedPermissionsDialog.show();
                return;

            case 1:
                // Set before the result check, so even a cancelled code-1 message is not offered
                // again from onResume.
                optionalPermissionsHandled = true;
                if(resultCode != Activity.RESULT_OK)
                    return;

                status = userPermission.getStatus(requestCode);
                if (status == PackageManager.PERMISSION_GRANTED)
                    return;

                permissionsHandled = true;

                if (permPrefs.getRequested(requestCode) && status == -2)
                    blockedPermissionsDialog = Navigation.getBlockedPermissionsDialog(activity, requestCode);
                else
                    break;

                blockedPermissionsDialog.show();
                return;

            case 2:
                LogUtils.debug(TAG, "Profile Provisioning complete with Result: " + resultCode, activity);
                return;

            default:
                return;
        }
        // Reached only from codes 0 and 1 through break.
        userPermission.requestPermissions(requestCode);
    }

    @Override
    public void onPause()
    {
        LogUtils.info(TAG, "PreActPermController Paused", activity);
        // Clearing this lets the next onResume check code 0 again.
        permissionsHandled = false;
        if (blockedPermissionsDialog != null)
            blockedPermissionsDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 0)
        {
            permissionsHandled = true;
            permPrefs.setRequested(0, true);
            // Any single denial reopens the code-0 message and stops; an empty grantResults array
            // falls through as if all were granted.
            for (int result: grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    LogUtils.info(TAG, "One of more required permissions are rejected", activity);
                    Navigation.showMessageActivity(activity, requestCode);
                    return;
                }
            }
            //Show optional permissions next unless the feature flag hides them
            boolean showUserPermissionsOnActivation = activity.getApplicationContext().getResources().getBoolean(R.bool.feature_flag_do_not_show_permissions_optional_pre_activation);
            if(!showUserPermissionsOnActivation){
                Navigation.showMessageActivity(activity, 1);
            }

        }
        else if (requestCode == 1)
        {
            optionalPermissionsHandled = true;
            permPrefs.setRequested(1, true);
            // The loop only logs the first denial; nothing further happens whether or not one is
            // found.
            for (int result: grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    LogUtils.info(TAG, "One of more required permissions are rejected", activity);
                    return;
                }
            }

        }
    }

    @Override
    public void onResume()
    {
        // A device-owner DPC requests nothing, before any flag is consulted.
        if(ProvisioningStateUtil.isDPCDeviceOwner(activity)){
            //Nothing to request when running as device owner
            return;
        }

        LogUtils.info(TAG, "preActPermController resume", activity);
        if(!UserPermission.canMakeSmores()) {
            LogUtils.info(TAG, "OS version too low to request permissions.", activity);
            return;
        }

        if(permissionsHandled){
            LogUtils.info(TAG, "Mandatory permissions handled already.", activity);
            return;
        }



        LogUtils.info(TAG, "Permissions not yet handled, and the OS can handle them.", activity);
        // Picks the first unmet stage: code 0 if not granted; otherwise code 1, unless it is
        // granted, turned off by the resource or already handled.
        if (userPermission.getStatus(0) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.info(TAG, "Mandatory Permissions not yet granted", activity);
            Navigation.showMessageActivity(activity, 0);
        }else {
            LogUtils.info(TAG, "Mandatory Permissions Granted already", activity);

            if(userPermission.getStatus(1) == PackageManager.PERMISSION_GRANTED){
                LogUtils.info(TAG, "Optional Permissions Granted already", activity);
            }else{

                boolean showUserPermissionsOnActivation = activity.getApplicationContext().getResources().getBoolean(R.bool.feature_flag_do_not_show_permissions_optional_pre_activation);
                if(showUserPermissionsOnActivation){
                    return;
                }
                LogUtils.info(TAG, "Mandatory Permissions not yet granted", activity);

                if(optionalPermissionsHandled ){
                    LogUtils.info(TAG, "Optional permissions handled already.", activity);
                    return;
                }

                Navigation.showMessageActivity(activity, 1);
            }
        }

    }

    @Override
    public void onStop()
    {

    }
}
