/*
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here): only what the app calls, with no
 * network. Nobody is signed in unless code hands back a sign-in Intent that carries an account.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
