/*
 * Keeps a lost-mode flag in ActivationPreferences and carries out the side effects of each change.
 * Turning it on locks the screen through a PasswordManager proxy and broadcasts the "lost_mode"
 * action. Turning it off cancels the notification with tag "Dpc_Notification" and id 127, then
 * shows a dialog with the last location time once. That time is stored as a decimal epoch string,
 * and the empty string means none.
 */
package com.welrerel.omadm.androidforwork;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.security.functions.PasswordManager;
import com.android.easyapi.utils.DateUtils;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.DialogActivity;

public class LostModeManager {

    private static final String TAG = "LostMode";
    ActivationPreferences preferences;
    Context context;

    public LostModeManager(Context context) {
        this.context = context;
        preferences = new ActivationPreferences(context);
    }

    private void cancelStickyNotification() {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only a notification posted with exactly this tag and id is cancelled.
        notificationManager.cancel("Dpc_Notification", 127);
    }

    public void clearLastLocationDate() {
        preferences.setLastLocationDate("");
    }

    public String getLastLocationDate() {
        String lastLocDate = preferences.getLastLocationDate();
        // An empty stored value is returned unchanged, so callers get "" when there is no
        // location; any other value is parsed as a long and formatted with the resource pattern.
        if (!lastLocDate.equals("")){
            lastLocDate = DateUtils.format(Long.parseLong(lastLocDate), context.getString(R.string.lastloc_date_format));
        }
        return lastLocDate;
    }

    public boolean getLostMode() {
        return preferences.getLostMode();
    }

    public void setLastLocationDate(Long epoch) {
        preferences.setLastLocationDate("" + epoch);
    }

    public void setLostMode(boolean lostMode) {
        // The flag is saved before any side effect runs.
        preferences.setLostMode(lostMode);
        if (!lostMode){
            cancelStickyNotification();
            showLastLocationDialog();
        } else {
            DeviceAdminController dac =
                    new DeviceAdminController(context);
            PasswordManager passManager = dac.createProxy(PasswordManager.class);
            passManager.lockNow();
            showStickyNotification();
        }
    }

    private void showLastLocationDialog() {
        String lastLoc = getLastLocationDate();
        if (lastLoc.equals("")) {
            return;
        }
        // The time is cleared before the dialog is built, so each recorded time is shown at most
        // once, even when the check below returns early.
        clearLastLocationDate();
        final String[] dateArr = lastLoc.split(" ");
        // The first two space-separated tokens of the formatted date fill the two placeholders of
        // the message; a formatted date with fewer tokens shows no dialog.
        if (dateArr.length<2) {
            return;
        }


        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("Sound", false);
                intent.putExtra("Message", context.getString(R.string.dialog_lastlocation, dateArr[0], dateArr[1]));
                intent.putExtra("Title", context.getString(R.string.app_name));
                // Starting an activity from a context that is not an Activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
        thread.start();
    }

    private void showStickyNotification() {
        // Only the action is broadcast; no notification is built here.
        LogUtils.f("DevWifi", "broadcasting lost_mode",context);
        Intent intent = new Intent("lost_mode");
        context.sendBroadcast(intent);
        LogUtils.f("DevWifi", "done broadcasting deactivation",this.context);
    }
}
