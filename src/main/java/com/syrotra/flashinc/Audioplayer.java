/*
 * Shows the current playlist's tracks in a RecyclerView whose rows read their cache status from
 * the bound AudioCacheService. onCreate registers for PlaylistManager and cache broadcasts, starts
 * and binds the cache service, and asks PlaylistManager to load the saved playlist; when none
 * exists, the sample playlist is expanded and saved. Every cache broadcast simply redraws the
 * grid. Track-info lookups run through a TrackInfoTask whose result comes back in onMediaResult,
 * and dialogs 3 and 2 are shown through the activity's managed-dialog methods.
 */
package com.syrotra.flashinc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the current playlist's tracks in a grid, each with its cache status. A tap
 * plays a track, a long press offers its info, deleting its cached file and cancelling its
 * download. Dialog 3 shows while a track's info is looked up, dialog 2 shows the info.
 */
public class Audioplayer extends Activity {
	/** The saved playlist; the audio cache's file is named after it. */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Gives "playlist.cache", the name under which the cache map is kept in the service's table.
	 */
	static final String CACHE_FILENAME = PLAYLIST_FILENAME + ".cache";
	static final String SAMPLE_PLAYLIST_ID = "sample";
	/**
	 * Prefix shared by the cache service's actions and broadcasts.
	 */
	private static final String CACHE = "com.syrotra.flashinc.AudioCache.";
	private static final String EXTRA = "com.syrotra.flashinc.extra.";

	/** The message of the last track-info request that failed. */
	String trackInfoError;
	/**
	 * These fields fill dialog 2: infoTitle becomes its title, and the others become lines through
	 * updateTrackInfo.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	/** Set once dialog 2 has info to show. */
	boolean trackInfoShown;
	private String trackInfoText = "";
	/**
	 * The running lookup, or null when none runs, so cancelling dialog 3 cancels only a live task.
	 */
	private TrackInfoTask trackInfoTask;

	/**
	 * Null until the binding connects and after it drops; every use from the grid checks it first.
	 */
	private AudioCacheService cacheService;
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextView status;
	private LocalBroadcastManager localBroadcast;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Tells the service which cache file this screen uses, then redraws because the rows
			// showed empty statuses until now.
			cacheService.setCurrentFile(CACHE_FILENAME);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Loaded and expanded playlists both replace the grid's tracks with the current
				// playlist.
				showPlaylist(PlaylistManager.getCurrentPlaylist());
			} else if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandSamplePlaylist();
			} else if (PlaylistManager.BROADCAST_ERROR.equals(action)) {
				status.setText(getString(R.string.playlist_error, intent.getStringExtra(PlaylistManager.EXTRA_STATUS)));
			} else {
				// Only a cache ERROR carrying a message changes the status line; that broadcast
				// and every other cache broadcast then redraw all rows, since any track's status
				// may have changed.
				if ((CACHE + "broadcast.ERROR").equals(action) && intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
					status.setText(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		status = findViewById(R.id.status);
		// Made here: the support library's own resources, which inflating it needs, are not built.
		RecyclerView grid = new RecyclerView(this);
		grid.setId(R.id.tracks);
		((ViewGroup) findViewById(R.id.screen)).addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(PlaylistManager.BROADCAST_ERROR);
		// These are the cache results that may change some track's status.
		for (String result : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction(CACHE + "broadcast." + result);
		}
		// An intent matches a filter only when the filter lists every category the intent has, and
		// these broadcasts carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcast.registerReceiver(receiver, filter);

		Intent cacheIntent = new Intent(CACHE + "action.START", null, this, AudioCacheService.class);
		// Started as well as bound, so the cache service keeps running after unbindService in
		// onDestroy; binding alone would end it with the activity.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

		status.setText(R.string.loading_playlist);
		// The answer arrives as a broadcast: LOADED shows the list, and NOT_LOADED falls back to
		// the sample playlist.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistering first keeps a late broadcast from touching a screen that is being torn
		// down.
		localBroadcast.unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist) {
		tracks.clear();
		// The playlist's tracks are copied into the adapter's own list.
		tracks.addAll(playlist.tracks);
		status.setText(playlist.title);
		adapter.notifyDataSetChanged();
	}

	/**
	 * With no playlist saved yet, the sample playlist is made current, expanded from its arrays
	 * and saved.
	 */
	private void expandSamplePlaylist() {
		Playlist sample = new Playlist();
		sample.id = SAMPLE_PLAYLIST_ID;
		sample.title = getString(R.string.sample_playlist_title);
		PlaylistManager.setCurrentPlaylist(sample);
		startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.sample_playlist_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sample_playlist_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_playlist_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sample_playlist_track_types)
				.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	/**
	 * Plays the cached file, or downloads the track and plays it once the download ends.
	 */
	private void play(AudioItem item) {
		// Requires a bound service, which the click listener checks. A cached file plays at once;
		// otherwise the download receives a PendingIntent that first points at the URL, and the
		// second autoplayIntent call repoints it once startDownload returns true.
		if (cacheService.hasFile(item.url)) {
			startService(AudioService.createPlayIntent(this, cacheService.getItemPath(item.url)));
		} else if (cacheService.startDownload(item.url, false, true, autoplayIntent(item, item.url))) {
			// The download's file is known once it has started: the autoplay intent plays that.
			autoplayIntent(item, cacheService.getItemPath(item.url));
		}
	}

	/**
	 * One PendingIntent a track; a later call replaces the path it plays.
	 */
	private PendingIntent autoplayIntent(AudioItem item, String path) {
		// The request code is the URL's hash, and intent matching ignores extras, so both calls
		// for one track find the same PendingIntent and FLAG_UPDATE_CURRENT swaps its PATH extra.
		return PendingIntent.getService(this, item.url.hashCode(), AudioService.createPlayIntent(this, path),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void showTrackActions(final AudioItem item) {
		new AlertDialog.Builder(this)
				.setTitle(item.title)
				.setItems(R.array.track_actions, (dialog, which) -> {
					// which is the index into the track_actions array: 0 requests info, 1 deletes
					// the cached file, and anything else cancels the download.
					if (which == 0) {
						requestTrackInfo(item);
					} else if (which == 1) {
						cacheService.deleteItem(item.url);
					} else {
						cacheService.cancelDownload(item.url);
					}
				})
				.show();
	}

	private void requestTrackInfo(AudioItem item) {
		// The progress dialog shows before the task starts, so the user can cancel the lookup
		// through it.
		showDialog(3);
		// A cached file is read locally instead of fetching the URL again.
		String source = cacheService.hasFile(item.url) ? cacheService.getItemPath(item.url) : item.url;
		trackInfoTask = new TrackInfoTask(source, new TrackInfoResultListener(this, item));
		trackInfoTask.execute();
	}

	/**
	 * The track-info request's result: the tags go to dialog 2, a stream shows only its title and
	 * URL there, and a failed request ends in a toast with its message in the status line.
	 */
	void onMediaResult(AudioItem item, MediaResult result) {
		// A null result counts as failure. Failures and streams are posted to the main-looper
		// handler, so their runnables run after this call returns; a tagged file reaches its
		// dialog callback directly.
		if (result == null) {
			finishTrackInfoRequest();
			status.setText(trackInfoError);
			handler.post(new TrackInfoFailureRunnable(this));
		} else if (result.stream) {
			handler.post(new TrackInfoFallbackRunnable(this, item));
		} else {
			new TrackInfoDialogCallback(this, item).onTrackInfo(result.trackInfo);
		}
	}

	void finishTrackInfoRequest() {
		trackInfoTask = null;
	}

	/**
	 * Puts the info fields into the text dialog 2 shows, one line each that has a value.
	 */
	void updateTrackInfo() {
		// Labels and values are matched by index, so track_info_labels must begin with the labels
		// for artist, album, genre, comment and URL in that order; the title is left out because
		// it is dialog 2's title.
		String[] labels = getResources().getStringArray(R.array.track_info_labels);
		String[] values = {infoArtist, infoAlbum, infoGenre, infoComment, infoUrl};
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Null and empty values are skipped: only an artist and a URL give two lines, and no
			// values give an empty text.
			if (values[i] != null && values[i].length() > 0) {
				text.append(labels[i]).append(": ").append(values[i]).append('\n');
			}
		}
		// trim drops the last line's trailing newline.
		trackInfoText = text.toString().trim();
	}

	/**
	 * Drops dialog 2 of an earlier track, so that showDialog(2) makes it anew.
	 */
	void prepareTrackInfoDialog() {
		// Managed dialogs are created once per id and then reused, so without removing it the
		// earlier track's text would show again.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			// Cancelling the progress dialog, for example with the back key, stops a running
			// lookup and clears the task reference.
			progress.setOnCancelListener(dialog -> {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
				}
				finishTrackInfoRequest();
			});
			return progress;
		}
		// Before any info has been set, id 2 falls through to the default, which creates no
		// dialog.
		if (id == 2 && trackInfoShown) {
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView cacheStatus;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			cacheStatus = view.findViewById(R.id.cache_status);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// Listeners are set on every bind because recycled holders move between positions.
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.cacheStatus.setText(cacheStatus(item));
			holder.itemView.setOnClickListener(view -> {
				// Taps that arrive before the service is bound are ignored.
				if (cacheService != null) {
					play(item);
				}
			});
			holder.itemView.setOnLongClickListener(view -> {
				if (cacheService != null) {
					showTrackActions(item);
				}
				// Returning true consumes the long press, so no click follows it.
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private String cacheStatus(AudioItem item) {
		if (cacheService == null) {
			return "";
		}
		CacheItem cached = cacheService.getCacheItem(item.url);
		// A file on disk takes precedence over the stored status.
		if (cached.hasFile) {
			return getString(R.string.status_cached);
		}
		// cache_statuses is indexed by ordinal, so it needs one entry per Status in declaration
		// order; for DOWNLOADING, ordinal 2, the third entry shows.
		return getResources().getStringArray(R.array.cache_statuses)[cached.status.ordinal()];
	}
}
