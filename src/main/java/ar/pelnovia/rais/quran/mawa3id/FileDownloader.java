/*
 * Downloads one file per request on the IntentService worker thread. onHandleIntent skips the
 * fetch when the target exists and OVERWRITE is false. Otherwise it announces DOWNLOADING, runs
 * fetch, and ends with DOWNLOADED, CANCELLED or ERROR, deleting the target on every outcome except
 * success. fetch rejects HTTP error codes and listed MIME types before it opens the file, then
 * copies the body and reports progress. onDestroy sets stopped, which fetch checks after each
 * read.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time off the main thread, and reports each step
 * with a local broadcast that carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String BCAST_PREFIX =
            "ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "ar.pelnovia.rais.quran.mawa3id.extra.";
    /**
     * Progress is broadcast at most about once per 64 KiB, plus once more at the last byte when
     * the length is known.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Written by onDestroy on the main thread and read inside fetch's copy loop.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends action with category DEFAULT and all the extras of request. The other helper services
     * answer the same way.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of request's extras are copied, so a listener can match the answer to its request by
        // key, path or cache file name.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_TO_PATH));
        if (!request.getBooleanExtra(AudioCacheService.AUDIOCACHE_EXTRA_OVERWRITE, false)
                && file.exists()) {
            // An existing file is reported as DOWNLOADED without any connection being opened.
            broadcast(this, BCAST_PREFIX + "DOWNLOADED", request);
            return;
        }
        broadcast(this, BCAST_PREFIX + "DOWNLOADING", request);
        try {
            boolean whole = fetch(request, file);
            if (!whole) {
                // A stopped fetch leaves a partial file; removing it keeps the exists check above
                // from later treating it as complete.
                file.delete();
            }
            broadcast(this, BCAST_PREFIX + (whole ? "DOWNLOADED" : "CANCELLED"), request);
        } catch (IOException e) {
            file.delete();
            // The message is put on request itself, so the ERROR broadcast carries it along with
            // the original extras.
            request.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_ERROR_MESSAGE, e.toString());
            broadcast(this, BCAST_PREFIX + "ERROR", request);
        }
    }

    /**
     * Returns false when the service was stopped before the file was whole.
     */
    private boolean fetch(Intent request, File file) throws IOException {
        URLConnection connection =
                new URL(request.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI))
                        .openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            // getResponseCode sends the request; 4xx and 5xx become an IOException before the
            // output file is created.
            if (http.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
            }
        }
        String type = connection.getContentType();
        List<String> unacceptable =
                request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        // Only the media type before ';' is compared, so "text/html; charset=utf-8" matches a
        // listed "text/html".
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
            throw new IOException("Unacceptable content type " + type);
        }
        // getContentLength returns -1 when the server sends no length; done == total is then never
        // true and only the step triggers reports.
        long total = connection.getContentLength();
        long done = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                // stopped is checked after each read returns, so a stop during a blocking read
                // takes effect only when the next chunk or the end arrives.
                if (stopped) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // Example, if every read fills the 8192-byte buffer for a 200000-byte body:
                // reports come at 65536, 131072 and 196608, then at 200000 because done equals
                // total.
                if (done - reported >= PROGRESS_STEP || done == total) {
                    reported = done;
                    // A copy of request is used so the progress extras do not stay on the request
                    // that later broadcasts carry.
                    broadcast(this, BCAST_PREFIX + "PROGRESS", new Intent(request)
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
