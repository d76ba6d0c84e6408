package com.welrerel.omadm.exceptions;

/**
 * An OMA-DM session could not go on.
 */
public class SessionException extends Exception {

    public SessionException() {
        super();
    }

    public SessionException(String message) {
        super(message);
    }
}
