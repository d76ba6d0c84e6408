package com.welrerel.omadm.exceptions;

/**
 * A server command or reply could not be executed; it ends the session like any SessionException.
 */
public class ExecutionException extends SessionException {

    public ExecutionException() {
        super();
    }

    public ExecutionException(String message) {
        super(message);
    }
}
