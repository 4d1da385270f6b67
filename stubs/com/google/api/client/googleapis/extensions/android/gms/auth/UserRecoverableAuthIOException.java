// Stand-in for google-api-client-android's UserRecoverableAuthIOException (Google sign-in needs GMS classes).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

/** An auth failure the user can resolve in the activity that {@link #getIntent()} starts. */
public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public final Intent getIntent() {
        return intent;
    }
}
