/*
 * Hides and unhides apps based on a stored non-compliance action and PolicyManager's compliance
 * result. The shared state lives in ActivationPreferences: the action as a decimal string ("0",
 * "1" or "2"), comma-separated lists of hidden user and hidden system packages, and a list of
 * blocking-policy packages. Hiding happens through onPasswordChanged and onApplicationInstalled,
 * which record what they hide. showAllApps undoes it by unhiding the recorded lists and then
 * re-hiding the blocking list. Every public entry point does nothing unless
 * ProvisioningStateUtil.isManagedByTestDPC returns true.
 */
package com.welrerel.omadm.androidforwork;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.easyapi.device.functions.Applications;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.security.PolicyManager;

public class PolicyComplianceManager {
    private static final String TAG = "PolicyComplianceManager";

    /**
     * Brings app visibility in line with the current action. With HIDE_APPS it unhides and clears
     * the lists when the device is compliant, and otherwise hands over to onPasswordChanged to
     * hide. ALERT and NOTHING always unhide and clear, and ALERT also shows the stored message
     * when the device is not compliant. An action matching none of the three changes nothing.
     */
    public static void applyNonComplianceAction(Context context){
        LogUtils.f(TAG, "applyNonComplianceAction", context);
        if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
            LogUtils.f(TAG, "Not managed by DPC, non compliance ignored", context);
            return;
        }

        PolicyManager pm = new PolicyManager(context);
        ActivationPreferences prefs = new ActivationPreferences(context);
        String systemAppsList = prefs.getPPDefianceHiddenSystemApps();
        LogUtils.f(TAG, "systemAppsList " + systemAppsList , context);


        String pdfUserAppsList = prefs.getPPDefianceHiddenUserApps();
        String afwBlockingPoliciesAppsList = prefs.getAfwBlockingPolicyApps();
        String pdfAction = prefs.getPPDefianceAction();
        LogUtils.d(TAG, "Checking for PDF: " + pdfAction, context);
        // The action is stored as text, so each int constant is joined with "" to compare;
        // HIDE_APPS becomes "2".
        if (pdfAction.equals(NonComplianceAction.HIDE_APPS + "")){ //Action 2
            LogUtils.d(TAG, "PDF compliant?", context);
            if (pm.isCompliant()) {
                //volvemos a mostrar apps
                LogUtils.f(TAG,"It is compliant", context);
                showAllApps(context, pdfUserAppsList, systemAppsList, afwBlockingPoliciesAppsList);
                // Only the user and system lists are cleared; the blocking list is kept because
                // showAllApps re-hides it on every call.
                prefs.setPPDefianceHiddenUserApps("");
                prefs.setPPDefianceHiddenSystemApps("");
            } else {
                LogUtils.f(TAG, "Calling on pass changed", context);
                onPasswordChanged(context);
            }
        } else if (pdfAction.equals(NonComplianceAction.ALERT + "")) { //Action 1
            /*
            Check if needs to unhide any app
             */

            LogUtils.f(TAG, "Show all apps", context);
            showAllApps(context, pdfUserAppsList, systemAppsList, afwBlockingPoliciesAppsList);
            prefs.setPPDefianceHiddenUserApps("");
            prefs.setPPDefianceHiddenSystemApps("");
            // Apps are unhidden before this check, so ALERT leaves nothing hidden even on a
            // non-compliant device.
            if (pm.isCompliant()) {
                return;
            }
            //Show Alert
            String alertMsg = prefs.getPPDefianceMsg();
            // An empty message means no dialog.
            if (!alertMsg.equals("")) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.putExtra("Sound", false);
                        intent.putExtra("Message", alertMsg);
                        intent.putExtra("Title", context.getString(R.string.app_name));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                };
                thread.start();
            }
        } else if (pdfAction.equals(NonComplianceAction.NOTHING + "")){
            showAllApps(context, pdfUserAppsList, systemAppsList, afwBlockingPoliciesAppsList);
            prefs.setPPDefianceHiddenUserApps("");
            prefs.setPPDefianceHiddenSystemApps("");
        }
    }

    /**
     * Hides a newly installed package at once when the device is not compliant under HIDE_APPS. It
     * also appends the package to the stored user list so a later showAllApps unhides it. Example:
     * list "a.one" plus "b.two" gives "a.one,b.two", and an empty list gives just "b.two".
     */
    public static void onApplicationInstalled(Context context, String packageName) {
        if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
            return;
        }


        ActivationPreferences prefs = new ActivationPreferences(context);
        PolicyManager pm = new PolicyManager(context);
        if (!pm.isCompliant()) {
            if (prefs.getPPDefianceAction().equals(NonComplianceAction.HIDE_APPS +"")) {
                DevicePolicyManager devicePolicyManager = new DevicePolicyManager(context);
                boolean hidden = devicePolicyManager.setApplicationHidden(packageName, true);
                LogUtils.d(TAG, "Hide: " + packageName + ",result: " + hidden, context);
                String userAppsHiddenList = prefs.getPPDefianceHiddenUserApps();
                if (!userAppsHiddenList.equals("")) userAppsHiddenList += ",";
                userAppsHiddenList += packageName;
                prefs.setPPDefianceHiddenUserApps(userAppsHiddenList);
                LogUtils.d(TAG, "Updated Hidden UserList: " + userAppsHiddenList, context);
            }
        }
    }

    /**
     * Unhides the recorded lists only when HIDE_APPS is set and the device is still not compliant.
     * An empty blocking list is passed so nothing is re-hidden, and the stored lists are not
     * cleared.
     */
    public static void onDeactivate(Context context) {
        if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
            return;
        }
        LogUtils.f(TAG, "Unhiding-apps in case they were hidden", context);
        ActivationPreferences prefs = new ActivationPreferences(context);
        PolicyManager pm = new PolicyManager(context);

        if (prefs.getPPDefianceAction().equals(NonComplianceAction.HIDE_APPS +"")) {
            if(!pm.isCompliant()) {
                LogUtils.f(TAG, "They might be hidden", context);
                String systemAppsList = prefs.getPPDefianceHiddenSystemApps();
                String pdfUserAppsList = prefs.getPPDefianceHiddenUserApps();
                String noAllowedAppsList = "";
                showAllApps(context, pdfUserAppsList, systemAppsList, noAllowedAppsList);
            }
        }
    }

    /**
     * Also serves as the hiding path of applyNonComplianceAction. With HIDE_APPS on a
     * non-compliant device it hides every user package plus the stored system packages. When the
     * device is compliant it unhides, re-hides the blocking list and clears only the user list.
     * Other actions change nothing.
     */
    public static void onPasswordChanged(Context context) {
        if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
            LogUtils.f(TAG, "not managed by dpc, exited", context);
            return;
        }
        LogUtils.d(TAG, "PDF password changed", context);
        PolicyManager pm = new PolicyManager(context);
        ActivationPreferences prefs = new ActivationPreferences(context);
        String pdfAction = prefs.getPPDefianceAction();
        String systemAppsList = prefs.getPPDefianceHiddenSystemApps();
        String pdfUserAppsList = prefs.getPPDefianceHiddenUserApps();
        String afwBlockingPoliciesAppsList = prefs.getAfwBlockingPolicyApps();
        LogUtils.d(TAG, "PDF Action = " + pdfAction, context );
        if (pdfAction.equals(NonComplianceAction.HIDE_APPS + "")) {
            //VOLVEMOS A HIDE Y/O CHECAR
            LogUtils.f(TAG, "action wants to hide apps", context);
            if (!pm.isCompliant()) {
                LogUtils.f(TAG, "IT AINT COMPLIANT", context);
                LogUtils.f(TAG, "hiding ALL user apps", context);
                Applications applications = new Applications(context);
                // These names are appended to the existing list without removing duplicates, so
                // repeated calls can list a package more than once; showAllApps just unhides each
                // entry.
                String[] hiddenUserAppsList = applications.installedApps.getUserPackages();
                ProvisioningStateUtil.setApplicationsHidden(context, hiddenUserAppsList, true);
                if (hiddenUserAppsList != null) {

                    LogUtils.f(TAG, "checking for hidden apps", context);
                    if (pdfUserAppsList.equals("")) {
                        pdfUserAppsList = TextUtils.join(",", hiddenUserAppsList);
                    } else {
                        pdfUserAppsList += "," + TextUtils.join(",", hiddenUserAppsList);
                    }
                    prefs.setPPDefianceHiddenUserApps(pdfUserAppsList);
                }
                if (!systemAppsList.equals("")) {
                    LogUtils.f(TAG, "hiding system apps saved", context);
                    // The system list is only read here; it is re-hidden from what the preferences
                    // already hold.
                    String[] systemAppsArray = systemAppsList.split(",");
                    ProvisioningStateUtil.setApplicationsHidden(context, systemAppsArray, true);
                }
                prefs.print();
            } else {
                LogUtils.f(TAG, "Showing all apps cuz it is compliant", context);
                showAllApps(context, pdfUserAppsList, systemAppsList, afwBlockingPoliciesAppsList);
                prefs.setPPDefianceHiddenUserApps("");
            }
        }

        LogUtils.f(TAG, "weeeee exiteds", context);
    }

    /**
     * Unhides the user and system lists, then hides noAllowedApps last, so a package in both ends
     * up hidden. Example: userApps "a,b" with noAllowedApps "b" leaves a visible and b hidden.
     * Empty strings are skipped.
     */
    private static void showAllApps(Context context, String userApps, String systemApps, String noAllowedApps){
        if (!userApps.equals("")) {
            String[] users = userApps.split(",");
            LogUtils.d(TAG, "UserApps [ " + TextUtils.join(",", users) + "]", context);
            ProvisioningStateUtil.setApplicationsHidden(context, users, false);
        }

        if (!systemApps.equals("")) {
            String[] systemApplications = systemApps.split(",");
            LogUtils.d(TAG, "SystemApps [ " + TextUtils.join(",", systemApplications) + "]", context);
            ProvisioningStateUtil.setApplicationsHidden(context, systemApplications, false);
        }

        if (!noAllowedApps.equals("")) {
            String[] notAllowed = noAllowedApps.split(",");
            LogUtils.d(TAG, "blockedApps [ " + TextUtils.join(",", notAllowed) + "]", context);
            ProvisioningStateUtil.setApplicationsHidden(context, notAllowed, true);
        }
    }

    /**
     * These values are compared with the stored action text, so renumbering them changes how
     * actions already saved are read.
     */
    public interface NonComplianceAction {
        int NOTHING = 0;
        int ALERT = 1;
        int HIDE_APPS = 2;
    }
}
