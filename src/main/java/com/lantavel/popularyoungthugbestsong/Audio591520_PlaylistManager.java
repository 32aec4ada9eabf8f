/*
 * Loads, expands and saves a Playlist one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * four string-array resources with a Playlist.PlaylistExpander, and SAVE writes the current
 * playlist. Every status change goes through setStatus, which keeps it in a volatile field and
 * also commits it to private SharedPreferences, so the static status checks can read it without a
 * service instance. The static currentPlaylist is replaced by LOAD and EXPAND and read by EXPAND
 * and SAVE. A CANCEL intent is handled in onStartCommand on the main thread, which sets flags that
 * the worker thread checks between steps.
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

public class Audio591520_PlaylistManager extends IntentService {
    /**
     * Prefix for the request actions and, through BROADCAST_ACTION_BASE, for the broadcast
     * actions; getActionPrefix exposes it so receivers can build matching filters. The extra keys
     * use the separate EXTRA_BASE prefix.
     */
    private static final String ACTION_BASE = "com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.";

    private static final String EXTRA_BASE = "com.lantavel.popularyoungthugbestsong.PlaylistManager.";

    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    private static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";

    private static final String BROADCAST_ACTION_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";

    private static final String BROADCAST_ACTION_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    /**
     * Private preferences file that holds only the last status, stored under
     * PREFERENCES_STATUS_KEY as the enum constant's name.
     */
    private static final String PREFERENCES_FILE = "com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager";

    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
     * handled by a later instance in the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist while
     * onStartCommand and onDestroy on the main thread mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand when a CANCEL intent arrives; the LOAD branch checks it after loading
     * and the EXPAND branch before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio591520_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super(Audio591520_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist accept the file whatever its timestamp; the
     * one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591520_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes, does not fail and its data is young
     * enough; every other outcome returns null and leaves the reason in status. A cancelled load
     * sets no status here, so status stays LOADING until onHandleIntent records the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Age of the stored data, measured from when this load started. Example:
                        // start 10000, timestamp 4000 gives delta 6000, which is fresh for a
                        // one-day limit but STALE for a 5000 ms limit; a timestamp after the start
                        // makes delta negative and is STALE unless maxAgeMillis is 0 or less.
                        long delta = startTime - loader.timestamp;
                        if (maxAgeMillis <= 0 || (delta >= 0 && delta <= maxAgeMillis)) {
                            playlist = loader.read(Audio591520_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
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
        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when the key has never been written. Values are
     * written only by saveStatus as name(), so valueOf maps them back to a constant.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREFERENCES_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.
                    getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying the filename. On success the early return skips that error path, while an
     * IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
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
     * The field is updated before the preferences write, so a broadcast sent right after this call
     * carries the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFERENCES_STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(Audio591520_PlaylistManager.BROADCAST_ACTION_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // runs and any static check called after that sees it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Audio591520_PlaylistManager.BROADCAST_ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so any component can ask
     * while the service runs or after it has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio591520_PlaylistManager.getSavedStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio591520_PlaylistManager.getSavedStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio591520_PlaylistManager.getSavedStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster exists only after onCreate, which runs before any intent is handled, so
        // every broadcast method depends on this line.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left to finish its write; otherwise a loader that
        // is running or pending is marked CANCELLED, as is a running or pending expander below.
        if (status != PlaylistStatus.SAVING && (loader != null
                && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                String playlistId = null;
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Three cancellation sources are checked in turn: the CANCEL flag, the loader
                    // state and any expander left by an earlier EXPAND on this instance. Each
                    // leads to CANCELLED_LOADING and an error broadcast.
                    if (!cancelled) {
                        if (loader == null || !loader.isCancelled()) {
                            if (expander == null || !expander.isCancelled()) {
                                if (playlist != null) {
                                    if (playlist != null) {
                                        Intent playlistLoaded = new Intent();
                                        playlistLoaded.setAction(Audio591520_PlaylistManager.BROADCAST_ACTION_LOADED);
                                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The current playlist is replaced before the broadcast
                                        // goes out, so a receiver that calls getCurrentPlaylist
                                        // gets the new one.
                                        setCurrentPlaylist(playlist);
                                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcaster.sendBroadcast(playlistLoaded);
                                    }
                                } else {
                                    Intent playlistNotLoaded = new Intent();
                                    playlistNotLoaded.setAction(Audio591520_PlaylistManager.BROADCAST_ACTION_NOT_LOADED);
                                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Carries the status loadPlaylist left, such as STALE,
                                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why
                                    // nothing was loaded.
                                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                                    broadcaster.sendBroadcast(playlistNotLoaded);
                                }
                            } else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, playlistId);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                // Expansion needs a current playlist from an earlier LOAD or EXPAND; without one
                // the result is ERROR_EXPANDING with neither filename nor id.
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // Each extra holds the id of a string-array resource, read in parallel below
                    // as files, titles, descriptions and track types.
                    int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a missing filename passes this test but then fails in savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(resFilesId);
                                    String[] titles = resources.getStringArray(resTitlesId);
                                    String[] descriptions = resources.getStringArray(resDescriptionsId);
                                    String[] trackTypes = resources.getStringArray(resTrackTypesId);
                                    // The expanded playlist inherits the base playlist's
                                    // expansion, shuffle and repeat modes and its owner class
                                    // name.
                                    expander.expansionMode = basePlaylist.expansionMode;
                                    expander.shuffleMode = basePlaylist.shuffleMode;
                                    expander.repeatMode = basePlaylist.repeatMode;
                                    expander.ownerClassName = basePlaylist.ownerClassName;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    // A CANCEL can arrive while expand runs, so the expander's state is checked
                    // again after it returns.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then currentPlaylist is replaced and the
                            // broadcast sent, and only then the optional save runs, so SAVING and
                            // SAVED follow EXPANDED in the persisted status.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expanded = new Intent();
                                expanded.setAction(Audio591520_PlaylistManager.BROADCAST_ACTION_EXPANDED);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(expanded);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // the result.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the intent being handled. The flags it sets are
        // what the worker thread checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
