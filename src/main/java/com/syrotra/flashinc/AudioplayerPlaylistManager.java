/*
 * Loads, expands and saves a shared playlist on an IntentService worker thread, one intent at a
 * time, and reports each outcome with LocalBroadcastManager broadcasts. Each step writes its
 * PlaylistStatus to a field and to private SharedPreferences, so other components can read
 * progress through the static getStatus helpers. A loaded or expanded playlist is kept in a static
 * field and passed to AudioService. CANCEL is acted on in onStartCommand on the main thread, where
 * it marks the running loader or expander cancelled. EXPAND and SAVE work on whatever playlist is
 * already current, from an earlier LOAD or setCurrentPlaylist.
 */
package com.syrotra.flashinc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;



public class AudioplayerPlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance while the process lives; it is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL; nothing in this class sets it back to false, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Intent createLoadIntent(Context context, final String filePathAndName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, AudioplayerPlaylistManager.class);
		intent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME", filePathAndName);
		// a maximum age of 0 accepts the stored playlist however old it is
		intent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws
	 * IOException, and each of these leaves a different status for the caller to report.
	 */
	private Playlist loadPlaylist(final String filePathAndName, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		// Kept in the field so a CANCEL arriving during open can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long timeStartLoad = System.currentTimeMillis();
		
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gives NOT_FOUND rather than ERROR_LOADING.
				loader.open(this, filePathAndName);

				// A cancelled load returns null and leaves the status as the caller set it; a
				// failed one returns null with ERROR_LOADING.
				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example with the 24-hour default of 86,400,000 ms: a timestamp 90,000,000 ms
					// before the load started gives an age over the limit and STALE. A negative
					// age, where the timestamp is later than the start, also counts as stale.
					long registrationAgeMilliSecs = timeStartLoad - loader.timestamp;
					if (maxAgeMilliSecs > 0)
					{
						if ((registrationAgeMilliSecs < 0) || (registrationAgeMilliSecs > maxAgeMilliSecs))
						{
							setStatus(PlaylistStatus.STALE);
							
							return result;
						}
					}

					result = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Reads the same preferences file that saveStatus writes and returns UNKNOWN when no status
	 * has been stored; a stored string is expected to be a PlaylistStatus name, since valueOf
	 * rejects anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences mnrPreferences = context.getSharedPreferences("com.syrotra.flashinc.Audioplayer_1596162837_88acc45882.PlaylistManager", Context.MODE_PRIVATE);
		if (mnrPreferences != null)
		{
			if (mnrPreferences.contains("STATUS"))
			{
				result =  PlaylistStatus.valueOf(mnrPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}	

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status, which keeps the last step written after the service
	 * stops, so they report what was last recorded rather than proof that work is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public AudioplayerPlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1596162837_88acc45882_PlaylistManager");

	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
	 * build names the same way.
	 */
	public static String getActionPrefix()
	{
		return "com.syrotra.flashinc.Audioplayer_1596162837_88acc45882.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saving needs a non-null playlist and a non-empty file name. Otherwise, and on IOException,
	 * it ends in ERROR_SAVING with an error broadcast; success gives SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, final String fileName)
	{
		boolean bNeedToSave = false;
		
		{
			bNeedToSave = (currentPlaylist != null) && (fileName != null) && !"".equals(fileName);
			if (bNeedToSave)
			{
				setStatus(PlaylistStatus.SAVING);
			}
		}
		
		if (bNeedToSave)
		{
			// Replaces the load's loader in the field, and onDestroy leaves a loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null)
			{
				return;
			}

			
			try
			{
				loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(fileName);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, (String)null);
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		
		// commit writes synchronously, so a receiver calling getStatus after the broadcast that
		// follows already sees this value.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		Intent timerIntent = new Intent();

		timerIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		timerIntent.addCategory(Intent.CATEGORY_DEFAULT);
		timerIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME", fileName);
		
		broadcastManager.sendBroadcast(timerIntent);
	}

	private void saveStatus(final String statusField, PlaylistStatus playlistStatus)
	{
		SharedPreferences mnrPreferences = getSharedPreferences("com.syrotra.flashinc.Audioplayer_1596162837_88acc45882.PlaylistManager", Context.MODE_PRIVATE);
		if (mnrPreferences != null)
		{
			SharedPreferences.Editor defaultValuesEditor = mnrPreferences.edit();
			if (defaultValuesEditor != null)
			{
				defaultValuesEditor.putString(statusField, playlistStatus.name());
				defaultValuesEditor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistID)
	{
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because the STATUS extra is read from the field here.
		playlistIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.STATUS", status.name());

		if ((fileName != null))
		{
			playlistIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME", fileName);
		}
		if ((playlistID != null))
		{
			playlistIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		broadcastManager.sendBroadcast(playlistIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        
		// Created before any onHandleIntent runs, and every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled and a running expand is cancelled, but a loader used
		// for saving is left alone.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName;
		String playlistID;
		
		// Each action sets its starting status first, so getStatus reports LOADING, EXPANDING or
		// SAVING while the work runs.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
				// passes 0, which turns the age check off.
				long registrationMaxAgeMilliSecs = intent.getLongExtra("com.syrotra.flashinc.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				
				if ((fileName != null) && ! "".equals(fileName))
				{
					Playlist result = loadPlaylist(fileName, registrationMaxAgeMilliSecs);

					// Cancellation is checked after the load returns, so a cancel overrides even a
					// playlist that loaded successfully, and it is reported as CANCELLED_LOADING
					// through the error broadcast.
					if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())))
					{
						if (result != null)
						{
							if (result != null)
							{

								Intent showIntent = new Intent();
								showIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								showIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated before the broadcast, so a receiver
								// calling getCurrentPlaylist gets the new playlist.
								currentPlaylist = result;

								showIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME", fileName);
								showIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID", result.id);

								broadcastManager.sendBroadcast(showIntent);
							}
						}
						else
						{
							Intent showIntent = new Intent();
							showIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							showIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why the load gave no playlist: STALE,
							// NOT_FOUND or ERROR_LOADING.
							showIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.STATUS", status.name());
							showIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME", fileName);

							broadcastManager.sendBroadcast(showIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, (String)null);
					}
				}
				else
				{
					// A missing or empty file name skips loading and is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, (String)null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist != null)
				{
					boolean saveAfterExpanding = false;
					
					playlistID = currentPlaylist.id;

					// The four arrays read with these ids are passed together to addTracks.
					final int filesResourceID = intent.getIntExtra("com.syrotra.flashinc.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceID = intent.getIntExtra("com.syrotra.flashinc.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceID = intent.getIntExtra("com.syrotra.flashinc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceID = intent.getIntExtra("com.syrotra.flashinc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					fileName = intent.getStringExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, and a later savePlaylist call then ends
					// in ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra("com.syrotra.flashinc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding = true;
					}

					Playlist result = null;


					// A CANCEL that arrived earlier in this instance's life stops the expand
					// before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, currentPlaylist.id);

						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so CANCEL can reach it. Category, language,
							// description and image are copied, so the expanded playlist keeps the
							// current one's metadata.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								String[] files= resources.getStringArray(filesResourceID);
								String[] titles= resources.getStringArray(titlesResourceID);
								String[] descriptions= resources.getStringArray(descriptionsResourceID);
								String[] trackTypes= resources.getStringArray(trackTypesResourceID);
								
								expander.category = currentPlaylist.category;
								expander.language = currentPlaylist.language;
								expander.description = currentPlaylist.description;
								expander.imagePath = currentPlaylist.imagePath;

								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel that arrived while the tracks were being built, and drops
					// any result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistID);

						return;
					}

					if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						
						// AudioService gets the expanded playlist; currentPlaylist is swapped
						// for it below.
						AudioService.onPlaylistExpanded(result);
						
						if (result != null)
						{

							Intent showIntent = new Intent();
							showIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							showIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The swap happens before the broadcast, as in the load path.
							currentPlaylist = result;

							showIntent.putExtra("com.syrotra.flashinc.PlaylistManager.extra.PLAYLIST_ID", result.id);

							broadcastManager.sendBroadcast(showIntent);
							
							
							if (saveAfterExpanding)
							{
								// The save runs after EXPANDED has been broadcast, so a failure
								// here changes the status to ERROR_SAVING afterwards.
								savePlaylist(result, fileName);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistID);

						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);

					return;
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra("com.syrotra.flashinc.PlaylistManager.extra.FILENAME");
				// Saves the static current playlist; if none has been set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so CANCEL takes effect while an earlier
			// intent is still being handled. super still queues the CANCEL intent, and
			// onHandleIntent does nothing with it.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stops the service after marking the work cancelled; onDestroy then repeats those
				// checks on the loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
