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

import com.lantavel.popularyoungthugbestsong.AudioService.PlaybackState;
import com.lantavel.popularyoungthugbestsong.Playlist.AdvanceReason;
import com.lantavel.popularyoungthugbestsong.Playlist.ExpansionMode;
import com.lantavel.popularyoungthugbestsong.Playlist.RepeatMode;
import com.lantavel.popularyoungthugbestsong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audio591520 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the current activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar background colour last reported by onToolbarSwatchReady, also painted onto the
     * music-controls bar; left unset when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Stream url compared by isNewHtml before fetching live-stream info, saved under
     * "LastBad7Html" and cleared by showTrackInfo once that url returns real info. Being volatile,
     * a write from any thread is seen by the next read on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Taken from the binder's serviceRef when the connection comes up; null until then and again
     * after onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStop unbinds
     * only after a bind call that succeeded.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop; its background loop checks
     * for cancellation on every row and stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog's layout, kept when dialog 2 is created so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track-info dialog, written before showDialog(2) and read
     * back by onPrepareDialog; they travel through the saved-state bundle so a recreated screen
     * shows the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. Non-null together with a null
     * infoTask means the fetch still has to start, which the playlist receiver checks so it can
     * reopen the dialog once a playlist arrives.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Index handed to StationNames for the share fallback text; -1 until onCreate replaces it with
     * the default index.
     */
    int stationId;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * A refresh spinner requested before the menu item existed; onCreateOptionsMenu replays it
     * once the item is found.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
     * it selects the load, save and re-expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Row to start playing as soon as both a playlist and the service are ready, taken from the
     * launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of onServiceConnected or
     * refreshList sees it first with both ready consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is given, the first row is played at the same point
     * autoPlayTrack would be; cleared once used.
     */
    private boolean pendingAutoPlay;
    /**
     * Playlist shown in the list; after onServiceConnected adopts the service's copy it is the
     * very object the service holds.
     */
    private Playlist playlist;
    private CacheServiceState cacheHelper;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily; seekBar and trackTitleView are nulled in onStop so the
     * next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; compared with the
     * no_track string to decide whether a newer title may replace it, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Saved in the bundle as "PendingPermissionAction" and, for the position,
     * "PendingPermissionType", so a request survives recreation while the system prompt or
     * settings screen is open.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Starting tint values; applyToolbarColors replaces both in onCreate and again whenever a
     * toolbar swatch arrives.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind again while a bind is pending; both flags clear in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the context-menu entries and whether sharing sits on the action bar; nothing in this
     * class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it.
     */
    private Toast toast;

    /**
     * Connection to AudioService. On connect it refreshes the player views, reconciles the
     * activity's playlist with the service's, runs any pending auto-play and repaints the mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // yielding nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it judges "this playlist" against the
            // list the service already had.
            updatePlayerUi();
            // A paused session shows a blinking current time; this restarts the blink for a screen
            // that comes back to a paused track.
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState playbackState = audioService.getState();
                if (playbackState == PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes the activity's list; otherwise the
                // activity adopts the service's object when isSameAs matches, so both work on one
                // index and order. A different list on the service is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // resumePosition is reset and auto-resume turned off here and wherever a
                        // list is handed over, so a switch starts from the track start rather than
                        // a stored position.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter = null;
                        if (adapter != null) {
                            playlistAdapter = (PlaylistAdapter) adapter;
                        }
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack wins over pendingAutoPlay, and both are cleared so the play fires
                // once. Nothing runs while playlist is still null; refreshList can consume the
                // request later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators read the saved modes, falling back to playlist or service only when
            // preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the shared cache file current, merges this screen's own cache file into it,
            // then starts a CacheSyncTask that reconciles cache entries with the playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio591520_cache.dat");
            cacheSyncTask = new CacheSyncTask(Audio591520.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Toggles the current-time view on each tick of the BlinkTimer. Starting from blinkVisible
     * false, the first tick hides the view and sets the flag, the second shows it again, and so on
     * until showStatusText stops the timer and forces it visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; background callbacks post dialog and toast
     * work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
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
    };

    /**
     * -1 marks stationId as unset until onCreate picks the default.
     */
    public Audio591520() {
        super();
        stationId = -0x1;
    }

    /**
     * Builds the share text for one item. A title "Song" with artist "A" and year "2001" gives
     * "Song (A, 2001)"; album alone gives "Song (Album)". A shareable uri is appended after a
     * space, and with no title the uri alone is used. The result goes into the listening_to
     * format, so a null item still yields that format with an empty argument.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;
                // hasShareableUri decides whether the link joins a titled item's text; title-less
                // items use the uri without that check.
                if (item.hasShareableUri()) {
                    String url = item.uri;
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setAsRingtoneWithPermission(int ringtoneType, int position) {
        // The two fields carry the request across the rationale dialog and the system permission
        // prompt. pendingPermissionAction holds the menu group (1 ringtone, 2 notification, 3
        // alarm) and pendingPermissionPosition holds the row position. -1 in either means nothing is
        // pending.
        pendingPermissionAction = ringtoneType;
        pendingPermissionPosition = position;

        // Three outcomes: permission missing with a rationale needed shows a confirm dialog first,
        // missing without rationale goes straight to the system prompt, and already granted acts
        // at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu group doubles as the request code, so
                                // onRequestPermissionsResult can map it to a sound type while the
                                // row comes from pendingPermissionPosition.
                                ActivityCompat.requestPermissions(Audio591520.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                break;
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // Same request code convention as the dialog path; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu group 3 becomes sound type 4; getRingtoneTypeLabel accepts only 1, 2 and 4 and
            // throws for any other value.
            switch (ringtoneType) {
                case 1:
                    setAsRingtoneOrSound(position, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, 4);
                    break;
            }

            // Cleared only on this immediate path; the dialog and prompt paths leave the request
            // stored until their own callbacks clear it.
            pendingPermissionAction = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing an age limit in
     * milliseconds. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PlaylistManagerReceiver expands the playlist afresh on the latter.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.action.LOAD",
                null, this, Audio591520_PlaylistManager.class);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
                "Audio591520_playlist.json");
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. The task fields clear at once so the playlist
     * receiver will not restart the fetch; the rest is posted to the handler, which removes
     * progress dialog 3, fills the fields and opens dialog 2 for onPrepareDialog to render.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // The empty marker is compared by reference, so only the instance
                    // ShoutcastInfo.empty() returns counts as no info. With info, item title
                    // "Radio" and song "Live set" give a title of "Radio", a blank line, then
                    // "Live set".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Build Shoutcast part
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
                        // A nonzero status reads as online; the listener, peak, max and bitrate
                        // lines follow, each ending with the platform line separator except the
                        // last.
                        String onlineStatus = (info.status != 0 ? Audio591520.this.getString(R.string.metadata_status_online) : Audio591520.this.getString(R.string.metadata_status_offline));
                        shoutcastText = onlineStatus + lineSeparator;
                        shoutcastText += Audio591520.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastText += Audio591520.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcastText += Audio591520.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcastText += Audio591520.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Just show item title
                        trackInfoTitle = item.title;
                    }

                    // Stream info has no artist, album or year, so those sections collapse in
                    // onPrepareDialog.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio591520.this.showDialog(2);

                    // Real info for the url held in lastBadHtml clears it, so isNewHtml treats
                    // that url as new again.
                    if (info != null && info != ShoutcastInfo.empty() && !isNewHtml(item.uri)) lastBadHtml = null;
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL uses secondaryColor with the shuffle icon, SHUFFLE uses
     * primaryColor with the current drawable, and any other value falls back to the secondary
     * look.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            Audio591520.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            Audio591520.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, persists it and
     * optionally toasts. The service copy is shuffled only when hasSameOrder reports it differs
     * from the activity's freshly shuffled list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean execute = true;
                if (playlist != null) {
                    execute = !servicePlaylist.hasSameOrder(playlist);
                }
                if (execute) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored by enum name and read back through valueOf in getSavedShuffleMode, so renaming a
        // ShuffleMode constant would make an old stored value throw there. commit writes
        // synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu items pass null and stay silent; the on-screen toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint per repeat mode: OFF shows the plain icon in secondaryColor, ONE_TRACK
     * the repeat-one icon in primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            Audio591520.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            Audio591520.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The later SRC_IN filter replaces the one set in this branch, so the icon ends
                // tinted with primaryColor.
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            Audio591520.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeAttributes.getColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            Audio591520.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's mode is set first, then the activity's playlist, so both agree even when they
     * hold different objects. Persisted as "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * presses or outside taps reach only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when running is true and the service
     * holds this playlist; a service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean running) {
        boolean playing = running && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Clears the pending fetch once its result is in. */
    void clearTrackInfoLoading() {
        infoTask = null;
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
     * Null never counts as new. Any other url is new unless it equals lastBadHtml; with
     * lastBadHtml null, every non-null url is new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Records the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes from the stored
     * values; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionAction = ringtoneType;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.popularyoungthugbestsong"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or list does nothing. With no service list, the new list goes straight to
        // the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Index transfer only happens when the service holds a different object; if it
                // already holds the activity's own list, just the state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing an unrelated list keeps it; the return skips the hand-over
                    // entirely.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list
                    // by item, then by uri; a null playing item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list, and resumePosition resets afterwards.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. An accentColor of -1 asks for
     * the toolbar theme's primary text colour; if the theme attribute resolves to 0, primaryColor
     * keeps its value. secondaryColor starts equal to primaryColor and is derived from the theme
     * when one exists.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int textTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                accentColor = ThemeAttributes.primaryTextColor(ThemeAttributes.createThemedContext(this, textTheme));
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int textTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            secondaryColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.createThemedContext(this, textTheme),
                    primaryColor);
        }

        // Transport buttons, title and both times take primaryColor; shuffle and repeat take
        // secondaryColor until their indicators are next updated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Sends one row to SetRingtoneService as ringtone (1), notification (2) or alarm (4). It
     * refuses when external storage is not mounted, the playlist or row is missing, the item is a
     * live stream, or a ringtone is asked for on a device without a phone radio; each refusal
     * shows a long toast.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Audio591520.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Check for streams
                    if (item.type.isLiveStream()) {
                        String typeText = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check that ringtones go to an appropriate device
                    if (!hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder goes along with the item; the outcome is broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the current index, then asks the service to play that row. The index moves even when
     * the adapter has no item at that position, in which case nothing is sent; a null service also
     * sends nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = null;
        if (adapter != null) {
            playlistAdapter = (PlaylistAdapter) adapter;
        }
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        // The service takes the activity's list before the play intent, so TRACK_INDEX refers to
        // this list. startService keeps the service running apart from the binding; bindService
        // follows only if no connection exists yet.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so no new onServiceConnected comes and the views refresh
                // directly.
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the prefix and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String event = "Audio".toLowerCase() + "_event";
        return event;
    }

    /**
     * Maps sound type 1, 2 or 4 to its label string. Menu group 3 must be converted to 4 before
     * reaching here, since any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText records the text before the view is looked up, so the saved state and the
     * receivers' comparisons see it even with no view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager service. A fresh
     * list carrying the current modes is placed in the manager's shared slot first, then the
     * EXPAND intent names the four resource arrays and the file to save to afterwards. The spinner
     * shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591520_PlaylistManager.class);
        {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistName = "Audio591520/playlist_6";
            expander.expansionMode = ExpansionMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            Audio591520_PlaylistManager.setCurrentPlaylist(expander.build());
        }
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591520_track_files);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591520_track_titles);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591520_track_descriptions);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591520_track_types);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
                "Audio591520_playlist.json");
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list view, restores the scroll position and runs a pending
     * auto-play. The first call creates the adapter with this activity as click and menu listener;
     * later calls swap the list into the existing adapter.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio591520);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = null;
            if (adapter != null) {
                playlistAdapter = (PlaylistAdapter) adapter;
            }
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on another list; a playing
        // service, or one paused on this list, keeps its track. Either way the request is consumed
        // here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    // Start playing requested track
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    // Play first track
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named file holding shuffle and repeat for this screen type; the list position uses
     * getPreferences, which is private to the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved value wins. getSavedRepeatMode yields OFF when the key is missing, so the playlist
     * and service fallbacks run only when preferences come back null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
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

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as "listIndex", defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Get list scroll position
            int listIndex = prefs.getInt("listIndex", 0);

            // Set list scroll position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, as when no row is fully shown, becomes 0. Also stores
     * the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Uses isSameAs rather than identity, so an equal list loaded anew still counts; false while
     * either side is missing. The receivers and the seek bar act only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * With no menu item yet, progressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        progressPending = startProgress;
    }

    /**
     * Also drops any remembered request, so a later menu creation shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Refreshes seek bar, times, title and buttons. When the service plays this list they show its
     * track; otherwise everything resets to zero and the no_track title.
     */
    private void updatePlayerUi() {
        // Looked up on every call, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingPlaylist = (audioService != null && isPlayingThisPlaylist());
            if (isPlayingPlaylist) {
                seekBar.setEnabled(true);
                // The bar's max equals the duration, so progress and duration share the service's
                // unit and the same TimeFormatter applies to both.
                if (audioService.hasTrack()) {
                    // Update seekbar
                    seekBar.setMax(audioService.getDuration());

                    // Check player title
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Only a missing view, missing status or the placeholder is replaced, so a
                        // message set by AudioServiceReceiver stays until a newer title arrives.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update seekbar progress
                    String text;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    // Update current time field
                    setCurrentTimeText(text);

                    // Update track length
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        text = TimeFormatter.format(trackLength);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Update seekbar periodically while playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll; progressUpdater stops reposting when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset seekbar
                    seekBar.setProgress(0);
                }

                // Add listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }
                });

                // Button state follows the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Update seekbar
                seekBar.setEnabled(false);
                // The disabled bar keeps the user from seeking a list the service is not playing.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Reset fields
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Make sure the status text is displayed
                showStatusText();

                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current list to the manager's shared slot, then asks it to write the playlist
     * file; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.action.SAVE",
                null, this, Audio591520_PlaylistManager.class);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
                "Audio591520_playlist.json");
        Audio591520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and makes the time visible, so a tick that left it hidden does not stay
     * hidden. Does nothing before the time view has been looked up.
     */
    private void showStatusText() {
        if (blinkTask == null || currentTimeView == null) {
            return;
        }

        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Audio591520.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Track info appears only for a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Check if we have a playlist
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Set menu title
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add options
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591520_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names from a string-array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access was
     * granted and a request is still stored, the flow continues to the storage-permission step;
     * otherwise the request is dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermissionAction != -1 && pendingPermissionPosition != -1) {
                        setAsRingtoneWithPermission(pendingPermissionAction, pendingPermissionPosition);
                    }
                } else {
                    pendingPermissionAction = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current row, or
     * row 0 without a list; pause and stop go to the service; prev and next go to the service only
     * when it plays this list, else they move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio591520.getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the index locally changes which row is marked current without
                    // starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between the two shuffle modes with a toast.
            case R.id.indicator_shuffle: {
                String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
            case R.id.indicator_repeat: {
                String message;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, with the row position as item id; an id of -1
     * and unknown groups go to the base class. Known groups return true even when their feature
     * flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first ensure write-settings access, then storage permission, before
        // setting the sound.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Shares nowPlayingText for the row, with the station name as the fallback when that
            // text is empty.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            String text = nowPlayingText(playlistItem);
                            if (text.length() == 0) {
                                text = Audio591520.this.getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Shows the progress dialog; its onPrepareDialog starts the fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-stream track and then plays it. The play intent carries
            // the playlist id, the manager's action prefix and a PendingIntent for loading the
            // saved playlist file. Each PendingIntent gets its own request code from
            // RequestCodes.next() so the system keeps them apart.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", id);
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591520_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio591520_PlaylistManager.createLoadIntent(
                                this, "Audio591520_playlist.json");
                        intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true starts the service with the
                            // play intent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", track.uri);
                                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            Audio591520.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, without playing; the same bound or unbound split as above.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", track.uri);
                            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; unbound, nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                playTrackAt(id);
                Audio591520.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row the service is currently playing from this list.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds the playing row to zero and resets the cached size for its uri; for other
            // rows only the size resets, and only with the cache service bound. The list redraws
            // when something changed.
            case 18: {
                boolean listChanged = false;
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (playingThis && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.uriAt(id), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.uriAt(id), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: views and listeners first, then saved state, then the launch intent, so the
     * playlist load below sees the restored dialog flags and autoPlayTrack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts reach only receivers inside this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio591520_activity_title);

        // Inflate music_controls view
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // Hide music controls
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set recycler layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain this list; later methods use recyclerView without checking.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the constructor's -1 triggers the default lookup.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean pendingTrackInfo = false;
        // A restored bundle brings back the info dialog, status text, refresh spinner state and
        // pending permission request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time resumes as pendingTrackInfo.
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionAction = savedInstanceState.getInt("PendingPermissionAction", -1);
            pendingPermissionPosition = savedInstanceState.getInt("PendingPermissionType", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when no extra is given.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Check for existing playlist
        pendingAutoPlay = false;
        // While the manager is idle the list is loaded or built here; while it is busy its
        // broadcast delivers the list.
        if (!Audio591520_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591520_track_types, R.array.Audio591520_track_files);
            if (playlistExpandable) {
                // Show the refresh action and load the saved playlist
                needRefreshAction = true;

                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms. An info dialog shown or pending
                // passes 0 instead.
                long maxAgeMillis;
                if (!showingTrackInfo && !pendingTrackInfo) {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // Load static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static lists are built at once from the four resource arrays with the saved
                // modes, then shown.
                expander.playlistName = "Audio591520/playlist_6";
                expander = expander.fromResources(this, R.array.Audio591520_track_files,
                        R.array.Audio591520_track_titles, R.array.Audio591520_track_descriptions,
                        R.array.Audio591520_track_types);
                expander.expansionMode = ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist manager is already running
            if (savedInstanceState == null) {
                // With no bundle, expandability is computed here; with one, it was restored above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591520_track_types, R.array.Audio591520_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner; it hides on PLAYLIST_EXPANDED or an
            // expansion error.
            if (Audio591520_PlaylistManager.isExpanding(this)) {
                // Expand in progress. Show the progress indicator.
                showRefreshAction();
            }
        }

        // Use volume keys to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set default toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 3 is the indeterminate "getting info" spinner, 2 the info
     * dialog. Managed dialogs are reused across showDialog calls until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and clears pendingItem, so the playlist
                // receiver will not reopen it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater layoutInflator = LayoutInflater.from(this);
                // Kept in the field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                Audio591520.this.trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(Audio591520.this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState and onCreate from
                                // restoring a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu. With sharing on the action bar the share item is forced to show with
     * its icon, otherwise it is removed. The refresh item is kept only when needRefreshAction is
     * set, and a remembered spinner request is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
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
     * Cancels a running info fetch with interruption and drops the service reference before the
     * base class finishes.
     */
    @Override
    public void onDestroy() {
        // Stop the task that gets track info
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Release service
        audioService = null;

        // Do the rest
        super.onDestroy();
    }

    /**
     * Options menu dispatch. Shuffle items leave handled false, so the base class also sees them;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can restore it on
                // the new list.
                saveListPosition();
                expandPlaylist();
                Audio591520.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Reports that there is no current track, without consulting the service.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share text comes from the service's track when it has one, adding its uri if
            // shareable; otherwise from this list's current row; otherwise from the station name.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + playingTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        saveListPosition();

        retainedForConfig = false;
    }

    /**
     * Fills dialog 2 from the info fields, or for dialog 3 starts the fetch for pendingItem. Each
     * of the artist, album, year, stream-info and description sections shows heading, divider and
     * text only when its field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog lays out the
                        // new text; only this branch restores the offset.
                        final ScrollView scrollView = (ScrollView) Audio591520.this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use RemoteInfoTask; other items read tags through a TrackInfoListener,
            // from assets or from their uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream url is fetched again only if it differs from lastBadHtml, the last
                    // url whose status page came back unusable. A url that just failed shows the
                    // dialog with empty Shoutcast info without another network call.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Audio591520_ShoutcastInfoCallback receives the result for this item.
                        RemoteInfoTask.DownloadListener callbacks = new Audio591520_ShoutcastInfoCallback(this, item);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    } else {
                        // Skips the network for a url matching lastBadHtml and shows the dialog
                        // with only title and description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A null result is replaced by an empty TrackInfo so the reads below
                            // need no checks; values are copied into finals before posting to the
                            // handler.
                            final TrackInfo info = trackInfo != null ? trackInfo : new TrackInfo();
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year, description = info.description;
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The fetched title and description win when non-empty,
                                        // else the item's own; artist, album and year are shown
                                        // only if present.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description != null && description.length() > 0
                                                ? description : item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor opened from the app's assets;
                    // other items go to ItemInfoTask by uri.
                    if (item.isAsset()) {
                        // A dialog restored before the saved playlist is back waits for its
                        // folder; PlaylistManagerReceiver shows the dialog again once it arrives.
                        if (playlist == null) {
                            return;
                        }
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callbacks);
                        infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // A folder of "music" and uri "a.mp3" give "music/a.mp3"; an empty
                            // folder leaves the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // A missing or unreadable asset ends the fetch, removes the spinner
                            // and toasts.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio591520.this,
                                                R.string.unable_to_show_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        ItemInfoTask itemInfoTask = new ItemInfoTask(callbacks);
                        infoTask = itemInfoTask;
                        itemInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the spinner is removed with a
                // toast.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio591520.this,
                                    R.string.unable_to_show_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int selectedModeId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(selectedModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int selectedModeId;
                switch (repeatMode) {
                    case OFF:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(selectedModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu group passed to requestPermissions. Group 3 maps to sound type
        // 4, as in setAsRingtoneWithPermission. The row position comes from pendingPermissionPosition,
        // which was stored before the prompt.
        switch (requestCode) {
            case 1:
                // External storage permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Empty grantResults, as when the prompt is interrupted, or a denial does
                    // nothing beyond clearing the request.
                    setAsRingtoneOrSound(pendingPermissionPosition, 1);
                }
                break;
            case 2:
                // External storage permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionPosition, 2);
                }
                break;
            case 3:
                // External storage permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionPosition, 4);
                }
                break;
            default:
                // Forward result to parent
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class.
        pendingPermissionAction = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Re-synchronises an expandable list on return: an EXPANDED status re-expands, SAVED reloads
     * the file with the one-day limit, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio591520_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(1000 * 60 * 60 * 24);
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

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog, status, spinner and permission state read back in onCreate. The
     * scroll offset is taken live from the dialog only while it shows; otherwise the key is
     * omitted and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionAction", pendingPermissionAction);
        outState.putInt("PendingPermissionType", pendingPermissionPosition);
    }

    /**
     * Binds AudioService with a START action and binds AudioCacheService, registers the three
     * local receivers once each, then refreshes the player views. The guards keep a repeated start
     * from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's result becomes the flag, so a failed bind is not unbound later.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While audioService is still null this shows the reset state; onServiceConnected
        // refreshes the views again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views and the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio591520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or still binding. serviceBound is cleared here because
        // onServiceDisconnected is not called for a normal unbind.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces setTrackTitle and updatePlayerUi to look these views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control bar's colour alone; the text colour goes to
     * applyToolbarColors, where -1 selects the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors service broadcasts into the player views, but only while the service's list isSameAs
     * this one; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                PlaybackState playbackState = PlaybackState.valueOf(extraState);
                switch (playbackState) {
                    // Preparing shows pause and resets the time, since playback is about to start.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    }
                    // Paused starts the blinking time; Playing and Stopped stop it through
                    // showStatusText.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // A Stopped state blanks the title unless it already shows the
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Each state change redraws the list so the current-row marking follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extraTrackTitle = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // An empty text falls back to no_track; a non-empty one is blanked while the
                // service is stopped, matching the Stopped handling above.
                if (extraTrackTitle != null && extraTrackTitle.length() != 0) {
                    trackTitle = extraTrackTitle;
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.ERROR".equals(action)) {
                // The message takes the title slot until the next title change.
                String extraErrorMessage = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");
                if (extraErrorMessage != null) {
                    setTrackTitle(extraErrorMessage);
                }
            }
        }
    }

    /**
     * Receives the results SetRingtoneService broadcasts after setAsRingtoneOrSound; registered in
     * onStart, removed in onStop.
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
     * Applies playlist-manager results. Loaded or expanded lists replace the activity's list, take
     * the current modes, are synced into the service and redrawn; a missing saved list triggers an
     * expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no list or holds one equal
                // to the old one, in which case it is handed the new list below.
                boolean playing = false;
                if (audioService != null) {
                    playing = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }
                ShuffleMode shuffleMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();
                // The manager passes the list through its shared slot, not through the intent.
                Playlist loadedPlaylist = Audio591520_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again straight away, after its modes were set.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // A fetch still waiting, as for an asset item restored before its folder was
                    // known, restarts by recreating the spinner.
                    if (pendingItem != null && infoTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }

                    // Keep the time display blinking while paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    playing = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);
                }
                ShuffleMode shuffleMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();
                Playlist expandedPlaylist = Audio591520_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Not saved here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (pendingItem != null && infoTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }
                }
                hideRefreshAction();
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.lantavel.popularyoungthugbestsong.Audio591520.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING is acted on. A missing status extra is skipped; an unknown
                // name makes valueOf throw.
                String extraStatus = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Background pass that reconciles the cache entry of each playlist item with the files on disk
     * and with what the service is playing. It returns true if any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reads the activity's fields directly from the background thread.
         */
        Audio591520 activity;

        CacheSyncTask(Audio591520 audio591520) {
            activity = audio591520;
        }

        /**
         * Two loops, chosen by whether the service is bound. Both unpin pinned entries whose file
         * is gone, and turn a downloaded entry into a pinned one when its file exists or back to
         * NONE when it does not. With caching disabled no file counts as present, so every pinned
         * entry is unpinned and every downloaded one is reset.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean keepCached = CachePolicy.isCachingEnabled();
                boolean fetchQueued = CachePolicy.isAutoDownloadEnabled();
                // With the service, queued entries also start downloading when auto-download is
                // on, stale PLAYING or STREAMING marks become STOPPED, and the playing item is
                // marked PLAYING, STREAMING or PAUSED.
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, playingItem is AudioItem.empty() and
                    // playing is false, so no row is marked as playing.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked on every row so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                boolean cachedFileExists = keepCached && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!cachedFileExists) {
                                    // No cached file. Delete keep offline flag.
                                    activity.cacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = keepCached && activity.isCachedFilePresent(cacheItem.fileName);
                                if (cachedFileExists) {
                                    // Convert this item to a keep offline item
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // Mark this item removed
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state is read from the entry fetched before the updates above.
                            CacheItem.CacheState cacheItemStatus = cacheItem.state;
                            // Only cacheable non-stream items are downloaded.
                            if (fetchQueued && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING) ||
                                    (cacheItemStatus == CacheItem.CacheState.STREAMING)) {
                                // Mark this track as not playing
                                if (!playing || !isPlayingItem) {
                                    // Example: a row marked STREAMING while the service now plays
                                    // another row is set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // Runs whether or not the item has a cache entry; a stopped service leaves
                        // its mark alone.
                        if (playing && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setItemStatus(url, status);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback marks stay as they
                    // are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            boolean cachedFileExists = keepCached && activity.isCachedFilePresent(cacheItem.fileName);
                            if (cacheItem.pinned) {
                                if (cachedFileExists) {
                                    continue;
                                }
                                // No cached file. Delete keep offline flag.
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachedFileExists) {
                                    // Convert this item to a keep offline item
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // Mark this item removed
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for an uncancelled pass that changed something, and only while the list
            // view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
