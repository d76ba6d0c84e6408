/*
 * Adds a managed work account from a token in two phases on a background thread, then reports and
 * records the outcome. doInBackground first calls callForEnvUpdates and blocks on updatesLock
 * until the working-environment callback writes updatesResult and notifies, retrying once when the
 * first check does not succeed. It then adds the account with the token and blocks on
 * addAccountLock until that callback writes addAccountResult. The final status code is posted by
 * sendResultToServer and, through onPostExecute, stored in the default shared preferences under
 * TAG, where onPreExecute has already put IN_PROGRESS.
 */
package com.welrerel.mobileit.work;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.easyapi.utils.LogUtils;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.NetworkOperations;
import com.welrerel.omadm.androidforwork.utils.NotifyUser;

public class ActivateLegacyDeviceTask extends AsyncTask<Void, String, Integer> {

  /**
   * Also used as the shared-preferences key for the task status, so printStatus, onPreExecute and
   * onPostExecute all read and write the same entry.
   */
  private static final String TAG = "AddManagedAccountTask";
  private Context context;
  private ActivationPreferences activationPrefs;
  private String token;
  /**
   * Monitors shared by the waiting background thread and the callbacks; each callback sets its
   * result field and then notifies the matching lock.
   */
  private Object updatesLock;
  private Object addAccountLock;
  private AndroidForWorkAccountSupport androidForWorkAccountSupport;
  private SharedPreferences.Editor editor;

  //Task states
  private static final int NOT_STARTED = 0;
  private static final int IN_PROGRESS = 1;
  private static final int COMPLETED = 2;
  private static final int FAILED = 3;

  /**
   * Stay CALLBACK_PENDING until a callback stores CALLBACK_COMPLETE or the code from
   * ActivationError.getCode for its error.
   */
  private int updatesResult = CALLBACK_PENDING; //Callback results
  private int addAccountResult = CALLBACK_PENDING;

  private static final int CALLBACK_PENDING = -1;
  private static final int CALLBACK_COMPLETE = 1;

  public ActivateLegacyDeviceTask(Context context, String token) {
    this.context = context;
    this.token = token;
    activationPrefs = new ActivationPreferences(context);
    editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    LogUtils.logInfo(TAG, "Init new task to add a Managed Account", context);
  }

  /**
   * Maps the environment result to a status: pending becomes 449, complete becomes 200, and an
   * error code from the failure callback is returned as it is.
   */
  private int getUpdatesResult() {
    int result = updatesResult;
    if (result == CALLBACK_PENDING) {
      result = 449;
    } else if (result == CALLBACK_COMPLETE) {
      result = 200;
    }
    return result;
  }

  /**
   * Logs the stored status, reading NOT_STARTED (0) when no task has written the key yet.
   */
  public static void printStatus(Context context) {
    LogUtils.logInfo(TAG, "TASK: " + PreferenceManager.getDefaultSharedPreferences(context).getInt(TAG, NOT_STARTED), context);
  }

  /**
   * Needs androidForWorkAccountSupport to be built first, which doInBackground does; the null
   * checks on updatesLock let a callback finish even if no lock was set up.
   */
  public void callForEnvUpdates() {
    WorkingEnvironmentCallback provisioningCallback = new WorkingEnvironmentCallback() {
      @Override
      public void onFailure(WorkingEnvironmentCallback.Error provisioningError) {
        LogUtils.logInfo(TAG, "afw: AFW accounts not supported!", context);
        updatesResult = ActivationError.getCode(provisioningError);
        if (updatesLock != null) {
          synchronized (updatesLock) {
            updatesLock.notify();
          }
        }
        activationPrefs.setAfwEnvSupported(false);
      }

      @Override
      public void onSuccess() {
        LogUtils.logDebug(TAG, "afw: AFW accounts supported!", context);
        updatesResult = CALLBACK_COMPLETE;
        if (updatesLock != null) {
          synchronized (updatesLock) {
            updatesLock.notify();
          }
        }
        activationPrefs.setAfwEnvSupported(true);
      }
    };
    androidForWorkAccountSupport.ensureWorkingEnvironment(provisioningCallback);
  }

  @Override
  protected Integer doInBackground(Void... unused) {
    int code = 200; //OK Status as default
    LogUtils.logDebug(TAG, "Starting downloads!", context);

    //First, we need to check if our device environment supports managed accounts or not
    androidForWorkAccountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
    //Setup the callbacks..
    updatesLock = new Object();
    callForEnvUpdates();
    //Wait for callback
    synchronized (updatesLock) {
      // Checking under the lock before waiting skips the wait when the callback has already stored
      // its result; the wait also ends after 300000 ms with the result still pending.
      if (updatesResult == CALLBACK_PENDING) {
        try {
          updatesLock.wait(300000); // Wait 5 minutes at max
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    LogUtils.logInfo(TAG, "afw: ensure working environment ended!!", context);
    // Anything other than success, including a timeout that leaves the result pending, leads to
    // one more attempt with a fresh lock, a reset result and a 600000 ms wait.
    if (updatesResult != CALLBACK_COMPLETE) {
      LogUtils.logDebug(TAG, "could not verify environment supports managed accounts, retry...", context);
      updatesLock = new Object();
      updatesResult = CALLBACK_PENDING;
      callForEnvUpdates();
      synchronized (updatesLock) {
        if (updatesResult == CALLBACK_PENDING) {
          try {
            updatesLock.wait(600000); // Wait 10 minutes at max
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      int ensureTaskCompletion = getUpdatesResult();
      LogUtils.logInfo(TAG, "EnsureWorkingEnvironment Result: " + ensureTaskCompletion, context);
      // A failed retry ends the task here, reporting for example 449 after a second timeout, so no
      // account is added.
      if (ensureTaskCompletion != 200) //OK STATUS
      {
        sendResultToServer(ensureTaskCompletion);
        return ensureTaskCompletion;
      }
    }

    //Second, now try and add an account for the managed environment this device supports

    //Setup callbacks..
    addAccountLock = new Object();
    LogUtils.logDebug(TAG, "Environment ready! trying to add the managed account...", context);
    class MyWorkAccountAddedCallback extends WorkAccountAddedCallback {
      @Override
      public void onAccountReady(Account account, String accountName) {
        LogUtils.logDebug(TAG, "afw: AFW Account successfully added and ready!", context);
        addAccountResult = CALLBACK_COMPLETE;
        activationPrefs.setAfwAccntAdded(true);
        synchronized (addAccountLock) {
          addAccountLock.notify();
        }
      }

      @Override
      public void onFailure(WorkAccountAddedCallback.Error accountUpdateError) {
        LogUtils.logInfo(TAG, "afw: Failed to add AFW Account", context);
        addAccountResult = ActivationError.getCode(accountUpdateError);
        synchronized (addAccountLock) {
          addAccountLock.notify();
        }
      }
    }
    MyWorkAccountAddedCallback myWorkAccountAddedCallback = new MyWorkAccountAddedCallback();

    androidForWorkAccountSupport.addAndroidForWorkAccount(token, myWorkAccountAddedCallback);
    //Wait for account to be added
    synchronized (addAccountLock) {
      if (addAccountResult == CALLBACK_PENDING) {
        try {
          // Unlike the environment waits, this blocks until one of the account callbacks notifies
          // or the thread is interrupted.
          addAccountLock.wait(); // No timeout
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    // Pending becomes 479 and success becomes 200 after the user is notified; a failure keeps the
    // ActivationError code.
    code = addAccountResult;
    if (code == CALLBACK_PENDING) {
      code = 479; //No callback result received
    } else if (code == CALLBACK_COMPLETE) {
      NotifyUser.showNotifOpenPlayStore(context);
      code = 200; //OK STATUS
    }
    sendResultToServer(code);
    return code;
  }

  @Override
  protected void onCancelled() {
    LogUtils.logInfo(TAG, "Cancelled!", context);
    super.onCancelled();
  }

  @Override
  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);
    LogUtils.logInfo(TAG, "Completed with Result Code: " + result, context);
    // Overwrites IN_PROGRESS with the result code, so the key ends as 200 or an error code rather
    // than one of the state constants.
    editor.putInt(TAG, result);
    editor.commit();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Committed synchronously so printStatus, called right after, reads IN_PROGRESS.
    editor.putInt(TAG, IN_PROGRESS);
    editor.commit();
    LogUtils.logInfo(TAG, "Pre-execute", context);
    printStatus(context);
  }

  public void sendResultToServer(int result) {
    NetworkOperations networkOperations = new NetworkOperations(context);

    // Sends the code as a form value, for example status=200, to the afw_legacy_play_status
    // endpoint.
    String requestData = "status=" + result;
    String response = networkOperations.getResponseHttpsWithData("afw_legacy_play_status", requestData);
    LogUtils.logInfo(TAG, "Connection to Server: " + response, context);
    //Connection error, retry once
    if (response.equals("402")) {
      LogUtils.logInfo(TAG, "Result after second retry: " + networkOperations.getResponseHttpsWithData("afw_legacy_play_status", requestData), context);
    }
  }
}
