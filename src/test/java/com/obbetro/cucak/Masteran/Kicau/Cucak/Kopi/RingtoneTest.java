/*
 * Sets a track as alarm or notification sound from a row's context menu, and walks each permission
 * gate on the way: the write-settings explanation and system screen, the storage prompt and its
 * rationale, and the refusals and errors that leave the default unset. Each test creates its own
 * AppHost, and tearDown closes it.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Set a track as ringtone, notification or alarm sound, through the permission steps. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Assigned inside each test rather than in a setup method, so tearDown checks for null in case
     * the constructor threw.
     */
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    private void pick(int position, String title) {
        // The playlist rows arrive later, so this settles up to 100 times for 100 ms each until a
        // row shows; the loop gives up silently and the long press then runs anyway.
        for (int i = 0; i < 100 && host.rowCount() == 0; i++) host.settle(100);
        host.longPressRow(position);
        host.pickContextItem(title);
    }

    @Test
    public void alarmSoundIsCopiedToAlarmsAndMadeTheDefault() throws Exception {
        host = new AppHost();
        // Withholding write-settings makes the alarm entry open the explanation dialog first.
        host.setPermission("WRITE_SETTINGS", false);
        host.launch(Audio281588.class);
        pick(0, "Set as alarm sound");
        host.answerDialog("ok");
        // Answering ok must start the system's manage-write-settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
        // The grant is set before coming back, so handling the result finds the permission held
        // and moves on to the storage prompt.
        host.setPermission("WRITE_SETTINGS", true);
        host.returnFromSystemScreen();
        host.answerPermissionPrompt(true);

        File alarm = host.defaultSound(RingtoneManager.TYPE_ALARM);
        // The copy sits in a folder named like the standard alarms directory, its name starts with
        // the asset's base name, and its length equals the bundled asset's.
        assertEquals(Environment.DIRECTORY_ALARMS, alarm.getParentFile().getName());
        assertTrue(alarm.getName().startsWith("low_a"));
        assertEquals(host.app.getAssets().openFd("Audio281588/low_a.wav").getLength(), alarm.length());
        assertNull(host.defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void permissionBranches() throws Exception {
        host = new AppHost();
        host.launch(Audio281596.class);
        // storage refused at the system prompt: nothing is set
        pick(1, "Set as notification sound");
        host.answerPermissionPrompt(false);
        assertNull(host.defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // after a refusal the rationale comes first; cancelling it asks nothing
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, "Set as notification sound");
        host.answerDialog("cancel");
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
        pick(1, "Set as notification sound");
        host.answerDialog("ok");
        host.answerPermissionPrompt(true);
        // Only the first 8 characters, the length of the base name, are compared, because the
        // stored name may carry more after it.
        assertEquals("octave_a", host.defaultSound(RingtoneManager.TYPE_NOTIFICATION).getName().substring(0, 8));

        // write settings refused on the explanation: no system screen, nothing set
        host.setPermission("WRITE_SETTINGS", false);
        pick(0, "Set as alarm sound");
        host.answerDialog("cancel");
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
        host.setPermission("WRITE_SETTINGS", true);

        // Row 5 is a live stream, which is refused with a toast before any permission step.
        pick(5, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(host.defaultSound(RingtoneManager.TYPE_ALARM));

        // a device without a phone radio is not offered the ringtone entry
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Only the menu is opened, so find returns null when the ringtone entry was left out.
        host.longPressRow(0);
        assertNull(AppHost.find(host.contextMenu, "Set as ringtone"));
    }
}
