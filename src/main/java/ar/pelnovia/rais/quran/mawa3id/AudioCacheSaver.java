/*
 * Saves a cache map on the IntentService worker thread. onHandleIntent looks up the map that
 * AudioCacheService holds for the requested file name and passes it to write, which turns every
 * item into JSON and replaces the private file. From onCreate on, the service runs in the
 * foreground with a quiet notification. The result (SAVED, CANCELLED or ERROR) is broadcast with
 * the request's extras. AudioCacheUpdater also uses write, and the layout it produces is the one
 * AudioCacheLoader.read parses.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService holds for FILENAME to the app's private file of that name:
 * one JSON object, keyed by audio URI, of {file, status, progress, flag}.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BCAST_PREFIX =
            "ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.";

    /**
     * Written by onDestroy on the main thread and read by the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification, on AudioCacheService's channel, of a helper started with
     * startForegroundService.
     */
    static Notification notification(Context context) {
        // "audio_cache" is the channel id whose creation by AudioCacheService the tests check.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Entries are read live from the ConcurrentHashMap, so items changed during the loop may
        // or may not appear in the saved JSON.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("file", item.fileName)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("flag", item.flag));
        }
        // MODE_PRIVATE truncates the file, so each save replaces all of its earlier content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, not once per intent, which a service started with
        // startForegroundService needs.
        startForeground(R.id.audio_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is also the result when no map is registered under the file name.
        String result = "ERROR";
        try {
            if (stopped) {
                result = "CANCELLED";
            } else if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // ERROR
        }
        FileDownloader.broadcast(this, BCAST_PREFIX + result, intent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
