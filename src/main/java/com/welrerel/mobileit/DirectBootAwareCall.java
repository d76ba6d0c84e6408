package com.welrerel.mobileit;

import android.content.Context;

/*
	Connects to the management server while the device may still be locked after a boot.
*/

public class DirectBootAwareCall {

    public static void DirectBootConnect(Context context) {
        new ServerConnectionTask(context).execute();
    }

    public static void ConnectToServer(Context context) {
    }
}
