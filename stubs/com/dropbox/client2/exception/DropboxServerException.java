// Stands in for the Dropbox SDK and its server: see com.dropbox.client2.DropboxAPI.
package com.dropbox.client2.exception;

/** The server refused a call: error is the HTTP status, body the reason it gave. */
public class DropboxServerException extends DropboxException {
    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;

    /** The reason: error for programs, userError for people (null: the stand-in has none). */
    public static class Body {
        public final String error;
        public final String userError;

        Body(String error, String userError) {
            this.error = error;
            this.userError = userError;
        }
    }

    public final int error;
    public final Body body;

    public DropboxServerException(int error, String reason) {
        super(error + " " + reason);
        this.error = error;
        this.body = new Body(reason, null);
    }
}
