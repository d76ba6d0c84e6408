package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;

import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/**
 * ./Ext/RemoteDesktop: Replace sets ID, ServerAddr, Port and Divisions; Exec Start asks the user
 * for a remote desktop session with them (remote_desktop_start), Exec End ends it
 * (remote_desktop_end).
 */
public class RemoteDesktop extends OmaTreeNode {

    /**
     * Statics persist across instances, so the leaves written by Replace reach the later Exec
     * Start, which runs on another object.
     */
    private static String id;
    private static String serverAddr;
    private static int port;
    private static int divisions;

    public RemoteDesktop(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public void ClearCache() {
        id = null;
        serverAddr = null;
        port = 0;
        divisions = 0;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public int DeleteNode(String uri) {
        return 405;
    }

    @Override
    public int ExecuteNode(String uri) {
        if (uri.equals("./Ext/RemoteDesktop/Start")) {
            EventsBroadcaster.broadcastRemoteDesktopStart(context, id, serverAddr, port, divisions);
            return 200;
        }
        if (uri.equals("./Ext/RemoteDesktop/End")) {
            EventsBroadcaster.broadcastRemoteDesktopEnd(context);
            return 200;
        }
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String uri) {
        if (uri.equals("./Ext/RemoteDesktop")) {
            return new OmaTreeItem(uri, "node", null, "ID/ServerAddr/Port/Divisions/Start/End");
        }
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        switch (item.LocURI) {
        case "./Ext/RemoteDesktop/ID":
            id = item.Data;
            return 200;
        case "./Ext/RemoteDesktop/ServerAddr":
            serverAddr = item.Data;
            return 200;
        case "./Ext/RemoteDesktop/Port":
            port = Integer.parseInt(item.Data);
            return 200;
        case "./Ext/RemoteDesktop/Divisions":
            divisions = Integer.parseInt(item.Data);
            return 200;
        default:
            return 405;
        }
    }
}
