/*
 * AsyncTask that deletes every given path in doInBackground and hands the combined result to the
 * listener in onPostExecute, on the main thread.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths it is given off the main thread. Success means every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface CompletionListener {
        void onComplete(boolean success);
    }

    private final CompletionListener listener;

    public FileDeleteTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; for example,
            // a folder with content makes File.delete return false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}
