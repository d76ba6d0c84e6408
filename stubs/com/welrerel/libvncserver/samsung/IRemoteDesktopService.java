package com.welrerel.libvncserver.samsung;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the device vendor's remote-desktop (screen capture) service,
 * which can't be had. In-process only: Stub.asInterface returns the local service object.
 */
public interface IRemoteDesktopService extends IInterface {

	abstract class Stub extends Binder implements IRemoteDesktopService {
		private static final String DESCRIPTOR = "com.welrerel.libvncserver.samsung.IRemoteDesktopService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteDesktopService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IRemoteDesktopService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void setCallback(IRemoteCallback cb) throws RemoteException;

	void cancelCallback(IRemoteCallback cb) throws RemoteException;

	int getCapturedFPS() throws RemoteException;

	byte[] getFrameBytes() throws RemoteException;

	int getMaxFPS() throws RemoteException;

	int getMinFPS() throws RemoteException;

	RemoteDesktopParam getParam() throws RemoteException;

	void setParam(RemoteDesktopParam param) throws RemoteException;

	ScreenInfo getScreenInfo() throws RemoteException;

	void setScreenInfo(ScreenInfo screenInfo) throws RemoteException;

	int getState() throws RemoteException;

	int getTotalFrames() throws RemoteException;

	boolean isRunning() throws RemoteException;

	boolean start() throws RemoteException;

	boolean stop() throws RemoteException;
}
