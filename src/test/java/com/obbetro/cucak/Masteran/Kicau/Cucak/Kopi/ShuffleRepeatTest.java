/*
 * Exercises shuffle and repeat through the indicator buttons and the options menu on both screens.
 * The tests check the toasts, the icons and tints of the buttons, which row is marked as playing,
 * and that the modes stay set after a screen is finished and launched again. setUp creates a new
 * AppHost for each test and tearDown closes it, and simulated time is advanced so that tracks
 * start and end.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Shuffle keeps the playing track first and next follows the shown order; the modes outlive the screen. */
    @Test
    public void shuffleThenNextAndModesAfterRelaunch() {
        host.launch(Audio281596.class);
        // Tapping a row and advancing 300 ms starts the track, so its title can be read from the
        // now-playing view.
        host.tapRow(3);
        host.advance(300);
        String playing = host.text("track_title");
        host.tap("indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Row text is fields joined by " | "; after shuffling, the first row starts with the
        // playing title and ends with the playing marker.
        assertTrue(host.rowText(0).startsWith(playing + " |"));
        assertTrue(host.rowText(0).endsWith("| Playing"));
        // Saved before next so the new track can be checked against the shown order.
        String second = host.rowText(1);

        host.tap("next");
        host.advance(300);
        assertTrue(second.startsWith(host.text("track_title") + " |"));
        assertTrue(host.rowText(1).endsWith("| Playing"));

        host.tap("indicator_repeat");
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The screen is finished and launched again, and onPrepareOptionsMenu is called by hand so
        // the checked items reflect the modes read back.
        host.finishActivity();
        host.launch(Audio281596.class);
        Menu menu = host.optionsMenu();
        host.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    /** Repeat one: at its end the same track plays again from the start. */
    @Test
    public void repeatOneReplaysTheTrack() {
        host.launch(Audio281588.class);
        host.tap("indicator_repeat");
        host.tapRow(1);
        host.advance(2500);
        assertTrue(host.rowText(1).endsWith("| Playing"));
        // After 2500 ms a position under 1000 ms, with the same row still marked playing, shows
        // the track started over.
        assertTrue(((AudioService) host.services.get(AudioService.class)).getPosition() < 1000);
    }

    /** The buttons' toasts, icons and tints (accent when on), and the menus showing the mode they set. */
    @Test
    public void buttonsAndMenusSetTheModes() {
        host.launch(Audio281588.class);
        ImageView shuffle = (ImageView) host.view("indicator_shuffle");
        ImageView repeat = (ImageView) host.view("indicator_repeat");
        // The play button's filter is the reference for the accent tint.
        Object accent = ((ImageView) host.view("play")).getColorFilter();
        host.tap("indicator_shuffle");
        assertEquals(accent, shuffle.getColorFilter());
        host.tap("indicator_shuffle");
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(accent, shuffle.getColorFilter());

        // Each tap steps repeat through current song, all songs, off; only the first uses the
        // repeat-one icon, and only the first two carry the accent tint.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            host.tap("indicator_repeat");
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, accent.equals(repeat.getColorFilter()));
        }

        // Items picked by title set shuffle on and repeat to the current track, and the shuffle
        // button follows.
        host.pickOptionsItem("On");
        host.pickOptionsItem("Current track");
        Menu menu = host.optionsMenu();
        host.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(accent, shuffle.getColorFilter());
    }

    /** Modes set on one screen hold on the other screen and in the service: repeat all wraps there. */
    @Test
    public void anotherScreenFollowsTheStoredModes() {
        host.launch(Audio281588.class);
        // Repeat all, set on the first screen, is read by the other screen and the service; after
        // row 5 plays for 5500 ms, playback has wrapped to row 0.
        host.pickOptionsItem("All tracks");
        host.finishActivity();
        host.launch(Audio281596.class);
        host.tapRow(5);
        host.advance(5500);
        assertTrue(host.rowText(0).endsWith("| Playing"));
    }
}
