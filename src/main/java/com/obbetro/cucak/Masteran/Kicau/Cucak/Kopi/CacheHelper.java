package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

/**
 * CacheHelper - what a cache of downloaded audio items offers, keyed by the item's uri.
 */
public interface CacheHelper {

    /** Told whenever the state of a cached item changes. */
    interface CacheListener {
        /**
         * fromUri names the item, as it does in every method here.
         */
        void onItemStateChanged(String fromUri, CacheItem.ItemState newState);
    }

    /**
     * Every lookup and setter is keyed by the item's uri.
     */
    String generatePath(String fromUri);

    String getCacheDirectory();

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem.ItemState getItemState(String fromUri);

    void setItemState(String fromUri, CacheItem.ItemState itemState);

    boolean isItemCached(String fromUri);

    void setItemCached(String fromUri, boolean isCached);

    void setItemPath(String fromUri, String path);

    void setItemProgress(String fromUri, int progress);

    /**
     * Takes the progress and the state of one item in a single call.
     */
    void setItemProgressState(String fromUri, int progress, CacheItem.ItemState state);

    void setListener(CacheListener listener);
}
