/*
 * Obtains the device's Firebase Cloud Messaging token. When it differs from the copy kept in
 * default shared preferences, it records the token, subscribes to the topics in TOPICS and posts
 * the token to the activation server. onHandleIntent only registers listeners on the token task
 * and returns. The real work runs in the completion listener on the AsyncTask thread pool, so the
 * blocking HTTP code in sendRegistrationToServer stays off the main thread.
 * sendRegistrationToServer is static and can also be called on its own; it needs an activated app
 * with an installed profile, whose credentials go into the POST.
 */
package com.welrerel.omadm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.annotation.NonNull;

import com.android.easyapi.utils.LogUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.localization.ConnectivityConfigs;
import com.welrerel.omadm.localization.Localization;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    private static final String[] TOPICS = {"global"};
    /**
     * Set at the start of onHandleIntent and read by the token callback, which runs later on
     * another thread.
     */
    private Context context;

    public RegistrationIntentService() {
        super(TAG);
    }

    //This method sends the token to the server using post.
    public static void sendRegistrationToServer(Context context, String token) {

        // Returns without any network call when the token is null or empty, when the app is not
        // activated or its MSISDN is empty, or when no profile is installed; each case is only
        // logged.
        if (token == null || token.length() == 0) {
            LogUtils.d(TAG, "sendRegistrationToServer: Failed to Send FCM Registration ID, Token is empty", context);
            return;
        }

        ActivationPreferences act_pref = new ActivationPreferences(context);
        if( !act_pref.getAppActivationStatus() ||
                act_pref.getMsisdn().equals("")){
            LogUtils.d(TAG, "sendRegistrationToServer: Failed to Send GCM Registration ID, Not activated", context);
            return ;
        }



        Profile profile = ActivationUtils.getProfileInstalled(context);

        if (profile == null) {
            LogUtils.d(TAG, "sendRegistrationToServer: Failed to Send GCM Registration ID, Not profile", context);
            return ;
        }

        int num_trials = context.getResources().getInteger(R.integer.retries_max);
        String activation_password = profile.client_password;
        String activation_username = profile.client_username;

        //check there is a customer server defined url
        Localization.updateLocale(context);

        // The resource URL is the default; when ConnectivityConfigs reports a customer
        // configuration, its msisdn_activation_url replaces it.
        String activation_url = context.getString(R.string.msisdn_activation_url);
        // If we have customer configs:
        if (ConnectivityConfigs.isConfigurable(context)) {
            ConnectivityConfigs connConfig = new ConnectivityConfigs(context);
            activation_url = connConfig.msisdn_activation_url;
        }

        // The action is appended with "?", so the chosen base URL must not already carry a query
        // string.
        String url = activation_url + "?action=update_fcm_id";


        boolean failed = true;
        String userAgent = System.getProperty("http.agent");
        int timeoutConnect = context.getResources().getInteger(R.integer.timeout_connect);
        // The read timeout is twice the configured value, e.g. a resource of 10000 gives 20000 ms.
        int timeoutRead = 2 * context.getResources().getInteger(R.integer.timeout_read);

        // Each pass makes one complete POST. The loop ends at the first pass that clears failed or
        // after num_trials passes, with no pause between them, e.g. retries_max 3 allows at most
        // three requests.
        for(int i =0; i< num_trials && failed; i++){
            LogUtils.d(TAG, "sendRegistrationToServer: Sending FCM Registration ID trial: " + i, context);

            HttpsURLConnection con = null;
            try{
                URL obj = new URL(url);
                con = (HttpsURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", userAgent);
                //set connection timeset
                con.setConnectTimeout(timeoutConnect);
                con.setReadTimeout(timeoutRead);

                //Send request
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // Each value is URL-encoded so characters such as & and = cannot split fields,
                // e.g. a password a&b is sent as a%26b; the encoded text is all ASCII, so
                // writeBytes loses nothing.
                wr.writeBytes( "client_username=" + URLEncoder.encode(activation_username, "UTF-8")
                        + "&client_password=" + URLEncoder.encode(activation_password, "UTF-8")
                        + "&fcm_id=" + URLEncoder.encode(token, "UTF-8"));
                wr.flush();
                wr.close();
                // For an HTTP error status (400 or above) getInputStream below throws an
                // IOException, so such replies end in the catch and count as failed.
                int responseCode = con.getResponseCode();
                LogUtils.d(TAG, "sendRegistrationToServer: Response Code: " + responseCode, context);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String httpData = response.toString();
                LogUtils.d(TAG, "httpData: " + httpData, context);

                // Success is decided by the body text, not the status code. Only a body of exactly
                // "200" or "404" stops the retries; anything else, e.g. "500", leaves failed true
                // and the loop tries again.
                if(httpData.equals("") || (!httpData.equals("200") && !httpData.equals("404") )){
                    // could not send update message - trying again later:
                    failed = true;
                }else {
                    failed = false;
                }

            } catch (Exception e){
                // Any exception, from a malformed URL to a timeout, is treated as a network
                // failure and lets the loop continue with the next trial.
                e.printStackTrace();
                LogUtils.d(TAG, "sendRegistrationToServer: Network failed", context);
                // error due to Network - trying again later:
                failed = true;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            LogUtils.d(TAG, "sendRegistrationToServer: FCM Registration ID sent: " + !failed, context);
        }
    }

    /**
     * subscribeToTopic returns a Task that is not awaited here, so subscription failures do not
     * reach the caller's catch.
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);

        }
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle b = intent.getExtras();
        context = this;
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String senderId = getString(R.string.gcm_sender_id);
        final RegistrationIntentService finalContext = this;

        // The listener runs on AsyncTask.THREAD_POOL_EXECUTOR rather than the main thread, so the
        // blocking network calls inside it do not stall the UI. This listener handles both
        // outcomes; the success and failure listeners below only log.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull final Task<String> task) {
                LogUtils.info("RegistrationIntentService", "onComplete", context);


                if (!task.isSuccessful()) {
                    LogUtils.info("RegistrationIntentService", "Token fetch failed", context);
                    return;
                }
                // Reached only for a successful task, so getResult does not throw here.
                final String token = task.getResult();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                //We load the last stored instance token
                LogUtils.info("RegistrationIntentService", "Token is: " + token, context);

                // The fetched token is compared with the copy saved under "Token" by an earlier
                // run; only a different token is stored, subscribed and sent to the server.
                if (token.equals(sharedPreferences.getString("Token", ""))) {
                    // The token has not changed
                    sharedPreferences.edit().putBoolean("FCMTokenChanged", false).apply();
                }else{
                    //in this case the token has changed
                    LogUtils.info("RegistrationIntentService", "Token is changed", context);
                    LogUtils.info("RegistrationIntentService", "Token is: " + token, context);
                    LogUtils.info("RegistrationIntentService", "Token that was saved: " + sharedPreferences.getString("Token", ""), context);
                    // The new token is written under both "Token", which the comparison above
                    // reads, and "token", and SavedToken is set; each edit is applied separately
                    // and asynchronously.
                    sharedPreferences.edit().putString("Token", token).apply();
                    sharedPreferences.edit().putBoolean("SavedToken", true).apply();
                    //set it so App knows there has been a change.
                    sharedPreferences.edit().putString("token", token).apply();
                    // Subscription, upload, broadcast and Messenger reply share one try, so an
                    // exception in any of them skips the later steps and marks the token as not
                    // sent.
                    try {
                        subscribeTopics(token);
                        sendRegistrationToServer(context, token);
                        // Set a flag to indicate token was sent to server.
                        sharedPreferences.edit().putBoolean("sent_token_to_server", true).apply();
                        // Notify UI that registration has completed.
                        Intent registrationComplete = new Intent("registration_complete");
                        LocalBroadcastManager.getInstance(finalContext).sendBroadcast(registrationComplete);
                        if (b != null) {
                            // The starting intent's extras must hold a Messenger under
                            // "messenger", and the reply carries the token under "id"; a null
                            // Messenger throws on send, which the outer catch handles.
                            android.os.Messenger messenger = (Messenger) b.get("messenger");
                            android.os.Message msg = android.os.Message.obtain();
                            Bundle bundle = new android.os.Bundle();
                            bundle.putString("id", token);
                            msg.setData(bundle);
                            try {
                                // A RemoteException, e.g. when the receiving process has died, is
                                // only logged and leaves sent_token_to_server as set above.
                                messenger.send(msg);
                            } catch (android.os.RemoteException e) {
                                e.printStackTrace();
                                LogUtils.info(TAG, "Failed to send message!", context);
                            }
                        }
                    } catch (Exception e) {//si non salio bien el firebase
                        LogUtils.info(TAG, "Failed to complete token refresh" + e.getMessage(), context);
                        // Mark the token as not sent to the server
                        sharedPreferences.edit().putBoolean("sent_token_to_server", false).apply();
                    }
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<String>(){
            @Override
            public void onSuccess(String token){
                LogUtils.info("RegistrationIntentService", "onSuccess", context);
            }
        }).addOnFailureListener(new OnFailureListener(){
            @Override
            public void onFailure(@NonNull Exception e){
                LogUtils.info("RegistrationIntentService", "onFailure", context);
            }
        });
    }
}
