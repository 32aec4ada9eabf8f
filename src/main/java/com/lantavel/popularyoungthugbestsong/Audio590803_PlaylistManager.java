/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * phase as a PlaylistStatus, both in a volatile field and in private shared preferences, and the
 * static status helpers read the preferences copy. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and hands a fresh result to AudioService and a local
 * broadcast. An expansion builds a new playlist from four string-array resources using the static
 * current playlist's settings, and can save it afterwards. Cancel requests are acted on in
 * onStartCommand, where they flag whichever loader or expander is active.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590803_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
		"com.lantavel.popularyoungthugbestsong.Audio590803.PlaylistManager.";
	private static final String EXTRA_PREFIX =
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.";
	private static final String SHARED_PREFS_FILE =
		"com.lantavel.popularyoungthugbestsong.Audio590803.PlaylistManager";

	private static final long MS_PER_SECOND = 1000L;
	private static final long SECONDS_PER_DAY = 60L * 60L * 24L;

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared here, so any later load or expand handled by
	 * the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a service instance; successful loads and expansions replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio590803_PlaylistManager() {
		super("Audio590803_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only runs for values
	 * above zero, so the file is accepted whatever its timestamp; without the extra,
	 * onHandleIntent would use one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret =
			new Intent(
				ACTION_PREFIX + "action.LOAD",
				null, context, Audio590803_PlaylistManager.class
			);

		ret.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		ret.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; a failed precondition or an
	 * IOException falls through to ERROR_SAVING and an error broadcast, and the early return on
	 * success is what skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (
			playlist != null
			&& filename != null
			&& ! "".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only on the fresh path; stale, missing, failed, cancelled or unreadable
	 * files give null, with the status saying which. The clock is read before loading, so load
	 * time does not count toward the age. Example: with a max age of 86,400,000 ms and a timestamp
	 * 90,000,000 ms old, age exceeds the limit and the result is STALE; a timestamp in the future
	 * gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.isFailed()) {
					boolean isStale = false;
					if (maxAgeMillisecs > 0L) {
						long age = now - loader.timestamp;
						isStale = (age < 0L) || (age > maxAgeMillisecs);
					}

					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context; the stored
	 * string goes to valueOf and has to match a constant name exactly.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

		if (
			prefs != null
			&& prefs.contains("STATUS")
		) {
			ret =
				PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
				);
		}

		return ret;
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status so receivers can tell which failure happened; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist curPlaylist) {
		currentPlaylist = curPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override public void onCreate () {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During a save the loader is left alone; otherwise a running or pending loader is marked
	 * CANCELLED by setting its state directly. The expander is cancelled whatever the status.
	 */
	@Override public void onDestroy() {
		if (status == PlaylistStatus.SAVING) {
			// a save in progress is left to finish
		}
		else {
			if (
				loader != null
				&& (loader.isRunning() || loader.isPending())
			) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (
			expander != null
			&& (expander.isRunning() || expander.isPending())
		) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Intents without this extra get one day: 86,400 seconds times 1,000 gives
				// 86,400,000 ms.
				final long maxAge =
					intent.getLongExtra(
						EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
						SECONDS_PER_DAY * MS_PER_SECOND
					);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the null result because loadPlaylist also
					// returns null for a cancelled load; an expander cancelled earlier in this
					// instance marks this load cancelled too.
					if (
						cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored so that later EXPAND and SAVE requests work on this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist curPlaylist = getCurrentPlaylist();
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = curPlaylist.id;

				// All four resource ids come from the caller; the default 0 is not a valid
				// resource id.
				final int filesResId =
					intent.getIntExtra(
						EXTRA_PREFIX + "extra.FILES_RES_ID", 0
					);

				final int titlesResId =
					intent.getIntExtra(
						EXTRA_PREFIX + "extra.TITLES_RES_ID", 0
					);

				final int descriptionsResId =
					intent.getIntExtra(
						EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0
					);

				final int trackTypesResId =
					intent.getIntExtra(
						EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0
					);

				final String filename =
					intent.getStringExtra(
						EXTRA_PREFIX + "extra.FILENAME"
					);
				// Only an empty string is excluded here; a missing filename still lets this be
				// true, and savePlaylist then rejects the null and reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					(
						! "".equals(filename)
						&& intent.getBooleanExtra(
							EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							false
						)
					);

				Playlist newPlaylist = null;

				// A cancel already seen by this instance stops the expansion before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					if (
						curPlaylist != null
					) {
						Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(
									curPlaylist.id, curPlaylist.name
								);
				
							if (expander != null) {
								final String[] files =
									resources.getStringArray(filesResId);

								final String[] titles =
									resources.getStringArray(titlesResId);
				
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);

								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);

								// Copies the modes and owner from the current playlist so the
								// expanded playlist keeps them.
								expander.expansionMode = curPlaylist.expansionMode;
								expander.shuffleMode = curPlaylist.shuffleMode;
								expander.repeatMode = curPlaylist.repeatMode;
								expander.ownerClassName = curPlaylist.ownerClassName;

								newPlaylist =
									expander.expand(
										files, titles, descriptions, trackTypes
									).build();
							}
						}
					}
				}

				// A cancelled expander outranks a built playlist, which is then discarded.
				if (
					expander != null
					&& expander.isCancelled()
				) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced only after AudioService has been
							// given the new one.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
								EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id
							);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the expanded broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME")
				);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread ahead of the worker queue, so a CANCEL reaches the loader or
	 * expander of the intent being handled now. The intent is still passed to super and queued,
	 * and onHandleIntent ignores it when it arrives.
	 */
	@Override public int onStartCommand(Intent intent, int flags , int startId) {
		boolean stopService = false;

		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				stopService = true;
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}

		if (stopService) {
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
