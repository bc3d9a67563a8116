package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * TrackMetadata - artist, album and year read from an audio file ("" when unknown).
 */
public class TrackMetadata {
    public String artist = "";
    public String album = "";
    public String year = "";
}
