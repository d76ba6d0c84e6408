package com.welrerel.omadm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.activities.util.NotificationHandler;

/**
 * Listener a Session registers for its local events: it logs each one and shows the session's
 * progress in the session notification.
 */
public class EventsListener extends BroadcastReceiver {
    private static final String TAG = EventsListener.class.getSimpleName();

    public EventsListener() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.d(TAG, "Event: " + action + " " + intent.getExtras(), context);

        int text;
        if ("com.welrerel.omadm.EVENT_SESSION_STARTED_".equals(action))
            text = R.string.session_started;
        else if ("com.welrerel.omadm.EVENT_CONNECTION_RETRYING_".equals(action))
            text = R.string.session_retrying;
        else if ("com.welrerel.omadm.EVENT_SESSION_COMPLETED_".equals(action))
            text = intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false) ? R.string.session_completed : R.string.session_failed;
        else
            return;

        NotificationHandler handler = Session.getNotificationHandler();
        if (handler == null)
            return;
        if (context.getResources().getBoolean(R.bool.feature_flag_silent_not_session_notification))
            handler.updateNotificationTextSilently(context.getString(R.string.app_name), context.getString(R.string.app_name), context.getString(text), NotificationHandler.DEFAULTS_NONE, context);
        else
            handler.updateNotificationText(context.getString(R.string.app_name), context.getString(R.string.app_name), context.getString(text));
    }
}
