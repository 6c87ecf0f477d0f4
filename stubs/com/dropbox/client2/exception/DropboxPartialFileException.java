// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

/** The data ended before the stated length. */
public class DropboxPartialFileException extends DropboxException {
    public DropboxPartialFileException(String message) {
        super(message);
    }
}
