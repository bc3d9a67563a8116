package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * SetRingtoneService - copies a track (a bundled asset or a downloaded file) to the public Ringtones,
 * Notifications or Alarms folder, adds it to the MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            values.put(columnFor(type), true);
            Uri inserted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type) + "/");
                inserted = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (inserted == null) {
                    throw new IOException("Could not add " + name + " to the media store");
                }
                copy(openTrack(item, folder), getContentResolver().openOutputStream(inserted));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                dir.mkdirs();
                File target = new File(dir, name);
                copy(openTrack(item, folder), new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                inserted = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (inserted == null) {
                    throw new IOException("Could not add " + target + " to the media store");
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, inserted);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            sendBroadcast(error);
        }
    }

    /** The asset at assets/<folder>/<uri>, or the cached copy of a remote file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        File cached = new File(new AudioCacheMap().generatePath(item.uri));
        if (!cached.exists()) {
            throw new IOException("Track is not downloaded: " + item.uri);
        }
        return new FileInputStream(cached);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String columnFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }

    private static String mimeTypeOf(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return "audio/*";
    }
}
