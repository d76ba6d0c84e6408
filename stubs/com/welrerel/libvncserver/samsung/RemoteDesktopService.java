package com.welrerel.libvncserver.samsung;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device vendor's remote-desktop service (screen capture), which can't be had.
 * It gives a screen image of the app's display size (RGBA 8888: the frame number drawn as a
 * grey level, so each capture differs from the last) while started, and tells its callbacks when
 * it starts and stops.
 */
public class RemoteDesktopService extends Service {

	private final List<IRemoteCallback> callbacks = new ArrayList<IRemoteCallback>();
	private ScreenInfo screenInfo;
	private RemoteDesktopParam param;
	private int state = RemoteDesktop.MSG_REMOTESCREEN_READY;
	private int totalFrames;

	private final IRemoteDesktopService.Stub binder = new IRemoteDesktopService.Stub() {

		@Override
		public void setCallback(IRemoteCallback cb) {
			callbacks.add(cb);
		}

		@Override
		public void cancelCallback(IRemoteCallback cb) {
			callbacks.remove(cb);
		}

		@Override
		public int getCapturedFPS() {
			return isRunning() ? getMaxFPS() : 0;
		}

		@Override
		public synchronized byte[] getFrameBytes() {
			byte[] frame = new byte[screenInfo.width * screenInfo.height * 4];
			Arrays.fill(frame, (byte) totalFrames++);
			for (int i = 3; i < frame.length; i += 4) {
				frame[i] = (byte) 0xff;
			}
			return frame;
		}

		@Override
		public int getMaxFPS() {
			return 10;
		}

		@Override
		public int getMinFPS() {
			return 1;
		}

		@Override
		public RemoteDesktopParam getParam() {
			return param;
		}

		@Override
		public void setParam(RemoteDesktopParam p) {
			param = p;
		}

		@Override
		public ScreenInfo getScreenInfo() {
			return screenInfo;
		}

		@Override
		public void setScreenInfo(ScreenInfo info) {
			screenInfo = info;
		}

		@Override
		public int getState() {
			return state;
		}

		@Override
		public int getTotalFrames() {
			return totalFrames;
		}

		@Override
		public boolean isRunning() {
			return state == RemoteDesktop.MSG_REMOTESCREEN_STARTED;
		}

		@Override
		public boolean start() {
			setState(RemoteDesktop.MSG_REMOTESCREEN_STARTED);
			return true;
		}

		@Override
		public boolean stop() {
			setState(RemoteDesktop.MSG_REMOTESCREEN_STOPPED);
			return true;
		}
	};

	private void setState(int newState) {
		state = newState;
		for (IRemoteCallback cb : new ArrayList<IRemoteCallback>(callbacks)) {
			try {
				cb.updateState(newState, null);
			} catch (RemoteException e) {
				callbacks.remove(cb);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenInfo = new ScreenInfo(dm.widthPixels, dm.heightPixels);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
