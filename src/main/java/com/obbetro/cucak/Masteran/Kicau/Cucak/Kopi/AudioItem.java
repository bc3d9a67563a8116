package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * AudioItem - one track of a playlist: its uri, texts, metadata and track type. Parcelable so it
 * can be kept in a saved instance state.
 */
public class AudioItem implements Parcelable {

    /** Track types; the strings of R.array.*_track_types are these names. */
    public enum TrackType {
        ASSET,      // bundled asset under assets/<playlist folder>/
        FILE,       // remote file
        STREAM,     // live stream
        PLAYLIST;   // playlist file (M3U or PLS)

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by the string (any case); FILE for null or an unknown name. */
        public static TrackType fromString(String s) {
            if (s == null) return FILE;
            try {
                // trim and Locale.US uppercasing turn " stream " and "Stream" into STREAM,
                // whatever the device locale.
                return valueOf(s.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return FILE;
            }
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        // Null arguments become "", so the methods below can call startsWith and equals on these
        // fields.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    public boolean isLocalAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // Assets are never downloadable; other types need an http or https uri.
        return trackType != TrackType.ASSET && hasShareableUri();
    }

    public boolean hasShareableUri() {
        return isWebUri(uri);
    }

    static boolean isWebUri(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        // Items match on uri and title only. Description, metadata and type are not compared.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null matches nothing.
        if (a == null || b == null) return a == b;
        return a.isSameAs(b);
    }

    /** A new item with "" everywhere and FILE type; it matches no real row. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order createFromParcel reads, with the type last, by name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // An unknown type name becomes FILE. Null texts become "" in the constructor, but
            // artist, album and year are set afterwards exactly as read.
            AudioItem item = new AudioItem(uri, title, description, TrackType.fromString(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
