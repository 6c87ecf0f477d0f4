// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

import java.io.IOException;

/** Reading or writing failed; here that is the local disk or the caller's stream. */
public class DropboxIOException extends DropboxException {
    public DropboxIOException(IOException cause) {
        super(String.valueOf(cause));
        initCause(cause);
    }
}
