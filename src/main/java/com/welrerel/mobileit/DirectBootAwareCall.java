package com.welrerel.mobileit;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;

/*
	Connects to the management server while the device may still be locked (a device owner after
	a locked boot, or a push received before the user unlocks): the session runs at once in the
	background, without the Session service and its notification.
*/

public class DirectBootAwareCall {
    private static final String TAG = DirectBootAwareCall.class.getSimpleName();

    public static void DirectBootConnect(Context context) {
        new ServerConnectionTask(context).execute();
    }

    /**
     * Runs one session with the installed profile; called off the main thread.
     */
    public static boolean ConnectToServer(Context context) {
        Profile profile = ActivationUtils.getProfileInstalled(context);
        if (profile == null) {
            LogUtils.info(TAG, "No profile installed, not connecting", context);
            return false;
        }
        LogUtils.info(TAG, "Direct boot session with " + profile.server_address, context);
        return new MobitSync(context, profile).execute();
    }
}
