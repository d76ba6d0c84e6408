package com.android.easyapi.device.functions;

import android.app.ActivityManager;
import android.content.Context;

import com.android.easyapi.device.utils.StorageStats;

/** RAM usage, in bytes, read from ActivityManager on every call. */
public class Memory implements DeviceFunction {

	private final Context context;

	public Memory(Context context) {
		this.context = context;
	}

	public StorageStats getUsage() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		StorageStats stats = new StorageStats();
		stats.setValues(info.totalMem, info.totalMem - info.availMem, info.availMem);
		return stats;
	}
}
