/*
 * Checks that AudioCacheService's cache items survive being saved to and loaded from files through
 * its helper services. Each test binds a fresh service and listens for its broadcasts and for the
 * saver's ERROR. It drives the service by direct calls or by command intents, then calls
 * RunService.host so helpers finish before the last broadcast or the file read back with
 * AudioCacheLoader.read is checked. tearDown resets static state so no map or broadcast manager
 * carries over into the next test.
 */
package ar.pelnovia.rais.quran.mawa3id;

import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_ACTION_LOAD_CACHE;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_ACTION_SAVE_CACHE;
import static ar.pelnovia.rais.quran.mawa3id.AudioCacheService.AUDIOCACHE_EXTRA_FILENAME;
import static ar.pelnovia.rais.quran.mawa3id.RunService.BCAST_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import ar.pelnovia.rais.quran.mawa3id.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    /**
     * The saver's own error action does not use BCAST_PREFIX, so setUp passes it to listen
     * explicitly.
     */
    private static final String SAVER_ERROR =
            "ar.pelnovia.rais.quran.mawa3id.AudioCacheSaver.broadcast.ERROR";

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> heard;

    @Before
    public void setUp() {
        // The service is created without an intent; bind gives it for direct calls, and command
        // sends it intents later.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = RunService.bind(controller);
        heard = RunService.listen(SAVER_ERROR);
    }

    @After
    public void tearDown() {
        RunService.reset();
    }

    /**
     * A null filename leaves the extra null, which the service reads as the current file.
     * withIntent replaces the controller's intent before each start.
     */
    private void command(String action, String filename, int startId) throws Exception {
        controller.withIntent(new Intent(action).putExtra(AUDIOCACHE_EXTRA_FILENAME, filename))
                .startCommand(0, startId);
        RunService.host();
    }

    private Intent last() {
        // Throws if nothing has been heard yet; callers clear heard first so this is the latest
        // step's broadcast.
        return heard.get(heard.size() - 1);
    }

    @Test
    public void aSavedFileLoadedInAFreshServiceGivesItsItemsBackEachTime() throws Exception {
        service.selectFile("a.cache", false);
        RunService.host();
        String key = RunService.cached(service, "1.mp3");
        command(AUDIOCACHE_ACTION_SAVE_CACHE, "a.cache", 2);
        assertEquals(BCAST_PREFIX + "SAVED", last().getAction());

        // Clearing statics and creating a new service imitates a fresh process, so the items can
        // only come from the saved file. The old listener belongs to the dropped manager, hence
        // the new listen.
        RunService.reset();
        heard = RunService.listen();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = RunService.bind(controller);
        // Loading twice, with startIds 1 and 2, checks that a repeated load into the same service
        // gives the same items; heard is cleared each round.
        for (int startId = 1; startId <= 2; startId++) {
            heard.clear();
            command(AUDIOCACHE_ACTION_LOAD_CACHE, "a.cache", startId);
            assertEquals(BCAST_PREFIX + "LOADED", last().getAction());
            assertEquals("a.cache", last().getStringExtra(AUDIOCACHE_EXTRA_FILENAME));
            assertTrue(fresh.isCached(key));
            assertEquals(CacheStatus.DOWNLOADED, fresh.getItem(key).status);
            // The path must match the one the original service produced.
            assertEquals(service.getPath(key), fresh.getPath(key));
        }
    }

    @Test
    public void saveWithoutFilenameSavesTheCurrentFileAndOnlyIfChangedSkipsNoChange() throws Exception {
        service.selectFile("b.cache", false);
        RunService.host();
        service.setFlag("k", true);
        service.setStatus("k", CacheStatus.QUEUED);
        command(AUDIOCACHE_ACTION_SAVE_CACHE, null, 2);
        assertEquals("b.cache", last().getStringExtra(AUDIOCACHE_EXTRA_FILENAME));
        assertTrue(AudioCacheLoader.read(context, "b.cache").isCached("k"));

        // Nothing changed since the save just made, so with ONLY_IF_CHANGED no helper is started
        // and the queue stays empty. host is deliberately not called, so the queue is still there
        // to inspect.
        controller.withIntent(new Intent(AUDIOCACHE_ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.AUDIOCACHE_EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 3);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void loadCacheWithoutFilenameReloadsTheCurrentFile() throws Exception {
        service.selectFile("c.cache", false);
        RunService.host();
        command(AUDIOCACHE_ACTION_SAVE_CACHE, "c.cache", 2);
        heard.clear();
        command(AUDIOCACHE_ACTION_LOAD_CACHE, null, 3);
        assertEquals(BCAST_PREFIX + "LOADED", last().getAction());
        assertEquals("c.cache", last().getStringExtra(AUDIOCACHE_EXTRA_FILENAME));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherSavedFileIntoTheCurrentCache() throws Exception {
        service.selectFile("old.cache", false);
        RunService.host();
        service.setFlag("k", true);
        command(AUDIOCACHE_ACTION_SAVE_CACHE, "old.cache", 2);
        service.selectFile("new.cache", false);
        RunService.host();
        assertFalse(service.isCached("k"));

        // The loader is started directly, as the app would do, with MERGE_AND_DELETE so old.cache
        // is folded into the current map.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(AUDIOCACHE_EXTRA_FILENAME, "old.cache")
                .putExtra("ar.pelnovia.rais.quran.mawa3id.extra.MERGE_AND_DELETE", true));
        RunService.host();
        File old = context.getFileStreamPath("old.cache");
        // The file may be removed after host returns, so the test polls until it is gone.
        RunService.waitFor(() -> !old.exists());

        assertEquals(BCAST_PREFIX + "LOADED", last().getAction());
        assertTrue(service.isCached("k"));
        assertFalse(old.exists());
        // After deletion, the service reports the file name as not found.
        assertTrue(AudioCacheService.isNotFound(context, "old.cache"));
    }

    @Test
    public void destroySavesTheChangedCurrentFile() throws Exception {
        service.selectFile("s.cache", false);
        RunService.host();
        service.setFlag("k", true);
        service.setStatus("k", CacheStatus.QUEUED);
        // No save command is sent; any write to s.cache must come from destroy and the helpers
        // host then runs.
        controller.destroy();
        RunService.host();
        assertTrue(AudioCacheLoader.read(context, "s.cache").isCached("k"));
    }

    @Test
    public void aMissingOrUnreadableFileAndNoMapToSaveSendError() throws Exception {
        // A file that was never written gives ERROR when selected.
        service.selectFile("never.cache", false);
        RunService.host();
        assertEquals(BCAST_PREFIX + "ERROR", last().getAction());

        heard.clear();
        // A file that is not valid JSON also gives ERROR.
        Files.write(context.getFileStreamPath("bad.cache").toPath(), "not json".getBytes("UTF-8"));
        service.selectFile("bad.cache", false);
        RunService.host();
        assertEquals(BCAST_PREFIX + "ERROR", last().getAction());

        // The saver started alone, with no map to save, sends its own ERROR carrying the filename
        // it was given.
        context.startService(new Intent(context, AudioCacheSaver.class)
                .putExtra(AUDIOCACHE_EXTRA_FILENAME, "none.cache"));
        RunService.host();
        assertEquals(SAVER_ERROR, last().getAction());
        assertEquals("none.cache", last().getStringExtra(AUDIOCACHE_EXTRA_FILENAME));
    }
}
