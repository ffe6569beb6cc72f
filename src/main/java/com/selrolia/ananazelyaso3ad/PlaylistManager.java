/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome through local broadcasts, and records progress as a PlaylistStatus. The
 * status is kept both in a volatile field and in a private SharedPreferences file, so static
 * helpers such as getStatus and isExpanding can read it from any context without a service
 * instance. A loaded or expanded playlist becomes the static current playlist when its broadcast
 * is sent, and the expand and save requests work on that shared playlist. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the running loader or expander for the
 * worker to notice.
 */
package com.selrolia.ananazelyaso3ad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selrolia.ananazelyaso3ad.Playlist.PlaylistExpander;
import com.selrolia.ananazelyaso3ad.Playlist.PlaylistExpander.ExpanderState;
import com.selrolia.ananazelyaso3ad.Playlist.PlaylistLoader;
import com.selrolia.ananazelyaso3ad.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.selrolia.ananazelyaso3ad.Audioplayer_1611679595_cc204d6347.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Used when a load intent has no max-age extra. 60*60*24*1000 is 86,400,000, which fits in an
	 * int, so the int multiplication does not overflow before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60*60*24*1000; // 24 hours
	private static final String EXTRA_FILES_RESOURCE_ID = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrolia.ananazelyaso3ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREFS_NAME = "com.selrolia.ananazelyaso3ad.Audioplayer_1611679595_cc204d6347.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static so that it outlives each service instance, because later expand or save intents read
	 * it from here.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the main thread by onStartCommand and read on the worker thread,
	 * which is why they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Mirrors the persisted status, and onDestroy reads it so that it does not cancel a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Returns intent to load specified playlist
	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which applies only when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never considered stale
		return intent;
	}

	// Returns playlist status
	static PlaylistStatus getStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// The stored string is an enum name written by saveStatus. Enum.valueOf throws
			// IllegalArgumentException if it names no constant.
			status = Enum.valueOf(PlaylistStatus.class, pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Sets current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	// Expands a specified playlist with tracks from string array resources
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist newPlaylist = null;
		if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				// Kept in a field rather than a local so that onDestroy and onStartCommand can
				// cancel it while expand runs.
				playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
				if (playlistExpander != null) {
					// getStringArray throws Resources.NotFoundException for an id with no array,
					// such as the 0 that onHandleIntent passes when an extra is missing.
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);

					// Copies the tracks, index, position and play mode into the expander before
					// expand runs, so the result starts from this playlist's state.
					playlistExpander.tracks = playlist.tracks;
					playlistExpander.trackIndex = playlist.trackIndex;
					playlistExpander.trackPosition = playlist.trackPosition;
					playlistExpander.playMode = playlist.playMode;

					newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
				}
			}
		}

		return newPlaylist;
	}

	// Loads playlist from file
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Load playlist from file
				long now = System.currentTimeMillis();
				// now was taken before this call, so time spent loading does not count toward the
				// playlist's age.
				playlistLoader.load(this, filename);
				// Check if playlist is valid
				if (playlistLoader.isCancelled() || playlistLoader.state == LoaderState.FAILED) {
					// Cancelled or failed: no playlist
				} else {
					// Calculate stale playlist margin
					long elapsed = now - playlistLoader.timestamp;
					// With the 24-hour default, a timestamp 25 hours old gives elapsed 90,000,000
					// > 86,400,000, so the status becomes STALE and null is returned. A negative
					// elapsed, meaning a timestamp ahead of the clock, also counts as stale.
					if ((maxAgeMillis > 0L) && ((elapsed < 0L) || (elapsed > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = new Playlist(playlistLoader);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	// Return true if playlist is being expanded
	static boolean isExpanding(ContextWrapper caller) {
		return (getStatus(caller) == PlaylistStatus.EXPANDING);
	}

	// Return true if playlist is being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Returns true if playlist is being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = getStatus(caller);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Saves playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast, as does an IOException from save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, and while the status is SAVING, onDestroy leaves this
			// loader uncancelled.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here means the error path below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets playlist status in manager
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	// Saves status in preferences
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				// commit writes synchronously, which suits the worker thread where setStatus
				// normally runs.
				edit.commit();
			}
		}
	}

	// Sends playlist loaded broadcast
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The broadcast carries only the id, and receivers fetch the playlist through
			// getCurrentPlaylist, so it is stored before sending.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// Sends playlist not loaded broadcast
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Here the status is STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist, or still
		// LOADING if the loader failed without throwing.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Sends playlist expanded broadcast
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// Sends playlist saved broadcast
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Sends error broadcast with current status
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the kinds of failure apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Returns current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here so that every broadcast helper has a manager before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel playlist loading unless saving, and cancel any running expansion
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == LoaderState.PENDING || playlistLoader.state == LoaderState.RUNNING)) {
			// A load that is still pending or running is cancelled through its state, but while
			// the status is SAVING the loader is doing a save and is left alone.
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == ExpanderState.PENDING || playlistExpander.state == ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	// Called in worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Perform specified action
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default, while createLoadIntent always
				// sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals outranks a result, so a playlist loaded just
					// as a cancel arrived is reported as CANCELLED_LOADING rather than loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Null means no playlist was loaded or set, which is reported as ERROR_EXPANDING
				// with no id.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					// A cancel that arrived before expansion began skips expandPlaylist, so
					// newPlaylist stays null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						newPlaylist = expandPlaylist(playlist, filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
					}
					// Checked before the result, so an expander cancelled mid-run reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its input is valid, so rejected input
				// goes from this status straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Called by main thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one at a
			// time, and a cancel queued behind a long load would otherwise run only after that
			// load finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks for the
				// loader and expander.
				stopSelf();
			}
		}
		// The superclass still queues every intent, including cancel, and onHandleIntent then does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
