/*
 * Callback that AudioCacheMap.setStatus calls with the key and its new status.
 */
package ar.pelnovia.rais.quran.mawa3id;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }
}
