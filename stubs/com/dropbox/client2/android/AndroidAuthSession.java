// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
// Sign-in is not rebuilt: there is no browser, no server and no check of the app key.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

/**
 * A session is linked while it holds an access token. startOAuth2Authentication stands for the
 * user approving the app, so authenticationSuccessful() is true until finishAuthentication()
 * turns the approval into a token.
 */
public class AndroidAuthSession {
    private volatile boolean approved;
    private volatile String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        approved = true;
    }

    public boolean authenticationSuccessful() {
        return approved;
    }

    public synchronized void finishAuthentication() throws IllegalStateException {
        if (!approved) {
            throw new IllegalStateException("no sign-in was started");
        }
        approved = false;
        accessToken = UUID.randomUUID().toString().replace("-", "");
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }

    public void unlink() {
        approved = false;
        accessToken = null;
    }
}
