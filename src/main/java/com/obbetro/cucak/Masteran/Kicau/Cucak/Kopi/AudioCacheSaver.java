/*
 * Runs as an IntentService that takes the file name and the parcelled map from the intent and
 * answers only by broadcast. The broadcast's action is SAVED unless serialising or writing threw.
 * It echoes the file name but not the map.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * AudioCacheSaver - writes an AudioCacheMap as JSON to a file in the app's files dir and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUDIO_CACHE");

        String action = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.SAVED";
        try {
            // The JSON is built before the file is opened, so a JSONException leaves any earlier
            // file untouched.
            String json = cache.toJson().toString();
            // FileOutputStream replaces the file's old content. The file sits in the files
            // directory that AudioCacheLoader reads from.
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), filename)), "UTF-8");
            try {
                writer.write(json);
            } finally {
                writer.close();
            }
        } catch (IOException | JSONException e) {
            action = "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.ERROR";
        }

        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
