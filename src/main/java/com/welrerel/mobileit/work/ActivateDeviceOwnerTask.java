/*
 * Runs device-owner activation off the main thread and reports an integer status to onPostExecute.
 * onPreExecute registers ProvisioningReceiver. doInBackground enables the device manager and then
 * either provisions the app as device owner or, if it already is one, sets up the managed work
 * environment. The background thread blocks on the monitor objects with timeouts, while the
 * working-environment callbacks and the receiver write answers into ActivationState and notify
 * those monitors. onPostExecute maps 200 to the activation screen, -100 to a delayed restart, and
 * any other code to an error screen.
 */
package com.welrerel.mobileit.work;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.android.easyapi.device.activities.PopUpActivity;
import com.android.easyapi.device.utils.ManufacturerUtils;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.attention.AttentionManager;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyController;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.activities.util.DialogBuilder;
import com.welrerel.omadm.androidforwork.ProvisioningManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;

public class ActivateDeviceOwnerTask extends AsyncTask<Void, String, Integer> {
    private final static String TAG = ActivateDeviceOwnerTask.class.getSimpleName();
    /**
     * Notified by both ensureWorkingEnvironment callbacks, so a waiting background thread wakes
     * early once an answer arrives.
     */
    private final Object afwSupportLock = new Object();
    /**
     * Only used for timed pauses. No code here notifies it, so each wait on it lasts its full
     * timeout unless the thread is interrupted.
     */
    private final Object waitLock = new Object();
    private final Object successlock = new Object();
    private ActivateDeviceOwnerActivity context;
    private ActivationPreferences activationPrefs;
    /**
     * Created just before provisioning starts and nulled by clearCache. The receiver only notifies
     * it while it is non-null.
     */
    private Object deviceOwnerLock;

    private ProvisioningReceiver mReceiver;

    /**
     * Shared between the background thread and the callback and receiver threads. A value of -1
     * means no answer has arrived yet.
     */
    private ActivationState activationState;
    /**
     * Set to 1 by onFailure on SDK levels above R. The waiting loops in processAfwInit check it
     * and return -100.
     */
    private int failureStatus = 0;

    public ActivateDeviceOwnerTask(ActivateDeviceOwnerActivity context)
    {
        LogUtils.trace("Flow", "ActivateDeviceOwnerTask initializing", this.context);
        this.context = context;
        this.activationState = new ActivationState();
        this.activationPrefs = new ActivationPreferences(this.context);
        LogUtils.trace("Flow", "ActivateDeviceOwnerTask done initializing", this.context);
    }

    /**
     * Starts the asynchronous working-environment check for this app's admin receiver. The answer
     * arrives later through the callback. onFailure stores the mapped error code and false in the
     * preferences. onSuccess stores 1, the completion flag and true. Both notify afwSupportLock.
     */
    private void callEnsureWorkingEnvironment() {
        AndroidForWorkAccountSupport accountSupport;

        ComponentName admin_receiver = new ComponentName(context, DeviceAdminReceiver.class);
        accountSupport = new AndroidForWorkAccountSupport(context, admin_receiver);
        accountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
                int sdkCode = Build.VERSION.SDK_INT;
            	// The flag is set before any other branch, so the background loop sees it at its
            	// next check even while the rest of this callback is still running.
            	if (sdkCode > Build.VERSION_CODES.R) {//Newer than Android 11
                    failureStatus = 1;
            	}
	    	    // On Sony devices below API 26 (O), FAILED_PRECONDITION is routed to onSuccess, so
	    	    // it counts as supported.
	    	    if ((error.equals(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION) && (
	    			    ManufacturerUtils.isSony())) && (sdkCode < Build.VERSION_CODES.O)) {//Sony devices below API 26 treat this precondition as success
	    		    this.onSuccess();
	    		    return;
	        	}
                
	    	    LogUtils.trace(TAG,"Failure: " + error.name() + ", " + error.toString(), context);
	        	LogUtils.trace(TAG, "afw: AFW accounts not supported!", context);
	            if (activationState != null) {
	                // The stored code is passed through unchanged by getTaskResult and later
	                // turned into an error message by onPostExecute.
	                activationState.afw_account_supported = ActivationError.getCode(error);
	            }
	            if (afwSupportLock != null) {
	                synchronized (afwSupportLock) {
	                    afwSupportLock.notify();
	                }
	            }
	            activationPrefs.setAfwEnvSupported(false);
            }
            @Override
            public void onSuccess() {
	    	    LogUtils.trace(TAG, "success", context);
	        	LogUtils.info(TAG, "afw: AFW accounts supported!", context);
	        	// The SharedPreferences flag is written asynchronously through apply, independent
	        	// of ActivationState.
	        	SharedPreferences.Editor editor = context.getSharedPreferences("ActivationState",android.content.Context.MODE_PRIVATE).edit();
	    	   	editor.putBoolean("EnsureWorkEnvironmentComplete",true);
	    		editor.apply();
	        	if (activationState != null) {
	                activationState.afw_account_supported = 1;
	            }
	         	if (afwSupportLock != null) {
	                synchronized (afwSupportLock) {
	                    afwSupportLock.notify();
	                }
	            }
	        	activationPrefs.setAfwEnvSupported(true);
            }
        });

        LogUtils.trace(TAG, "afw: ensure working environment called!!", context);
    }

    /**
     * Called from onPostExecute. The callbacks check activationState for null, so a late
     * working-environment answer skips the state update.
     */
    private void clearCache() {
        this.activationState = null;
        this.deviceOwnerLock = null;
    }

    /**
     * Maps the working-environment state to a task status. -1 (no answer) becomes 449, 1 becomes
     * 200, and any stored error code is returned as it is.
     */
    private int getTaskResult() {
        int result = this.activationState.afw_account_supported;
        if (result == -1) {
            return 449;
        } else if (result == 1) {
            return 200;
        }
        return result;
    }

    @Override
    protected Integer doInBackground(Void... results) {
        LogUtils.trace("Flow", "Doing in background, enable device manager", context);
        int deviceManagerResult = ActivationUtils.enableDeviceManager(context);
        LogUtils.trace("Flow","Enabled device manager step", context);

        // A failure code from enableDeviceManager goes straight to onPostExecute, which shows it
        // as an error. No provisioning is attempted.
        if (deviceManagerResult != 200) {
            LogUtils.trace("Flow", "ActivateDeviceOwnerTask device manager result is: " + deviceManagerResult, context);
            return deviceManagerResult;
        }

        publishProgress(context.getResources().getString(R.string.pg_afw_provisioning));

        // Provisions the app as device owner if it is not one yet. Otherwise it goes on to the
        // work-environment setup.
        if (!ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            return processBecomeDeviceOwner();
        } else {
           return processAfwInit();
        }
    }

    private int processAfwInit() {
        LogUtils.trace("Flow", "Inside processAfwInit", context);
        // Returns 419 when the app is not the device owner.
        if (!ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            // The DPC is not the device owner.
            return 419;
        }

        // Ensure the Permissions
        ProvisioningStateUtil.enablePermissions(context);

        ComponentName adminComponentName = new ComponentName(context, DeviceAdminReceiver.class);

        ManagedConfigurationsProxyController managedConfigsController =
                new ManagedConfigurationsProxyController(context, adminComponentName);
        managedConfigsController.enable();

        // On Lollipop and later, sets app restrictions for the com.google.android.gms package with
        // disableFactoryResetProtectionAdmin set to true. It then broadcasts FRP_CONFIG_CHANGED to
        // announce the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Handle Factory Reset Protection (FRP)
            Bundle result_frp = new Bundle();
            LogUtils.trace(TAG, "Disabling Factory Reset Protection!", context);
            result_frp.putBoolean("disableFactoryResetProtectionAdmin", true);
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(android.content.Context.DEVICE_POLICY_SERVICE);
            dpm.setApplicationRestrictions(adminComponentName, "com.google.android.gms", result_frp);

            LogUtils.trace(TAG, "Sending broadcast: com.google.android.gms.auth.FRP_CONFIG_CHANGED", context);
            context.sendBroadcast(new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED"));
        }
        // The check is skipped entirely when an earlier run already stored support as true, and
        // the method returns 200.
        if (!activationPrefs.getAfwEnvSupported()) {
            publishProgress(context.getString(R.string.pg_afw_updates));

            LogUtils.trace(TAG, "afw: Google for Work Account is missing!", context);
            callEnsureWorkingEnvironment();

            // The loop makes up to 100 passes, and each pass waits up to 3 s while the state is
            // still -1, so about 300 s at most. Once an answer arrives, the remaining passes only
            // check failureStatus and do not wait. For example, with an answer after 6 s, two
            // passes wait and 98 pass straight through.
            for(int i=0; i < 100; i++){
            	if (1==failureStatus){// Failure flagged by onFailure on newer Android versions, restart later
            		return -100;
            	}
            	LogUtils.trace(TAG,"we will lock", context);
	            if (activationState.afw_account_supported == -1) {
	            	LogUtils.trace(TAG,"it is -1", context);
	               synchronized (afwSupportLock) {
	                	try {
	                		LogUtils.trace(TAG,"trying to wait now", context);
	                        // An interrupt restores the thread's interrupt flag and returns the
	                        // current mapped result, which is 449 if no answer has arrived.
	                        this.afwSupportLock.wait(3000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                        Thread.currentThread().interrupt();
	                        return getTaskResult();
	                    	} catch (IllegalMonitorStateException ex){
	                    		LogUtils.trace(TAG, "caught exception", context);
	                    	}
	               }
	            }
            }
            
            LogUtils.trace(TAG, "afw: ensure working environment ended!!", context);

            // A value of 1 skips the whole retry block and the method returns 200.
            int taskResult = activationState.afw_account_supported;

            if (taskResult != 1) {
            	if (1==failureStatus){
            		return -100;
            	}
            	
                // If no answer came within the loop, the method pauses 15 s before retrying. An
                // error code leads to a retry at once.
                if (taskResult == -1) {
                    // The first retry happens after 15 seconds
                    synchronized (waitLock) {
                        try {
                            this.waitLock.wait(15 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Retry calling the API
                activationState.afw_account_supported = -1;
                callEnsureWorkingEnvironment();

                // Wait to get the status for 10 minutes
                if (activationState.afw_account_supported == -1) {
                	if (1==failureStatus){
                		return -100;
                	}
                    synchronized (afwSupportLock) {
                        try {
                            // The state is rechecked while holding the lock. A callback that
                            // answers after this check must take the lock to notify, and it can
                            // only do so once wait has released it, so its wake-up is not lost.
                            if (activationState.afw_account_supported == -1) {
                                this.afwSupportLock.wait(10 * 60 * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // On 200, the method pauses 45 s on waitLock before returning. On any other
                // result, it pauses 15 s and returns that code, for example 449 when the retry
                // also got no answer within 10 minutes.
                taskResult = getTaskResult();
                if (taskResult == 200) {
                    LogUtils.trace(TAG, "Waiting on 15 seconds", context);
                    // Wait for 45 seconds for the lock to be enabled, and break if time elapses.
                    synchronized (waitLock) {
                        try {
                            this.waitLock.wait(45 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return getTaskResult();
                } else {
                	if (1==failureStatus){
                    	return -100;
                    }
                    // Wait for 15 seconds and then leave.
                    synchronized (waitLock) {
                        try {
                            this.waitLock.wait(15 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return taskResult;
                }
            }
        }
        return 200;
    }

    /**
     * Offers an optional confirmation dialog and then starts managed-device provisioning. It
     * blocks until ProvisioningReceiver reports the result or 4 minutes pass. It returns 419 if
     * provisioning is not allowed, 499 if the dialog is not accepted, 429 if provisioning does not
     * succeed, and 200 if it does.
     */
    private int processBecomeDeviceOwner() {
        if (!ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            if (ProvisioningStateUtil.isProvisioningAllowed(context,
                    DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)) {

                // Whether the dialog appears is set by a resource flag. The same resource timeout
                // limits both the attention alert and the dialog.
                if (context.getResources().getBoolean(R.bool.afw_show_dialog)) {
                    int timeout = context.getResources().getInteger(R.integer.afw_dialog_timeout);
                    DialogBuilder dialogBuilder = new DialogBuilder(R.style.MyDialog);
                    dialogBuilder.setTitle(R.string.afw_dialog_title);
                    dialogBuilder.setMessage(R.string.afw_dialog_message);
                    dialogBuilder.setPositiveButton(R.string.OK_BUTTON,
                            new PopUpActivity.ButtonListener(){
                                @Override
                                public void onClick(Context context, DialogInterface dialog, int which) {
                                }
                            });
                    dialogBuilder.setNegativeButton(R.string.CANCEL_BTN, null);

                    AttentionManager waitingDialogAttentionManager =
                            AttentionFactory.createShowServerNotificationsAlert(context);
                    waitingDialogAttentionManager.startTimed(timeout);
                    // Blocks the background thread until the user answers or the timeout ends.
                    // Only a result of 1 continues. The negative button discards the dialog, and
                    // it and every other value return 499.
                    int diagResult = dialogBuilder.showAndWait(context, true, timeout, true);
                    waitingDialogAttentionManager.stop();

                    LogUtils.trace("Flow", "Received from user: " + diagResult, context);
                    LogUtils.info(TAG, "Received Response: " + diagResult, context);
                    switch (diagResult) {
                        case 1:
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User has rejected the work profile
                            dialogBuilder.discard(context);
                            return 499;
                        default:
                            return 499;
                    }
                }
                LogUtils.info(TAG, "afw: Provisioning device owner in progress!", context);

                ProvisioningManager provisioningManager = new ProvisioningManager(context);

                // The lock must exist before provisioning starts so that the receiver's non-null
                // check passes when the result broadcast arrives.
                this.deviceOwnerLock = new Object();
                provisioningManager.provisionDOForResult();

                if (activationState.device_owner_provisioned == -1) {
                    synchronized (deviceOwnerLock) {
                        // Wait up to 4 minutes for the device owner provisioning result.
                        try {
                            // Rechecked under the lock for the same reason as the work-environment
                            // wait. The receiver writes the state first and then notifies while
                            // holding the lock.
                            if (activationState.device_owner_provisioned == -1) {
                                this.deviceOwnerLock.wait(4 * 60 * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A value of 0 (failure broadcast) or -1 (no broadcast within 4 minutes) both give
                // 429.
                if (activationState.device_owner_provisioned != 1) {
                    return 429;
                }
            } else {
                // the device owner provisioning transition is not allowed
                return 419;
            }
        }
        context.unregisterReceiver(mReceiver);
        return 200;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The receiver may already have been unregistered by processBecomeDeviceOwner, so the call
        // is wrapped in a catch.
        super.onPostExecute(result);
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        clearCache();

        Localization.updateLocale(context.getBaseContext());

        LogUtils.trace(TAG, "Activation Result: " + result, context);

        // For -100, RestartLater finishes the activity itself, so the method returns early. For
        // 200 on R and later, the activation screen opens in a new task that replaces this one.
        // Any other code is shown as its ActivationError message.
        switch (result) {
        	case -100:
        		context.RestartLater();
        		return;
            case 200:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                	Intent intent = new Intent(this.context, ActivationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                } else {
                	Navigation.showActivity(context, ActivationActivity.class);
                }
                break;
            default:
                String message = ActivationError.getMessage(context, result);
                Navigation.showErrorActivity(context, message, 2);
        }

        context.finish();
    }

    @Override
    protected void onCancelled() {
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LogUtils.trace("Flow", "Pre execute, we prepare an intentFilter", context);
        IntentFilter intentFilter = new IntentFilter("com.welrerel.omadm.EVENT_ADMIN_PROVISIONING_COMPLETED_");
        this.mReceiver = new ProvisioningReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.mReceiver, intentFilter);
        }
        LogUtils.trace("Flow", "ActivateDeviceOwnerTask registered receiver, finished preExecute", context);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values != null) {
            context.setLoadingMessage(values[0]);
        }
    }

    /**
     * device_owner_provisioned holds -1 (unknown), 1 (provisioned) or 0 (failed).
     * afw_account_supported holds -1, 1 or an ActivationError code.
     */
    private static class ActivationState {
        int device_owner_provisioned = -1;
        int afw_account_supported = -1;
    }

    /**
     * A non-static inner class, so it writes the enclosing task's activationState and
     * deviceOwnerLock.
     */
    class ProvisioningReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // getBoolean returns false when extra_result is absent, so a broadcast without it
            // counts as a failure.
            boolean result = bundle.getBoolean("extra_result");
            LogUtils.info(TAG, "Broadcast Received: " + action + ", result: " + result, context);

            switch (action) {
                case "com.welrerel.omadm.EVENT_ADMIN_PROVISIONING_COMPLETED_":
                    // The value is written before the notify, so the woken thread reads the final
                    // result when it rechecks.
                    activationState.device_owner_provisioned =
                            result ? 1 : 0;
                    if (deviceOwnerLock != null) {
                        synchronized (deviceOwnerLock) {
                            deviceOwnerLock.notify();
                        }
                    }
                    break;
                // The filter registers only one action, so this branch just ignores anything
                // unexpected.
                default:
                    return;
            }
        }
    }
}
