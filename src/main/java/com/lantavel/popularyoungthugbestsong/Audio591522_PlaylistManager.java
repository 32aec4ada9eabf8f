/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. A load
 * reads a playlist file through PlaylistLoader, subject to a maximum age. An expand builds a new
 * playlist from four string-array resources through PlaylistExpander, seeded from the current
 * playlist's id, name and modes, and a save writes a playlist to a file. The static
 * currentPlaylist is the shared state: successful load and expand broadcasts replace it, and
 * expand and save read it. Each status change is also written to private SharedPreferences so the
 * static helpers can poll it, while cancel intents act from onStartCommand on the main thread.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lantavel.popularyoungthugbestsong.Playlist.PlaylistExpander;
import com.lantavel.popularyoungthugbestsong.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591522_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single intent and a single service instance within the process;
     * ACTION_EXPAND and ACTION_SAVE read it, and broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded set it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread in onDestroy; broadcastError and
     * broadcastPlaylistNotLoaded send this value, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The expander and loader the worker thread created most recently; onStartCommand and
     * onDestroy run on the main thread and use these references to cancel work in progress.
     */
    private volatile com.lantavel.popularyoungthugbestsong.Playlist.PlaylistExpander expander = null;
    private volatile com.lantavel.popularyoungthugbestsong.Playlist.PlaylistLoader loader = null;
    /**
     * Set by a cancel intent; the load branch checks it after loading and the expand branch before
     * expanding, and both then report a cancelled status.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    public Audio591522_PlaylistManager() {
        super("Audio591522_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the age check in loadPlaylist (it needs pMaxAge > 0), so any saved
     * copy is accepted; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context pContext, String pPlaylistFile) {
        Intent lIntent = new Intent(ACTION_LOAD, null, pContext, Audio591522_PlaylistManager.class);
        lIntent.putExtra(EXTRA_FILENAME, pPlaylistFile);
        lIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return lIntent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the saved copy
     * is young enough, otherwise null. Example: with pMaxAge 86400000 and a timestamp 90000000 ms
     * before now, age is 90000000, above the limit, so the status is STALE. A timestamp in the
     * future gives a negative age, which is also STALE. A missing file gives NOT_FOUND, and any
     * other IOException gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAge) {
        Playlist lPlaylist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, pFilename);
                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // loader.timestamp is filled in by load.
                    long age = now - loader.timestamp;
                    if (pMaxAge > 0 && (age < 0 || age > pMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        lPlaylist = null;
                    } else {
                        lPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(lPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return lPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is published before the filename is checked, so pollers briefly see
                // LOADING even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String lPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) when the extra is absent.
                long lMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (lPlaylistFile == null || "".equals(lPlaylistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lPlaylistFile, null);
                    return;
                }
                Playlist lPlaylist = loadPlaylist(lPlaylistFile, lMaxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // replaces whatever status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(lPlaylistFile, null);
                    return;
                }
                // A null playlist here means stale, not found or failed; the not-loaded broadcast
                // carries the status so receivers can tell these apart.
                if(lPlaylist != null) {
                    broadcastPlaylistLoaded(lPlaylistFile, lPlaylist);
                } else {
                    broadcastPlaylistNotLoaded(lPlaylistFile);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist to exist already, normally one set by an
                // earlier load or expand.
                Playlist lPlaylist = getCurrentPlaylist();
                String lPlaylistId = null;
                if(lPlaylist != null) {
                    lPlaylistId = lPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four ids should be supplied, because each one is passed to getStringArray
                // below; absent ids read as 0.
                int lFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int lTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int lDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int lTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String lFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the extra is true and the filename is not empty. A null filename
                // passes this check, since !"".equals(null) is true, and savePlaylist then rejects
                // it with ERROR_SAVING.
                boolean lSaveAfterExpanding = !"".equals(lFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist lExpandedPlaylist = null;
                if (cancelled) {
                    // returns here, so the checks below do not report the missing result again
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                    return;
                } else {
                    Resources lResources = getResources();
                    if (lResources != null) {
                        // The expander takes the current playlist's id and name, then its
                        // expansion, shuffle and repeat modes and owner class name below.
                        expander = new PlaylistExpander(lPlaylist.id, lPlaylist.name);
                        if(expander != null) {
                            String[] lFiles = lResources.getStringArray(lFilesResId);
                            String[] lTitles = lResources.getStringArray(lTitlesResId);
                            String[] lDescriptions = lResources.getStringArray(lDescriptionsResId);
                            String[] lTrackTypes = lResources.getStringArray(lTrackTypesResId);

                            expander.expansionMode = lPlaylist.expansionMode;
                            expander.shuffleMode = lPlaylist.shuffleMode;
                            expander.repeatMode = lPlaylist.repeatMode;
                            expander.ownerClassName = lPlaylist.ownerClassName;

                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            lExpandedPlaylist = expander.expand(lFiles, lTitles, lDescriptions, lTrackTypes).build();
                        }

                    }
                }
                // A cancel received from the main thread during expand flags the expander, and any
                // built result is then discarded here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lPlaylistId);
                    return;
                }
                if (lExpandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is handed the expanded playlist, as are listeners and
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(lExpandedPlaylist);
                    broadcastPlaylistExpanded(lExpandedPlaylist);
                    if (lSaveAfterExpanding) {
                        savePlaylist(lExpandedPlaylist, lFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its own checks.
                setStatus(PlaylistStatus.SAVING);
                String lFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current playlist; when none is set, savePlaylist reports ERROR_SAVING.
                Playlist lPlaylist = getCurrentPlaylist();
                savePlaylist(lPlaylist, lFileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel was already acted on in onStartCommand, so the queued intent has
                // nothing left to do.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through cancel().
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // cancel a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // SAVING THE PLAYLIST

    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast that carries the filename when there is one.
        if (pPlaylist == null || pFilename == null || "".equals(pFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel or onDestroy sees the saving loader;
        // onDestroy skips it while the status is SAVING.
        loader = new PlaylistLoader(pPlaylist);
        if(loader == null) return;
        try {
            loader.save(this, pFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(pFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
        }
    }

    /**
     * The field feeds the outgoing broadcasts, and the preferences feed getStatus for other
     * components.
     */
    private void setStatus(PlaylistStatus pStatus) {
        this.status = pStatus;
        saveStatus(PREF_STATUS, pStatus);
    }

    private void saveStatus(String pKey, PlaylistStatus pStatus) {
        SharedPreferences lPreferences = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(lPreferences != null) {
            SharedPreferences.Editor lEditor = lPreferences.edit();
            if(lEditor != null) {
                lEditor.putString(pKey, pStatus.name());
                // commit writes synchronously, so a receiver that calls getStatus after the next
                // broadcast sees this value.
                lEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ERROR);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null) {
            lIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistId != null) {
            lIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        broadcastManager.sendBroadcast(lIntent);
    }

    private void broadcastPlaylistSaved(String pFilename) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_FILENAME, pFilename);
        broadcastManager.sendBroadcast(lIntent);
    }


    /**
     * The current playlist is replaced before sending, so receivers that call getCurrentPlaylist
     * see the loaded playlist.
     */
    private void broadcastPlaylistLoaded(String pFilename, Playlist pPlaylist) {
        if (pPlaylist != null) {
            Intent lIntent = new Intent();
            lIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(pPlaylist);
            lIntent.putExtra(EXTRA_FILENAME, pFilename);
            lIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);
            broadcastManager.sendBroadcast(lIntent);
        }
    }

    /**
     * As with loading, the current playlist is set before the broadcast goes out.
     */
    private void broadcastPlaylistExpanded(Playlist pPlaylist) {
        if (pPlaylist != null) {
            Intent lIntent = new Intent();
            lIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            lIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(pPlaylist);
            lIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);
            broadcastManager.sendBroadcast(lIntent);
        }
    }

    /**
     * Carries the status, such as STALE or NOT_FOUND, which explains why no playlist came back.
     */
    private void broadcastPlaylistNotLoaded(String pFilename) {
        Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_STATUS, status.name());
        lIntent.putExtra(EXTRA_FILENAME, pFilename);
        broadcastManager.sendBroadcast(lIntent);
    }

    // CONSTANTS

    // service actions

    private static final String
            ACTION_LOAD = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.CANCEL"
            ;

    // broadcast actions

    private static final String
            BROADCAST_PLAYLIST_LOADED = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.ERROR"
            ;

    /**
     * Intent extra keys; EXTRA_FILENAME appears both in request intents and in broadcasts.
     */
    private static final String
            EXTRA_STATUS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS",
            EXTRA_FILENAME = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
            ;

    // Shared Preference file and keys

    private static final String
            PREF_PLAYLIST_MANAGER = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager",
            PREF_STATUS = "STATUS"
            ;

    /**
     * The preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PREF_PLAYLIST_MANAGER + ".";
    }

    /**
     * Package-private accessors for the static playlist; the setter is called by the loaded and
     * expanded broadcasts.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pPlaylist) {
        Audio591522_PlaylistManager.currentPlaylist = pPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component that
     * has a context.
     */
    static boolean isExpanding(ContextWrapper pContext) {
        return getStatus(pContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper pContext) {
        PlaylistStatus lStatus = getStatus(pContext);
        return lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper pContext) {
        PlaylistStatus lStatus = getStatus(pContext);
        return lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; otherwise valueOf turns the stored name
     * back into a constant and throws IllegalArgumentException if the name matches none.
     */
    static PlaylistStatus getStatus(ContextWrapper pContext) {
        PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences lPreferences = pContext.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if(lPreferences != null && lPreferences.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(lPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return lStatus;
    }
}
