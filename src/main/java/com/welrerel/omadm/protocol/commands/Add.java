package com.welrerel.omadm.protocol.commands;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.Command;

import java.util.LinkedList;

/**
 * Add from the server: each Item is added to the tree, then the added ones are committed.
 */
public class Add extends Command implements CmdServer {

    public Add(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public void executeCommandOnClient(MobitSync sync) {
        LinkedList<OmaTreeItem> added = new LinkedList<OmaTreeItem>();
        LinkedList<Status> answers = new LinkedList<Status>();
        for (OmaTreeItem item : items) {
            int code;
            try {
                code = engine.AddNode(item);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                code = 500;
            }
            answer(sync, item, code);
            if (code >= 200 && code < 300) {
                added.add(item);
                answers.add((Status) sync.ClientCommandList.getLast());
            }
        }
        // an item whose commit throws answers 500 instead
        for (OmaTreeItem item : added) {
            Status answer = answers.removeFirst();
            try {
                engine.CommitAdd(item);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                answer.Data = 500;
            }
        }
    }
}
