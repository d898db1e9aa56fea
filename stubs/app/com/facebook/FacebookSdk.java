/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls, with
 * no network. Nobody is signed in unless code sets a current Profile and AccessToken.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
