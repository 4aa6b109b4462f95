/*
 * Loads a saved cache file on the IntentService worker thread. onHandleIntent calls read, which
 * parses the whole file as one JSON object into fresh CacheItems. It then registers the map with
 * AudioCacheService, unless onDestroy has set stopped in the meantime. The outcome (LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR) is appended to BCAST_PREFIX and sent through
 * FileDownloader.broadcast. AudioCacheUpdater and the tests also call read directly, without
 * starting the service.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the private file FILENAME, as AudioCacheSaver writes it, into a new AudioCacheMap and
 * registers that map with AudioCacheService under the same name. Every result carries the
 * request's extras (FILENAME, MERGE_AND_DELETE) back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BCAST_PREFIX =
            "ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The whole file goes into one buffer sized from its length, because JSONObject needs the
        // complete text at once.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The loaded map is built with no delete callback.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject saved = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            item.fileName = saved.getString("file");
            // valueOf throws IllegalArgumentException for a status name it does not know, and
            // onHandleIntent catches that as ERROR.
            item.status = CacheStatus.valueOf(saved.getString("status"));
            item.progress = saved.getInt("progress");
            item.flag = saved.getBoolean("flag");
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            // CANCELLED is assigned first, so a stop that arrives during the read discards the map
            // instead of registering it.
            result = "CANCELLED";
            if (!stopped) {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        FileDownloader.broadcast(this, BCAST_PREFIX + result, intent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
