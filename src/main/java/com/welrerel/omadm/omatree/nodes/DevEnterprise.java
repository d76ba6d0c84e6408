package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/**
 * Read-only ./DevEnterprise subtree: the vendor enterprise SDK found on the device. Every leaf is
 * null when the device has none.
 */
public class DevEnterprise extends OmaTreeNode {

    private static final String PATH = "./DevEnterprise";

    public DevEnterprise(Context context, OmaTreeEngine engine) {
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
    }

    @Override
    public OmaTreeItem GetNode(String uri) {
        if (uri.equals(PATH)) {
            return new OmaTreeItem(uri, "node", null, "EnterpriseSdkVersion/EnterpriseManufacturer");
        }
        BaseEnterpriseInfo info = BaseEnterpriseInfo.isSupportedByOS(context) ? BaseEnterpriseInfo.getInstance(context) : null;
        if (info == null) {
            return null;
        } else if (uri.equals(PATH + "/EnterpriseSdkVersion")) {
            return new OmaTreeItem(uri, "chr", "text/plain", info.getVersion());
        } else if (uri.equals(PATH + "/EnterpriseManufacturer")) {
            return new OmaTreeItem(uri, "chr", "text/plain", info.getManufacturer());
        }
        return null;
    }
}
