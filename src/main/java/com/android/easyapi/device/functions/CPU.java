package com.android.easyapi.device.functions;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU load, in percent, measured from two readings of the "cpu" line of /proc/stat taken
 * SAMPLE_MS apart.
 */
public class CPU implements DeviceFunction {
	private static final String TAG = "CPU";
	private static final String STAT_PATH = "/proc/stat";
	private static final long SAMPLE_MS = 200L;

	public CPU(Context context) {
	}

	/** Busy share of the CPU time over one sample interval. */
	public static class Usage {
		private final double value;

		Usage(double value) {
			this.value = value;
		}

		/** Percent, 0 to 100. */
		public double getValue() {
			return value;
		}
	}

	/** Returns {total, idle} jiffies of the "cpu" line. */
	private static long[] readTimes() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(STAT_PATH));
		try {
			String[] fields = reader.readLine().trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < fields.length; i++)
				total += Long.parseLong(fields[i]);
			// idle + iowait
			long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
			return new long[] { total, idle };
		} finally {
			reader.close();
		}
	}

	public Usage getUsage() {
		try {
			long[] first = readTimes();
			Thread.sleep(SAMPLE_MS);
			long[] second = readTimes();
			long total = second[0] - first[0];
			long idle = second[1] - first[1];
			return new Usage(total <= 0 ? 0 : (total - idle) * 100.0 / total);
		} catch (Exception e) {
			LogUtils.warn(TAG, "Cannot read " + STAT_PATH + ": " + e);
			return new Usage(0);
		}
	}
}
