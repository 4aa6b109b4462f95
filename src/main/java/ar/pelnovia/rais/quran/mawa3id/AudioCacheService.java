/*
 * Keeps a map of downloaded audio items for one named cache file at a time, and runs downloads,
 * deletes, saves and loads by starting the helper services FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater with intents. Those helpers report back through local
 * broadcasts, which the four inner receivers turn into updates to the current map and into
 * AUDIOCACHE_BCAST_* broadcasts for the rest of the app. The current map sits in cache, and its
 * file name is in currentFilename. The static cacheMap links file names to maps so the helpers and
 * later selections can reach them. loadingFilename and savingFilename allow one load and one save
 * in flight and drop stale replies. pendingDownloads and activeDownloads keep the foreground
 * download notification up until the last download ends.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Intent actions that onStartCommand dispatches on.
     */
    private static final String ACTION_PREFIX =
       "ar.pelnovia.rais.quran.mawa3id.AudioCache.action.";
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager, so only
     * receivers in this process get them.
     */
    private static final String BCAST_PREFIX =
       "ar.pelnovia.rais.quran.mawa3id.AudioCache.broadcast.";
    /**
     * Prefix for extra keys; some extras, such as AUTOPLAY and PATH, are written out in full
     * further down with the same prefix.
     */
    private static final String EXTRA_PREFIX =
        "ar.pelnovia.rais.quran.mawa3id.extra.";
    /**
     * START only gets the service running; onStartCommand does no other work for it.
     */
    public static final String AUDIOCACHE_ACTION_START =
            ACTION_PREFIX + "START";
    public static final String AUDIOCACHE_ACTION_DOWNLOAD =
            ACTION_PREFIX + "DOWNLOAD";
    public static final String AUDIOCACHE_ACTION_DELETE =
            ACTION_PREFIX + "DELETE";
    public static final String AUDIOCACHE_ACTION_LOAD_CACHE =
            ACTION_PREFIX + "LOAD_CACHE";
    public static final String AUDIOCACHE_ACTION_SAVE_CACHE =
            ACTION_PREFIX + "SAVE_CACHE";
    public static final String AUDIOCACHE_ACTION_SET_ITEM =
            ACTION_PREFIX + "SET_ITEM";

    public static final String AUDIOCACHE_BCAST_DELETED =
            BCAST_PREFIX + "DELETED";
    public static final String AUDIOCACHE_BCAST_ERROR =
            BCAST_PREFIX + "ERROR";
    /**
     * Sent by startDownload when overwrite is false and the cached file is still on disk, in place
     * of starting a download.
     */
    public static final String AUDIOCACHE_BCAST_ALREADY_IN_CACHE =
            BCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String AUDIOCACHE_BCAST_CANCELLED =
            BCAST_PREFIX + "CANCELLED";
    public static final String AUDIOCACHE_BCAST_DOWNLOADED =
            BCAST_PREFIX + "DOWNLOADED";
    public static final String AUDIOCACHE_BCAST_DOWNLOADING =
            BCAST_PREFIX + "DOWNLOADING";
    public static final String AUDIOCACHE_BCAST_LOADED =
            BCAST_PREFIX + "LOADED";
    public static final String AUDIOCACHE_BCAST_SAVED =
            BCAST_PREFIX + "SAVED";
    /**
     * Carries the status as its enum name in EXTRA_STATUS and the item key in EXTRA_FILE, not in
     * EXTRA_FROM_URI.
     */
    public static final String AUDIOCACHE_BCAST_STATUS_CHANGE =
            BCAST_PREFIX + "STATUS_CHANGE";
    
    /**
     * Holds a PendingIntent that is sent once the file is downloaded, when AUTOPLAY is set.
     */
    public static final String AUDIOCACHE_EXTRA_AUTOPLAY_INTENT =
            EXTRA_PREFIX + "AUTOPLAY_INTENT";
    public static final String AUDIOCACHE_EXTRA_ERROR_MESSAGE =
            EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Key of the item that a STATUS_CHANGE or ERROR broadcast is about; the generic error sends an
     * empty string here.
     */
    public static final String AUDIOCACHE_EXTRA_FILE =
            EXTRA_PREFIX + "FILE";
    public static final String AUDIOCACHE_EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * The source URI, which is also the key of the item in the cache map.
     */
    public static final String AUDIOCACHE_EXTRA_FROM_URI =
            EXTRA_PREFIX + "FROM_URI";
    public static final String AUDIOCACHE_EXTRA_KEY =
            EXTRA_PREFIX + "KEY";
    /**
     * With SAVE_CACHE, true means save only when hasUnsavedChanges reports changes.
     */
    public static final String AUDIOCACHE_EXTRA_ONLY_IF_CHANGED =
            EXTRA_PREFIX + "ONLY_IF_CHANGED";
    public static final String AUDIOCACHE_EXTRA_OVERWRITE =
            EXTRA_PREFIX + "OVERWRITE";
    public static final String AUDIOCACHE_EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String AUDIOCACHE_EXTRA_TO_PATH =
            EXTRA_PREFIX + "TO_PATH";

    /**
     * Wall-clock millis of the last status change or load, and of the last confirmed save. Changes
     * count as unsaved only while lastChangeTime is later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Keys of downloads that have been started and not yet finished. Created lazily, and set back
     * to null when it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the file whose save or load is in flight; "" means none. The receivers act only on
     * replies whose file name matches it.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Name of the cache file whose map is in cache; "" until a file is selected.
     */
    String currentFilename = "";

    /**
     * Cache maps by file name, static so they are shared by every instance and reachable through
     * getCache. putCache filters out null names and null maps because ConcurrentHashMap rejects
     * null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * A single builder, built lazily and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads begun by startDownload and not yet finished. finishOneDownload clamps it
     * at zero.
     */
    private int activeDownloads;

    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;

    /**
     * Optional callback for a bound client, fed by statusListener after each broadcast.
     */
    private AudioCacheListener.StatusListener externalListener;

    /**
     * A cache file to load once the current save ends, whether it was saved, cancelled or failed;
     * "" means none.
     */
    private String queuedFilename = "";

    /**
     * Passed to every map that becomes current, so deletions done inside the map become a DELETED
     * broadcast, or an error naming the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback =
            new AudioCacheMap.FileDeleteCallback() {
                @Override
                public final void onFileDeleted(final String key,
                                          final String path,
                                          final boolean cacheUpdated) {
                    // cacheUpdated false means the map entry could not be updated for the deleted
                    // file, which is reported with the unable_to_delete_file message.
                    if (cacheUpdated) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorFile(key,
                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                   }
                }
            };

    /**
     * Built when the field is initialized, before onCreate. onCreate replaces it if it is null or
     * the EMPTY sentinel, and then attaches statusListener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Stamping lastChangeTime here makes every status change count as an unsaved change for
     * saveIfChanged. Each change is also broadcast, then forwarded to the bound client if one is
     * set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key,
                                                    CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Android needs a public no-argument constructor to create the service.
     */
    public AudioCacheService() {
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, and the static
     * map is created on first use.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMap.put(filename, map);
            } else {
                cacheMap.remove(filename);
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager must exist before any receiver is registered below, and
        // ConnectivityChecker is set up before any download or delete checks connectivity.
        super.onCreate();
        IntentFilter filter;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later, notifications need a channel. Its id "audio_cache" must match the
        // one used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (cache == null || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteCallback);
        }

        // Until this listener is attached, status changes are neither stamped nor broadcast.
        cache.statusListener = statusListener;

        // Each block registers one receiver for one helper's broadcast actions, only if it is not
        // already registered, so a repeated onCreate on this instance does not register twice.
        if (downloaderReceiver == null) {
            filter =
                    new IntentFilter("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.PROGRESS");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.CANCELLED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The save and load markers are cleared only when their receiver is newly registered,
            // since replies to older requests could not be matched anyway.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so helper broadcasts that arrive during teardown no longer
        // reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is nulled below, because startSaver needs the map and stores it in
        // cacheMap under currentFilename.
        saveIfChanged();
        // The map may live on in the static cacheMap, so its callbacks are cut off to stop it
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
        // file name is given, and an empty name ends up ignored by startSaver or load.
        String action = intent.getAction();
        // START and SET_ITEM need no work here
        if (!action.equals(AUDIOCACHE_ACTION_START)) {
            if (action.equals(AUDIOCACHE_ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // The save is skipped only when ONLY_IF_CHANGED is true and nothing changed.
                // Example: a change at 5000 ms and a save at 6000 ms means no save.
                if (!intent.getBooleanExtra(
                        AUDIOCACHE_EXTRA_ONLY_IF_CHANGED, false) ||
                        hasUnsavedChanges()) {
                    save(filename);
                }
            } else if (action.equals(AUDIOCACHE_ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        (currentFilename != null && currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                // load ignores the request if this same file is already loading.
                load(filename);
            } else if (!action.equals(AUDIOCACHE_ACTION_SET_ITEM)) {
                if (action.equals(AUDIOCACHE_ACTION_DOWNLOAD)) {
                    // The AUTOPLAY extra key is written out in full; it is the same key that the
                    // downloader receiver reads back.
                    startDownload(intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI),
                            intent.getBooleanExtra(AUDIOCACHE_EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra("ar.pelnovia.rais.quran.mawa3id.extra.AUTOPLAY", false),
                            intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals(AUDIOCACHE_ACTION_DELETE)) {
                    delete(intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI));
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated just to resume.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on only if its AUDIO_CACHE_FILENAME
     * is the current file, or if the current map already has the URI as a key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isCurrentFile = false;

            String filename =
                    intent.getStringExtra("ar.pelnovia.rais.quran.mawa3id.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.currentFilename)) {
                isCurrentFile = true;
            }

            // DOWNLOADING marks the item, adds it to pendingDownloads, and tells clients the
            // target path.
            if ("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile ||
                            cache.containsKey(uri)) {
                        String path = intent.
                                getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);
                        cache.setStatus(uri, CacheStatus.DOWNLOADING);
                        trackDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // DOWNLOADED sets the item's flag and DOWNLOADED status, runs autoplay if asked, then
            // closes the item's slot in the download count.
            if ("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile ||
                            cache.containsKey(uri)) {
                        String path = intent.
                                getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);
                        cache.setFlag(uri, true);
                        cache.setStatus(uri, CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("ar.pelnovia.rais.quran.mawa3id.extra.AUTOPLAY",
                                false)) {
                            PendingIntent playIntent =
                                    intent.
                                            getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    // A cancelled PendingIntent is dropped, so playback just does
                                    // not start.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before removeActiveDownload, which drops the key and would
                        // make isDownloading false. Example: a tracked key gives done true, so the
                        // count goes down by one.
                        boolean done = isCurrentFile ||
                                isDownloading(uri);
                        removeActiveDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (done) {
                            finishOneDownload();
                        }
                    }
                    // A download made for a file other than the current one is handed to
                    // AudioCacheUpdater with that file's name, so the record goes into the right
                    // cache file. The updater's SAVED broadcast then closes the count.
                    // startUpdater returns early on an empty name, key or path.
                    if (!isCurrentFile) {
                        String path = intent.
                                getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);
                        startUpdater(
                                filename,
                                uri, path, intent);
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile ||
                            cache.containsKey(uri)) {
                        // Both byte counts default to 0 when missing, and are narrowed to int for
                        // setProgress below.
                        long progr =
                                intent.getLongExtra(
                                        "ar.pelnovia.rais.quran.mawa3id.extra.PROGRESS_BYTES", 0);
                        long total =
                                intent.getLongExtra(
                                        "ar.pelnovia.rais.quran.mawa3id.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(AUDIOCACHE_EXTRA_TO_PATH);
                        // filename is reused here for the notification text, which is the last
                        // part of the target path. Example: "/data/a/b.mp3" shows "b.mp3".
                        filename = "";
                        if (path != null) {
                            filename = fileNameOf(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progr, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile ||
                            cache.containsKey(uri)) {
                        // The count goes down only for a key that is tracked, or that belongs to
                        // the current file, so a download that was never counted does not lower
                        // it.
                        cache.setStatus(uri, CacheStatus.CANCELLED);
                        if (isCurrentFile ||
                                isDownloading(uri)) {
                            removeActiveDownload(uri);
                            finishOneDownload();
                        }
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_FROM_URI);
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrentFile ||
                            cache.containsKey(uri)) {
                        cache.setStatus(uri, CacheStatus.ERROR);
                        // A specific message goes out with the key; without one, a generic error
                        // with an empty EXTRA_FILE is sent.
                        String error = intent.getStringExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE);
                        if ((error != null) && (error.length() > 0)) {
                            broadcastErrorFile(uri, error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile ||
                                isDownloading(uri)) {
                            removeActiveDownload(uri);
                            finishOneDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Replies for any file other than savingFilename are ignored
     * as stale.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.
                                getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, which clears hasUnsavedChanges
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Whatever the save's outcome, a load that was waiting for it is started now,
                    // and the marker is cleared.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.
                        getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, either for a normal load of loadingFilename or for a merge
     * load flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.
                                getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("ar.pelnovia.rais.quran.mawa3id.extra.MERGE_AND_DELETE", false)) {
                        // A merge load is broadcast as LOADED only when mergeAndDelete found a
                        // stored map for that file.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load is applied only if its file is still the one being loaded.
                        // Results for a file the user has since left are dropped.
                        if (filename.equals(loadingFilename)) {
                            // With copy true, entries of the map in use are merged into the loaded
                            // map before it becomes current. loadingFilename still equals filename
                            // here, so a load that selectFile might start is blocked by load's
                            // guard.
                            selectFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so the next load of any file can start.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.
                                getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.
                                getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                if (intent.getBooleanExtra("ar.pelnovia.rais.quran.mawa3id.extra.MERGE_AND_DELETE", false)) {
                    // For a merge load, a missing file is only recorded in preferences; clients
                    // are not told.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.
                                getStringExtra(AUDIOCACHE_EXTRA_FILENAME);
                // Merge-load errors are silent; only errors for the file being loaded reach
                // clients.
                if (!intent.getBooleanExtra("ar.pelnovia.rais.quran.mawa3id.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("ar.pelnovia.rais.quran.mawa3id.extra.PATH");
                    // Autoplay is taken from extras that startUpdater copied from the downloader's
                    // broadcast.
                    if (intent.getBooleanExtra("ar.pelnovia.rais.quran.mawa3id.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra(AUDIOCACHE_EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Checked before the key is removed, for the same reason as in
                    // FileDownloaderReceiver.
                    boolean done = isDownloading(key);
                    removeActiveDownload(key);
                    broadcastDownloaded(key, path);
                    if (done) {
                        finishOneDownload();
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_KEY);
                // A cancelled or failed update only closes the count; nothing is broadcast to
                // clients.
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        removeActiveDownload(key);
                        finishOneDownload();
                    }
                }
            } else if ("ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra(AUDIOCACHE_EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        removeActiveDownload(key);
                        finishOneDownload();
                    }
                }
            }
        }
    }

    /**
     * A bound client hears every status change through this listener; null stops it.
     */
    public final void setExternalListener(AudioCacheListener.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * These setters and the getters below do nothing, or return defaults, once onDestroy has set
     * cache to null.
     */
    public final void setStatus(String key, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress(String key,
                                         int progr) {
        if (cache != null) {
            cache.setProgress(key, progr);
        }
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay, giving the same result as
     * startDownload.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline, or the item is
     * not cached. true means the delete was started or the entry reset, not that a file is gone.
     * The outcome of a file delete arrives later as a DELETED or error broadcast.
     */
    public final boolean delete(final String key) {
        if (cache == null) {
            return false;
        }

        if (key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    // A cached entry with an empty path gets no changes, but the call still
                    // returns true.
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {

                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.CompletionListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {
                                                cache.setFlag(key, false);
                                                cache.setStatus(key, CacheStatus.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorFile(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                            }

                                        }
                                    });
                            task.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the entry is reset to not cached and
                            // READY. The status change is broadcast, but no DELETED is sent.
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * True when the current map holds any entry for the key, whatever its status. isCached below
     * asks the map itself.
     */
    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.containsKey(key);
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    public final String getPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    /**
     * startSaver ignores an empty name, a missing map, or a file already being saved.
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }

    /**
     * loadingFilename is set before startService, so a repeat request for the same file is dropped
     * until the loader replies. Starting a queued file also clears the queue.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms gives true. Both start at 0, which gives
     * false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves to currentFilename, so nothing is saved before a file has been selected, since
     * startSaver ignores "".
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * If no map is stored for the file, a fresh one is made current, registered and loaded from
     * disk. Otherwise the stored map gets this service's callbacks and becomes current, after
     * absorbing the old map when copy is true. The map != cache test stops a map merging into
     * itself.
     */
    final void selectFile(String filename, boolean copy) {

        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            load(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (copy && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns null for an empty name, when no map has ever been stored, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                result = cacheMap.get(filename);
            }
        }
        return result;
    }

    /**
     * Only for a file other than the current one. Its stored map absorbs the current map, becomes
     * current, and is stored under currentFilename. Its file is then deleted, it is marked not
     * found, and its own entry is dropped. Example: current "a", file "b": b's map takes a's
     * entries, becomes the map for "a", and "b" is removed.
     */
    boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap newCache = AudioCacheService.getCache(filename);
                if (newCache != null) {
                    newCache.deleteCallback = deleteCallback;
                    newCache.statusListener = statusListener;
                    if (newCache != cache && cache != null) {
                        newCache.merge(cache);
                    }
                    cache = newCache;
                    AudioCacheService.putCache(currentFilename, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File cacheFile = getFileStreamPath(filename);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.CompletionListener() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Ignore result
                                    }
                                });
                        task.execute(path);
                    }
                    // Recorded so that isNotFound reports this file from now on.
                    markNotFound(AudioCacheService.this, filename);
                    if (cacheMap != null) {
                        cacheMap.remove(filename);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Stores a flag "notfound_" plus the file name in the private "AudioCacheService" preferences.
     * apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, as length is called on it. An empty name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Each broadcast below is a fresh intent with CATEGORY_DEFAULT, sent locally. Download, delete
     * and already-cached broadcasts carry the key as FROM_URI and the path as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, key);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, key);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, key);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the enum name, so receivers can parse it back with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String key, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_STATUS, status.name());
        intent.putExtra(AUDIOCACHE_EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, key);
        intent.putExtra(AUDIOCACHE_EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AUDIOCACHE_EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once on the "audio_cache" channel. It is ongoing so it cannot be swiped away, and set
     * to alert only once so progress updates stay quiet. The builder is reused, so a progress bar
     * set by an earlier update stays on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startSaver(String filename, AudioCacheMap sourceCache) {
        if (filename != null && filename.length() > 0) {
            if (sourceCache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The map is stored under the file name before the saver starts, so getCache
                    // can reach it by that name.
                    putCache(filename, sourceCache);
                    intent.putExtra(AUDIOCACHE_EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    // On API 26 and later, a service started this way must call startForeground
                    // soon after it starts.
                    ContextCompat.startForegroundService(
                            AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Returns true if the key is already tracked, already cached with overwrite false, or a
     * download was started. Returns false with no map, an empty key, or no connection. The
     * isDownloading check comes first, so a repeat call returns true even after onDestroy.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean play, PendingIntent intent) {

        if (isDownloading(key)) {
            return true;
        }

        if (cache == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }

        // With overwrite false, an entry whose file still exists is answered with ALREADY_IN_CACHE
        // and no download. The downloader receives the same overwrite flag.
        if (!overwrite) {
            if (cache.isCached(key)) {
                String filename = cache.getPath(key);
                File file = new File(filename);
                if (file.exists()) {
                    cache.setStatus(key, CacheStatus.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }
        }
        if (ConnectivityChecker.isConnected()) {
            // Setting QUEUED stamps a change and broadcasts STATUS_CHANGE through statusListener.
            cache.setStatus(key, CacheStatus.QUEUED);
            // Makes sure the map's directory exists; the result of mkdirs is not checked.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            // The new file name is stored before getPath is called below, so the downloader gets
            // the path built from it.
            String filename = cache.makeFileName(key);
            cache.setFileName(key, filename);
            Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloaderIntent.putExtra(AUDIOCACHE_EXTRA_FROM_URI, key);
            downloaderIntent.putExtra(
                AUDIOCACHE_EXTRA_TO_PATH, cache.getPath(key));
            downloaderIntent.putExtra(
                "ar.pelnovia.rais.quran.mawa3id.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("ar.pelnovia.rais.quran.mawa3id.extra.AUTOPLAY", play);
            // The downloader echoes this back, so its receiver can tell whether the download still
            // belongs to the current file, or must go to the updater.
            downloaderIntent.putExtra(
                "ar.pelnovia.rais.quran.mawa3id.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloaderIntent.putExtra("ar.pelnovia.rais.quran.mawa3id.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null) {
                downloaderIntent.putExtra(
                    AUDIOCACHE_EXTRA_AUTOPLAY_INTENT, intent);
            }
            downloaderIntent.putExtra(AUDIOCACHE_EXTRA_OVERWRITE, overwrite);
            // Responses of type text/html are listed as unacceptable for the downloader.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra(
                "ar.pelnovia.rais.quran.mawa3id.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Each increment is paired with one finishOneDownload call from a DOWNLOADED,
            // CANCELLED or ERROR broadcast, or from the updater, so it comes only with a started
            // download. The foreground notification is removed only when the count returns to
            // zero.
            ++activeDownloads;

            // Promoting the service to the foreground before the downloader starts keeps it
            // running for the whole download.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloaderIntent);
            // Once tracked, repeat calls for this key return early at the top of this method.
            trackDownload(key);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the cache file name, key and path are all non-empty. The downloader's
     * extras are copied first, so AUTOPLAY and its pending intent come along; the three extras set
     * afterward replace any copied values with the same keys.
     */
    private void startUpdater(String filename, String key,
                             String path, Intent intent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent(
                "ar.pelnovia.rais.quran.mawa3id.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra(
                "ar.pelnovia.rais.quran.mawa3id.extra.AUDIO_CACHE_FILENAME",
                filename);
        updaterIntent.putExtra(
                AUDIOCACHE_EXTRA_KEY,
                key);
        updaterIntent.putExtra(
                "ar.pelnovia.rais.quran.mawa3id.extra.PATH",
                path);
        ContextCompat.startForegroundService(
                this, updaterIntent);
    }

    /**
     * ArraySet ignores a duplicate key, so tracking the same key twice leaves one entry.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isDownloading(String key) {
        boolean result = false;
        if (pendingDownloads != null && key != null) {
            result = (pendingDownloads.contains(key));
        }
        return result;
    }

    /**
     * Removing an untracked key changes nothing. An empty set becomes null again.
     */
    private void removeActiveDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * When the count reaches zero, changes are saved and the foreground notification is removed.
     * Example: with 2 active, the first to end leaves 1 and the notification stays; the second
     * brings it to 0.
     */
    private void finishOneDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'.
     * Example: "/a/b.mp3" gives "b.mp3", a name with no separator comes back unchanged, and null
     * gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

}
