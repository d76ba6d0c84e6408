package com.welrerel.omadm.exceptions;

/**
 * A server command or reply could not be executed.
 */
public class ExecutionException extends Exception {

    public ExecutionException() {
        super();
    }

    public ExecutionException(String message) {
        super(message);
    }
}
