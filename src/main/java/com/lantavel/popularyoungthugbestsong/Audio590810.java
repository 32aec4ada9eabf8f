/*
 * Runs an Android screen that lists one audio playlist in a RecyclerView and drives playback
 * through AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. In
 * onStart it binds to AudioService and AudioCacheService and registers local broadcast receivers;
 * onStop undoes all of that and saves the playlist. The playlist comes from
 * Audio590810_PlaylistManager, which this activity starts with LOAD, EXPAND or SAVE intents and
 * which reports back through PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts. A long press
 * on a row offers track info (progress dialog 3, then info dialog 2), setting the track as
 * ringtone, notification or alarm sound after permission steps, and sharing. Shuffle and repeat
 * modes are stored in SharedPreferences, and the list scroll position in the activity's own
 * preferences.
 */
package com.lantavel.popularyoungthugbestsong;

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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the rows: refreshList passes this three times when it builds the PlaylistAdapter.
 */
public class Audio590810 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean sFirstRun = true;

    /**
     * -1 means not resolved yet; onCreate fills it from StationNames.
     */
    int sourceId = -1;

    /**
     * Non-null exactly while registered: onStart creates and registers it when null, and onStop
     * unregisters it and sets it back to null, so a second onStart cannot register it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Same lifecycle as setRingtoneReceiver; while registered it gets STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true, and a failed bind leaves it false so the next onStart tries
     * again.
     */
    private boolean cacheBound;
    /**
     * True only once onServiceConnected has run; the gap between bindService and the connection is
     * covered by bindPending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    /**
     * Obtained in onCreate; all three receivers register through it, so they get only broadcasts
     * sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private int accentColor = -536870913;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it still
     * holds a value after onStop unbinds; most methods test it for null before use.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection; the context-menu cache actions fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean retainingInstance;

    /**
     * The menu group of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm), also
     * used as the permission request code; -1 when nothing is pending. Saved in the bundle so the
     * request survives recreation while a system screen is on top.
     */
    private int permRequestCode = -1;
    /**
     * The playlist row index of the pending set-as-sound request, read by
     * onRequestPermissionsResult and onActivityResult; -1 when nothing is pending.
     */
    private int permRequestType = -1;

    /**
     * These four flags gate both the context-menu entries and their handling in
     * onContextItemSelected; showShareAction decides whether the share action stays in the toolbar
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The info dialog's content view, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * The trackInfo strings are the text shown by dialog 2. showTrackInfo or the TrackInfoListener
     * set them, onPrepareDialog(2) shows each section only when its string is non-empty, and the
     * bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog, but only when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null from the moment dialog 3 is requested until
     * the result comes in or the fetch is cancelled, and saved in the bundle as
     * "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's URI to decide whether station info is queried
     * again; restored from the bundle and cleared by showTrackInfo.
     */
    volatile String lastBadHtml;

    /**
     * The activity's own playlist. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the
     * manager's current playlist, and onServiceConnected may swap in the service's instance when
     * the two are isSameAs.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the track resources need the PlaylistManager service; it decides whether onCreate
     * loads through the service or builds the list directly, and whether onRestart reloads and
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Read by refreshList and onServiceConnected, which start track 0 when it is set and no
     * autoPlayIndex is pending; both then clear it.
     */
    private boolean refreshPending;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created and started by cacheConnection once the cache service is bound; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private CacheServiceState pendingUpdate;

    /**
     * One Toast reused by showToast, so each shuffle or repeat message replaces the text of the
     * same toast instead of creating a new one.
     */
    private Toast toast = null;

    /**
     * True while info dialog 2 should be showing; the dialog's OK and cancel handlers clear it, it
     * is saved in the bundle, and in onCreate it makes loadPlaylist pass a maximum age of 0.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;
    /**
     * While playback is paused the blinker runs this on each tick: it flips the current-time view
     * between visible and invisible, which makes the elapsed time blink. stopBlinking makes the
     * view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // The view is looked up lazily by setCurrentTime, so it can still be null when the
                // blinker first fires.
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    /**
     * Row to start automatically, read from the "AutoPlayTrack" intent extra in onCreate; -1 means
     * none. Whichever of refreshList or onServiceConnected runs first with both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    // display rotation captured at creation
    private int displayRotation = -1;
    /**
     * Set when bindService has been called but onServiceConnected has not yet run, so onStart and
     * playTrack do not bind twice; onStop clears it after unbinding.
     */
    private boolean bindPending = false;

    /**
     * These view references are looked up lazily by the setters that use them; onStop drops
     * titleView and seekBar so they are found again after the activity returns.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Tint for the inactive shuffle and repeat icons. applyToolbarTheme derives it as the toolbar
     * theme's secondary text colour, and updateShuffleIcon and updateRepeatIcon use it for the off
     * states.
     */
    private int tintColor = -536870913;
    /**
     * Mirrors the text last given to setTrackTitle even when the view is missing. Several checks
     * compare it to the no_track string, and the bundle saves it.
     */
    private String statusText;

    /**
     * Builds share text for one item. With a title the extras go in brackets: title "T", artist
     * "A", album "B" gives "T (A, B)"; only album "B" and year "Y" gives "T (B, Y)"; no extras
     * gives "T". A shareable URI is then appended after a space. With no title the URI alone is
     * used, unchecked; a null item gives an empty string. The result is always wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title == null || title.length() <= 0) {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if(hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if(hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if(hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if(hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }
                else {
                    nowPlaying = title;
                }

                // Only titled items get the URI appended; the untitled branch above already used
                // the URI as the whole text.
                if(item.hasShareableUri()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Second step of set-as-sound: the storage write permission. The pending request is stored
     * first so the dialog callbacks and onRequestPermissionsResult can read it. If the permission
     * is held, it goes straight to setAsSound; if a rationale should be shown, a confirm dialog
     * comes first; otherwise the system prompt opens with type as the request code.
     */
    private void requestRingtoneAccess(int type, int idx) {
        this.permRequestCode = type;
        this.permRequestType = idx;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog gives OK and Cancel the same listener, so the switch on which
                // tells them apart.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any other answer drops the pending request just like a refusal.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio590810.this.permRequestCode = -1;
                                Audio590810.this.permRequestType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu group 1 to 3, which
                                // onRequestPermissionsResult switches on to map to a sound type.
                                ActivityCompat.requestPermissions(Audio590810.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio590810.this.permRequestCode);
                                return;
                            default:
                                Audio590810.this.permRequestCode = -1;
                                Audio590810.this.permRequestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio590810.this.permRequestCode = -1;
                        Audio590810.this.permRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Group 3 (alarm) maps to sound type 4 because getSoundTypeLabel accepts 1, 2 and 4
            // and rejects 3. Any other type does nothing here, and the pending request is still
            // cleared below.
            switch(type) {
                case 1:
                    this.setAsSound(idx, 1);
                    break;
                case 2:
                    this.setAsSound(idx, 2);
                    break;
                case 3:
                    this.setAsSound(idx, 4);
                    break;
            }

            this.permRequestCode = -1;
            this.permRequestType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read Audio590810_playlist.json, passing maxAgeMillis
     * through as the MAX_AGE extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.action.LOAD",
            (Uri)null,
            this,
            Audio590810_PlaylistManager.class);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio590810_playlist.json");
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * On connection it takes the service object, redraws the seek bar and restarts blinking if
     * this playlist is paused. It then reconciles playlists: a non-empty service playlist that
     * isSameAs ours replaces ours, keeping the service's position; a missing or empty one receives
     * ours; a different non-empty one is left alone. Last it runs any pending autoplay and redraws
     * the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio590810.this.audioService = (AudioService)binder.serviceRef.get();
            Audio590810.this.serviceBound = true;
            Audio590810.this.updateSeekBar();
            // The blinker restarts here because a Paused broadcast sent while unbound was never
            // received.
            if(Audio590810.this.audioService != null && Audio590810.this.isPlayingCurrentPlaylist() && Audio590810.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio590810.this.blinker != null) {
                Audio590810.this.blinker.start();
            }

            if(Audio590810.this.playlist != null && Audio590810.this.audioService != null) {
                Playlist asPlaylist = Audio590810.this.audioService.getPlaylist();
                if(asPlaylist != null && asPlaylist.size() != 0) {
                    // After this assignment the list and the service hold one Playlist object, so
                    // later isSameInstance checks in syncServicePlaylist see them as one.
                    if(Audio590810.this.playlist.isSameAs(asPlaylist)) {
                        Audio590810.this.playlist = asPlaylist;
                        Audio590810.this.audioService.resumePosition = 0;
                        Audio590810.this.audioService.setAutoResume(false);
                        // The adapter must get the new instance too, or rows would go on showing
                        // the replaced playlist's selection.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio590810.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(asPlaylist);
                        }
                    }
                }
                else {
                    Audio590810.this.audioService.setPlaylist(Audio590810.this.playlist);
                    Audio590810.this.audioService.resumePosition = 0;
                    Audio590810.this.audioService.setAutoResume(false);
                }

                // A pending autoplay row wins over refreshPending; both are cleared so neither
                // runs twice on a reconnect.
                if(Audio590810.this.autoPlayIndex >= 0) {
                    Audio590810.this.playTrack(Audio590810.this.autoPlayIndex);
                    Audio590810.this.autoPlayIndex = -1;
                    Audio590810.this.refreshPending = false;
                }
                else if(Audio590810.this.refreshPending) {
                    Audio590810.this.playTrack(0);
                    Audio590810.this.refreshPending = false;
                }
            }

            // The icons use getShuffleMode and getRepeatMode, which read the stored preferences
            // before any playlist value.
            Audio590810.this.updateShuffleIcon(Audio590810.this.getShuffleMode());
            Audio590810.this.updateRepeatIcon(Audio590810.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio590810.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it selects audio_cache.dat as the current file, merges this
     * screen's own cache file into it, and starts CacheSyncTask. The task's owner must be set
     * before execute because doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio590810.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
            Audio590810.this.cacheBound = true;
            Audio590810.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio590810.this.audioCacheService.mergeCacheFile("Audio590810_cache.dat");
            Audio590810.this.cacheTask = new CacheSyncTask();
            Audio590810.this.cacheTask.owner = Audio590810.this;
            Audio590810.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingUpdate is dropped along with the binding.
            Audio590810.this.cacheBound = false;
            Audio590810.this.pendingUpdate = null;
        }
    };

    /**
     * Plays one row. The index is set on our playlist first, so it changes even if nothing is
     * played. Only when the adapter has an item at that index and the service object exists is the
     * playlist handed to the service and a play action with TRACK_INDEX sent. An unbound service
     * is also bound with the same intent.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.titleView = null;

            if(!this.serviceBound) {
                // Marks the bind as in flight so onStart does not start a second one;
                // onServiceConnected will redraw the seek bar, so it is only redrawn directly when
                // already bound.
                this.bindPending = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest status.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Builds the event name "audio_event" by lower-casing "Audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles results from the PlaylistManager service. LOADED and EXPANDED adopt the manager's
     * current playlist, keep the current shuffle and repeat modes, sync it with the service and
     * redraw. LOADED also saves the list, while EXPANDED stops the refresh animation, since the
     * expand request already asked the manager to save. NOT_LOADED starts an expansion, and ERROR
     * with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean saving = false;
            String action = intent.getAction();
            Playlist from;
            PlaylistStatus status;
            if("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before this.playlist is replaced, so the service's playlist is compared
                // with the old list. The service is updated below only if it has no playlist or
                // was playing this one.
                if(Audio590810.this.audioService != null && (Audio590810.this.audioService.getPlaylist() == null || Audio590810.this.audioService.getPlaylist().isSameAs(Audio590810.this.playlist))) {
                    saving = true;
                }

                // Modes are read before the swap so the new playlist keeps the user's current
                // settings rather than those stored in the file.
                Playlist.RepeatMode repeatMode = Audio590810.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio590810.this.getShuffleMode();
                from = Audio590810_PlaylistManager.getCurrentPlaylist();
                if(from != null) {
                    Audio590810.this.playlist = from;
                    Audio590810.this.playlist.repeatMode = repeatMode;
                    Audio590810.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshList so the new list already carries the
                    // service's current index and player state when the adapter draws it.
                    Audio590810.this.syncServicePlaylist(Audio590810.this.playlist);
                    Audio590810.this.refreshList();
                    Audio590810.this.updateShuffleIcon(Audio590810.this.getShuffleMode());
                    Audio590810.this.updateRepeatIcon(Audio590810.this.getRepeatMode());
                    Audio590810.this.savePlaylist();
                    if(saving) {
                        // saving can only be true when audioService was non-null at the check
                        // above.
                        Audio590810.this.audioService.setPlaylist(Audio590810.this.playlist);
                        Audio590810.this.audioService.resumePosition = 0;
                    }

                    // A set trackInfoItem with no task means an info request was restored from the
                    // bundle but could not start yet. Removing dialog 3 and showing it again runs
                    // onCreateDialog and onPrepareDialog afresh, now with a playlist present.
                    if(Audio590810.this.trackInfoItem != null && Audio590810.this.trackInfoTask == null) {
                        Audio590810.this.removeDialog(3);
                        Audio590810.this.showDialog(3);
                    }
                    Audio590810.this.updateSeekBar();
                    // Same blinking restore as in onServiceConnected, since the service may
                    // already be paused on the reloaded list.
                    if(Audio590810.this.audioService != null && Audio590810.this.isPlayingCurrentPlaylist() && Audio590810.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio590810.this.blinker != null) {
                        Audio590810.this.blinker.start();
                    }
                }
            }
            else if("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio590810.this.expandPlaylist();
            }
            else if("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Evaluated against the old playlist, for the same reason as in the LOADED branch.
                if(Audio590810.this.audioService != null && (Audio590810.this.audioService.getPlaylist() == null || Audio590810.this.audioService.getPlaylist().isSameAs(Audio590810.this.playlist))) {
                    saving = true;
                }

                Playlist.RepeatMode repeatMode = Audio590810.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio590810.this.getShuffleMode();
                from = Audio590810_PlaylistManager.getCurrentPlaylist();
                if(from != null) {
                    Audio590810.this.playlist = from;
                    Audio590810.this.playlist.repeatMode = repeatMode;
                    Audio590810.this.playlist.shuffleMode = shuffleMode;
                    Audio590810.this.syncServicePlaylist(Audio590810.this.playlist);
                    Audio590810.this.refreshList();
                    Audio590810.this.updateShuffleIcon(Audio590810.this.getShuffleMode());
                    Audio590810.this.updateRepeatIcon(Audio590810.this.getRepeatMode());
                    if(saving) {
                        Audio590810.this.audioService.setPlaylist(Audio590810.this.playlist);
                        Audio590810.this.audioService.resumePosition = 0;
                    }
                    if(Audio590810.this.trackInfoItem != null && Audio590810.this.trackInfoTask == null) {
                        Audio590810.this.removeDialog(3);
                        Audio590810.this.showDialog(3);
                    }
                }

                // Stops the animation even when the manager has no playlist to offer.
                Audio590810.this.stopRefreshAnimation();
            }
            else if(!"com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio590810.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service is playing this
     * screen's playlist, so another screen's playback leaves them untouched. STATE_CHANGED sets
     * buttons, seek bar, time and title for each state and then redraws every row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio590810.this.isPlayingCurrentPlaylist()) {
                if("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.STATE");
                    intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant, because valueOf
                    // rejects anything else.
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new now-playing text and resets the position to zero
                        // before any position updates arrive.
                        case Preparing:
                            if(Audio590810.this.audioService != null) {
                                Audio590810.this.setTrackTitle(Audio590810.this.audioService.getNowPlayingText());
                            }

                            Audio590810.this.updatePlayPauseButtons(true);
                            Audio590810.this.stopBlinking();
                            if(Audio590810.this.seekBar != null) {
                                Audio590810.this.seekBar.setProgress(0);
                            }

                            Audio590810.this.setCurrentTime("0:00");
                            break;
                        // Stopped resets the position and time. It blanks the title unless the
                        // title already reads no_track, so a stopped player shows an empty title.
                        case Stopped:
                            // The seek bar can be null here because onStop drops it; it is looked
                            // up again so the reset is not skipped.
                            if(Audio590810.this.seekBar == null) {
                                Audio590810.this.seekBar = (SeekBar)Audio590810.this.findViewById(R.id.seekbar);
                            }

                            if(Audio590810.this.seekBar != null) {
                                Audio590810.this.seekBar.setProgress(0);
                            }

                            Audio590810.this.setCurrentTime("0:00");
                            Audio590810.this.updatePlayPauseButtons(false);
                            Audio590810.this.stopBlinking();
                            if(Audio590810.this.statusText != null && !Audio590810.this.statusText.equals(Audio590810.this.getString(R.string.no_track))) {
                                Audio590810.this.setTrackTitle("");
                            }
                            break;
                        // Playing redraws the seek bar, which also restarts the once-a-second
                        // progress updates.
                        case Playing:
                            Audio590810.this.updateSeekBar();
                            Audio590810.this.updatePlayPauseButtons(true);
                            Audio590810.this.stopBlinking();
                            break;
                        // Paused keeps the elapsed time on screen and starts the blinker to show
                        // the pause.
                        case Paused:
                            Audio590810.this.updatePlayPauseButtons(false);
                            if(Audio590810.this.blinker != null) {
                                Audio590810.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state reaches this redraw, so rows can show the new playback mark.
                    RecyclerView.Adapter adapter = Audio590810.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio590810.this.seekBar != null) {
                        int position = intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.SEEK_POSITION", 0);
                        Audio590810.this.seekBar.setProgress(position);
                        Audio590810.this.setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Missing or empty text becomes no_track. Non-empty text is blanked while the
                    // service is stopped, unless the title already reads no_track, which matches
                    // the Stopped case above.
                    String nowPlaying = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.NOW_PLAYING_TEXT");
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Audio590810.this.audioService != null && Audio590810.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio590810.this.statusText != null && !Audio590810.this.statusText.equals(Audio590810.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    else {
                        nowPlaying = Audio590810.this.getString(R.string.no_track);
                    }

                    Audio590810.this.setTrackTitle(nowPlaying);
                }
                else if(!"com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED".equals(action) && "com.lantavel.popularyoungthugbestsong.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");
                    if(errorString != null) {
                        Audio590810.this.setTrackTitle(errorString);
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
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shuffle and repeat modes are kept in this preference file rather than in the playlist, so
     * they survive playlist reloads.
     */
    private SharedPreferences getPrefs() {
        // Private preference file holding the keys PLAYLIST_MODE and REPEAT_MODE.
        return this.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode constant name
     * makes valueOf throw. Null comes back only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The fallbacks to the playlist, the service and then SEQUENTIAL apply only when
     * loadShuffleMode returns null. A missing key has already produced SEQUENTIAL there.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing key yields OFF; a stored string that is not a RepeatMode constant name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The fallback chain works as in getShuffleMode and ends at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist. SHUFFLE reorders each,
     * redraws the icon and stores the mode with commit, which writes synchronously. A toast
     * appears only for a non-empty message: the button passes one and the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist currentPlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }

        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's copy is shuffled only if our playlist is null or hasSameOrder reports
            // that its order differs from ours.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !currentPlaylist.hasSameOrder(this.playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Repeat mode goes to the service through its setter and to our playlist directly, then is
     * stored and shown. Unlike shuffle, it needs no reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Below API 23 WRITE_SETTINGS needs no runtime grant, so the method returns true. From 23 on
     * it asks Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        boolean result = true;
        // PHONE_TYPE_NONE marks a device without a voice radio. The result hides the ringtone menu
        // entry and makes setAsSound refuse type 1.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Checks that external storage is mounted; setAsSound refuses every sound type when it is not.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Type 3
     * shares the default branch and throws IllegalArgumentException like any unlisted value.
     * Callers pass 1, 2 or 4.
     */
    private String getSoundTypeLabel(int type) {
        int labelResId;
        switch(type) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                labelResId = R.string.alarm_sound;
        }

        return this.getString(labelResId);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid and the item
     * is not a live stream. For type 1 it also needs telephony. It then starts SetRingtoneService
     * with the item, the playlist folder and the type. Each failed check shows a long toast
     * instead.
     */
    private void setAsSound(int itemIndex, int type) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    }
                    else if(this.hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * True only when the service exists and its playlist isSameAs ours. It gates the broadcast
     * handling, the seek bar listener and whether prev and next go to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Null or empty keys give false without touching the disk; otherwise the cache service maps
     * the key to a path and the file must exist.
     */
    private boolean isCachedFile(String key) {
        return this.audioCacheService != null && key != null && key.length() > 0 && new File(this.audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Hands playlist to to the service while keeping the service's current track. Without a
     * service playlist, to is just handed over. A service list that is the same instance as
     * this.playlist only has its player state copied. A different instance that is not isSameAs to
     * makes the method return, leaving the service on its own playlist.
     */
    private void syncServicePlaylist(Playlist to) {
        if(this.audioService != null && to != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.checkState();
                // Callers pass this.playlist itself, so in practice this asks whether the service
                // already holds the new object.
                if(!current.isSameInstance(this.playlist)) {
                    if(!current.isSameAs(to)) {
                        return;
                    }

                    int selection = current.getCurrentIndex();
                    // The service list's index is trusted only if its item still matches the
                    // service's current item. Otherwise the item is searched in to, first by
                    // indexOf and then by URI: if it sits at row 2 of the new list, selection
                    // becomes 2.
                    if(selection == -1 || !AudioItem.areSame(current.getItem(selection), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            selection = to.indexOf(currentItem);
                            if(selection == -1) {
                                selection = to.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            selection = -1;
                        }
                    }

                    // An item found in neither way leaves selection at -1, and the index of to is
                    // left unchanged.
                    if(to.isValidIndex(selection)) {
                        to.setCurrentIndex(selection);
                    }
                }

                // The new list takes the service's playback state, which saveListScroll later
                // stores by name.
                to.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(to);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * First step of set-as-sound when the app cannot yet write system settings. The request is
     * stored, and on OK Android's write-settings screen for this package opens with request code
     * 50. onActivityResult checks the grant on return and continues with requestRingtoneAccess.
     */
    private void requestWriteSettingsAccess(int type, int idx) {
        this.permRequestCode = type;
        this.permRequestType = idx;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio590810.this.permRequestCode = -1;
                        Audio590810.this.permRequestType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantavel.popularyoungthugbestsong"));
                        Audio590810.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio590810.this.permRequestCode = -1;
                        Audio590810.this.permRequestType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio590810.this.permRequestCode = -1;
                Audio590810.this.permRequestType = -1;
            }
        });
    }

    /**
     * Builds an OK/Cancel dialog where both buttons share onClickListener, which must switch on
     * which. Back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null messages are ignored; otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into contentAdLayout, which onCreate also does.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * SHUFFLE only changes the tint to the accent colour and keeps whatever drawable is set.
     * SEQUENTIAL and any other mode reset the shuffle drawable with the plain tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF and unlisted modes use the repeat drawable with the plain tint, ONE_TRACK the repeat-one
     * drawable in the accent colour, and ALL_TRACKS the repeat drawable in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            switch(mode) {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pause is shown only when playing and the service's playlist is this one, and the two buttons
     * are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // For example, a Playing broadcast while the service plays another screen's list leaves
        // the play button showing here.
        boolean isPlayingDisplayed = isPlaying && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingDisplayed) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingDisplayed) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Expands the refresh item's action view while an expansion runs. Before the menu exists,
     * refreshMenuItem is null, and the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start a finished animation.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the transport controls from the service. The seek bar is looked up on every call
     * because onStop drops it. When this playlist is playing, it sets max, position, times and, if
     * needed, the title, adds a listener and schedules progress updates. Otherwise every control
     * is reset to no_track and the rows are redrawn.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                int duration;
                String time;
                if(this.audioService.hasTrack()) {
                    duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is filled from the service only when no view is cached yet or the
                    // status is missing or no_track, so an error message already shown stays.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // -1 means the service has no position yet; the bar and label then show zero.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    duration = this.audioService.getDuration();
                    // A duration of -1 also shows "0:00".
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTime(time);
                    if(this.audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only changes made by the user seek the
                // service, and only while it plays this playlist; the time label follows the thumb
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio590810.this.audioService != null) {
                            if(Audio590810.this.isPlayingCurrentPlaylist()) {
                                Audio590810.this.audioService.seekTo(progress);
                            }

                            Audio590810.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays. It
     * first registers a playlist built from name, modes and owner only as the manager's current
     * one, then sends EXPAND with the array ids and SAVE_AFTER_EXPANDING, and starts the refresh
     * animation. PLAYLIST_EXPANDED or ERROR ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio590810_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistName = "Audio590810/playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio590810_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590810_track_files);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590810_track_titles);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590810_track_descriptions);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590810_track_types);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio590810_playlist.json");
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, and restores the saved scroll. With a playlist and a service present it then
     * consumes a pending autoplay or refresh start. It does not interrupt playback: it plays only
     * if the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio590810));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayIndex >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||. A stopped service always plays the row, a paused one
                // only when its playlist differs, and a playing one never.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayIndex);
                }

                // The request is dropped whether or not it started, so a later refresh does not
                // replay it.
                this.autoPlayIndex = -1;
            }
            else {
                if(!this.refreshPending) {
                    return;
                }

                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }

            // Reached only from the autoplay branch or a set refreshPending, so both paths clear
            // the flag.
            this.refreshPending = false;
        }
    }

    /**
     * Null never counts as new. Anything else counts as new if it differs from lastBadHtml, which
     * survives recreation through the saved bundle.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Shows station info for a live stream. The pending fetch is cleared at once, and the rest is
     * posted to the handler made with the activity, so the dialog work runs on the main thread
     * whichever thread calls this. It removes progress dialog 3, fills the trackInfo fields and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio590810.this.removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference as the no-data marker; it
                    // gets the plain item title and no status text.
                    if(si != null && si != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = si.getSongTitle();
                        // A non-empty song title goes under the item title after a blank line.
                        if (title.length() > 0) {
                            Audio590810.this.trackInfoTitle = item.title + newLine + newLine + title;
                        }
                        else {
                            Audio590810.this.trackInfoTitle = item.title;
                        }

                        // Non-zero status reads as online. The lines that follow add current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastText = Audio590810.this.getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + newLine + Audio590810.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners)});
                        shoutcastText = shoutcastText + newLine + Audio590810.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(si.peakListeners)});
                        shoutcastText = shoutcastText + newLine + Audio590810.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(si.maxListeners)});
                        shoutcastText = shoutcastText + newLine + Audio590810.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(si.bitrate)});
                    }
                    else {
                        Audio590810.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio590810.this.trackInfoShoutcast = shoutcastText;
                    Audio590810.this.trackInfoArtist = "";
                    Audio590810.this.trackInfoAlbum = "";
                    Audio590810.this.trackInfoYear = "";
                    Audio590810.this.trackInfoDescription = item.description;
                    Audio590810.this.trackInfoScrollY = 0;
                    Audio590810.this.showingTrackInfo = true;
                    Audio590810.this.showDialog(2);
                    // When real info arrives for a URI that isNewHtml calls old (equal to
                    // lastBadHtml), lastBadHtml is cleared so the next request for this stream
                    // queries it again.
                    if(si != null && si != ShoutcastInfo.empty() && !Audio590810.this.isNewHtml(item.uri)) Audio590810.this.lastBadHtml = null;
                }
            });
        }

    }

    /** For the info callbacks: clears the pending fetch once its result is in. */
    void clearTrackInfoLoading() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** For the info callbacks: onPrepareDialog(2) fills the dialog's views from the fields when it is shown. */
    void updateTrackInfoViews() {
    }

    /** For the info callbacks: a new info dialog opens scrolled to the top. */
    void resetTrackInfoState() {
        this.trackInfoScrollY = 0;
    }

    /**
     * With no saved value the list scrolls to the top.
     */
    private void restoreListScroll() {
        // Reads "listIndex" from the activity's own preference file, which saveListScroll writes
        // on refresh and onPause.
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int index = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row; with no row fully visible, -1 becomes 0. With a playlist
     * it also stores the player state's name and the current track. playerState must be non-null,
     * because name() is called on it.
     */
    private void saveListScroll() {
        if(this.layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Publishes this.playlist as the manager's current playlist before starting the SAVE intent,
     * so the service saves this object. Swapping the two steps would let it save whatever was
     * current before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.action.SAVE", (Uri)null, this, Audio590810_PlaylistManager.class);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio590810_playlist.json");
        Audio590810_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and, when the audio
     * service is known, with playback. doInBackground runs off the main thread, stops early if
     * cancelled and returns whether any entry changed. onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio590810 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Without a playlist or cache service nothing is checked, and false is returned.
            if(playlist != null && this.owner.audioCacheService != null) {
                boolean useAutoCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if(this.owner.audioService != null) {
                    boolean playingThis = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() serves as a marker that
                    // matches no row, so isCurrentOne is false throughout.
                    AudioItem currentItemInPlaylist = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = this.owner.playlist.size();
                    changed = false;

                    for(int i = 0; i < listSize && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentOne = audioItem.isSameAs(currentItemInPlaylist);
                            if(this.owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(key);
                                // A pinned entry loses its pin when auto caching is off or its
                                // file is gone.
                                if(cacheItem.pinned) {
                                    if(!useAutoCache || !this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(useAutoCache && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when autoDownload is set,
                                // and only if they are cacheable and not live. A PLAYING or
                                // STREAMING mark on any row other than the current track of this
                                // playlist is reset to STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrentOne)) {
                                    this.owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of the playing playlist gets STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused. A stopped
                            // service leaves that row's mark as it is.
                            if(playingThis && isCurrentOne) {
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pin and download reconciliation runs; no
                    // playback marks are set.
                    int listSize = this.owner.playlist.size();
                    changed = false;

                    for(int i = 0; i < listSize && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String key = audioItem.uri;
                            if(this.owner.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(key);
                                if(cacheItem.pinned) {
                                    if(!useAutoCache || !this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(useAutoCache && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task or an unchanged cache skips
            // the redraw.
            boolean changed = ((Boolean)result).booleanValue();
            if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Stops the blinker and makes the time visible again, since a tick may have left it invisible.
     * It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second and updates bar and label. It stops rescheduling
     * once the service no longer plays; the next Playing broadcast calls updateSeekBar, which
     * posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Audio590810.this.audioService != null) {
                if(Audio590810.this.seekBar != null) {
                    int position = Audio590810.this.audioService.getPosition();
                    if(position != -1) {
                        Audio590810.this.seekBar.setProgress(position);
                        Audio590810.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // Passing -1 to setProgress shows zero, because ProgressBar clamps
                        // progress to its range.
                        Audio590810.this.seekBar.setProgress(position);
                        Audio590810.this.setCurrentTime("0:00");
                    }

                    if(Audio590810.this.audioService.isPlaying()) {
                        Audio590810.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Colours the controls with a foreground colour. -1 means derive it from the toolbar theme's
     * primary text colour, leaving accentColor unchanged if the theme attribute is missing. Play,
     * pause, prev, next and the time and title labels take the accent colour. Shuffle and repeat
     * take tintColor, derived from the theme's secondary text colour.
     */
    private void applyToolbarTheme(int backColor) {
        if(backColor == -1) {
            int toolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                backColor = ThemeAttributes.primaryTextColor(ThemeAttributes.createThemedContext(this, toolbarTheme));
                this.accentColor = backColor;
            }
        }
        else {
            this.accentColor = backColor;
        }

        // From here backColor holds the accent colour used for the foreground, not a background.
        backColor = this.accentColor;
        this.tintColor = backColor;
        int theme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.tintColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.createThemedContext(this, theme), backColor);
        }

        ImageView icon = (ImageView)this.findViewById(R.id.play);
        if(icon != null) {
            icon.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.pause);
        if(icon != null) {
            icon.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView)this.findViewById(R.id.track_title);
        if(label != null) {
            label.setTextColor(backColor);
        }

        label = (TextView)this.findViewById(R.id.time_current);
        if(label != null) {
            label.setTextColor(backColor);
        }

        icon = (ImageView)this.findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView)this.findViewById(R.id.time_total);
        if(label != null) {
            label.setTextColor(backColor);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; a valid one plays that row.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The item id is the row position, and the group id tells
     * onContextItemSelected which action to run: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Info appears only for an existing item, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio590810_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether the parent screen can be reached under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If the grant is now there
        // and a request is pending, the storage permission step continues; otherwise the pending
        // request is dropped. super gets every result.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permRequestCode != -1 && this.permRequestType != -1) {
                    this.requestRingtoneAccess(this.permRequestCode, this.permRequestType);
                }
            }
            else {
                this.permRequestCode = -1;
                this.permRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands our playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop send the service's actions. Prev and next go
     * to the service only while it plays this playlist, and otherwise move our selection and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                // getCurrentIndex can return -1 when nothing is selected, and that value goes
                // through unchanged as TRACK_INDEX.
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            }
            else if(this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            }
            else if(this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            switch(this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu picks, where the item id is the row and the group is the action.
     * Info (6) stores the item and shows dialog 3, whose onPrepareDialog starts the fetch. Sound
     * groups 1 to 3 go to the storage step if settings can be written, or first to the
     * write-settings request. Groups 11 to 19 download, cancel, play, pause, stop, restart or
     * delete; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(groupId) {
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneAccess(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsAccess(1, itemId);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneAccess(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsAccess(2, itemId);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestRingtoneAccess(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsAccess(3, itemId);
                    }
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                            String text = this.buildNowPlayingText(selected);
                            // An empty share text falls back to listening_to with the station name
                            // for sourceId.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.sourceId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and load intents do not match each other and overwrite extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                        if(current != null) {
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_ID", current.id);
                        }

                        playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio590810_PlaylistManager.getPackagePrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TITLE", title);
                        }

                        // The load intent goes with the play request so the service has a way to
                        // reload this screen's playlist file.
                        Intent loadIntent = Audio590810_PlaylistManager.createLoadIntent(this, "Audio590810_playlist.json");
                        playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingPlay != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.uri, false, true, pendingPlay);
                            }
                            else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                                Intent downloadIntent = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Without a bound cache service the download is started by intent with
                        // AUTOPLAY false, so nothing plays when it finishes.
                        if(this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        else {
                            this.audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only to the row that is current in the playlist the service is
                // playing; any other row is ignored.
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // On the current playing row the track seeks back to 0 and its cached size is
                    // reset. On any other row only the size is reset, and only if the cache
                    // service is bound.
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.uriAt(itemId), 0);
                        }

                        changed = true;
                    }
                    else if(this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the music controls, wires the buttons and sets up the list, then restores dialog,
     * status and permission state from the bundle. Unless the manager is already loading, it loads
     * an expandable playlist through the service or builds the playlist straight from resources.
     * It finishes with the media volume stream, the ad, the display rotation and the control
     * colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio590810_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.sourceId == -1) {
            this.sourceId = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        if(bundle != null) {
            // Set when the info dialog was showing or a fetch was pending, either of which needs
            // fresh data below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.permRequestCode = bundle.getInt("PermRequestCode", -1);
            this.permRequestType = bundle.getInt("PermRequestType", -1);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 means no autoplay was requested.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // While the manager is already loading, a second request is not sent; its broadcast will
        // deliver the playlist.
        if(!Audio590810_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590810_track_types, R.array.Audio590810_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start allows a saved file up to 86400000 ms old (24 × 60 × 60 × 1000,
                // one day); restoring an info dialog passes 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistName = "Audio590810/playlist_3";
                // Non-expandable tracks are built directly from the four resource arrays, and the
                // list is drawn at once with no broadcast.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio590810_track_files, R.array.Audio590810_track_titles, R.array.Audio590810_track_descriptions, R.array.Audio590810_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            if(bundle == null) {
                // Only on a fresh start; on recreation the values restored from the bundle stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590810_track_types, R.array.Audio590810_track_files);
            }

            if(Audio590810_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            // The rotation at creation is recorded in displayRotation.
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the info dialog: its inflated view is kept in trackInfoView for onPrepareDialog
     * and scroll saving, and OK or cancel clear showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown during a fetch, and cancelling it aborts the task. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio590810.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio590810.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Clearing trackInfoItem as well keeps onSaveInstanceState from restoring
                        // a cancelled request.
                        if(Audio590810.this.trackInfoTask != null) {
                            Audio590810.this.trackInfoTask.cancel(true);
                            Audio590810.this.trackInfoTask = null;
                            Audio590810.this.trackInfoItem = null;
                            Audio590810.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is forced into the toolbar or removed, depending on showShareAction. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a deferred
     * refresh animation starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback does not act on a destroyed activity, and drops
        // the service reference.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu and returns handled, or else what super returns. goto_current_track
     * only shows no_current_track. Refresh saves the scroll and re-expands the playlist. The
     * repeat items need a playlist, and share builds text like the context-menu share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListScroll();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping no_track, plus the
                // current item's URI if shareable. Next comes the playlist's current item through
                // buildNowPlayingText, and last the station name.
                String text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.hasShareableUri()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.sourceId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means refreshList restores the same scroll when the screen comes back.
        this.saveListScroll();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title, or track_has_no_title when it is empty. The artist, album, year,
     * station and description sections each show heading, line and text only when their string is
     * non-empty, and hide all three otherwise. The saved scroll is posted so it applies after
     * layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio590810.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll offset is reapplied only in this branch, so without a
                        // description the dialog opens at the top.
                        return;
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if(id == 3) {
            // trackInfoItem stays set while a fetch runs, so onSaveInstanceState stores it. Live
            // streams query station info only when the URI differs from lastBadHtml; otherwise empty
            // station info is shown at once. Other items read tags from an asset or a URL. With no
            // item the dialog is just removed.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                // Live streams query station info only when the URI differs from lastBadHtml;
                // otherwise the empty marker is shown at once.
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // Audio590810_ShoutcastInfoCallback gets this activity and the item, so
                        // the result can be matched to this request.
                        RemoteInfoTask.DownloadListener shoutcastListener = new Audio590810_ShoutcastInfoCallback(this, item);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                // The listener clears the pending fetch on whatever thread calls it and posts the
                // dialog swap to the main thread. An empty tag title falls back to the item title.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A failed lookup (null) shows the item's title with no tags.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        Audio590810.this.trackInfoTask = null;
                        Audio590810.this.trackInfoItem = null;
                        if(Audio590810.this.handler != null) {
                            Audio590810.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio590810.this.removeDialog(3);
                                    Audio590810.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio590810.this.trackInfoArtist = artist;
                                    Audio590810.this.trackInfoAlbum = album;
                                    Audio590810.this.trackInfoYear = year;
                                    Audio590810.this.trackInfoShoutcast = "";
                                    Audio590810.this.trackInfoDescription = item.description;
                                    Audio590810.this.trackInfoScrollY = 0;
                                    Audio590810.this.showingTrackInfo = true;
                                    Audio590810.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(item.isAsset()) {
                    // A dialog restored before the saved playlist is back waits for its folder;
                    // PlaylistManagerReceiver shows the dialog again once it arrives.
                    if(this.playlist == null) {
                        return;
                    }
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // With folder "f" and uri "a.mp3" the asset path is "f/a.mp3"; an empty or
                        // null folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio590810.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // All other items are read by URI with ItemInfoTask.
                ItemInfoTask urlTask = new ItemInfoTask(infoListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // No item, for example after a cancel, just closes the progress dialog.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio590810.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups from requestRingtoneAccess, with 3 (alarm) mapped
     * to sound type 4. Only a grant calls setAsSound, and the pending request is cleared
     * afterwards in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permRequestType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permRequestType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permRequestCode = -1;
        this.permRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need this. An EXPANDED status re-runs the expansion, a SAVED
        // status reloads with one day's maximum age, and any other status changes nothing.
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio590810_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps a pending fetch's item so onCreate and dialog 3 can resume it, and reads the info
     * dialog's live scroll only while it shows. The text fields and the menu, status and
     * permission state follow, all under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PermRequestCode", this.permRequestCode);
        bundle.putInt("PermRequestType", this.permRequestType);
    }

    /**
     * Binds to AudioService with a START intent unless a bind is active or pending, binds to
     * AudioCacheService, registers the three local receivers and redraws the seek bar. The bind
     * finishes later in onServiceConnected, so this redraw may still see no service.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            // bindService returns false when the bind fails, which leaves cacheBound false for the
            // next onStart.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio590810.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services and unregisters every receiver. It then drops the cached title and
     * seek bar views and stops the refresh animation. audioService itself stays set until
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio590810_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no colour was given, and the controls keep their background;
        // the foreground goes on to applyToolbarTheme, where -1 means use the theme.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        this.setContentView(R.layout.audio_main);
    }

}
