package com.welrerel.omadm.protocol.commands;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.Command;
import com.welrerel.omadm.protocol.util.MobitUtils;

import org.w3c.dom.Element;

/**
 * Replace: the client reports a node's value with it; from the server it sets each Item's node.
 */
public class Replace extends Command implements CmdClient, CmdServer {

    public Replace(OmaTreeEngine engine) {
        super(engine);
    }

    /**
     * A null item (a node the tree does not answer) is left out.
     */
    public void setItem(OmaTreeItem item) {
        items.clear();
        if (item != null)
            items.add(item);
    }

    @Override
    public Element toElement() {
        Element e = MobitUtils.doc.createElement("Replace");
        for (OmaTreeItem item : items)
            e.appendChild(item.toElement());
        return e;
    }

    @Override
    public void executeCommandOnClient(MobitSync sync) {
        for (OmaTreeItem item : items) {
            int code;
            try {
                code = engine.ReplaceNode(item);
            } catch (Exception ex) {
                LogUtils.logException(ex);
                code = 500;
            }
            answer(sync, item, code);
        }
    }
}
