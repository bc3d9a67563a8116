/*
 * Tests of the two screens' playlist managers. Some tests drive a screen through AppHost and read
 * the manager's broadcasts; others build a manager with Robolectric and call onHandleIntent
 * directly, so its work runs on the test thread. Broadcasts are reduced to "ACTION STATUS" strings
 * and read through the seen cursor, so each check sees only what arrived after the previous one.
 * Saved playlist JSON files are aged by rewriting their timestamp field, which decides whether the
 * next load reports LOADED or STALE.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Load, expand, save and refresh a screen's playlist through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read or send, such as X + "FILENAME" or X + "STATUS".
     */
    static final String X = AppHost.PKG + ".PlaylistManager.extra.";
    /**
     * Milliseconds in a day. A file stamped 2 * DAY in the past is reported STALE on the next
     * default load.
     */
    static final long DAY = 86400000L;
    final AppHost host;
    /**
     * Index of the first recorded broadcast not yet returned by broadcasts(); it starts at 0 for
     * each test instance.
     */
    int seen;

    public PlaylistManagerTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The manager broadcasts since the last call: "ACTION STATUS" (STATUS only where sent). */
    List<String> broadcasts() {
        List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        List<String> out = new ArrayList<>();
        for (; seen < all.size(); seen++) {
            Intent i = all.get(seen);
            if (!i.getAction().contains("PlaylistManager.broadcast.")) continue;
            String status = i.getStringExtra(X + "STATUS");
            // Keeps only the part of the action after its last dot. For example,
            // "...PlaylistManager.broadcast.PLAYLIST_SAVED" without a status gives
            // "PLAYLIST_SAVED", and ERROR with status ERROR_EXPANDING gives "ERROR
            // ERROR_EXPANDING".
            out.add(i.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
        }
        return out;
    }

    /** Settles (10 s at most) until the broadcasts since the last call end with the given ones. */
    String until(String last) {
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            got.addAll(broadcasts());
            // The match is on the list's string form, so last must be the tail including
            // separators: "PLAYLIST_LOADED, PLAYLIST_SAVED" requires exactly those two names at
            // the end. If no match comes within 100 rounds, it returns what it gathered and the
            // caller's assertEquals fails.
            if (got.toString().endsWith(last + "]")) break;
            host.settle(100);
        }
        return got.toString();
    }

    File json(String screen) {
        return new File(host.app.getFilesDir(), screen + "_playlist.json");
    }

    /**
     * Replaces only the timestamp field and writes the whole object back, keeping the playlist's
     * other fields.
     */
    void stamp(File file, long timestamp) throws Exception {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), o.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    /**
     * Actions are per screen, for example AppHost.PKG +
     * ".Audio281596.PlaylistManager.action.LOAD". The FILENAME extra is passed as given, including
     * null for CANCEL and "" for the failing SAVE.
     */
    Intent intent(String screen, String action, String file) {
        return new Intent(AppHost.PKG + "." + screen + ".PlaylistManager.action." + action)
                .putExtra(X + "FILENAME", file);
    }

    MenuItem refreshItem() {
        // The refresh item is read from the host's current options menu; its action view stays
        // expanded while a refresh runs.
        return host.optionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstLaunchExpandsAndSavesSecondLoadsStaleExpandsRefreshSpins() throws Exception {
        // With no saved file, the first launch reports NOT_FOUND, expands the resources into 6
        // rows, and saves JSON naming the playlist's inner tracks.
        host.launch(Audio281596.class);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", until("PLAYLIST_SAVED"));
        assertEquals(6, host.rowCount());
        assertEquals("Tone Generator - Third C sharp | Playlist: Fifth E and Third C sharp | ", host.rowText(3));
        assertTrue(new String(Files.readAllBytes(json("Audio281596").toPath()), "UTF-8").contains("third_c_sharp.wav"));

        host.finishActivity();
        // Finishing the screen saves; waiting here consumes that broadcast so the next launch's
        // broadcasts are read on their own.
        until("PLAYLIST_SAVED");
        host.launch(Audio281596.class);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", until("PLAYLIST_LOADED, PLAYLIST_SAVED"));
        assertEquals(6, host.rowCount());

        host.finishActivity();
        stamp(json("Audio281596"), System.currentTimeMillis() - 2 * DAY);
        until("PLAYLIST_SAVED");
        host.launch(Audio281596.class);
        // The file was stamped two days old, so it is refused as STALE and the resources are
        // expanded again.
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", until("PLAYLIST_SAVED"));

        host.activity.onOptionsItemSelected(refreshItem());
        assertTrue(refreshItem().isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", until("PLAYLIST_SAVED"));
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(6, host.rowCount());
    }

    @Test
    public void expansionWithNoTrackReportsErrorExpandingAndStopsSpinner() {
        host.launch(Audio281596.class);
        until("PLAYLIST_SAVED");
        host.activity.onOptionsItemSelected(refreshItem());
        // the screen's EXPAND request, with a files array from which nothing is read
        Intent expand = shadowOf(host.app).getNextStartedService();
        assertTrue(expand.getAction().endsWith(".action.EXPAND"));
        host.app.startService(expand.putExtra(X + "FILES_RES_ID", R.array.activity_000_classes));
        assertTrue(refreshItem().isActionViewExpanded());
        assertEquals("[ERROR ERROR_EXPANDING]", until("ERROR ERROR_EXPANDING"));
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(6, host.rowCount());
    }

    @Test
    public void m3uAndPlsReadersAndUnreadableFileLeftOut() {
        // The M3U mixes EXTINF lengths of -1 and 12 and a bare file name. The PLS lists File2
        // before File1. The expected order below shows PLS entries sorted by number, -1 lengths
        // read as STREAM, and the bare name taken as an ASSET titled after its playlist entry.
        // Descriptions come from the entry that named each playlist, and the missing playlist is
        // left out.
        host.serve("/a.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Radio One\nhttp://h/one\n"
                + "#EXTINF:12,Song\nhttp://h/song.mp3\n#comment\nfifth_e.wav\n").getBytes());
        host.serve("/b.pls", "audio/x-scpls", ("[playlist]\nFile2=http://h/two.mp3\nTitle2=Two\nLength2=30\n"
                + "File1=http://h/live\nTitle1=Live\nLength1=-1\nNumberOfEntries=2\n").getBytes());
        String base = "http://127.0.0.1:" + AppHost.PORT;
        Playlist p = new Playlist.PlaylistExpander("Audio281596/x", "T")
                .addTracks(new String[] {base + "/a.m3u", base + "/missing.pls", base + "/b.pls", "concert_a.wav"},
                        new String[] {"A", "M", "B", "Concert"}, new String[] {"da", "dm", "db", "dc"},
                        new String[] {"PLAYLIST", "PLAYLIST", "PLAYLIST", "ASSET"}).build();
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            got.append(t.uri).append(' ').append(t.title).append(' ').append(t.description).append(' ').append(t.trackType).append(';');
        }
        assertEquals("http://h/one Radio One da STREAM;http://h/song.mp3 Song da FILE;fifth_e.wav A da ASSET;"
                + "http://h/live Live db STREAM;http://h/two.mp3 Two db FILE;concert_a.wav Concert dc ASSET;", got.toString());

        // When the only playlist cannot be read, build returns null rather than an empty playlist.
        assertNull(new Playlist.PlaylistExpander("Audio281596/x", "T").addTracks(new String[] {base + "/missing.pls"},
                new String[] {"M"}, new String[] {"dm"}, new String[] {"PLAYLIST"}).build());
    }

    @Test
    public void ageRuleAndCancel() throws Exception {
        // The manager is built but its handler is called directly, so each step completes before
        // the next. Here a zero MAX_AGE_MILLISECS loads a two-day-old file, while a timestamp 60 s
        // in the future fails the default check as STALE.
        Audio281596_PlaylistManager m = Robolectric.buildService(Audio281596_PlaylistManager.class).create().get();
        Playlist.Builder b = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio281596_track_files,
                R.array.Audio281596_track_titles, R.array.Audio281596_track_descriptions, R.array.Audio281596_track_types);
        b.name = "Audio281596/p";
        Playlist seed = b.build();
        Audio281596_PlaylistManager.setPlaylist(seed);
        m.onHandleIntent(intent("Audio281596", "SAVE", "p.json"));
        File file = new File(host.app.getFilesDir(), "p.json");
        stamp(file, System.currentTimeMillis() - 2 * DAY);
        m.onHandleIntent(intent("Audio281596", "LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 0L));
        stamp(file, System.currentTimeMillis() + 60000);
        m.onHandleIntent(intent("Audio281596", "LOAD", "p.json"));
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());

        // CANCEL goes through onStartCommand, not onHandleIntent. It makes the next LOAD and
        // EXPAND report CANCELLED_LOADING and CANCELLED_EXPANDING, leave the seed playlist in
        // place, and write no q.json.
        m.onStartCommand(intent("Audio281596", "CANCEL", null), 0, 1);
        stamp(file, System.currentTimeMillis());
        m.onHandleIntent(intent("Audio281596", "LOAD", "p.json"));
        Audio281596_PlaylistManager.setPlaylist(seed);
        m.onHandleIntent(intent("Audio281596", "EXPAND", "q.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio281596_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio281596_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio281596_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio281596_track_types));
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio281596_PlaylistManager.getStatus(host.app));
        assertSame(seed, Audio281596_PlaylistManager.getPlaylist());
        assertFalse(new File(host.app.getFilesDir(), "q.json").exists());

        // an expansion in progress (reading a playlist URL) stops at cancel and builds nothing
        try (ServerSocket hang = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander("Audio281596/x", "T");
            Thread t = new Thread(() -> ex.addTracks(
                    new String[] {"http://127.0.0.1:" + hang.getLocalPort() + "/a.m3u", "concert_a.wav"},
                    new String[] {"A", "C"}, new String[] {"", ""}, new String[] {"PLAYLIST", "ASSET"}));
            t.start();
            Socket s = hang.accept();
            assertTrue(ex.isRunning());
            ex.cancel();
            s.close();
            hang.close();
            t.join(5000);
            assertFalse(ex.isRunning());
            assertNull(ex.build());
        }
    }

    @Test
    public void audio281588ManagerLoadExpandSave() throws Exception {
        // The Audio281588 manager's first LOAD finds no file. An empty named playlist is then
        // expanded and saved, loaded back with "High E" at index 2, refused as STALE once aged,
        // and a SAVE with an empty filename reports ERROR_SAVING.
        Audio281588_PlaylistManager m = Robolectric.buildService(Audio281588_PlaylistManager.class).create().get();
        String f = "Audio281588_playlist.json";
        m.onHandleIntent(intent("Audio281588", "LOAD", f));
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.name = "Audio281588/playlist_767536_633959_281588";
        Audio281588_PlaylistManager.setCurrentPlaylist(b.build());
        m.onHandleIntent(intent("Audio281588", "EXPAND", f).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio281588_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio281588_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio281588_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio281588_track_types));
        assertEquals(PlaylistStatus.SAVED, Audio281588_PlaylistManager.getStatus(host.app));
        Audio281588_PlaylistManager.setCurrentPlaylist(null);
        m.onHandleIntent(intent("Audio281588", "LOAD", f));
        assertEquals("High E", Audio281588_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        stamp(json("Audio281588"), System.currentTimeMillis() - 2 * DAY);
        m.onHandleIntent(intent("Audio281588", "LOAD", f));
        m.onHandleIntent(intent("Audio281588", "SAVE", ""));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, "
                + "PLAYLIST_NOT_LOADED STALE, ERROR ERROR_SAVING]", broadcasts().toString());
    }

    @Test
    public void returningReloadsKeepsPlayingTrackAndStopSavesUnlessSaving() throws Exception {
        host.launch(Audio281596.class);
        until("PLAYLIST_SAVED");
        host.tapRow(1);
        host.advance(300);
        // Stopping the screen saves the playlist. The service keeps playing while the screen is
        // away, so after the restart the reload must mark row 3 (index 2) as playing.
        host.controller.pause().stop();
        assertEquals("[PLAYLIST_SAVED]", until("PLAYLIST_SAVED"));
        host.advance(2000); // the 2 s tone ends while away: the service plays row 3 now
        host.controller.restart().start().resume();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", until("PLAYLIST_LOADED, PLAYLIST_SAVED"));
        assertEquals("Tone Generator - Fifth E | Playlist: Fifth E and Third C sharp | Playing", host.rowText(2));
        assertEquals(2, ((AudioService) host.services.get(AudioService.class)).getPlaylist().getCurrentIndex());

        // Writing SAVING into the manager's preferences makes the next stop skip its save, so no
        // broadcast follows.
        host.app.getSharedPreferences(AppHost.PKG + ".Audio281596.PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        host.controller.pause().stop();
        host.settle(300);
        assertEquals("[]", broadcasts().toString());
    }
}
