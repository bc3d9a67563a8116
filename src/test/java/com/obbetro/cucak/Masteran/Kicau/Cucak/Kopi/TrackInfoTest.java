/*
 * Checks the track info dialog: the metadata of a bundled file, the listener figures read from a
 * stream's page, that the dialog shows again after the screen is recreated, that an unreadable
 * page is not fetched twice, and TrackInfo.parse on its own. shownDialog polls the latest dialog
 * and flattens its text, which the tests compare whole.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Track info: metadata of files, 7.html figures of streams, the remembered bad stream, the parser. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The stream figures as the dialog shows them, shared by the two asserts of the rotation test.
     */
    private static final String STREAM_INFO = "Stream / Stream is online Listeners: 3 (2 unique) Peak listeners: 5 "
            + "Max listeners: 100 Bitrate: 128 kbps / ";
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /** Picks "Track info" on the row and returns what the info dialog shows once the fetch is done. */
    private String trackInfo(int position) {
        for (int i = 0; i < 100 && host.rowCount() == 0; i++) host.settle(100);
        host.longPressRow(position);
        host.pickContextItem("Track info");
        return shownDialog();
    }

    private String shownDialog() {
        // Polls up to 50 times with settle(100) in between, because the dialog shows only after
        // the fetch completes.
        for (int i = 0; i < 50; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the info dialog apart from other dialogs that may be the
            // latest.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return AppHost.dialogText(dialog.getWindow().getDecorView());
            }
            host.settle(100);
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void trackInfoShowsMetadataAndStreamFiguresAndSurvivesRotation() throws Exception {
        host = new AppHost();
        host.launch(Audio281588.class);
        String lowA = "Track info / Low A / Artist / Sine Generator / Album / Audio281588 tones / Year / 2026 / "
                + "Description / 220 Hz sine tone, 2 seconds / OK / ";
        assertEquals(lowA, trackInfo(0));

        host.launch(Audio281596.class);
        String stream = "Track info / Live Stream  Evening Song / " + STREAM_INFO
                + "Description / A live stream from the local server / OK / ";
        assertEquals(stream, trackInfo(5));
        // recreate() replaces the activity, so host.activity is updated before the dialog is
        // looked up again.
        host.controller.recreate();
        host.activity = host.controller.get();
        host.settle(500);
        assertEquals(stream, shownDialog());
    }

    @Test
    public void unreadableStreamPageIsRememberedAndNotFetchedAgain() throws Exception {
        host = new AppHost();
        host.serve("/7.html", "text/html", "<html><body>server busy</body></html>".getBytes("UTF-8"));
        host.launch(Audio281596.class);
        String titleAlone = "Track info / Live Stream / Description / A live stream from the local server / OK / ";
        assertEquals(titleAlone, trackInfo(5));
        host.answerDialog("ok");
        // A readable page is served now, yet the dialog still shows the title alone, so the
        // earlier failure was kept.
        host.serve("/7.html", "text/html", "1,1,1,10,1,64,Now".getBytes("UTF-8"));
        assertEquals(titleAlone, trackInfo(5));   // opens at once: the page is not read again
    }

    @Test
    public void parserReadsTheSevenFields() {
        // Tags are stripped and the text split on commas in this order: current, status, peak,
        // max, unique, bitrate, then the title; a space before a number is allowed.
        TrackInfo info = TrackInfo.parse("<html><body>12, 1,30,500,9,192,Artist - Song, Live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(30, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(192, info.bitrate);
        assertEquals("Artist - Song, Live", info.getStreamTitle());   // commas after the sixth stay in the title
        // An empty seventh field still parses and gives an empty title.
        assertTrue(TrackInfo.parse("0,0,0,0,0,0,").getStreamTitle().isEmpty());
        assertNull(TrackInfo.parse("<body>12,1,30,500,9,192</body>"));   // six fields
        assertNull(TrackInfo.parse("12,1,thirty,500,9,192,Song"));       // a count that is not a number
    }
}
