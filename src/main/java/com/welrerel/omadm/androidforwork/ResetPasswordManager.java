/*
 * Wraps the platform reset-password-token API for this app's admin. A token string and a status
 * code are kept in the private preferences file "pass_token". Tokens are raw bytes:
 * generateRandomPasswordToken makes them, resetPasswordToken registers them, and encodeToken and
 * decodeToken turn them into text and back. resetPasswordWithToken uses such a token to set a new
 * lock password, and activatePasswordToken posts a persistent notification that opens
 * TokenAuthActivity.
 */
package com.welrerel.omadm.androidforwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.TokenAuthActivity;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

@RequiresApi(Build.VERSION_CODES.O)
public class ResetPasswordManager {

    public static final String TAG = "ResetPasswordManager";
    private static final String PREF_FILE = "pass_token";
    private static final int REQUEST_CONFIRM_CREDENTIAL = 1;
    private static final String TOKEN_STATUS = "TokenStatus";
    private static final String TOKEN_KEY = "token";
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private Context context;
    private SharedPreferences preferences;

    public ResetPasswordManager(Context context) {
        this.context = context;
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // If getting the preferences throws, the error is logged and the field stays null.
        try{
            this.preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }catch (Exception e){
            LogUtils.e(TAG, "Not allowed to get prefs at this point");
        }
        this.admin = new ComponentName(context, DeviceAdminReceiver.class);
    }

    public void activatePasswordToken(Context c) {
        LogUtils.f("DevLOCK", "Gonna make notif", c);

        PendingIntent tokenActivityIntent = PendingIntent.getActivity(c,
                0,
                new Intent(c, TokenAuthActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c,
                c.getString(R.string.channel_default_id));

        mBuilder.setContentTitle(c.getString(R.string.notif_activtoken_title))
                .setTicker(c.getString(R.string.notif_activtoken_ticker))
                .setContentText(c.getString(R.string.notif_activtoken_message))
                .setContentIntent(tokenActivityIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(c.getString(R.string.notif_activtoken_message)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon);


        Notification notif = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling needs this same tag and id; the notification is ongoing and not
        // auto-cancelled, so it stays after a tap.
        notificationManager.notify(TAG, 6326, notif);
        LogUtils.f("DevLOCK","SHOWED NOTIF",c);
    }

    /**
     * Reads standard Base64 and falls back to the UTF-8 bytes of the raw text when decoding fails.
     * Example: "AAEC" gives the bytes 0, 1, 2, while "abc!" is not Base64 and gives its four
     * characters' bytes.
     */
    public byte[] decodeToken(String encodedToken) {
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(encodedToken);
        } catch (IllegalArgumentException e) {
            decoded = encodedToken.getBytes(StandardCharsets.UTF_8);
        }
        return decoded;
    }

    public String encodeToken(byte[] token) {
        return Base64.getEncoder().encodeToString(token);
    }

    public byte[] generateRandomPasswordToken() {
        try {
            // Gives 32 bytes, the platform's minimum token length; returns null if the algorithm
            // is unavailable.
            return SecureRandom.getInstance("SHA1PRNG").generateSeed(32);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getToken() {
        return preferences.getString(TOKEN_KEY, "");
    }

    public int getTokenStatus() {
        // NO_ACTION is returned when no status has been stored.
        return preferences.getInt(TOKEN_STATUS, TokenStatus.NO_ACTION);
    }

    public boolean isResetPasswordTokenActive() {
        // A token just set cannot be used until the platform reports it active.
        return dpm.isResetPasswordTokenActive(admin);
    }

    public boolean removePasswordToken() {
        if (dpm.clearResetPasswordToken(DeviceAdminReceiver.getComponentName(this.context))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any token already registered for this admin; the boolean is the platform's result.
     */
    public boolean resetPasswordToken(byte[] token) {
        return dpm.setResetPasswordToken(DeviceAdminReceiver.getComponentName(this.context), token);
    }

    public boolean resetPasswordWithToken(String encodedToken, String newPassword) {
        byte[] token = this.decodeToken(encodedToken);
        // A flags value of 0 asks for no extra reset behaviour.
        return token != null && dpm.resetPasswordWithToken(
                DeviceAdminReceiver.getComponentName(this.context), newPassword, token, 0);
    }

    public void setToken(String token) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(TOKEN_KEY, token).apply();
    }

    public void setTokenStatus(int tokenStatus) {
        preferences.edit().putInt(TOKEN_STATUS, tokenStatus).apply();
    }

    /**
     * Only these numbers are persisted, so changing one alters how statuses already saved are
     * read.
     */
    public interface TokenStatus {
        int NO_ACTION = 407;
        int REQUESTED = 212;
        int ACCEPTED = 200;
        int REJECTED = 401;
    }

}
