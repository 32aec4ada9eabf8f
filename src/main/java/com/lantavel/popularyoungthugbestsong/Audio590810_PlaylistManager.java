/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving the current playlist.
 * Each job records its progress as a PlaylistStatus, both in a field and in shared preferences, so
 * other components can query it through the static isLoading, isSaving and isExpanding checks.
 * Results go out as local broadcasts that carry a filename, a playlist id or a status name. The
 * static current playlist is shared by every caller in the process and is replaced only after a
 * successful load or expand. Cancel intents are acted on in onStartCommand, on the main thread,
 * where they flag the loader or expander that is running.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 * <p>
 * It performs playlist-related actions on background threads:
 * <ul>
 * <li>loading a Playlist from a file
 * <li>expanding the current Playlist from string array resources
 * <li>saving a Playlist to a file
 * </ul>
 */
public class Audio590810_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	/**
	 * Action and broadcast names are built from getPackagePrefix during class initialization. That
	 * prefix differs from the literal prefix used by the EXTRA_ keys below.
	 */
	public static final String ACTION_EXPAND = getPackagePrefix()
			+ "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix()
			+ "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist. Its EXTRA_STATUS lets receivers tell STALE from
	 * NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the status set just before it was sent, and the filename or playlist id when these
	 * are non-null.
	 */
	public static final String BROADCAST_ERROR = getPackagePrefix()
			+ "broadcast.ERROR";

	// Extras
	public static final String EXTRA_STATUS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less accepts a file of any age. When the extra is absent, onHandleIntent
	 * uses 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it is shared by all service instances and by package callers through the
	 * accessors. It outlives a destroyed service for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
	 * class clears it, so later load and expand jobs in the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the object the worker
	 * thread created. The same field holds the loader for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last setStatus call. Broadcasts read it, and onDestroy reads it to leave a save
	 * in progress running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the IntentService with a named worker thread.
	 */
	public Audio590810_PlaylistManager() {
		super("Audio590810_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio590810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static so that the static field initializers above can call it.
	 */
	public static String getPackagePrefix() {
		return "com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// What we do when we're loading a playlist
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the file was read and is fresh enough. Every other outcome
		// returns null, with the reason left in status, except cancellation, which the caller
		// reports.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read the playlist file
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null without setting a status, and the caller reports
				// the cancellation. A failed read is ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// The age is measured from the time taken before the load. For example, with
				// maxAge 86400000, a file stamped 2 hours earlier has age 7200000 and is accepted.
				// A timestamp later than now gives a negative age and counts as STALE.
				long age = now - loader.timestamp;
				if (maxAge <= 0L || (age > -1 && age <= maxAge)) {
					// The freshness check runs between load and read, so a stale file never
					// becomes a Playlist and AudioService is not told about it.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException. In the other order, a missing file would be
				// reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	
	
	/**
	 * A null playlist or a null or empty filename falls through the empty branch to ERROR_SAVING
	 * and an error broadcast. An IOException reaches the same path. Only a successful save returns
	 * early, after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist == null
				|| filename == null || "".equals(filename)) {
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the value that saveStatus writes to the same preferences file, and returns UNKNOWN if
	 * nothing was ever written. valueOf throws IllegalArgumentException if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(status);
			} 
		}
		return s;
	}

	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so
	 * readStatus sees the new value as soon as this call returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, in line with an expand job that saves when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING 
				|| s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager. The framework calls onCreate before
		// onHandleIntent, so it is set by the time any job runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not cut short. A
		// pending or running load is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() ||
				    loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread with one queued intent at a time, so the jobs never overlap
		// each other.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoading reports true at once.
				setStatus(PlaylistStatus.LOADING);
				// Loading Playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L*60L*60L*1000L); // 24 hours
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAge);
				}
				// Checked after loadPlaylist returns. A cancelled loader yields a null playlist,
				// and this branch reports CANCELLED_LOADING before the not-loaded broadcast can go
				// out. An expander left cancelled by an earlier job in this instance also leads
				// here.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					// Could not load the file, or it is stale
					Intent in = new Intent();
					in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					in.putExtra(EXTRA_STATUS, status.name());
					in.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(in);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast the new playlist
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the current playlist
						currentPlaylist = playlist;
						in.putExtra(EXTRA_FILENAME, filename);
						in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(in);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding Playlist - only the current playlist is expanded
				Playlist playlist = null;
				
				// Copied into a local so that a concurrent setCurrentPlaylist cannot change the
				// base in the middle of the expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					final String playlistId = basePlaylist.id;
					
					// Callers must supply all four array ids. A missing extra defaults to 0, which
					// is not a valid resource id.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Do not expand if cancelled 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									basePlaylist.id,
									basePlaylist.name);
							if (expander != null) {
								// Acquire resources
								String[] fileList = resources
										.getStringArray(filesResId);
								String[] titlesList = resources
										.getStringArray(titlesResId);
								String[] descriptionsList = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesList = resources
										.getStringArray(trackTypesResId);
								
								// Copy the details from the original playlist
								expander.expansionMode = basePlaylist.expansionMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;
								
								// Form playlist from the stored resource entries
								playlist = expander.expand(
										fileList, titlesList, descriptionsList,
										trackTypesList)
										.build();
							}
						}
					}
					// Do not update the current playlist if expansion cancelled
					if ((expander != null && expander.isCancelled())) {
						// Checked after expand returns. A cancel that arrives during expansion
						// leaves the current playlist unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, not the original one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast the new playlist
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_EXPANDED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist
							currentPlaylist = playlist;
							in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(in);
						}
						// A null filename passes the empty-string test and reaches savePlaylist,
						// which reports ERROR_SAVING.
						if (saveAfterExpanding) {
							// Iff there is a playlist name, save the new playlist
							if (!"".equals(filename)) {
								savePlaylist(playlist, filename);
								// Returns here so that the final status stays SAVED or
								// ERROR_SAVING.
								return;
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save Playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; the intent carries only the target filename.
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		// Broadcast the name of the saved file
		Intent in = new Intent();
		in.setAction(BROADCAST_PLAYLIST_SAVED);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(in);
	}
	
	/**
	 * Callers set the specific error status first, because the broadcast reports whatever status
	 * holds at this point.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the current status as an error
		Intent in = new Intent();
		in.setAction(BROADCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(in);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 // Runs on the main thread before the intent is queued, so a cancel takes effect while the
		 // worker is busy. The cancel intent still goes to super and later reaches onHandleIntent,
		 // where it does nothing.
		 if (intent != null) {
			 String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action)) {
				 cancelled = true;
				 if (loader != null) {
					 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 }
				 if (expander != null) {
					 expander.cancel();
				 }
				 // Asks the service to stop, which leads to onDestroy and its own cancellation
				 // checks.
				 stopSelf();
			 }
		 }
		return super.onStartCommand(intent, flags, startId);
	}

}
