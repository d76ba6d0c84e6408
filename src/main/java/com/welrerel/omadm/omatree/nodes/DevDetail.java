package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.content.res.Configuration;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/**
 * Read-only ./DevDetail subtree. DevTyp is "tablet" on large screens and "phone" otherwise.
 */
public class DevDetail extends OmaTreeNode {

    private static final String PATH = "./DevDetail";

    public DevDetail(Context context, OmaTreeEngine engine) {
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
            return new OmaTreeItem(uri, "node", null, "DevTyp");
        } else if (uri.equals(PATH + "/DevTyp")) {
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return new OmaTreeItem(uri, "chr", "text/plain", size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone");
        }
        return null;
    }
}
