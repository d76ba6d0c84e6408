package com.welrerel.omadm.omatree.nodes;

import android.content.Context;

import com.android.easyapi.utils.ReflectionUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

// ./Ext
// Forwards ./Ext/<N>/... to nodes.ext.<N> and ./Ext/Sony/<N>/... to nodes.ext.sony.<N>.
public class Ext extends OmaTreeNode {

    private static final String CHILDREN = "Accounts/Apps/Bluetooth/DevInfo/DeviceOwnerPolicy/FCM/RemoteDesktop/Wifi/WorkProfilePolicy/Samsung/Sony";
    private static final String SONY = "Sony";
    private static final String SONY_CHILDREN = "Configuration/DevicePolicies";

    public Ext(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    /**
     * Builds the node that handles the URI, or returns null when there is none.
     */
    private OmaTreeNode getNode(String locURI) {
        String[] pathTokens = locURI.split("/");
        if (pathTokens.length < 3) {
            return null;
        }
        String name = pathTokens[2];
        if (name.equals(SONY)) {
            if (pathTokens.length < 4) {
                return null;
            }
            name = SONY.toLowerCase() + "." + pathTokens[3];
        }
        Class<?> clazz = ReflectionUtils.loadClass(getClass().getPackage().getName() + ".ext." + name);
        if (clazz == null || !OmaTreeNode.class.isAssignableFrom(clazz)) {
            return null;
        }
        return (OmaTreeNode) ReflectionUtils.newInstance(clazz, new Class[] { Context.class, OmaTreeEngine.class }, new Object[] { context, engine });
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        OmaTreeNode node = getNode(item.LocURI);
        return node == null ? 405 : node.AddNode(item);
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
        OmaTreeNode node = getNode(item.LocURI);
        if (node != null) {
            node.CommitAdd(item);
        }
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        OmaTreeNode node = getNode(item.LocURI);
        return node == null ? 405 : node.ReplaceNode(item);
    }

    @Override
    public int DeleteNode(String uri) {
        OmaTreeNode node = getNode(uri);
        return node == null ? 405 : node.DeleteNode(uri);
    }

    @Override
    public int ExecuteNode(String uri) {
        OmaTreeNode node = getNode(uri);
        return node == null ? 405 : node.ExecuteNode(uri);
    }

    /**
     * Nothing is cached here because the nodes are rebuilt on every call.
     */
    @Override
    public void ClearCache() {
    }

    @Override
    public OmaTreeItem GetNode(String uri) throws Exception {
        if (uri.equals("./Ext")) {
            return new OmaTreeItem(uri, "node", null, CHILDREN);
        }
        if (uri.equals("./Ext/" + SONY)) {
            return new OmaTreeItem(uri, "node", null, SONY_CHILDREN);
        }
        OmaTreeNode node = getNode(uri);
        return node == null ? null : node.GetNode(uri);
    }
}
