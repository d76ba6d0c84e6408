package com.welrerel.omadm.protocol.commands;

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
        for (OmaTreeItem item : items)
            answer(sync, item, engine.ExecuteNode(item.LocURI));
    }
}
