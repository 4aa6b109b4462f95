/*
 * Robolectric tests of AudioCacheService's start-up, status reporting and deletion. They drive the
 * service through commands and direct calls and check the local broadcasts collected by
 * RunService.listen. Most tests start the service with AUDIOCACHE_ACTION_START, and tearDown calls
 * RunService.reset after every test. Broadcast checks call RunService.waitFor before asserting,
 * and answers are matched by the request extras they carry back.
 */
package ar.pelnovia.rais.quran.mawa3id;

import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_ERROR_MESSAGE;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_FILE;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_TO_PATH;
import static ar.pelnovia.rais.quran.mawa3id.RunService.BCAST_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        RunService.reset();
    }

    private ServiceController<AudioCacheService> start() {
        // create followed by startCommand(0, 1) runs onCreate and then one onStartCommand with
        // start id 1.
        return Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.AUDIOCACHE_ACTION_START)).create().startCommand(0, 1);
    }

    private Intent last(List<Intent> heard) {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void startMakesTheChannelAndReceiversThatDestroyUnregisters() throws Exception {
        ServiceController<AudioCacheService> service = start();
        // This is the channel id that AudioCacheSaver.notification posts to.
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache"));
        List<Intent> heard = RunService.listen();
        // Built with the same action and DEFAULT category that FileDownloader.broadcast uses, so
        // the service's receiver takes it and answers with its own ERROR.
        Intent failed = new Intent("ar.pelnovia.rais.quran.mawa3id.FileDownloader.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("ar.pelnovia.rais.quran.mawa3id.extra.AUDIO_CACHE_FILENAME", "")
                .putExtra(AUDIOCACHE_EXTRA_FROM_URI, "http://127.0.0.1/1.mp3")
                .putExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE, "no route");
        LocalBroadcastManager.getInstance(context).sendBroadcast(failed);
        RunService.waitFor(() -> true);
        assertEquals(BCAST_PREFIX + "ERROR", last(heard).getAction());

        // After destroy the same broadcast must produce nothing, which shows that the receivers
        // were unregistered.
        service.destroy();
        heard.clear();
        LocalBroadcastManager.getInstance(context).sendBroadcast(failed);
        RunService.waitFor(() -> true);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void boundClientHearsStatusChanges() {
        AudioCacheService service = RunService.bind(start());
        List<String> changes = new ArrayList<>();
        service.setExternalListener((key, status) -> changes.add(key + " " + status));
        service.setStatus("k", CacheStatus.QUEUED);
        // The assertion runs with no wait, so the listener must be called synchronously from
        // setStatus.
        assertEquals(List.of("k QUEUED"), changes);
    }

    @Test
    public void statusFlagAndProgressAnswerAndStatusChangesAreBroadcast() throws Exception {
        AudioCacheService service = start().get();
        List<Intent> heard = RunService.listen();
        service.setStatus("k", CacheStatus.DOWNLOADING);
        service.setProgress("k", 40);
        service.setFlag("k", true);
        // Of the three calls only setStatus broadcasts, so exactly one STATUS_CHANGE is expected.
        RunService.waitFor(() -> true);

        assertEquals(CacheStatus.DOWNLOADING, service.getItem("k").status);
        assertEquals(40, service.getItem("k").progress);
        assertTrue(service.isCached("k"));
        // isDownloaded is true here although the status is DOWNLOADING; besides that status, only
        // the flag was set.
        assertTrue(service.isDownloaded("k"));
        assertFalse(service.isCached("other"));
        // An unknown key has no file name, so its path is "".
        assertEquals("", service.getPath("other"));
        assertEquals(1, heard.size());
        assertEquals(BCAST_PREFIX + "STATUS_CHANGE", heard.get(0).getAction());
        assertEquals("DOWNLOADING", heard.get(0).getStringExtra(AudioCacheService.AUDIOCACHE_EXTRA_STATUS));
        assertEquals("k", heard.get(0).getStringExtra(AUDIOCACHE_EXTRA_FILE));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = start();
        AudioCacheService service = controller.get();
        String key = RunService.cached(service, "1.mp3");
        String path = service.getPath(key);
        assertTrue(new File(path).exists());
        List<Intent> heard = RunService.listen();

        // DELETE is sent as a command carrying the key in FROM_URI, with start id 2 after the
        // first start.
        controller.withIntent(new Intent(AudioCacheService.AUDIOCACHE_ACTION_DELETE)
                .putExtra(AUDIOCACHE_EXTRA_FROM_URI, key)).startCommand(0, 2);
        // The wait is for an action ending in DELETED, because other broadcasts may arrive before
        // it.
        RunService.waitFor(() -> !heard.isEmpty() && last(heard).getAction().endsWith("DELETED"));

        assertFalse(new File(path).exists());
        assertEquals(key, last(heard).getStringExtra(AUDIOCACHE_EXTRA_FROM_URI));
        assertEquals(path, last(heard).getStringExtra(AUDIOCACHE_EXTRA_TO_PATH));
        // After deletion the item is back at READY with its flag cleared.
        assertEquals(CacheStatus.READY, service.getItem(key).status);
        assertFalse(service.isCached(key));
    }

    @Test
    public void deleteThatFailsSendsErrorAndAnUncachedKeyDeletesNothing() throws Exception {
        AudioCacheService service = start().get();
        String key = RunService.cached(service, "1.mp3");
        String path = service.getPath(key);
        // A folder that is not empty cannot be deleted.
        assertTrue(new File(path).delete() && new File(path, "inner").mkdirs());
        List<Intent> heard = RunService.listen();

        // delete returns true for a cached key even though the deletion later fails.
        assertTrue(service.delete(key));
        RunService.waitFor(() -> !heard.isEmpty());
        assertEquals(BCAST_PREFIX + "ERROR", last(heard).getAction());
        assertEquals(key, last(heard).getStringExtra(AUDIOCACHE_EXTRA_FILE));
        // The error message is the unable_to_delete_file string formatted with the path, and the
        // folder is left in place.
        assertEquals(context.getString(R.string.unable_to_delete_file, path),
                last(heard).getStringExtra(AUDIOCACHE_EXTRA_ERROR_MESSAGE));
        assertTrue(new File(path).exists());

        // A key that was never cached returns false and starts no deletion.
        assertFalse(service.delete("http://127.0.0.1/never.mp3"));
    }
}
