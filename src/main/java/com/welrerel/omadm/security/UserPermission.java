package com.welrerel.omadm.security;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.R;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs comprehensive works around the
 * permission system of Android 6.0 and more, mainly
 * for requesting the user to enable the permissions.
 * Can be used in Activities only
 */

public class UserPermission {

    /**
     * GRANTED and DENIED equal PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, so
     * checkSelfPermission results compare directly against them. BLOCKED is a status of this class
     * only.
     */
    public static final int GRANTED = 0;
    public static final int DENIED = -1;
    public static final int BLOCKED = -2;


    /**
     * The RQ_ values double as request codes in requestPermissions, so onRequestPermissionsResult
     * receives the category back.
     */
    public static final int RQ_MANDATORY_PREACT = 0;
    public static final int RQ_OPTIONAL_POSTACT = 1;
    public static final int RQ_WHITELISTING = 2;
    public static final int RQ_MANDATORY_INACT = 3;
    public static final int RQ_EXTERNAL_STORAGE = 4;

    private static final String TAG = UserPermission.class.getSimpleName();

    private Activity context;
    private String[] mandatoryPermsPreAct;
    private String[] optionalPermsPostAct;
    private String[] mandatoryPermsInAct;

    /**
     * Permission arrays are read from resources once, in the constructor.
     */
    public UserPermission(Activity context) {

        this.context = context;
        mandatoryPermsPreAct = this.context
                .getResources()
                .getStringArray(R.array.mandatory_permissions);
        optionalPermsPostAct = this.context
                .getResources()
                .getStringArray(R.array.optional_permissions);
        mandatoryPermsInAct = this.context
                .getResources()
                .getStringArray(R.array.mandatory_permissions_inact);
    }


    /**
     * Whether the API version is 23 or above to proceed with the
     * Android M permissioning system and to make Marshmallow features
     * available
     *
     * @return true if Android Version is above 22
     */
    public static boolean canMakeSmores(){
        // True from API 23, where runtime permissions exist; earlier versions grant permissions at
        // install.
        return(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Gets all optional, mandatory, and mandatory
     * inactive application permissions DISABLED by
     * the user
     */
    public static List<String> getDisabledPermissions(Context context) {
        List<String> disabledPerms = new ArrayList<>();
        // Below API 23 every permission counts as granted, so the list is empty.
        if(!canMakeSmores()) {
            return disabledPerms;
        }

        String[] mpPreactPerms = context.getResources().getStringArray(R.array.mandatory_permissions);
        String[] mpInactPerms = context.getResources().getStringArray(R.array.mandatory_permissions_inact);
        String[] oPerms = context.getResources().getStringArray(R.array.optional_permissions);

        // Results come in this order: mandatory pre-activation, mandatory in-activation, then
        // optional. A permission listed in more than one array appears more than once.
        for(String perm : mpPreactPerms) { // mandatory preact permissions
            if(ContextCompat.checkSelfPermission(context, perm) !=
                    GRANTED) {
                disabledPerms.add(perm);
            }
        }

        for(String perm : mpInactPerms) {
            if(ContextCompat.checkSelfPermission(context, perm) !=
                    GRANTED) {
                disabledPerms.add(perm);
            }
        }

        for(String perm : oPerms) {
            if(ContextCompat.checkSelfPermission(context, perm) !=
                    GRANTED) {
                disabledPerms.add(perm);
            }
        }

        return disabledPerms;
    }

    /**
     * Checks whether the application permission is categorized as a user-only
     * permission; only when the device is managed by TestDPC
     */
    public static boolean isUserOnlyPermission(Context context, String permission)
    {
        // When isManagedByTestDPC is false, no permission is reported as user-only.
        if (!ProvisioningStateUtil.isManagedByTestDPC(context))
        {
            return false;
        }
        String[] userOnlyPerms = context.getResources().getStringArray(R.array.user_only_permissions);
        if (userOnlyPerms == null || userOnlyPerms.length == 0)
        {
            return false;
        }
        for (String perm : userOnlyPerms)
        {
            if (perm.equals(permission))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the status of granted permissions
     * of the Android context for a specific type of permission
     * requirement group
     *
     * @param type { RQ_MANDATORY_PREACT = 0;
     *             RQ_OPTIONAL_POSTACT = 1;
     *             RQ_WHITELISTING = 2;
     *             RQ_MANDATORY_INACT = 3; }
     * @return { DENIED  for "some permission/s not granted",
     *           GRANTED for "all permission/s granted",
     *           BLOCKED for "some permission/s rejected from approval request" },
     *           based on the result of the whole
     *          category
     */
    public int getStatus(int type){

        // Below API 23 every category reports GRANTED.
        if(!canMakeSmores()){
            return GRANTED;
        }

        String[] permissions = getPermissions(type);
        int ret = GRANTED;
        if(permissions != null){
            for (String permission : permissions) {
                LogUtils.f(TAG,"Permission check post act: " + permission, context);
                if( ContextCompat.checkSelfPermission(context, permission) !=
                        GRANTED ){
                    ret = DENIED;
                    // Returns BLOCKED on the first denied permission that has no rationale to
                    // show. shouldShowRequestPermissionRationale also returns false for a
                    // permission never requested, so that case reports BLOCKED too. DENIED is
                    // returned only after all permissions are checked.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !context.shouldShowRequestPermissionRationale(permission))
                        return BLOCKED;
                }
            }
        }

        return ret;
    }

    /**
     * Retrieves the corresponding application permissions
     * by permission requirement category
     * @param type permission requirement category
     * @return the permissions of the category; empty for other categories
     */
    private String[] getPermissions(int type){

        if(type == RQ_MANDATORY_PREACT){

            return this.mandatoryPermsPreAct;

        }else if(type == RQ_OPTIONAL_POSTACT){

            return this.optionalPermsPostAct;

        }else if(type == RQ_MANDATORY_INACT){

            return this.mandatoryPermsInAct;

        }

        // RQ_WHITELISTING and any other category
        return new String[]{};
    }


    public void requestBackgroundLocationPermission() {
    }



    /**
     * Checks if the app is exempted from Battery Optimization
     * in Doze Mode. If not, an ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
     * Intent is sent to the Android system to request the user to add the
     * application to the exception list by showing a dialog window.
     */
    public void requestIgnoreBatteryOptimization() {


        String packageName = context.getPackageName();
        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isIgnoringBatteryOptimizations exists only from API 23, hence the version check before
        // it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            // If no activity handles the request, the exception is logged and nothing else
            // happens.
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                Uri uri = Uri.parse("package:"+packageName);
                intent.setData(uri);
                context.startActivity(intent);
            }
            catch(ActivityNotFoundException e) {
                LogUtils.f(TAG, e.getMessage(), context);
            }
        }

    }

    /**
     * Initiates the request for MANAGE_EXTERNAL_STORAGE permission
     */
    public void requestManageExternalStoragePermission() {
        String manageStoragePerm[] = new String[] { android.Manifest.permission.MANAGE_EXTERNAL_STORAGE };
        // The result comes back with request code 100, not one of the RQ_ values.
        final int requestCode = 100;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    context.startActivityForResult(intent, requestCode);
                }
                catch(ActivityNotFoundException e) {
                    LogUtils.f(TAG, e.getMessage(), context);
                }
            }
            return;
        }
        if(ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)!=GRANTED){
            ActivityCompat.requestPermissions(
                    this.context,
                    manageStoragePerm,
                    requestCode);
        }
    }

    /**
     * Performs the request for the appropriate application permissions
     *
     * @param type { RQ_MANDATORY_PREACT = 0;
     *               RQ_OPTIONAL_POSTACT = 1;
     *               RQ_WHITELISTING = 2;
     *               RQ_MANDATORY_INACT = 3; }
     */
    public void requestPermissions(int type){
        // Below API 23 nothing is requested.
        if(!canMakeSmores()){
            return;
        }

        String[] permissions = getPermissions(type);
        List<String> listPermission = new ArrayList<>();

        // Only missing permissions are requested. RQ_WHITELISTING and unknown types give an empty
        // array, so no request is made.
        for(String s : permissions) {
            if(ContextCompat.checkSelfPermission(context, s) !=
                    GRANTED){

                listPermission.add(s);

            } else {
                LogUtils.d(TAG, s + " is already granted!", context);
            }
        }

        if( listPermission.size() > 0 ) {

            // type is the request code, so the result callback sees the RQ_ category.
            ActivityCompat.requestPermissions(
                    this.context,
                    listPermission.toArray(new String[]{}),
                    type);
        }

    }

}
