package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.Command;
import com.welrerel.omadm.protocol.util.MobitUtils;

import org.w3c.dom.Element;

/**
 * Results: the values the client returns for a server Get (MsgRef, CmdRef name the Get).
 */
public class Results extends Command implements CmdClient {
    public int CmdRef;

    public Results(OmaTreeEngine engine) {
        super(engine);
    }

    public void setItem(OmaTreeItem item) {
        items.clear();
        items.add(item);
    }

    @Override
    public Element toElement() {
        Element e = MobitUtils.doc.createElement("Results");
        e.appendChild(MobitUtils.BuildSimpleTag("MsgRef", "" + MsgRef));
        e.appendChild(MobitUtils.BuildSimpleTag("CmdRef", "" + CmdRef));
        for (OmaTreeItem item : items)
            e.appendChild(item.toElement());
        return e;
    }
}
