/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls, with
 * no network. Nobody is signed in unless code sets a current Profile and AccessToken.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
