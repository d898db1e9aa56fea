/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here): only what the app calls, with no
 * network. Nobody is signed in unless code hands back a sign-in Intent that carries an account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {

    private final String id;
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * No ID token is asked for by the app.
     */
    public String getIdToken() {
        return null;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
