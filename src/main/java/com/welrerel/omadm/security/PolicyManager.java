package com.welrerel.omadm.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;

/**
 * Manages password policies set by the administrator for the user
 *
 */

public class PolicyManager {

    public enum NoticeType{
        WARNING, ERROR,
    }

    public class Notice {
        public int type;
        public String title;
        public String message;
    }

    private final static String TAG = "PolicyController";
    Context context;
    DevicePolicyManager devicePolicyManager;
    DevicePolicyManager parentDevicePolicyManager;
    ComponentName admin;
    /**
     * Read once at construction. It is null when the app is not activated, and a PolicyManager
     * built before activation keeps that null.
     */
    SecurityCheck.ActivationType activationType;

    /**
     * Activation type, admin component and managers are fixed here. Create a new instance after
     * activation or provisioning changes.
     */
    public PolicyManager(Context context) {
        this.context = context;
        activationType = SecurityCheck.getActivationType(context);
        admin = new ComponentName(context, DeviceAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The parent-profile manager exists only for a work profile on API 24+. Otherwise it stays
        // null, and the device checks treat the device as having no policy and a sufficient
        // password.
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            parentDevicePolicyManager = devicePolicyManager.getParentProfileInstance(admin);
        }

    }

    /**
     * Removes the password set notification for the parent
     * instance (WORK PROFILE) of the user
     */
    public void cancelSetParentPasswordNotification() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1002 is the id showSetParentPasswordNotification posts under; the two must stay equal
        // for this cancel to remove it.
        notificationManager.cancel(1002);

    }

    /**
     * Removes the password set notification
     *
     */
    public void cancelSetPasswordNotification() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1001 is the id showSetPasswordNotification posts under.
        notificationManager.cancel(1001);
    }

    public SecurityCheck.ActivationType getActivationType() {
        return activationType;
    }

    /**
     * shows notification if required password as informed by SC
     * is not set; otherwise removes the notifications
     */
    public void handleNotifications() {
        String title;
        String message;
        String extraMessage;
        boolean hasDevicePol = hasDevicePasswordPolicy();
        boolean hasProfilePol = hasProfilePasswordPolicy();
        LogUtils.d(TAG, "has Device Policy: "+hasDevicePol+", profile: "+hasProfilePol, context);
        // With neither policy set, both notices are removed and no sufficiency check runs.
        if (!hasDevicePol && !hasProfilePol) {
            cancelSetPasswordNotification();
            cancelSetParentPasswordNotification();
            return;
        }

        /* =========== Check profile policy if it exists =========== */
        if(hasProfilePol) {
            /* Determine sufficiency of policies. Ask the user to set
             * appropriate passwords if they don't meet the requirements. */
            boolean isDevicesufficient = isDevicePasswordSufficient();
            boolean isProfileSufficient = isProfilePasswordSufficient();
            LogUtils.d(TAG, "User has profile policy, device sufficiency: "+isDevicesufficient+", profile: "+isProfileSufficient, context);
            // When both passwords are sufficient, this block is skipped and the final cancel of
            // both notices runs. Profile short only gives the profile notice (1001) and removes
            // 1002. Device short only gives the parent notice (1002) and removes 1001. Both short
            // gives the profile notice, plus the parent notice when a device policy exists.
            if(!isDevicesufficient || !isProfileSufficient) {
                // 1002 is removed here, and 1001 is then posted below with the profile text.
                if(isDevicesufficient) {
                    cancelSetParentPasswordNotification();
                }
                else if(isProfileSufficient) {  // Show device notice only
                    cancelSetPasswordNotification();
                    title = context.getString(R.string.warning_notif_wp_3_title);
                    message = context.getString(R.string.warning_notif_wp_3_title);
                    extraMessage = context.getString(R.string.warning_notif_wp_3_msg);
                    showSetParentPasswordNotification(title, message, extraMessage);
                    return;
                }
                else if(hasDevicePol) {  // Show device notice
                    title = context.getString(R.string.warning_notif_wp_3_title);
                    message = context.getString(R.string.warning_notif_wp_3_title);
                    extraMessage = context.getString(R.string.warning_notif_wp_3_msg);
                    showSetParentPasswordNotification(title, message, extraMessage);
                }
                // Show profile notice
                title = context.getString(R.string.warning_notif_wp_2_title);
                message = context.getString(R.string.warning_notif_wp_2_title);
                extraMessage = context.getString(R.string.warning_notif_wp_2_msg);
                showSetPasswordNotification(title, message, extraMessage);
                return;
            }
        }
        /* =========== No profile password policy =========== */
        else {
            LogUtils.d(TAG, "No profile policy...Only device", context);
            boolean isDeviceSufficient = isDevicePasswordSufficient();
            LogUtils.d(TAG, "Device policy sufficient: "+isDeviceSufficient, context);
            // A sufficient device password leaves this branch and reaches the final cancel of both
            // notices.
            if(!isDeviceSufficient) {
                switch(activationType) {
                    case STANDARD:
                        title = context.getString(R.string.warning_notif_standard_title);
                        message = context.getString(R.string.warning_notif_standard_title);
                        extraMessage = context.getString(R.string.warning_notif_standard_msg);
                        break;
                    case DEVICE_OWNER:
                        title = context.getString(R.string.warning_notif_do_title);
                        message = context.getString(R.string.warning_notif_do_title);
                        extraMessage = context.getString(R.string.warning_notif_do_msg);
                        break;
                    // A work profile with only a parent policy uses the parent-password notice
                    // (1002) and leaves 1001 as it is.
                    case WORK_PROFILE:
                        LogUtils.d(TAG, "showing notification for insufficient device policy only, profile mode", context);
                        title = context.getString(R.string.warning_notif_wp_1_title);
                        message = context.getString(R.string.warning_notif_wp_1_title);
                        extraMessage = context.getString(R.string.warning_notif_wp_1_msg);
                        showSetParentPasswordNotification(title, message, extraMessage);
                        return;
                    default:
                        return;
                }
                // Standard and device-owner activations share the regular notice id 1001.
                showSetPasswordNotification(title, message, extraMessage);
                return;
            }
        }
        // Reached only when every applicable password is sufficient.
        cancelSetPasswordNotification();
        cancelSetParentPasswordNotification();
    }

    /**
     * Whether the device has any password policy
     * @return true if device has set policies
     */
    public boolean hasDevicePasswordPolicy() {

        // For a work profile, the device policy is the one on the parent instance. Without that
        // instance (below API 24) no device policy is reported.
        if( (activationType == SecurityCheck.ActivationType.WORK_PROFILE) ) {
            // Work Profile
            if(parentDevicePolicyManager != null) {
                // Newer devices
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31 the required complexity is read instead of the quality.
                    int pwc = parentDevicePolicyManager
                            .getRequiredPasswordComplexity();
                    return (pwc != DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                }
                // Older devices
                else {
                    // Unspecified means this admin set no quality requirement.
                    int dppq = parentDevicePolicyManager
                            .getPasswordQuality(admin);
                    return !(dppq == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                }
            }
            else return false;
        } else {
            // Standard or Device Owner
            // Newer devices
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int pwc = devicePolicyManager
                        .getRequiredPasswordComplexity();
                return (pwc != DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
            }
            // Older devices
            else {
                int dppq = devicePolicyManager
                        .getPasswordQuality(admin);
                return !(dppq == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            }

        }
    }

    /**
     * Whether the profile has password policy
     * @return True if profile has set policies; false if it doesn't or
     * activation is not work profile
     */
    public boolean hasProfilePasswordPolicy() {
        // Only a work profile can report true: on API 31+ the calling user's own required
        // complexity is the profile's policy only in a work profile.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int pwc = devicePolicyManager.getRequiredPasswordComplexity();
            return activationType == SecurityCheck.ActivationType.WORK_PROFILE && pwc != DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        }
        else {
            if (activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
                int pp = devicePolicyManager.getPasswordQuality(admin);
                return pp != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            }
            return false;
        }
    }

    /**
     * Whether the password actually set on the device is
     * compliant with current policies
     * @return true if compliant
     */
    public boolean isCompliant() {

        boolean hasDevicePol = hasDevicePasswordPolicy();
        boolean hasProfilePol = hasProfilePasswordPolicy();

        if(!hasDevicePol && !hasProfilePol) {
            return true;
        }

        // Without a profile policy, the device password alone decides. With one, only the profile
        // password decides and device sufficiency is not consulted.
        if(!hasProfilePol) {
            LogUtils.f(TAG,"No profile policy", context);
            boolean isDeviceSufficient = isDevicePasswordSufficient();
            LogUtils.f(TAG, "Is device password sufficient?: " + isDeviceSufficient, context);
            if (isDeviceSufficient) {
                // Compliant with device policy only
                LogUtils.f(TAG, "Returning true", context);
                return true;
            }
            LogUtils.f(TAG, "Returning false", context);
            return false;
        }
        else {
            LogUtils.f(TAG, "there is a profile policy", context);
            if(isProfilePasswordSufficient())
                return true;
            else {
                return false;
            }
        }

    }

    /**
     * Whether the device application password policy
     * is set to PASSWORD_QUALITY_SOMETHING
     *
     * PASWORD_QUALITY_SOMETHING - any non-null password is allowed
     *
     * @return true if PASSWORD_QUALITY_SOMETHING is set for the device
     *
     */
    public boolean isDevicePPQualitySomething() {
        // The work-profile path requires the parent instance, which the constructor creates only
        // on API 24+.
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            return parentDevicePolicyManager.getPasswordQuality(admin) ==
                    DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        }
        else {
            return devicePolicyManager.getPasswordQuality(admin) ==
                    DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        }

    }

    /**
     * Whether the password set by the user on the device is sufficient
     * as the device policies
     * @return True if compliant; false only if the SDK checking
     * returns false
     */
    public boolean isDevicePasswordSufficient() {
        boolean deviceSufficient = false;
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            // A missing parent instance counts as sufficient, matching hasDevicePasswordPolicy
            // reporting no device policy.
            if(parentDevicePolicyManager == null) {
                return true;
            }
            LogUtils.d(TAG, "WORK PROFILE", context);
            // Relies on the complexity constants rising from NONE to HIGH. For example, an actual
            // MEDIUM against a required LOW passes.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return parentDevicePolicyManager.getPasswordComplexity() >=
                        parentDevicePolicyManager.getRequiredPasswordComplexity();
            }
            else {
                // Below API 31 the platform's own check of the active password against the set
                // requirements is used.
                deviceSufficient = parentDevicePolicyManager.isActivePasswordSufficient();
            }
        }
        else {
            LogUtils.d(TAG, "NOT A WORK PROFILE", context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return devicePolicyManager.getPasswordComplexity() >=
                        devicePolicyManager.getRequiredPasswordComplexity();
            }
            else {
                deviceSufficient = devicePolicyManager.isActivePasswordSufficient();
            }
        }
        return deviceSufficient;
    }

    /**
     * Only applies if the activation type of the application is
     * WORK_PROFILE. Otherwise, returns true.
     * @return True if compliant or the activation type is not
     * WORK_PROFILE; otherwise, false along with the other conditions.
     */
    public boolean isProfilePasswordSufficient() {
        // Outside a work profile there is no separate profile password, so this always reports
        // true.
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            LogUtils.d(TAG, "WORK PROFILE p", context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Here devicePolicyManager acts on the work profile itself, unlike
                // parentDevicePolicyManager.
                int dpc = devicePolicyManager.getPasswordComplexity();
                int rpc = devicePolicyManager.getRequiredPasswordComplexity();
                return dpc >= rpc;
            }
            else {
                return devicePolicyManager.isActivePasswordSufficient();
            }
        }
        return true;
    }


    /**
     * Shows notification for the user requiring a password
     * set for the main user
     * @param title title of the notification
     * @param message short text of the notification
     * @param longMessage longer details about the notification
     */
    public void showSetParentPasswordNotification(String title, String message, String longMessage) {

        // Opens the system screen for setting the parent user's password from inside the work
        // profile.
        Intent setPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
        // FLAG_IMMUTABLE is required when targeting API 31+. Request code 0 is shared with
        // showSetPasswordNotification, but the different actions keep the two PendingIntents
        // distinct.
        PendingIntent setPasswordPendingIntent = PendingIntent.getActivity(context, 0, setPasswordIntent, PendingIntent.FLAG_IMMUTABLE);


        // On API 26+ the channel id must name a channel that already exists, or the notification
        // is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.channel_default_id));
        builder.setContentIntent(setPasswordPendingIntent);
        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(longMessage);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(false);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        Notification notification = builder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match cancelSetParentPasswordNotification. Posting again replaces the notice
        // already shown.
        notificationManager.notify(1002, notification);

    }


    /**
     * Shows notification for the user requiring a password
     * on the main user
     * @param title title of the notification
     * @param message short text of the notification
     * @param longMessage longer details about the notification
     */
    public void showSetPasswordNotification(String title, String message, String longMessage) {

        // Prompts for a new password for the current user; in a work profile this is the profile
        // password.
        Intent setPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        PendingIntent setPasswordPendingIntent = PendingIntent.getActivity(context, 0, setPasswordIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.channel_default_id));
        builder.setContentIntent(setPasswordPendingIntent);
        builder.setTicker(message);
        builder.setContentTitle(title);
        builder.setContentText(longMessage);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(false);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        Notification notification = builder.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match cancelSetPasswordNotification. Posting again replaces the notice
        // already shown.
        notificationManager.notify(1001, notification);

    }

}
