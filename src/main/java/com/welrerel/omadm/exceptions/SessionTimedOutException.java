package com.welrerel.omadm.exceptions;

/**
 * The session ran out of time.
 */
public class SessionTimedOutException extends SessionException {

    public SessionTimedOutException() {
        super();
    }

    public SessionTimedOutException(String message) {
        super(message);
    }
}
