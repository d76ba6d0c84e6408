package com.welrerel.omadm.protocol;

import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.commands.Status;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What every SyncML command made by {@link SupportedCommands} has: the engine it works on, the
 * UID it was sent under (client commands), and the CmdID, message and Items it came with (server
 * commands).
 */
public abstract class Command {
    protected OmaTreeEngine engine;
    protected CmdUID uid;

    public int CmdID;
    public int MsgRef;
    protected LinkedList<OmaTreeItem> items = new LinkedList<OmaTreeItem>();

    protected Command(OmaTreeEngine engine) {
        this.engine = engine;
    }

    public void setUID(CmdUID uid) {
        this.uid = uid;
    }

    public CmdUID getUID() {
        return uid;
    }

    /**
     * Reads the CmdID and the Items of a server command carried by message msgRef.
     */
    public void fromElement(Element e, int msgRef) throws ParseException {
        MsgRef = msgRef;
        Node id = MobitUtils.SearchForChild(e, "CmdID");
        if (id == null)
            throw new ParseException(e.getNodeName() + " fromElement: Bad CmdID", 0);
        CmdID = Integer.parseInt(MobitUtils.getTextContent(id).trim());
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeName().equals("Item")) {
                OmaTreeItem item = new OmaTreeItem();
                item.fromElement(nl.item(i));
                items.add(item);
            }
        }
    }

    /**
     * Queues the Status answering this server command for one of its items.
     */
    protected void answer(MobitSync sync, OmaTreeItem item, int code) {
        Status s = (Status) SupportedCommands.Status.create(engine);
        s.MsgRef = MsgRef;
        s.CmdRef = CmdID;
        s.Cmd = getClass().getSimpleName();
        s.TargetRef = item == null ? null : item.LocURI;
        s.Data = code;
        sync.ClientCommandList.add(s);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + (uid != null ? uid : "(" + MsgRef + ", " + CmdID + ")");
    }
}
