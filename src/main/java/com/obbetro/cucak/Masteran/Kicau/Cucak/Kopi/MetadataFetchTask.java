package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * MetadataFetchTask - reads artist, album and year of a remote audio file from its URL.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    private final TrackMetadataCallback callback;

    public MetadataFetchTask(TrackMetadataCallback cb) {
        callback = cb;
    }

    /** Returns the TrackMetadata, or null when the file could not be read. */
    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad or unreachable URL throws a RuntimeException here, and the task then returns
            // null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on both the success and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackMetadata((TrackMetadata) result);
    }
}
