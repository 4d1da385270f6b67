// Stand-in for google-api-client-android's GoogleAccountCredential (Google account sign-in, no real OAuth).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The chosen Google account's credential. Its token is "standin-" plus the account name in URL-safe
 * base64 (what the YouTube stand-in server reads back); without a chosen account a request fails with
 * a {@link UserRecoverableAuthIOException} that opens the account chooser.
 */
public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor {

    public static final String ACCOUNT_TYPE = "com.google";

    private final List<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        // Any name is kept; the library keeps it only when that Google account exists on the
        // device.
        this.accountName = accountName;
        return this;
    }

    public final String getSelectedAccountName() {
        return accountName;
    }

    /** The system account chooser for Google accounts; its result carries KEY_ACCOUNT_NAME. */
    public final Intent newChooseAccountIntent() {
        Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE},
                null, null, null, null);
    }

    public String getToken() throws IOException {
        if (accountName == null) {
            throw new UserRecoverableAuthIOException("no Google account chosen for " + scopes,
                    newChooseAccountIntent());
        }
        return "standin-" + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(this);
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
