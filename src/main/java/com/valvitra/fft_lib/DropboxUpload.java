/*
 * Uploads one local file to a Dropbox folder on a background thread and reports the outcome with a
 * toast. doInBackground builds either an overwriting or a non-overwriting request, runs it, and
 * records a message for the failures it recognises. onPostExecute shows a success message or that
 * error message. A null message, as left by ignored exceptions or a file conflict, shows nothing,
 * and quiet mode suppresses every toast.
 */
package com.valvitra.fft_lib;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxUpload extends AsyncTask<Void, Long, Boolean> {

    private DropboxAPI<?> mApi;
    private String mPath;
    private File mFile;
    /**
     * Selects putFileOverwriteRequest instead of putFileRequest.
     */
    private Boolean mOverwrite;

    private Context mContext;
    private Boolean mQuiet;
    
    private String mErrorMsg;

    private DropboxAPI.UploadRequest mRequest;

    public DropboxUpload(Context context, DropboxAPI<?> api,
            String dropboxPath, File file, Boolean quiet, Boolean overwrite) {
        // We set the context this way so we don't accidentally leak activities
        mContext = context.getApplicationContext();

        mApi = api;
        // Note that directories also need to end in "/"
        mPath = dropboxPath;
        mFile = file;
        mQuiet = quiet;
        mOverwrite = overwrite;

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            String path = mPath + mFile.getName();
            if(mOverwrite){
	            mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(),
	                    new ProgressListener() {
	                        @Override
	                        public void onProgress(long progress, long total) {
	                            // Progress is not shown
	                        }
	                    });
            } else {
            	mRequest = mApi.putFileRequest(path, fis, mFile.length(),null, false,
	                    new ProgressListener() {
	                        @Override
	                        public void onProgress(long progress, long total) {
	                            // Progress is not shown
	                        }
	                    });
	        	
            }
            // Returns true only after upload() completes without throwing.
            if (mRequest != null) {
                mRequest.upload();
                return true;
            }

        } catch (DropboxUnlinkedException e) {
            mErrorMsg = "Error, this app was not authenticated properly with Dropbox!";
        } catch (DropboxFileSizeException e) {
            mErrorMsg = "Error, "+ mFile + " was too big to upload to Dropbox!";
        } catch (DropboxPartialFileException e) {
            // Ignored
        } catch (DropboxServerException e) {
        	// Prefers the user-facing text, then the raw error text.
        	mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
                // A file conflict is not reported as an error
                if ("conflict_file".equalsIgnoreCase(mErrorMsg)) {
                	mErrorMsg = null;
				}
            }
        } catch (DropboxIOException e) {
            mErrorMsg = "Network error, unable to connect to Dropbox!";
        } catch (DropboxParseException e) {
            mErrorMsg = "Network error, unable to connect to Dropbox!";
        } catch (DropboxException e) {
            // Ignored
        } catch (FileNotFoundException e) {
            // Ignored
		} finally {
			// The input stream is closed on every path, including after an exception.
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				// Ignored
			}
		}
		return false;
	}

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            showToast("Successfully uploaded "+ mFile.toString() + " to Dropbox.");
        } else {
            // A failure with no message shows nothing, because showToast skips null.
            showToast(mErrorMsg);
        }
    }

    private void showToast(String msg) {
    	// mQuiet hides success and error toasts alike.
    	if (msg != null && !mQuiet) {
    		Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
    		error.show();
    	}
    }
}
