package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding, and saving Playlists in a background
 * (IntentService) thread. Requests are made with Intents.
 */
public class Audio591480_PlaylistManager extends IntentService {
	
	// action/access constants
	private static final String ACTION_BASE = "com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	private static final String EXTRA_FILENAME = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RESID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_BROADCAST_BASE = ACTION_BASE + ".broadcast";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS";
	private static final String SHARED_PREF_NAME = "com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager";

	// broadcast event strings
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + ".ERROR";

	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the one playlist is shared by every instance and survives this service being
	 * stopped and recreated.
	 */
	private static Playlist currentPlaylist; //just one
	
	/**
	 * The most recently loaded or expanded Playlist in use by the
	 * Application.
	 * 
	 * getter for currentPlaylist
	 * @return currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// May be null before any load has succeeded.
		return currentPlaylist;
	}
	
	/**
	 * Determines if the PlaylistManager is expanding.
	 * @return True if the PlaylistManager is expanding, false otherwise.
	 * 
	 * This method can be called independently of an instances of
	 * itself for checking other or this instance's status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// Reads the persisted status rather than the field, so it works without a running
		// instance.
		return (status == PlaylistStatus.EXPANDING) ;
	}


	/**
	 * Determines if the PlaylistManager is loading.
	 * @return True if the PlaylistManager is loading, False otherwise.
	 * 
	 * This method can be called independently of an instances of
	 * itself for checking other or this instance's status.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as loading, so callers waiting for a load also wait for an
		// expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ;
	}
	
	/**
	 * Determines if the PlaylistManager is saving.
	 * @return True if the PlaylistManager is saving, False otherwise.
	 * 
	 * This method can be called independently of an instances of
	 * itself for checking other or this instance's status.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ;
	}

	public Audio591480_PlaylistManager() {
		super("Audio591480_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		
	}	

	
	/**
	 * Creates an Intent to launch a service to load a Playlist.
	 * @param context - the Context to make this request from
	 * @param filename - the filename of the Playlist to load from
	 * @return The Intent to use for launching this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD,
									null, 
									context,
									Audio591480_PlaylistManager.class);
		
		 i.putExtra(EXTRA_FILENAME, filename);
		 // A max age of 0 turns off the freshness check in loadPlaylist; a load Intent without
		 // this extra would default to one day instead.
		 i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 
		 return i;
	}
   


	/**
	 * Loads a Playlist from a file.
	 * @param filename
	 * @param maxAge maximum age of the file data in milliseconds,
	 * no check if not positive
	 * @return Returns the newly loaded Playlist or null
	 * if unsuccessful.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		// Kept in a field so onDestroy and a CANCEL request can mark this loader cancelled while
		// it is reading.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try { 
				long now = System.currentTimeMillis(); // Begin load time
				loader.load(this, filename);

				if (!loader.isCancelled()) {

					if (!(loader.isFailed())) {

						// check age of file data
						long age = now - loader.timestamp; // Elapsed time in milliseconds
						// since playlist data was written to file, in its most recent update or creation,
						// from point of beginning of load
						if (maxAge > 0L) { // user wanting to check for age of file
							// A negative age means the file's timestamp is later than the load
							// start, so its age is unknown and the data counts as stale. Example:
							// maxAge 86400000 and written 90000000 ms ago gives STALE and null.
							if ((age < 0L) || (age > maxAge)) { // age of file is unknown or greater than maximum age
								setStatus(PlaylistStatus.STALE);
								return playlist;

							}
						}
						
						playlist = loader.read(this);
						// FRESH is set whenever the read returns, even if it returned null;
						// onHandleIntent then reports NOT_LOADED.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}

		// Null on every path that does not reach the read; the status set here tells the caller
		// why.
		return playlist;
	}
	



	/**
	 * Reads the saved status from the SharedPreferences.
	 * Return UNKNOWN if there are none saved.
	 * @return The status read, PlaylistStatus.UNKNOWN
	 * if there is none saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
                context.getSharedPreferences(SHARED_PREF_NAME, 
                                                     Context.MODE_PRIVATE);
		
		if (settings == null) {
			return result;
		}
		
		if (settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * 
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	        currentPlaylist = playlist;
	}

/**
 *  Returns the prefix to use for all named constants in this class
 */
public static String getActionPrefix() {
	return ACTION_BASE + ".";
}


/**
 * Saves a playlist to a file.
 * @param playlist The Playlist to save
 * @param filename The name of the file to save the Playlist to
 */
private void savePlaylist(Playlist playlist, String filename) {
	
	// Empty and null names are both rejected before any loader is created.
	if (playlist == null || filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	setStatus(PlaylistStatus.SAVING);
	loader = new Playlist.PlaylistLoader(playlist);
	// Avoid potential access of null object
	if (loader == null) {
		return;
	}

	try {

		// Write this playlist out
		loader.save(this, filename);

		// If writing was successful
		setStatus(PlaylistStatus.SAVED);
		// Only the SAVED path broadcasts success; every other path falls through to the error
		// broadcast below.
		broadcastPlaylistSaved(filename);

		return;
	} catch (IOException e) {
		e.printStackTrace();
	} 

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}

/**
 * Sets the PlaylistManager's status field and saves it in
 * SharedPreferences.
 * @param newStatus The status to set
 */
private void setStatus(PlaylistStatus newStatus) {
	
	status = newStatus;
	// Persisted so the static isLoading, isSaving and isExpanding checks see it from other
	// components.
	saveStatus("STATUS", status);
	
}


private void broadcastPlaylistSaved(String filename) {
	
	Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
	
}

/**
 * Saves the status in SharedPreferences
 * @param key The key to save the status with
 * @param status The status to save
 */
private void saveStatus(String key, PlaylistStatus status) {
	
	
    SharedPreferences settings = 
                  getSharedPreferences(SHARED_PREF_NAME,
                                      Context.MODE_PRIVATE);
    
    if (settings == null) {
    	return;
      }
    
    SharedPreferences.Editor editor = settings.edit();
    if (editor == null) {
    	return;
    }
    editor.putString(key, status.name());
    // commit() writes synchronously, so the status is stored before any broadcast that follows it.
    editor.commit();
	
}


private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the current status field, so setStatus must be called before broadcastError for the
    // error reason to be correct.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
    	intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcastManager.sendBroadcast(intent);
	
}


@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// Cancel loader
		if (status != PlaylistStatus.SAVING) { // Saving is not interrupted
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel expander
		if (expander != null) {
			// The expander is cancelled in any status, including SAVING.
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
            // Intents are handled one at a time on the worker thread, in arrival order.
            if (ACTION_LOAD.equals(action)) {
            	
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = 
              		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                } else {
                	playlist = loadPlaylist(filename, maxAge);
                	
                }
                
        		// Checked after the load returns because cancellation arrives from the main thread
        		// while loadPlaylist runs.
        		if (cancelled || (loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled()))
                { 
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
                
                if (playlist != null) {
                	if (playlist != null) {
        		        Intent broadcastIntent = new Intent();
        		        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		        
        		        // Stored before the broadcast so receivers calling getCurrentPlaylist see
        		        // the new playlist.
        		        currentPlaylist = playlist;
        		        
        		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		        broadcastManager.sendBroadcast(broadcastIntent);
                	}
                	return;
                }
                // load wasn't successful so notify user 
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Status carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
                
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the current playlist, so a load must have succeeded
				// first.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					
					Playlist expandedPlaylist = null;
					final String playlistId = basePlaylist.id;

					// Extract parameter data passed from caller's Intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only an empty name turns saving off; a null name still reaches savePlaylist,
					// which sets ERROR_SAVING and broadcasts an error.
					if ("".equals(filename)) {
						saveAfterExpanding = false; // ignore value returned in intent
					}


					// Build expanded playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {

						// Perform the data copy
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

							if (expander != null) {
								Playlist.PlaylistExpander currentExpander = expander;
								// The resource IDs default to 0 when the extras are missing;
								// getStringArray throws Resources.NotFoundException for an ID that
								// is not a string array.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy the list values from initial to expanded playlist
								currentExpander.expansionMode = basePlaylist.expansionMode;
								currentExpander.shuffleMode = basePlaylist.shuffleMode;
								currentExpander.repeatMode = basePlaylist.repeatMode;
								currentExpander.ownerClassName = basePlaylist.ownerClassName;
								
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();

							}

						} 
					}
					
					// Checked after expand returns because a CANCEL request can cancel the
					// expander while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
			    		        Intent broadcastIntent = new Intent();
			    		        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			    		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		        
			    		        // Replaced before the broadcast so receivers read the expanded
			    		        // playlist.
			    		        currentPlaylist = expandedPlaylist;
			    		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		        
			    		        broadcastManager.sendBroadcast(broadcastIntent);	
						}
						
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} 
					
					// Runs after the EXPANDED broadcast, so status goes EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					} 
					return;
				} // no current Playlist - no valid expansion possible
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {

				// Set here as well so the status already shows SAVING if savePlaylist rejects its
				// arguments.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
					
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
            
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent would only run CANCEL after
			// every queued request ahead of it.
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the life of this instance, so later queued requests report
				// cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then marks any reading loader and any running or waiting expander
				// cancelled.
				stopSelf();
			}
		}
		// The CANCEL Intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
}
