/*
 * Mutable record of one cache entry whose public fields the map, loader, saver and updater read
 * and write directly; empty returns a new default item ("", READY, 0, false).
 */
package ar.pelnovia.rais.quran.mawa3id;

/**
 * What the cache holds for one key: the name of its file in the audio folder, its status, its
 * download progress and its flag (set while the file is cached).
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean flag;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
