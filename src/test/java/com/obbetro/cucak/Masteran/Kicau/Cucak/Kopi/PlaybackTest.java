package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playing the tracks of each screen through AudioService and the player controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A fresh host for each test; tearDown closes it so no state carries into the next test.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void rowPauseNextOnAudio281588() {
        playPauseNext(Audio281588.class);
    }

    @Test
    public void rowPauseNextOnAudio281596() {
        playPauseNext(Audio281596.class);
    }

    /** Row 2 plays (title, pause button, moving time), pause blinks the time, next moves the row. */
    private void playPauseNext(Class<? extends Activity> screen) {
        host.launch(screen);
        host.tapRow(1);
        // At 300 ms into the track the clock still reads 0:00, and at 1500 ms it reads 0:01, so
        // the clock shows whole seconds.
        host.advance(300);
        assertEquals("0:00", host.text("time_current"));
        host.advance(1200);
        assertEquals("0:01", host.text("time_current"));
        assertTrue(host.shown("pause"));
        assertTrue(host.rowText(1).startsWith(host.text("track_title") + " |"));
        assertTrue(host.rowText(1).endsWith("| Playing"));

        host.tap("pause");
        assertTrue(host.shown("play"));
        assertTrue(host.rowText(1).endsWith("| Paused"));
        // While paused, the current time toggles its visibility, so two samples taken 500 ms apart
        // must differ.
        host.advance(500);
        boolean shown = host.shown("time_current");
        host.advance(500);
        assertNotEquals(shown, host.shown("time_current"));

        host.tap("next");
        host.advance(300);
        assertTrue(host.rowText(2).endsWith("| Playing"));
        assertTrue(host.rowText(2).startsWith(host.text("track_title") + " |"));
    }

    /** Repeat off: the next track follows at the end of a track, and the player stops after the last. */
    @Test
    public void endOfTrackFollowsRepeatMode() {
        host.launch(Audio281588.class);
        host.tapRow(1);
        // After 2500 ms the first track has ended and row 2 is playing. Row 2 is the last row, so
        // with repeat off the player stops after it and clears the title.
        host.advance(2500);
        assertTrue(host.rowText(2).endsWith("| Playing"));
        host.advance(2000);
        assertTrue(host.rowText(2).endsWith("| Stopped"));
        assertTrue(host.shown("play"));
        assertEquals("", host.text("track_title"));

        // With repeat over all tracks, the end of the last row wraps round to row 0.
        host.pickOptionsItem("All tracks");
        host.tapRow(2);
        host.advance(2500);
        assertTrue(host.rowText(0).endsWith("| Playing"));
        assertEquals("Low A", host.text("track_title"));
    }

    /** A source that is not served fails: its error stays on the title line while the next track plays. */
    @Test
    public void failedTrackIsReportedAndSkipped() {
        // The unserved remote source fails. Its error message replaces the title, and playback
        // moves on to row 5.
        host.served.remove("/remote.mp3");
        host.launch(Audio281596.class);
        host.tapRow(4);
        host.advance(500);
        assertEquals("Unable to play Remote Tone", host.text("track_title"));
        assertTrue(host.rowText(5).endsWith("| Playing"));
    }

    /** Tracks that prepare and then fail are skipped once each; then the player stops and says so. */
    @Test
    public void playerStopsOnceEveryTrackFailed() throws Exception {
        for (String name : host.app.getAssets().list("Audio281588")) {
            // Each asset gets a 2000 ms duration, a 50 ms preparation delay and an error 1 ms into
            // playback, so every track prepares and then fails.
            MediaInfo info = new MediaInfo(2000, 50);
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            ShadowMediaPlayer.addMediaInfo(source("Audio281588/" + name), info);
        }
        host.launch(Audio281588.class);
        host.tapRow(0);
        host.advance(1000);
        assertTrue(host.rowText(2).endsWith("| Stopped"));
        assertTrue(host.shown("play"));
        // The title keeps the error for the last track that failed, row 2.
        assertEquals("Unable to play High E", host.text("track_title"));
    }

    /** Dragging the seek bar seeks the player; times of an hour and more read h:mm:ss. */
    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        // 3_725_000 ms is 1 h 2 min 5 s, which shows as 1:02:05.
        ShadowMediaPlayer.addMediaInfo(source("Audio281588/low_a.wav"), new MediaInfo(3_725_000, 50));
        host.launch(Audio281588.class);
        host.tapRow(0);
        host.advance(300);
        assertEquals("1:02:05", host.text("time_total"));
        SeekBar bar = (SeekBar) host.view("seekbar");
        bar.setProgress(3_600_000);
        // Setting the progress alone is not a drag, so the listener is called with fromUser true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3_600_000, true);
        host.settle(50);
        assertEquals("1:00:00", host.text("time_current"));
        host.advance(2000);
        assertEquals("1:00:01", host.text("time_current"));
        // Progress is in milliseconds: after seeking to 3_600_000 and playing 2 s, it reads
        // 3_601_xxx, which is 3601 whole seconds.
        assertEquals(3_601, bar.getProgress() / 1000);
    }

    /**
     * Media info is looked up by data source, so the key is built from the asset's descriptor,
     * start offset and length.
     */
    private DataSource source(String asset) throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd(asset);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
}
