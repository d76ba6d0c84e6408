/*
 * Holds total, used and free amounts and derives percentage ratios from them.
 */
package com.android.easyapi.device.utils;

/**
 * Simple class to hold storage stats values.
 */
public class StorageStats {

    private long total;
    private long used;
    private long free;

    public long getFree() {
        return free;
    }

    public double getFreeRatio() {
        // Gives a percentage of total, not a fraction: free 25 of total 200 gives 12.5. A total of
        // 0 gives NaN or Infinity from the double division.
        return ((double)free*100)/(double)total;
    }

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }

    public double getUsedRatio() {
        return ((double)used*100)/(double)total;
    }

    public void setValues(long total, long used, long free){
        this.total = total;
        this.used = used;
        this.free = free;
    }

    @Override
    public String toString() {
        return String.format("total=%d, used=%d, free=%d, used_ratio=%f, free_ratio=%f",
                total, used, free, getUsedRatio(), getFreeRatio());
    }
}
