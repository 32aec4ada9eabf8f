/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome by local broadcast, and records its progress as a PlaylistStatus name in private
 * SharedPreferences so other components can query it through the static helpers. A LOAD intent
 * reads a file, checks its age and, if usable, puts the playlist in the static lastLoadedPlaylist
 * before broadcasting. EXPAND builds a new playlist from string-array resources, starting from
 * that stored playlist, and may then save it; SAVE writes the stored playlist. EXPAND and SAVE
 * therefore depend on an earlier successful load or expansion in the same process. Cancellation
 * arrives through onStartCommand on the main thread and sets volatile flags and loader or expander
 * state, which the worker checks after each step.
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

public class Audio591476_PlaylistManager extends IntentService {

    public Audio591476_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio591476_PlaylistManager");
    }

    // Intent actions
    private static final String ACTION_LOAD = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.LOAD";
    /**
     * ACTION_CANCEL is acted on in onStartCommand; the others run one at a time in onHandleIntent.
     */
    private static final String ACTION_EXPAND = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME";
    /**
     * Resource-ID extras default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion also needs EXTRA_FILENAME, read from the same EXPAND intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less accepts a playlist of any age; when the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.PLAYLIST_ID";
 
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // One day

    /**
     * Static, so it outlives a single service instance and links a LOAD to later EXPAND or SAVE
     * intents; written on the worker thread and read by receivers through getLastLoadedPlaylist.
     */
    private static Playlist lastLoadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. cancelled is set only by ACTION_CANCEL and never
     * cleared, so it holds for the rest of this instance's life.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status that setStatus also persists; broadcasts read their
     * EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, before any intent is handled; it reaches only receivers registered with
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcaster;

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED reports a load that ran without being cancelled but produced no playlist; ERROR
     * covers cancellation, bad input and failures to expand or save.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.ERROR";

    /**
     * Keeps the trailing dot; the preferences file name is this string with its final character
     * removed, e.g. "...PlaylistManager." becomes "...PlaylistManager".
     */
    public static String getPreferencePrefix() {
        return "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.";
    }

    /**
     * Key inside that preferences file holding a PlaylistStatus name.
     */
    private static final String PREF_STATUS = "STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load still under way, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Skipping this while SAVING lets a save that is under way finish; the expander is
            // cancelled whatever the status.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (intent != null)) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because this runs at once on the main
            // thread, while onHandleIntent would wait until the current job is done.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping ends the service after the current job; IntentService drops intents
                // still queued when it is destroyed.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * A small convenience method for Intent:
     * Creates an Intent that starts this service to load the playlist in the given file, whatever its age.
     * @param context
     * @param filename name of the playlist file
     */
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        Intent load = new Intent(ACTION_LOAD, null, context, Audio591476_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (load);
    }

    /**
     * Loads the playlist in the given file; returns null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMsecs) {
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when the load began, not when it finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as set by the caller; a
                // failed one is ERROR_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // For example, start 1,000,000,000 and timestamp 999,000,000 give 1,000,000
                    // ms, about 17 minutes, which passes the one-day default.
                    long playlistAge = startTime - loader.timestamp;
                    // A negative age, a timestamp later than the start, is rejected unless the age
                    // check is disabled.
                    if ((maxAgeMsecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMsecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // We've got an old list, don't use it!
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        // Null when the file is stale, missing, failed or cancelled; status tells which.
        return (playlist);
    }

    /**
     * Get the stored status of the service for the playlist which the user was most recently loading, expanding or saving.
     * Returns UNKNOWN if no status has been stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Opens the same file storeStatus writes, named from the prefix without its final dot.
        SharedPreferences prefs = context.getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length() - 1), Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }

    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * Builds the expanded playlist from the given string array resources; returns null if it could not be built.
     */
    private Playlist expandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final Playlist playlist) {
        Playlist expanded = null;

        if (playlist != null) {

            Resources res = getResources();
            if (res != null) {
                // Stored in the field so a cancel can reach the running expansion.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    // An ID of 0, the default when an extra is absent, is not a valid resource, so
                    // getStringArray throws Resources.NotFoundException.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);
                    // The settings and expand act on one instance, read once from the volatile
                    // field.
                    Playlist.PlaylistExpander currentExpander = expander;
                    // The expanded playlist keeps the source playlist's modes and owner.
                    currentExpander.expansionMode = playlist.expansionMode;
                    currentExpander.shuffleMode = playlist.shuffleMode;
                    currentExpander.repeatMode = playlist.repeatMode;
                    currentExpander.ownerClassName = (playlist.ownerClassName);
                    expanded = currentExpander.expand(files, titles, descriptions, types).build();
                }
            }
        }

        return (expanded);
    }

    /*
     * Saves the given playlist in the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
        if ((playlist != null) && ((filename != null) && (!("").equals(filename)))) {
            // SAVING tells onDestroy not to cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
                // SAVED and its broadcast happen only when save returns without an IOException.
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // The error broadcast carries the filename, which may be null.
        if (!(success)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Memory and preferences are updated together, so getStoredStatus from other components
        // matches this service.
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING also counts as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // LOADING does not count.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Stored before any checks, so isLoading is true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from newLoadIntent carry 0 here; without the extra, one day applies.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!("").equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Reads as not cancelled and not (loader cancelled or expander cancelled); an
                    // expander left from an earlier expansion in this instance also counts.
                    if (!(cancelled) && !((loader != null) && (loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))) {
                        if (playlist != null) {

                            if (playlist != null) {

                                // Tell listeners that a playlist has been loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Receivers fetch the playlist with getLastLoadedPlaylist when the
                                // broadcast arrives, so it must be in place first.
                                setLastLoadedPlaylist(playlist); // Do this BEFORE sending the intent!!!
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // The id lets receivers match the broadcast to the playlist.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);

                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Stored up front, even if no playlist turns out to be available.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last load or expansion left, not on a file.
                Playlist playlist = lastLoadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // With 0 here, expandPlaylist's getStringArray call throws.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0 );
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag true gives
                    // saveAfterExpanding true; savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded;
                    // A cancel that arrived before expansion starts ends the intent here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        expanded = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
                    }
                    // A cancelled expander wins even if a playlist was built.
                    if (!((expander != null) && (expander.isCancelled()))) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist before the broadcast.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                // Tell listeners that the playlist has been expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist, so a later SAVE writes the
                                // expanded one.
                                setLastLoadedPlaylist(expanded);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving comes after the EXPANDED broadcast; the status then moves to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(expanded, saveFilename);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No loaded playlist: the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expansion stored; null leads to ERROR_SAVING.
                Playlist playlist = lastLoadedPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do: cancelling is handled in onStartCommand
            }
        }
    }

}
