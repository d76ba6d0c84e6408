package com.welrerel.omadm.exceptions;

/**
 * The server refused the client credentials.
 */
public class BadCredentialsException extends ExecutionException {

    public BadCredentialsException() {
        super();
    }

    public BadCredentialsException(String message) {
        super(message);
    }
}
