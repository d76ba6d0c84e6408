/*
 * Answers OMA DM reads under ./Ext/DevInfo with device facts: app version and package, baseband
 * and OS build data, battery readings, date and time, CPU, RAM and storage usage, locale, network
 * and SIM codes, and a root check. The constructor fetches five helper objects from the engine
 * once. GetNode dispatches on the URI through nested prefix and equality tests, returning a "node"
 * item that lists children for interior paths and a "chr" text/plain leaf otherwise. The tree is
 * read-only: Add, Delete, Execute and Replace return 405, and ClearCache removes the five helpers
 * from the engine.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.android.easyapi.device.functions.Battery;
import com.android.easyapi.device.functions.CPU;
import com.android.easyapi.device.functions.Memory;
import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.device.functions.Storage;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class DevInfo extends OmaTreeNode {

    private final static String TAG = "DevInfo";

    /**
     * Helpers taken from the engine in the constructor and used by GetNode for the node's whole
     * life.
     */
    private PhoneInfo PhoneObject;
    private Battery BatteryObject;
    private Memory MemoryObject;
    private CPU CPUObject;
    private Storage StorageObject;

    public DevInfo(Context context, OmaTreeEngine engine) {
        super(context, engine);
        PhoneObject = engine.getFunction(PhoneInfo.class);
        BatteryObject = engine.getFunction(Battery.class);
        MemoryObject = engine.getFunction(Memory.class);
        CPUObject = engine.getFunction(CPU.class);
        StorageObject = engine.getFunction(Storage.class);
    }

    @Override
    public int AddNode(OmaTreeItem omaTreeItem) {
        return 405;
    }

    @Override
    public void ClearCache() {
        // Only the engine's copies are removed; this node's fields still point at the objects
        // taken in the constructor.
        this.engine.removeFunction(PhoneInfo.class);
        this.engine.removeFunction(Battery.class);
        this.engine.removeFunction(Memory.class);
        this.engine.removeFunction(CPU.class);
        this.engine.removeFunction(Storage.class);
    }

    @Override
    public void CommitAdd(OmaTreeItem omaTreeItem) {

    }

    @Override
    public int DeleteNode(String str) {
        return 405;
    }

    @Override
    public int ExecuteNode(String str) {
        return 405;
    }

    /**
     * Returns true if any sign is found and never resets the flag, so every probe runs even after
     * one has matched. The signs are test-keys in the build tags, a Superuser.apk under
     * /system/app, su in /system/bin or /system/xbin, or su in any PATH directory. Each fixed-path
     * probe is wrapped so that a failure is logged and the remaining probes still run.
     */
    private boolean isRooted(){
        LogUtils.debug(TAG, "Checking if device rooted...", context);
        // get from build info
        String buildTags = android.os.Build.TAGS;
        // A null TAGS string counts as not rooted for this test.
        boolean isRooted = (buildTags != null && buildTags.contains("test-keys"));

        // check if /system/app/Superuser.apk is present
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) isRooted = true;
        } catch (Exception e) {
            LogUtils.logException(e);
        }

        // check for su binaries
        try {
            File file = new File("/system/bin/su");
            if (file.exists()) isRooted = true;
        } catch (Exception e) { LogUtils.logException(e); }
        try {
            File file = new File("/system/xbin/su");
            if (file.exists()) isRooted = true;
        } catch (Exception e) { LogUtils.logException(e); }

        // look for the su in the paths
        Map<String, String> env = System.getenv();
        if (env != null) {
            String paths = env.get("PATH");
            if (paths != null){
                // For example, a PATH of "/sbin:/system/bin" probes "/sbin/su" and then
                // "/system/bin/su".
                String[] exe = paths.split(":");
                for (String s : exe) {
                    String path = s + "/su";
                    File file = new File(path);
                    if (file.exists()) {
                        isRooted = true;
                    }
                }
            }
        }

        return isRooted;
    }

    @Override
    public OmaTreeItem GetNode(String uri) {
        if(uri.equals("./Ext/DevInfo")) {
            // This child list leaves out PackageName, Lang and the four MCC/MNC leaves, which are
            // still answered below.
            return new OmaTreeItem(uri, "node", null, "AppVer/BaseBandVersion/Battery/DateTime/Hardware/OS/SvnBuild");
        }
        else if(uri.equals("./Ext/DevInfo/PackageName")) {
            String  pname = context.getPackageName();
            return new OmaTreeItem(uri, "chr", "text/plain", pname);
        }
        else if(uri.equals("./Ext/DevInfo/AppVer")) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String ver = pinfo.versionName;
                return new OmaTreeItem(uri, "chr", "text/plain", ver);
            } catch (PackageManager.NameNotFoundException e) {
                // On a failed lookup the exception is logged, and control drops out of the else-if
                // chain to the final return null.
                LogUtils.logException(e);
            }
        }
        else if(uri.equals("./Ext/DevInfo/BaseBandVersion")) {
            return new OmaTreeItem(uri, "chr", "text/plain", ""+PhoneObject.getBasebandVersion());
        }
        else if(uri.startsWith("./Ext/DevInfo/Battery")) {
            if(uri.equals("./Ext/DevInfo/Battery")) {
                return new OmaTreeItem(uri, "node", null, "Level/State/Technology/Temperature/Voltage");
            }
            else if(uri.equals("./Ext/DevInfo/Battery/Level")) {
                return new OmaTreeItem(uri, "chr", "text/plain", ""+BatteryObject.getLevel());
            }
            else if(uri.equals("./Ext/DevInfo/Battery/State")) {
                return new OmaTreeItem(uri, "chr", "text/plain", ""+BatteryObject.getState());
            }
            else if(uri.equals("./Ext/DevInfo/Battery/Technology")) {
                return new OmaTreeItem(uri, "chr", "text/plain", BatteryObject.getTechnology());
            }
            else if(uri.equals("./Ext/DevInfo/Battery/Temperature")) {
                // The temperature reading is divided by 10 before formatting; if it is an integer,
                // a raw 253 becomes 25 and the remainder is dropped.
                return new OmaTreeItem(uri, "chr", "text/plain", ""+(BatteryObject.getTemperature() / 10));
            }
            else if(uri.equals("./Ext/DevInfo/Battery/Voltage")) {
                return new OmaTreeItem(uri, "chr", "text/plain", ""+BatteryObject.getVoltage());
            }
        }
        else if(uri.startsWith("./Ext/DevInfo/DateTime")) {
            if (uri.equals("./Ext/DevInfo/DateTime")) {
                return new OmaTreeItem(uri, "node", null, "DeviceDate/DeviceTime");
            } else if (uri.equals("./Ext/DevInfo/DateTime/DeviceDate")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getDeviceDate());
            } else if (uri.equals("./Ext/DevInfo/DateTime/DeviceTime")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getDeviceTime());
            }
        }
        else if(uri.startsWith("./Ext/DevInfo/Hardware")) {
            if(uri.equals("./Ext/DevInfo/Hardware")) {
                // Storage is answered below but is not named in this child list.
                return new OmaTreeItem(uri, "node", null, "CPU/MemoryCard/PhoneMemory/RAM");
            }
            else if(uri.startsWith("./Ext/DevInfo/Hardware/CPU")) {
                if(uri.equals("./Ext/DevInfo/Hardware/CPU")) {
                    return new OmaTreeItem(uri, "node", null, "Usage");
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/CPU/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+CPUObject.getUsage().getValue());
                }
            }
            else if(uri.startsWith("./Ext/DevInfo/Hardware/MemoryCard")) {
                if(uri.equals("./Ext/DevInfo/Hardware/MemoryCard")) {
                    return new OmaTreeItem(uri, "node", null, "Size/Usage");
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/MemoryCard/Size")) {
                    // MemoryCard reads the helper's externalStorage record and PhoneMemory reads
                    // its dataStorage record, giving raw totals and used amounts.
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+StorageObject.externalStorage.getUsage().getTotal());
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/MemoryCard/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+StorageObject.externalStorage.getUsage().getUsed());
                }
            }
            else if(uri.startsWith("./Ext/DevInfo/Hardware/PhoneMemory")) {
                if(uri.equals("./Ext/DevInfo/Hardware/PhoneMemory")) {
                    return new OmaTreeItem(uri, "node", null, "Size/Usage");
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/PhoneMemory/Size")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+StorageObject.dataStorage.getUsage().getTotal());
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/PhoneMemory/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+StorageObject.dataStorage.getUsage().getUsed());
                }
            }
            else if(uri.startsWith("./Ext/DevInfo/Hardware/Storage")) {
                // Every Storage path computes these flags first, even DiskFormat, which does not
                // use them. External storage counts as present only when it differs from the
                // preferred storage. When they differ, sdcard_mounted simply equals sdcard_exists.
                // When they are the same record, it follows the platform's external storage state.
                Storage.StorageRecord dataStorage = StorageObject.dataStorage;
                Storage.StorageRecord externalStorage = StorageObject.externalStorage;
                Storage.StorageRecord sdcard = StorageObject.getPreferredStorage();
                LogUtils.debug(TAG, "dataStorage: " + dataStorage, context);
                LogUtils.debug(TAG, "externalStorage: " + externalStorage, context);
                LogUtils.debug(TAG, "sdcard: " + sdcard, context);
                boolean external_storage_exists = !externalStorage.equals(sdcard);
                boolean external_storage_emulated = StorageObject.isExternalStorageEmulated();
                boolean external_storage_mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean sdcard_exists = sdcard != null;
                boolean sdcard_mounted = !externalStorage.equals(sdcard) ? sdcard_exists : external_storage_mounted;
                LogUtils.debug(TAG, "external_storage_exists: " + external_storage_exists, context);
                LogUtils.debug(TAG, "external_storage_emulated: " + external_storage_emulated, context);
                LogUtils.debug(TAG, "external_storage_mounted: " + external_storage_mounted, context);
                LogUtils.debug(TAG, "sdcard_exists: " + sdcard_exists, context);
                LogUtils.debug(TAG, "sdcard_mounted: " + sdcard_mounted, context);

                // Each part uses -1 for absent and -2 for present but not measured: the external
                // storage is emulated, or the sdcard is not mounted. Example: if the preferred
                // storage is the external record and is mounted, es stays -1 and ss is that
                // record's total. The reply is then DataStorage=<data
                // total>;ExternalStorage=-1;SdcardStorage=<its total>. An sdcard value of -2 only
                // arises when the two records are equal and the platform reports the storage
                // unmounted.
                if(uri.equals("./Ext/DevInfo/Hardware/Storage/Size")) {
                    long ds = dataStorage.getUsage().getTotal();
                    long es = -1;
                    if(external_storage_exists) {
                        if(external_storage_emulated) {
                            es = -2;
                        }
                        else {
                            es =  externalStorage.getUsage().getTotal();
                        }
                    }
                    long ss = -1;
                    if(sdcard_exists) {
                        if(sdcard_mounted) {
                            ss = sdcard.getUsage().getTotal();
                        }
                        else {
                            ss = -2;
                        }
                    }
                    String res = String.format ("DataStorage=%d;ExternalStorage=%d;SdcardStorage=%d", ds, es, ss);
                    return new OmaTreeItem(uri, "chr", "text/plain", res);
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/Storage/Usage")) {
                    // Uses the same -1/-2 encoding as Size, with used amounts in place of totals.
                    long ds = dataStorage.getUsage().getUsed();
                    long es = -1;
                    if(external_storage_exists) {
                        if(external_storage_emulated) {
                            es = -2;
                        }
                        else {
                            es =  externalStorage.getUsage().getUsed();
                        }
                    }
                    long ss = -1;
                    if(sdcard_exists) {
                        if(sdcard_mounted) {
                            ss = sdcard.getUsage().getUsed();
                        }
                        else {
                            ss = -2;
                        }
                    }
                    String res = String.format("DataStorage=%d;ExternalStorage=%d;SdcardStorage=%d", ds, es, ss);
                    return new OmaTreeItem(uri, "chr", "text/plain", res);
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/Storage/DiskFormat")) {
                    // Concatenating with an empty string turns a null result from getDfOutput into
                    // the text "null".
                    return new OmaTreeItem(uri, "chr", "text/plain", Storage.getDfOutput()+"");
                }
            }
            else if(uri.startsWith("./Ext/DevInfo/Hardware/RAM")) {
                if(uri.equals("./Ext/DevInfo/Hardware/RAM")) {
                    return new OmaTreeItem(uri, "node", null, "Size/Usage");
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/RAM/Size")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+MemoryObject.getUsage().getTotal());
                }
                else if(uri.equals("./Ext/DevInfo/Hardware/RAM/Usage")) {
                    return new OmaTreeItem(uri, "chr", "text/plain", ""+MemoryObject.getUsage().getUsed());
                }
            }
        }
        else if(uri.startsWith("./Ext/DevInfo/OS")) {
            if(uri.equals("./Ext/DevInfo/OS")) {
                return new OmaTreeItem(uri, "node", null, "Build/Name/Release/Rooted");
            }
            else if(uri.equals("./Ext/DevInfo/OS/Build")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getBuild());
            }
            else if(uri.equals("./Ext/DevInfo/OS/Name")) {
                // Name holds the numeric API level from Build.VERSION.SDK_INT rather than a text
                // name.
                return new OmaTreeItem(uri, "chr", "text/plain", ""+ Build.VERSION.SDK_INT);
            }
            else if(uri.equals("./Ext/DevInfo/OS/Release")) {
                return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getRelease());
            }
            else if(uri.equals("./Ext/DevInfo/OS/Rooted")) {
                return new OmaTreeItem(uri, "chr", "text/plain", isRooted()?"1":"0");
            }
        }
        else if(uri.equals("./Ext/DevInfo/Lang")) {
            Locale loc = Locale.getDefault();
            // Language and country are joined by a hyphen, as in "en-US". A locale with no country
            // gives a trailing hyphen, such as "en-".
            return new OmaTreeItem(uri, "chr", "text/plain", loc.getLanguage() + "-" + loc.getCountry());        }
        else if(uri.equalsIgnoreCase("./Ext/DevInfo/RegisteredMCC")) {
            return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getRegisteredMcc());
        }
        else if(uri.equalsIgnoreCase("./Ext/DevInfo/RegisteredMNC")) {
            return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getRegisteredMnc());
        }
        else if(uri.equalsIgnoreCase("./Ext/DevInfo/SimMCC")) {
            return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getSimMcc());
        }
        else if(uri.equalsIgnoreCase("./Ext/DevInfo/SimMNC")) {
            return new OmaTreeItem(uri, "chr", "text/plain", PhoneObject.getSimMnc());
        }
        else if(uri.equals("./Ext/DevInfo/SvnBuild")) {
            try {
                // versionCode is the integer version of this package; a failed lookup is logged
                // and ends at the final return null.
                int vcode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                return new OmaTreeItem(uri, "chr", "text/plain", vcode+"");
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.logException(e);
            }
        }

        // Reached for any unmatched URI and after a logged package lookup failure.
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem omaTreeItem) {
        // Every leaf is computed from the device on each read, so there is nothing stored to
        // replace.
        return 405;
    }
}
