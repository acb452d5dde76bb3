// Stand-in for the sign-in service's base auth failure (thrown by GoogleAuthUtil).
package com.google.android.gms.auth;

/** Getting a token failed for a reason the user cannot fix (e.g. an unknown account). */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) { super(message); }
}
