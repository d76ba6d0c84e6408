/*
 * Runs the device-owner activation screen. onCreate loads the layout, keeps the screen on and
 * starts an ActivateDeviceOwnerTask on the thread pool. The task shows progress through
 * setLoadingMessage and ends by calling finish or RestartLater. onActivityResult handles the
 * device-owner provisioning result: on success it cancels the task and closes, and otherwise it
 * broadcasts a failed admin-provisioning event. The back button is ignored, so the user cannot
 * leave the flow part way through.
 */
package com.welrerel.mobileit.work;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.BaseLayoutActivity;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.androidforwork.ProvisioningManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class ActivateDeviceOwnerActivity extends BaseLayoutActivity
{
    private final static String TAG = ActivateDeviceOwnerActivity.class.getSimpleName();
    private ActivateDeviceOwnerTask afwInitTask;
    private TextView progressTextView;
    private Context context;

    /**
     * The task calls this when its result is -100. It moves the activity to the back and opens the
     * home screen in a new task. It then asks ProvisioningStateUtil to relaunch the DPC after
     * 1000*15 = 15000 ms and finishes this activity.
     */
    public void RestartLater(){
    	LogUtils.trace(TAG, "We got clicked ok", context);
    	this.moveTaskToBack(true);
        Intent local = new Intent();
        local.setAction(Intent.ACTION_MAIN);
        local.addCategory(Intent.CATEGORY_HOME);
        local.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(local);
        ProvisioningStateUtil.LaunchDPCAfterDelay(context, 1000*15);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug("ActivityResult in activateDeviceOwnerActivity");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the device-owner provisioning request is acted on. Any other code is just logged.
        if (requestCode == ProvisioningManager.REQUEST_PROVISION_DEVICE_OWNER) {
            LogUtils.debug("Request code is 1");
            if (resultCode == Activity.RESULT_OK) {
                LogUtils.debug("Device owner task Result OK");
                LogUtils.info(TAG, "afw: device owner provisioning completed, handing back control to SUW", context);
                if (this.afwInitTask != null) {
                    LogUtils.debug("Canceling task since it is not null");
                    // cancel(true) makes AsyncTask run onCancelled instead of onPostExecute, so
                    // the task unregisters its receiver but navigates nowhere.
                    this.afwInitTask.cancel(true);
                }
                this.finish();
            } else {
                LogUtils.trace(TAG, "afw: Provisioning device owner interrupted!", context);
                // Reports the outcome as not provisioned (false) to whoever listens for
                // admin-provisioning events.
                EventsBroadcaster.broadcastAdminProvisioned(context, false);
            }
        } else {
            LogUtils.debug("Request code is not 1");
        }
    }

    @Override
    public void onBackPressed() {
        // Empty. Don't do anything.
    }
   
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtils.debug("ActivateDeviceOwnerActivity onCreate");
        // With penaltyLog, disk and network access on this thread is only logged and does not
        // crash the app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.afw_init_layout);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtils.debug("Keeping Screen On");
        // context and progressTextView must be set before the task starts, because the task's
        // progress updates call setLoadingMessage, which writes to progressTextView.
        context = this;
        progressTextView = findViewById(R.id.message);
        LogUtils.debug("Calling RunAFWInitTask");
        runAfwInitTask();
    }

    public void runAfwInitTask() {
        LogUtils.debug("This will start ActivateDeviceOwnerTask");
        this.afwInitTask = new ActivateDeviceOwnerTask(this);
        // The thread-pool executor lets the task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        this.afwInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from the task's onProgressUpdate, so it always runs on the UI thread.
     */
    public void setLoadingMessage(String message) {
        LogUtils.debug("Setting loading message to: " + message);
        progressTextView.setText(message);
    }
}
