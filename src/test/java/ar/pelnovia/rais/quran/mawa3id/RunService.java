/*
 * Runs AudioCacheService under Robolectric from system properties and gives the other tests
 * helpers that play the Android host. run builds the start intent from -D properties and may bind
 * and select a cache file first. It then starts and destroys the service, calling host after each
 * step so that every helper service started meanwhile runs to its end. Finally it prints what
 * listen collected. hostNext takes started intents one by one from the shadow application, and
 * waitFor idles the main looper until each helper stops itself. reset clears the static state that
 * a test leaves behind.
 */
package ar.pelnovia.rais.quran.mawa3id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs AudioCacheService in Robolectric, which plays the Android host, and prints each
 * broadcast the service sends. -Daction=NAME (START when missing) is the action;
 * -Dextra.NAME=VALUE puts the extra ar.pelnovia.rais.quran.mawa3id.extra.NAME ("true" and "false"
 * as booleans); -Dcache=FILE first binds and selects that cache file. The tests use its host.
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {

    /**
     * Shared prefix of the service's broadcast actions: listen prepends it and run strips it when
     * printing.
     */
    static final String BCAST_PREFIX = "ar.pelnovia.rais.quran.mawa3id.AudioCache.broadcast.";

    @Test
    public void run() throws Exception {
        // Registered before the service is even created, so no broadcast from selecting, starting
        // or destroying is missed.
        List<Intent> heard = listen();
        Intent intent = new Intent("ar.pelnovia.rais.quran.mawa3id.AudioCache.action."
                + System.getProperty("action", "START"));
        // For example -Dextra.FOO=true becomes the boolean extra
        // ar.pelnovia.rais.quran.mawa3id.extra.FOO, while -Dextra.FOO=1 or -Dextra.FOO=True stays
        // a string; properties without the "extra." prefix are skipped.
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            if (!name.startsWith("extra.")) {
                continue;
            }
            name = "ar.pelnovia.rais.quran.mawa3id." + name;
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        ServiceController<AudioCacheService> service =
                Robolectric.buildService(AudioCacheService.class, intent).create();
        // host runs whatever selectFile started, so the selected file is in place before the start
        // command arrives.
        if (System.getProperty("cache") != null) {
            bind(service).selectFile(System.getProperty("cache"), false);
            host();
        }
        service.startCommand(0, 1);
        host();
        // host is needed again because destroy can start helpers too, and their broadcasts must
        // arrive before printing.
        service.destroy();
        host();
        // Each line is the action suffix, such as SAVED, followed by the extras Bundle with the
        // extra prefix removed; with no extras, String.valueOf prints "null".
        for (Intent broadcast : heard) {
            System.out.println(broadcast.getAction().substring(BCAST_PREFIX.length()) + " "
                    + String.valueOf(broadcast.getExtras()).replace("ar.pelnovia.rais.quran.mawa3id.extra.", ""));
        }
    }

    @SuppressWarnings("unchecked")
    static AudioCacheService bind(ServiceController<AudioCacheService> service) {
        // The cast assumes onBind returns a ServiceBinder; any other binder fails here with a
        // ClassCastException.
        return ((ServiceBinder<AudioCacheService>) service.get().onBind(new Intent())).getService();
    }

    /**
     * Records every broadcast of AudioCacheService, and of the helpers' actions given.
     */
    static List<Intent> listen(String... helperActions) {
        // LocalBroadcastManager delivers through the main looper, so this list only grows when the
        // looper is idled, as host and waitFor do.
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BCAST_PREFIX + name);
        }
        for (String action : helperActions) {
            filter.addAction(action);
        }
        // This registers on the process-wide manager instance; reset drops that instance, so
        // listen must be called again after reset.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent);
                    }
                }, filter);
        return heard;
    }

    /**
     * The host's part for the services the app started: creates and starts each, lets its work
     * finish, runs what that handed to the main thread, and destroys it once it stopped itself.
     */
    static void host() throws Exception {
        // The loop repeats until the started queue is empty, so services that a helper itself
        // starts are hosted too.
        while (hostNext()) {
            continue;
        }
    }

    /**
     * host() for the next started service alone; false when there is none.
     */
    static boolean hostNext() throws Exception {
        // Taking the intent removes it from the shadow's queue, so each started service is hosted
        // once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (next == null) {
            return false;
        }
        ServiceController<? extends Service> helper = start(next);
        // If the helper never stops itself, waitFor gives up and the helper is destroyed anyway.
        waitFor(() -> shadowOf(helper.get()).isStoppedBySelf());
        helper.destroy();
        return true;
    }

    /**
     * Downloads a small file of that name, from a file: URI, into the service's cache; returns the
     * key.
     */
    static String cached(AudioCacheService service, String name) throws Exception {
        // The file's content is its own name, so each name gives a small, distinct file.
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(source.toPath(), name.getBytes("UTF-8"));
        // The key is the file: URI string of the source file, which is also what download is
        // given.
        String key = source.toURI().toString();
        service.download(key);
        host();
        return key;
    }

    /**
     * The intent must name an explicit component, whose class is loaded by name.
     */
    static ServiceController<? extends Service> start(Intent intent) throws Exception {
        Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling plus a 5 ms sleep, about five seconds, leave time for work
        // on other threads to post back.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Forgets what one test left in static fields that outlive it.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
    }
}
