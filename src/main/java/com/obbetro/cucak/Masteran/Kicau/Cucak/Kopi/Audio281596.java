/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and play states. onStart binds both
 * services and registers four broadcast receivers, and onStop unbinds them and unregisters the
 * receivers, so service events reach the screen only between those two calls. Playback broadcasts
 * update the seek bar, title and play/pause buttons only while the service holds this screen's
 * playlist. Playlists that need expanding arrive asynchronously from Audio281596_PlaylistManager,
 * are merged into the service, and are then reconciled with the cache by CacheSyncTask. Setting a
 * track as a system sound first passes through write-settings and storage permission steps.
 */
package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.Manifest;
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

public class Audio281596 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.OnTrackSelectedListener,
                                    PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; the static block below creates it once, and only
     * isParentReachable reads it.
     */
    private static AndromoActivity.ThemeChecker themeChecker;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. The Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether
     * to blank the title, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still be non-null. Most code here null-checks this field rather than serviceBound before
     * using the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onServiceDisconnected or onStop.
     * startCacheSync and the download entries of the track context menu require it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View infoDialogView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it
     * while the dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0
     * for a newly fetched track.
     */
    int infoScrollY;
    /**
     * Texts the info dialog shows, filled by showTrackInfo and saved and restored across
     * recreation. In onPrepareDialog a null or empty value hides that section's heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog starts the fetch from it; showTrackInfo, the progress dialog's
     * cancel and onDestroy clear it. It is saved so a rebuilt progress dialog can start the fetch
     * again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, held so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask infoTask;

    /**
     * Compared by isNewStreamUrl before a live stream's info is fetched, and saved in
     * onSaveInstanceState. Being volatile, a write from another thread is visible to the UI thread
     * without further locking.
     */
    volatile String lastFailedStreamUrl;

    /**
     * True when the resource track list needs expanding by the playlist manager. onRestart uses it
     * to reload or re-expand, and onStop to save the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected plays track 0, or refreshTrackList does once a
     * service is present; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    /**
     * Created in onCreate. Several handlers call getAdapter on it without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    static
    {
        themeChecker = new AndromoActivity.ThemeChecker();
    }
    /**
     * Refresh item of the options menu. It stays null until onCreateOptionsMenu runs, and again
     * when that method removes the item; showRefreshAction then records the request in
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should show once the menu exists. onCreateOptionsMenu acts on
     * it, and it survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it.
     * onCreate reads the saved value to decide whether the saved playlist may be reused.
     */
    boolean showingTrackInfo;
    /**
     * Ids passed to showDialog and received by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Playlist this screen shows. onServiceConnected can replace it with the service's own
     * instance when both describe the same playlist, after which changes made through this field
     * also reach the service.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;

    private static final String ACTIVITY_NAME = "Audio";

    /**
     * The first three codes double as the pending action type: the same value picks the sound type
     * in requestStoragePermissionThenSet and onRequestPermissionsResult. The last is the request
     * code for the system write-settings screen's activity result.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 0x0001;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 0x0002;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 0x0003;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 0x0032;

    /**
     * Resolved once in onCreate and used to put the app name into the fallback share text.
     */
    int themeIndex = -1;

    /**
     * A value of -1 means no sound-setting request is waiting. Both are set before a permission
     * prompt so the later callback knows which sound type to set and for which row, and they go
     * back to -1 when the request ends, granted or not.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private AudioPlayerType playerType = AudioPlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * accentColor colours active icons and texts, defaultTint inactive shuffle and repeat
     * indicators. Both start with the same value and are recomputed by applyColorScheme from the
     * toolbar theme or the supplied icon colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int defaultTint = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
     * whose connection may not have arrived yet, so onStart does not bind twice and onStop still
     * unbinds a connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu and share entries; they start true and no code in this class
     * assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Current phase of the blinking time display; each blinker tick shows or hides the view
     * accordingly and flips this value.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the service's local binder: serviceRef yields the AudioService object
            // itself, so everything below is a direct method call on it.
            LocalServiceBinder b = (LocalServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar as soon as the service is known, which also starts the
            // one-second progress loop when the service is playing.
            updateSeekBar();

            // A service that was already paused when the screen connected starts the blinking time
            // display right away.
            if(audioService.getState() == AudioService.State.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            // A service without a playlist, or with an empty one, takes this screen's playlist.
            // One holding the same playlist is adopted instead, so screen and service share one
            // instance with its current index and state. A service holding a different playlist is
            // left playing it untouched.
            if(playlist != null)
            {
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                    }
                    else
                    {
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A refresh requested before the connection existed plays the first track now
                    // and is then cleared.
                    if(pendingRefresh)
                    {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

            // Both icons follow the modes saved in preferences, not the playlist fields, so they
            // show the user's last choice.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            LocalServiceBinder b = (LocalServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;

            // The cache file name is fixed per activity, so each audio screen keeps its own cache
            // list: switchCache saves the list in use before it loads this one (or keeps it when it
            // is already this screen's).
            audioCacheService.switchCache("Audio281596_cache.dat");
            // If the playlist is already present the sync runs now; otherwise the playlist
            // receiver starts it once a playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Runs on each tick while playback is paused. The Preparing, Playing and Stopped handlers stop
     * the blinker and force the time view back to visible, so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself one second later only while the service reports playing, so the loop ends
     * on its own after a pause or stop. A position of -1 shows 0:00 in the time label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // updateService decides whether the loaded playlist goes into the service. It is
            // cleared when there is no service or the service holds a playlist that isSamePlaylist
            // does not match to the screen's previous one, so a different playlist already in the
            // service keeps playing.
            boolean updateService = true;
            String action = intent.getAction();

            if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                // Repeat and shuffle modes come from preferences rather than from the loaded file,
                // so the user's latest choice wins over what was saved with the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands its result over through its static getPlaylist, not through
                // the broadcast intent.
                Playlist loadedPlaylist = Audio281596_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge runs before the list is refreshed, so the new playlist already
                    // carries the service's current index and player state when the adapter draws
                    // it.
                    mergeServicePlaylist(playlist);
                    refreshTrackList();
                    startCacheSync();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylistFile();

                    // updateService is true only with a non-null service, so audioService can be
                    // used here without another check.
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // After loading, a paused service still playing this playlist restarts the
                    // blinking time display.
                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded, so expansion is started instead; it shows the
                // refresh progress until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
                // arrives.
                expandPlaylist();
            }

            else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for PLAYLIST_LOADED: the service only takes the expanded playlist
                // when it has none or holds the same one.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio281596_PlaylistManager.getPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshTrackList();
                    startCacheSync();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Expansion is finished whether or not a playlist came back, so the progress
                // indicator is collapsed in every case.
                hideRefreshAction();
            }

            else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect, collapsing the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // DOWNLOADED and ALREADY_IN_CACHE: a download asked for with AUTOPLAY plays its track.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without AUTOPLAY, such as queued downloads, change nothing here.
            if(playlist != null && intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false))
            {
                // indexOfUri gives -1 for a URI that is not in this playlist, and then nothing
                // plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI"));
                if(index != -1)
                {
                    playTrack(index);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another playlist leaves this screen's controls unchanged.
            if(isPlayingPlaylist())
            {
                if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.STATE");
                    intent.getIntExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the state extra is missing and
                    // IllegalArgumentException for a name that is not an AudioService.State.
                    AudioService.State state = AudioService.State.valueOf(stateStr);

                    switch(state)
                    {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, blinking stops and position and time go back to zero.
                        case Preparing:
                        {
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                        } break;

                        // updateSeekBar reads the new duration and position and starts the
                        // one-second progress loop.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                        } break;

                        // Passing false shows the play button, and the time display starts
                        // blinking.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if(blinker != null)
                            {
                                blinker.start();
                            }

                        } break;

                        case Stopped:
                        {
                            // onStop clears seekBar, so it is looked up again before being reset.
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if(blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked unless it already shows the no_track
                            // string, which is kept.
                            if(statusText != null)
                            {
                                if(!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }

                        } break;

                        default:
                        {
                            break;
                        }
                    }

                    // After every state change all rows are rebound so they reflect the service's
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // The position goes straight to the seek bar, whose maximum updateSeekBar
                        // sets to the service's duration, so both use the same unit; TimeFormatter
                        // turns it into the time label.
                        int position = intent.getIntExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.NOW_PLAYING_TEXT");

                    // A missing or empty text shows the no_track string. A non-empty text arriving
                    // while the service is stopped is blanked, unless the title already shows
                    // no_track.
                    if(nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if(audioService != null)
                        {
                            if(audioService.getState() == AudioService.State.Stopped)
                            {
                                if(statusText != null)
                                {
                                    if(!statusText.equals(getString(R.string.no_track)))
                                    {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }

                else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.TRACK_CHANGED".equals(action))
                {

                }

                else if("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is.
                    String errorMessage = intent.getStringExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.ERROR_MESSAGE");
                    if(errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with this playlist and
     * the service's current track, and returns whether it changed any record. doInBackground reads
     * the activity's fields from a worker thread, so the activity field has to be set before
     * execute. A true result makes onPostExecute rebind all rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio281596 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            String trackUrl;
            AudioItem audioItem;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // autoCache decides whether a downloaded record may stay cached at all; autoQueue
                // decides whether QUEUED records start downloading during this pass.
                boolean autoCache = CachePreferences.isAutoCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoQueueEnabled();

                if(activity.audioService != null)
                {
                    AudioItem currentTrack;

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track so that no row in this playlist matches it.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if(isCurrentPlaylist)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count; index++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        // Rows whose item is null are skipped and count as unchanged.
                        audioItem = activity.playlist.getItem(index);
                        if(audioItem == null)
                        {
                            continue;
                        }

                        trackUrl = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        // Only URIs the cache service already knows are checked; tracks it has
                        // never seen are left alone.
                        if(activity.audioCacheService.hasItem(trackUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                            if(cacheItem.downloaded)
                            {
                                // A downloaded record stays cached only if auto-cache is on and
                                // the file exists. Example: with auto-cache off, every downloaded
                                // record is marked not cached, even when its file is still on
                                // storage.
                                boolean isOnStorage = autoCache && activity.isCachedFileOnStorage(trackUrl);
                                if(!isOnStorage)
                                {
                                    activity.audioCacheService.setItemCached(trackUrl, false);
                                    changed = true;
                                }
                            }

                            CacheItem.ItemState cacheState = cacheItem.state;
                            // Queued, downloadable, non-live tracks start downloading with the
                            // same arguments the queue menu entry passes.
                            if(autoQueue && cacheState == CacheItem.ItemState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else if(cacheState == CacheItem.ItemState.PLAYING || cacheState == CacheItem.ItemState.STREAMING)
                            {
                                // A record left in PLAYING or STREAMING whose track is no longer
                                // the service's current track is reset to STOPPED.
                                if(!isCurrentPlaylist || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // record as it is, and the change is reported even if the record already
                        // held that state.
                        if(isCurrentPlaylist && isCurrentTrack)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.ItemState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.ItemState.PLAYING);
                                }
                                changed = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(trackUrl, CacheItem.ItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached flags are checked, using the same
                    // downloaded, auto-cache and file rule; play states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count; index++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }

                        audioItem = activity.playlist.getItem(index);
                        if(audioItem == null)
                        {
                            continue;
                        }

                        trackUrl = audioItem.uri;
                        if(activity.audioCacheService.hasItem(trackUrl)
                                && activity.audioCacheService.getItem(trackUrl).downloaded
                                && !(autoCache && activity.isCachedFileOnStorage(trackUrl)))
                        {
                            activity.audioCacheService.setItemCached(trackUrl, false);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean result = (Boolean)o;

            // A cancelled task, for example one cancelled in onStop, leaves the list untouched
            // even if its pass changed records.
            if(!isCancelled() && result)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to string. A titled track
     * gives the title followed by whichever of artist, album and year exist, in parentheses and
     * separated by commas. Example: title "A", artist "B", no album, year "2001" gives "A (B,
     * 2001)"; year alone gives "A (2001)". A null item gives listening_to around an empty label.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String trackLabel = "";
        if(audioItem != null)
        {
            if(audioItem.title != null && audioItem.title.length() > 0)
            {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String shareText = audioItem.title + " (";
                    if(hasArtist)
                    {
                        shareText = shareText + trackArtist;
                        if(hasAlbum)
                        {
                            shareText = shareText + ", " + trackAlbum;
                        }
                        if(hasYear)
                        {
                            shareText = shareText + ", " + trackYear;
                        }
                    }
                    else
                    {
                        if(hasAlbum)
                        {
                            shareText = shareText + trackAlbum;
                            if(hasYear)
                            {
                                shareText = shareText + ", " + trackYear;
                            }
                        }
                        else
                        {
                            if(hasYear)
                            {
                                shareText = shareText + trackYear;
                            }
                        }
                    }
                    shareText = shareText + ")";
                    trackLabel = shareText;
                }
                else
                {
                    trackLabel = audioItem.title;
                }

                // The URI follows a space and is appended only for titled tracks whose
                // hasShareableUri is true.
                if(audioItem.hasShareableUri())
                {
                    if(trackLabel.length() > 0)
                    {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + audioItem.uri;
                }
            }
            else
            {
                // Without a title the URI alone is the label, with no artist, album or year; a
                // missing or empty URI leaves the label empty.
                String trackUrl = audioItem.uri;

                if(trackUrl == null || trackUrl.length() == 0)
                {
                    trackLabel = "";
                }
                else
                {
                    trackLabel = audioItem.uri;
                }
            }
        }

        // The label is always wrapped in the listening_to format string, even when it is empty.
        String listeningTo = getString(R.string.listening_to, trackLabel);

        return listeningTo;
    }

    /**
     * Finishes a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted.
     * With the permission the sound is set at once and the pending request cleared. Without it, a
     * rationale dialog is shown first when the system asks for one, otherwise the system prompt
     * comes directly; the type doubles as the request code so onRequestPermissionsResult can pick
     * the sound type.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is read from pendingType because this
                                        // listener runs later, after the dialog; it still holds
                                        // the type stored above.
                                        ActivityCompat.requestPermissions(Audio281596.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // An unknown type sets nothing but still clears the pending request below.
            switch(type)
            {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_STORAGE_PERMISSION_ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Clearing here means a granted request cannot be replayed later by onActivityResult.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to a parent is offered only when the theme checker reports the material
        // theme for this screen.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio281596_activity_title);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the modes saved in
     * preferences, so the menu follows changes made through the icons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int id;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Example: a saved ONE_TRACK mode checks repeat_mode_single; any mode outside the
                // three listed falls back to the off entry.
                switch(repeatMode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the stored track index, so requestStoragePermissionThenSet must have set it before the
     * request. Only the first result is checked, because only one permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
    {
        switch(code)
        {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
            {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
            {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_STORAGE_PERMISSION_ALARM:
            {
                if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(code, permissions, results);
                break;
            }
        }

        // The pending request is cleared for every result code, including ones passed to the
        // superclass, so a later grant cannot act on an old row index.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
            {
                // After returning from the system write-settings screen, the action is retried
                // only if the permission is now held and a request is still pending.
                // requestStoragePermissionThenSet then checks storage permission in turn.
                if(canWriteSettings())
                {
                    if(pendingType != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionThenSet(pendingType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // The cache sync needs both the bound cache service and the playlist (which the playlist
    // manager delivers later): it runs when the later of the two arrives.
    private void startCacheSync()
    {
        // Returns quietly until both are present, so both arrival points can call it without
        // checking; each call that gets past this line starts a new task.
        if(!cacheBound || playlist == null) return;
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the path the service
     * maps it to exists on storage. The sync task calls it from its worker thread.
     */
    private boolean isCachedFileOnStorage(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    private boolean isNewStreamUrl(String streamUrl)
    {
        // A null value is never new. Otherwise a value is new only when it differs from
        // lastFailedStreamUrl.
        boolean result = streamUrl != null && !streamUrl.equals(lastFailedStreamUrl);
        return result;
    }

    /**
     * Receives fetched metadata, or TrackInfo.empty() when none is available, and moves to the UI
     * thread through handler before touching dialogs. It clears the fetch state at once, then on
     * the UI thread removes the progress dialog, fills the fields onPrepareDialog reads and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null)
        {
            // Without a handler the fetch state is still cleared, but no dialog changes.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String separator;

                    // removeDialog discards the progress dialog, so the next info request builds
                    // and prepares a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo.empty() is compared by reference, so only that exact object, or
                    // null, counts as no metadata.
                    if(trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        // Two separators leave a blank line between the track title and the stream
                        // title.
                        separator = System.getProperty("line.separator");
                        if(trackInfo.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + separator + separator + trackInfo.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        String onlineStatus;
                        // A streamStatus of 0 shows the offline text; any other value shows
                        // online.
                        if(trackInfo.streamStatus != 0)
                        {
                            onlineStatus = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }

                        String currentListenerCount = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListenerCount = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListenerCount = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

                        String bitRateString = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = onlineStatus + separator
                                + currentListenerCount + separator
                                + peakListenerCount + separator
                                + maxListenerCount + separator
                                + bitRateString;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so a dialog opened through
                    // this method shows only title, the stream-status text in trackInfoShoutcast
                    // and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // A newly shown track starts at the top of the dialog.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener that switches on the button; dismissing the dialog with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callBack, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callBack)
                .setNegativeButton(android.R.string.cancel, callBack)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when asked and the service holds this screen's playlist; otherwise play.
     * When both views exist exactly one of them is visible. Buttons are looked up lazily when not
     * yet cached.
     */
    private void updatePlayPauseButtons(boolean switchToPauseOnPlaying)
    {
        boolean showPause = switchToPauseOnPlaying && isPlayingPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton iconView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(iconView != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the icon,
     * stores the mode under PLAYLIST_MODE, and shows the message as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String successMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        {
            Playlist servicePlaylist = null;
            if(audioService != null)
            {
                servicePlaylist = audioService.getPlaylist();
            }
            // The service's playlist is shuffled only when its order differs from the screen's
            // just-shuffled playlist; with no screen playlist it is always shuffled.
            if(servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = mode;
                if(servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    boolean playlistChanged = true;
                    if(playlist != null)
                    {
                        playlistChanged = !servicePlaylist.hasSameOrder(playlist);
                    }
                    if(playlistChanged)
                    {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored under the key loadShuffleMode reads; commit writes synchronously, so the
                // following load sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(successMessage != null && successMessage.length() > 0)
        {
            showToast(successMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint: inactive for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if(iconView != null)
        {
            switch(mode)
            {
                case OFF:
                {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike the shuffle mode, the service receives the repeat mode through its own setRepeatMode,
     * and the screen's playlist field is set as well. The mode is stored under REPEAT_MODE for
     * loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(successMessage != null && successMessage.length() > 0)
        {
            showToast(successMessage);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request and asks the user first. OK opens the system write-settings
     * screen for this package, and the outcome arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION; Cancel or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no such runtime
     * grant, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Checks storage, playlist, index and track type in that order, each failure showing its own
     * toast, then hands the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                boolean isValidIndex = playlist.isValidIndex(index);

                AudioItem audioItem = null;

                if(isValidIndex)
                {
                    audioItem = playlist.getItem(index);
                }

                if(audioItem != null)
                {
                    if(!audioItem.trackType.isLiveStream())
                    {
                        // A device without telephony can still set notification and alarm sounds,
                        // only not a ringtone.
                        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(Audio281596.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name of a RingtoneManager sound type and throws IllegalArgumentException
     * for any other value, so callers pass only the three types handled here.
     */
    private String getSoundTypeName(int type)
    {
        String result = "";

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Example: ACTIVITY_NAME "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    private String getTimeFormatPlaceholder()
    {
        return "0:00";
    }

    /**
     * Looks the view up lazily; without a time_current view nothing happens.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * An iconColor of -1 means none was supplied: the accent then comes from the toolbar theme's
     * icon colour when that theme is set, and otherwise keeps its current value. Play, pause,
     * previous, next and the title and time texts use the accent.
     */
    private void applyColorScheme(int iconColor)
    {
        if(iconColor == -1)
        {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                accentColor = ThemeAttributes.getIconColor(ThemeAttributes.obtainStyle(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = iconColor;
        }

        // The inactive tint derives from the accent through the toolbar theme, or equals the
        // accent when no toolbar theme is set; updateShuffleIcon and updateRepeatIcon later tint
        // those two icons by mode.
        defaultTint = accentColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            defaultTint = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainStyle(this, toolbarTheme), accentColor);
        }

        ImageView iconView;

        iconView = (ImageView)findViewById(R.id.play);
        if(iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if(iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(accentColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if(iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if(iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iconView != null)
        {
            iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if(iconView != null)
        {
            iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is still saved across recreation
     * when the title view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Points the playlist at index, makes it the service's playlist and sends a play intent
     * carrying TRACK_INDEX. The item is read through the adapter, so nothing plays when the
     * adapter is missing or returns no item; without a service only the playlist index changes.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is used without a null check, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = null;
        if(adapter != null)
        {
            audioItem = adapter.getItem(index);
        }

        if(audioItem != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumePending(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TRACK_INDEX", index);
                startService(audioIntent);

                // Clearing the cached title view makes updateSeekBar fetch the title from the
                // service again.
                trackTitleView = null;
                // Without a connection the bind finishes the setup in onServiceConnected;
                // bindRequested keeps onStart from binding a second time.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio281596_activity_title);

        {
            // The controls layout is inflated into the stub once; NO_ID leaves the inflated root
            // with the id from its own layout.
            ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
            if(controlsStub != null)
            {
                controlsStub.setLayoutResource(R.layout.music_controls);
                controlsStub.setInflatedId(View.NO_ID);
                View view = controlsStub.inflate();
                if(view == null)
                {
                    controlsStub.setVisibility(View.GONE);
                }
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        // The list uses a linear layout manager whose first fully visible row savePlaybackState
        // stores and refreshTrackList scrolls back to.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still -1.
        if(themeIndex == -1)
        {
            themeIndex = ColorHelper.getThemeIndex(this);
        }

        boolean restoringInfo = false;

        if(savedInstanceState != null)
        {
            // Restores the info-dialog state, so a dialog rebuilt after recreation can be filled
            // by onPrepareDialog, and the progress dialog can restart its fetch from
            // pendingInfoItem.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The saved value decides whether a live stream's info is fetched again after
            // rotation, through isNewStreamUrl.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            // getParcelable returns null when no fetch was pending at save time, since
            // onSaveInstanceState writes the key only then.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringInfo = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects and updates it.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the playlist manager is already loading, no second load starts here; its broadcast
        // delivers the playlist once onStart has registered the receiver.
        if(!Audio281596_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio281596_track_types, R.array.Audio281596_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A saved expanded playlist up to a day old is reused; 0 forces a fresh load.
                long maxAge = (showingTrackInfo || restoringInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays and shown at once, without the playlist manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same name expandPlaylist gives its builder.
                builder.name = "Audio281596/playlist_767536_633959_281596";
                builder = builder.fromResources(this,
                        R.array.Audio281596_track_files,
                        R.array.Audio281596_track_titles,
                        R.array.Audio281596_track_descriptions,
                        R.array.Audio281596_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else
        {
            // Restored state already carries both flags; only a fresh start while the manager is
            // busy computes them again.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio281596_track_types, R.array.Audio281596_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows its progress now, or as soon as the menu exists.
            if(Audio281596_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);

        WindowManager wm
                = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies the real ones.
        applyColorScheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown. Closing the info dialog with OK or cancel clears showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio281596.this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch; removeDialog discards it
                        // so the next request builds and prepares a fresh one.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                result = progressDialog;
                break;
            }

            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the fetch for pendingInfoItem, choosing the task by track kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are GONE.
                if(showingTrackInfo && infoDialogView != null)
                {
                    TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if(titleView != null)
                    {
                        // A missing or empty title shows the track_has_no_title string.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    TextView textView;
                    View view;

                    view = infoDialogView.findViewById(R.id.artist_heading);
                    textView = (TextView)infoDialogView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        view = infoDialogView.findViewById(R.id.artist_line);
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        view = infoDialogView.findViewById(R.id.artist_line);
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = infoDialogView.findViewById(R.id.album_heading);
                    textView = (TextView)infoDialogView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        view = infoDialogView.findViewById(R.id.album_line);
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        view = infoDialogView.findViewById(R.id.album_line);
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = infoDialogView.findViewById(R.id.year_heading);
                    textView = (TextView)infoDialogView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        view = infoDialogView.findViewById(R.id.year_line);
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        view = infoDialogView.findViewById(R.id.year_line);
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = infoDialogView.findViewById(R.id.shoutcast_heading);
                    textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        view = infoDialogView.findViewById(R.id.shoutcast_line);
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        view = infoDialogView.findViewById(R.id.shoutcast_line);
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View scrollview;

                    view = infoDialogView.findViewById(R.id.description_heading);
                    textView = (TextView)infoDialogView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        view = infoDialogView.findViewById(R.id.description_line);
                        if(view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout has measured the
                            // content; only dialogs with a description restore the saved offset.
                            scrollview = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if(scrollview != null)
                            {
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        ((ScrollView)scrollview).scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        view = infoDialogView.findViewById(R.id.description_line);
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Each task gets a callback bound to this activity and the item, which later
                // reports through showTrackInfo or a posted action; infoTask keeps the task
                // cancellable.
                final AudioItem audioItem = pendingInfoItem;
                if(audioItem != null)
                {
                    if(audioItem.trackType.isLiveStream())
                    {
                        // A live stream is fetched again only when its URI differs from
                        // lastFailedStreamUrl. Otherwise the dialog opens with empty metadata.
                        if(isNewStreamUrl(audioItem.uri))
                        {
                            pendingInfoItem = audioItem;

                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio281596_StreamInfoCallback(this, audioItem));
                            infoTask = htmlTask;
                            htmlTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = audioItem;

                        if(audioItem.isLocalAsset()) // Track bundled in the app's assets.
                        {
                            AssetFetchTask assetTask = new AssetFetchTask(new Audio281596_MetadataCallback(this, audioItem));
                            infoTask = assetTask;

                            try
                            {
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String assetFilename = audioItem.uri;
                                String playlistFolder = playlist.folder;
                                if(playlistFolder != null && !"".equals(playlistFolder))
                                {
                                    assetFilename = playlistFolder + "/" + assetFilename;
                                }

                                AssetFileDescriptor assetFile = getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[] { assetFile });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the no-metadata action is posted, so it runs after this dialog
                                // preparation finishes.
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio281596_NoMetadataAction(this, audioItem));
                                }
                            }
                        }
                        else // Remote track.
                        {
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio281596_MetadataCallback(this, audioItem));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // With no item to fetch, an error action is posted instead.
                    if(handler != null)
                    {
                        handler.post(new Audio281596_InfoErrorAction(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Asks the playlist manager service to expand the resource track list and save the result as
     * Audio281596_playlist.json. A playlist built with only name, modes and owner is handed over
     * first through the manager's static setPlaylist, while the four resource array ids travel in
     * the intent; the result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio281596_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.name = "Audio281596/playlist_767536_633959_281596";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The playlist must be handed over before startService, because the manager reads it from
        // this static holder.
        Audio281596_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281596_track_files);
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281596_track_titles);
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281596_track_descriptions);
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281596_track_types);
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", "Audio281596_playlist.json");
        // The manager is told to save the expanded playlist, so a later loadPlaylist can reuse it.
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Only acts with both a service and a new playlist; a service without a playlist simply
        // receives the new one.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.beginUpdate();
                // When the service's playlist differs from the screen's, the new one inherits the
                // service's position only if isSamePlaylist matches them; otherwise the method
                // returns and the service keeps its playlist.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item and then by URI. Example: index -1 with a current item found at row
                    // 2 of the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index found nowhere stays -1, and the new playlist's own index is left
                    // unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied in both cases, equal or merged.
                newPlaylist.playerState = audioService.getState();
            }

            // The error count is reset whenever the service receives a new playlist here.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Returning to a stopped screen with an expandable playlist: an EXPANDED status expands again,
     * SAVED reloads the file with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio281596_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves everything onCreate reads back, together with the info-dialog texts and the menu
     * flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when non-null, so onCreate's getParcelable returns null when no fetch was
        // pending.
        if(pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is saved and onCreate uses 0.
        if(showingTrackInfo && infoDialogView != null)
        {
            View scrollview = infoDialogView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                infoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers that onStop takes down again, then
     * refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first has not connected yet; onStop
        // resets both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service when needed; onServiceConnected then completes
            // the setup.
            Intent audioIntent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay balanced across start and stop cycles.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.STATE_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.POSITION_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.TRACK_CHANGED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.broadcast.ERROR");
            // Intent filters require every category of a broadcast to be listed, so broadcasts
            // carrying no category or only the default one match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this disables the seek bar; onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        // Stores list position, player state and current track each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if(playlistExpandable)
        {
            if(!Audio281596_PlaylistManager.isSaving(this))
            {
                savePlaylistFile();
            }
        }

        // Cancels the running sync so it does not update the list after the screen has stopped.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in flight as well as a completed one.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // A pending refresh progress request is cleared too.
        hideRefreshAction();
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
    }

    /**
     * A swatch of -1 keeps the controls' background; iconColor goes on to applyColorScheme, where
     * -1 means derive colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(iconColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if(index >= 0)
        {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu: the group id picks the action in onContextItemSelected and the
     * item id carries the row position. Invalid positions or a missing playlist add nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // Track info is offered only when the row has an item.
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony as well as the switch.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Download entries (11, 12, 13, 19) follow the item's cache state. Play (14) fits
                // any row; pause, stop and restart (16, 17, 18) only the current track of the
                // playlist the service is playing.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() && cacheBound)
                {
                    CacheItem.ItemState state = audioCacheService.getItemState(audioItem.uri);
                    boolean busy = state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING;
                    boolean cached = audioCacheService.isItemCached(audioItem.uri);
                    if (!cached && !busy)
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                    }
                    if (busy)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (cached)
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                    }
                }

                // Play is added for every valid row, even when its item is null.
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the row position given to menu.add, so
     * NO_POSITION goes straight to the superclass. Handled groups return true and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean rc;
        int index = item.getItemId();
        boolean processSelections = index != RecyclerView.NO_POSITION;
        if(processSelections)
        {
            switch (item.getGroupId())
            {
                // From Android M on, write-settings permission is asked first and storage
                // permission after it; both paths end in setAsSound with the stored row.
                case 1:
                {
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermissionThenSet(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermissionThenSet(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestStoragePermissionThenSet(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }

                // The share text comes from buildTrackLabel; an empty result falls back to the
                // listening_to text with the app name.
                case 4:
                {
                    if(shareEnabled)
                    {
                        Intent shareIntent = null;

                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String shareText = buildTrackLabel(audioItem);
                                if(shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case 14: // play
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: // play
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause acts only when the row is the current track of the playlist the service
                // holds; other rows are ignored.
                case 16: // pause
                {
                    if(audioService != null && playlist != null)
                    {
                        // The pending-resume flag and error count are reset before the pause
                        // intent goes to the service.
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if(isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: // stop
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if(isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // For the current track this seeks to 0 and also resets the cache service's saved
                // position; for any other row it only resets the saved position, which needs the
                // cache service. The list is rebound when either happened.
                case 18: // reset position
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean needUpdate = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if(isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            needUpdate = true;
                            if(audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getEntry(index), 0);
                            }
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getEntry(index), 0);
                                needUpdate = true;
                            }
                        }
                        if(needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Showing DIALOG_GETTING_TRACK_INFO triggers the fetch in onPrepareDialog, which
                // reads pendingInfoItem, so the item is stored first.
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();

                            // Any earlier pending item is replaced.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // With the cache service bound the download starts directly; otherwise an intent
                // starts the cache service with AUTOPLAY true, and AudioCacheServiceReceiver plays
                // the track when the DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
                case 11: // download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same paths as the download entry, but AUTOPLAY false, so the track does not
                // start when the download finishes.
                case 12: // queue
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: // cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Deletes the track's cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19: // delete file (only)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            rc = true;
        }
        else
        {
            rc = super.onContextItemSelected(item);
        }

        return rc;
    }

    /**
     * Dispatches the player control buttons. Previous and next go to the service only when it
     * holds this playlist; otherwise they just move the screen's selection. Shuffle and repeat
     * cycle the modes saved in preferences.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                // Play makes this screen's playlist the service's, even if the service was holding
                // another.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent; 0 is used only when there is no
                    // playlist.
                    int playTrackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.TRACK_INDEX", playTrackNumber);
                    intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service holds another playlist, only the screen's selection moves and
                // the list redraws; nothing starts playing.
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.SkipReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it stays right even if the playlist field is
                // missing.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Example: each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
                // back to OFF, with a matching toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the share item always in the action bar or removes it, and keeps the refresh item only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, a progress request recorded earlier in progressPending is
        // shown now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the menu entries; entries that leave processed false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        int id = item.getItemId();
        if(id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }
        else if(id == R.id.shuffle_mode_off)
        {
            // processed stays false for both shuffle entries, so the superclass also sees the
            // item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if(id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if(id == R.id.repeat_mode_single)
        {
            // The repeat entries need a playlist; without one nothing changes and the superclass
            // receives the item.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        }
        else if(id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }
        else if(id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        }
        else if(id == R.id.refresh)
        {
            // Saves list position and playback state before expanding the playlist again.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            processed = true;
        }
        else if(id == R.id.share)
        {
            // Prefers what the service plays: its now-playing text, unless empty or no_track, plus
            // a shareable URI. Without a prepared service it uses the screen's current track, and
            // an empty result falls back to the app-name text. Example: a prepared service with
            // text "Song" and a shareable URI u gives listening_to("Song") followed by a space and
            // u.
            String shareText = "";
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
            }
            else if(playlist != null)
            {
                // Without a current index nothing is built here and the app-name fallback is used.
                if(playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }
            }
            // The fallback applies whenever every source above gave an empty text.
            if(shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            processed = true;
        }
        else if(id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager to load the saved file, passing the age limit in milliseconds. The
     * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.LOAD", null, this, Audio281596_PlaylistManager.class);
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", "Audio281596_playlist.json");
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static setPlaylist before the SAVE intent, since
     * only the file name travels in the intent.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281596.PlaylistManager.action.SAVE", null, this, Audio281596_PlaylistManager.class);
        intent.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", "Audio281596_playlist.json");
        Audio281596_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in this activity's own preferences. Without a layout manager nothing is
     * saved.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls back to the saved
     * row, then handles a pending refresh.
     */
    private void refreshTrackList()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio281596));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is the row savePlaybackState stored, 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                int savedIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // A pending refresh plays track 0 when the service is stopped, or paused on a
            // different playlist. Without a service the flag stays set, and onServiceConnected
            // handles it.
            if(pendingRefresh)
            {
                if(playlist != null)
                {
                    if(audioService != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(audioService.isStopped())
                        {
                            playTrack(0);
                        }
                        else if(audioService.isPaused() && !isSamePlaylist)
                        {
                            playTrack(0);
                        }
                        pendingRefresh = false;
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean result = false;
        return result;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reads the repeat mode saved under REPEAT_MODE, with OFF when none is stored.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // valueOf returns a constant or throws IllegalArgumentException for a stored name that is
        // not a RepeatMode, so this fallback chain runs only when prefs is null.
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if(audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Reads the shuffle mode saved under PLAYLIST_MODE, with SEQUENTIAL when none is stored; as
     * with repeat, the fallbacks below run only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        String shuffleModeString;
        SharedPreferences prefs = this.getSharedPreferences("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.AudioActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches to this screen's,
     * whatever its play state; many updates on this screen depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise the request waits in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu does not show stale
     * progress.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, then enables it only while the service holds this
     * screen's playlist, and disables it otherwise.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // When prepared, the maximum is the duration and the position and time labels are
            // filled; a position or duration of -1 shows 0:00.
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime(getTimeFormatPlaceholder());
                    }

                    int dur = audioService.getDuration();
                    if(dur != -1)
                    {
                        setTotalTime(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTime(getTimeFormatPlaceholder());
                    }

                    // Starts the one-second progress loop only while playing.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count; they seek only while the service holds this
                        // playlist, but the time label follows the drag in any case.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // Play or pause is shown from the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
}
