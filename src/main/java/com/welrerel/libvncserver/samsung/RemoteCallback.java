package com.welrerel.libvncserver.samsung;

import android.os.Handler;

/**
 * Receives the state of RemoteDesktopService (RemoteDesktop.MSG_REMOTESCREEN_*) and hands it on
 * to the handler as the message's what (obj as its obj).
 */
public class RemoteCallback extends IRemoteCallback.Stub {

	private Handler mHandler;

	public RemoteCallback(Handler handler) {
		mHandler = handler;
	}

	public synchronized void setHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized void onDestroy() {
		mHandler = null;
	}

	@Override
	public synchronized void updateState(int state, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(state, obj).sendToTarget();
		}
	}
}
