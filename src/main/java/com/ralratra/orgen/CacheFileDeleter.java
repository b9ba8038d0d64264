package com.ralratra.orgen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onDeleteResult(boolean status);
    }

    private final DeleteResultListener listener;

    CacheFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false both when deletion fails and when no
        // file was there.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
