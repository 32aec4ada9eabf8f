/*
 * An IntentService that loads, expands, saves and cancels playlists on its worker thread, choosing
 * the work by the intent's action. Each step records a PlaylistStatus both in an instance field
 * and in private SharedPreferences under "STATUS", so the static helpers such as getStatus and
 * isLoading can read it through any ContextWrapper. Results go out through LocalBroadcastManager
 * as loaded, not-loaded, expanded, saved or error broadcasts. A loaded or expanded playlist is
 * kept in a static field, so EXPAND and SAVE need an earlier successful LOAD or a
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand before it is queued.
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

public class Audioplayer_1599712145_f0a16fac0f_PlaylistManager extends IntentService
{
	/**
	 * Request actions and broadcast actions share this prefix, so getActionPrefix lets a receiver
	 * match either kind.
	 */
	private static final String ACTION_PREFIX = "com.lantavel.popularyoungthugbestsong.Audioplayer_1599712145_f0a16fac0f.PlaylistManager."; 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * The intent is passed to startService; an empty or null filename makes the LOAD handler
	 * broadcast an error instead of loading.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599712145_f0a16fac0f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the max-age check
        return intent;
	}
	
	
    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the last value written by setStatus, even from an earlier service instance; a missing
     * key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lantavel.popularyoungthugbestsong.Audioplayer_1599712145_f0a16fac0f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
    
    
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; written after a successful LOAD or EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
    
    
    static Playlist getCurrentPlaylist() 
    {
    	return currentPlaylist;
    }


    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    
    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * plus an error broadcast, as an IOException does. The saving loader replaces fileLoader, and
     * the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	this.setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistLoader(playlist);
			if (this.fileLoader == null)
			{
				return;
			}
            try
            {
				this.fileLoader.save(this, filename);
	        	this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} 
            catch (IOException e)
			{
				e.printStackTrace();
			}
        }
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
    
    
    private void setStatus(PlaylistStatus status)
    {
    	// The field is set before anything is broadcast because broadcastError reads this.status
    	// for its EXTRA_STATUS value.
    	this.status = status;
        this.persistStatus("STATUS", status);
    }

    
    private void broadcastPlaylistSaved(String filename) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }


	private void persistStatus(String key, PlaylistStatus value)
	{
        SharedPreferences prefs = this.getSharedPreferences("com.lantavel.popularyoungthugbestsong.Audioplayer_1599712145_f0a16fac0f.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor prefsEdit = prefs.edit(); 
        	if (prefsEdit != null)
        	{
	            prefsEdit.putString(key, value.name());
	            // commit writes synchronously, so a getStatus call made after setStatus returns
	            // already sees the new value.
	            prefsEdit.commit();
        	}
        }
	}

	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager;

	
    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this name, e.g. ERROR_LOADING versus CANCELLED_LOADING
        // versus NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) 
    {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) 
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

    
	static boolean isSaving(ContextWrapper contextWrapper) 
    {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
    	currentPlaylist = playlist;
	}


	public Audioplayer_1599712145_f0a16fac0f_PlaylistManager() 
    {
        // The name is used for the IntentService worker thread.
        super("Audioplayer_1599712145_f0a16fac0f_PlaylistManager");
    }


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method depends on this manager, so it has to be set before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancels a load or an expansion that is still in progress, unless a save is running.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING && 
				this.fileLoader != null && 
				(this.fileLoader.isRunning() || this.fileLoader.isPending()))
		{
			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && 
				(this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	
    /**
     * Runs on the single worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is recorded before the filename is checked, so observers see progress
                // even if the request then fails.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the playlist may be at most 86400000 ms, one day, old; zero or
                // a negative value disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename == null || "".equals(filename))
                {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A CANCEL that arrived during the load has set the flag or marked the loader, so
                // the result is dropped and reported as CANCELLED_LOADING.
                if (this.cancelled == true || 
                		(this.fileLoader != null && this.fileLoader.isCancelled()) || 
                		(this.expander != null && this.expander.isCancelled()))
                {
                	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that
                // status is sent so receivers can tell why nothing loaded.
                if (playlist == null)
                {
                    // Broadcast not loaded notification.
                    Intent note = new Intent();
                    note.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    note.addCategory(Intent.CATEGORY_DEFAULT);
                    note.putExtra(EXTRA_STATUS, this.status.name());
                    note.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(note);
                    return;
                }
                if (playlist != null)
                {
                    // Broadcast loaded notification.
                    Intent note = new Intent();
                    note.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    note.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist gets
                    // this playlist.
                    currentPlaylist = playlist;
                    note.putExtra(EXTRA_FILENAME, filename);
                    note.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(note);
                }
            } 
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
        		Playlist basePlaylist = getCurrentPlaylist();
        		if (basePlaylist == null)
        		{
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, null);
        			return;
        		}
        		String basePlaylistId = basePlaylist.id;
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename passes this test; savePlaylist then rejects it with
        		// ERROR_SAVING.
        		final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        		// A cancellation could have already occurred before the intent was passed in.
        		Playlist playlist = null; 
        		if (this.cancelled == true)
        		{
        	        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, basePlaylist.id);
        			return;
        		}
        		else if (basePlaylist != null)
        		{
	        		Resources res = this.getResources();
        			if (res != null)
	        		{
	        			// The expander takes the base playlist's id and name, and its expansion,
	        			// shuffle and repeat modes and owner class name are copied before
	        			// expanding.
	        			this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
	        			if (this.expander == null)
		        		{
			        		playlist = null;
		        		}
	        			else 
	        			{
			    			// The four resource arrays are read and handed to expand in the same
			    			// order: files, titles, descriptions, types.
			    			String[] mediaFiles = res.getStringArray(filesResId);
			    			String[] mediaTitles = res.getStringArray(titlesResId);
			    			String[] mediaDescriptions = res.getStringArray(descriptionsResId);
			    			String[] mediaTypes = res.getStringArray(typesResId);
			    			this.expander.expansionMode = basePlaylist.expansionMode;
			    			this.expander.shuffleMode = basePlaylist.shuffleMode;
			    			this.expander.repeatMode = basePlaylist.repeatMode;
			    			this.expander.ownerClassName = basePlaylist.ownerClassName;
			    			playlist = this.expander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTypes).build();
		        		}
	        		}
        		}
		        // A cancellation could have occurred while the playlist was being finalized.
        		if (this.expander != null && this.expander.isCancelled())
        		{
        	        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			this.broadcastError(null, basePlaylistId);
        			return;
        		}
        		// Otherwise, we should have an expanded playlist.
	        	if (playlist != null)
	        	{ 
	        		this.setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is told about the expanded playlist before the broadcast goes
	            	// out.
	            	AudioService.onPlaylistExpanded(playlist);
	                if (playlist != null)
	                {
	                    // Broadcast expanded notification.
	                    Intent note = new Intent();
	                    note.setAction(ACTION_BROADCAST_EXPANDED);
	                    note.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Replacing the current playlist means a later SAVE writes the expanded
	                    // version, not the base.
	                    Audioplayer_1599712145_f0a16fac0f_PlaylistManager.currentPlaylist = playlist;
	                    note.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    this.broadcastManager.sendBroadcast(note);
	                }
	                if (saveAfterExpanding)
	                {
	                	// savePlaylist moves the status to SAVING and then SAVED or ERROR_SAVING,
	                	// so the final status after expand-and-save is not EXPANDED.
	                	this.savePlaylist(playlist, filename);
	                }
	        	}
	        	else
	        	{
	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		this.broadcastError(null, basePlaylistId);
	        	}
                return;
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
        		this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand(...).
    		}
        }
    }
    
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
     * expander while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// Handled here rather than in onHandleIntent(...) so that work already
	        	// queued or running is cancelled right away.
	        	this.cancelled = true;
	        	if (this.fileLoader != null)
	    		{
	    			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (this.expander != null)
	    		{
	    			this.expander.cancel();
	    		}
	    		// stopSelf asks the system to stop the service, which leads to onDestroy and its
	    		// own cancellation checks.
	    		stopSelf();
	    	}
    	}
    	// Every intent, CANCEL included, is still queued by the superclass; CANCEL then hits the
    	// empty branch in onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

    
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist playlist = null;
		this.fileLoader = new Playlist.PlaylistLoader();
		if (this.fileLoader == null)
		{
			return playlist;
		}
		try 
		{
			// The age is now minus the file's timestamp. With maxAge 86400000 and a timestamp
			// 90000000 ms ago, the age exceeds maxAge and the result is STALE; a timestamp in the
			// future gives a negative age and is stale too.
			long now = System.currentTimeMillis();
			this.fileLoader.load(this, filename);
	        // A cancel that did not fail leaves the status at LOADING; the caller's cancel check
	        // then sets CANCELLED_LOADING.
	        if (this.fileLoader.isCancelled() || this.fileLoader.isFailed()) 
	        {
	            // The read was cancelled or interrupted.
	            if (this.fileLoader.isFailed())
	            {
	            	this.setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            playlist = null;
	            return playlist;
	        }
	        long age = now - this.fileLoader.timestamp;
	        if (maxAge > 0l) 
	        {
	            if (age < 0l || age > maxAge) 
	            {
	                // Not loaded!
	            	this.setStatus(PlaylistStatus.STALE);
	                return playlist;
	            }
	        }
	        playlist = this.fileLoader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
	        // AudioService is told about the playlist before the caller broadcasts it.
	        AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException e) 
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    return playlist;
	}
}
