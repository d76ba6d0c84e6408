package com.welrerel.omadm.activities.util;

import android.content.Context;
import android.media.RingtoneManager;

import com.android.easyapi.utils.attention.AttentionManager;
import com.android.easyapi.utils.attention.types.RingtoneAttentionType;
import com.android.easyapi.utils.attention.types.VibrationAttentionType;
import com.android.easyapi.utils.attention.types.WakeLockAttentionType;

public class AttentionFactory
{

    /**
     * private constructor.
     */
    private AttentionFactory()
    {
    }

    /**
     * Creates the alert for the activate admin screen.
     *
     * @param context the context of the running application
     * @return the new {@link AttentionManager}
     */
    public static AttentionManager createActivatyAdminAlert(Context context)
    {
        RingtoneAttentionType ringtoneAttentionType = new RingtoneAttentionType(context,
                RingtoneManager.TYPE_NOTIFICATION, false);


        VibrationAttentionType vibrationAttentionType =
                new VibrationAttentionType(context, VibrationAttentionType.DEFAULT_PATTERN);

        WakeLockAttentionType wakeLockAttentionType = new WakeLockAttentionType(context);

        AttentionManager attentionManager = new AttentionManager(context);
        attentionManager.addAttentionType(ringtoneAttentionType);
        attentionManager.addAttentionType(vibrationAttentionType);
        attentionManager.addAttentionType(wakeLockAttentionType);

        return attentionManager;
    }

    /**
     *
     * Creates the attention manager for the dialog activity, new {@link AttentionManager} will be created.
     * @param context the context of the running application
     * @return the new {@link AttentionManager}
     */
    public static AttentionManager createDialogActivity(Context context)
    {
        RingtoneAttentionType ringtoneAttentionType = new RingtoneAttentionType(context,
                RingtoneManager.TYPE_RINGTONE, true);


        VibrationAttentionType vibrationAttentionType =
                new VibrationAttentionType(context, VibrationAttentionType.DEFAULT_PATTERN);

        WakeLockAttentionType wakeLockAttentionType = new WakeLockAttentionType(context);

        AttentionManager attentionManager = new AttentionManager(context);
        attentionManager.addAttentionType(ringtoneAttentionType);
        attentionManager.addAttentionType(vibrationAttentionType);
        attentionManager.addAttentionType(wakeLockAttentionType);

        return attentionManager;
    }

    /**
     * Creates the alert for the server notifications.
     *
     * @param context the context of the running application
     * @return the new {@link AttentionManager}
     */
    public static AttentionManager createShowServerNotificationsAlert(Context context)
    {
        RingtoneAttentionType ringtoneAttentionType = new RingtoneAttentionType(context,
                RingtoneManager.TYPE_NOTIFICATION, false);

        VibrationAttentionType vibrationAttentionType =
                new VibrationAttentionType(context, VibrationAttentionType.DEFAULT_PATTERN, -1);

        WakeLockAttentionType wakeLockAttentionType = new WakeLockAttentionType(context);

        AttentionManager attentionManager = new AttentionManager(context);
        attentionManager.addAttentionType(ringtoneAttentionType);
        attentionManager.addAttentionType(vibrationAttentionType);
        attentionManager.addAttentionType(wakeLockAttentionType);

        return attentionManager;
    }

    /**
     * Creates the alert about settings that are needing action.
     *
     * @param context the context of the running application
     * @return the new {@link AttentionManager}
     */
    public static AttentionManager createShowSettingsAlerts(Context context)
    {
        RingtoneAttentionType ringtoneAttentionType = new RingtoneAttentionType(context,
                RingtoneManager.TYPE_NOTIFICATION, false);

        VibrationAttentionType vibrationAttentionType =
                new VibrationAttentionType(context, VibrationAttentionType.DEFAULT_PATTERN, -1);

        WakeLockAttentionType wakeLockAttentionType = new WakeLockAttentionType(context);

        AttentionManager attentionManager = new AttentionManager(context);
        attentionManager.addAttentionType(ringtoneAttentionType);
        attentionManager.addAttentionType(vibrationAttentionType);
        attentionManager.addAttentionType(wakeLockAttentionType);

        return attentionManager;
    }
}
