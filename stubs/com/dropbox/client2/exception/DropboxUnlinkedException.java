// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

/** The session holds no access token. */
public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException() {
        super("the session is not linked");
    }
}
