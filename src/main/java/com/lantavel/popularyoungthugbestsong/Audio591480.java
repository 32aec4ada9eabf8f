/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with a control
 * bar for play, pause, previous, next, shuffle and repeat. The playlist is either built at once
 * from resource arrays or requested from Audio591480_PlaylistManager, which answers by local
 * broadcast and passes the list through a static slot. adoptPlaylist and refreshList then
 * reconcile that list with the service. AudioServiceReceiver turns state, position and text
 * broadcasts into UI updates, and CacheSyncTask reconciles AudioCacheService records. Services and
 * receivers are attached in onStart and released in onStop.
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
 * The three interfaces route input here: View.OnClickListener for the control-bar buttons
 * (onClick), ItemClickListener for taps on list rows (onItemClick), and ItemContextMenuListener
 * for long-press menus (onCreateItemContextMenu, answered by onContextItemSelected).
 */
public class Audio591480 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * the value is read back only to build the fallback "listening to" share text from the station
     * name.
     */
    int stationId = -1;
    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the toolbar background colour reported by onToolbarSwatchReady, which also paints the
     * music controls strip with it.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. A PlaylistManager broadcast can replace it, and
     * onServiceConnected can swap in the service's own instance when both describe the same list,
     * so code must not hold on to an older reference. Many methods null-check it because it stays
     * null until a load, expansion or the resource build finishes.
     */
    private Playlist playlist;

    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int rotation = -1;

    /**
     * True while the track-info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
     * is saved in the instance state so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the text last put in the title view, even when the view was not found. Several
     * handlers compare it with the no_track string to decide whether a new title may overwrite the
     * current one.
     */
    private String statusText;
    /**
     * Scroll offset of the track-info dialog's scroll view, saved in onSaveInstanceState and
     * applied by onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo fills them and onCreate
     * restores them; onPrepareDialog hides the heading, divider and text of any section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), and onPrepareDialog
     * for id 3 reads it to start the fetch. A non-null value with no trackInfoTask means the fetch
     * still has to start, which is what PlaylistManagerReceiver checks before reopening the
     * progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream uri against this value. When they match, onPrepareDialog shows
     * the dialog with empty metadata instead of starting a remote fetch. It is kept across
     * recreation under the "LastBad7Html" key. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * The refresh menu entry. It is null until onCreateOptionsMenu finds it, and also when
     * needRefreshAction removed it from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu starts
     * the animation once refreshItem is available. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it for lists that
     * PlaylistManager can expand.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list PlaylistManager can expand and save. It gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 and then clear it; onCreate
     * starts it false.
     */
    private boolean reloadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    /**
     * Works out the active and inactive colours and tints the control bar with them. A
     * primaryColor of -1 means "derive from the toolbar theme"; onCreate passes -1, and
     * onToolbarSwatchReady passes the swatch foreground.
     */
    private void applyThemeColors(int primaryColor) {
        // With -1 and no toolbar theme attribute (id 0), activeColor keeps whatever value it
        // already had.
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeAttributes.primaryTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId));
                activeColor = primaryColor;
            }
        }
        else {
            activeColor = primaryColor;
        }
        // Inactive starts equal to active, so without a toolbar theme the shuffle and repeat
        // indicators tint the same as the other controls.
        inactiveColor = activeColor;
        // The themed secondary text colour is computed from activeColor, so the inactive shade
        // follows whichever active colour was chosen above.
        int toolbarThemeId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.createThemedContext(this, toolbarThemeId), activeColor);
        }

        // Every lookup is null-checked because the controls come from a ViewStub inflated in
        // onCreate and may be absent. The play and transport controls get the active colour, and
        // the two mode indicators get the inactive one until updateShuffleButton and
        // updateRepeatButton retint them by mode.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    /**
     * Asks PlaylistManager to write the current list to the JSON file named in the intent. The
     * list goes through the manager's static setter, not the intent, and is set before
     * startService so it is in place when the intent is sent.
     */
    private void savePlaylistState() {
        Intent startIntent = new Intent("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.action.SAVE", null,
                this, Audio591480_PlaylistManager.class);
        startIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio591480_playlist.json");
        Audio591480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Scrolls the list back to the row index stored by saveScrollPosition, defaulting to row 0. It
     * is called from refreshList each time the adapter gets a list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    /**
     * Stores the first fully visible row, together with the list's player state name and current
     * index, in this activity's own preferences. It runs in onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list or a single row taller than the screen. That is stored as row
        // 0.
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before onPause returns.
            editor.commit();
        }
    }

    /**
     * Shows the current playlist and then handles any pending autoplay. The first call creates the
     * PlaylistAdapter; later calls only swap its list, which keeps the RecyclerView's adapter and
     * layout state.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591480));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent. Example: opened with AutoPlayTrack=2
            // while the service is playing another list, so isStopped and isPaused are both false
            // and nothing starts. The request is still cleared below.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same playlist
                // keeps its pause.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so a later refreshList (after the next
                // PLAYLIST_LOADED broadcast, say) does not replay it.
                autoPlayTrack = -1;
                reloadPending = false;
            }
            else if (reloadPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void adoptPlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a list exist.
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // Callers pass the playlist field itself, so this asks whether the service still holds
            // that exact object. If it does, the service already sees every index change and only
            // the player state is copied.
            if (!servicePlaylist.isSameInstance(playlist)) {
                // The service is playing some other list; it is left untouched and keeps playing.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's own index is trusted only when it is set and the item at it is the
                // service's current item. Otherwise the current item is searched in the new list,
                // first as an item and then by uri. Example: service index -1, current item found
                // at row 3 of the new list, so the new list's current index becomes 3.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index still unresolved (-1, or not found in the new list) leaves the new
                // list's own current index as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state, which saveScrollPosition later
            // stores by name.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        // Every setPlaylist call in this class is followed by resetting resumePosition to 0.
        audioService.resumePosition = 0;
    }

    /**
     * Asks PlaylistManager to read the saved JSON list and accept it only if it is no older than
     * maxAge milliseconds. onCreate passes 0 while restoring the info dialog. The answer arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent startIntent = new Intent("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.action.LOAD", null,
                this, Audio591480_PlaylistManager.class);
        startIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio591480_playlist.json");
        startIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Rebuilds the list from the resource arrays through PlaylistManager. A configured expander
     * (name, modes, owner class) is placed in the manager's static slot, and the four resource
     * array ids travel in the intent. The manager is asked to save after expanding and answers
     * with PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591480_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio591480/playlist_2";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio591480_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra(
                "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591480_track_files
        );
        startIntent.putExtra(
                "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591480_track_titles
        );
        startIntent.putExtra(
                "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591480_track_descriptions
        );
        startIntent.putExtra(
                "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591480_track_types
        );
        startIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.FILENAME", "Audio591480_playlist.json");
        startIntent.putExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();
    }

    /**
     * Runs on a worker thread and brings the cache records of the shown tracks in line with the
     * cache policy, the files on disk and the service's playback state. It returns a Boolean
     * telling onPostExecute whether the list must be redrawn. activity must be set before execute,
     * as cacheServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio591480 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns a boxed false, so the Boolean cast and unboxing in onPostExecute still work
            // when the list or the cache is not there yet.
            if (activity.playlist == null || activity.audioCache == null) return false;

            boolean changed = false;
            // The two policy switches are read once per run, so a policy change made during the
            // loop takes effect on the next sync.
            boolean keep = CachePolicy.isCachingEnabled();
            boolean download = CachePolicy.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // If the service plays another list, currentItem is an empty placeholder, so the
                // current-track checks below compare against an empty item instead of another
                // list's track.
                boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playlistIsCurrent) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                int n = activity.playlist.size();
                // isCancelled is checked on each pass, so onStop's cancel(true) ends the loop at
                // the next row.
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem nextItem = activity.playlist.getItem(i);
                    if (nextItem == null) continue;
                    String url = nextItem.uri;
                    boolean trackIsCurrent = nextItem.isSameAs(currentItem);
                    if (activity.audioCache.hasItem(url)) {
                        CacheItem info = activity.audioCache.getCacheItem(url);
                        // A flagged entry loses its flag when caching is off or its file is gone.
                        if (info.pinned) {
                            if (!keep || !activity.isCachedFilePresent(info.fileName)) {
                                activity.audioCache.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keep && activity.isCachedFilePresent(info.fileName)) {
                                activity.audioCache.setItemFlag(url, true);
                            }
                            else {
                                activity.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // Uses the info object fetched at the top of this iteration.
                        CacheItem.CacheState state = info.state;
                        // Queued downloads start only when auto-download is on and the item is
                        // cacheable and not a live stream.
                        if (download && state == CacheItem.CacheState.QUEUED) {
                            if (nextItem.isCacheable() && !nextItem.type.isLiveStream()) {
                                activity.audioCache.downloadFile(nextItem.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!playlistIsCurrent || !trackIsCurrent) {
                                activity.audioCache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The track the service is on gets STREAMING, PLAYING or PAUSED from the
                    // service's state. A stopped service leaves the record as the branches above
                    // set it.
                    if (playlistIsCurrent && trackIsCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // With no service bound, only the flag and download reconciliation runs; playback
                // states are left alone.
                int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem nextItem = activity.playlist.getItem(i);
                    if (nextItem == null) continue;
                    String url = nextItem.uri;
                    if (activity.audioCache.hasItem(url)) {
                        CacheItem info = activity.audioCache.getCacheItem(url);
                        if (info.pinned) {
                            if (!keep || !activity.isCachedFilePresent(info.fileName)) {
                                activity.audioCache.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keep && activity.isCachedFilePresent(info.fileName)) {
                                activity.audioCache.setItemFlag(url, true);
                            }
                            else {
                                activity.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled run or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The single sync task. cacheServiceConnection creates it each time the cache service
     * connects, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService local broadcasts into control-bar updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so playing
            // another list never moves this seek bar or title.
            if (!isPlayingCurrent()) return;

            if ("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown STATE name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A new track is loading: show its text, show the pause button, stop blinking
                    // and rewind the displayed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop and refreshPlaybackUi, so it is looked up
                        // again before the reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked unless it already shows the no_track message, which
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position and starts the
                        // one-second progress updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // While paused, the blink timer keeps toggling the current-time text until
                        // stopBlink runs.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so they are rebound with the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are dropped while the seek bar is unknown.
                if (seekBar == null) return;
                int pos = intent.getIntExtra("com.lantavel.popularyoungthugbestsong.extra.SEEK_POSITION", 0);
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else if ("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track message. Otherwise, when the service is stopped
                // and the title shows something else, the title is blanked. Example: stopped,
                // title "Song A", broadcast "Song B" gives an empty title.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.lantavel.popularyoungthugbestsong.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String error = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives PlaylistManager's results and installs the list they carry.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the list shown before the broadcast: true when the service
                // has no list or holds one equal to it, so the service is moved to the new list.
                // It is false when no service is bound.
                boolean trackIsCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Read before the field is replaced, so the fallbacks in getRepeatMode and
                // getShuffleMode still see the old list. The new list then carries the user's
                // current modes rather than those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, not from the intent.
                Playlist newPlaylist = Audio591480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Only the LOADED branch saves here; expandPlaylist already asked the manager
                    // to save after expanding.
                    savePlaylistState();
                    if (trackIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // An info request restored before the list arrived is still pending, because
                    // onPrepareDialog returns early for asset items while playlist is null.
                    // removeDialog followed by showDialog rebuilds dialog 3 so onPrepareDialog
                    // starts the fetch now.
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }
                    // Resyncs the control bar and resumes blinking if the service is paused on
                    // this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean trackIsCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio591480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (trackIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (pendingTrackItem != null && trackInfoTask == null) {
                        removeDialog(3);
                        showDialog(3);
                    }
                }
                // The animation stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if ("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusString = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING acts, by
                    // ending the refresh animation that expandPlaylist started.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the UI, then either adopts the service's
     * list or hands ours over, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list equal to ours wins: its instance replaces the
                // field and the adapter's list, so index changes made by the service show in the
                // rows. A service holding a different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist; use its instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no list, or an empty one, is given ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Here the autoplay track starts without the stopped-or-paused check that
                // refreshList applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The buttons are refreshed after the service is known because the mode getters can
            // fall back to it.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the shared cache file, merges this screen's own
     * cache file into it, then starts a CacheSyncTask to reconcile the records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeCacheFile("Audio591480_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio591480.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheState is dropped along with the binding.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Set from bindService's return in onStart, so it can be true before the connection callback
     * has delivered audioCache.
     */
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private CacheServiceState cacheState;

    private boolean serviceBound;
    /**
     * Set as soon as a bind is requested, so onStart and playTrack do not bind twice before
     * onServiceConnected. onStop unbinds when either flag is set.
     */
    private boolean bindRequested;
    /**
     * The gate for every playback UI update: true only when a service and a list exist and the
     * service's list isSameAs this one.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    private AudioService audioService;

    /**
     * These switches decide which context-menu entries and share actions appear; they start true
     * and nothing here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant that
     * Settings.System.canWrite reports; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the text in statusText first, so it is kept even when the view is missing. The view
     * is looked up lazily because onStop and playTrack null the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed-time text.
     */
    private void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Carry the sound type (1 ringtone, 2 notification, 3 alarm) and the row across the permission
     * dialogs, the settings screen and recreation, where they are saved in the instance state. -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private Toast toast = null;
    /**
     * Null or empty text is ignored. One Toast object is reused, so each call updates its text
     * instead of creating a new toast.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591480_activity_title);
    }

    /**
     * Yields "audio_event": "Audio" is lower-cased to "audio" and the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A background of -1 leaves the control strip's colour alone. The foreground is passed on,
     * where -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * is on this list. Example: updatePlayButtons(true) while the service plays another list shows
     * play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes a fetch result (metadata may be null or ShoutcastInfo.empty()) and opens dialog 2. The
     * pending state is cleared at once; the dialog fields are filled on the handler's thread
     * before showDialog(2), so onPrepareDialog reads the new values.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                String shoutcast;
                removeDialog(3);
                // This is a reference comparison, so only null or the very object returned by
                // ShoutcastInfo.empty() counts as no metadata.
                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                else {
                    String endl = System.getProperty("line.separator");
                    // A non-empty song title is appended after a blank line. Example: item
                    // "Station" and song "Song" give "Station", an empty line, then "Song".
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Five lines joined by the platform line separator: online or offline
                    // depending on whether status is non-zero, current and unique listeners, peak,
                    // maximum, and bitrate.
                    shoutcast = getString(
                            metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                    ) + endl +
                            getString(
                                    R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners
                            ) + endl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            endl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            endl + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked, so those dialog sections are hidden for
                // these results.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // Received metadata for a uri equal to lastBadHtml clears it, so the next request
                // for that stream fetches again.
                if (metadata != null && metadata != ShoutcastInfo.empty() && !isNewHtml(item.uri)) lastBadHtml = null;
            }
        });
    }

    /**
     * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Clears the pending fetch once its result is in. */
    void clearTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The dialog's views are filled from the fields by onPrepareDialog(2) when it is shown. */
    void updateTrackInfoViews() {
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks that the
     * file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread; the null checks
     * on it always pass.
     */
    private final Handler handler = new Handler();

    /**
     * The stored name goes through valueOf, so an unknown stored value throws. Null is returned
     * only if getPrefs does.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Preferences first, then the list, the service, and finally OFF. Because the preference read
     * defaults to OFF, the later fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the button's current drawable and tints it active. Anything else resets it to
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * active. OFF shows the plain icon tinted inactive. The SRC_IN filter set after the switch is
     * the one left on the button.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while getPreferences in the
     * scroll methods uses a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the list, updates the button, stores it with a
     * synchronous commit, and shows showText unless it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (showText != null && showText.length() > 0) showToast(showText);
    }

    /**
     * Switching to SHUFFLE shuffles this list, and also the service's list when its order differs
     * from ours or we have no list. When the service holds this very object, hasSameOrder sees the
     * order just shuffled and it is not shuffled twice. Switching to SEQUENTIAL only sets the mode
     * field on both lists; no reorder call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (reshuffle) servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (showText != null && showText.length() > 0) showToast(showText);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press or outside tap goes to cancelListener.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then offers the system screen for granting WRITE_SETTINGS to this
     * package. That screen returns with request code 50, which onActivityResult uses to resume.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showAlertDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantavel.popularyoungthugbestsong"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     * Callers here pass only the three handled types.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, list present, row valid, not a live stream, and a
     * phone radio when the type is ringtone. Each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setSoundFromItem(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * itemType doubles as the permission request code, so onRequestPermissionsResult can map the
     * grant back to a sound type. Without storage permission the pending values stay set for that
     * callback. With it, the sound is applied at once and the pending values are cleared. Example:
     * requestSound(2, 5) with permission gives setSoundFromItem(5, TYPE_NOTIFICATION).
     */
    private void requestSound(final int itemType, int position) {
        pendingRequestCode = itemType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request waits behind an
            // explanatory dialog; otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showAlertDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio591480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemType
                );
            }
        }
        else {
            int ringtoneType;
            switch (itemType) {
                case 1:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromItem(position, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setSoundFromItem(position, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Toggled by each blink tick. Starting false means the first tick hides the time and the
     * second shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Builds the two managed dialogs: id 3 is the indeterminate "getting info" spinner and id 2
     * the info sheet. Contents are filled in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                // waiting for track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the fetch and removes the dialog, so the
                        // next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, fills the five sections from the trackInfo fields. For id 3, starts the fetch for
     * pendingTrackItem, so showing dialog 3 is what launches a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }


                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the scroll view knows
                        // its content height; an earlier scrollTo could be clamped. It is only
                        // done when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream with a new uri gets a remote fetch reporting to the metadata
                // callback. A uri equal to lastBadHtml skips the fetch and shows empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        RemoteInfoTask.DownloadListener listener = new Audio591480_ShoutcastInfoCallback(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new Audio591480_FileInfoCallback(this, item);
                // Asset tracks are read through a file descriptor into the app's assets, with
                // other items looked up by uri; both report to the same file-info callback.
                if (item.isAsset()) {
                    // A dialog restored before the saved playlist is back waits for its folder;
                    // PlaylistManagerReceiver shows the dialog again once it arrives.
                    if (playlist == null) {
                        return;
                    }
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // The list's folder prefixes the asset name: folder "music" and uri
                        // "a.mp3" open "music/a.mp3". A null or empty folder uses the uri alone.
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) handler.post(new Audio591480_TrackInfoErrorRunnable(this, item));
                        return;
                    }
                }
                ItemInfoTask task = new ItemInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With nothing pending, the spinner is removed in a posted runnable, after the current
            // showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Collapses the refresh action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Without a menu item yet, the start is deferred through progressWhenReady until
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by requestWriteSettings. If the grant is
        // now present, the pending request continues to the storage-permission step; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSound(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type set in requestSound. An empty grantResults array, as when
     * the request is interrupted, counts as a denial. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved dialog and menu state,
     * reads the autoplay request, then obtains a playlist unless PlaylistManager is already busy
     * with one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591480_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id it declares for itself rather than taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request also counts as restoring, so the playlist load below demands
            // a fresh list with maxAge 0.
            if (pendingTrackItem != null) restoringTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingPosition = savedInstanceState.getInt("PendingPosition", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read again on every creation; refreshList or onServiceConnected uses it and resets
            // it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        // With no load in progress, an expandable list is loaded through PlaylistManager and the
        // refresh action is enabled. Otherwise the list is built synchronously from the four
        // resource arrays and shown at once.
        if (!Audio591480_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio591480_track_types,
                    R.array.Audio591480_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload at once when restoring track info, otherwise accept a playlist up to one day old
                startPlaylistLoad(
                        (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L
                );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistName = "Audio591480/playlist_2";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Audio591480_track_files,
                        R.array.Audio591480_track_titles,
                        R.array.Audio591480_track_descriptions,
                        R.array.Audio591480_track_types
                );
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // A load is already running, for example across a rotation, so none is started. Its
            // broadcast will deliver the list, and the flags are recomputed only when there is no
            // saved state to restore them from.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio591480_track_types,
                        R.array.Audio591480_track_files
                );
            }
            if (Audio591480_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The first tint comes from the theme; onToolbarSwatchReady may retint later.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the stored
     * manager status: EXPANDED expands again, SAVED reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio591480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each only once because a
     * receiver field is nulled in onStop exactly when it is unregistered. It then syncs the
     * control bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.popularyoungthugbestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.popularyoungthugbestsong.Audio591480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Brings the seek bar, times, title and play buttons in line with the service. The seek bar is
     * looked up each time because onStop nulls it. Everything is reset to an idle state when the
     * service is not on this list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or shows no_track, so an error
                    // or custom text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String text;
                    // A position or duration of -1 displays as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        text = TimeFormatter.format(progress);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which reschedules itself only while
                        // the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service is still on this
                        // list; programmatic progress updates are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The rows are redrawn so none of them keeps a stale playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick flips the current-time text between visible and invisible. The timer is started on
     * pause and stopped by stopBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Needs the time view to be known; after stopping, the text is forced visible so it is not
     * left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no autoplay request.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters, and forgets cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio591480_PlaylistManager.isSaving(this)) savePlaylistState();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind that was requested but has not connected yet, whose
        // connection must still be unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled with interruption and the service reference dropped, so a late
        // callback finds no task and no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the row as current, then starts the service on it. The item comes from the adapter, so
     * nothing is played when the adapter has no item at that position or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulled so the next setTrackTitle looks up the title view again.
            trackTitleView = null;
            // An unbound service is bound with the same play intent; a bound one just has its UI
            // refreshed.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause so the row index and player state survive the activity being stopped
        // or killed.
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Pins the share entry to the toolbar, or removes it. The refresh entry is kept only for
     * expandable lists, and a deferred refresh animation starts here once that entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        refreshItem = null;
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        }
        else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode; any shuffle mode other than
        // SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem submenuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle entries leave done false, so the base class also sees those selections after
        // the mode changes.
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // The share text comes from the service's current track, as "listening to" with
                // its title followed by a space and its uri when shareable. Without one, it comes
                // from the list's current item, and as a last resort from the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                done = true;
                break;
            }
            case R.id.refresh:
                {
                    // The scroll position is saved before the list is rebuilt, so refreshList can
                    // restore it when PLAYLIST_EXPANDED arrives.
                    saveScrollPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    done = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                done = true;
                break;
            default:
                break;
        }
        if (!done) {
            return super.onOptionsItemSelected(item);
        }
        return done;
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id carries the row, which onContextItemSelected decodes. The info entry needs a
     * real item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends a
     * space and the uri when shareable. Example: title "Song", album "LP", artist "Band" gives
     * "Song (LP, Band)". Without a title only the uri is used, and the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    boolean sep;
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        sep = true;
                    }
                    else {
                        sep = false;
                    }
                    if (hasArtist) {
                        if (sep) text += ", ";
                        text += artist;
                        sep = true;
                    }
                    if (hasYear) {
                        if (sep) text += ", ";
                        text += year;
                    }
                    title = text + ")";
                }
                text = title;
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need WRITE_SETTINGS, through requestWriteSettings, then
                // storage permission, through requestSound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSound(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSound(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSound(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Showing dialog 3 is what starts the fetch, in onPrepareDialog.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    /**
                     * Download file and play it when done
                     */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. Intents that differ
                            // only in extras would otherwise match an existing PendingIntent, and
                            // with flags 0 that one would keep its old extras, such as another
                            // row's index.
                            int requestCode = RequestCodes.next();
                            final Playlist list = playlist;
                            final String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.lantavel.popularyoungthugbestsong.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra(
                                    "com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591480_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TITLE", title);
                            }
                            // The load intent lets whoever fires the play intent reload the saved
                            // list first.
                            Intent loadIntent = Audio591480_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio591480_playlist.json"
                            );
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0
                            );
                            playIntent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0
                            );
                            if (pi != null) {
                                // A bound cache starts the download directly; otherwise a DOWNLOAD
                                // intent carries the same play PendingIntent to AudioCacheService.
                                if (audioCache != null) {
                                    audioCache.startDownload(audioItem.uri, false, true, pi);
                                }
                                else {
                                    intent = new Intent(
                                            "com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                case 12:
                    /**
                     * Download file without playing it
                     */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download without autoplay, directly or through an intent when the
                            // cache service is not bound.
                            if (audioCache == null) {
                                intent = new Intent(
                                        "com.lantavel.popularyoungthugbestsong.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCache.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    /**
                     * Cancel file download
                     */
                    if (playlist != null && audioCache != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups play the row.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = isPlayingCurrent();
                        // Pause and stop act only on the row the service is currently playing from
                        // this list.
                        if (playingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = isPlayingCurrent();
                        if (playingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = isPlayingCurrent();
                        boolean  redraw = false;
                        // The current row is also rewound to 0. In both cases the cached item's
                        // size is reset to 0 and the rows are redrawn.
                        if (playingCurrent && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                String url = playlist.uriAt(position);
                                audioCache.setItemSize(url, 0);
                            }
                            redraw = true;
                        }
                        else {
                            if (audioCache != null) {
                                String url = playlist.uriAt(position);
                                audioCache.setItemSize(url, 0);
                                redraw = true;
                            }
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached file, directly or through a DELETE intent.
                            if (audioCache == null) {
                                intent = new Intent(
                                        "com.lantavel.popularyoungthugbestsong.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCache.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any handled group reports true even when its own checks skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 "no position", are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout that onCreate filled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read live from
     * its scroll view only while it is open, so otherwise the stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingPosition", pendingPosition);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refreshes the seek bar and elapsed time once a second. It stops rescheduling once the
     * service is not playing, or when the seek bar is unknown after onStop. A -1 position passes
     * to setProgress, which ProgressBar clamps to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Handles the control bar.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and asks for its current index, or 0 with no
                // list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lantavel.popularyoungthugbestsong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.prev) {
            // With the service on this list, previous and next go to the service. Otherwise they
            // only move this list's current row and redraw, without starting playback.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        else  if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
            return;
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                default:
                    break;
            }
        }
    }
}
