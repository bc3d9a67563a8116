package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * CacheItem - the cache record of one audio item: whether its file is downloaded, where it is,
 * the download progress, its state and the stored playback position.
 */
public class CacheItem {
    public enum ItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /**
     * A new item starts in state NONE, with an empty path and zero progress and position.
     */
    public ItemState state = ItemState.NONE;
    public String path = "";
    public int progress;
    public int position;

    /**
     * Each call returns a new instance with those defaults.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
