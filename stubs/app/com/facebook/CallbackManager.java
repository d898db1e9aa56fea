/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls, with
 * no network. Nobody is signed in unless code sets a current Profile and AccessToken.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
