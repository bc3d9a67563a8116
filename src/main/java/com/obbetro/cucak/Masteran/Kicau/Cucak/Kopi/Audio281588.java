/*
 * Shows an audio playlist with playback controls. It drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService, and it loads, expands and saves the playlist by
 * sending intents to Audio281588_PlaylistManager and reading back its broadcasts. onStart binds
 * both services and registers four receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them. The playlist field is shared with the service: on connection or after a load,
 * the activity either hands its list over or adopts the service's own instance. A per-row context
 * menu, keyed by group number, sets ringtones behind permission steps, shares, shows track info,
 * downloads and controls playback.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio281588 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRunPending = true;
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music_controls layout. It keeps the int default of 0 until a swatch background other than -1
     * arrives.
     */
    private int controlsBackgroundColor;

    /**
     * Shared by every instance of this activity; isParentReachable returns its answer for the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Last text handed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and put back on recreation. The Stopped and now-playing branches of
     * AudioServiceReceiver compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Service instance unwrapped from the binder on connection. onServiceDisconnected and onStop
     * clear only the bound flags, so this reference lives on until onDestroy nulls it. Code that
     * reaches the service tests this field for null, directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the connection
     * drops. The track context menu offers download, cancel and delete entries only while it is
     * true.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service unwrapped from the binder. Unbinding clears only cacheServiceBound, so this
     * reference outlives the binding. The download and delete handlers fall back to intents when
     * it is null, and cancel does nothing then.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background scan started each time the cache service connects and cancelled in onStop; its
     * loops check isCancelled between items, so a cancel stops the scan at the next row.
     */
    private UpdateCacheStatusTask cacheStatusTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is first created. onPrepareDialog
     * fills its fields and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, saved under "TrackInfoScrollY" and
     * reapplied by a posted scrollTo once the description is set. showTrackInfoDialog resets it to
     * 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections, set by showTrackInfoDialog and saved and restored with
     * the instance state, so a recreated dialog shows the same content. An empty or null value
     * hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The group 6 context-menu handler sets it before
     * showDialog(3), and onPrepareDialog reads it to choose a fetch task. showTrackInfoDialog, the
     * progress dialog's cancel and onDestroy clear it. It is parcelled into the saved state only
     * while non-null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or destroying
     * the activity cancels it with interruption; showTrackInfoDialog drops the reference once
     * results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address that isNewStreamUrl treats as already failed. A later info request for it
     * opens the dialog with empty info instead of starting another page fetch. It is carried
     * across recreation under the key "LastBad7Html".
     */
    volatile String lastFailedStreamUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * manager service. Only then does onCreate load the saved file, onRestart reload, and onStop
     * save through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts track 0. onCreate sets it
     * to false, and both readers clear it once they act.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    /**
     * Assigned in onCreate. Later handlers call trackList.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu while refreshActionPending is set, otherwise
     * null. startRefreshAnimation expands its action view and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * replays it and stopRefreshAnimation clears it; it is saved as "StartProgressWhenActionReady"
     * so the request survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshActionPending;

    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel. It gates the
     * section filling in onPrepareDialog and the scroll save in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    /**
     * List the screen shows. It may be replaced by the service's own instance on connection, or by
     * the list the manager service loaded or expanded, so code should read this field again rather
     * than keep its own copy.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the theme index through ColorHelper; the share handlers pass it
     * to ColorHelper.getAppName for their fallback text.
     */
    int themeIndex = -1;

    /**
     * Ringtone request waiting on a permission step: the menu group (1 ringtone, 2 notification, 3
     * alarm) and the track index. -1 in either means nothing is pending. The permission paths
     * reset both to -1 when they finish or are declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private AudioPlayerType audioPlayerType = AudioPlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so repeated shuffle and repeat toggles update one toast
     * object rather than creating new ones.
     */
    private Toast toast = null;
    /**
     * Active and inactive tint for the control icons and text. Both start at the same fixed value
     * until applyToolbarColors derives them from the toolbar theme or swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected, and serviceBindRequested is raised when a
     * bind starts. Either one makes onStop call unbindService, after which both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu entries. The ringtone entry also needs telephony, and
     * onContextItemSelected rechecks each switch before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keeps the share item in the options menu as an always-visible action; when false the item is
     * removed.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blinking current-time label used while paused; the blink runnable flips it on
     * each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfoDialog and the fetch error paths in onPrepareDialog post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation noted in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Runs once the activity binds to AudioService, at the start from onStart or when a track is
     * picked while unbound. It hands the activity's playlist to an idle service, or adopts the
     * service's instance if it plays the same list. In both cases a pending resume is cleared so that
     * binding never starts audio by itself.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalServiceBinder holding the service in serviceRef; get() yields
            // the AudioService instance the rest of the activity calls.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and play/pause buttons now that the service can be
            // queried.
            updateSeekBar();
            // A paused service starts the blinking of the current-time label, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playbackList = audioService.getPlaylist();
                if (playbackList == null || playbackList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(playbackList)) {
                    playlist = playbackList;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    // The adapter is switched to the service's instance too, so the rows are drawn
                    // from the same object whose current index the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playbackList);
                    }
                }
                // A pending refresh starts the first track once the service is available.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // The icons reflect the stored modes from shared preferences, not the service's own
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service in onStart. Each connection selects this screen's cache file and
     * starts a fresh UpdateCacheStatusTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects this screen's cache file before the status scan runs, so the scan reads and
            // updates entries in that file.
            cacheService.switchCache("Audio281588_cache.dat");
            // A new scan starts on each connection. The task reads the activity's fields from its
            // background thread, so its activity field is set before execute.
            cacheStatusTask = new UpdateCacheStatusTask();
            cacheStatusTask.activity = Audio281588.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheService itself is kept; only the bound flag and cacheHelper are cleared.
            cacheHelper = null;
        }
    };
    /**
     * Each tick toggles the current-time label. Starting from blinkOn false, the first tick hides
     * the label and sets blinkOn, and the next shows it again. Code that stops the timer also sets
     * the label visible, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Redraws the seek bar and elapsed time, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on its own after a pause or stop. A position of -1
     * is passed to the bar as is and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item and wraps it in the listening_to string. With a title, any
     * artist, album and year follow in parentheses, comma-separated in that order: title "Song",
     * artist "Ann" and album "Live" give "Song (Ann, Live)", and album alone gives "Song (Live)".
     * Without a title, the URI alone is used with no details, and a null item gives an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artistName = item.artist;
                String albumTitle = item.album;
                String itemYear = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artistName;
                        if (hasAlbum) {
                            text = text + ", " + albumTitle;
                        }
                        if (hasYear) {
                            text = text + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        text = text + albumTitle;
                        if (hasYear) {
                            text = text + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        text = text + itemYear;
                    }
                    text = text + ")";
                }
                // A shareable URI is appended after a space only in the titled case, so "Song
                // (Ann, Live)" becomes "Song (Ann, Live) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Sets a track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is granted.
     * requestCode is the context-menu group: 1 for ringtone, 2 for notification, 3 for alarm.
     * trackIndex is the track's playlist index, taken from the menu item id, and it is passed on as
     * the first argument of startSetRingtoneService.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Stored before the check, so the rationale dialog and onRequestPermissionsResult can find
        // the request after the permission UI returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Permission already held: act at once, then clear the pending request. Request codes
            // other than 1 to 3 fall through without starting anything.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // The system advises an explanation, so it is shown first and the request is made only
            // if the user confirms. The request code is pendingRequestCode, so
            // onRequestPermissionsResult receives the menu group.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio281588.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The Cancel button or any other button drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: ask directly, with the menu group as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the manager service to load the playlist file, accepting a copy no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; the latter falls back to expanding from resources.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.LOAD",
                null, this, Audio281588_PlaylistManager.class);
        playlistIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME",
                "Audio281588_playlist.json");
        playlistIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Fills the info fields and shows dialog 2 for a finished fetch. The fetch references are
     * cleared at once; the dialog work is posted to the handler, which removes progress dialog 3
     * and then builds the text. Artist, album and year are set empty here, so onPrepareDialog
     * hides those sections for dialogs built by this method.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lsp = System.getProperty("line.separator");
                    // The check compares references with the object TrackInfo.empty() returns.
                    // With real info, the title gains the stream title after a blank line when
                    // there is one, and a block lists online status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lsp + lsp + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((info.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lsp
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lsp
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lsp
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lsp
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both lists and stores it. A null or empty toastText shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's
                // freshly shuffled list; when both fields hold the same instance, this avoids
                // shuffling it twice. The mode name is then committed synchronously under
                // "PLAYLIST_MODE", where getShuffleMode reads it back.
                boolean modifyList = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (modifyList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences sp = getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the icon, and
     * commits the mode name under "REPEAT_MODE" for getRepeatMode. Menu calls pass null to skip
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences sp = getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS uses the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissal by back press or by touching outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        Dialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this screen's list, so a service playing another list leaves play visible
     * here. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is known, the URI is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * False for a null URI or one equal to the last stream whose info could not be fetched. Any
     * other string counts as new, including the empty string.
     */
    private boolean isNewStreamUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastFailedStreamUrl);
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * with request code 50. onActivityResult continues the ringtone flow from there with the saved
     * group and index; declining or cancelling drops them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi"));
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the given playlist in line with the one the service is currently playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Playlist.beginUpdate runs before the comparison. When the service already holds the
        // activity's list, no index search is needed. When it holds a different list, the method
        // returns unless the new list is the same playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index while it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, service index -1 with the playing item at
                    // position 5 of the new list selects 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            newIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's player state, then replaces the service's list
                // with the error count reset. When the service has no list, the new list is handed
                // over unchanged.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch text color of -1 means none. The active color then comes from the toolbar theme's
     * icon color, or keeps its previous value when no toolbar theme is set. The inactive color is
     * derived from the active one through the theme, or equals it without one. Shuffle and repeat
     * get the inactive color here until their update methods retint them.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeAttributes.getIconColor(ThemeAttributes.obtainStyle(this, theme));
            }
        } else {
            primaryColor = swatchBodyTextColor;
        }

        secondaryColor = primaryColor;
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainStyle(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * trackIndex is the playlist index of the chosen track. ringtoneType is a RingtoneManager
     * TYPE_* constant. Checks run in this order: external storage is mounted, a playlist exists,
     * the index is valid, the track is not a live stream, and for ringtones the device has
     * telephony. Each failure shows a specific toast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                // An index outside the list yields null and the could-not-get-item toast rather
                // than an exception.
                AudioItem selected = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selected != null) {
                    if (!selected.trackType.isLiveStream()) {
                        // Notification and alarm sounds proceed without telephony; only the
                        // ringtone type is refused on such devices.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the ringtone
                            // type; its RINGTONE_SET and ERROR broadcasts go to
                            // SetRingtoneReceiver.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.AUDIO_ITEM", selected);
                            setIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this one.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes position current in the activity's list and asks the service to play it. Beyond
     * setting the index, nothing happens when the adapter is missing, the position has no row, or
     * no service instance exists. The play intent carries TRACK_INDEX, and trackTitleView is
     * cleared so the next updateSeekBar refetches the service's now-playing text.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            // Reached when audioService is still set from an earlier connection but the binding
            // was released, for example after onStop. Binding with the play intent restores
            // serviceBound, and the connection callback then refreshes the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any value other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the Stopped
     * checks see the latest text.
     */
    private void setTrackTitleText(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays in the manager service and saves it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast. The seed playlist is registered
     * as the manager's current playlist before the intent starts, so the service finds it already
     * set.
     */
    private void expandPlaylistFromResources() {
        Intent expandIntent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio281588_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio281588/playlist_767536_633959_281588";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Unlike the non-expandable path in onCreate, the builder is not given the resource
        // arrays; their ids travel in the intent below, and the seed list carries the name, update
        // mode, stored modes and owner class.
        Audio281588_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio281588_track_files);
        expandIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio281588_track_titles);
        expandIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio281588_track_descriptions);
        expandIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio281588_track_types);
        expandIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME",
                "Audio281588_playlist.json");
        expandIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation stops when PLAYLIST_EXPANDED arrives, or an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as both track and context-menu
     * listener, and afterwards only swaps in the current list. The scroll position comes from
     * "listIndex", which saveListPosition writes, and defaults to the top.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio281588));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int index = sp.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on another playlist; a service paused on this list is left alone. needsRefresh stays
            // set while the list or the service is missing.
            if (needsRefresh) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * The stored mode wins: a missing key gives OFF, and Enum.valueOf throws on a name that is not
     * a RepeatMode. The list, service and OFF fallbacks are used only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for "PLAYLIST_MODE" with a default of SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences,
     * separate from the shared file holding the modes. The list's player state and current index
     * go in the same file. Nothing is written before the layout manager exists.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int firstVisibleIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list is the same playlist as this screen's, as judged by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE; a missing TelephonyManager
     * is also treated as telephony.
     */
    private boolean hasTelephony() {
        boolean b = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * With the menu built, the refresh item's action view expands at once; otherwise the request
     * is parked in progressStartPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the parked request too, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks the seek bar up afresh on each call, since onStop drops it. The bar is enabled only
     * while the service plays this screen's list. Once the service is prepared, the maximum is the
     * duration, and progress and both time labels follow the service, with a position or duration
     * of -1 showing 0:00. The progress loop is posted only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A user drag seeks the service only while
                // it still plays this list, but the elapsed-time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The disabled branch below leaves play/pause visibility untouched.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is set before
     * the SAVE intent starts. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.SAVE",
                null, this, Audio281588_PlaylistManager.class);
        saveIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME",
                "Audio281588_playlist.json");
        Audio281588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A row tap with a non-negative position plays that track through playTrackAt; negative
     * positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Nothing is added for a position outside the list. A null item gets the generic header and no
     * info or download entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check
            // startSetRingtoneService makes later.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries follow the item's cache state. Play fits any row; pause, stop and
            // restart only the current track of the playlist the service is playing.
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream() && cacheServiceBound) {
                // Busy means queued or downloading. An idle uncached item offers download-and-play
                // and queue, a busy one offers cancel, and a cached one offers delete.
                CacheItem.ItemState state = cacheService.getItemState(item.uri);
                boolean busy = state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING;
                boolean cached = cacheService.isItemCached(item.uri);
                if (!cached && !busy) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                }
                if (busy) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                }
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio281588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reports the parent reachable only when themeChecker finds the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the system settings screen. The
        // result code is not consulted, only whether writing is now allowed; if so, the saved
        // group and track go on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service and starts its current track, or track
            // 0 without a list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list. Otherwise they
                // just move this list's current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.SkipReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode, and repeat
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item id -1 and unknown groups go to the superclass. Handled groups return true even when
        // a check inside stops the action.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Groups 1 to 3 first need write-settings access. Without it, the request
                        // waits for the system screen; with it, the storage permission step runs
                        // directly.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(id);
                            if (audio != null) {
                                String trackText = buildNowPlayingText(audio);
                                // Fallback when the built text is empty, naming the app instead of
                                // a track.
                                if (trackText.length() == 0) {
                                    trackText =
                                            getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                // Plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    // Every context-menu item added here uses the track's playlist index as its
                    // item id and one of groups 1 to 4, 6, 11 to 14 or 16 to 19 as its group.
                    // onContextItemSelected dispatches on the group and treats the item id as the
                    // index. Keep both methods in step when adding or renumbering groups.
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null) {
                            audio.trackType.isLiveStream();
                            // Dialog 3 is the progress dialog; its onPrepareDialog reads this item
                            // and starts the matching fetch.
                            pendingTrackInfoItem = audio;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                            // With a cache service reference, the download is requested directly;
                            // the third argument is true here and false for group 12, as in the
                            // AUTOPLAY extra of the intent path. AudioCacheServiceReceiver plays
                            // the track when the cache broadcast carries AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the cache service reference; without it nothing is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null) {
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    return true;
                case 14:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 15:
                    // Group 15 plays the track the same way as group 14.
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the current track of the list the service plays,
                    // the same condition under which the menu offers them. The error count and
                    // resume flag are cleared first.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean didChange = false;
                        // Restart on the playing track seeks the service to 0 and resets the
                        // cache's stored position. For another track, only the stored position is
                        // reset, which needs the cache service. Rows are redrawn only after one of
                        // these changes.
                        if (samePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getEntry(id), 0);
                            }
                            didChange = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getEntry(id), 0);
                            didChange = true;
                        }

                        if (didChange) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(id);
                        if (audio != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the service reference is missing.
                            if (cacheService != null) {
                                cacheService.deleteItem(audio.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", audio.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls and list, restores saved state, and then picks one of three ways to
     * obtain the playlist: wait for a load already running, ask the manager for the saved file, or
     * build the list from resources. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle activityBundle) {
        super.onCreate(activityBundle);
        setToolbarTitle(R.string.Audio281588_activity_title);
        // The music controls are inflated into the stub, and a failed inflate hides it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Clicks on all transport and mode buttons are routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when its rows change.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (themeIndex == -1) {
            themeIndex = ColorHelper.getThemeIndex(this);
        }

        // restoringInfo is true when a track-info dialog was showing or a fetch was under way
        // before recreation. The saved playlist is then loaded with a max age of 0 instead of one
        // day.
        boolean restoringInfo = false;
        if (activityBundle != null) {
            // Restores the info dialog state, the last failed stream, the refresh flags and the
            // title text saved by onSaveInstanceState.
            showingTrackInfo = activityBundle.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = activityBundle.getString("LastBad7Html");
            restoringInfo = showingTrackInfo;
            pendingTrackInfoItem = (AudioItem) activityBundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = activityBundle.getString("TrackInfoTitle");
            trackInfoAlbum = activityBundle.getString("TrackInfoAlbum");
            trackInfoArtist = activityBundle.getString("TrackInfoArtist");
            trackInfoYear = activityBundle.getString("TrackInfoYear");
            trackInfoShoutcast = activityBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = activityBundle.getString("TrackInfoDescription");
            trackInfoScrollY = activityBundle.getInt("TrackInfoScrollY", 0);
            statusText = activityBundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // The refresh flags are restored so a recreated activity keeps the refresh item and
            // replays a parked animation.
            progressStartPending = activityBundle.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = activityBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = activityBundle.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // While the manager is already loading, no new request is sent and the list arrives
        // through its broadcast. On a first creation the expandability is computed, and a running
        // expansion restarts the spinner.
        if (Audio281588_PlaylistManager.isLoading(this)) {
            if (activityBundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio281588_track_types, R.array.Audio281588_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Audio281588_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio281588_track_types, R.array.Audio281588_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // A saved playlist up to one day old is reused; onRestart uses the same value.
                loadSavedPlaylist((!showingTrackInfo && !restoringInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable list is built directly from the resource arrays with the stored
                // modes and shown at once; no file is loaded or saved for it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio281588/playlist_767536_633959_281588";
                builder.fromResources(this, R.array.Audio281588_track_files,
                        R.array.Audio281588_track_titles, R.array.Audio281588_track_descriptions,
                        R.array.Audio281588_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady calls this again with the swatch's text
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info box and dialog 3 the fetch progress; other ids go to the
     * superclass. Both are managed dialogs, created once and prepared again on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.
                        from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both end the showing state, so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // dialog, so a later request builds a fresh one. Without a running task,
                        // the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept as an always-visible action with its icon.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh survives only when refreshActionPending is set, which is also the only case
        // where refreshMenuItem is found and a parked animation is started.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the running info fetch and drops the references to the pending item and the
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then asks the manager to rebuild the list
                // from resources.
                saveListPosition();
                expandPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only with a playlist; otherwise they also reach
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // plus the current item's URI when shareable. Without a prepared service, it uses
                // the list's current item, and finally the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle items are not marked handled, so the superclass sees them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, sections are filled only while showingTrackInfo is set. The title falls
        // back to track_has_no_title, and each of artist, album, year, status and description is
        // shown with its heading and line only when its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View strip = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                strip = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                strip = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                strip = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                strip = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after the description
                        // text is set, so a restored offset reaches the same place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (strip != null) {
                        strip.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the pending item decides the fetch. A live stream fetches its page
            // unless it already failed, in which case the info dialog opens with empty info. A
            // bundled asset is read from the playlist folder, and anything else is fetched by URI.
            // Each started task is kept in trackInfoTask for cancelling.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewStreamUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio281588_StreamInfoCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    if (audioItem.isLocalAsset()) {
                        AssetFetchTask task = new AssetFetchTask(new Audio281588_MetadataCallback(this, audioItem));
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist.folder;
                            // An empty or null folder leaves the URI as the asset path; folder
                            // "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio281588_NoMetadataAction(this, audioItem));
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(new Audio281588_MetadataCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item, the error action is posted.
                handler.post(new Audio281588_InfoErrorAction(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show; unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu group that started the request. pendingTrackIndex holds the
        // track index, which is passed on as startSetRingtoneService's first argument. Pending
        // values are cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before the first entry is read; a denial starts nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists reload on return. After an expansion the resources are expanded again,
     * after a save the file is reloaded with the one-day limit, and other statuses leave the list
     * as it is. The ad is refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio281588_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch itself is not saved, only its item. onCreate uses it to mark restoringInfo,
        // so the playlist loads with a max age of 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the key is omitted
        // and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags and the title text are saved so onCreate can restore the menu state
        // and the title.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start.
        audioPlayerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while one is pending. onStop unbinds and
        // clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind uses the START action with player type 0 and BIND_AUTO_CREATE, which
            // creates the service when it is not running.
            Intent playIntent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls each one, so a start/stop pair registers each receiver once. This one gets the
        // playback service's state, text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.STATE_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.POSITION_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.TRACK_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // When a bind has just started, its callback arrives later, so this call works with any
        // audioService left from an earlier binding; the callback refreshes again once connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio281588_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A pending bind is unbound too, so a connection that had not yet arrived is released.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updates look them up again, and any refresh
        // animation stops.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchBodyTextColor) {
        // -1 means the swatch has no background color; the controls then keep their own.
        if (swatchBackgroundColor != -1) {
            controlsBackgroundColor = swatchBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the activity's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // DOWNLOADED and ALREADY_IN_CACHE: a download asked for with AUTOPLAY plays its track.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false)) {
                // The FROM_URI extra is matched with indexOfUri; a URI not in this list is
                // ignored.
                int index = playlist.indexOfUri(intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's list.
            if (isPlayingThisPlaylist()) {
                if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.STATE_CHANGED".equals(action)) {
                    String audioStateString = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.STATE");
                    intent.getIntExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a State name.
                    AudioService.State state = AudioService.State.valueOf(audioStateString);
                    switch (state) {
                        // Preparing shows pause, shows the current-time label steadily and resets
                        // progress to 0:00. Playing refreshes the seek bar, which restarts the
                        // progress loop. Paused shows play and starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopped blanks the title unless it already shows no_track or was
                            // never set.
                            String noTrackMessage = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrackMessage)) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so they show the new state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 and is shown directly as progress and
                    // elapsed time.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.SEEK_POSITION", 0);
                        int progress = position;
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text arriving while the service is
                    // stopped is blanked unless the title currently reads no_track: a statusText
                    // of "Song" gives an empty title, while no_track is replaced by the new text.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                            String noTrackMessage = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrackMessage)) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlaying);
                } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // A null error message leaves the title unchanged.
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager service's results: a loaded or expanded list replaces the activity's,
     * with the stored modes and a sync to the service; a missing file triggers expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: the service follows the new
                // list only if it exists and either has no list or plays this playlist.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio281588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved back through the manager after the modes and sync are
                    // applied.
                    savePlaylistToFile();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild the list from resources instead.
                expandPlaylistFromResources();
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the LOADED path without saving, since every expand request sent
                // from this class asks the manager to save afterwards. It stops the refresh
                // animation even when no list came back.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio281588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING triggers the stop.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither branch changes
     * any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Scans the playlist against the cache in the background and reports whether any entry
     * changed. activity must be set before execute, as cacheConnection does, since the activity's
     * fields are read from the worker thread.
     */
    final class UpdateCacheStatusTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every field access in doInBackground goes through
         * it.
         */
        Audio281588 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // This flag becomes true whenever any cache entry was changed, not only for orphaned
            // files. onPostExecute uses it to decide whether the list needs
            // redrawing.
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean verifyFiles = CachePreferences.isAutoCacheEnabled();
                boolean resumeQueued = CachePreferences.isAutoQueueEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, isThisPlaylist is false, and both later checks
                    // treat every row as inactive whatever isSameAs returns.
                    AudioItem nowPlayingItem =
                            isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean itemIsActive = item.isSameAs(nowPlayingItem);
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // A downloaded entry is demoted when auto-cache is off or
                                // its file is missing. Only an entry whose file exists while
                                // auto-cache is on keeps its downloaded flag.
                                if (cacheItem.downloaded && !(verifyFiles && activity.isCachedFilePresent(uriString))) {
                                    activity.cacheService.setItemCached(uriString, false);
                                    cacheChanged = true;
                                }
                                CacheItem.ItemState state = cacheItem.state;
                                // With auto-queue on, queued entries are requested again with the
                                // same arguments as the queue-download menu entry. PLAYING or
                                // STREAMING entries that are not the active track of this list are
                                // reset to STOPPED.
                                if (resumeQueued && state == CacheItem.ItemState.QUEUED) {
                                    boolean downloadItem = item.isDownloadable() && !item.trackType.isLiveStream();
                                    if (downloadItem) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.ItemState.PLAYING ||
                                        state == CacheItem.ItemState.STREAMING) {
                                    if (!isThisPlaylist || !itemIsActive) {
                                        activity.cacheService.setItemState(uriString, CacheItem.ItemState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The active track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isThisPlaylist && itemIsActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uriString, CacheItem.ItemState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setItemState(uriString, CacheItem.ItemState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uriString, CacheItem.ItemState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-flag check runs.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)
                                    && activity.cacheService.getItem(uriString).downloaded
                                    && !(verifyFiles && activity.isCachedFilePresent(uriString))) {
                                activity.cacheService.setItemCached(uriString, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the scan changed something and the task was not
            // cancelled.
            boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
