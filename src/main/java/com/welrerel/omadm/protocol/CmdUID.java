package com.welrerel.omadm.protocol;

/**
 * Names a client command by the MsgID of the message that carried it and its CmdID there, as the
 * server's Status refers to it (MsgRef, CmdRef).
 */
public class CmdUID {
    public final int MsgID;
    public final int CmdID;

    public CmdUID(int msgId, int cmdId) {
        MsgID = msgId;
        CmdID = cmdId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CmdUID && ((CmdUID) o).MsgID == MsgID && ((CmdUID) o).CmdID == CmdID;
    }

    @Override
    public int hashCode() {
        return 31 * MsgID + CmdID;
    }

    @Override
    public String toString() {
        return "(" + MsgID + ", " + CmdID + ")";
    }
}
