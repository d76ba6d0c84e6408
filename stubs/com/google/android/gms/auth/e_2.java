// Stand-in for Google Play services' GoogleAuthException (obfuscated name e_2): an account
// operation that Play services refused or could not finish.
package com.google.android.gms.auth;

public class e_2 extends Exception {

    public e_2(String message, Throwable cause) {
        super(message, cause);
    }
}
