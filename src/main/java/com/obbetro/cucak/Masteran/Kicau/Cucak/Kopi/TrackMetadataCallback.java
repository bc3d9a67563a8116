package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * TrackMetadataCallback - receives the result of AssetFetchTask or MetadataFetchTask on the main thread.
 */
public interface TrackMetadataCallback {
    /** track is null when the file could not be read. */
    void onTrackMetadata(TrackMetadata track);
}
