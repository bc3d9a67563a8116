/*
 * Launches two screens in a Robolectric host and compares the text of every row each one shows.
 * The second screen is finished and launched again to check that the same rows come back. The host
 * field is shared by the test and tearDown.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Build and start: each screen shows its tracks as rows. */
@RunWith(RobolectricTestRunner.class)
public class TrackRowsTest {
    private AppHost host;

    @After
    public void tearDown() {
        // The host stays null if the test fails before the host is assigned, so this check avoids
        // a second error.
        if (host != null) host.close();
    }

    /** The rows, once the playlist has arrived (the manager works on its own thread). */
    private String rows() {
        // Tries at most 100 settle calls and stops as soon as one row exists, so it can return an
        // empty string.
        for (int i = 0; i < 100 && host.rowCount() == 0; i++) host.settle(100);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < host.rowCount(); i++) out.append(host.rowText(i)).append('\n');
        return out.toString();
    }

    @Test
    public void eachScreenShowsItsTracks() throws Exception {
        host = new AppHost();
        host.launch(Audio281588.class);
        // Each row is followed by a newline, and only the first row shows a status of "Stopped".
        assertEquals("Low A | 220 Hz sine tone, 2 seconds | Stopped\n"
                + "Middle C | 262 Hz sine tone, 2 seconds | \n"
                + "High E | 659 Hz sine tone, 2 seconds | \n", rows());

        String expanded = "Concert A | 440 Hz sine tone, 2 seconds | Stopped\n"
                + "Octave A | 880 Hz sine tone, 2 seconds | \n"
                + "Tone Generator - Fifth E | Playlist: Fifth E and Third C sharp | \n"
                + "Tone Generator - Third C sharp | Playlist: Fifth E and Third C sharp | \n"
                + "Remote Tone | A file downloaded from the local server | \n"
                + "Live Stream | A live stream from the local server | \n";
        host.launch(Audio281596.class);
        assertEquals(expanded, rows());
        // the next start reads the expanded list the manager saved
        host.finishActivity();
        host.launch(Audio281596.class);
        assertEquals(expanded, rows());
    }
}
