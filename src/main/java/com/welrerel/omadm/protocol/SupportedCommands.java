package com.welrerel.omadm.protocol;

import com.welrerel.omadm.omatree.OmaTreeEngine;

/**
 * The SyncML commands this client knows, by their element names.
 */
public enum SupportedCommands {
    Add, Alert, Delete, Exec, Get, Replace, Results, Status;

    public Command create(OmaTreeEngine engine) {
        switch (this) {
            case Add:
                return new com.welrerel.omadm.protocol.commands.Add(engine);
            case Alert:
                return new com.welrerel.omadm.protocol.commands.Alert(engine);
            case Delete:
                return new com.welrerel.omadm.protocol.commands.Delete(engine);
            case Exec:
                return new com.welrerel.omadm.protocol.commands.Exec(engine);
            case Get:
                return new com.welrerel.omadm.protocol.commands.Get(engine);
            case Replace:
                return new com.welrerel.omadm.protocol.commands.Replace(engine);
            case Results:
                return new com.welrerel.omadm.protocol.commands.Results(engine);
            default:
                return new com.welrerel.omadm.protocol.commands.Status(engine);
        }
    }
}
