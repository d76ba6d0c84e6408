package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.Credentials;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.exceptions.BadCredentialsException;
import com.welrerel.omadm.exceptions.ExecutionException;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.CmdUID;
import com.welrerel.omadm.protocol.Command;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Status: the client answers each server command (and the server's header) with one; the
 * server's Status for the client header settles authentication, the others release the pending
 * client command they refer to.
 */
public class Status extends Command implements CmdClient, CmdServer {
    public int CmdRef;
    public String Cmd;
    public String TargetRef;
    public String SourceRef;
    public int Data;
    public Credentials Chal;

    public Status(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public Element toElement() {
        Element e = MobitUtils.doc.createElement("Status");
        e.appendChild(MobitUtils.BuildSimpleTag("MsgRef", "" + MsgRef));
        e.appendChild(MobitUtils.BuildSimpleTag("CmdRef", "" + CmdRef));
        e.appendChild(MobitUtils.BuildSimpleTag("Cmd", Cmd));
        if (TargetRef != null)
            e.appendChild(MobitUtils.BuildSimpleTag("TargetRef", TargetRef));
        if (SourceRef != null)
            e.appendChild(MobitUtils.BuildSimpleTag("SourceRef", SourceRef));
        if (Chal != null) {
            Element chal = MobitUtils.doc.createElement("Chal");
            Chal.toElement(chal);
            e.appendChild(chal);
        }
        e.appendChild(MobitUtils.BuildSimpleTag("Data", "" + Data));
        return e;
    }

    @Override
    public void fromElement(Element e, int msgRef) throws ParseException {
        Node msg = MobitUtils.SearchForChild(e, "MsgRef");
        Node cmdRef = MobitUtils.SearchForChild(e, "CmdRef");
        Node cmd = MobitUtils.SearchForChild(e, "Cmd");
        Node data = MobitUtils.SearchForChild(e, "Data");
        if (cmdRef == null || cmd == null || data == null)
            throw new ParseException("Status fromElement: Bad Status", 0);
        // MsgRef may be left out when the Status refers to the message being answered
        MsgRef = msg == null ? msgRef : Integer.parseInt(MobitUtils.getTextContent(msg).trim());
        CmdRef = Integer.parseInt(MobitUtils.getTextContent(cmdRef).trim());
        Cmd = MobitUtils.getTextContent(cmd).trim();
        Data = Integer.parseInt(MobitUtils.getTextContent(data).trim());
        Node target = MobitUtils.SearchForChild(e, "TargetRef");
        Node source = MobitUtils.SearchForChild(e, "SourceRef");
        TargetRef = target == null ? null : MobitUtils.getTextContent(target);
        SourceRef = source == null ? null : MobitUtils.getTextContent(source);
        Node chal = MobitUtils.SearchForChild(e, "Chal");
        if (chal != null) {
            Chal = new Credentials();
            Chal.fromElement(chal);
        }
    }

    @Override
    public void executeCommandOnClient(MobitSync sync) throws ExecutionException {
        if (Cmd.equals("SyncHdr") || CmdRef == 0) {
            sync.ClientHeaderPending = false;
            if (Data == 200 || Data == 212)
                sync.ClientAuthenticated = true;
            else if (Data == 401)
                throw new BadCredentialsException("Client credentials refused");
            return;
        }
        CmdUID ref = new CmdUID(MsgRef, CmdRef);
        Iterator<? extends CmdClient> it = sync.ClientCommandPendingList.iterator();
        while (it.hasNext()) {
            CmdClient c = it.next();
            if (c instanceof Command && ref.equals(((Command) c).getUID())) {
                it.remove();
                break;
            }
        }
    }
}
