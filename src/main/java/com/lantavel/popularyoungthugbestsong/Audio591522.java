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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Acts as the click listener for the transport and indicator buttons wired in onCreate. It is also
 * the item-click and context-menu listener that refreshList hands to PlaylistAdapter. State lives
 * in fields shared by the lifecycle callbacks, both ServiceConnection objects, the broadcast
 * receivers and the background CacheSyncTask. A change on one of these paths therefore has to be
 * checked against the others.
 */
@SuppressWarnings("Convert2Diamond")
public class Audio591522 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener {
    /**
     * Track list. Its adapter is created the first time refreshList runs and is reused after that
     * through setPlaylist. Many methods fetch the adapter and skip the redraw while it is still
     * null.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListPosition and saveListPosition to scroll to, and to record, the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist file name passed to Audio591522_PlaylistManager for SAVE, EXPAND and
     * createLoadIntent. startPlaylistLoad spells the same name out as a literal, so the two must
     * change together.
     */
    private static final String PLAYLIST_FILENAME = "Audio591522_playlist.json";

    /**
     * Keys in the getPrefs() file. Their values are enum constant names, which savedShuffleMode
     * and savedRepeatMode read back with valueOf.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Ids of the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog
     * starts the metadata fetch. It is then removed, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gate the ringtone, notification, alarm and share context-menu entries and the share toolbar
     * action. Nothing in this class assigns them, so they stay true. onContextItemSelected checks
     * them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareMenuOption = true;
    private boolean showShareActionOption = true;

    /**
     * Stays -1 until onCreate asks StationNames for the default index. The index is used only in
     * the fallback share text when no track text is available.
     */
    int stationId = -1;

    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the
     * options menu is built and when the item is removed; startProgress then records the request
     * in progressWhenReady instead.
     */
    private @Nullable MenuItem refreshItem;
    /**
     * Set when progress was requested before refreshItem existed. onCreateOptionsMenu replays
     * startProgress, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager has to
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks the service connection callback and refreshList to start track 0. Both clear it after
     * their check, and onCreate sets it to false.
     */
    private boolean playFirstTrack;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * takes priority over playFirstTrack and is reset to -1 once acted on.
     */
    private int autoPlayIndex = -1;
    private int displayRotation = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * The list this screen shows. It can be swapped for the service's own instance when the
     * service connects, or for the manager's current playlist on a load or expand broadcast. Read
     * the field each time rather than keeping a copy.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceState cacheConnectionState;
    /**
     * The bound playback service. It is taken from the binder in onServiceConnected and cleared in
     * onDestroy, and every use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound marks a live connection. bindPending marks a bindService call from onStart or
     * playTrack that has not been undone. onStart binds only when both are false; onStop unbinds
     * when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cache index file the cache service is pointed at when it connects. The per-activity
     * "Audio591522_cache.dat" is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * cacheBound holds the result of bindService in onStart. A refused bind therefore leaves it
     * false, and onStop skips the unbind.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Views looked up lazily with findViewById. onStop nulls titleView and seekBar so the next
     * access finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * nulled in onStop. The null checks prevent a second registration of the same receiver kind.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background pass started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes.
     */
    private static final String AUDIO_ACTIVITY_KEY =
        "com.lantavel.popularyoungthugbestsong.AudioActivity";

    /**
     * Tint colors for the transport controls and indicators. applyThemeColors replaces them from
     * the toolbar theme or the swatch text color. The shuffle and repeat indicators pick one of
     * the two by mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Toolbar swatch background color, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * A single toast reused by showToast. Each new message replaces the text of the toast already
     * shown.
     */
    private Toast toast = null;

    /**
     * Last text given to the title view. Code compares it with the no_track string to tell
     * "nothing playing" apart from a real title. It is saved across recreation.
     */
    private String statusText;

    /**
     * Created with the activity. Runnables posted from task callbacks therefore run on the
     * activity's thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. infoScrollY is its scroll
     * offset; it is saved while the dialog is up and reapplied when the dialog is prepared.
     */
    private View infoView;
    int infoScrollY;

    /**
     * Text shown in the track info dialog. Callers set these before showDialog(DIALOG_TRACK_INFO),
     * onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated dialog shows
     * the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose metadata is being fetched; non-null means a fetch is requested or running. It is
     * saved as "GettingTrackInfo", so the spinner and the fetch start again after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata task, kept so the spinner's cancel listener and onDestroy can cancel
     * it. It is null once a result has been delivered.
     */
    @SuppressWarnings("rawtypes")
    TrackInfoTask infoTask;
    /**
     * True while the track info dialog should be on screen. The dialog's OK button and cancel
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Holds the last live-stream uri whose status page was unusable; an equal uri skips the fetch.
     */
    volatile String lastBadHtml;

    /**
     * Set-as request remembered across permission dialogs and system screens. Code 1, 2 or 3
     * selects ringtone, notification or alarm sound, and the index selects the track. Both are -1
     * when nothing is pending, and both are saved in instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean enabled = true;
    /**
     * Shared helper queried by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Maximum age of the playlist file for a reload: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private static final long PLAYLIST_RELOAD_MILLISECONDS =
        1000L * 60L * 60L * 24L;

    /**
     * Builds the share text for one item. When there is a title, any non-empty album, artist and
     * year follow it in parentheses, in that order, separated by commas. A shareable uri is then
     * appended after a space. Example: title "Intro", empty album, artist "X", year "2015", no
     * shareable uri gives "Intro (X, 2015)". Without a title, the uri is used alone. The result is
     * passed through the listening_to format, so a null item still gets formatted with an empty
     * argument.
     */
    private String getNowPlayingText(@Nullable AudioItem audio) {
        String songDescription = "";
        if (audio != null) {
            String title = audio.title;
            if (title != null && title.length() > 0) {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;

                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showAlbum || showArtist || showYear) {
                    title += " (";

                    if (showAlbum) {
                        title += album;

                        if (showArtist) {
                            title += ", " + artist;
                        }

                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showArtist) {
                        title += artist;

                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audio.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audio.uri;
                }

                songDescription = title;
            } else {
                String uri = audio.uri;
                if (uri != null && uri.length() > 0) {
                    songDescription = audio.uri;
                }
            }
        }

        return getString(R.string.listening_to, songDescription);
    }

    /**
     * Carries out the set-as request once storage write permission is available. The pending pair
     * is stored first because onRequestPermissionsResult reads pendingTrackIndex when the system
     * answers later. When permission is already granted, codes 1, 2 and 3 map to the ringtone,
     * notification and alarm types, and the pair is cleared at once.
     */
    private void checkStoragePermissionAndSet(int requestCode,
                                              int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                      android.Manifest.permission
                                          .WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first. Only its
            // OK button requests the permission, using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                    getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(
                                             DialogInterface dialog,
                                             int which) {
                                             switch (which) {
                                                 case Dialog.BUTTON_POSITIVE:
                                                     ActivityCompat
                                                         .requestPermissions(
                                                             Audio591522.this,
                                                             new String[]{
                                                                 android.Manifest
                                                                     .permission.
                                                                     WRITE_EXTERNAL_STORAGE
                                                             },
                                                             pendingRequestCode);
                                                     break;

                                                 // One listener serves both buttons, so the cancel
                                                 // button and any other value drop the pending
                                                 // request.
                                                 case Dialog.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(
                                             DialogInterface dialog) {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            } else {
                // No rationale is needed, so permission is requested directly. The request code
                // comes back in onRequestPermissionsResult, which maps it to a ringtone type.
                String[] requestPermissions = {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(this, requestPermissions,
                                                  requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;

                // An unknown code sets nothing, but the pending pair below is still cleared.
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in
     * milliseconds; callers pass PLAYLIST_RELOAD_MILLISECONDS or 0. The outcome arrives as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast. On PLAYLIST_NOT_LOADED the receiver
     * expands the playlist from resources.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.LOAD", null, this,
            Audio591522_PlaylistManager.class);

        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
                        "Audio591522_playlist.json");

        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

        startService(intent);
    }

    /**
     * Shows the stream info dialog from a finished fetch. The work is posted to the handler, so it
     * runs on the activity's thread whichever thread calls this. Task state is cleared first. The
     * spinner is then removed, the info fields are filled, and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(
        final AudioItem item,
        final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastStatus;

                    // Shoutcast data counts as present only when it is non-null and not the same
                    // reference as ShoutcastInfo.empty(). A non-empty song title is then placed
                    // under the item title after two line separators. Five status lines follow:
                    // online or offline (a non-zero status means online), current and unique
                    // listeners, peak, maximum, and bitrate.
                    if (shoutcastInfo != null
                        && shoutcastInfo !=
                           ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        infoTitle = (shoutcastInfo.getSongTitle().length() > 0
                                     ? item.title
                                       + newline
                                       + newline
                                       + shoutcastInfo
                                          .getSongTitle()
                                     : item.title);

                        StringBuilder sb = new StringBuilder();

                        String onlineStatus = (shoutcastInfo.status != 0
                                               ? getString(R.string
                                                               .metadata_status_online)
                                               : getString(R.string
                                                               .metadata_status_offline));
                        sb.append(onlineStatus)
                          .append(newline)

                          .append(getString(R.string.metadata_current_listeners,
                                            shoutcastInfo.currentListeners,
                                            shoutcastInfo.uniqueListeners))
                          .append(newline)

                          .append(getString(R.string.metadata_peak_listeners,
                                            shoutcastInfo.peakListeners))
                          .append(newline)

                          .append(getString(R.string.metadata_max_listeners,
                                            shoutcastInfo.maxListeners))
                          .append(newline)

                          .append(getString(R.string.metadata_bitrate,
                                            shoutcastInfo.bitrate));

                        shoutcastStatus = sb.toString();
                    } else {
                        infoTitle = item.title;
                        shoutcastStatus = "";
                    }

                    infoShoutcast = shoutcastStatus;
                    // The stream path supplies no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A freshly shown dialog starts scrolled to the top.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() && !isDifferentFromLastHtml(item.uri)) lastBadHtml = null;
                }
            };

            handler.post(r);
        }
    }

    /**
     * Repaints the shuffle indicator. SHUFFLE only changes the tint to primaryColor and keeps the
     * drawable already set. The other modes set the shuffle drawable and tint it with
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources()
                            .getDrawable(
                                R.drawable
                                    .ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                        getResources()
                            .getDrawable(
                                R.drawable
                                    .ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then repaints the
     * indicator and stores the mode name. The service's list is shuffled separately only when
     * hasSameOrder reports that it does not share its order with this activity's playlist, so
     * one change shuffles each order at most once.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode mode,
        @Nullable String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders the list at once. Switching back only records the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        @Nullable Playlist currentlyPlaying =
            (audioService != null ? audioService.getPlaylist() : null);

        if (currentlyPlaying != null) {
            currentlyPlaying.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentlyPlaying.hasSameOrder(playlist)) {
                    currentlyPlaying.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Persisted because currentShuffleMode reads the saved value first; it returns the new
        // mode on the next call and after a restart. commit writes synchronously.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());

                editor.commit();
            }
        }

        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repaints the repeat indicator. ALL_TRACKS uses the repeat drawable and ONE_TRACK the
     * repeat-one drawable, both tinted with primaryColor. OFF and any other value use the repeat
     * drawable with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources()
                            .getDrawable(
                                R.drawable
                                    .ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeAttributes.getColor(this,
                        R.attr.colorPrimary));

                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources()
                            .getDrawable(
                                R.drawable
                                    .ic_repeat_one_black_24dp));

                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(
                        getResources()
                            .getDrawable(
                                R.drawable
                                    .ic_repeat_black_24dp));

                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                        getResources()
                            .getDrawable(
                                R.drawable
                                    .ic_repeat_black_24dp));

                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode through the service's setter and directly on this activity's
     * playlist. It then repaints the indicator and saves the mode name, so currentRepeatMode
     * returns it later. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One OnClickListener receives both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener
            okListener,
        DialogInterface.OnCancelListener
            cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // ready needs both a playing state and this playlist on the service. If the service is
        // playing another list, this screen shows the play button.
        boolean ready = playing && isPlayingThisPlaylist();

        // Looked up on first use and cached in the field for later calls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (ready) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ready) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last uri recorded as bad. Example:
     * lastBadHtml is null and the uri is "u", so the result is true and the remote fetch runs. A
     * null uri always gives false.
     */
    private boolean isDifferentFromLastHtml(@Nullable String html) {
        return html != null
               && !html.equals(lastBadHtml);
    }

    /** Clears the pending fetch once its result is in. */
    void clearTrackInfoLoading() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** The dialog's views are filled from the fields by onPrepareDialog when it is shown. */
    void updateTrackInfoViews() {
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoState() {
        infoScrollY = 0;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists. CacheSyncTask uses it to check whether a cached entry
     * is really on disk.
     */
    private boolean cacheFileExists(@Nullable String fileName) {
        return cacheService != null
               && fileName != null
               && fileName.length() > 0
               && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * On the positive button, opens the system write-settings screen for this package (data uri
     * "package:com.lantavel.popularyoungthugbestsong") with request code 50. onActivityResult
     * picks up the pending pair from there. The negative button or a cancel clears it.
     */
    private void checkWriteSettingsPermissionAndSet(int requestCode,
                                                    int trackIndex) {
        // Stored before the dialog is shown, so onActivityResult can resume the same request after
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            String scheme = "package";

                            String pkgName =
                                "com.lantavel.popularyoungthugbestsong";

                            Uri uri = Uri.parse(scheme + ":" + pkgName);
                            intent.setData(uri);

                            // Request code 50 is the one onActivityResult checks for.
                            Audio591522.this.startActivityForResult(intent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text; after that only
     * its text is replaced before each show.
     */
    private void showToast(@Nullable String text) {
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
     * textColor -1 takes the primary color from the toolbar theme's primary text color. The
     * secondary color starts equal to primary and is derived from the toolbar theme when one
     * resolves. Transport buttons and times get the primary color; the shuffle and repeat
     * indicators get the secondary color until update*Indicator retints them by mode.
     */
    private void applyThemeColors(int textColor) {
        // -1 means no explicit text color. The primary color then comes from the toolbar theme's
        // primary text color, and keeps its previous value when no toolbar theme resolves. The
        // same theme lookup is repeated below for the secondary color.
        if (textColor == -1) {
            int toolbarThemeId =
                ThemeAttributes.getThemeResourceId(
                    this,
                    R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                primaryColor =
                    ThemeAttributes
                        .primaryTextColor(
                            ThemeAttributes.createThemedContext(
                                this,
                                toolbarThemeId));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        int toolbarThemeId =
            ThemeAttributes
                .getThemeResourceId(
                    this,
                    R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            secondaryColor = ThemeAttributes
                            .secondaryTextColor(
                                ThemeAttributes
                                    .createThemedContext(this,
                                            toolbarThemeId),
                                primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Validates the request, then starts SetRingtoneService for one track. The checks run in this
     * order: external storage is mounted, a playlist exists, the index is valid and the item is
     * found, the item is not a live stream, and, for the ringtone type, the device is cellular. A
     * failing check ends in a long toast. On success the item, the playlist folder and the type go
     * to the service.
     */
    private void setTrackAs(int trackIndex,
                            int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string
                                                     .unable_to_set_live_stream,
                                                 getTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                             .show();
                    } else {
                        // Only ringtones need a phone. Notification and alarm sounds are allowed
                        // on any device.
                        if (!isCellularDevice()
                            && ringtoneType ==
                               RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           R.string
                                               .unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                                 .show();
                        } else {
                            Intent intent =
                                new Intent(this,
                                           SetRingtoneService.class);

                            intent.putExtra(
                                "com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);

                            intent.putExtra(
                                "com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                            intent.putExtra(
                                "com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string
                                       .error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string
                                         .unable_to_set_no_external_storage,
                                     getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display-name string. TYPE_ALARM, TYPE_RINGTONE and
     * TYPE_NOTIFICATION are accepted. Any other value throws IllegalArgumentException, so callers
     * pass only these three.
     */
    private String getTypeName(int ringtoneType) {
        int nameId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Receives the playback service once it is bound. It stores the service, redraws the controls,
     * and starts the paused blink if the service is paused on this list. Then it reconciles
     * playlists. If the service's non-empty queue isSameAs this list, the activity adopts the
     * service's instance so both work on one object. If the queue is null or empty, this
     * activity's list is handed over. Finally any pending auto-play runs and the indicators are
     * repainted.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(
                ComponentName className,
                IBinder service) {
                ServiceBinder binder =
                    (ServiceBinder) service;

                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                updatePlaybackUi();

                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist currentlyPlaying = audioService.getPlaylist();

                    if (currentlyPlaying != null
                        && currentlyPlaying.size() != 0) {
                        // After adoption, the field points at the object the service already plays
                        // from, with the service's index and state.
                        if (playlist.isSameAs(currentlyPlaying)) {
                            playlist = currentlyPlaying;

                            // The same pair of calls (resume position 0 and auto-resume off)
                            // accompanies every place where this activity hands its playlist to
                            // the service.
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView
                                    .getAdapter();

                            if (playlistAdapter != null) {
                                // Points the rows at the shared instance.
                                playlistAdapter.setPlaylist(currentlyPlaying);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // Runs whether or not the service is already playing. An explicit auto-play
                    // index wins over playFirstTrack. Both are cleared so a later reconnect does
                    // not play again.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);

                        autoPlayIndex = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);

                        playFirstTrack = false;
                    }
                }

                // currentShuffleMode prefers the saved preference over the list's own field.
                Playlist.ShuffleMode shuffleMode =
                    currentShuffleMode();

                updateShuffleIndicator(shuffleMode);

                Playlist.RepeatMode repeatMode =
                    currentRepeatMode();

                updateRepeatIndicator(repeatMode);
            }

            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            @Override
            public void onServiceDisconnected(
                ComponentName name) {
                serviceBound = false;
            }
        };

    /**
     * When the cache service connects, it is pointed at the shared cache file and this activity's
     * cache file is merged into it. A CacheSyncTask then reconciles the list's cache states in the
     * background. The task's owner is set before execute because doInBackground reads the owner's
     * fields.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(
                ComponentName className,
                IBinder service) {
                ServiceBinder binder =
                    (ServiceBinder) service;

                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile(CACHE_FILENAME);

                cacheService.mergeCacheFile("Audio591522_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio591522.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(
                ComponentName name) {
                // cacheService itself is kept. Code that uses it checks the field only for null.
                cacheBound = false;
                cacheConnectionState = null;
            }
        };

    /**
     * statusText is updated even when the title view is missing. The text therefore survives into
     * saved state and into later comparisons.
     */
    private void setTitleText(@Nullable String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. blinkOn starts false,
     * so the first tick hides the time. The timer is started while paused and stopped by
     * stopBlink, which also makes the view visible again.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView
                            .setVisibility(blinkOn ? View.VISIBLE
                                           : View.INVISIBLE);

                        blinkOn = !blinkOn;
                    }
                }
            });

    private boolean blinkOn = false;

    /**
     * Polls the service position into the seek bar and the time text. It reschedules itself on the
     * seek bar every 1000 ms while the service reports playing, and stops once it does not. A
     * position of -1 means no position is known, and the time shows 0:00.
     */
    private Runnable progressRunnable =
        new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);

                            String positionText =
                                TimeFormatter.format(position);

                            setCurrentTime(positionText);
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(
                                progressRunnable,
                                1000L);
                        }
                    }
                }
            }
        };

    /**
     * Same lazy lookup as setCurrentTime. A missing view is skipped without error.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays one track from this list. The index is recorded on the playlist and the item is read
     * from the adapter. If both the item and the service exist, the list is handed to the service
     * and a play intent with TRACK_INDEX is started. Without a service nothing starts, but the
     * playlist index has still moved. If the connection is not up, the same intent is used to bind
     * and onServiceConnected redraws; otherwise the UI is redrawn at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audio = null;

        if (playlistAdapter != null) {
            audio = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (audio != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this,
                                           audioService.getClass());

                // startService delivers the play command and makes the service a started service,
                // which keeps running independently of this binding.
                intent.putExtra(
                    "com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Dropping the cached view makes the next setTitleText look it up again.
                titleView = null;

                if (!serviceBound) {
                    bindPending = true;

                    bindService(intent,
                               audioConnection,
                               Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);

            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                // The track info entry appears only when the row's item exists; otherwise the
                // header falls back to the generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular device, the same condition setTrackAs
            // enforces.
            if (showRingtoneOption && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenuOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the row position. Item id
     * -1 and unknown groups go to the superclass. Every handled group returns true, even when it
     * ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(
        @NonNull android.view.MenuItem item) {
        boolean result;

        int position = item.getItemId();

        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the row, the same as a tap.
                case 14:
                case 15:
                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop act only when the service is on this list and the row is its
                // current track. Otherwise the choice is consumed with no effect.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                        if (inPlaylist
                            && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent =
                                new Intent(audioService.getPauseAction(),
                                           null, this,
                                           audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                        if (inPlaylist
                            && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent =
                                new Intent(audioService.getStopAction(),
                                           null, this,
                                           audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                // If the row is the current track on this list, it restarts from 0. In either
                // case, while the cache service is bound, the cached size for the row's uri is
                // reset to 0 and the rows are redrawn.
                case 18:
                    boolean updateList = false;

                    if (audioService != null && playlist != null) {
                        boolean inPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                        if (inPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.uriAt(position), 0);
                            }

                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.uriAt(position), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                // spinner reads it to choose the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem =
                            playlist.getItem(position);

                        if (currentItem != null) {
                            trackInfoItem = currentItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // From API 23, writing system settings needs the user's approval first. With
                // approval, the flow goes straight to the storage permission check. Without it,
                // the write-settings dialog is shown, and the request resumes through
                // onActivityResult. Codes 2 and 3 follow the same pattern.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(
                                1,
                                position);
                        } else {
                            checkWriteSettingsPermissionAndSet(
                                1,
                                position);
                        }
                    }

                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(
                                2,
                                position);
                        } else {
                            checkWriteSettingsPermissionAndSet(
                                2,
                                position);
                        }
                    }

                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(
                                3,
                                position);
                        } else {
                            checkWriteSettingsPermissionAndSet(
                                3,
                                position);
                        }
                    }

                    break;

                // Download only: cacheable, non-live items are downloaded without auto-play. This
                // uses a DOWNLOAD intent when the cache service is not bound, and a direct call
                // when it is.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent =
                                        new Intent(
                                            "com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                        "com.lantavel.popularyoungthugbestsong.extra.FROM_URI",
                                        audioItem.uri);

                                    intent.putExtra(
                                        "com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);

                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;

                // Download, then play. Builds a PLAY intent for this row carrying player type 0,
                // the playlist id, the manager prefix, the title and a pending LOAD intent for the
                // playlist file. That intent is wrapped in a PendingIntent and handed to the
                // download as its auto-play action.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent built here gets its own request code from
                                // RequestCodes.next().
                                int reqCode = RequestCodes.next();
                                Playlist trackPlaylist = playlist;
                                String trackTitle = audioItem.title;

                                Intent playIntent =
                                    new Intent(
                                        "com.lantavel.popularyoungthugbestsong.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);

                                playIntent.putExtra(
                                    "com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX",
                                    position);

                                playIntent.putExtra(
                                    "com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE",
                                    0);

                                if (trackPlaylist != null) {
                                    playIntent.putExtra(
                                        "com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_ID",
                                        trackPlaylist.id);
                                }

                                playIntent.putExtra(
                                    "com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591522_PlaylistManager.getPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra(
                                        "com.lantavel.popularyoungthugbestsong.extra.TITLE",
                                        trackTitle);

                                }

                                Intent loadIntent =
                                    Audio591522_PlaylistManager.createLoadIntent(this,
                                                                                    PLAYLIST_FILENAME);

                                playIntent.putExtra(
                                    "com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent, 0));

                                PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, reqCode, playIntent, 0);

                                if (autoPlayPendingIntent != null) {
                                    if (cacheService == null) {
                                        Intent intent =
                                            new Intent(
                                                "com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService
                                                    .class);
                                        intent.putExtra(
                                            "com.lantavel.popularyoungthugbestsong.extra.FROM_URI",
                                            audioItem.uri);

                                        intent.putExtra(
                                            "com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY",
                                            true);

                                        intent.putExtra(
                                            "com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);

                                        startService(intent);
                                    } else {
                                        cacheService
                                            .startDownload(audioItem.uri,
                                                           false,
                                                           true,
                                                           autoPlayPendingIntent);
                                    }

                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                        this,
                                        R.string
                                            .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                         .show();
                                }
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null
                        && cacheService != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Delete uses a DELETE intent when the cache service is not bound, so it still
                // works before the connection is up.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent =
                                    new Intent(
                                        "com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                    "com.lantavel.popularyoungthugbestsong.extra.FROM_URI",
                                    audioItem.uri);

                                startService(intent);
                            } else {
                                cacheService
                                    .deleteFile(audioItem.uri);
                            }
                        }
                    }

                    break;

                // Shares the row's text as plain text. A missing item or missing playlist shows an
                // error toast and nothing is shared.
                case 4:
                    if (showShareMenuOption) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audio =
                                playlist.getItem(position);

                            if (audio != null) {
                                String msg =
                                    getNowPlayingText(audio);

                                if (msg.length() == 0) {
                                    // An empty message falls back to the listening_to text with
                                    // the station name.
                                    msg = getString(R.string.listening_to,
                                                    StationNames.getName(this,
                                                                      stationId));

                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                int errorTextId =
                                    R.string
                                        .error_could_not_get_selected_item;

                                Toast.makeText(this, errorTextId,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        } else {
                            Toast.makeText(this, R.string
                                               .error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }

        return result;
    }

    /**
     * A named, private preference file shared by every instance of this activity. getPreferences,
     * used for the list position, reads a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_KEY,
                                    MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode. savedRepeatMode falls back to OFF whenever preferences exist,
     * so the playlist, service and OFF branches run only when getPrefs returns null.
     */
    private @NonNull
    Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result = savedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup order as currentRepeatMode, with SEQUENTIAL as the final default.
     */
    private @NonNull
    Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = savedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the stored enum name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * for a name that is not a constant.
     */
    private @Nullable
    Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defaultValue =
                Playlist.RepeatMode.OFF.name();

            String repeatModeName =
                prefs.getString(REPEAT_MODE_KEY,
                                defaultValue);

            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return result;
    }

    /**
     * Same as savedRepeatMode, for the shuffle key, defaulting to SEQUENTIAL.
     */
    private @Nullable
    Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defaultValue =
                Playlist
                    .ShuffleMode
                    .SEQUENTIAL
                    .name();

            String playlistModeName =
                prefs.getString(PLAYLIST_MODE_KEY,
                                defaultValue);

            result =
                Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible. The playlist's player state name and current index are saved with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompleteItem =
                layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (firstCompleteItem == -1) {
                firstCompleteItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteItem);

                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playerState.name());

                        int trackIndex = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and the playlist isSameAs the service's queue. Controls
     * and receivers use it to decide whether service events belong to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
               && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps may write system settings without asking, so the result is true. From 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as cellular. Otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellularDevice() {
        boolean result = false;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            result = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the menu is not built yet,
     * progressWhenReady is set so onCreateOptionsMenu can do it later.
     */
    private void startProgress() {
        boolean needsPost = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsPost = false;
        }

        progressWhenReady = needsPost;
    }

    /**
     * Collapses the indicator and drops any deferred request.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it afterwards. A PlaylistExpander carrying the current shuffle and repeat modes is built and
     * set as the manager's current playlist before the EXPAND intent starts. Progress shows until
     * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING status, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio591522_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.playlistName = "Audio591522/playlist_7";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio591522_PlaylistManager.setCurrentPlaylist(expander.build());

        int audioFiles = R.array.Audio591522_track_files;
        int songTitles = R.array.Audio591522_track_titles;
        int songDescriptions = R.array.Audio591522_track_descriptions;

        int trackTypes =
            R.array.Audio591522_track_types;

        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID", audioFiles);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID", songTitles);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        songDescriptions);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        trackTypes);

        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);

        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        startProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call, and restores the
     * scroll position. Then it handles pending auto-play. A requested track starts only when the
     * service is stopped, or paused on a different list, so a playing service is not interrupted.
     * autoPlayIndex is reset after its check. playFirstTrack is reset whenever a playlist and a
     * service are both present.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int resourceId =
                    R.layout.audio_list_row_audio591522;

                PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        resourceId);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                boolean resume = false;

                if (autoPlayIndex >= 0) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        resume = true;
                    } else if (audioService.isPaused() && !isPlaylist) {
                        resume = true;
                    }

                    if (resume) {
                        playTrack(autoPlayIndex);
                    }

                    autoPlayIndex = -1;
                } else if (playFirstTrack) {
                    boolean isPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        resume = true;
                    } else if (audioService.isPaused()) {
                        if (!isPlaylist) {
                            resume = true;
                        }
                    }

                    if (resume) {
                        playTrack(0);
                    }
                }

                playFirstTrack = false;
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. If the
     * service is on this list, the seek bar is enabled, sized to the duration and set to the
     * position. A blank title is filled, and polling starts while playing. Otherwise the controls
     * reset to 0:00 and no_track, blinking stops, and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title set by an error or state broadcast is kept. The service's text
                    // replaces it only when there is no cached view, no text, or the no_track
                    // text.
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();

                    String totalTimeText;

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the service is on this list. The time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(value);
                                }

                                String timeText = TimeFormatter.format(value);

                                setCurrentTime(timeText);
                            }
                        }
                    }
                });

                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, since that is the view the timer hides.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist before starting SAVE, because the
     * save intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
            "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.action.SAVE",
            null,
            this,
            Audio591522_PlaylistManager.class);

        intent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);

        Audio591522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs on PLAYLIST_LOADED and PLAYLIST_EXPANDED after the caller has already set the
        // playlist field to newPlaylist. So isSameInstance(playlist) below compares the queue
        // against the new list, not the previous one. When the service has no queue at all, the
        // new list is handed over with no index fix-up. When the service is on an unrelated
        // playlist (neither isSameInstance nor isSameAs), it returns without handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();

            if (serviceQueue != null) {
                Playlist.checkState();

                if (!serviceQueue.isSameInstance(playlist)) {
                    if (!serviceQueue.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Checks that the service's own index still points at the item it is playing.
                    // If not, the index is recomputed on the new list, first by item and then by
                    // uri. Example: queue index 4 holds a different item than getCurrentItem(),
                    // and indexOf finds that item at 2 in the new list, so index 2 is set.
                    int serviceIndex = serviceQueue.getCurrentIndex();

                    if (serviceIndex == -1
                        || !AudioItem.areSame(serviceQueue.getItem(serviceIndex),
                                              audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);

                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Nullable
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Nullable
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591522_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request code 50). canWriteSettings is
     * checked again instead of the result code. If approval was given and a request is pending,
     * the flow continues to the storage check; otherwise the pending pair is cleared. Every result
     * still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this list to the service and starts its current index
     * with player type 0. Previous and next go to the service when it is on this list. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());

                // The current index is sent as the playlist returns it; without a playlist, 0 is
                // sent.
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not on this list, only this list's cursor moves and the rows are
            // redrawn. Without a playlist, an error toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so pressing the button turns shuffle
            // off.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // An unexpected value falls to the default case and leaves the mode unchanged.
            switch (currentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets up the screen in this order: inflate the music controls stub and wire the buttons, set
     * up the list, restore saved state, read the auto-play extra, then obtain a playlist. An
     * expandable playlist is loaded by the manager service and arrives by broadcast. A plain one
     * is built from the resource arrays on the spot and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591522_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;

        // Restores what onSaveInstanceState wrote. A saved item in progress means the spinner
        // dialog is coming back, which changes the load age requested below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            // The progress and menu flags are restored too, so an expansion still running keeps
            // its indicator.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // No new request is made while the manager is already loading or expanding.
        if (!Audio591522_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                              R.array.Audio591522_track_types,
                                                              R.array.Audio591522_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A dialog that is showing or being restored requests maxAge 0 instead of the
                // one-day limit.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo
                                  ? PLAYLIST_RELOAD_MILLISECONDS : 0L);
            } else {
                // Not expandable: the playlist comes straight from the resource arrays with the
                // saved modes, and refreshList can show it before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio591522/playlist_7";

                Playlist.PlaylistExpander loaded =
                    expander.fromResources(this,
                                        R.array.Audio591522_track_files,
                                        R.array.Audio591522_track_titles,
                                        R.array.Audio591522_track_descriptions,
                                        R.array.Audio591522_track_types);

                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = currentRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshList();
            }
        } else {
            // The manager is busy. Flags are recomputed only on a fresh start, because otherwise
            // saved state already restored them. Progress shows if an expansion is running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                                                 R.array.Audio591522_track_types,
                                                 R.array.Audio591522_track_files);
            }

            if (Audio591522_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch text color yet, so colors come from the theme. onToolbarSwatchReady
        // calls this again with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates infoView, which onPrepareDialog
     * fills; its OK button and cancel clear showingTrackInfo. Cancelling the spinner stops a
     * running fetch and removes the dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is either kept and forced into the toolbar with its icon, or removed. Refresh is kept
     * only when refreshNeeded is set, and a deferred progress request is replayed now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareActionOption) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the item and service references before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items. Shuffle choices set the mode without a toast and still
     * report false, so the superclass also sees them. Repeat choices need a playlist and otherwise
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // This item shows the no_current_track toast and does nothing else.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // The service's now-playing text is used when the service has a track and the text is
            // not no_track; a shareable uri is appended. Without a service track, the playlist's
            // current item is used. If both give nothing, the station name fills the listening_to
            // string.
            case R.id.share: {
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                String text = msg.length() == 0
                              ? getString(R.string.listening_to,
                                          StationNames.getName(this, stationId))
                              : msg;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialogs just before they show. For track info, artist, album, year, stream status and
     * description each show their heading, rule and text only when non-empty. The title falls back
     * to track_has_no_title. The saved scroll offset is applied in a posted runnable, and only
     * when a description is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0
                                      ? infoTitle
                                      : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView) infoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks how metadata is fetched. Live streams use RemoteInfoTask, unless their uri
            // equals lastBadHtml, in which case the empty Shoutcast info is shown at once. Assets use
            // AssetTrackInfoTask on the opened file descriptor. Everything else uses
            // ItemInfoTask on the uri. Each task is kept in infoTask so a cancel or
            // onDestroy can stop it.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;

                        RemoteInfoTask.DownloadListener listener = new Audio591522_ShoutcastInfoCallback(this, item);

                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        trackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (info == null) info = new TrackInfo();

                        infoTitle = (info.title != null && info.title.length() > 0 ? info.title : item.title);
                        infoAlbum = info.album;
                        infoArtist = info.artist;
                        infoYear = info.year;
                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    // A dialog restored before the saved playlist is back waits for its folder;
                    // PlaylistManagerReceiver shows the dialog again once it arrives.
                    if (playlist == null) {
                        return;
                    }
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    infoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined to the uri. Example: folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3"; with no folder, the uri is
                        // used alone.
                        String path = (folder != null && !"".equals(folder)
                                       ? folder + "/" + uri
                                       : uri);

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio591522_TrackInfoErrorRunnable(this, item));
                        }

                        return;
                    }
                }

                ItemInfoTask task = new ItemInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, the spinner is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the current modes. Repeat
     * defaults to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem =
                    subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                     ? R.id.shuffle_mode_off
                                     : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;

                switch (currentRepeatMode()) {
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

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage permission request. The request code gives the ringtone type and
     * pendingTrackIndex gives the track. Nothing is set when the answer is empty or denied. The
     * pending pair is cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager status. EXPANDED expands again from resources. SAVED reloads the file with the
     * one-day limit. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio591522_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_RELOAD_MILLISECONDS);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The scroll offset is read from the live view only
     * while the dialog is showing. Otherwise no TrackInfoScrollY is written, and onCreate defaults
     * it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds the playback service with a START intent unless a bind is live or pending, then binds
     * the cache service. It registers the three receivers with the in-process broadcast manager
     * and redraws the controls. BIND_AUTO_CREATE creates a service that is not yet running.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. Saves an expandable playlist unless the manager is already saving or
     * expanding, then cancels the cache pass and unbinds both services. It also unregisters the
     * receivers, drops the cached views, and hides progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio591522_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(audioConnection);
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

        stopProgress();
    }

    /**
     * -1 as background means no swatch color. The text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service is on this list.
     * Any other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            boolean updatingSelf = isPlayingThisPlaylist();

            if (!updatingSelf) {
                return;
            }

            if ("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateText =
                    intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.STATE");

                intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE",
                                   0);

                // The state arrives as an enum name. valueOf throws for a null or unknown name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button at once and resets the progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Stopped resets progress and clears a real title to empty. The no_track text
                    // is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    // Paused starts the blink, which keeps going until a later state calls
                    // stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Moves the seek bar and time to the broadcast position; a missing extra means 0.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String positionText = TimeFormatter.format(position);

                    setCurrentTime(positionText);
                }
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED"
                           .equals(intentAction)) {
                // Empty text becomes no_track. If the service is stopped and a real title is
                // showing, the title is cleared instead of replaced.
                String status =
                    intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.NOW_PLAYING_TEXT");

                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }

                setTitleText(status);
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED".equals(intentAction)) {
                return;
            } else if ("com.lantavel.popularyoungthugbestsong.broadcast.ERROR".equals(intentAction)) {
                String errorText =
                    intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");

                // Error text replaces the title; a missing message is ignored.
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Applies playlist manager results. On load or expand, updatingAudio is computed before the
     * field is replaced, so it asks whether the service had no queue or was on the previous list.
     * The manager's playlist then becomes the field with the current modes, is synced to the
     * service, and is shown with its indicators. A pending info fetch that was waiting for the
     * playlist is restarted.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                final boolean updatingAudio = (audioService != null
                                               && (audioService.getPlaylist() == null
                                                   || audioService
                                                          .getPlaylist()
                                                          .isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = currentRepeatMode();

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist savedPlaylist = Audio591522_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();

                    updateShuffleIndicator(savedShuffleMode);

                    Playlist.RepeatMode savedRepeatMode = currentRepeatMode();

                    updateRepeatIndicator(savedRepeatMode);

                    // The loaded list, with the modes applied above, is saved back through the
                    // manager.
                    savePlaylistState();

                    // The list is handed over only when the service was idle or on the previous
                    // list. A service on another playlist keeps that playlist.
                    if (updatingAudio) {
                        audioService.setPlaylist(playlist);

                        audioService.resumePosition = 0;
                    }

                    // A fetch restored before the playlist existed left trackInfoItem set with no
                    // task. Showing the spinner again reruns onPrepareDialog, now with
                    // playlist.folder available.
                    if (trackInfoItem != null && infoTask == null) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                           .equals(intentAction)) {
                // No saved file could be loaded, so the playlist is built from resources instead.
                expandPlaylist();
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                           .equals(intentAction)) {
                final boolean updatingAudio = (audioService != null
                                               && (audioService.getPlaylist() == null
                                                   || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Audio591522_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    Playlist.ShuffleMode savedShuffleMode = currentShuffleMode();

                    updateShuffleIndicator(savedShuffleMode);

                    Playlist.RepeatMode savedRepeatMode = currentRepeatMode();

                    updateRepeatIndicator(savedRepeatMode);

                    if (updatingAudio) {
                        audioService.setPlaylist(playlist);

                        audioService.resumePosition = 0;
                    }
                    if (trackInfoItem != null && infoTask == null) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                // Progress is hidden even when the manager had no playlist to hand over.
                stopProgress();
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.PLAYLIST_SAVED"
                           .equals(intentAction)) {
                return;
            } else if ("com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.broadcast.ERROR"
                           .equals(intentAction)) {
                String statusAsString =
                    intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");

                if (statusAsString != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusAsString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the disk and with playback, off the UI thread.
     * doInBackground returns whether any record changed, and onPostExecute redraws the rows when
     * it did, unless the task was cancelled. owner must be set before execute.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Audio591522 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Nothing happens unless there is both a playlist and a bound cache service. In both
            // branches, pinned entries get their flag cleared if caching is disabled or the file
            // is missing. DOWNLOADED entries get the flag set if the file exists, or drop to NONE
            // if it does not.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean downloadQueuedItems =
                    CachePolicy.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    AudioItem currentItem = null;

                    boolean isPlaylist = false;

                    // If the service is on this list, each row is compared with its current item.
                    // Otherwise AudioItem.empty() is used, and the isPlaylist checks keep service
                    // state off every row.
                    isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    if (isPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = owner.playlist.size();

                    // The cancel check on every row lets the cancel in onStop end the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean updateList = false;

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean valid = false;

                                    if (cacheEnabled && owner.cacheFileExists(
                                        cacheItem.fileName)) {
                                        valid = true;
                                    }

                                    if (!valid) {
                                        updateList = true;
                                        owner.cacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;

                                    if (cacheEnabled && owner.cacheFileExists(
                                        cacheItem.fileName)) {
                                        cached = true;
                                    }

                                    if (cached) {
                                        updateList = true;
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.NONE);

                                        updateList = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries download only when auto-download is on and the
                                // item is cacheable and not a live stream. A PLAYING or STREAMING
                                // record on any row other than the service's current one goes to
                                // STOPPED.
                                if (downloadQueuedItems && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                           || status ==
                                              CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentItem || !isPlaylist) {
                                        owner.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.STOPPED);

                                        updateList = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. A stopped service leaves the row unchanged.
                            if (isPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.STREAMING);

                                        updateList = true;
                                    } else {
                                        owner.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.PLAYING);

                                        updateList = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri,
                                                                        CacheItem.CacheState.PAUSED);

                                    updateList = true;
                                }
                            }

                            if (updateList) {
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the disk checks run and no playback state
                    // changes.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean updateList = false;

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean valid = false;

                                    if (cacheEnabled && owner.cacheFileExists(
                                        cacheItem.fileName)) {
                                        valid = true;
                                    }

                                    if (!valid) {
                                        updateList = true;
                                        owner.cacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;

                                    if (cacheEnabled && owner.cacheFileExists(
                                        cacheItem.fileName)) {
                                        cached = true;
                                    }

                                    if (cached) {
                                        updateList = true;
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri,
                                                                            CacheItem.CacheState.NONE);

                                        updateList = true;
                                    }
                                }
                            }

                            if (updateList) {
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }
    }
}
