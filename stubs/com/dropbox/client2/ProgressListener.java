// Stands in for the Dropbox SDK and its server: see DropboxAPI.
package com.dropbox.client2;

/** Told how many bytes of a transfer have been moved so far. */
public interface ProgressListener {
    void onProgress(long bytes, long total);
}
