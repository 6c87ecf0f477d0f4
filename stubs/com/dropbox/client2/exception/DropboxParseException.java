// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

/** A reply could not be read. The stand-in has no replies to read, so it never throws this. */
public class DropboxParseException extends DropboxException {
    public DropboxParseException(String message) {
        super(message);
    }
}
