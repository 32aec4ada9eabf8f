/*
 * Shows one audio playlist as a scrollable list with transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by the
 * Audio590886_PlaylistManager service. That service hands the result over through a static slot
 * and announces it with local broadcasts, which PlaylistManagerReceiver turns back into UI
 * updates. onStart binds both services and registers three receivers, and onStop undoes all of it
 * and saves the playlist, so nothing outlives a visible session. Shuffle and repeat modes are kept
 * in shared preferences and copied onto both the local and the service playlists. Long-pressing a
 * row offers sharing, a track-info dialog filled by background tasks, and setting the track as a
 * ringtone, notification or alarm sound after the needed permissions.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons through onClick, and to row taps and per-row context menus
 * through the two PlaylistAdapter callbacks, so one instance is handed to the adapter for all
 * three roles.
 */
public class Audio590886 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Starts at -1 and is replaced in onCreate by StationNames.getDefaultIndex; it is read only to
     * name the station in share text when no track text is available.
     */
    int stationId = -1;

    // Private member variables
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean configRetained;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and nulled
     * again in onStop after unregistering, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created when the cache service connects and cancelled in onStop; a cancelled task skips its
     * list redraw in onPostExecute.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The activity's own playlist. onServiceConnected may swap it for the service's instance when
     * both hold the same tracks, after which index and state changes made by the service show up
     * here directly.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Remember which sound request (1 to 3) and which list position are waiting while a permission
     * dialog or the system settings screen is open; -1 means nothing is waiting. Both survive
     * recreation through onSaveInstanceState.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Views cached on first lookup by the setters below; onStop drops seekBar and titleView so the
     * next screen session looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting tints, overwritten by applyToolbarColors once onCreate or the toolbar swatch
     * provides real colors.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Stays null until onServiceConnected; nearly every playback path checks it first and quietly
     * does nothing without it.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * a second time and onStop still unbinds a request that never connected.
     */
    private boolean bindPending = false;
    /**
     * Reconciles this screen with the playback service each time it connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks further down allow
            // for that reference giving back null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();
            // A service that is already paused on this playlist makes the current-time text blink
            // at once, as the Paused broadcast would.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service has no playlist or an empty one, it takes ours with the resume
            // position reset and auto-resume off; when it holds the same tracks, its instance is
            // adopted here and pushed into the adapter so both sides share one object.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(service_playlist)) {
                    playlist = service_playlist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // Auto-play that was waiting for the service runs now. A track index from the
                // launch intent takes precedence over autoPlayPending, which plays from track 0;
                // both are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Repaints the indicators after the service is known, since getShuffleMode and
            // getRepeatMode can fall back to the service's modes when no preferences are
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceState pendingLoader;
    /**
     * Prepares the download cache each time it connects, then reconciles it with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache is pointed at its working file first and CACHE_FILENAME is merged into it,
            // so the refresh task started next sees the merged entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILENAME);
            // The task reads the activity's playlist and services through this field, so it is set
            // before execute.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio590886.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * True when the resource track list needs the playlist manager to load or expand it; false
     * when onCreate builds the playlist directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once both playlist and service are ready; autoPlayTrack asks
     * for a specific index and wins when both are set.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Root of the track-info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View infoView;
    /**
     * The trackInfo fields hold the text of the info dialog between the fetch and onPrepareDialog,
     * and are written to the saved state so a recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched or waiting to be fetched; a non-null value with no
     * running task makes PlaylistManagerReceiver reopen the fetch dialog.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared by isNewHtml with a live stream's uri; a matching uri shows empty stream info
     * instead of starting a remote fetch. Volatile because fetch results can arrive from another
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel.
     */
    boolean showingTrackInfo;

    /**
     * Gate which context-menu entries are offered and whether a chosen one acts; all start enabled
     * and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Codes 1 to 3 serve both as the runtime-permission request code and as the key that
     * onRequestPermissionsResult and setSoundWithStoragePermission map to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to
     * continue a pending sound request.
     */
    private static final int PERMISSIONS_REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible to mark a paused track;
     * ticks before the view is known do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread even when background fetch results post them.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps the seek bar and current time in step once a second. It reschedules itself through the
     * seek bar only while the service reports playing, so the loop ends on its own after a pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the text then reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The display rotation seen in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Tints the control bar for the given foreground color. A color of -1 means none was supplied,
     * and the primary text color of the toolbar theme is used instead; without a toolbar theme the
     * previous primaryColor stays. inactiveColor comes from the theme's secondary text color with
     * primaryColor passed as the fallback. The play, pause, prev, next, title and time views get
     * primaryColor, while the shuffle and repeat indicators start with inactiveColor until their
     * update methods retint them by mode.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeAttributes.primaryTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.inactiveColor = this.primaryColor;
        int toolbarThemeId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId),
                    this.primaryColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Writing system settings needs a per-app grant only from API 23 on; older versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Yields "audio_event", built by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Treats a device as able to take calls unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE, so a missing manager counts as telephony. The ringtone menu entry and the
     * ringtone action use this check.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Gives the user-facing label for a RingtoneManager type for use in messages; any type other
     * than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(stringId);
    }

    /**
     * The setters look their view up lazily and cache it; a missing view makes the call a no-op,
     * so they are safe before the controls are inflated.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the saved state and later comparisons follow
     * the requested title even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's private preferences, or to
     * 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, so restoreListPosition
     * returns to it. The playlist's player state and current index are stored in the same write.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Starts playback of one list position. The local index is set first, so the list highlight
     * moves even when nothing can be played. Only when the adapter has an item at trackNo and the
     * service is connected does the service get the playlist, a zero resume position and
     * auto-resume off.
     */
    private void playTrack(int trackNo) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNo);
        }
        AudioItem playlistItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(trackNo);
        }
        if (playlistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The play action goes through startService rather than a direct call, so the service
            // keeps running after this screen unbinds; TRACK_INDEX tells it which entry to start.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackNo);
            this.startService(i);
            // Forces the title view to be looked up again on the next setTrackTitle.
            titleView = null;
            // Without a live binding the same intent is used to bind, and onServiceConnected then
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                this.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * True only when both objects exist and the service plays a playlist that isSameAs this one;
     * controls, seek bar and broadcasts are honoured only then.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Puts the current playlist into the list and runs pending auto-play. The adapter is created
     * once and afterwards only given the new playlist, so scrolling and row views are kept.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio590886));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the saved scroll position after every playlist change.
        restoreListPosition();
        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // track already playing or paused from this list is never interrupted. The requested index
        // is cleared either way; with no service yet, the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to PLAYLIST_FILENAME. The
     * playlist goes through the manager's static slot rather than the intent, so it is set before
     * startService.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.SAVE",
                null, this, Audio590886_PlaylistManager.class);
        playlistIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio590886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty expander playlist with the current shuffle and repeat modes is handed
     * over as the target, and the spinner stays on until an EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio590886_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistName = PLAYLIST_TEMP_FOLDER;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio590886_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590886_track_files);
        expandIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590886_track_titles);
        expandIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590886_track_descriptions);
        expandIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590886_track_types);
        expandIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the pause button only while the service is playing this screen's playlist and the play
     * button otherwise. For example, a service playing another playlist leaves the play button
     * visible here even though isPlaying is true.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playVisible = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on every call because onStop drops it.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the bar's maximum is the track duration, and durations or positions
            // of -1 show as "0:00". The title is replaced only when none is shown yet or it reads
            // no_track, so error text or broadcast titles are not overwritten.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(Audio590886.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while this playlist is active, but the
                // current-time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlaylistActive = isPlaylistActive();
                            if (isPlaylistActive) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(Audio590886.this.getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this shared preferences file, separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode with SEQUENTIAL as the default, so a value comes back whenever
     * preferences exist; null is returned only without preferences. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode savedMode = Playlist.ShuffleMode.valueOf(savedModeName);
            return savedMode;
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String savedModeName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode savedMode = Playlist.RepeatMode.valueOf(savedModeName);
            return savedMode;
        }
        return null;
    }

    /**
     * The saved preference wins. The chain of playlist, then service, then OFF is reached only
     * when getAppPrefs gives null, since getSavedRepeatMode otherwise always returns a value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * SEQUENTIAL resets the shuffle icon with inactiveColor; SHUFFLE keeps the current icon with
     * primaryColor; any other mode gets the plain icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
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
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows the optional message. The local list is shuffled right away
     * when SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder says its order differs from
            // the local list, or when there is no local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Saving the mode makes getShuffleMode, and thus the next onCreate, start from it.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor; ONE_TRACK switches to the repeat-one icon;
     * ONE_TRACK and ALL_TRACKS both end up tinted primaryColor by the shared call after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fan-out as setShuffleMode: service, local playlist, indicator, preference, optional
     * toast. No reordering is involved here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds share text as the title followed by the present parts among album, artist and year in
     * brackets, then the uri when the item is shareable, all inside the listening_to string. For
     * example, title "Intro" with only artist "Band" gives "Intro (Band)". Without a title the uri
     * alone is used, and a null item yields listening_to around an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String titleAndMeta = itemTitle;
                // The brackets are written only when at least one of the three parts is non-empty,
                // and the parts are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    titleAndMeta += " (";
                    if (hasAlbum) {
                        titleAndMeta += album;
                        if (hasArtist) {
                            titleAndMeta += ", " + artist;
                        }
                        if (hasYear) {
                            titleAndMeta += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            titleAndMeta += artist;
                            if (hasYear) {
                                titleAndMeta += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                titleAndMeta += year;
                            }
                        }
                    }
                    titleAndMeta += ")";
                }
                if (item.hasShareableUri()) {
                    if (titleAndMeta.length() > 0) {
                        titleAndMeta += " ";
                    }
                    titleAndMeta += item.uri;
                }
                trackTitle += titleAndMeta;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackTitle += item.uri;
                }
            }
        }
        String nowPlaying = Audio590886.this.getString(R.string.listening_to, trackTitle);
        return nowPlaying;
    }

    /**
     * Second step of setting a track as a sound: makes sure the storage write permission is
     * granted, then sets the sound. The request code and position are stored first, because the
     * dialog and the permission callback finish the job later from these fields.
     */
    private void setSoundWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(Audio590886.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains it; OK requests
            // the permission with the stored code, and Cancel or a dismiss clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(Audio590886.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio590886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the request code is mapped to its RingtoneManager type
            // and the sound is set at once, then the pending fields are cleared.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * First step when writing system settings is not yet allowed: after confirmation, the system
     * screen for this app's write-settings grant opens. onActivityResult picks the request up
     * again from the pending fields.
     */
    private void setSoundWithSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(Audio590886.this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantavel.popularyoungthugbestsong"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream, and that a ringtone is not being set on a device
     * without telephony. Each failure shows its own long toast. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist p = this.playlist;
            if (p != null) {
                AudioItem i = null;
                if (p.isValidIndex(position)) {
                    i = p.getItem(position);
                }
                if (i != null) {
                    if (i.type.isLiveStream()) {
                        Toast.makeText(Audio590886.this, Audio590886.this.getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio590886.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_ITEM", i);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(Audio590886.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio590886.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio590886.this, Audio590886.this.getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The refresh item's action view serves as the progress spinner. Before onCreateOptionsMenu
     * has run there is no item, so the request is remembered in startProgressWhenReady.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the remembered request, so a
     * later menu creation does not start it again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when html is non-null and differs from lastBadHtml. A null value never counts as new.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /** Clears the pending fetch once its result is in. */
    void clearTrackInfoLoading() {
        pendingInfoTask = null;
        pendingItem = null;
    }

    /** The dialog's views are filled from the fields by onPrepareDialog(2) when it is shown. */
    void updateTrackInfoViews() {
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives fetched stream info and opens the info dialog. Clearing the pending fields first
     * tells PlaylistManagerReceiver that nothing is waiting. The dialog work is posted to the
     * main-thread handler, so this may be called from any thread.
     */
    void showTrackInfo(final AudioItem playingItem, final ShoutcastInfo info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closing the progress dialog by removal makes the next info request build a
                    // fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With real stream info, the title becomes the item title, a blank line,
                        // then the stream's song title, and the stream section lists online
                        // status, listeners, peaks, maximum and bitrate, one per line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = playingItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = playingItem.title;
                        }
                        shoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = playingItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are not known for a stream, so they are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = playingItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    Audio590886.this.showDialog(Audio590886.DIALOG_TRACK_INFO);
                    // With real info for a uri that isNewHtml rejects, that is a null uri or one
                    // equal to lastBadHtml, lastBadHtml is cleared so the next request for that
                    // stream fetches again.
                    if (info != null && info != ShoutcastInfo.empty() && !isNewHtml(playingItem.uri)) lastBadHtml = null;
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis with it. The
     * outcome comes back as a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.action.LOAD",
                null,
                this,
                Audio590886_PlaylistManager.class);
        playlistIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    // Hands the loaded playlist to the service, keeping the current track selected.
    private void selectPlaylistTrack(Playlist loadedPlaylist) {
        // With no service playlist, the loaded list is handed over directly. A service list that
        // is another instance with different contents stops the method before anything is handed
        // over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its entry still equals the item the
                    // service is playing; otherwise the item is looked up in the loaded list,
                    // first as an item and then by uri. An index of -1 leaves the loaded list's
                    // selection as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, so saveListPosition
                // records the right state for it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; the shared Toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Start and stop pair with the Paused state. stopBlinking also makes the time text visible
     * again, so a stop during the hidden half of a blink does not leave it hidden.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Events
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays
        // that row.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the row position as every item's id and the action in the group id,
     * which onContextItemSelected relies on. Invalid positions get no menu entries, and the
     * ringtone entry appears only on devices that can take calls.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    contextMenu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590886_activity_title);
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
        // The "material" key selects which kind of parent screen the shared checker looks for.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // App logic and implementation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // still pending, it moves on to the storage-permission step; otherwise the pending request
        // is dropped. The superclass still sees every result.
        if (requestCode == PERMISSIONS_REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id; the play, pause and stop buttons act only
     * while the service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and plays its current index, or index 0
            // without a playlist, so the service always plays what this list shows.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent toStart = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackNo = (playlist != null) ? playlist.getCurrentIndex() : 0;
                toStart.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackNo);
                toStart.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                startService(toStart);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent toPause = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(toPause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent toStop = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(toStop);
            }
        } else if (id == R.id.prev) {
            // Prev and next move the service when this playlist is active; otherwise only the
            // local selection moves and the list is redrawn to show it.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Carries out a context-menu choice; an id of -1 did not come from a row menu and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Every group added in onCreateItemContextMenu uses the track position as the item id, so
        // id is a playlist index in every branch below, including the sound branches that pass it
        // on as the position.
        int group = item.getGroupId();
        // The three sound groups start with the settings step when system settings cannot be
        // written yet, and with the storage step otherwise.
        switch (group) {
            case MENUGROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSIONS_REQUEST_RINGTONE, id);
                    } else {
                        setSoundWithSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, id);
                    }
                }
                return true;
            case MENUGROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        setSoundWithSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                return true;
            case MENUGROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSIONS_REQUEST_ALARM_SOUND, id);
                    } else {
                        setSoundWithSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, id);
                    }
                }
                return true;
            case MENUGROUP_PLAYLIST_AND_STREAM:
            case MENUGROUP_PLAY:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Shares the row's now-playing text as plain text, falling back to the station name
            // when that text is empty; a missing item or playlist gives an error toast instead.
            case MENUGROUP_SHARE: {
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        String message = "";
                        if (item1 != null) {
                            message = getNowPlayingText(item1);
                            if (message.length() == 0) {
                                String title = StationNames.getName(this, stationId);
                                message = this.getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Only records the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch that fits the item type.
            case MENUGROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; otherwise the choice is swallowed.
            case MENUGROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (!isPlaylistActive || !playlist.isCurrentIndex(id)) {
                        return true;
                    }
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENUGROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (!isPlaylistActive || !playlist.isCurrentIndex(id)) {
                        return true;
                    }
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // On the current active track this seeks to 0 and resets the cached size; on any other
            // row only the cached size is reset, and only when the cache service is bound. The
            // list is redrawn when anything changed.
            case MENUGROUP_GOTO_START: {
                if (audioService != null && playlist != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    boolean redrawList = false;
                    if (isPlaylistActive && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.uriAt(id), 0);
                        }
                        redrawList = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.uriAt(id), 0);
                            redrawList = true;
                        }
                    }
                    if (redrawList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Downloads a non-live cacheable track and plays it when done. A PendingIntent for the
            // play action carries the track index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the playlist file. Each gets a fresh code from
            // RequestCodes.next, since PendingIntents that match on request code and intent,
            // ignoring extras, would otherwise be reused.
            case MENUGROUP_CACHE_STREAMING: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isCacheable()) {
                        if (!item1.type.isLiveStream()) {
                            int requestId = RequestCodes.next();
                            Playlist workingPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                            if (workingPlaylist != null) {
                                playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_ID",
                                        workingPlaylist.id);
                            }
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio590886_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio590886_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestId, playIntent, 0);
                            // A bound cache service receives the request directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    String id_item = item1.uri;
                                    cacheService.startDownload(id_item, false, true, pendingIntent);
                                } else {
                                    Intent i = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", item1.uri);
                                    i.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", true);
                                    i.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }
            // Same download path without the autoplay PendingIntent, so the file is only fetched.
            case MENUGROUP_PREFETCH_STREAMING: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isCacheable()) {
                        if (!item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent i = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", item1.uri);
                                i.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                String id_item = item1.uri;
                                cacheService.downloadFile(id_item);
                            }
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; deleting falls back to a DELETE intent
            // when it is not bound.
            case MENUGROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        String id_item = item1.uri;
                        cacheService.cancelDownload(id_item);
                    }
                }
                return true;
            }
            case MENUGROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", item1.uri);
                            startService(i);
                        } else {
                            String id_item = item1.uri;
                            cacheService.deleteFile(id_item);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen and chooses where the playlist comes from; the services are bound later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio590886_activity_title);

        // Inflate ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls must be inflated before the findViewById calls below, which look up
            // buttons inside them. An inflated id of View.NO_ID keeps the id that the layout
            // itself declares.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = null;
        // No click listener is set for the stop button here.
        button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list is laid out with a linear manager that the scroll-position helpers read and
        // move.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retain settings
        boolean isShowingInfo = false;
        // Saved state restores the dialogs, the title, the spinner and refresh flags and any
        // pending sound request, so a recreated screen carries on where it was.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GET_TRACK_INFO);
            isShowingInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(Audio590886.STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt(STATE_PENDING_REQUEST_CODE, -1);
            pendingPosition = savedInstanceState.getInt(STATE_PENDING_SOUND_TYPE, -1);
        }
        // AutoPlayTrack from the launching intent asks for playback of that index once playlist
        // and service are ready; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is requested from the saved file with a
        // one-day age, or age 0 while a track-info dialog is being restored. A non-expandable list
        // is built right away from the four resource arrays with the saved modes and shown.
        if (!Audio590886_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590886_track_types,
                    R.array.Audio590886_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (showingTrackInfo || isShowingInfo) ? 0 : MILLISECONDS_PER_DAY;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Initialize the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistName = PLAYLIST_TEMP_FOLDER;
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                        R.array.Audio590886_track_files,
                        R.array.Audio590886_track_titles,
                        R.array.Audio590886_track_descriptions,
                        R.array.Audio590886_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // With a load already in progress no second request is made; only the flags are
            // rebuilt on a fresh start, and the spinner comes back if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590886_track_types,
                        R.array.Audio590886_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio590886_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so theme colors are applied to the controls inflated above.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. showDialog creates each one here once per id and prepares it
     * in onPrepareDialog each time it is shown, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the dialog supplies its own container.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(Audio590886.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds it fresh and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            Audio590886.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Sets up the options menu. The share item is always shown as an action with its icon, or
     * removed when showShareAction is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed, and any spinner request
        // made before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch and drops the service reference so later callbacks find no
     * service.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // Share text is the service's now-playing text plus the current item's shareable uri
            // while the service has a track; otherwise the local current item's text; and when
            // both are empty, the station name inside listening_to.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        String nowPlaying = getNowPlayingText(item2);
                        text = nowPlaying;
                    }
                }
                if (text.length() == 0) {
                    String title = StationNames.getName(this, stationId);
                    text = this.getString(R.string.listening_to, title);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio590886.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle choices leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Fills or starts the dialog about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each info section is shown with its heading and divider only when its text is
                // non-empty and hidden completely otherwise; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View headingView = infoView.findViewById(R.id.artist_heading);
                    View lineView = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the info view.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; earlier, the view would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem playingItem = pendingItem;
                    // A live stream whose uri isNewHtml rejects, that is null or equal to
                    // lastBadHtml, gets empty info at once; any other stream starts a
                    // RemoteInfoTask on its uri.
                    if (playingItem.type.isLiveStream()) {
                        boolean haveHtml = (isNewHtml(playingItem.uri));
                        if (!haveHtml) {
                            ShoutcastInfo info = ShoutcastInfo.empty();
                            showTrackInfo(playingItem, info);
                        } else {
                            // Live stream: fetch the stream's metadata.
                            pendingItem = playingItem;
                            final Audio590886_ShoutcastInfoCallback callback = new Audio590886_ShoutcastInfoCallback(Audio590886.this, playingItem);
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingInfoTask = task;
                            String url = playingItem.uri;
                            task.execute(new String[]{url});
                        }
                    } else {
                        pendingItem = playingItem;
                        final Audio590886_FileInfoCallback callback = new Audio590886_FileInfoCallback(Audio590886.this, playingItem);
                        // Asset tracks are opened from the playlist folder, so "a.mp3" in folder
                        // "music" is read as "music/a.mp3"; a failed open clears the pending
                        // fields and posts the error runnable.
                        if (playingItem.isAsset()) {
                            // A dialog restored before the saved playlist is back waits for its
                            // folder; PlaylistManagerReceiver shows the dialog again once it arrives.
                            if (playlist == null) {
                                return;
                            }
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingInfoTask = task;
                            try {
                                String path = playingItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = Audio590886.this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio590886_TrackInfoErrorRunnable(Audio590886.this, playingItem));
                                }
                            }
                        } else {
                            // Other tracks are read by ItemInfoTask from their uri; every task
                            // reports back through the file-info callback.
                            ItemInfoTask task = new ItemInfoTask(callback);
                            pendingInfoTask = task;
                            String url = playingItem.uri;
                            task.execute(new String[]{url});
                        }
                    }
                } else {
                    // Reaching this dialog with no item posts the missing-item runnable.
                    if (handler != null) {
                        handler.post(new Audio590886_MissingItemRunnable(Audio590886.this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the current modes; any mode other than SEQUENTIAL counts
     * as shuffle on, and repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A denial does nothing; granted requests use the stored position.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPosition is the track position stored before the request. The
                    // RingtoneManager type comes from the request code itself.
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing happens for every result, granted or not, so a denied request never runs later.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * When the user comes back to a stopped screen with an expandable list, it picks up the
     * manager's work: an EXPANDED status triggers another expansion and SAVED reloads the file
     * with a one-day age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        boolean isRefreshNeeded = playlistExpandable;
        if (isRefreshNeeded) {
            AdHelper.resume();
            PlaylistStatus status = Audio590886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = MILLISECONDS_PER_DAY;
                loadPlaylistWithMaxAge(maxAge);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVED_STATE_GET_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(Audio590886.STATE_STATUS_TEXT, statusText);
        outState.putInt(STATE_PENDING_REQUEST_CODE, pendingRequestCode);
        // The pending list position is stored under the PendingSoundType key, which onCreate reads
        // into pendingPosition.
        outState.putInt(STATE_PENDING_SOUND_TYPE, pendingPosition);
    }

    /**
     * Binds the services and registers the receivers for this visible session, in the order onStop
     * undoes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback bind uses the START action with player type 0; bindPending blocks a second
        // bind until onStop clears it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether bindService accepted the request, before the connection
            // arrives, so onStop unbinds even a connection that never came.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the controls at once from whatever service reference is held; onServiceConnected
        // redraws them again when the binding arrives.
        refreshPlaybackControls();
    }

    /**
     * Ends the session: saves an expandable playlist unless the manager is already saving, cancels
     * the cache refresh, unbinds both services, unregisters the receivers and drops the cached
     * views that refreshPlaybackControls and setTrackTitle look up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio590886_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || bindPending) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the control bar unpainted; the foreground goes to
     * applyToolbarColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Inner classes
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Walks the playlist off the main thread, bringing each cache entry's flags and states in
         * line with the files on disk and with what the service is playing. It returns whether any
         * change should redraw the list. The activity field must be set before execute, and
         * isCancelled is checked before each item so onStop can end the walk.
         */
        Audio590886 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean recyclerNeedsNotify = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean prefetchEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not active, the playing item is AudioItem.empty(), and
                    // isPlayingItem is then whatever isSameAs reports against it.
                    AudioItem playingItem = (isPlaylistActive ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; ++position) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                                // An entry whose flag is set keeps it only while caching is on and
                                // its named file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    boolean isCompleted = (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (!isCompleted) {
                                        recyclerNeedsNotify = true;
                                        activity.cacheService.setItemFlag(id, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    recyclerNeedsNotify = true;
                                    boolean isCompleted = (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (isCompleted) {
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED non-live cacheable items are
                                // handed to the downloader; PLAYING or STREAMING entries other
                                // than the active playing item become STOPPED.
                                if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            String uri = item.uri;
                                            activity.cacheService.downloadFile(uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistActive || !isPlayingItem) {
                                        recyclerNeedsNotify = true;
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The entry of the track the service is playing gets STREAMING or
                            // PLAYING, or PAUSED while paused.
                            if (isPlaylistActive && isPlayingItem) {
                                boolean used = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        used = true;
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        used = true;
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    used = true;
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                }
                                if (used) {
                                    recyclerNeedsNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, since nothing is
                    // known about what is playing.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count; ++position) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.cacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                                if (cacheItem.pinned) {
                                    boolean isCompleted = (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (!isCompleted) {
                                        recyclerNeedsNotify = true;
                                        activity.cacheService.setItemFlag(id, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCompleted = (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                    .exists());
                                    if (isCompleted) {
                                        activity.cacheService.setItemFlag(id, true);
                                    } else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    recyclerNeedsNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return recyclerNeedsNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that was not cancelled and reported changes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && (Boolean) result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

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
     * Follows the playback service's broadcasts, ignoring all of them unless this playlist is the
     * one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistActive = isPlaylistActive();
            if (!isPlaylistActive) {
                return;
            }
            if ("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the now-playing text and the pause button with progress at zero;
                // Playing does a full control refresh; Paused swaps to play and blinks; Stopped
                // resets the bar and blanks the title unless no_track is shown.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(Audio590886.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped and a
                // real title is showing is blanked instead, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = Audio590886.this.getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(Audio590886.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Turns playlist manager results into the live playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed against the old playlist before it is replaced, so a service playing
                // the old list, or none at all, is handed the new one below.
                boolean playlistIsPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio590886_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved modes, has the service's track selected, and
                    // is shown and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackControls();
                    // An info request that waited for the playlist folder in onPrepareDialog is
                    // started again by reopening its dialog.
                    if (pendingItem != null && pendingInfoTask == null) {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or rejected saved playlist is rebuilt by expansion.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean playlistIsPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio590886_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistTrack(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (pendingItem != null && pendingInfoTask == null) {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure is handled, by stopping the spinner.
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

    // Constants
    private static final String APP_PREFS = "com.lantavel.popularyoungthugbestsong.AudioActivity";
    /**
     * The playlist manager reads and writes this file for both load and save requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio590886_playlist.json";
    private static final String CACHE_FILENAME = "Audio590886_cache.dat";
    private static final String PLAYLIST_TEMP_FOLDER = "Audio590886/playlist_5";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * 24 × 60 × 60 × 1000 ms, the age passed with load requests from onRestart and most starts.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * These strings must match the actions the playlist manager broadcasts, or
     * PlaylistManagerReceiver never hears about results.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.broadcast.ERROR";

    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String STATE_PENDING_SOUND_TYPE = "PendingSoundType";
    private static final String SAVED_STATE_GET_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Managed-dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids; the group picks the action in onContextItemSelected and the item id
     * carries the row position.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_CACHE_STREAMING = 11;
    private static final int MENUGROUP_PREFETCH_STREAMING = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAYLIST_AND_STREAM = 14;
    private static final int MENUGROUP_PLAY = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_GOTO_START = 18;
    private static final int MENUGROUP_DELETE_DOWNLOAD = 19;

}
