package com.welrerel.omadm.omatree;

import android.content.Context;

import com.android.easyapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Base of every handler of a DM tree subtree. {@link OmaTreeEngine} builds a fresh node for each
 * command through the (Context, OmaTreeEngine) constructor; state that must last across commands
 * lives in static fields of the nodes and is reset by {@link #ClearCache()}.
 */
public abstract class OmaTreeNode {
    private static final String TAG = OmaTreeNode.class.getSimpleName();

    /**
     * Last node built of each class, so {@link #ClearAllCache(Context)} can reach every node class
     * that was used.
     */
    private static final LinkedHashMap<Class<? extends OmaTreeNode>, OmaTreeNode> nodes = new LinkedHashMap<Class<? extends OmaTreeNode>, OmaTreeNode>();

    protected Context context;
    protected OmaTreeEngine engine;

    public OmaTreeNode(Context context, OmaTreeEngine engine) {
        this.context = context;
        this.engine = engine;
        synchronized (nodes) {
            nodes.put(getClass(), this);
        }
    }

    public abstract int AddNode(OmaTreeItem item);

    public abstract void CommitAdd(OmaTreeItem item);

    public abstract int ReplaceNode(OmaTreeItem item);

    public abstract int DeleteNode(String uri);

    public abstract int ExecuteNode(String uri);

    public abstract void ClearCache();

    public abstract OmaTreeItem GetNode(String uri) throws Exception;

    /**
     * Calls {@link #ClearCache()} on the last node built of each class.
     */
    public static void ClearAllCache(Context context) {
        ArrayList<OmaTreeNode> list;
        synchronized (nodes) {
            list = new ArrayList<OmaTreeNode>(nodes.values());
        }
        for (OmaTreeNode node : list) {
            try {
                node.ClearCache();
            } catch (Exception ex) {
                LogUtils.error(TAG, "ClearCache failed for " + node.getClass().getName(), ex);
            }
        }
    }
}
