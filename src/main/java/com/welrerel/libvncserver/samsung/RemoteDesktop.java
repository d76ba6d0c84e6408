package com.welrerel.libvncserver.samsung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Class that wraps calls to RemoteDesktopService.<br />
 * Get frame image data for remote desktop.<br /> 
 *
 */
public class RemoteDesktop implements ServiceConnection {
	/**
	 * 0x1 : Indicate that Remote Service stopped capturing frames.
	 */
	public static final int MSG_REMOTESCREEN_STOPPED = 0x1;
	/**
	 * 0x2 : Indicate that Remote Service is running to capture frames.
	 */
	public static final int MSG_REMOTESCREEN_STARTED = 0x2;
	/**
	 * 0x3 : Indicate that Remote Service is ready.
	 */
	public static final int MSG_REMOTESCREEN_READY = 0x3;
	
	/**
	 * 0x3 : RGBA 8888 Pixel Format.
	 */
	public static final int PF_RGBA_8888 = 0x3;
	
	
	private static final Object mSync = new Object();
	
	private final RemoteCallback mCallback;
	private IRemoteDesktopService mService;
	private Context mContext;
	private final Intent mServiceIntent;
	private final Handler mHandler;
	
	private static RemoteDesktop gRemoteDesktop = null;
	private boolean mBound;

	private RemoteDesktop(Context context, Handler handler) {

		mContext = context.getApplicationContext();

		mHandler = handler;
		mCallback = new RemoteCallback(handler);
		mBound = false;

		
		mServiceIntent = new Intent(mContext, RemoteDesktopService.class);
		mContext.startService(mServiceIntent);

		bindService();
	}

	private synchronized void bindService() {
		if (mBound) {
			return;
		}
		mBound = mContext.bindService(mServiceIntent, this, Context.BIND_AUTO_CREATE);
	}
	
	private void cancelCallback(IRemoteCallback cb) {
		
		if (getService() != null) {
			try {
				mService.cancelCallback(cb);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Get Remote Desktop Instance.
	 * @param context
	 * @param handler - The handler that will be received of MSG_REMOTESCREEN_XXX.
	 * MSG_REMOTESCREEN_STOPPED : Indicate that Remote Service stop capturing frames.<br />
	 * MSG_REMOTESCREEN_STARTED : Indicate that Remote Service is running to capture frames. <br />
	 * MSG_REMOTESCREEN_READY : Indicate that Remote Service are ready.
	 * @return
	 */
	public static RemoteDesktop getInstance(Context context, Handler handler) {

		synchronized (mSync) {
			if (gRemoteDesktop == null) {
				gRemoteDesktop = new RemoteDesktop(context, handler);
			} else {
				gRemoteDesktop.bindService();
				gRemoteDesktop.mCallback.setHandler(handler);
			}
		}
		

		return gRemoteDesktop;
	}

	
	private IRemoteDesktopService getService() {
		if (mService == null) {
			bindService();
		}
		return mService;
	}
	
	

	private void setCallback(IRemoteCallback cb) {
		
		if (getService() != null) {
			try {
				mService.setCallback(cb);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}

	private synchronized void unbindService() {

		if (!mBound) {
			return;
		}
		
		cancelCallback(mCallback);
		mContext.unbindService(this);
		mBound = false;
	}

	/**
	 * Get Capture Frame rate.
	 * @return -  Get Capture Frame rate (fps) 
	 */
	public int getCapturedFPS() {
		if (getService() != null) {
			try {
				return mService.getCapturedFPS();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Get frame in bytes.
	 * @return - Image Frame in bytes
	 */
	public byte[] getFrameBytes() {

		final IRemoteDesktopService service = getService();
		if (service != null) {
			try {
				return service.getFrameBytes();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Get Maximum FPS Value.
	 * @return Maximum FPS Value
	 */
	public int getMaxFPS() {
		if (getService() != null) {
			try {
				return mService.getMaxFPS();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Get Minimum FPS Value.
	 * @return Minimum FPS Value
	 */
	public int getMinFPS() {
		
		if (getService() != null) {
			try {
				return mService.getMinFPS();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	
	/**
	 * Get Remote Desktop Parameter.
	 * @return Remote Desktop Parameter
	 */
	public RemoteDesktopParam getParam() {

		if (getService() != null) {
			try {
				return mService.getParam();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Get ScreenInfo used by the Remote Service.
	 * @return ScreenInfo.
	 */
	public ScreenInfo getScreenInfo() {
		
		final IRemoteDesktopService service = getService();
		if (service != null) {
			try {
				return service.getScreenInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Get Current Remote Service State.
	 * @return MSG_REMOTESCREEN_STOPPED : Indicate that Remote Service stop capturing frames.<br />
	 * MSG_REMOTESCREEN_STARTED : Indicate that Remote Service is running to capture frames. <br />
	 * MSG_REMOTESCREEN_READY : Indicate that Remote Service are ready.
	 */
	public int getState() {
		
		if (getService() != null) {
			try {
				return mService.getState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	
	/**
	 * Get Total Number of frames received till now.
	 * @return Total Number of frames received
	 */
	public int getTotalFrames() {

		if (getService() != null) {
			try {
				return mService.getTotalFrames();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	
	/**
	 * Check if the Remote Desktop is running.
	 * @return {@code true} if the Remote Service is capturing frames.<br /> 
	 * 			{@link #MSG_REMOTESCREEN_STARTED}
	 */
	public boolean isRunning() {
		final IRemoteDesktopService service = getService();
		if (service != null) {
			try {
				return service.isRunning();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * <b>IMPORTANT</b>
	 * <p>
	 * Call this method when you detroy of Remote Desktop.
	 * </p>
	 * 
	 */
	public void onDestroy() {

		unbindService();
		mCallback.onDestroy();

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		mService = IRemoteDesktopService.Stub.asInterface(service);
		setCallback(mCallback);
		try {
			mCallback.updateState(MSG_REMOTESCREEN_READY, null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		mService = null;
	}

	/**
	 * Set Remote Desktop Parameters.
	 * @param param - Remote Desktop Parameters
	 * @see RemoteDesktopParam
	 */
	public void setParam(RemoteDesktopParam param) {
		
		if (getService() != null) {
			try {
				mService.setParam(param);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Set ScreenInfo used for capture frames.
	 * @param screenInfo
	 */
	public void setScreenInfo(ScreenInfo screenInfo) {
		
		if (getService() != null) {
			try {
				mService.setScreenInfo(screenInfo);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Request Remote Desktop to start capturing frames.
	 * @return {@code true}  if the Remote Service is capturing frames. {@code false} otherwise.
	 */
	public boolean start() {

		if (getService() != null) {
			try {
				return mService.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}

	/**
	 * Request Remote Desktop to stop capturing frames.
	 * @return the result reported by the Remote Service, {@code false} if it is not available.
	 */
	public boolean stop() {
		
		final IRemoteDesktopService service = getService();
		if (service != null) {
			try {
				return service.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		return false;
	}

}
