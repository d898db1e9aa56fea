/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here): only what the app calls, with no
 * network. Nobody is signed in unless code hands back a sign-in Intent that carries an account.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil {

    /**
     * An access token for the account, made here instead of by Google's servers.
     */
    public static String getToken(Context context, Account account, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        return "google-" + account.name;
    }
}
