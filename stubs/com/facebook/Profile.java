// Stand-in for the Facebook SDK's com.facebook.Profile: the signed-in user's public profile, kept in memory.
package com.facebook;

import android.net.Uri;

import standin.signin.SignIn;

public final class Profile {
    private static volatile Profile current;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.linkUri = linkUri;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public Uri getLinkUri() {
        return linkUri;
    }

    /** The user's picture at the asked size (a local file; no picture host is reached). */
    public Uri getProfilePictureUri(int width, int height) {
        return SignIn.picture(id, width, height);
    }
}
