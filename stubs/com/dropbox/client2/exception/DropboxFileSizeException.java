// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

/** The file is larger than an upload may be. */
public class DropboxFileSizeException extends DropboxException {
    public DropboxFileSizeException(String message) {
        super(message);
    }
}
