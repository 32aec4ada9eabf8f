/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService with play,
 * pause, stop, previous, next, shuffle and repeat controls. The list either comes from a playlist
 * manager service, which loads a saved JSON file or expands resource arrays and reports back by
 * local broadcast, or is built in onCreate straight from those arrays. Broadcasts from the audio
 * service move the seek bar, time texts and title, but only while the service holds this
 * activity's playlist. A bound cache service is brought in line with the playlist by a
 * CacheSyncTask on each connection. onStart binds services and registers receivers, and onStop
 * releases them in the same pairs, so each step there is guarded by a flag or null check.
 */
package com.lantavel.popularyoungthugbestsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavel.popularyoungthugbestsong.Playlist.RepeatMode;
import com.lantavel.popularyoungthugbestsong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, which is why
 * refreshPlaylistView passes `this` three times when it builds the PlaylistAdapter.
 */
public class Audio591476 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Registered on the local broadcast manager in onStart for state, position, now-playing text,
     * track and error broadcasts, and unregistered in onStop. Every broadcast is dropped unless
     * the service's playlist matches this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            String action = intent.getAction();
            // Returns before any extra is read when the service or playlist is null or the service
            // plays another list, so playback of another list never changes this screen's
            // controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState and NullPointerException when the extra is absent.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch(playerState) {
                    case Stopped:
                        // The seek bar reference is looked up again here because onStop sets it to
                        // null.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it isn't already the no-track message, so
                        // that message stays after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();       // Will have progressUpdater restart itself
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Preparing:
                        // While preparing, the title takes the service's now-playing text, the
                        // buttons show the playing state, and position and time start again from
                        // zero for the new track.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink of the time, so the paused position flashes.
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    default:
                        break;
                }
                // Each handled state change redraws every row of the list, so per-row state
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Get progress and store as current track progress
                if (seekBar != null) {
                    // The same offset becomes the seek bar progress and, formatted, the current
                    // time; the bar's maximum was set from the duration in updatePlayerUi.
                    int offset = intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.format(offset));
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If player receives station info, update status
                text = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track message. Non-empty text is blanked
                // while the service is stopped and the title isn't already the no-track message,
                // the same rule as the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.ERROR".equals(action)) {
                // Show the player service's error message in the UI
                text = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result and error
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED read the new playlist from the
     * static Audio591476_PlaylistManager.getLastLoadedPlaylist instead of from the intent; when
     * that returns null the current playlist stays untouched.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                // Worked out before `playlist` is replaced, so it compares the service against the
                // old list. A service with no playlist counts as playing this one here, unlike
                // isPlayingThisPlaylist().
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                                                 ((audioService.getPlaylist() == null) ||
                                                  (audioService.getPlaylist().isSameAs(playlist))));
                // Modes come from the saved preferences, falling back to the old playlist or
                // service only without preferences, and they overwrite whatever modes the loaded
                // list carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591476_PlaylistManager.getLastLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the list before the adapter draws it; syncServicePlaylist
                    // may set the new list's current index from the track the service is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager; savePlaylist also stores it
                    // as the manager's last loaded playlist.
                    savePlaylist();
                    // Hands the list over again for a service that had no playlist or the old one;
                    // every handover in this class resets resumePosition to 0.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // A track-info request restored after a restart but not yet started is run
                    // again: removeDialog drops the cached progress dialog so showDialog builds a
                    // new one and onPrepareDialog starts the lookup now that the playlist exists.
                    if (gettingTrackItem != null && trackInfoTask == null) {
                        removeDialog(GETTING_TRACK_INFO);
                        showDialog(GETTING_TRACK_INFO);
                    }
                    // A list paused in the service starts the time blink again, as the Paused
                    // broadcast does.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                // Same takeover as PLAYLIST_LOADED, without the savePlaylist call, the player UI
                // refresh or the blink restart.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                                                 ((audioService.getPlaylist() == null) ||
                                                  (audioService.getPlaylist().isSameAs(playlist))));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591476_PlaylistManager.getLastLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No savePlaylist here: the EXPAND intent built in expandPlaylist already
                    // carries SAVE_AFTER_EXPANDING set to true.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (gettingTrackItem != null && trackInfoTask == null) {
                        removeDialog(GETTING_TRACK_INFO);
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                // The spinner stops on every EXPANDED broadcast, also when no playlist was stored.
                stopRefreshSpinner();
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that isn't a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, stopping the spinner started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs once per cache-service connection on a background thread to bring the cache service's
     * per-URI records in line with the playlist and the audio service. It returns Boolean true
     * when any record changed, and onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(); doInBackground dereferences it without a null check.
         */
        Audio591476 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Nothing is reconciled until both the playlist and the bound cache service exist; the
            // task then returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so a policy change during the loop takes effect on the next
                // sync.
                boolean keepCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // `current` is the service's item only when the service holds this playlist;
                    // otherwise it is AudioItem.empty(), so `same` below depends on how isSameAs
                    // treats that empty item.
                    boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = (inPlaylist) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for(int i = 0; i < size; i++) {
                        // Cancellation from onStop is checked once per item, so the loop ends at
                        // the next item boundary rather than mid-item.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or with caching off,
                                // loses its pin.
                                if (cached.pinned) {
                                    // A file counts as present only with caching enabled, a
                                    // non-empty file name and an existing file at the cache
                                    // service's path for that name.
                                    boolean exists = (keepCache && activity.audioCacheService != null &&
                                        cached.fileName != null && cached.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cached.fileName))).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry gets its flag set when its
                                    // file is present and is reset to NONE when not; either way
                                    // the record counts as changed.
                                    boolean exists = (keepCache && activity.audioCacheService != null &&
                                        cached.fileName != null && cached.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cached.fileName))).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // With auto-download on, a QUEUED entry starts downloading if
                                // cacheable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the service's current item in this list is marked
                                // STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                           (!inPlaylist || !same)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the cache already held the URI: the service's
                            // current item becomes STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone in other states.
                            if (inPlaylist && same) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = (activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. The `continue` statements
                    // skip `changed` for an entry that keeps its flag or is neither flagged nor
                    // DOWNLOADED, so only real updates trigger a redraw.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if (cached.pinned) {
                                    boolean exists = (keepCache && activity.audioCacheService != null && cached.fileName != null &&
                                        cached.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cached.fileName))).exists());
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (keepCache && activity.audioCacheService != null &&
                                        cached.fileName != null && cached.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cached.fileName))).exists());
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as drawn.
            if (isCancelled() || !changed)
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }

        CacheSyncTask() {}
    }

    /**
     * Builds share text from an item's tags. Example: title "Song", artist "Band", album "Live"
     * gives "Song (Band, Live)"; a year adds ", " plus the year, and a shareable URI is appended
     * after a space. Without a title the URI alone is used, and a null item gives an empty inner
     * text. The result always goes through the listening_to format string.
     */
    private final String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0),
                        showAlbum = (album != null && album.length() > 0),
                        showYear = (year != null && year.length() > 0);
                trackTitle = title;
                if (showArtist || showAlbum || showYear) {
                    trackTitle = title + " (";
                    if (showArtist) {
                        trackTitle += artist;
                        if (showAlbum)
                            trackTitle += ", " + album;
                        if (showYear)
                            trackTitle += ", " + year;
                    } else if (showAlbum) {
                        trackTitle += album;
                        if (showYear)
                            trackTitle += ", " + year;
                    } else if (showYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackTitle = item.uri;
            }
        }
        // The assembled text fills the single argument of the listening_to string resource.
        return getString(R.string.listening_to, trackTitle);

    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm sound throughout this class.
     * The code and item are stored first because a permission request finishes later in
     * onRequestPermissionsResult, which reads pendingItemId; both go back to -1 once the request
     * is settled.
     */
    private final void setSoundWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permission = ActivityCompat.checkSelfPermission(Audio591476.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Should we show an
            // explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio591476.this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested again once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dlg, int btn) {
                                          switch (btn) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  break;

                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Returns before the reset below so the pending
                                                  // values survive until onRequestPermissionsResult
                                                  // arrives.
                                                  ActivityCompat.requestPermissions(Audio591476.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  return;

                                              default:
                                                  // Dismissed.
                                                  break;

                                          }
                                          // Cancel, dismissal or any other button abandons the
                                          // stored request.
                                          pendingRequestCode = -1;
                                          pendingItemId = -1;
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dlg) {
                                          pendingRequestCode = -1;
                                          pendingItemId = -1;
                                      }
                                  });
            } else {
                // No explanation needed, we can request the
                // permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {    // Has permission
            // With the permission already held the sound is set at once; an unknown code does
            // nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome arrives later through PlaylistManagerReceiver as LOADED,
     * NOT_LOADED or ERROR.
     */
    private final void loadPlaylistIfStale(long maxAge) {
        Intent manageService = new Intent("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.LOAD", null, Audio591476.this, Audio591476_PlaylistManager.class);
        manageService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio591476_playlist.json");
        manageService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(manageService);
    }

    /**
     * Shows the result of a live-stream info lookup. The request state is cleared at once on the
     * calling thread, while the dialog text is built in a runnable posted to the handler, which
     * was created on the activity's thread.
     */
    final void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    // Compared by identity with ShoutcastInfo.empty(). Without stream data only
                    // the item title is shown, and the stream section stays hidden because its
                    // text is empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status selects the online string; current and unique
                        // listeners, peak, maximum and bitrate each get their own line.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                      lineSeparator +
                                      getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                      lineSeparator +
                                      getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                      lineSeparator +
                                      getString(R.string.metadata_max_listeners, info.maxListeners) +
                                      lineSeparator +
                                      getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    // A successful fetch for a URL equal to lastBadHtml clears it, so hasNewHtml
                    // lets the next request for that URL fetch again.
                    if (info != null && info != ShoutcastInfo.empty() && !hasNewHtml(item.uri)) lastBadHtml = null;

                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, saves it under
     * PLAYLIST_MODE and shows the message if one is given. The service list is shuffled only when
     * there is no local list or hasSameOrder reports a different order, so a list already shuffled
     * alike is not shuffled twice.
     */
    private final void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                    !currentPlaylist.hasSameOrder(playlist))
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                // commit writes the preference synchronously before the method returns.
                editor.commit();    // Save settings
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with activeColor; SEQUENTIAL and any
     * other value reset the icon and tint it with inactiveColor.
     */
    private final void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only by inactive or active tint.
     */
    private final void updateRepeatIndicator(RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than
     * through the service's playlist object; the mode is saved under REPEAT_MODE.
     */
    private final void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();    // Save settings
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE argument; a back press or outside touch goes to cancelListener instead.
     */
    private final void showConfirmDialog(String prompt,
                                         final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                                            .setPositiveButton(android.R.string.ok, clickListener)
                                            .setNegativeButton(android.R.string.cancel, clickListener)
                                            .setOnCancelListener(cancelListener)
                                            .create().show();
   }

    private final void updatePlayPauseButtons(boolean playing) {
        // Playing only counts when the service holds this playlist, so another list's playback
        // shows the play button here.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause swap visibility, so of the two buttons found exactly one is visible.
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URL different from lastBadHtml; with lastBadHtml null every non-null URL
     * counts as new.
     */
    private final boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Clears the pending fetch once its result is in. */
    void clearTrackInfoLoading() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** The dialog's views are filled from the fields by onPrepareDialog(TRACK_INFO) when it is shown. */
    void updateTrackInfoViews() {
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * The view is looked up only while the cached reference is null and cached afterwards; a
     * missing view makes the call do nothing.
     */
    private final void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Stores the request as setSoundWithPermission does, then, after the user confirms, opens the
     * system write-settings screen for this package. The answer arrives in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_CODE, which continues with setSoundWithPermission.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dlg, int btn) {
                                  switch (btn) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          break;

                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.lantavel.popularyoungthugbestsong"));
                                          startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                                          // Returns before the reset below so onActivityResult
                                          // still finds the pending request.
                                          return;

                                      default:
                                          // Dismissed.
                                          break;
                                  }
                                  pendingRequestCode = -1;
                                  pendingItemId = -1;
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dlg) {
                                  // Dismissed.
                                  pendingRequestCode = -1;
                                  pendingItemId = -1;
                              }
                          });
    }

    /**
     * One Toast is created and reused; each call replaces its text and shows it again. Null or
     * empty text shows nothing.
     */
    private final void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no foreground color was supplied: the toolbar theme's primary text color is used
     * when the theme attribute resolves, otherwise activeColor keeps its previous value.
     * inactiveColor is the theme's secondary text color, computed with activeColor as argument, or
     * equals activeColor without a theme.
     */
    private void applyToolbarColors(int defaultColor) {
        int fg = defaultColor;
        if (fg == -1) {
            int styleId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                fg = ThemeAttributes.primaryTextColor(ThemeAttributes.createThemedContext(this, styleId));
                activeColor = fg;
            }
        } else {
            activeColor = fg;
        }
        inactiveColor = activeColor;
        int styleId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.createThemedContext(this, styleId), activeColor);
        }

        // Play, pause, previous, next and the three texts take activeColor; the shuffle and repeat
        // indicators start with inactiveColor until their update methods tint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item present,
     * not a live stream, and for a ringtone a device with telephony; each failure shows a long
     * toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private final void setSoundFromItem(int itemId, int type) {
        if (!isExternalStorageMounted()) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio591476.this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // Get selected item
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio591476.this,
                                   getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed on devices without telephony; only
                // ringtones need it.
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent soundService = new Intent(Audio591476.this, SetRingtoneService.class);
                    soundService.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_ITEM", item);
                    soundService.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundService.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(soundService);
                } else {
                    Toast.makeText(Audio591476.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio591476.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio591476.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private final void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets the local playlist's index first, then takes the item from the adapter rather than from
     * the playlist. Nothing starts when the adapter has no item at that index or audioService is
     * null.
     */
    private final void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The play intent targets the bound service's own class with its play action, so
            // startService keeps the service running beyond the binding.
            Intent playAction = new Intent(audioService.getPlayAction(), null, Audio591476.this, audioService.getClass());
            // The chosen position travels in the TRACK_INDEX extra. The service's `resumePosition`
            // field was just reset to 0.
            playAction.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackIndex);
            startService(playAction);
            // Cleared so setTrackTitle looks the title view up again on its next call.
            trackTitleView = null;

            // Binds only when no binding exists; the connection callback then refreshes the UI,
            // while an existing binding refreshes it at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playAction, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private final String getSoundTypeName(int type) {
        String soundTypeName = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return soundTypeName;
    }

    private final void setTrackTitle(String text) {
        // statusText mirrors the title even when no view is found, so it can be saved in
        // onSaveInstanceState and compared with the no-track text elsewhere.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Builds a playlist with the name, expansion mode, current modes and this class as owner,
     * stores it as the manager's last loaded playlist, and sends EXPAND with the resource array
     * ids for files, titles, descriptions and types plus the JSON file name. The refresh spinner
     * runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private final void expandPlaylist() {
        Intent expandService = new Intent("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591476_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio591476/playlist_4";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio591476_PlaylistManager.setLastLoadedPlaylist(expander.build());
        expandService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591476_track_files);
        expandService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591476_track_titles);
        expandService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591476_track_descriptions);
        expandService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591476_track_types);
        expandService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio591476_playlist.json");
        expandService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);
        startRefreshSpinner();
    }

    // Hands the newly loaded playlist to the audio service, keeping the
    // current track position when the service already plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // With no service playlist the new list is handed over as it is.
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service still holds this activity's own instance no index is matched.
                // Otherwise the service list must be the same list as the new one, or the method
                // returns without any handover.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's own index is trusted when it points at the item the
                    // service plays. Otherwise the item is searched in the new list by identity,
                    // then by URI. Example: index 4 holding another item leads to indexOf; an item
                    // found only by URI at position 2 gives 2.
                    int match = currentPlaylist.getCurrentIndex();
                    if (match == -1 || !AudioItem.areSame(currentPlaylist.getItem(match), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            match = newPlaylist.indexOf(currentItem);
                            if (match == -1)
                                match = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            match = -1;
                        }
                    }
                    // -1 or any other out-of-range index leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(match))
                        newPlaylist.setCurrentIndex(match);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every handover of a playlist to the service in this class is followed by resetting
            // `resumePosition` to 0.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position and handles a pending auto-play request.
     */
    private final void refreshPlaylistView() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591476));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();

        // Without a bound service, `autoPlayTrack` and `pendingAutoPlay` are kept for
        // onServiceConnected.
        if (this.playlist == null || this.audioService == null)
            return;

        // A track is started only when the service is stopped, or paused on a different list, so a
        // pause on this list is not overridden; autoPlayTrack is cleared even when playback was
        // skipped.
        if (autoPlayTrack >= 0) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            // A track is started only when the service is stopped, or paused on a different list. A
            // pause on this list is not overridden.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playingThis))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !playingThis)) {
                playTrack(0);
            }
        } else {
            // Neither request was pending, so `pendingAutoPlay` has nothing to clear.
            return;
        }
        pendingAutoPlay = false;
    }

    /**
     * Repeat and shuffle modes share this named preferences file, while scroll state uses
     * getPreferences, a file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist, the service and OFF are fallbacks used only when no
     * preferences object is returned; because loadSavedRepeatMode defaults to OFF, a missing key
     * yields OFF rather than the playlist's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, service and SEQUENTIAL; a
     * missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string isn't a RepeatMode name.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string isn't a ShuffleMode name.
     */
    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE, ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveScrollPosition, or to 0 when none was
     * stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * NO_POSITION, meaning no row is fully visible, is stored as 0. The playlist's state name and
     * current index go into the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    /**
     * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, progressActive records that a spinner
     * is owed and onCreateOptionsMenu starts it later; with the item present the action view
     * expands at once and the flag stays false.
     */
    private void startRefreshSpinner() {
        progressActive = (refreshMenuItem == null);
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared in every case so a later onCreateOptionsMenu doesn't restart a finished spinner.
        progressActive = false;
    }

    /**
     * Looks the seek bar up every time because onStop clears it. While the service plays this list
     * it sets the maximum from the duration, both time texts and the position, where -1 shows
     * 0:00; otherwise it resets to the idle state with the no-track title.
     */
    private final void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached yet, no
                    // title was set, or it shows the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int pos = audioService.getPosition();
                    String timeString = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    final int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1)
                        timeString = TimeFormatter.format(duration);
                    setTotalTimeText(timeString);
                    // Starts the one-second refresh that progressUpdater continues while the
                    // service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                // A listener is attached on every call. Only user drags act: they seek only while
                // the service plays this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list to save isn't in the intent: it is stored as the manager's last loaded playlist
     * before SAVE is sent.
     */
    private void savePlaylist() {
        Intent manageService = new Intent("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.action.SAVE", null, Audio591476.this, Audio591476_PlaylistManager.class);
        manageService.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio591476_playlist.json");
        Audio591476_PlaylistManager.setLastLoadedPlaylist(playlist);
        startService(manageService);
    }

    private void stopTitleBlink() {
        // Needs both the blinker and the time view. The blink ends and the view is made visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids for showDialog: GETTING_TRACK_INFO shows progress while info is fetched in
     * onPrepareDialog, TRACK_INFO shows the result.
     */
    static final int GETTING_TRACK_INFO = 3;
    static final int TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen, kept apart from the sound request codes 1
     * to 3 used for runtime permissions.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;
    /**
     * Context menu group ids; onContextItemSelected switches on the group and reads the item id as
     * the playlist position.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACKINFO = 6;
    private static final int MENUGROUP_DOWNLOAD = 11;
    private static final int MENUGROUP_DOWNLOAD_ONLY = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_RESTART = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_GOTO_START = 18;
    private static final int MENUGROUP_DELETE_DOWNLOAD = 19;
    /**
     * Keys inside the PREFS_KEY preferences file, holding the enum names of the shuffle and repeat
     * modes.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static boolean sInitialized = true;
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private static final String PREFS_KEY = "com.lantavel.popularyoungthugbestsong.AudioActivity";

    /**
     * Null until onCreateOptionsMenu finds it, and null when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;

    /**
     * -1 until onCreate picks the default index; used to name the station in share text when no
     * track text is available.
     */
    int stationId = -1;

    /**
     * 1, 2 or 3 while a sound request waits for a permission answer, -1 otherwise; saved across
     * restarts together with pendingItemId.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position of the item the pending sound request applies to, -1 when none.
     */
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    private Toast toast = null;

    private int toolbarColor;

    /**
     * True while the track info dialog should be shown; onPrepareDialog fills views only when it
     * is set, and it survives restarts.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup for gettingTrackItem; the progress dialog's cancel handler cancels it,
     * and a null value there means nothing is running.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when a spinner was requested before the refresh menu item existed; saved across
     * restarts.
     */
    private boolean progressActive;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track arrays describe a list the manager must expand. It picks the manager load
     * path in onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, after which index and mode changes here are changes to the service's list.
     */
    private Playlist playlist;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    private boolean showShareMenuItem = true;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
     * before use.
     */
    private AudioService audioService;

    private boolean serviceBound = false;

    /**
     * Marks a bindService call waiting for its connection so onStart doesn't bind twice; onStop
     * unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;

    private ImageButton playButton, pauseButton;

    /**
     * Vertical scroll offset of the info dialog, saved and restored so a recreated dialog opens at
     * the same place.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog, filled before showDialog(TRACK_INFO) and saved across restarts so
     * the dialog can reappear with the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose info is being fetched; saved as a parcelable so a restart can run the lookup
     * again.
     */
    AudioItem gettingTrackItem;

    /**
     * Compared by hasNewHtml: a stream URL equal to it is not fetched again. It is cleared after a
     * successful fetch for that URL and saved under the key LastBad7Html, which onCreate reads
     * back.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;


    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when cacheConnection connects; while it is null the context menu sends intents to the
     * cache service instead.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Holds bindService's return value from onStart and is set again on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheServiceBound;

    private CacheServiceState cacheMonitor;

    /**
     * On connect, takes the service from the binder's reference, refreshes the UI and restarts the
     * pause blink, then reconciles the playlists and runs any auto-play request that waited for
     * the binding; the mode indicators are redrawn last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist takes this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and state, which the
                    // adapter then draws.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Requests left pending while the service was unbound run now, without the
                // stopped-or-paused check made in refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName tag) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its shared file, merges this screen's cache file into it, then
     * runs one CacheSyncTask with its activity field set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio591476_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio591476.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName tag) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /* Title blinker handler */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view's visibility. The flag starts false, so the first tick
            // hides the view made visible by stopTitleBlink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the time view that stopTitleBlink left visible,
     * and each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Request to play track 0 once a bound service is stopped or paused on another list; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Track index from the launching intent, -1 for none; consumed by refreshPlaylistView or
     * onServiceConnected, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView, totalTimeView, currentTimeView;

    private CacheSyncTask cacheTask;

    /**
     * Tints for active and inactive controls, replaced by applyToolbarColors once theme or toolbar
     * colors are known.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service
     * reports playing, so it ends by itself on pause or stop, and also once onStop has cleared the
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(timeString);

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private String statusText;

    private View trackInfoView;

    /**
     * Created with the activity, so posted runnables run on the activity's main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. The header
     * uses the track title, or a generic title when the slot holds no item, and the ringtone entry
     * needs a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENUGROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasTelephony())
            menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationOption)
            menu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmOption)
            menu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareOption)
            menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: a grant resumes the stored sound request with
        // the storage permission check, a refusal drops it.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            switch(view.getId()) {

                case R.id.play:
                    // Play hands this activity's list to the service and starts at the list's
                    // current index, or 0 without a list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        Intent playAction = new Intent(audioService.getPlayAction(), null, Audio591476.this, audioService.getClass());

                        playAction.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", (playlist != null) ?
                                                                             playlist.getCurrentIndex() : 0);
                        playAction.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                        startService(playAction);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseAction = new Intent(audioService.getPauseAction(), null, Audio591476.this, audioService.getClass());
                        startService(pauseAction);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopAction = new Intent(audioService.getStopAction(), null, Audio591476.this, audioService.getClass());
                        startService(stopAction);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service only while it plays this list; otherwise
                    // they move the local index and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        Intent rewindAction = new Intent(audioService.getPreviousAction(), null, Audio591476.this, audioService.getClass());
                        startService(rewindAction);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio591476.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent fastForwardAction = new Intent(audioService.getNextAction(), null, Audio591476.this, audioService.getClass());
                        startService(fastForwardAction);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio591476.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                    // new state.
                    final RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the playlist position and group ids the action; -1 is passed to the
        // superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            // Stores the item and opens the progress dialog; the lookup itself starts in
            // onPrepareDialog.
            case MENUGROUP_TRACKINFO:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        gettingTrackItem = selected;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENUGROUP_PLAY:
            case MENUGROUP_RESTART: {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and stop act only when the row is the service's current track of this list;
            // other rows do nothing.
            case MENUGROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        break;
                    }
                    Intent pauseAction = new Intent(audioService.getPauseAction(), null, Audio591476.this, audioService.getClass());
                    startService(pauseAction);
                }
            }
            break;

            case MENUGROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        break;
                    }
                    Intent stopAction = new Intent(audioService.getStopAction(), null, Audio591476.this, audioService.getClass());
                    startService(stopAction);
                }
            }
            break;

            // For the current track the service seeks to 0 and the cached item size for the row's
            // URI becomes 0; other rows only reset the cache size. Both need a bound service and a
            // playlist.
            case MENUGROUP_GOTO_START: {
                if (audioService == null || playlist == null)
                    break;

                boolean updateList = false;
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.uriAt(position), 0);
                    updateList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize( playlist.uriAt(position), 0);
                    updateList = true;
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

            case MENUGROUP_DELETE_DOWNLOAD: {
                if (playlist == null)
                    break;

                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deletion goes through the bound cache service, or through a DELETE intent to
                    // it when it isn't bound.
                    if (audioCacheService == null) {
                        final Intent deleteAction = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteAction.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", audioItem.uri);
                        startService(deleteAction);
                    } else {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                }
            }
            break;

            case MENUGROUP_DOWNLOAD: {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent takes a fresh code from RequestCodes.next, so a later
                    // download's play intent doesn't replace an earlier one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;
                    // The play intent names the playlist by id and manager prefix and carries a
                    // nested PendingIntent that loads the playlist file, so playback can start
                    // without this activity.
                    final Intent playIntent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio591476_PlaylistManager.getPreferencePrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TITLE", title);
                    // Playlist load intent
                    Intent playlistIntent = Audio591476_PlaylistManager.newLoadIntent(Audio591476.this, "Audio591476_playlist.json");
                    playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio591476.this, RequestCodes.next(), playlistIntent, 0));

                    // The play intent becomes the cache service's autoplay intent for the
                    // download, passed directly to a bound service or as an extra in a DOWNLOAD
                    // intent.
                    PendingIntent playAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playAction != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playAction);
                        } else {
                            final Intent downloadIntent = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT", playAction);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case MENUGROUP_DOWNLOAD_ONLY: {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                // Same cacheable and non-live checks as the download-and-play entry, with AUTOPLAY
                // false when sent as an intent.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        final Intent downloadIntent = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;

            case MENUGROUP_CANCEL_DOWNLOAD: {
                if (playlist == null)
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                if (audioCacheService == null)
                    break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

            // Each sound entry checks write-settings access first, then storage permission inside
            // setSoundWithPermission, using codes 1, 2 and 3.
            case MENUGROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;

            case MENUGROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;

            case MENUGROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;

            case MENUGROUP_SHARE:
                if (showShareOption) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            String trackTitle = buildNowPlayingText(playItem);
                            // An empty share text falls back to the station name in the
                            // listening_to string.
                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to, StationNames.getName(Audio591476.this, stationId));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(Audio591476.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio591476.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591476_activity_title);
        // The music controls are inflated into the stub before the button lookups below, since
        // their views don't exist until then.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The RecyclerView is required; the layout must contain R.id.recycler or the next call
        // throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingRemoteInfo = false;

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restores dialog, status, spinner and pending-permission state saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info request cut short by a restart makes the maximum age below 0 instead of a
            // day.
            if (gettingTrackItem != null)
                gettingRemoteInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemId = savedInstanceState.getInt("PendingItemId", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack in the launching intent selects a track to start once the service and
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager isn't busy, an expandable list is loaded from its saved file, while a
        // fixed list is built at once from the resource arrays and shown.
        if ( !Audio591476_PlaylistManager.isLoading(this) ) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591476_track_types,
                                                       R.array.Audio591476_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the saved playlist if it is older than a day
                final long maxAge = ((!showingTrackInfo && !gettingRemoteInfo) ? (long) 24 * 60 * 60 * 1000 : 0);
                // maxAge is 24*60*60*1000 = 86,400,000 ms normally and 0 while track info is
                // showing or being fetched.
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio591476/playlist_4";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio591476_track_files, R.array.Audio591476_track_titles,
                                         R.array.Audio591476_track_descriptions, R.array.Audio591476_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy the list arrives by broadcast; the expandable flag is
            // recomputed only on a fresh start, since a restart restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio591476_track_types,
                                                           R.array.Audio591476_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Playlist will be sent when load broadcast is received
            if (Audio591476_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors use the toolbar theme's colors until onToolbarSwatchReady
        // supplies others.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {

            case TRACK_INFO:
                // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface d, int whichButton) {
                                                               showingTrackInfo = false;
                                                           }
                                                       })
                                                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                           @Override
                                                           public void onCancel(DialogInterface dlg) {
                                                               showingTrackInfo = false;
                                                           }
                                                       }).create();
                break;

            case GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels a running lookup and forgets its item;
                // with no task running the dialog is simply dismissed.
                ProgressDialog loadProgress = new ProgressDialog(this);
                dialog = loadProgress;
                loadProgress.setMessage(getString(R.string.getting_track_info));
                loadProgress.setIndeterminate(true);
                loadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled, otherwise removed from the menu.
        if (showShareMenuItem) {
            // Show share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so its result isn't delivered after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can restore it once
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_off:
                // Repeat menu items need a playlist; without one they aren't handled and go to the
                // superclass.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Shuffle menu items apply the mode without a toast and aren't reported as handled, so
            // the superclass also sees them.
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopAction = new Intent(audioService.getStopAction(), null, Audio591476.this, audioService.getClass());
                    startService(stopAction);
                }
                handled = true;
                break;

            case R.id.share: {
                // Share text prefers the service's now-playing text plus the current item's
                // shareable URI, then the playlist's current item through buildNowPlayingText, and
                // finally the station name.
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {

                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, currentTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Fall back to current playlist position
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, StationNames.getName(Audio591476.this, stationId));
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            default:
                break;

        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause, so they survive the
        // activity being killed in the background.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs on every showDialog. For TRACK_INFO each section shows its heading, line and text
        // only when its string is non-empty; the title falls back to a no-title string.
        if (dialogId == TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                     trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading),
                     line = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog is laid out, restoring
                            // the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == GETTING_TRACK_INFO) {
            // Starts the lookup for gettingTrackItem by item kind: live streams fetch stream info
            // unless the URL equals lastBadHtml, assets read tags from the packaged file, other
            // items go through ItemInfoTask.
            final AudioItem item = gettingTrackItem;

            // No item left to fetch removes the dialog on a later turn of the main loop rather
            // than while it is being prepared.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            if (item.type.isLiveStream()) {
                if (hasNewHtml(item.uri)) {
                    gettingTrackItem = item;
                    // The stream callback receives this activity and the item, and is expected to
                    // deliver its result through showTrackInfo.
                    final RemoteInfoTask.DownloadListener streamListener = new Audio591476_ShoutcastInfoCallback(this, item);
                    RemoteInfoTask remoteTask = new RemoteInfoTask(streamListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                gettingTrackItem = item;
                final TrackInfoListener assetListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        // Request state is cleared at once; dialog updates are posted to the
                        // handler.
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                    // Without metadata the description gets the not-found text and
                                    // the URI appended. Example: description "Intro" becomes
                                    // "Intro", a blank line, the not-found text, then the URI on
                                    // its own line.
                                    if (info == null || info == TrackInfo.empty()) {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        String lineSeparator = System.getProperty("line.separator");
                                        trackInfoDescription = item.description +
                                                lineSeparator + lineSeparator +
                                                getString(R.string.metadata_not_found) +
                                                lineSeparator + item.uri;
                                    } else {
                                        // Non-empty metadata wins. An empty title falls back
                                        // to the item's title.
                                        trackInfoTitle = (info.getTitle().length() > 0) ? info.getTitle() : item.title;
                                        trackInfoArtist = info.getArtist();
                                        trackInfoAlbum = info.getAlbum();
                                        trackInfoYear = info.getYear();
                                        final String description = info.getDescription(),
                                                     fileName = info.getFileName(),
                                                     fileSize = info.getFileSize(),
                                                     duration = info.getDuration(),
                                                     bitrate = info.getBitrate(),
                                                     publisher = info.getPublisher(),
                                                     uri = info.getUri();
                                        // The summary starts with the metadata description, or the
                                        // item's, then appends one labelled line per non-empty
                                        // field in fixed order: title, artist, album, year, file,
                                        // size, duration, bitrate, publisher, URI.
                                        StringBuilder builder = new StringBuilder((description.length() > 0) ? description : item.description);
                                        final String lineSeparator = System.getProperty("line.separator");
                                        if (trackInfoTitle.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_title) + " " + trackInfoTitle);
                                        if (trackInfoArtist.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_artist) + " " + trackInfoArtist);
                                        if (trackInfoAlbum.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_album) + " " + trackInfoAlbum);
                                        if (trackInfoYear.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_year) + " " + trackInfoYear);
                                        if (fileName.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_file) + " " + fileName);
                                        if (fileSize.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_size) + " " + fileSize);
                                        if (duration.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_duration) + " " + duration);
                                        if (bitrate.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_bitrate) + " " + bitrate);
                                        if (publisher.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_publisher) + " " + publisher);
                                        if (uri.length() > 0)
                                            builder.append(lineSeparator + getString(R.string.metadata_summary_uri) + " " + uri);
                                        trackInfoDescription = builder.toString();
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    // A dialog restored before the saved playlist is back waits for its folder;
                    // PlaylistManagerReceiver shows the dialog again once it arrives.
                    if (playlist == null)
                        return;
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(assetListener);
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths get the playlist folder as prefix when one is set: folder
                        // "a" and URI "b.mp3" open "a/b.mp3".
                        String uri = item.uri, folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                            uri = folder + "/" + uri;
                        AssetFileDescriptor descriptor = getAssets().openFd(uri);
                        assetTask.execute(descriptor);
                    } catch (IOException e) {
                        // A missing asset clears the lookup, removes the progress dialog and shows
                        // the item title as a toast.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO);
                                    Toast errorToast = Toast.makeText(Audio591476.this, item.title, Toast.LENGTH_LONG);
                                    if (errorToast != null)
                                        errorToast.show();
                                }
                            });
                        }
                    }
                } else {
                    ItemInfoTask itemTask = new ItemInfoTask(assetListener);
                    trackInfoTask = itemTask;
                    itemTask.execute(item.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes, with OFF as
        // the default for repeat.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int which = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(which);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int which = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(which);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Codes 1 to 3 set the stored item as ringtone, notification or alarm sound when the first
        // result is a grant; pending values are cleared afterwards in every case, including codes
        // passed to the superclass.
        switch(requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists an EXPANDED status triggers a new expansion and a SAVED status a
        // reload of a file older than a day; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio591476_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale((long) 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a lookup is pending, so onCreate can tell an interrupted
        // lookup from none.
        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view just before saving, so the
        // recreated dialog opens at the same place.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save current position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingItemId", pendingItemId);
    }

    @Override
    public void onStart() {
        // Binds the audio service with the START action, binds the cache service, registers the
        // three receivers on the local broadcast manager and refreshes the player UI; each step is
        // skipped when already done, matching the releases in onStop.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startAction = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START", null, this, AudioService.class);
            startAction.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
            bindService(startAction, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is saving or expanding, cancels the cache
        // sync, unbinds both services, unregisters the receivers and drops cached views so they
        // are looked up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio591476_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Release binding to service
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 keeps the controls' background; fgColor -1 makes applyToolbarColors use theme colors.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout, which holds the music_controls stub
        // inflated in onCreate.
        setContentView(R.layout.audio_main);
    }
}
