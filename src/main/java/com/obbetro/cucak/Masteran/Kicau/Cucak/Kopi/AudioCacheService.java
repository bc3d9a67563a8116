/*
 * Keeps a map of audio cache items and drives three helper services (a cache loader, a cache saver
 * and a file downloader) by starting them with intents and hearing their result broadcasts through
 * three receivers that onCreate registers. Requests come in as onStartCommand actions or as direct
 * calls from clients bound through onBind, and each outcome goes back out as an AudioCache
 * broadcast. The receivers and the public methods share the current map, the name of the file it
 * came from, and the file names of the load and save in flight. Each receiver drops results for
 * any other name. switchCache saves the current map first, and the saver receiver loads the
 * pending file once that save ends. onDestroy unregisters the receivers, saves the map back to its
 * file and drops it, so every later accessor falls back to a default.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/***
 *  AudioCacheService - Downloads, stores and keeps track of all audio items.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * External listener, told of every item state change after the STATUS_CHANGE broadcast has
     * gone out; it may be null.
     */
    private CacheHelper.CacheListener listener;
    /**
     * File the current map was loaded from; it stays empty until a load succeeds, and saveCache
     * skips an empty name, so onDestroy writes nothing back before the first load.
     */
    private String cacheFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight; the saver receiver drops broadcasts for any other name, and
     * saveCache refuses to start a second save of the same name.
     */
    private String savingFileName;
    private boolean isSaving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight; it plays the same filtering and de-duplicating role for loads as
     * savingFileName does for saves.
     */
    private String loadingFileName;
    private boolean isLoading;
    /**
     * File that switchCache asked for while the current map is being saved; the saver receiver
     * loads it when that save ends, whether it succeeded, was cancelled or failed.
     */
    private String pendingFileName = "";

    /**
     * Replaced wholesale by the map parcelled in a LOADED broadcast and set to null in onDestroy,
     * which is why nearly every method checks it for null.
     */
    private CacheHelper cache = new AudioCacheMap();

    private final Handler handler = new Handler();
    public AudioCacheService() {
    }

    /**
     * Handles loader results; every branch first checks that the file name matches
     * loadingFileName, so a late result from an earlier load cannot replace the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;

                // Remembering the name lets onDestroy and switchCache save the map back to the
                // file it came from.
                cacheFileName = filename;
                cache = (AudioCacheMap) intent.getParcelableExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUDIO_CACHE");
                if (filename.equals(pendingFileName)) pendingFileName = "";
                // The map is a new instance, so the same forwarding listener onCreate sets is
                // attached again; without this, its state changes would reach neither the
                // STATUS_CHANGE broadcast nor the external listener.
                cache.setListener(new CacheListener() {
                    @Override
                    public void onItemStateChanged(String fromUri, CacheItem.ItemState newState) {
                        sendStatusChange(fromUri, newState);
                        if (listener != null)
                            listener.onItemStateChanged(fromUri, newState);
                    }
                });
                Intent broadcast = new Intent();
                broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The in-flight markers are cleared only after the broadcast; loadCache refuses a
                // name equal to loadingFileName, so clearing it lets the same file be loaded again
                // later.
                isLoading = false;
                loadingFileName = "";
            }
            else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                // On cancel or error the previous map and cacheFileName stay in place; only the
                // waiting state is cleared.
                sendCancelled(filename);
                isLoading = false;
                loadingFileName = "";
            }
            else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                sendError();
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles saver results; all three outcomes end the save and then start any pending load, so a
     * switch requested through switchCache goes ahead even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                Intent broadcast = new Intent();
                broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                isSaving = false;
                savingFileName = "";
                // For example, switchCache("b.dat") while "a.dat" is current sets pending to
                // "b.dat" and saves "a.dat"; when SAVED for "a.dat" arrives here,
                // loadCache("b.dat") starts the loader and pending is cleared.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                sendCancelled(filename);
                isSaving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                sendError();
                isSaving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item states, ignoring any URI the current map does not
     * hold, such as one from a map that was switched out. The DOWNLOADING test stands apart from
     * the if/else chain below, but since the actions differ, at most one branch runs per
     * broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;
                String toPath = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH");
                cache.setItemState(fromUri, CacheItem.ItemState.DOWNLOADING);

                Intent broadcast = new Intent();
                broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH", toPath);
                sendBroadcast(broadcast);
            }
            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;
                String toPath = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH");
                // Marking the item cached before its state changes means it already counts as
                // cached when its state becomes DOWNLOADED.
                cache.setItemCached(fromUri, true);
                cache.setItemState(fromUri, CacheItem.ItemState.DOWNLOADED);

                // The flag that download put on the downloader intent comes back here and is
                // passed on unchanged with the result.
                boolean autoplay = intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false);

                // Notify that the download has finished
                Intent broadcast = new Intent();
                broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH", toPath);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
            else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;
                // A cancelled download only changes the item's state; no AudioCache broadcast is
                // sent from here.
                cache.setItemState(fromUri, CacheItem.ItemState.CANCELLED);
            }
            else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri)) return;
                cache.setItemState(fromUri, CacheItem.ItemState.ERROR);

                // A message from the downloader is sent in the FILE extra of the ERROR broadcast;
                // without one, sendError sends an empty FILE.
                String errorMessage = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILE", errorMessage);
                    sendBroadcast(broadcast);
                }
                else sendError();
            }
        }
    }

    /**
     * Hands the current map, parcelled into the intent, to AudioCacheSaver; the result comes back
     * through the saver receiver. An empty name, a null map or a name already being saved starts
     * nothing.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);

            isSaving = true;
            savingFileName = filename;
            startService(saverIntent);
        }
    }

    /**
     * The accessors from here on pass through to the map and fall back to a neutral value ("", an
     * empty item, NONE or false) or do nothing once onDestroy has set it to null.
     */
    @Override
    public final String generatePath(String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getItemPath(fromUri) : "";
    }

    @Override
    public final String getItemName(String fromUri) {
        return cache != null ? cache.getItemName(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) { return cache != null && cache.hasItem(fromUri); }

    @Override
    public final CacheItem.ItemState getItemState(String fromUri) {
        return cache != null ? cache.getItemState(fromUri) : CacheItem.ItemState.NONE;
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.ItemState itemState) {
        if (cache != null) cache.setItemState(fromUri, itemState);
    }

    @Override
    public final boolean isItemCached(String fromUri) { return cache != null && cache.isItemCached(fromUri); }

    @Override
    public final void setItemCached(String fromUri, boolean isCached) {
        if (cache != null) cache.setItemCached(fromUri, isCached);
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cache != null) cache.setItemPath(fromUri, path);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) cache.setItemProgress(fromUri, progress);
    }

    @Override
    public final void setItemProgressState(String fromUri, int progress, CacheItem.ItemState state) {
        if (cache != null) cache.setItemProgressState(fromUri, progress, state);
    }

    /**
     * Writes the position field straight onto the item the map returns, and only for a URI the map
     * holds; no state-change notice is sent from here.
     */
    public final void setPlaybackPosition(String uri, int position) {
        if (cache != null && cache.hasItem(uri)) cache.getItem(uri).position = position;
    }

    /**
     * Replaces the external listener; passing null stops forwarding, while the map's own
     * forwarding listener stays attached.
     */
    @Override
    public final void setListener(CacheHelper.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service itself through this binder and call its public methods
        // directly.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already supplies a map; this also replaces the shared EMPTY map,
        // so it is never changed in place.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Every state change is sent out as a STATUS_CHANGE broadcast first and then passed to the
        // external listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onItemStateChanged(String fromUri, CacheItem.ItemState newState) {
                sendStatusChange(fromUri, newState);
                if (listener != null)
                    listener.onItemStateChanged(fromUri, newState);
            }
        });

        // BroadcastListener for DOWNLOADED, DOWNLOADING, CANCELLED and ERROR
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.broadcast.ERROR");
            // An intent matches only if the filter lists every category it carries, so this lets
            // through broadcasts sent with CATEGORY_DEFAULT, as this service's own are.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, filter);
        }

        // BroadcastListener for SAVED, CANCELLED and ERROR
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // A new receiver starts with no save in flight, so it does not wait for a result
                // that will never reach it.
                isSaving = false;
                savingFileName = "";
            }
        }

        // BroadcastListener for LOADED, CANCELLED and ERROR
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 a receiver can be registered with an export flag, and RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out of it; older versions have no such flag and use the
     * two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers go first, so the final save's result is never heard here.
     */
    @Override
    public void onDestroy() {
        // Unregister downloaderReceiver
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister saverReceiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        // Unregister loaderReceiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // savingFileName was cleared just above, so this save runs even if a save of the same file
        // was in flight; an empty cacheFileName means nothing is saved.
        saveCache(cacheFileName);

        // The listener is removed before the map is dropped, so the map no longer holds a
        // reference to this service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    /**
     * Generic ERROR broadcast with an empty FILE extra, used when no message or file name is at
     * hand.
     */
    final void sendError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The state goes out as its enum name string, so newState must be non-null.
     */
    final void sendStatusChange(String fromUri, CacheItem.ItemState newState) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.STATUS", newState.name());
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    final void sendCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader with just the file name; the loaded map arrives through the loader
     * receiver, which swaps it in. Nothing starts for an empty name, a null map (after onDestroy)
     * or a name already being loaded.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME", filename);
            isLoading = true;
            loadingFileName = filename;
            startService(loaderIntent);
            // A pending request for this same file is now being served, so it is dropped to keep
            // the saver receiver from loading it a second time.
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * The name must be non-null. With no current file it loads directly; with a different file it
     * saves the current one and leaves the new name pending for the saver receiver; with the same
     * file it only drops any pending request.
     */
    public final void switchCache(String filename) {
        if (filename.length() <= 0) return;

        if (cacheFileName == null || cacheFileName.length() == 0)
            loadCache(filename);
        else if (!filename.equals(cacheFileName)) {
            // Save the current cache first; the pending one is loaded once saving ends
            pendingFileName = filename;
            saveCache(cacheFileName);
        }
        else pendingFileName = "";
    }

    /**
     * The intent and its action are dereferenced without checks, so every start request must carry
     * an action; unknown actions do nothing, and START_NOT_STICKY asks the system not to restart
     * the service on its own after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.START")) {
            // No action needed
        }
        else if (action.equals("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
            // With no FILENAME extra, saving and loading both use the same default file name.
            saveCache(filename == null || filename.length() == 0 ? "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi_cache.dat" : filename);
        }
        else if (action.equals("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0 ? "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi_cache.dat" : filename);
        }
        else if (action.equals("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.SET_ITEM")) {
            // No action needed
        }
        else if (action.equals("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.OVERWRITE", false);  // false = use cache
            boolean autoplay = intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true when the item is already cached with its file present, or when a download was
     * handed to FileDownloader; it returns false for a null map, an empty URI or no network.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // A cached item whose file has gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isItemCached(fromUri)) {
            String toPath = cache.getItemPath(fromUri);
            if ((new File(toPath)).exists()) {
                cache.setItemState(fromUri, CacheItem.ItemState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH", toPath);
                broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }

        // Without a network the method returns false and leaves the item's state as it was.
        if (NetworkUtils.isAvailable()) {
            // The item is QUEUED before the downloader starts; the downloader's broadcasts then
            // move it to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR.
            cache.setItemState(fromUri, CacheItem.ItemState.QUEUED);

            // Make sure the path exists
            File cacheDir = new File(cache.getCacheDirectory());
            // The result of mkdirs is not checked; it also returns false when the directory
            // already exists.
            cacheDir.mkdirs();

            // Generate unique filename
            String toPath = cache.generatePath(fromUri);
            // The path is stored before the downloader starts, so the line below reads it back and
            // the item keeps it for later lookups.
            cache.setItemPath(fromUri, toPath);

            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH", cache.getItemPath(fromUri));
            downloaderIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", autoplay);
            downloaderIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimes = new ArrayList<>();
            unacceptableMimes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
            startService(downloaderIntent);
            return true;
        }

        return false;
    }

    /**
     * Returns false for a null map, an empty URI, no network or an item not marked cached; it
     * returns true otherwise, even though the deletion itself finishes later through the callback.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 ||
                !NetworkUtils.isAvailable() || !cache.isItemCached(fromUri)) {
            return false;
        }

        final String toPath = cache.getItemPath(fromUri);
        // An item marked cached but with no stored path is reported as handled, and its state is
        // left unchanged.
        if (toPath == null || toPath.length() <= 0) return true;

        // The result of the deletion comes back through the callback, which sends DELETED on
        // success and ERROR on failure.
        if ((new File(toPath)).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean isDeleted) {
                    if (isDeleted) {
                        // Inform item that it is not in cache anymore, unless onDestroy has
                        // released the cache while the file was being deleted
                        if (cache != null) {
                            cache.setItemCached(fromUri, false);
                            cache.setItemState(fromUri, CacheItem.ItemState.READY);
                        }
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.DELETED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    } else {
                        // This ERROR carries the message in ERROR_MESSAGE and the URI in FILE,
                        // unlike the downloader path, which puts the message in FILE.
                        String msg = getString(R.string.unable_to_delete_file, toPath);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ERROR_MESSAGE", msg);
                        broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    }
                }
            });
            task.execute(toPath);
        } else {
            // Inform item that it is not in cache anymore
            cache.setItemCached(fromUri, false);
            cache.setItemState(fromUri, CacheItem.ItemState.READY);
        }

        return true;
    }

    /**
     * Only an item that is DOWNLOADING gets a CANCEL request sent to FileDownloader; QUEUED and
     * every other state are left alone. When the downloader reports back, the downloader receiver
     * sets the item to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.ItemState itemState = cache.getItemState(fromUri);
        if (itemState == CacheItem.ItemState.QUEUED) {
            // Queued items are left as they are
        } else if (itemState == CacheItem.ItemState.DOWNLOADING) {
            Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }
}
