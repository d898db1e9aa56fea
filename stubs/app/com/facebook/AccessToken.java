/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls, with
 * no network. Nobody is signed in unless code sets a current Profile and AccessToken.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
