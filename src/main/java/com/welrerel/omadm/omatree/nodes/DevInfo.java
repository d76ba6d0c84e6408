package com.welrerel.omadm.omatree.nodes;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.android.easyapi.device.functions.PhoneInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.Locale;

/**
 * Read-only ./DevInfo subtree of the standard DM tree. DevId (the IMEI) is the address the
 * session sends as Source of every message.
 */
public class DevInfo extends OmaTreeNode {

    private static final String PATH = "./DevInfo";

    public DevInfo(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public int DeleteNode(String uri) {
        return 405;
    }

    @Override
    public int ExecuteNode(String uri) {
        return 405;
    }

    @Override
    public void ClearCache() {
        engine.removeFunction(PhoneInfo.class);
    }

    @Override
    public OmaTreeItem GetNode(String uri) throws Exception {
        if (uri.equals(PATH)) {
            return new OmaTreeItem(uri, "node", null, "DevId/Man/Mod/DmV/Lang/EnrollmentSpecificId");
        } else if (uri.equals(PATH + "/DevId")) {
            return new OmaTreeItem(uri, "chr", "text/plain", engine.getFunction(PhoneInfo.class).getImei());
        } else if (uri.equals(PATH + "/Man")) {
            return new OmaTreeItem(uri, "chr", "text/plain", Build.MANUFACTURER);
        } else if (uri.equals(PATH + "/Mod")) {
            return new OmaTreeItem(uri, "chr", "text/plain", Build.MODEL);
        } else if (uri.equals(PATH + "/DmV")) {
            return new OmaTreeItem(uri, "chr", "text/plain", "1.1");
        } else if (uri.equals(PATH + "/Lang")) {
            return new OmaTreeItem(uri, "chr", "text/plain", Locale.getDefault().getLanguage());
        } else if (uri.equals(PATH + "/EnrollmentSpecificId")) {
            // Only a device or profile owner on Android 12 or later has one.
            String id = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    id = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getEnrollmentSpecificId();
                } catch (SecurityException ex) {
                    id = "";
                }
            }
            return new OmaTreeItem(uri, "chr", "text/plain", id);
        }
        return null;
    }
}
