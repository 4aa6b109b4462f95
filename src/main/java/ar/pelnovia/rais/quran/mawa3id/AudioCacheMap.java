/*
 * Holds one CacheItem per key in a ConcurrentHashMap. The setters create the item on first use
 * through itemOf, while the getters return a fresh empty item for an unknown key without storing
 * it. Only setStatus notifies statusListener. A path is built by joining an item's file name to
 * the mawa3id folder on external storage, and merge adds keys from another map without overwriting
 * keys already present.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.net.Uri;
import android.os.Environment;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one cache file, keyed by audio URI. Setting a status, flag or file name for an
 * unknown key creates its item. The saver, loader and updater reach the items in another thread.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean cacheUpdated);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Only setStatus calls this listener; changes to progress, flag and file name are silent.
     */
    AudioCacheListener.StatusListener statusListener;
    FileDeleteCallback deleteCallback;

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the stored item, or stores and returns a default one ("", READY, 0, false) for a new
     * key.
     */
    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheStatus status) {
        itemOf(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    public void setFlag(String key, boolean flag) {
        itemOf(key).flag = flag;
    }

    public void setFileName(String key, String fileName) {
        itemOf(key).fileName = fileName;
    }

    /**
     * The whole key, percent-encoded, so two keys never share a file and no '/' is left in it.
     */
    public String makeFileName(String key) {
        return Uri.encode(key);
    }

    public String getDirectory() {
        // Recomputed on every call from the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "mawa3id").getPath();
    }

    /**
     * "" for a key without a file name.
     */
    public String getPath(String key) {
        // getItem never returns null, so an unknown key reaches the empty check with its default
        // "" name.
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    public boolean isCached(String key) {
        return getItem(key).flag;
    }

    public boolean containsKey(String key) {
        // ConcurrentHashMap rejects null keys, which is why null is checked before the lookup.
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        // For an unknown key the new empty item is not stored, so changes made to it are lost.
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds copies of the other map's items whose keys this one lacks.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // A key already present keeps its own item, so on a conflict this map wins.
            if (!items.containsKey(entry.getKey())) {
                CacheItem from = entry.getValue();
                // The fields are copied into an item of this map, so the two maps never share
                // CacheItem objects.
                CacheItem item = itemOf(entry.getKey());
                item.fileName = from.fileName;
                item.status = from.status;
                item.progress = from.progress;
                item.flag = from.flag;
            }
        }
    }
}
