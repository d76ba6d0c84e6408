package com.welrerel.omadm.protocol;

import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.exceptions.ExecutionException;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
 * A command received from the server. It is read from its element and later run on the client,
 * queuing its answers (Status, Results) in the sync's ClientCommandList.
 */
public interface CmdServer {

    void fromElement(Element e, int msgRef) throws ParseException;

    void executeCommandOnClient(MobitSync sync) throws ExecutionException;
}
