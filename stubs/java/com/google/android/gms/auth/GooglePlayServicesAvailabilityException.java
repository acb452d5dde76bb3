// Stand-in for the sign-in service's "service unavailable" auth failure.
package com.google.android.gms.auth;

import android.content.Intent;

/** The sign-in service itself is missing or outdated; the status code says why. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int statusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = statusCode;
    }

    public int getConnectionStatusCode() { return mConnectionStatusCode; }
}
