/*
 * Asks the user to confirm the device lock credential and reports the answer to
 * ResetPasswordManager as a token status. onCreate creates the manager and starts the system
 * confirm-credential screen. onActivityResult then sets status 200 on success while the token is
 * active, or 401 on any other answer. After either answer it cancels the notification that led
 * here, starts the app's launch activity when the device is activated, and closes itself. The
 * manager field is only set in onCreate, so a result can only be handled after onCreate has run.
 */
package com.welrerel.omadm.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;

@RequiresApi(26)
public class TokenAuthActivity extends Activity
{
    private final String TAG = TokenAuthActivity.class.getSimpleName();
    private ResetPasswordManager resetPasswordManager;
    /**
     * Request code given to startActivityForResult in onCreate and checked in onActivityResult;
     * results arriving with any other code are ignored.
     */
    private int REQUEST_CONFIRM_CREDENTIAL =  0;

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        //Resultcode:-1 = ok
        LogUtils.debug(
                TAG,
                "User Answered: " + resultCode + " (ok: -1), requestCode: " + requestCode,
                this);

        LogUtils.info("RicaLOCK", "returned from where the notif takes u", this);

        //This ensures we only listen for the user's response to our activity.
        //In our case, Reset password token Android Auth
        if (requestCode == REQUEST_CONFIRM_CREDENTIAL)
        {
            // RESULT_OK means the user passed the credential check; anything else, such as backing
            // out with RESULT_CANCELED, goes to the 401 branch.
            if (resultCode == RESULT_OK)
            {
                PackageManager pm = getPackageManager();
                LogUtils.info("RicaLock", "Has feature?: " +
                                          pm.hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN), this);

                if (!pm.hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN)
                        && resetPasswordManager.isResetPasswordTokenActive())
                {
                    // Without the secure lock screen feature the active token is approved directly
                    resetPasswordManager.setTokenStatus(200); // approve token
                }
                // approve the token while it is active
                if (resetPasswordManager.isResetPasswordTokenActive())
                {
                    LogUtils.info("RicaLOCK", "User accepted", this);
                    //The user has authenticated with the auth token via reset password
                    resetPasswordManager.setTokenStatus(200); // approve token
                }
            } else {
                LogUtils.info("RicaLOCK", "User rejected", this);
                //the user has failed to auth with the auth token via reset password
                resetPasswordManager.setTokenStatus(401); // !ok
            }
            LogUtils.info("RicaLOCK", "Dismissing notif", this);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // cancel only removes a notification that was posted under this exact tag and id pair.
            notificationManager.cancel("ResetPasswordManager", 6326);

            // When activated, the app's own launch intent is started so the user returns to its
            // entry screen instead of being left on nothing.
            if(ActivationUtils.isActivated(this))
            {
                LogUtils.info(TAG, "Auth token We are activated, we go to activation activity", this);
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(i);
                finish();
            }
            // Reached on every path through the result branch, so the activity closes once the
            // credential answer has been handled.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_auth);

        LogUtils.info("RicaLOCK", "Notif clicked, on create TokenAuthActivity", this);

        // Created before the credential screen is launched because onActivityResult reads it as
        // soon as the answer comes back.
        resetPasswordManager = new ResetPasswordManager(this);


        // Create the Confirm Credentials screen with our title and description.
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // KeyguardManager returns null here when the device has no secure lock set up, since there
        // is then no credential to confirm.
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                getString(R.string.screen_activtoken_title),
                getString(R.string.screen_activtoken_message));
        if (intent != null) {
            LogUtils.info("RicaLOCK", "Starting activity from ANDROID AUTH STUFF, WE gave it strings", this);
            // The answer comes back to onActivityResult under REQUEST_CONFIRM_CREDENTIAL (0).
            startActivityForResult(intent, REQUEST_CONFIRM_CREDENTIAL);

        } else {
            LogUtils.info("RicaLOCK", "Intent is null somehow, removing black screen", this);
            finish();
        }
    }
}
