// Stand-in for the sign-in service's auth failure that the user can resolve.
package com.google.android.gms.auth;

import android.content.Intent;

/** Getting a token needs the user's action; getIntent() opens the screen for it. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** A copy of the intent to start for the user's action, or null. */
    public Intent getIntent() { return mIntent == null ? null : new Intent(mIntent); }
}
