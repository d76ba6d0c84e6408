package com.welrerel.libvncserver.samsung;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the callback interface of the device vendor's remote-desktop service, which
 * can't be had: the service reports its state (RemoteDesktop.MSG_REMOTESCREEN_*) through it.
 */
public interface IRemoteCallback extends IInterface {

	abstract class Stub extends Binder implements IRemoteCallback {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void updateState(int state, Object obj) throws RemoteException;
}
