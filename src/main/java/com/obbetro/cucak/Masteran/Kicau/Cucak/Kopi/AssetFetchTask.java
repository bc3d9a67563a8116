package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * AssetFetchTask - reads artist, album and year of a track bundled in the app's assets.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackMetadataCallback callback;

    public AssetFetchTask(TrackMetadataCallback cb) {
        callback = cb;
    }

    /** Returns the TrackMetadata, or null when the asset could not be read. Closes the descriptor. */
    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. This task owns it and closes it in finally.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result is passed on as it is; the callback then fills empty strings.
        callback.onTrackMetadata((TrackMetadata) result);
    }
}
