package com.cysania.lebaran_playstorekecil2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether it did.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteCallback
    {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(final FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only the first path is used; false when the file is missing or cannot be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        // Runs on the main thread after doInBackground returns.
        callback.onFileDeleted(success);
    }
}
