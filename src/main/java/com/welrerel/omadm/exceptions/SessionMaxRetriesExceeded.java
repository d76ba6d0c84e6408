package com.welrerel.omadm.exceptions;

/**
 * The server did not answer within the allowed retries.
 */
public class SessionMaxRetriesExceeded extends SessionException {

    public SessionMaxRetriesExceeded() {
        super();
    }

    public SessionMaxRetriesExceeded(String message) {
        super(message);
    }
}
