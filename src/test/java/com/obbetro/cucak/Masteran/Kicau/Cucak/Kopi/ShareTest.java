/*
 * Checks the text sent by Share from the options menu and from a row's context menu, along with
 * the go-to-current-track and stop items. shared() takes the next started activity, which must be
 * a send intent, and returns its text; shareRow() first waits for rows, long-presses one and picks
 * Share. One test writes its own playlist file before launch to cover how the label is built from
 * title, artist, album, year and uri, and the last calls the context handler before any playlist
 * has arrived.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/** Share (options and context menu), go to current track, stop. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share is read once and in
        // order.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareRow(int position) {
        for (int i = 0; i < 100 && host.rowCount() == 0; i++) host.settle(100);   // the manager's playlist
        host.longPressRow(position);
        host.pickContextItem("Share");
        return shared();
    }

    @Test
    public void shareSendsWhatIsPlayingElseTheCurrentTrack() throws Exception {
        host = new AppHost();
        host.launch(Audio281588.class);
        host.pickOptionsItem("Share");
        assertEquals("Listening to Low A", shared());   // not playing: the list's current track (the first)
        // Tapping a row and advancing 500 ms starts playback; Share then names the playing track
        // instead of the first one.
        host.tapRow(1);
        host.advance(500);
        host.pickOptionsItem("Share");
        assertEquals("Listening to Middle C", shared());
        host.pickOptionsItem("Go to current track");
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        host.launch(Audio281596.class);
        host.pickOptionsItem("Share");
        assertEquals("Listening to Middle C", shared());   // the service plays a track of the other screen
        // For this row the uri goes after the title.
        assertEquals("Listening to Remote Tone http://127.0.0.1:8765/remote.mp3", shareRow(4));
        host.tapRow(4);
        host.advance(500);
        host.pickOptionsItem("Share");
        assertEquals("Listening to Remote Tone http://127.0.0.1:8765/remote.mp3", shared());
        host.pickOptionsItem("Stop");
        // The service comes from host.services and is cast; the Stop item must leave it Stopped.
        assertEquals(AudioService.State.Stopped, ((AudioService) host.services.get(AudioService.class)).getState());
    }

    @Test
    public void trackLabelRules() throws Exception {
        host = new AppHost();
        // Single quotes keep the literal readable and are swapped for double quotes before
        // writing, which makes it JSON.
        String tracks = "{'uri':'concert_a.wav','title':'T1','artist':'A','album':'B','year':'2001','trackType':'ASSET'},"
                + "{'uri':'octave_a.wav','title':'T2','album':'B','year':'2001','trackType':'ASSET'},"
                + "{'uri':'http://127.0.0.1:8765/remote.mp3','title':'T3','year':'2001','trackType':'FILE'},"
                + "{'uri':'fifth_e.wav','title':'T4','artist':'A','year':'2001','trackType':'ASSET'},"
                + "{'uri':'http://127.0.0.1:8765/stream','title':'','trackType':'STREAM'},"
                + "{'uri':'','title':'','trackType':'FILE'},"
                + "{'uri':'third_c_sharp.wav','title':'','trackType':'ASSET'}";
        // Written under the name the screen's playlist file uses, before launch, with the current
        // time as its timestamp.
        try (OutputStream out = host.app.openFileOutput("Audio281596_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{'timestamp':" + System.currentTimeMillis() + ",'id':'Audio281596/playlist_767536_633959_281596',"
                    + "'tracks':[" + tracks + "]}").replace('\'', '"').getBytes("UTF-8"));
        }
        host.launch(Audio281596.class);
        // The artist, album and year that are present go in parentheses, joined by commas; missing
        // ones are left out, as the next rows show.
        assertEquals("Listening to T1 (A, B, 2001)", shareRow(0));
        assertEquals("Listening to T2 (B, 2001)", shareRow(1));
        // This FILE track also gets its uri after the parentheses; the asset rows do not.
        assertEquals("Listening to T3 (2001) http://127.0.0.1:8765/remote.mp3", shareRow(2));
        assertEquals("Listening to T4 (A, 2001)", shareRow(3));
        assertEquals("Listening to http://127.0.0.1:8765/stream", shareRow(4));   // untitled: the uri, once
        // An untitled FILE track with an empty uri leaves nothing after the prefix.
        assertEquals("Listening to ", shareRow(5));
        // An untitled asset falls back to its file name.
        assertEquals("Listening to third_c_sharp.wav", shareRow(6));
        // playing an untitled bundled track: no now-playing text and no shareable uri, so the app's name
        host.tapRow(6);
        host.advance(500);
        host.pickOptionsItem("Share");
        assertEquals("Listening to Tone Player", shared());
    }

    @Test
    public void beforeThePlaylistArrives() throws Exception {
        host = new AppHost();
        // Built directly and stored in the host so the host helpers work on it while no playlist
        // exists yet.
        host.controller = Robolectric.buildActivity(Audio281596.class).setup();
        host.activity = host.controller.get();
        // the playlist manager has not answered yet: no playlist
        MenuItem share = new ContextMenuBuilder(host.activity).add(4, 0, 0, "Share");
        host.activity.onContextItemSelected(share);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        host.pickOptionsItem("Share");
        assertEquals("Listening to Tone Player", shared());
        for (int i = 0; i < 100 && host.rowCount() == 0; i++) host.settle(100);
        // The same kind of hand-built item, with id 6, is sent once the rows exist and gets a
        // toast that the track could not be found.
        host.activity.onContextItemSelected(new ContextMenuBuilder(host.activity).add(4, 6, 0, "Share"));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
