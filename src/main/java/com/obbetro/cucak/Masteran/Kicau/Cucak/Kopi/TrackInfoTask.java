package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * TrackInfoTask - base of the background tasks that fetch the information shown in the track info dialog.
 * It holds the metadata reading that the asset and the remote-file task share.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Reads artist, album and year from a retriever whose data source is set ("" for a missing one). */
    protected static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        TrackMetadata track = new TrackMetadata();
        track.artist = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        track.album = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        track.year = textOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return track;
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String textOf(String value) {
        return value == null ? "" : value;
    }
}
