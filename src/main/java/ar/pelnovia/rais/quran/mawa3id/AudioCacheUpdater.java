/*
 * Marks one key as downloaded in a cache file that is not the one in use. onHandleIntent takes the
 * map registered for that file name, or reads the file from disk with AudioCacheLoader.read if
 * none is registered. It sets the key's file name, flag and DOWNLOADED status, then writes the map
 * back with AudioCacheSaver.write. The service runs in the foreground with the saver's
 * notification and broadcasts SAVED, CANCELLED or ERROR.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.app.IntentService;
import android.content.Intent;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME, which is no longer the current
 * one, that KEY was downloaded to PATH, and writes that file back. The result carries the
 * request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BCAST_PREFIX =
            "ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "ar.pelnovia.rais.quran.mawa3id.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file raises FileNotFoundException, an IOException, so the result stays
                // ERROR.
                map = AudioCacheLoader.read(this, filename);
            }
            if (stopped) {
                result = "CANCELLED";
            } else {
                map.setFileName(key,
                        AudioCacheService.fileNameOf(intent.getStringExtra(EXTRA_PREFIX + "PATH")));
                map.setFlag(key, true);
                // setStatus comes last, so a status listener on a registered map sees the file
                // name and flag already set.
                map.setStatus(key, CacheStatus.DOWNLOADED);
                // The file is written even when the map came from the service, so the saved copy
                // holds the change at once.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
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
