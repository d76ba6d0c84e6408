/*
 * Tears down, checks and sets up the app's enrollment state on the device. deactivate is the main
 * path. If the app is device owner, it removes work accounts and drops owner status. If it is
 * profile owner, it may deactivate the work profile. In every case it then removes admin rights
 * and calls reset, which stops the scheduler, clears preferences, profiles and session rows, and
 * cancels notifications. If any step throws, deactivate re-posts itself on the main looper five
 * seconds later. It keeps doing this until a pass completes with nothing thrown. The remaining
 * helpers read profile and activation state, acquire admin rights with a timeout, and map numeric
 * statuses to result codes.
 */
package com.welrerel.omadm.activation;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ServiceUtils;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountsRemovedCallback;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.License;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;
import com.welrerel.omadm.db.SessionInfo;
import com.welrerel.omadm.db.SessionInfoDB;
import com.welrerel.omadm.security.SecurityCheck;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

public class ActivationUtils {

    private static final String TAG = ActivationUtils.class.getSimpleName();
    
    public static void deactivate(final Context context) {
         LogUtils.info(TAG, "Service Suspension Cleanup!", context);

        // Each step below has its own try block, so one failure does not skip the later steps.
        // Instead, the failure sets this flag, which schedules a full retry at the end.
        boolean failedDeactivation = false;
        // Work accounts are removed while device-owner status is still held. The removal is
        // asynchronous and its callback only logs, so a failure reported there does not set
        // failedDeactivation.
        if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            LogUtils.warn(TAG, "Trying to remove all work accounts", context);
            try {
                removeAllAndroidForWorkAccounts(context);
            }
            catch(Exception e){
                LogUtils.warn("Deactivation Exception", e.getMessage(), context);
                if(e.getCause() != null)
                    LogUtils.warn("Deactivation Exception", e.getCause().toString(), context);
                failedDeactivation = true;
            }

            try {
                LogUtils.info(TAG, "Device Owner De-provisioned", context);
                ProvisioningStateUtil.deactivateDeviceOwner(context);
            }catch (Exception e){
                LogUtils.warn("Deactivation Exception", e.getMessage(), context);
                if(e.getCause() != null)
                    LogUtils.warn("Deactivation Exception", e.getCause().toString(), context);
                failedDeactivation = true;
            }

        } else if (ProvisioningStateUtil.isProfileOwner(context)) {
            ActivationPreferences activationPrefs = new ActivationPreferences(context);
            // When the stored activation mode equals "FMWP", the work profile is kept and only
            // admin removal and reset follow.
            if(!activationPrefs.getAppActivationMode().equals("FMWP")) {
                LogUtils.info(TAG, "Work Profile Deactivated", context);

                ProvisioningStateUtil.deactivateWorkProfile(context);
            }
        }

        // Admin removal runs on the device-owner path, the profile-owner path, and when the app is
        // neither.
        try {
            LogUtils.info(TAG, "Removing admin", context);
            removeDeviceAdmin(context);
        }catch (Exception e){
            LogUtils.warn("Deactivation Exception", e.getMessage(), context);
            if(e.getCause() != null)
                LogUtils.warn("Deactivation Exception", e.getCause().toString(), context);
            failedDeactivation = true;
        }

        try {
            LogUtils.info(TAG, "Done Removing admin", context);
            // reset runs again on every retry pass, together with all the other steps.
            reset(context);
        }catch (Exception e){
            LogUtils.warn("Deactivation Exception", e.getMessage(), context);
            if(e.getCause() != null)
                LogUtils.warn("Deactivation Exception", e.getCause().toString(), context);
            failedDeactivation = true;
        }

        // Retry the whole cleanup later if any step failed
        if(failedDeactivation){
            // The retry runs on the main looper 5000 ms later and repeats every step from the
            // start, including steps that already succeeded. There is no attempt limit.
            Handler handler= new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                LogUtils.warn(TAG, "Trying to deactivate again", context);
                deactivate(context);

            },5000);
        }else {
            LogUtils.info(TAG, "Launching our app", context);
            // On success the app's own launch activity is started. FLAG_ACTIVITY_NEW_TASK is added
            // because context need not be an Activity.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            
            LogUtils.info(TAG, "User is deactivated!", context);
        }

    }

    /**
     * Replaces the whole session table with one row stamped with the current time. delete() clears
     * the old rows first, and add's result is compared with -1 to log whether the insert worked.
     */
    public static void updateSessionInfoDB(final Context context) {
        SessionInfoDB sessionInfodb = SessionInfoDB.open(context);
        boolean isDeleted = sessionInfodb.delete();
        LogUtils.info(TAG, "Cleaning SessionInfoDB: "+isDeleted, context);
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.last_connection_date = System.currentTimeMillis();
        boolean isAdded = sessionInfodb.add(sessionInfo) != -1;
        LogUtils.info(TAG, "Adding to SessionInfoDB: "+isAdded, context);
        sessionInfodb.close();
    }

    /**
     * Clears local enrollment state without touching admin or owner status. cancelAll removes
     * every notification this app has posted.
     */
    public static void reset(final Context context) {
        //stop session alarms
        Scheduler.getInstance(context).stopScheduler(context);
        //reset activation related preferences
        new ActivationPreferences(context).reset();
        //remove profile
        deleteProfileInstalled(context);
        //delete all session info
        SessionInfoDB sessionInfodb = SessionInfoDB.open(context);
        sessionInfodb.delete();
        sessionInfodb.close();
        //reset password policy
        new PasswordPolicyPreferences(context).reset();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * A profile counts as installed when any stored row has a non-null client_username, and an
     * empty table gives false. The fetched array is read after the DB is closed.
     */
    public static boolean isProfileInstalled(final Context context){
        ProfileDB profileDB = ProfileDB.open(context);
        Profile[] profiles = profileDB.fetchAllProfiles();
        profileDB.close();
        for (Profile profile : profiles) {
            if (profile.client_username != null) {
                LogUtils.info(TAG, "Profile Already Installed!", context);
                return true;
            }
        }
        LogUtils.info(TAG, "Profile Not Found!", context);
        return false;
    }
    
    public static boolean isActivated(final Context context){
        ActivationPreferences activationPref = new ActivationPreferences(context);
        activationPref.print();
        // Both the stored activation flag and an installed profile are required. For example, a
        // true flag with no matching profile row still returns false.
        boolean isActivated = activationPref.getAppActivationStatus() && isProfileInstalled(context);
        LogUtils.info(TAG, "app is activated? " + isActivated, context);
        return isActivated;
    }
    
    /**
     * Uses the same match as isProfileInstalled but skips profiles whose server_username is
     * "welrerel_debug". So this can return null while isProfileInstalled returns true.
     */
    public static Profile getProfileInstalled(final Context context){
        ProfileDB profileDB = ProfileDB.open(context);
        Profile[] profiles = profileDB.fetchAllProfiles();
        profileDB.close();
        // Returns the first qualifying row in the order fetchAllProfiles gives, so with several
        // rows the result depends on that order.
        for (Profile profile : profiles) {
            if (profile.client_username != null) {
                if (profile.server_username.equals("welrerel_debug")) {
                    continue;
                }
                return profile;
            }
        }
        LogUtils.info(TAG, "Profile Not Found!", context);
        return null;
    }
    
    /**
     * Deletes every row with a non-null client_username, keeping the DB open through the loop
     * because each delete uses it.
     */
    public static boolean deleteProfileInstalled(final Context context){
        ProfileDB profileDB = ProfileDB.open(context);
        Profile[] profiles = profileDB.fetchAllProfiles();
        boolean hasDeleted = false;
        for (Profile profile : profiles) {
            if (profile.client_username != null) {
                // The value returned is that of the last delete attempted, and it is false when no
                // row matched.
                hasDeleted = profileDB.delete(profile.id);
                if(hasDeleted) {
                    LogUtils.info(TAG, "Profile found and deleted!", context);
                }
            }
        }
        profileDB.close();
        return hasDeleted;
    }

    /**
     * Acts only while the activation flag is set. It stops a running Session service, marks an
     * unenroll request in preferences, and then broadcasts a trigger with the installed profile,
     * which may be null.
     */
    public static void suspendService(final Context context){
        ActivationPreferences activationPref = new ActivationPreferences(context);
        LogUtils.info(TAG, "Admin Disabled By User!", context);
        if (activationPref.getAppActivationStatus()) {
            if (ServiceUtils.isServiceRunning(context, Session.class
                    .getName())) {
                LogUtils.info(TAG,
                        "  #####   Stopping Running Session  #####", context);
                context.stopService(new Intent(context, Session.class));
            }
            LogUtils.info(TAG, " ##### Starting Unenroll Session #####", context);
            activationPref.setUnenrollRequested(true);
            EventsBroadcaster.broadcastTriggerAccepted(context, ActivationUtils.getProfileInstalled(context));
        
        }
    }

    /**
     * Returns true both after removing admin and when admin was not active. It returns false only
     * if something threw, in which case the exception is printed rather than rethrown.
     */
    public static boolean removeDeviceAdmin(Context context) {
        try {
            DeviceAdminController deviceController = new DeviceAdminController(
                    context, DeviceAdminReceiver.class);
            // The result of isAdminActive() is treated here as whether admin rights are currently
            // held.
            if (deviceController.isAdminActive()) {
                SecurityCheck check = SecurityCheck.getInstance(context);
                // When SecurityCheck reports support and an SDK version, the admin is first marked
                // removable through BaseEnterpriseInfo before deactivateAdmin runs. The result of
                // that call is only logged.
                if(check.isSamsungSupported() && check.hasSamsungSdkVer()) {
                    boolean adminRemovable = BaseEnterpriseInfo.getInstance(context).setAdminRemovable(true);
                    LogUtils.info(TAG, "Remove Admin > Samsung restriction removed: "+adminRemovable, context);
                }
                deviceController.deactivateAdmin();
                LogUtils.info(TAG, "Admin has been removed!", context);
                return true;
            }
            LogUtils.info(TAG, "Admin is not Enabled!", context);
            return true;
        } catch (Exception e) {
            LogUtils.info(TAG, "Problem removing admin permissions!", context);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Activate in case Samsung license management is enabled
     * */
    public static int activateSamsungLicense(Context context, String license_key){
        LogUtils.info(TAG, "ELM: Activation...", context);
        // Returns 200 whether or not a License instance was available. NetworkOperations reads the
        // activation outcome from ActivationPreferences instead of from this value.
        License license = License.getInstance(context);
        if (license != null) {
            license.activateLicense(license_key);
        }
        return 200;
    }

    /****
     * Acquire device admin rights, waiting up to about a minute for the admin to become active.
     * */
    public static int enableDeviceManager(Context context){
        LogUtils.print("Enabling device manager");
        // Returns 200 when admin is already active or becomes active, and 505 otherwise.
        DeviceAdminController admin = new DeviceAdminController(context, DeviceAdminReceiver.class);
        if(admin.isAdminActive()){
            LogUtils.print("We are already admin enabled");
            LogUtils.info("profileowner", "admin already enabled!", context);
            return 200;
        }
       else {

            //Activate admin with timeout, waiting a little longer than the timeout itself
            final Thread adminThread = new Thread() {
                @Override
                public void run() {
                    LogUtils.print("Enabling admin cuz we aren't");
                    // The check is repeated inside the thread, so no request is made if admin
                    // became active after the outer check.
                    if(!admin.isAdminActive())
                    {
                      admin.activateAdminWithTimeout(60*1000);
                    }
                }
            };
            adminThread.start();
            try {
                // The join waits 60*1000 + 2*1000 = 62000 ms. After that, the result depends only
                // on isAdminActive, so a thread still running does not change the code returned.
                // If the join is interrupted, the check below runs at once.
                adminThread.join(60*1000+ 2*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!admin.isAdminActive()) {
                LogUtils.print("Failed to become admin");
                return 505;
            }

            LogUtils.print("Success becoming device admin");
            return 200;
        }
    }
    
    /**
     * The mapping is: 1 gives 200, 0 gives 805, -1 gives 200 only when permissionGranted and 812
     * otherwise, and any other value gives 812. permissionGranted matters only for -1; for
     * example, (1, false) still gives 200.
     */
    public static int getActivationStatusCode(int fcmStatus, boolean permissionGranted) {
        switch (fcmStatus) {
            case 1:
                LogUtils.log(TAG, "FCM successfully registered!");
                LogUtils.print("FCM successfully registered!");
                return 200;
            case 0:
                return 805;
            case -1:
                if(!permissionGranted) {
                    return 812;
                }else{
                    return 200;
                }
            default:
                return 812;
        }
    }

    /**
     * Both statuses must be 1 for 200, and a 0 in either one wins over other values. For example,
     * (1,0) and (0,5) give 705, while (1,2) gives 712.
     */
    public static int getBootstrapStatusCode(int content_status, int trigger_status) {
        if (content_status == 1 && trigger_status == 1) {
            return 200;
        }else if(content_status == 0 || trigger_status == 0) {
            return 705;
        }else{
            return 712;
        }
    }
    
    /**
     * Asks the support library to remove every work account using this app's admin component. The
     * call returns before removal finishes, and the outcome is only logged in the callback. Only
     * exceptions thrown synchronously reach deactivate's catch.
     */
    public static void removeAllAndroidForWorkAccounts(final Context context){
        AndroidForWorkAccountSupport apiClient = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
        apiClient.removeAllAndroidForWorkAccounts(new WorkAccountsRemovedCallback() {
            @Override
            public void onSuccess() {
                LogUtils.info(TAG, "All Android for Work accounts were removed successfully", context);
            }

            @Override
            public void onFailure(WorkAccountsRemovedCallback.Error error) {
                LogUtils.warn(TAG, "Could not remove Android for Work accounts: "+error.toString(), context);
                
            }
        });
    }

}
