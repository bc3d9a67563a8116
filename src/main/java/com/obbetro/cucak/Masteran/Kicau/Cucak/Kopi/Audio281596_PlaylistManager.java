package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that services requests to load/expand/save Playlists
 */
public class Audio281596_PlaylistManager extends IntentService {

    /**
     * This is shared between the service's worker thread and callers of the static accessors. LOAD
     * and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static volatile Playlist playlist;
    private volatile Playlist.PlaylistStore storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    static Playlist getPlaylist() { return playlist; }

    /**
     * Gets the status of playlist load/save operations.
     *
     * @param context (ContextWrapper) the current application context.
     * @return PlaylistStatus The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status lives in private shared preferences, not just in the field, so other
        // components can read it through this static method without binding to the service. The
        // file name and the "STATUS" key must match those in setStatus.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager",
                Context.MODE_PRIVATE);
        // Until any operation has run, the key is absent and UNKNOWN is returned. valueOf throws
        // if the stored text is not a PlaylistStatus name.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Checks if a <c>Playlist</c> is being expanded.
     * @param context (ContextWrapper) the application context.
     * @return (boolean) <c>true</c> if a <c>Playlist</c> is being expanded in the background,
     * <c>false</c> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a <c>Playlist</c> is being loaded or expanded.
     * @param context (ContextWrapper) the application context.
     * @return (boolean) <c>true</c> if a <c>Playlist</c> is being loaded or expanded in
     * the background, <c>false</c> otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if a <c>Playlist</c> is being saved or expanded.
     * @param context (ContextWrapper) the application context.
     * @return (boolean) <c>true</c> if a <c>Playlist</c> is being saved or expanded in
     * the background, <c>false</c> otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist(Playlist playlist) { Audio281596_PlaylistManager.playlist = playlist; }

    /**
     * Creates an instance of PlaylistManager service.
     */
    public Audio281596_PlaylistManager() {
        super("Audio281596_PlaylistManager");
    }

    /*
     **************************************************************************
     * IntentService overrides
     **************************************************************************
     */

    @Override
    public void onCreate() { super.onCreate(); }

    /**
     * A save is left running so the file is not cut off halfway. A load or expand still pending or
     * running is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any background work.  Don't cancel if saving though.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistStore.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread, one intent at a time. Handling CANCEL here lets it reach a load or expand
            // that is already running instead of waiting in the queue behind it. The cancelled,
            // storage and expander fields are volatile for this hand-over.
            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Expedite cancellation requests
                cancelled = true;
                // Marking the store cancelled and cancelling the expander stops whichever
                // operation holds them now. The flag set above also makes an expand that reaches
                // its check later give up.
                if (storage != null) storage.state = Playlist.PlaylistStore.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME");

                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // If cancelled while loading, the entire operation is moot.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Ensure status set to cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent successIntent =
                                    new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(loadedPlaylist);
                            successIntent.putExtra(
                                    "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME",
                                    filename);

                            sendBroadcast(successIntent);
                        }
                    }
                    else {
                        // A null result without cancellation means loadPlaylist already recorded
                        // why, as NOT_FOUND, STALE or ERROR_LOADING. That status is sent so
                        // receivers can tell the reasons apart.
                        final Intent failIntent =
                                new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.STATUS",
                                status.name());
                        failIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(failIntent);
                    }
                }
                else {
                    // Can't load a Playlist without the filename because the service
                    // doesn't keep track of it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Audio281596_PlaylistManager.getPlaylist();

                Playlist expanded = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // The tracks are passed as the resource IDs of string-array resources
                    // holding the TrackFiles, Titles, Descriptions and Track types.
                    final int filesResId = intent.getIntExtra(
                            "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(
                            "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // This check covers only a CANCEL that arrived before expansion started.
                    // Cancelling the expander during addTracks or build is caught by the check
                    // after it.
                    if (cancelled) {
                        // Ensure status set to cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Load the strings and use the PlaylistExpander helper class.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.playlistId = playlist.playlistId;
                                playlistExpander.longDescription = playlist.longDescription;
                                playlistExpander.shortDescription = playlist.shortDescription;
                                playlistExpander.viewUrl = playlist.viewUrl;
                                expanded = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence even if build produced a result, so a
                    // cancelled expansion is never published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            final Intent successIntent =
                                    new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getPlaylist see it.
                            Audio281596_PlaylistManager.setPlaylist(expanded);
                            successIntent.putExtra(
                                    "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            sendBroadcast(successIntent);
                        }

                        // The save happens after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME");
                // If no playlist is loaded, or the filename is null or empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio281596_PlaylistManager.getPlaylist(), filename);
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
     **************************************************************************
     * Private methods
     **************************************************************************
     */

    /**
     * Loads the playlist from the given file.
     *
     * @param filename (String) the filename of the <c>Playlist</c>.
     * @param maxAgeMillisecs (long) the max age in milliseconds between timestamp and current time.
     * @return The loaded Playlist, or <c>null</c> if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistStore();
        if (storage != null) {
            try {
                // "now" is read before the load, so the time the load itself takes never counts
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);
                // A store that ends up cancelled without throwing leaves the status unchanged
                // here, for the caller to set.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // If too old, then consider it outdated.  Note maxAgeMillisecs
                    // of 0 implies do not care about age.
                    long ageMillisecs = now - storage.timestamp;
                    // Accepted only when the load time is not before the stored timestamp and the
                    // gap is within the limit, both ends inclusive. With the default of 86400000
                    // ms (24 hours), a file saved 86400000 ms before "now" is still fresh and one
                    // saved a millisecond earlier is stale. A timestamp in the future gives a
                    // negative age and counts as stale unless maxAgeMillisecs is zero or negative.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (storage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return playlist;
    }

    /**
     * Save the <c>Playlist</c>.  Broadcasts the file name with
     * the PLAYLIST_SAVED broadcast on success.
     *
     * @param filename (String) the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Failing any of these preconditions, or an IOException during save, ends in the same
        // ERROR_SAVING broadcast below. Only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStore(playlist);
            if (storage == null) return;

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent successIntent =
                        new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(successIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status in memory and also saves it to shared prefs so it can
     * be retrieved by other Services/Activities.
     *
     * @param status (PlaylistStatus) the current status of service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Set status in shared prefs
        final SharedPreferences prefs = getSharedPreferences(
                "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows, and a receiver that reads getStatus sees it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status and the given data.
     *
     * @param filename (String, optional) filename that was being loaded or saved.
     * @param playlistId (String, optional) id of playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent failIntent =
                new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.ERROR");
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read when the broadcast is built, so setStatus must be called before
        // broadcastError for the error to carry the right reason.
        failIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            failIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            failIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(failIntent);
    }
}
