package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * ./CrashReport returns the crash report the session wrote after its last failure, or null data
 * when there is none.
 */
public class CrashReport extends OmaTreeNode {

    private static final String PATH = "./CrashReport";

    public CrashReport(Context context, OmaTreeEngine engine) {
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
    public OmaTreeItem GetNode(String uri) throws Exception {
        if (!uri.equals(PATH)) {
            return null;
        }
        File report = engine.getMobitSync().getCrashReport();
        if (!report.exists()) {
            return new OmaTreeItem(uri, "chr", "text/plain", null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(report);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return new OmaTreeItem(uri, "chr", "text/plain", out.toString("UTF-8"));
    }
}
