/*
 * Lists a fixed set of tracks and shows a track's details in a dialog. onCreate asks
 * Audio591474_PlaylistManager to load the saved playlist file, and the reply arrives by local
 * broadcast at PlaylistManagerReceiver. Choosing the context-menu entry stores the row's item in
 * pendingTrackItem and shows dialog 3, a progress dialog. Preparing dialog 3 starts a fetch that
 * fits the item's type. Every nested callback ends by closing dialog 3, filling the trackInfo
 * fields and showing dialog 2, whose views take those fields through refreshTrackInfo.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen without a player: it takes its playlist from Audio591474_PlaylistManager (a
 * saved copy, or one expanded from the resource arrays and saved) and shows the info of a track
 * from the row's context menu, through its nested callbacks.
 */
public class Audio591474 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * One file name is used both for LOAD and for the save after EXPAND, so an expanded playlist
     * is found by the next load.
     */
    private static final String FILENAME = "Audio591474_playlist.json";
    /**
     * Key prefix for the extras the manager reads, e.g. EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";

    protected RecyclerView recyclerView;

    /**
     * Null until the manager's first broadcast arrives; the context-menu methods check for that
     * before using it.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcast;
    /**
     * Non-null only between onStart and onStop, which keeps the receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * True while dialog 2 holds current info. The OK and cancel listeners set it false, and
     * onPrepareDialog refreshes the views only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Texts for dialog 2, written by the callbacks and read by refreshTrackInfo; a null or empty
     * value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by the context menu just before dialog 3 is shown and read when that dialog is prepared.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in progress. Cancelling dialog 3 or destroying the screen cancels it, and
     * resetTrackInfo drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the remote task's error callback and read on the main thread. Holds the URL of
     * the last stream whose info fetch failed.
     */
    volatile String lastBadHtml;
    /**
     * Body of dialog 2; null until that dialog is first created, so the refresh and scroll helpers
     * return early before then.
     */
    private View trackInfoView;

    /** The manager's playlist arrives here after LOAD or EXPAND; a missing saved copy asks for EXPAND. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Same action names as the filter registered in onStart.
            String broadcast = Audio591474_PlaylistManager.getPrefix() + "broadcast.";
            if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = Audio591474_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the list as it is.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                }
            }
            else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved copy exists, so one is built from resources.
                expandPlaylist();
            }
        }
    }

    private void refreshList() {
        // The first playlist creates the adapter, with this screen as click and context-menu
        // listener; later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591474));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Hands the manager an empty shell (key, modes, owner) and has it build the playlist from the
     * four resource arrays, then save it for the next LOAD.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent(Audio591474_PlaylistManager.getPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio591474_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio591474/playlist_1";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell is in place before the service starts, so the manager finds it when it handles
        // EXPAND.
        Audio591474_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio591474_track_files);
        startIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio591474_track_titles);
        startIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio591474_track_descriptions);
        startIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio591474_track_types);
        startIntent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME);
        // Saving lets the next start take the LOAD path instead of expanding again.
        startIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
    }

    /**
     * Called from the stream listener (ShoutcastInfoCallback) on the UI thread; the dialog work is
     * posted so that it also runs outside the preparation of dialog 3.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Runs at once, before the post; with trackInfoTask null, a cancel of dialog 3 no longer
        // reaches the finished task.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcast = "";
                trackInfoTitle = item.title;
                // Compared by identity with the empty() instance that the error paths pass.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String endl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // The current song goes below the item title after a blank line, e.g.
                        // "Radio", two line separators, then "Song".
                        trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                    }
                    // Five lines: online or offline (any non-zero status counts as online),
                    // current and unique listeners, peak, maximum, and bitrate.
                    shoutcast = getString(
                            info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                    ) + endl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            endl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            endl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            endl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = shoutcast;
                // This path fills no tag fields, so artist, album and year are blanked.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Resets the scroll. The views are filled when dialog 2 is prepared, because
                // showingTrackInfo is set before showDialog.
                prepareTrackInfoView();
                showingTrackInfo = true;
                showDialog(2);
                // Real info for the URL held in lastBadHtml clears it, so that stream is fetched
                // again next time; e.g. lastBadHtml equal to item.uri plus a real result drops the
                // mark.
                if (info != null && info != ShoutcastInfo.empty() && !isNewHtml(item.uri)) lastBadHtml = null;
            }
        });
    }

    /** True for a non-null URL other than the last stream whose status page failed. */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Clears the pending fetch once its result is in. */
    void resetTrackInfo() {
        // With trackInfoTask null, dialog 3's cancel listener and onDestroy have nothing to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Puts the fields into the info dialog's views, each section (with its heading and divider)
     * hidden when its text is empty. Before dialog 2 exists, onPrepareDialog does it.
     */
    void refreshTrackInfo() {
        if (trackInfoView == null) return;
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            // A null or empty title shows the track_has_no_title text; it is not hidden like the
            // other sections.
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // e.g. an empty year gives GONE for its heading, divider and text, so no blank section
        // shows.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (heading != null) heading.setVisibility(visibility);
        if (line != null) line.setVisibility(visibility);
        if (text != null) {
            // The text is set even when it is hidden, so the view never keeps an older item's
            // value.
            text.setText(value);
            text.setVisibility(visibility);
        }
    }

    /** A new info dialog opens scrolled to the top. */
    void prepareTrackInfoView() {
        if (trackInfoView == null) return;
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) scrollView.scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // 3 is the progress dialog and 2 the info dialog; onPrepareDialog and the callbacks use
        // the same numbers.
        switch (id) {
            case 3:
                // waiting for track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no fetch running, cancelling does no more than the dialog's own
                        // cancel.
                        if (trackInfoTask != null) {
                            // cancel(true) also interrupts the worker thread if the task is
                            // running.
                            trackInfoTask.cancel(true);
                            resetTrackInfo();
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // creates a fresh one.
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
                                // Closing the dialog ends the showing state that onPrepareDialog
                                // checks.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 3 starts the fetch for the pending item: the status page of a live stream
     * (ShoutcastInfoCallback), the tags of an asset or a file (FileInfoCallback), the plain dialog
     * when the asset cannot be opened (TrackInfoErrorRunnable); with no pending item it closes with
     * a toast (MissingItemRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refreshed on every show, so a reused dialog shows the latest item's fields.
            if (showingTrackInfo) refreshTrackInfo();
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // Posted rather than run here, so dialog 3 is removed after this preparation
                // returns.
                handler.post(new MissingItemRunnable(this));
                return;
            }
            if (item.type.isLiveStream()) {
                // Only a URL other than lastBadHtml is fetched; the stream that failed last goes
                // straight to the empty info.
                if (isNewHtml(item.uri)) {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new ShoutcastInfoCallback(this, item));
                    // Stored before execute, so cancelling dialog 3 can reach the task.
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfoDialog(item, ShoutcastInfo.empty());
                return;
            }
            TrackInfoListener listener = new FileInfoCallback(this, item);
            if (item.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    // A non-empty playlist folder prefixes the asset name, e.g. folder "music" and
                    // uri "a.mp3" open "music/a.mp3".
                    String path = playlist.folder;
                    if (path != null && !"".equals(path)) {
                        fileName = path + "/" + fileName;
                    }
                    // openFd may throw here, before the task is executed.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Drops the task stored above, which never ran.
                    resetTrackInfo();
                    handler.post(new TrackInfoErrorRunnable(this, item));
                }
                return;
            }
            // Neither a stream nor an asset: the item's URI goes to ItemInfoTask, with the same
            // file callback.
            ItemInfoTask task = new ItemInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    protected void setContentView() {
        // Called from AndromoActivity.onCreate, before the recycler is looked up in onCreate
        // below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591474_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // When the manager is already at work (after rotation), its result comes to the receiver.
        if (!Audio591474_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio591474_PlaylistManager.buildLoadIntent(this, FILENAME));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check pairs with onStop, which clears the field after unregistering.
        if (playlistManagerReceiver == null) {
            String broadcast = Audio591474_PlaylistManager.getPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled with interrupt, then the pending item and task are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        resetTrackInfo();
        super.onDestroy();
    }

    /** This screen has no player; a tap does nothing. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is offered only once a playlist has arrived and the position maps to an item.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry and the item id carries the row position, e.g. row
            // 4 gets id 4, which onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups, or no playlist yet, go to the superclass.
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // Set before showDialog(3), whose preparation reads it.
                pendingTrackItem = audioItem;
                showDialog(3);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Receives RemoteInfoTask's result for a live-stream item.
     */
    static final class ShoutcastInfoCallback implements RemoteInfoTask.DownloadListener {
        final Audio591474 audio;
        final AudioItem item;

        ShoutcastInfoCallback(Audio591474 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onDownloadComplete(ShoutcastInfo shoutcastInfo) {
            // Goes through showTrackInfoDialog, which posts the dialog work.
            audio.showTrackInfoDialog(item, shoutcastInfo);
        }

        @Override
        public final void onDownloadError(String html, int code) {
            // Only these two error codes (an unusable status page) record the stream. The plain dialog shows either way.
            if(code == -3 || code == -1) {
                audio.lastBadHtml = item.uri;
            }
            // The empty info makes showTrackInfoDialog leave out the stream section.
            audio.showTrackInfoDialog(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Turns the tags from AssetTrackInfoTask or ItemInfoTask into dialog 2 for the item.
     */
    static final class FileInfoCallback implements TrackInfoListener {
        final Audio591474 audio;
        final AudioItem item;

        FileInfoCallback(Audio591474 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            audio.removeDialog(3);
            // Drops the finished task so cancelling a later dialog 3 does not touch it.
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null info clears artist, album and year to empty strings, so the dialog never gets
            // nulls from this path.
            if(info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // All fields are set before the refresh and before the dialog is shown, so the dialog
            // shows them.
            audio.refreshTrackInfo();
            audio.showingTrackInfo = true;
            // Scrolls a reused dialog back to the top before it shows.
            audio.prepareTrackInfoView();
            audio.showDialog(2);
        }
    }

    /**
     * Posted by onPrepareDialog when the asset cannot be opened.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio591474 audio;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio591474 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback that shows only the item's title and description. Artist, album, year and
            // stream info are cleared.
            audio.removeDialog(3);
            audio.resetTrackInfo();
            // The scroll is reset first; the refresh below fills the views only if dialog 2
            // already exists, otherwise onPrepareDialog does.
            audio.prepareTrackInfoView();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshTrackInfo();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item.
     */
    static final class MissingItemRunnable implements Runnable {
        final Audio591474 audio;

        MissingItemRunnable(Audio591474 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and shows a long toast instead of the track info dialog.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
