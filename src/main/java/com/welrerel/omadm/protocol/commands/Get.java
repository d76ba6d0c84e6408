package com.welrerel.omadm.protocol.commands;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.Command;
import com.welrerel.omadm.protocol.SupportedCommands;

/**
 * Get from the server: each Item's node is read from the tree and sent back in Results.
 */
public class Get extends Command implements CmdServer {

    public Get(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public void executeCommandOnClient(MobitSync sync) {
        for (OmaTreeItem item : items) {
            OmaTreeItem node;
            try {
                node = engine.GetNode(item.LocURI);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                answer(sync, item, 500);
                continue;
            }
            if (node == null) {
                answer(sync, item, 404);
                continue;
            }
            answer(sync, item, 200);
            Results r = (Results) SupportedCommands.Results.create(engine);
            r.MsgRef = MsgRef;
            r.CmdRef = CmdID;
            r.setItem(node);
            sync.ClientCommandList.add(r);
        }
    }
}
