package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells its listener, on the main thread, if it went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Told the outcome of the delete. */
    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is deleted. The result is false when the file was not there or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (this.listener != null) {
            // With no listener, the outcome is dropped.
            this.listener.onDeleted(deleted);
        }
    }
}
