/*
 * Deletes every given path on a background thread and gives the listener one result on the main
 * thread. The result is true only when every path was non-empty and no longer exists afterwards.
 */
package com.ralsator.sourateyasinmichary;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether the file is gone.
 */
public class FileChecker extends AsyncTask<String, Void, Boolean> {

    public interface CheckListener {
        void onCheckResult(boolean success);
    }

    private final CheckListener listener;

    public FileChecker(CheckListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                success = false;
                continue;
            }
            File file = new File(path);
            // A failed delete counts only if the file is still there, so a path that was already
            // absent counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onCheckResult(success);
        }
    }
}
