package com.welrerel.omadm.protocol;

import org.w3c.dom.Element;

/**
 * A command the client sends to the server. MobitSync puts the CmdID in front of the element's
 * children and then gives the command its UID.
 */
public interface CmdClient {

    Element toElement();

    void setUID(CmdUID uid);
}
