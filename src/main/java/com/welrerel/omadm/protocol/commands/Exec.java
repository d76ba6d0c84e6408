package com.welrerel.omadm.protocol.commands;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.Command;

/**
 * Exec from the server: each Item's node is executed.
 */
public class Exec extends Command implements CmdServer {

    public Exec(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public void executeCommandOnClient(MobitSync sync) {
        for (OmaTreeItem item : items) {
            int code;
            try {
                code = engine.ExecuteNode(item.LocURI);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                code = 500;
            }
            answer(sync, item, code);
        }
    }
}
