package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.Command;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Alert: sent by the client (1200 session start, 222 next message, 1226 generic alert), and
 * acknowledged when the server sends one.
 */
public class Alert extends Command implements CmdClient, CmdServer {
    private int code;
    private OmaTreeItem item;

    public Alert(OmaTreeEngine engine) {
        super(engine);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setItem(OmaTreeItem item) {
        this.item = item;
    }

    @Override
    public Element toElement() {
        Element e = MobitUtils.doc.createElement("Alert");
        e.appendChild(MobitUtils.BuildSimpleTag("Data", "" + code));
        if (item != null)
            e.appendChild(item.toElement());
        return e;
    }

    @Override
    public void fromElement(Element e, int msgRef) throws ParseException {
        MsgRef = msgRef;
        Node id = MobitUtils.SearchForChild(e, "CmdID");
        if (id == null)
            throw new ParseException("Alert fromElement: Bad CmdID", 0);
        CmdID = Integer.parseInt(MobitUtils.getTextContent(id).trim());
        Node data = MobitUtils.SearchForChild(e, "Data");
        if (data != null)
            code = Integer.parseInt(MobitUtils.getTextContent(data).trim());
    }

    @Override
    public void executeCommandOnClient(MobitSync sync) {
        answer(sync, null, 200);
    }
}
