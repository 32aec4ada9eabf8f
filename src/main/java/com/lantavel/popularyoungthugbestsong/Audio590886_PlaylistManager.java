/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and persisting a status name in shared preferences that other
 * components read through the static getters. A load reads a file through Playlist.PlaylistLoader,
 * checks its age, stores the result in the static currentPlaylist and notifies AudioService. An
 * expand builds a new playlist from four string-array resources, keeping the current playlist's
 * modes, and can save it afterwards; a save writes currentPlaylist to a file. Cancel requests are
 * handled on the main thread in onStartCommand by flagging the in-flight loader or expander, which
 * the worker checks after each step.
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

public class Audio590886_PlaylistManager extends IntentService {
	private static final String TAG = Audio590886_PlaylistManager.class.getSimpleName();
	
	public static final String PREFS_LABEL = "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = 
		"com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = 
		"com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = 
		"com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = 
		"com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_ERROR_BROADCAST = 
		"com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = 
		"com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread in onStartCommand and onDestroy, so they are volatile to make cancel marks
	 * visible across threads.
	 */
	private volatile Playlist.PlaylistLoader    loader = null;
	private volatile boolean                    cancelled = false;
	private volatile Playlist.PlaylistExpander  expander = null;
	private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager               broadcaster;
	
	/**
	 * Static, so it outlives a service instance: set after a successful load or expansion, and
	 * read as the source for expand and save requests.
	 */
	private static Playlist currentPlaylist = null;

	public Audio590886_PlaylistManager() {
		super(TAG);
	}
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist (maxAgeMillis <= 0), unlike an
	 * intent without the extra, which gets the 24-hour default.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio590886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Updates both the in-memory status, which the broadcast methods copy into EXTRA_STATUS, and
	 * the persisted one, so setStatus must precede any broadcast that should carry the new state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a fresh loader, replacing the field, so a cancel or onDestroy during
	 * the write sees this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Filename and playlist ID are optional extras, added only when non-null; the status extra
	 * always comes from the current status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns null on NOT_FOUND, STALE, ERROR_LOADING, or when the loader ends up failed or
	 * cancelled. The status tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, and age is now minus the file's timestamp.
				// With the 24-hour default, a timestamp 30 minutes old gives age 1,800,000, which
				// is fresh; a timestamp later than now gives a negative age, which counts as stale
				// whenever a positive max age is set.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!(loader.isFailed() || loader.isCancelled())) {
					// Age is measured from the time taken before open, against the loader's
					// timestamp.
					long age = now - loader.timestamp;
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_LABEL, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_LABEL, Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains(PLAYLIST_STATUS_KEY)) {
				String status = sharedPrefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}
	
	public static final String getPrefix() {
		return PREFS_LABEL + ".";
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving as well.
	 */
	static final boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*--- INTENT SERVICE ------------------------------------------------------*/
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without touching the status.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is 1000 × 3600 × 24 = 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so even a playlist that loaded is
				// discarded and currentPlaylist is left unchanged.
				if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if(playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// currentPlaylist is set before the broadcast goes out, so a receiver
			    		// calling getCurrentPlaylist sees the new playlist.
			    		currentPlaylist = playlist;
			    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if(playlist != null) {
				playlistId = playlist.id;
				// Missing extras default to 0, which is not a valid resource ID, so getStringArray
				// throws Resources.NotFoundException for them.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// The cancelled flag is never reset, so once a cancel arrives every later expand
				// on this instance stops here.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the ID and name, and the modes and owner class are
						// copied over, so the expanded playlist keeps the current playlist's
						// identity and settings.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descrsId);
							String[] trackTypes = resources.getStringArray(typesId);
							expander.expansionMode = playlist.expansionMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion discards the result and keeps the previous
				// currentPlaylist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// AudioService is notified before currentPlaylist is replaced and before
			    		// receivers hear of the expansion.
			    		currentPlaylist = expandedPlaylist;
			    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		broadcaster.sendBroadcast(broadcastIntent);
					}
					
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_CANCEL.equals(action)) {
			// not handled here, but in onStartCommand
		} else if(ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if it rejects its input; this first
			// call marks the request as started.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, which needs
		// it for every broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// This runs on the main thread while the worker may be busy, which is why cancellation
			// is handled here: the loader is marked CANCELLED and the expander cancelled so the
			// worker's next check stops it. The intent still goes to super and reaches
			// onHandleIntent, where CANCEL does nothing.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write is not cut short; otherwise a loader
		// or expander still running or pending is cancelled before the service goes away.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
