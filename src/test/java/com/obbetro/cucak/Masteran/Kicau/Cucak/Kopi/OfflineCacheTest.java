/*
 * Tests of the per-screen offline cache that AudioCacheService keeps. Each test drives the service
 * in one of two ways: through a screen (launch, long-press, context menu) or by sending its action
 * intents directly. It then polls the service's state with await while the host's clock settles.
 * The service's broadcasts are read back from the Robolectric application's recorded list and
 * filtered by full action name. A new AppHost is made before each test and closed after it, so no
 * server or service state carries over. The last test exercises AudioCacheMap alone with a
 * listener and needs no host.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The offline cache of remote files, kept per screen by AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    static final String P = AppHost.PKG;
    /**
     * The remote track's URI on the host's local server, used as the key for every cache lookup
     * below.
     */
    static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";
    static final int REMOTE_ROW = 4; // row 5 "Remote Tone", after the expanded M3U rows
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Looks the service up in the host's class-keyed map on each call, so after
     * restartCacheService it returns the new instance rather than the destroyed one.
     */
    AudioCacheService cache() {
        return (AudioCacheService) host.services.get(AudioCacheService.class);
    }

    /**
     * Polls at most 250 times, settling 20 ms between checks, so there are at most 5 s of looper
     * time. It returns one final check so that a condition met by the last settle still passes.
     * For example, a condition that becomes true after three settles returns true after 60 ms.
     */
    boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) host.settle(20);
        return condition.getAsBoolean();
    }

    /**
     * Builds an explicit intent whose action is P + ".AudioCache.action." + action and which
     * carries a single string extra. The 20 ms settle gives the service's looper a turn before the
     * caller starts polling.
     */
    void send(String action, String extra, String value) {
        Intent intent = new Intent(P + ".AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + ".extra." + extra, value);
        host.app.startService(intent);
        host.settle(20);
    }

    /**
     * Scans every broadcast recorded since the test began, in send order, with no cursor. Counts
     * therefore accumulate across calls, which is why later checks compare against totals such as
     * 2 DELETED.
     */
    List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ((P + ".AudioCache.broadcast." + name).equals(i.getAction())) found.add(i);
        }
        return found;
    }

    /** As the system does with the unbound service: it ends (and saves its list), the next bind makes a new one. */
    void restartCacheService() {
        // onDestroy runs first so the old service saves its list. Removing it from the map then
        // makes host.service create a fresh instance, whose binder is registered for the next
        // bindService with this intent.
        cache().onDestroy();
        host.services.remove(AudioCacheService.class);
        Intent intent = new Intent(host.app, AudioCacheService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(host.app, AudioCacheService.class), host.service(AudioCacheService.class, intent).onBind(intent));
    }

    @Test
    public void downloadIsKeptInTheScreensCacheFileAndDeleteRemovesIt() {
        host.launch(Audio281596.class);
        host.longPressRow(REMOTE_ROW);
        host.pickContextItem("Download and play");
        assertTrue(await(() -> cache().isItemCached(REMOTE)));
        File file = new File(cache().getItemPath(REMOTE));
        assertEquals(new File(host.app.getCacheDir(), "audio"), file.getParentFile());
        assertTrue(file.exists());

        host.finishActivity();
        host.launch(Audio281596.class); // the service lives on: its list is kept
        host.settle(200);
        assertTrue(cache().isItemCached(REMOTE));
        host.finishActivity();
        // The new service starts with an empty list, so the item reads as uncached until the
        // screen launches again and loads Audio281596_cache.dat.
        restartCacheService();
        assertTrue(await(() -> new File(host.app.getFilesDir(), "Audio281596_cache.dat").exists()));
        assertFalse(cache().isItemCached(REMOTE));
        host.launch(Audio281596.class);
        assertTrue(await(() -> cache().isItemCached(REMOTE)));

        // longPressRow returns the context menu. It must offer deletion while the file is cached,
        // and offer Download and play again once the file is gone.
        assertNotNull(AppHost.find(host.longPressRow(REMOTE_ROW), "Delete downloaded file"));
        host.pickContextItem("Delete downloaded file");
        assertTrue(await(() -> !file.exists() && !cache().isItemCached(REMOTE)));
        assertNotNull(AppHost.find(host.longPressRow(REMOTE_ROW), "Download and play"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        host.launch(Audio281596.class);
        host.longPressRow(REMOTE_ROW);
        host.pickContextItem("Download and play");
        assertTrue(await(() -> cache().isItemCached(REMOTE)));
        host.advance(1000);
        // The row's text ends in its play state after the last "|" separator.
        assertTrue(host.rowText(REMOTE_ROW).endsWith("| Playing"));
        assertEquals("Remote Tone", host.text("track_title"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWithTheServerDown() {
        host.launch(Audio281596.class);
        send("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(await(() -> cache().isItemCached(REMOTE)));
        // Closing the host stops the local server, so the track can only play from its cached
        // file; isStreaming being false confirms this.
        host.close();
        host.tapRow(REMOTE_ROW);
        host.advance(1000);
        assertTrue(host.rowText(REMOTE_ROW).endsWith("| Playing"));
        assertEquals("Remote Tone", host.text("track_title"));
        assertFalse(((AudioService) host.services.get(AudioService.class)).isStreaming());
    }

    @Test
    public void downloadIntentReportsACachedItemAndRefusesHtmlAndFailedRequests() throws Exception {
        // No screen is launched here: the service is driven purely by intents. The second DOWNLOAD
        // of a cached item must add exactly one ALREADY_IN_CACHE and leave the item READY.
        send("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(await(() -> cache().isItemCached(REMOTE)));
        send("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(await(() -> broadcasts("ALREADY_IN_CACHE").size() == 1));
        assertEquals(CacheItem.ItemState.READY, cache().getItemState(REMOTE));

        String html = "http://127.0.0.1:8765/7.html";
        String missing = "http://127.0.0.1:8765/missing.mp3";
        // The html URL is served as text/html and the missing one answers 404. Each must end in
        // ERROR with neither the final file nor its .tmp file left behind.
        for (String uri : new String[] {html, missing}) {
            send("DOWNLOAD", "FROM_URI", uri);
            assertTrue(await(() -> cache().getItemState(uri) == CacheItem.ItemState.ERROR));
            assertFalse(cache().isItemCached(uri));
            assertFalse(new File(cache().getItemPath(uri)).exists());
            assertFalse(new File(cache().getItemPath(uri) + ".tmp").exists());
        }
        // The errors arrive in loop order, so index 0 carries the html refusal and index 1 the
        // 404.
        List<Intent> errors = broadcasts("ERROR");
        assertTrue(errors.get(0).getStringExtra(P + ".extra.FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + ".extra.FILE").contains("404"));

        send("DELETE", "FROM_URI", REMOTE);
        File file = new File(cache().getItemPath(REMOTE));
        assertTrue(await(() -> !file.exists() && !cache().isItemCached(REMOTE)));

        // a deletion that ends after the service has ended
        AudioCacheService cache = cache();
        // The item is registered again by hand and an empty file is created. onDestroy follows
        // deleteItem immediately, yet the file must still go and a second DELETED must arrive, the
        // first having come from the DELETE intent above.
        cache.setItemPath(REMOTE, file.getPath());
        cache.setItemCached(REMOTE, true);
        assertTrue(file.createNewFile());
        cache.deleteItem(REMOTE);
        cache.onDestroy();
        assertTrue(await(() -> !file.exists()));
        assertTrue(await(() -> broadcasts("DELETED").size() == 2));
    }

    @Test
    public void saveAndLoadIntentsRoundTripTheListThroughAFile() throws Exception {
        // Fields are set directly and saved to t.dat, then the cached flag and state are changed.
        // The LOAD therefore has to restore them, and waiting on isItemCached shows when it has.
        AudioCacheService cache = cache();
        cache.setItemPath(REMOTE, "/data/a.mp3");
        cache.setItemCached(REMOTE, true);
        cache.setItemState(REMOTE, CacheItem.ItemState.PAUSED);
        cache.setPlaybackPosition(REMOTE, 1234);
        send("SAVE_CACHE", "FILENAME", "t.dat");
        assertTrue(await(() -> new File(host.app.getFilesDir(), "t.dat").exists()));
        cache.setItemCached(REMOTE, false);
        cache.setItemState(REMOTE, CacheItem.ItemState.ERROR);

        send("LOAD_CACHE", "FILENAME", "t.dat");
        assertTrue(await(() -> cache.isItemCached(REMOTE)));
        CacheItem item = cache.getItem(REMOTE);
        assertEquals("/data/a.mp3", item.path);
        assertEquals(CacheItem.ItemState.PAUSED, item.state);
        assertEquals(1234, item.position);
        // the loaded list still reports its changes
        cache.setItemState(REMOTE, CacheItem.ItemState.READY);
        // The last STATUS_CHANGE carries READY, showing that the loaded list still has the
        // service's listener attached.
        List<Intent> changes = broadcasts("STATUS_CHANGE");
        assertEquals("READY", changes.get(changes.size() - 1).getStringExtra(P + ".extra.STATUS"));

        // an unreadable file is an error and keeps the list; a missing one loads as empty
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "bad.dat"))) {
            out.write("not json".getBytes("UTF-8"));
        }
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        // Exactly one ERROR is expected because nothing earlier in this test sent one. The list
        // keeps REMOTE cached.
        assertTrue(await(() -> broadcasts("ERROR").size() == 1));
        assertTrue(cache.isItemCached(REMOTE));
        send("LOAD_CACHE", "FILENAME", "none.dat");
        // none.dat does not exist, so the list loads empty and even hasItem is false.
        assertTrue(await(() -> !cache.hasItem(REMOTE)));
    }

    @Test
    public void syncOnStartClearsGoneFilesResumesQueuedAndResetsStalePlayStates() {
        // The first launch and finish only make the service exist. State is then planted while no
        // screen is open, and the next launch syncs it: the QUEUED remote is downloaded,
        // concert_a.wav is uncached because its path has no file, and the PLAYING entry drops to
        // STOPPED.
        host.launch(Audio281596.class);
        host.finishActivity();
        AudioCacheService cache = cache();
        cache.setItemCached("concert_a.wav", true);
        cache.setItemPath("concert_a.wav", new File(host.app.getCacheDir(), "audio/gone.wav").getPath());
        cache.setItemState("octave_a.wav", CacheItem.ItemState.PLAYING);
        cache.setItemState(REMOTE, CacheItem.ItemState.QUEUED);

        host.launch(Audio281596.class);
        assertTrue(await(() -> cache.isItemCached(REMOTE)));
        assertTrue(new File(cache.getItemPath(REMOTE)).exists());
        assertFalse(cache.isItemCached("concert_a.wav"));
        assertEquals(CacheItem.ItemState.STOPPED, cache.getItemState("octave_a.wav"));
    }

    @Test
    public void syncOnStartSetsTheCurrentTracksPlayState() {
        host.launch(Audio281596.class);
        // Tapping the remote row streams it. After a relaunch its state must be STREAMING and its
        // context menu must offer Pause; after pausing, a relaunch must show PAUSED.
        host.tapRow(REMOTE_ROW);
        host.advance(500);
        host.finishActivity();
        host.launch(Audio281596.class);
        assertTrue(await(() -> cache().getItemState(REMOTE) == CacheItem.ItemState.STREAMING));
        assertNotNull(AppHost.find(host.longPressRow(REMOTE_ROW), "Pause"));

        host.tap("pause");
        host.finishActivity();
        host.launch(Audio281596.class);
        assertTrue(await(() -> cache().getItemState(REMOTE) == CacheItem.ItemState.PAUSED));
    }

    @Test
    public void eachScreenKeepsItsOwnListAndAudio281588SyncsItsTrack() {
        host.launch(Audio281596.class);
        send("DOWNLOAD", "FROM_URI", REMOTE);
        assertTrue(await(() -> cache().isItemCached(REMOTE)));
        host.finishActivity();

        // Launching the other screen saves Audio281596's list to its own file and shows a list
        // without REMOTE. The track tapped on row 0 must read PLAYING after a relaunch. Returning
        // to Audio281596 reloads its list and leaves Audio281588's saved file behind.
        host.launch(Audio281588.class);
        assertTrue(await(() -> new File(host.app.getFilesDir(), "Audio281596_cache.dat").exists()));
        assertTrue(await(() -> !cache().hasItem(REMOTE)));
        host.tapRow(0);
        host.finishActivity();
        host.launch(Audio281588.class);
        assertTrue(await(() -> cache().getItemState("low_a.wav") == CacheItem.ItemState.PLAYING));
        host.finishActivity();

        host.launch(Audio281596.class);
        assertTrue(await(() -> cache().isItemCached(REMOTE)));
        assertTrue(new File(host.app.getFilesDir(), "Audio281588_cache.dat").exists());
    }

    @Test
    public void mapAddsUnknownUrisOnlyWhenSetAndReportsRealStateChanges() {
        // Getters on an unknown URI, getItem included, do not add it, but any setter does. The
        // listener hears QUEUED once despite the repeated QUEUED at progress 50, then DOWNLOADING,
        // while progress still moves to 60.
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((uri, state) -> heard.add(uri + " " + state));
        assertEquals(CacheItem.ItemState.NONE, map.getItemState(REMOTE));
        assertFalse(map.isItemCached(REMOTE));
        map.getItem(REMOTE);
        assertFalse(map.hasItem(REMOTE));

        map.setItemPath(REMOTE, "/x.mp3");
        assertTrue(map.hasItem(REMOTE));
        map.setItemState("a", CacheItem.ItemState.QUEUED);
        map.setItemProgressState("a", 50, CacheItem.ItemState.QUEUED);
        map.setItemProgressState("a", 60, CacheItem.ItemState.DOWNLOADING);
        assertEquals("[a QUEUED, a DOWNLOADING]", heard.toString());
        assertEquals(60, map.getItem("a").progress);

        // Generated paths sit directly in the cache directory and keep the .mp3 extension. They
        // differ for two URLs with the same file name under different paths.
        String path = map.generatePath(REMOTE);
        assertEquals(map.getCacheDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertFalse(path.equals(map.generatePath("http://127.0.0.1:8765/other/remote.mp3")));
    }
}
