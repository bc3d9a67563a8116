package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Playlist - the tracks of one playlist screen, the current track, the play modes and the state of
 * the player on it. Built from resources (Builder), by reading playlist files (PlaylistExpander) or
 * from its JSON file (PlaylistStore).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum SkipReason { MANUAL, COMPLETED, ERROR }

    public String id = "";
    public String folder = "";
    public String title = "";
    public String playlistId = "";
    public String longDescription = "";
    public String shortDescription = "";
    public String viewUrl = "";
    public String ownerClassName = "";
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * This is -1 exactly when the list is empty. Otherwise setItems and setCurrentIndex keep it
     * inside the list.
     */
    private int currentIndex = -1;

    /** Sets the id and the folder of the asset tracks. */
    private void setId(String id) {
        this.id = id;
        folder = folderOf(id);
    }

    /** The folder of a playlist's asset tracks: its id up to the last '/'. */
    private static String folderOf(String id) {
        int slash = id.lastIndexOf('/');
        // For example, "music/rock/list" gives "music/rock". An id without '/' gives "", the
        // assets root.
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    /** The path under assets/ of a track bundled in the folder (none: the assets root). */
    public static String assetPath(String folder, String uri) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /** Replaces the tracks; the first one becomes current. */
    private void setItems(List<AudioItem> tracks) {
        items.clear();
        // The tracks are copied into this list, so later changes to the given list do not reach
        // the playlist.
        items.addAll(tracks);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getEntry(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, and the current track stays as it was.
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Never true while there is no current track, even for index -1.
        return currentIndex != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, where indexOfUri compares only uris. The first match wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * Moves the current index on. COMPLETED: ONE_TRACK stays on the same track, ALL_TRACKS wraps,
     * OFF returns false at the last track (index unchanged). MANUAL and ERROR always wrap.
     * An empty list returns false.
     */
    public boolean next(SkipReason reason) {
        if (items.isEmpty()) return false;
        if (reason == SkipReason.COMPLETED) {
            // With no current track, ONE_TRACK goes on to advance as ALL_TRACKS would.
            if (repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
            if (repeatMode == RepeatMode.OFF && currentIndex >= items.size() - 1) return false;
        }
        // From -1 this lands on 0. At the last track it wraps, so index 4 of 5 becomes 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /** Moves to the previous track, wrapping from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // From -1 (no current track) this also moves to the last track.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /** Puts the tracks in random order; the current track moves to the top and stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The whole list is shuffled first, then the current item is moved back to index 0.
        Collections.shuffle(items);
        if (current != null) {
            // remove(Object) takes out the first element equal to current.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Uris are compared position by position. Titles and other fields are ignored.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) return false;
        }
        return true;
    }

    /** Same playlist, same order and the same current track. */
    public boolean isEqualTo(Object other) {
        if (this == other) return true;
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        // currentIndex counts too, so the same tracks with a different current track are not
        // equal.
        return isSamePlaylist(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * Called right before a service playlist is compared with and replaced by a newly loaded one.
     * A Playlist keeps no state shared between instances, so there is nothing to prepare.
     */
    public static void beginUpdate() {
        // nothing to prepare: every Playlist holds only its own tracks and index
    }

    /** True when any track of the resources is a playlist file, which the manager must expand. */
    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        for (String type : ctx.getResources().getStringArray(typesRes)) {
            // Returns on the first entry of playlist type.
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    /** Builds a Playlist from the four parallel string arrays of a screen, as they are. */
    public static class Builder {
        public String name = "";
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";

        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public Builder(Context ctx) {
        }

        public Builder fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = ctx.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            // The four arrays are read in step, so titles, descriptions and types must be at least
            // as long as files.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // name becomes the id, and with it the folder that asset tracks are read from.
            playlist.setId(name);
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.setItems(tracks);
            return playlist;
        }
    }

    /**
     * Builds a Playlist whose playlist-file tracks (M3U or PLS, a bundled asset or an http(s) URL)
     * are replaced by the entries they list. Runs on a worker thread and can be cancelled.
     */
    public static class PlaylistExpander {
        public String playlistId = "";
        public String longDescription = "";
        public String shortDescription = "";
        public String viewUrl = "";

        private final String id;
        private final String title;
        private final String folder;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        /**
         * These flags are volatile because cancel and the state queries are called from threads
         * other than the one running addTracks.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            folder = folderOf(id);
        }

        /** Adds the tracks, each playlist file replaced by its entries; an unreadable one is left out. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                // A cancel is seen before each entry. A playlist file already being read is
                // finished first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            readPlaylistFile(files[i], titles[i], descriptions[i]);
                        } catch (IOException e) {
                            // An unreadable playlist file is skipped, and the other tracks are
                            // still added.
                            e.printStackTrace();
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // finished is set in finally, so isRunning turns false even when an exception
                // escapes.
                finished = true;
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled or when no track was read. */
        public Playlist build() {
            // Also null when every playlist file failed and no other track was given.
            if (cancelled || tracks.isEmpty()) return null;
            Playlist playlist = new Playlist();
            playlist.setId(id);
            playlist.title = title;
            playlist.playlistId = playlistId;
            playlist.longDescription = longDescription;
            playlist.shortDescription = shortDescription;
            playlist.viewUrl = viewUrl;
            playlist.setItems(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pending until addTracks starts. A cancel does not change this.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /** Reads the M3U or PLS file and adds its entries to the tracks. */
        private void readPlaylistFile(String uri, String entryTitle, String entryDescription) throws IOException {
            ArrayList<String> lines = new ArrayList<>();
            HttpURLConnection connection = null;
            InputStream in;
            if (AudioItem.isWebUri(uri)) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                in = connection.getInputStream();
            } else {
                in = AndromoApplication.getAppContext().getAssets().open(assetPath(folder, uri));
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The byte order mark U+FEFF is stripped, so a file saved with one still
                    // matches "[playlist]" or "#EXTINF:".
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() > 0) lines.add(line);
                }
            } finally {
                in.close();
                if (connection != null) connection.disconnect();
            }

            // A first line "[playlist]" in any case marks a PLS file. Anything else, an empty file
            // included, is read as M3U, and an empty file adds nothing.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                readPls(lines, entryTitle, entryDescription);
            } else {
                readM3u(lines, entryTitle, entryDescription);
            }
        }

        /** M3U: "#EXTINF:secs,Artist - Title" lines, each before its uri line; other # lines are skipped. */
        private void readM3u(List<String> lines, String entryTitle, String entryDescription) {
            String trackTitle = null;
            String length = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    // For example, "#EXTINF:-1 tvg-id=x,Radio One" gives length "-1" and title
                    // "Radio One".
                    length = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                    trackTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    addEntry(line, trackTitle, length, entryTitle, entryDescription);
                    // Title and length apply only to the next uri line, then they are reset.
                    trackTitle = null;
                    length = null;
                }
            }
        }

        /** PLS: "FileN=", "TitleN=" and "LengthN=" lines, taken in the order of N. */
        private void readPls(List<String> lines, String entryTitle, String entryDescription) {
            // Entries are sorted by N, so File2 comes before File10 whatever order the lines are
            // in.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                // Keys are matched in lower case, so File1, FILE1 and file1 are the same key.
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                int field;
                String number;
                if (key.startsWith("file")) {
                    field = 0;
                    // For example, "file12" gives 12. "file" alone or "fileX" fails to parse and
                    // the line is skipped.
                    number = key.substring(4);
                } else if (key.startsWith("title")) {
                    field = 1;
                    number = key.substring(5);
                } else if (key.startsWith("length")) {
                    field = 2;
                    number = key.substring(6);
                } else {
                    continue;
                }
                int n;
                try {
                    n = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    continue;
                }
                String[] entry = entries.get(n);
                if (entry == null) {
                    entry = new String[3];
                    entries.put(n, entry);
                }
                entry[field] = value;
            }
            for (String[] entry : entries.values()) {
                // An entry with only a title or a length and no file is dropped.
                if (entry[0] != null && entry[0].length() > 0) {
                    addEntry(entry[0], entry[1], entry[2], entryTitle, entryDescription);
                }
            }
        }

        /**
         * Adds one entry of a playlist file: an http(s) URL is a FILE track, or a STREAM when the
         * file gives no length or a negative one; anything else is an ASSET in the folder.
         */
        private void addEntry(String uri, String trackTitle, String length, String entryTitle, String entryDescription) {
            AudioItem.TrackType type;
            if (AudioItem.isWebUri(uri)) {
                type = isStreamLength(length) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
            } else {
                type = AudioItem.TrackType.ASSET;
            }
            // The entry's own title wins. Without one, the title given for the playlist file is
            // used.
            String name = trackTitle != null && trackTitle.length() > 0 ? trackTitle : entryTitle;
            tracks.add(new AudioItem(uri, name, entryDescription, type));
        }

        private static boolean isStreamLength(String length) {
            // A missing length, "-1" or a non-number counts as a live stream. "0" or "245" means a
            // file.
            if (length == null || length.length() == 0) return true;
            try {
                return Double.parseDouble(length) < 0;
            } catch (NumberFormatException e) {
                return true;
            }
        }
    }

    /** Reads and writes a Playlist as a JSON file in the app's files dir, with the time it was saved. */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is not a playlist. */
        public void load(Context ctx, String filename) throws IOException {
            // A cancel made before or during the load is kept, not overwritten.
            if (state != State.CANCELLED) state = State.RUNNING;
            try {
                FileInputStream in = ctx.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp makes the whole load fail.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are wrapped, so callers handle a single IOException type.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state != State.CANCELLED) state = State.DONE;
        }

        /** The Playlist read by load. */
        public Playlist toPlaylist(Context ctx) {
            Playlist p = new Playlist();
            // Call this only after a successful load, since json is null before that. Missing
            // fields read as "".
            p.setId(json.optString("id"));
            p.title = json.optString("title");
            p.playlistId = json.optString("playlistId");
            p.longDescription = json.optString("longDescription");
            p.shortDescription = json.optString("shortDescription");
            p.viewUrl = json.optString("viewUrl");
            p.ownerClassName = json.optString("ownerClassName");
            // Only a missing key falls back to the default. A name that is not in the enum makes
            // valueOf throw IllegalArgumentException.
            p.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));

            ArrayList<AudioItem> tracks = new ArrayList<>();
            JSONArray array = json.optJSONArray("tracks");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.optJSONObject(i);
                    // Entries of tracks that are not objects are skipped.
                    if (t == null) continue;
                    AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.TrackType.fromString(t.optString("trackType")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    tracks.add(item);
                }
            }
            p.setItems(tracks);
            // An index outside the loaded tracks is ignored, so the first track stays current.
            p.setCurrentIndex(json.optInt("currentIndex", 0));
            return p;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context ctx, String filename) throws IOException {
            // Unlike load, save overwrites a CANCELLED state.
            state = State.RUNNING;
            // timestamp holds the same time that is written to the file.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("playlistId", playlist.playlistId);
                o.put("longDescription", playlist.longDescription);
                o.put("shortDescription", playlist.shortDescription);
                o.put("viewUrl", playlist.viewUrl);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("updateMode", playlist.updateMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("trackType", item.trackType.name());
                    array.put(t);
                }
                o.put("tracks", array);
                text = o.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of the same name.
            FileOutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
            state = State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
