/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports outcomes as local broadcasts, and writes a status name to private SharedPreferences that
 * other components read through the static helpers. A load goes through loadPlaylist and a
 * Playlist.PlaylistLoader, an expand rebuilds the current playlist from four string-array
 * resources with a Playlist.PlaylistExpander, and a save writes a playlist through a loader. The
 * active playlist lives in a static field that broadcastLoaded and broadcastExpanded set, and that
 * the expand and save actions read. A cancel request arrives in onStartCommand on the main thread,
 * sets a volatile flag, cancels any live loader or expander and stops the service.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591474_PlaylistManager extends IntentService {
    /**
     * The result of getPrefix() is not a compile-time constant, so static fields are set in
     * textual order; this field must stay above the action and broadcast names that concatenate
     * it, or they would be built from null.
     */
    private static final String PREFIX = getPrefix();

    /**
     * Returns the package-qualified prefix shared by the action and broadcast names.
     */
    public static String getPrefix() {
        return "com.lantavel.popularyoungthugbestsong.Audio591474.PlaylistManager.";
    }

    /**
     * The same file holds the status under STATUS_KEY; saveStatus writes it and getStatus reads
     * it, so both must use this name.
     */
    private static final String PREFS_NAME = "com.lantavel.popularyoungthugbestsong.Audio591474.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use a prefix different from PREFIX, so senders and receivers must use these constants
     * rather than rebuild keys from getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Intents built here get a max age of 0, so loadPlaylist accepts a saved file of any age; the
     * one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio591474_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastNotLoaded and broadcastError copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Save the currently-loaded playlist here.
    private static Playlist currentPlaylist;

    public Audio591474_PlaylistManager() {
        super("Audio591474_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one savePlaylist created, so it is left alone
        // and a save in progress is not marked cancelled; the expander is cancelled in every
        // state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread, so cancellation can
            // reach a loader or expander while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing shown resets this flag, so later load or expand intents handled by this
                // same instance take their cancelled branches.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day, used only when the sender gives no max age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // 1 day
                // A null or empty filename skips loading and reports ERROR_LOADING; a null name is
                // left out of the error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the synchronous load: any of the three cancel signals turns
                    // the result into CANCELLED_LOADING, even when loadPlaylist already returned a
                    // playlist and told AudioService about it.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        // A null result carries the reason loadPlaylist recorded, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, in the broadcast status.
                        if (playlist != null)
                            broadcastLoaded(playlist, filename);
                        else
                            broadcastNotLoaded(filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion needs a playlist already set by a load, an earlier expand or
                // setCurrentPlaylist; without one the error broadcast carries no filename or id.
                Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null) {
                    final String origID = origPlaylist.id;
                    // All four resource ids must arrive as extras; each defaults to 0 and is
                    // passed to getStringArray.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING with no filename.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (origPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expand runs so onStartCommand or
                                // onDestroy can cancel it midway; the modes copied below carry the
                                // original playlist's settings into the rebuilt one.
                                expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesID);
                                    String[] titles = res.getStringArray(titlesID);
                                    String[] descriptions = res.getStringArray(descID);
                                    String[] trackTypes = res.getStringArray(trackTypesID);

                                    expander.expansionMode = origPlaylist.expansionMode;
                                    expander.shuffleMode = origPlaylist.shuffleMode;
                                    expander.repeatMode = origPlaylist.repeatMode;
                                    expander.ownerClassName = origPlaylist.ownerClassName;

                                    playlist = expander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }

                    // A cancel during expansion is reported with the original playlist id, and the
                    // partly built playlist is neither broadcast nor saved.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist before currentPlaylist switches to it
                            // inside broadcastExpanded.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist);

                            // Runs after broadcastExpanded, so currentPlaylist already points at
                            // the expanded playlist that is saved here.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled; a null playlist
                // or filename ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * The new loader goes into the field, so onDestroy sees status SAVING and leaves it running.
     * Success sets SAVED and returns early; a failed check or an IOException falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The time is read before load, and age is that time minus loader.timestamp. With a one-day
     * limit, a timestamp two hours earlier gives age 7200000, which is fresh; a timestamp later
     * than now gives a negative age and counts as stale unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(Audio591474_PlaylistManager.this, filename);
                // A loader cancelled without failing sets no new status here, so status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.read(Audio591474_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

        return result;
    }

    /**
     * Updates the field and the preferences together, so getStatus in another component sees the
     * change once commit returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending so receivers that call getCurrentPlaylist get the playlist
            // named in the broadcast.
            currentPlaylist = playlist;
            broadcast.putExtra(Audio591474_PlaylistManager.EXTRA_FILENAME, filename);
            broadcast.putExtra(Audio591474_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(Audio591474_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio591474_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum name lets receivers rebuild the value with PlaylistStatus.valueOf.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(Audio591474_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Filename and id extras are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status instead of the field, so they work without a running
     * service and return whatever was last committed.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                final String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows setStatus is sent.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
