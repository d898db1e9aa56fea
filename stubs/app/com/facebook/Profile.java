/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only what the app calls, with
 * no network. Nobody is signed in unless code sets a current Profile and AccessToken.
 */
package com.facebook;

public class Profile {

    private static Profile currentProfile;
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
