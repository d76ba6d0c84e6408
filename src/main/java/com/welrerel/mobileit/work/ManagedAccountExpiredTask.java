/*
 * Replaces an expired managed work account with one built from a new server token. processExpiry
 * runs only when ProvisioningStateUtil.isManagedByTestDPC is true and both the stored MSISDN and
 * expired account name are non-empty; it posts the account name and branches on the server's
 * reply. Three fixed replies, held in ManagedAccountREAUTH, only log or clear the device owner.
 * Any other reply is treated as the token and passed to the work-account library, whose callback
 * sets result and notifies afwAccountAddLock while the background thread waits up to WAIT_SEC
 * seconds.
 */
package com.welrerel.mobileit.work;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.android.easyapi.utils.LogUtils;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.NetworkOperations;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class ManagedAccountExpiredTask extends AsyncTask<Void, String, Integer> {

  private static final String TAG = "HandleAccountExpiryTask";
  private static final int WAIT_SEC = 60;
  private Context context;
  private ActivationPreferences activationPrefs;
  private Object afwAccountAddLock;
  /**
   * -1 until a callback stores 1 for success or 0 for failure; the background thread reads it to
   * decide whether to wait.
   */
  private int result = -1;

  public ManagedAccountExpiredTask(Context context) {
    this.context = context;
    this.activationPrefs = new ActivationPreferences(context);
  }

  private void processExpiry() {
    String msisdn = activationPrefs.getMsisdn();
    String accountName = activationPrefs.getAfwExpiredAccountName();
    if (ProvisioningStateUtil.isManagedByTestDPC(context) &&
        !msisdn.equals("") && !accountName.equals("")) {
      NetworkOperations networkOperations = new NetworkOperations(context);

      // For an account name of work1 the body is afw_account_name=work1.
      String requestData = "afw_account_name=" + accountName;
      String newToken = networkOperations.getResponseHttpsWithData("afw_account_expired", requestData);
      LogUtils.logDebug(TAG, "Managed account expired, server returned: " + newToken, context);
      switch (newToken) {
        case ManagedAccountREAUTH._ERROR_CONN:
          LogUtils.logInfo(TAG, "Connection failed to retrieve new token", context);
          break;
        case ManagedAccountREAUTH.SERVER_REQUEST_FAILED:
          LogUtils.logInfo(TAG, "Server failure!", context);
          break;
        // Clears device owner status and the stored owner state, with no attempt to add an
        // account.
        case ManagedAccountREAUTH.ACCOUNT_EXPIRED: //Managed account deleted
          LogUtils.logInfo(TAG, "Managed account deleted by administrator. Clearing device owner...", context);
          ProvisioningStateUtil.deactivateDeviceOwner(context);
          activationPrefs.resetDeviceOwner();
          break;
        default:
          LogUtils.logDebug(TAG, "Managed account expired, received new token", context);
          afwAccountAddLock = new Object();
          AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));

          LogUtils.logDebug(TAG, "afw: Adding new token...", context);
          class MyWorkAccountAddedCallback extends WorkAccountAddedCallback {
            @Override
            public void onAccountReady(Account account, String accountName) {
              LogUtils.logDebug(TAG, "afw: AFW Account successfully added and ready!", context);
              activationPrefs.setAfwAccntExpired(false);
              activationPrefs.setAfwExpiredAccountName("");
              // Success also clears the expired flag and stored account name, so a later call to
              // processExpiry returns without contacting the server.
              result = 1;
              synchronized (afwAccountAddLock) {
                afwAccountAddLock.notify();
              }
            }

            @Override
            public void onFailure(WorkAccountAddedCallback.Error accountUpdateError) {
              LogUtils.logInfo(TAG, "afw: Failed to add AFW Account", context);
              result = 0;
              synchronized (afwAccountAddLock) {
                afwAccountAddLock.notify();
              }
            }
          }
          MyWorkAccountAddedCallback myWorkAccountAddedCallback = new MyWorkAccountAddedCallback();

          androidForWorkAccountSupport.addAndroidForWorkAccount(newToken, myWorkAccountAddedCallback);
          // The wait is skipped when the callback already ran; otherwise it lasts at most 60000 ms
          // (WAIT_SEC * 1000), and a timeout leaves result at -1 with nothing further done.
          if (result == -1) //Callback not received
          {
            synchronized (afwAccountAddLock) {
              try {
                afwAccountAddLock.wait(WAIT_SEC * 1000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          break;
      }
      return;
    }
  }

  @Override
  protected Integer doInBackground(Void... unused) {
    processExpiry();
    // Returns 1 whatever happened in processExpiry, so the outcome is visible only in the logs and
    // preferences.
    return 1;
  }

  @Override
  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  /**
   * Server replies compared as exact strings in processExpiry; a reply matching none of them is
   * used as the new token.
   */
  interface ManagedAccountREAUTH {
    String _ERROR_CONN = "402";
    String ACCOUNT_EXPIRED = "490";
    String SERVER_REQUEST_FAILED = "404";
  }
}
