// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

/** Any failure of a Dropbox call. */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
