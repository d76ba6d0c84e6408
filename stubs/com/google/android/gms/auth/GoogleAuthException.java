// Stand-in for Google Play services' GoogleAuthException: an account operation that Play
// services refused or could not finish.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
