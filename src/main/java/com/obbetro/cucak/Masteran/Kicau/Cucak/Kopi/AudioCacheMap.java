/*
 * Keeps one CacheItem per uri in a HashMap and answers the CacheHelper queries from it. Readers
 * never add entries, but every setter creates the entry on first use, so hasItem turns true after
 * any set call. State changes are reported to a single optional listener. The same fields are
 * written in the same order to JSON, for the files of AudioCacheSaver and AudioCacheLoader, and to
 * a Parcel, for the intents that carry the map to and from them. The listener is in neither form,
 * so a map read back has none until setListener is called.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioCacheMap - the cache records of audio items, keyed by uri. Files live under the app's cache
 * folder in "audio". Parcelable so it can travel to the loader and saver services.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {
    /**
     * One shared instance; calling a setter on it changes it for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The item of the uri, added when the map does not know it yet. */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Path of the cached file: the cache directory, the hex hash of the uri and its extension. */
    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // The name is the uri's String hashCode in hex, so the same uri always maps to the same
        // path. A negative hash prints in its eight-digit two's-complement form; for example -1
        // becomes ffffffff.
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri gives the empty string, not null, so getItemName then yields an empty
        // name.
        return item != null ? item.path : "";
    }

    @Override
    public String getItemName(String fromUri) {
        return new File(getItemPath(fromUri)).getName();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // For an unknown uri a fresh empty item is returned without being stored, so changes made
        // to it are not kept in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public CacheItem.ItemState getItemState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.ItemState.NONE;
    }

    @Override
    public void setItemState(String fromUri, CacheItem.ItemState itemState) {
        CacheItem item = obtainItem(fromUri);
        // The listener hears only real changes; setting the current state again is silent.
        if (item.state != itemState) {
            item.state = itemState;
            if (listener != null) listener.onItemStateChanged(fromUri, itemState);
        }
    }

    @Override
    public boolean isItemCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public void setItemCached(String fromUri, boolean isCached) {
        obtainItem(fromUri).downloaded = isCached;
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        obtainItem(fromUri).path = path;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public void setItemProgressState(String fromUri, int progress, CacheItem.ItemState state) {
        // Progress is stored before the state, so a listener told of the new state already finds
        // the new progress.
        setItemProgress(fromUri, progress);
        setItemState(fromUri, state);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /** The items as JSON, the form the saver writes to its file. */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iteration follows HashMap order, so the items in the array follow no fixed order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("downloaded", item.downloaded);
            json.put("state", item.state.name());
            json.put("path", item.path);
            json.put("progress", item.progress);
            json.put("position", item.position);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /** A map read back from the JSON of {@link #toJson()}. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            // obtainItem merges repeated uris: a later entry overwrites the fields of the earlier
            // one.
            CacheItem item = map.obtainItem(itemJson.getString("uri"));
            item.downloaded = itemJson.getBoolean("downloaded");
            item.state = CacheItem.ItemState.valueOf(itemJson.getString("state"));
            item.path = itemJson.getString("path");
            item.progress = itemJson.getInt("progress");
            item.position = itemJson.getInt("position");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so createFromParcel knows how many records to read. Each record's
        // fields must be read back in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                CacheItem item = map.obtainItem(in.readString());
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.ItemState.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
