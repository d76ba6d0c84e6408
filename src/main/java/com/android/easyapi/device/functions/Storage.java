/*
 * Measures device storage. Four fixed records cover the data, download-cache, root and
 * external-storage directories. Extra cards are found by running df and keeping each listed mount
 * that is readable, writable and has a nonzero size. Each StorageRecord fills its StorageStats
 * from StatFs on reload, and Storage.onLoad reloads all four fixed records before rebuilding the
 * extra list, so getPreferredStorage only sees what the last reload found.
 */
package com.android.easyapi.device.functions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.android.easyapi.device.utils.ReloadableBase;
import com.android.easyapi.device.utils.StorageStats;
import com.android.easyapi.utils.LogLevel;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.StreamUtils;


import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;

public class Storage extends ReloadableBase implements DeviceFunction {

    /**
     * Built once and never replaced; each reload refreshes their stats in place.
     */
    public final StorageRecord dataStorage, downloadCacheStorage, rootStorage, externalStorage;
    /**
     * Rebuilt on every load; its order follows HashSet iteration over the df entries, so it is not
     * fixed.
     */
    public final LinkedList<StorageRecord> extraSdCards;

    public Storage(Context context) {
        super(context);
        this.dataStorage = new StorageRecord(context,
                Environment.getDataDirectory());
        this.downloadCacheStorage = new StorageRecord(context,
                Environment.getDownloadCacheDirectory());
        this.rootStorage = new StorageRecord(context, Environment
                .getRootDirectory());
        this.externalStorage = new StorageRecord(context,
                Environment.getExternalStorageDirectory());
        this.extraSdCards = new LinkedList<>();
        // Runs only after every field is assigned, because onLoad touches all of them.
        this.reload();
    }

    /**
     * Returns df's standard output, then a newline, then its standard error. Any exception is
     * logged and gives null, which callers must handle.
     */
    public static String getDfOutput() {
        try {
            Process process = Runtime.getRuntime()
                    .exec("df");
            return StreamUtils.readStream(process.getInputStream()) + "\n"
                    + StreamUtils.readStream(process.getErrorStream());
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
        return null;
    }

    private void addExtraSdCards() {
        try {
            Process process = Runtime.getRuntime().exec("df");
            Scanner scanner = new Scanner(process.getInputStream());
            HashSet<String> blockIds = new HashSet<>();
            /* Parse the output */
            try {
                // Keeps only the first whitespace-separated column of each line and skips the
                // header line, whose first column is "Filesystem". For example, the line "/mnt/ext
                // 1.9G 20M 1.8G" contributes "/mnt/ext".
                while (scanner.hasNextLine()) {
                    String[] fields = scanner.nextLine().split("\\s+");
                    String blockId = fields[0];
                    if (!blockId.equals("Filesystem")) {
                        blockIds.add(blockId);
                    }
                }
            } finally {
                // Runs in finally, so the scanner is closed and the process destroyed even when
                // parsing throws.
                scanner.close();
                process.destroy();
            }
            /* Unset well known blocks */
            blockIds.remove(Environment.getDataDirectory().getPath());
            blockIds.remove(Environment.getDownloadCacheDirectory().getPath());
            blockIds.remove(Environment.getExternalStorageDirectory().getPath());
            blockIds.remove(Environment.getRootDirectory().getPath());
            blockIds.remove("/storage/emulated/legacy");
            /* Add the extra sd cards */
            for (String blockId : blockIds) {
                // Each candidate is handled on its own; if one fails, the error is logged and the
                // loop moves on to the next entry.
                try {
                    File blockDir = new File(blockId);
                    StorageRecord storageRecord = new StorageRecord(context, blockDir);
                    // The record is reloaded before the test so that getTotal reports the size
                    // measured by StatFs.
                    storageRecord.reload();
                    if (blockDir.canRead()
                            && blockDir.canWrite()
                            && storageRecord.getUsage().getTotal() > 0L) {
                        extraSdCards.add(storageRecord);
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    @Override
    protected void onReset() {
        this.dataStorage.resetState();
        this.downloadCacheStorage.resetState();
        this.rootStorage.resetState();
        this.externalStorage.resetState();
        this.extraSdCards.clear();
    }

    @Override
    protected void onLoad() {
        // addExtraSdCards only appends, so the list has to be emptied before each load or it would
        // collect duplicates.
        resetState();
        this.dataStorage.reload();
        this.downloadCacheStorage.reload();
        this.rootStorage.reload();
        this.externalStorage.reload();
        this.addExtraSdCards();
    }

    @Override
    public String toString() {
        return "DataStorage: " + dataStorage.toString() + "\n"
                + "DownloadCacheStorage: " + downloadCacheStorage.toString()
                + "\n" + "RootStorage: " + rootStorage.toString() + "\n"
                + "ExternalStorage: " + externalStorage.toString() + "\n"
                + "ExtraSdCards: [" + TextUtils.join("], [", extraSdCards)
                + "]";
    }

    public StorageRecord getPreferredStorage() {
        // Any extra card wins. When several are found, which one comes first depends on HashSet
        // order.
        if (!extraSdCards.isEmpty()) {
            return extraSdCards.getFirst();
        }
        boolean externalRemovable = this.isExternalStorageRemovable();
        boolean externalEmulated = this.isExternalStorageEmulated();


        // With no extra card, external storage is used only when it is removable.
        if (externalRemovable) {
            return externalStorage;
        }

        if (externalEmulated && !extraSdCards.isEmpty()) {
            return extraSdCards.getFirst();
        }

        // Null when no extra card was found and external storage is not removable; callers must
        // check for it.
        return null;
    }

    @SuppressLint("NewApi")
    public boolean isExternalStorageEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    /**
     * The GT-I9001 model is always treated as having non-removable external
     * storage.
     */
    public boolean isExternalStorageRemovable() {
        if ("GT-I9001".equals(android.os.Build.MODEL)) {
            return false;
        }
        return Environment.isExternalStorageRemovable();
    }

    /**
     * One measured location. The usage object is created once and updated in place, so a reference
     * from getUsage sees later reloads.
     */
    public static class StorageRecord extends ReloadableBase {
        private String path;
        private StorageStats usage;

        public StorageRecord(Context context, File file) {
            super(context);
            this.path = file.getPath();
            this.usage = new StorageStats();
        }

        @Override
        protected void onReset() {
            // All three figures are set to zero.
            usage.setValues(0L, 0L, 0L);
        }

        @Override
        protected void onLoad() {
            // A path equal to "tmpfs" is never measured; the method logs and leaves usage
            // unchanged.
            if (path.equals("tmpfs")) {
                LogUtils.info(LogLevel.STORAGE, "Cannot refresh tmpfs", context);
                return;
            }
            StatFs stat = new StatFs(path);
            // Both products are computed in long. For example, 1000 blocks of 4096 bytes give a
            // total of 4,096,000; with 250 blocks available, avail is 1,024,000 and used is
            // 3,072,000.
            long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
            long avail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            // The values are passed as total, then total minus available (the used space), then
            // available.
            usage.setValues(total, total - avail, avail);
        }

        @Override
        public String toString() {
            return String.format("path=%s, usage=%s", path, "" + usage);
        }

        public String getPath() {
            return this.path;
        }

        public StorageStats getUsage() {
            return this.usage;
        }
    }
}
