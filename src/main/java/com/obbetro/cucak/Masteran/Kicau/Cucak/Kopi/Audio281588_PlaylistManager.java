/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. Progress is kept in the status field and in a
 * private SharedPreferences entry, so the static getStatus, isLoading, isExpanding and isSaving
 * can read it from any ContextWrapper. A loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND and SAVE then work on. For that reason a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, which flags the
 * running store or expander and asks the service to stop.
 */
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

public class Audio281588_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore     storage ;
	private volatile Playlist.PlaylistExpander   playlistExpander ;
	/**
	 * Set by a CANCEL in onStartCommand and not cleared anywhere in this class. It therefore also
	 * stops LOAD and EXPAND intents that this instance handles afterwards.
	 */
	private volatile boolean cancelled ;
	private static volatile Playlist    currentPlaylist;

	public Audio281588_PlaylistManager() {
		super("Audio281588_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the store loaded without failing or being cancelled and its age
	 * is within maxAgeMillis; otherwise it returns null, with the reason left in status. A
	 * maxAgeMillis of 0 or less skips the age check, and a timestamp in the future counts as
	 * stale. Example: a one-day maximum (86,400,000 ms) and a file saved 25 hours earlier give an
	 * age of 90,000,000, so the status is STALE. A cancelled load sets no status, which leaves
	 * LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		// Kept in the field rather than a local so that a CANCEL or onDestroy on the main thread
		// can mark this store cancelled while it loads.
		storage    = new Playlist.PlaylistStore();

		if (storage != null )  // this should never be null
		{

			try
			{

				long currentTimeMillis = System.currentTimeMillis();

				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.isFailed())
				{

					long age = currentTimeMillis - storage.timestamp ;

					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}

					else
					{
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}

				}

				else if (storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}

			catch (FileNotFoundException ex ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException ex ) {
				ex.printStackTrace() ;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	/**
	 * Reads the value setStatus persisted, or UNKNOWN when the key is absent. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN ;

		SharedPreferences sharedPreferences =
				context   . getSharedPreferences( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager",
						Context.MODE_PRIVATE
				);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
			}
		}

		return result;

	}

	static void setCurrentPlaylist ( Playlist playlist ) {
		currentPlaylist = playlist ;
	}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {

		if (playlist != null && filename != null && !"".equals(filename))
		{

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field like the load store, but onDestroy leaves it alone while the
			// status is SAVING.
			storage = new Playlist.PlaylistStore               ( playlist ) ;

			if (storage == null)  // this should never be null
			{
				return;
			}

			 try
			 {

				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Tell listeners that the playlist was saved
				Intent broadcast = new Intent();
				broadcast.setAction (  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(  Intent.CATEGORY_DEFAULT) ;
				broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", filename) ;
				sendBroadcast(broadcast) ;
				return;

			}

			catch ( IOException ex ) {
				ex.printStackTrace() ;
			}

		}

		setStatus(PlaylistStatus                   . ERROR_SAVING);
		broadcastError( filename , null ) ;

	}

	/**
	 * commit writes synchronously on the calling thread, so any getStatus that runs after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;

		SharedPreferences sharedPreferences =
				getSharedPreferences(  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager"      ,
						Context.MODE_PRIVATE
				)    ;

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit()   ;
			if (editor != null)       {
				editor.putString( "STATUS", newStatus.name() );
				editor.commit() ;
			}
		}

	}

	/**
	 * Sends the current status name, so callers must set the failure status before calling. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError( String filename , String playlistId )
	{

		Intent broadcast = new Intent();

		broadcast.setAction (  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(  Intent.CATEGORY_DEFAULT ) ;

		broadcast.putExtra(  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null)
		{
			broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);

	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is also reported as saving, since an EXPAND with SAVE_AFTER_EXPANDING goes on to
	 * call savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A store still pending or running is flagged cancelled unless a save is under way, so a
		// write in progress is left to finish.
		if (status != PlaylistStatus.SAVING && storage != null )
		{

			if (storage.isPending() || storage.isRunning())
			{
				storage.state = Playlist.PlaylistStore.State.CANCELLED;
			}

		}

		if ( playlistExpander != null ) {

			if ( playlistExpander.isRunning ())
			{
				playlistExpander.cancel() ;
			}

			else
			{
				if ( playlistExpander.isPending())
				{
					playlistExpander.cancel();
				}
			}

		}

		super.onDestroy();

	}

	/**
	 * Dispatches LOAD, EXPAND and SAVE on the worker thread. Each sets its in-progress status
	 * first and ends in at least one broadcast. A CANCEL is also queued here after onStartCommand
	 * has acted on it, so nothing more is done for it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.LOAD".equals(action))
			{

				setStatus(PlaylistStatus.LOADING);

				final String     filename = intent.getStringExtra( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME" );
				// The maximum age defaults to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(          "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && ! "".equals(filename))
				{

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading because a CANCEL handled on the main thread can flag
					// the store or set cancelled while loadPlaylist runs.
					if (cancelled || (storage   != null && storage.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null ) ;

					}

					// Notify listeners whether the playlist has been loaded
					else
					{

						if (playlist != null)
						{

							Intent broadcast = new Intent();
							broadcast.setAction (  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(  Intent.CATEGORY_DEFAULT) ;

							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;

							broadcast .putExtra(  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", filename )   ;
							sendBroadcast(broadcast)                                  ;

						}

						else
						{

							// The status extra carries the reason loadPlaylist recorded, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction (  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(  Intent.CATEGORY_DEFAULT) ;
							broadcast .putExtra(  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.STATUS", status.name() )   ;
							broadcast .putExtra(  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME", filename )   ;
							sendBroadcast(broadcast)                                  ;

						}

					}

				}

				// Error
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null ) ;
				}

			}

			else
			{

				if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.EXPAND".equals(action))
				{

					setStatus(PlaylistStatus.EXPANDING);

					// Read once into a local, so a later setCurrentPlaylist does not change the
					// playlist being expanded.
					final Playlist originalPlaylist = currentPlaylist;

					if (originalPlaylist != null)
					{

						Playlist    playlist = null;
						String playlistId        = originalPlaylist.id;
						int filesResId        = intent.getIntExtra( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILES_RES_ID"                , 0);
						int titlesResId       = intent.getIntExtra( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TITLES_RES_ID"               , 0);
						int descriptionsResId = intent.getIntExtra( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.DESCRIPTIONS_RES_ID"         , 0);
						int trackTypesResId   = intent.getIntExtra( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.TRACK_TYPES_RES_ID"          , 0);
						String filename          = intent.getStringExtra(  "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME"           );
						boolean saveAfterExpanding = false;

						// An absent filename is null rather than empty, so it passes this test.
						// savePlaylist then rejects it with ERROR_SAVING.
						if (!"".equals(filename))
						{
							saveAfterExpanding =
									intent.getBooleanExtra("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}

						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, originalPlaylist.id ) ;
							return;
						}

						else if (originalPlaylist != null)
						{

							Resources resources = getResources();

							if (resources != null)
							{

								// Kept in the field so CANCEL or onDestroy can cancel it while the
								// tracks are added. It copies the original id, title, playlistId,
								// descriptions and view url, and the four string arrays are passed
								// to addTracks in files, titles, descriptions, track types order.
								playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

								if (playlistExpander != null)   // this should never be null
								{

									String[] files        =  resources.getStringArray(filesResId );
									String[] titles       =  resources.getStringArray(titlesResId);
									String[] descriptions =  resources.getStringArray(descriptionsResId);
									String[] trackTypes   =  resources.getStringArray(trackTypesResId);

									playlistExpander.playlistId  = originalPlaylist.playlistId;
									playlistExpander.longDescription = originalPlaylist.longDescription;
									playlistExpander.shortDescription = originalPlaylist.shortDescription;
									playlistExpander.viewUrl     = originalPlaylist.viewUrl;

									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

								}

							}

						}

						// The expander may be cancelled while addTracks or build runs, so this is checked
						// before the result is used.
						if (playlistExpander != null && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId ) ;
						}

							// Notify listeners that the playlist has been expanded
						else if (playlist != null)
						{


							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null )  // this should never be false
							{

								Intent broadcast = new Intent();
								broadcast.setAction("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT) ;

								currentPlaylist = playlist;
								broadcast.putExtra( "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								sendBroadcast(broadcast);

							}

							// The save runs after the EXPANDED broadcast, so listeners hear of the
							// expansion before PLAYLIST_SAVED or the save error.
							if ( saveAfterExpanding )
							{
								savePlaylist(playlist, filename);
							}

						}

						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId ) ;
						}

					}

					else
					{
						// With no current playlist there is no id to report, so both extras are
						// left out of the error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null ) ;
					}

				}

				else
				{

					if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.SAVE".equals(action))
					{

						setStatus(PlaylistStatus.SAVING);
						savePlaylist( currentPlaylist , intent.getStringExtra(   "com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.PlaylistManager.extra.FILENAME" ) );

					}

					else {

						if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.CANCEL".equals(action)) {
							// cancellation is handled in onStartCommand
						}

					}

				}

			}

		}

	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued. A CANCEL can
	 * therefore reach the store and expander while an earlier intent is still in onHandleIntent.
	 * After flagging them it asks the service to stop, and super still queues the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if ("com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi.Audio281588.PlaylistManager.action.CANCEL".equals(action))
			{

				cancelled = true;


				if (storage != null)
				{
					storage.state = Playlist.PlaylistStore.State.CANCELLED ;
				}

				if (playlistExpander != null )
				{
					playlistExpander.cancel();
				}


				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);

	}

}
