// Stand-in for the sign-in service's token helper, as called by the API client's account
// credential: tokens are made locally for accounts the device's AccountManager knows.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * A token for the account and scope: "token-" + the first 32 hex digits of
     * SHA-256(accountName + "\n" + scope), the same for the same inputs.
     *
     * @throws GoogleAuthException when the device has no account of that name
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccounts()) {
            known |= account.name.equals(accountName);
        }
        if (!known) {
            throw new GoogleAuthException("unknown account: " + accountName);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder("token-");
            for (int i = 0; i < 16; i++) {
                token.append(String.format("%02x", hash[i]));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Drops a cached token; tokens are derived, not stored, so there is nothing to forget. */
    public static void invalidateToken(Context context, String token) {
    }
}
