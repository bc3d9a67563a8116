/*
 * Runs as an IntentService, so load requests are handled in turn on one worker thread. The result
 * goes back only as a broadcast that receivers match by action and the default category. The file
 * name is echoed so a receiver can tell which load finished. A LOADED broadcast carries the map as
 * a parcelable; an ERROR one carries no map.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AudioCacheLoader - reads an AudioCacheMap from its JSON file in the app's files dir (a missing
 * file gives an empty map) and broadcasts LOADED with the file name and the map, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
        // The name is resolved inside the app's private files directory, the same place
        // AudioCacheSaver writes to.
        File file = new File(getFilesDir(), filename);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);
        try {
            // A missing file is not an error: a first run gets an empty map and still a LOADED
            // broadcast.
            AudioCacheMap cache = file.exists() ? AudioCacheMap.fromJson(new JSONObject(readFile(file))) : new AudioCacheMap();
            broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 8192-byte reads still decodes whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
