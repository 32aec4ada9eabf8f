/*
 * Owns at most one MediaPlayer: play releases any previous one and prepares the new source
 * asynchronously, and onPrepared starts it. A play request for a playlist not yet held sends that
 * playlist's load intent and waits for onPlaylistLoaded through the static instance. Every state
 * change goes through setState, which mirrors the state into the playlist, handles the foreground
 * notification and broadcasts STATE_CHANGED. Remote tracks play from the bound AudioCacheService's
 * copy when it reports them cached.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist folder, remote files and
 * live streams by URL. Screens bind to it and start it with the play, pause, stop, next and
 * previous actions; it reports its state through local broadcasts and shows a notification while
 * playing that reopens the screen owning the playlist.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped is the starting state; Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.lantavel.popularyoungthugbestsong.";
    /**
     * Every action is prefixed with the package name; the getters below return these same strings
     * to screens.
     */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id, so each showNotification replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which a playlist manager hands a loaded playlist to. */
    private static AudioService instance;

    /** Where the next play request starts, in milliseconds; screens reset it to 0. */
    public int resumePosition;

    /**
     * Null whenever no track is loaded; a new one is made for every track.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; getDuration, getPosition and seekTo check
     * it before using player.
     */
    private boolean prepared;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;
    /** Set while waiting for a playlist manager to load the playlist a play request named. */
    private boolean autoResume;
    /**
     * Playlist id and index of the pending play request, used by onPlaylistLoaded.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    /** The offline cache, asked for a downloaded copy of each remote track before it streams. */
    private AudioCacheService cache;
    /**
     * Until connected, cache is null and every remote track plays from its URL.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef leads to the cache service.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published so the static playlist callbacks can reach this service.
        instance = this;
        // Notification channels exist from Android 8.0, and CHANNEL_ID must exist before
        // showNotification posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE starts the cache service if needed; it is unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if it still points here, so a newer instance is not unset.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A play naming a playlist other than the one held, with a way to load it, waits
            // instead of playing now. For example, holding a, a request for b at index 3 sends the
            // load intent and plays index 3 once b arrives.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, loadIntent);
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                // Keeps the paused position only when the request names the paused track; any
                // other index goes through play and starts over.
                resume();
            } else {
                // Also reached with no playlist id; play returns at once if no playlist is held.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) playlist.advance(Playlist.AdvanceReason.MANUAL);
                else playlist.previous();
                // Stopped, only the current track moves; otherwise the new one plays.
                if (state == PlaybackState.Stopped) setState(PlaybackState.Stopped);
                else play(playlist.getCurrentIndex());
            }
        }
        // Not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        autoResume = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the wait, so onPlaylistLoaded then ignores the stored
            // id.
            autoResume = false;
        }
    }

    /** Called by a playlist manager when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // Only the playlist awaited by the latest request is accepted, and only once, since
        // autoResume is cleared before playing.
        if (service != null && loaded != null && service.autoResume && loaded.id.equals(service.awaitedPlaylistId)) {
            service.autoResume = false;
            service.setPlaylist(loaded);
            service.play(service.awaitedIndex);
        }
    }

    /** Called by a playlist manager when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is handled exactly like a newly loaded one.
        onPlaylistLoaded(expanded);
    }

    /**
     * Lets a caller arm or drop the wait for an awaited playlist.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist gets the current state at once, and setState keeps it in step afterwards.
        if (playlist != null) playlist.playerState = state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A live stream counts only while not stopped.
        return item != null && item.type.isLiveStream() && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // A player exists only between play and release, so this is true from Preparing through
        // Paused.
        return player != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in milliseconds, or -1 while unknown (and for live streams). */
    public int getDuration() {
        // A stream or an unprepared player gives -1, as does a reported duration of 0 or less.
        if (!prepared || isStreaming()) return -1;
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public int getPosition() {
        // -1 until onPrepared has run for the current track.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped, not kept in resumePosition.
        if (!prepared) return;
        player.seekTo(position);
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes report OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // Releasing first means even a failed or missing-item play leaves no old player running.
        releasePlayer();
        if (playlist == null) return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // An index the playlist cannot turn into an item stops playback.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // TRACK_CHANGED goes out before the source is opened, so listeners hear it even if the
        // source then fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's folder when it has one: folder songs and uri
                // a.mp3 open songs/a.mp3.
                String name = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed once setDataSource has returned.
                fd.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // The state is Preparing before prepareAsync, so the prepared callback always finds it
            // set.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from any source ends in fail, which stops playback and broadcasts
            // ERROR.
            fail(getString(R.string.error_playing_track, getNowPlayingText()));
        }
    }

    private void resume() {
        // Only called while Paused, so a player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Ignored unless playing, so pausing while preparing or stopped does nothing.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    /**
     * Releases the player whether it was playing, paused or still preparing.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // resumePosition applies once, to the first track prepared after it is set, and is then
        // cleared; for example, 30000 seeks to 30 seconds.
        if (resumePosition > 0) mp.seekTo(resumePosition);
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Live streams never advance; their end stops playback.
        if (isStreaming() || playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // advance leaves -1 when there is no next track, which stops playback.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The player is released before the state and error are broadcast, so listeners see a
        // stopped service.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // Leaving the foreground with true also removes the notification.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            showNotification();
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // This service always reports PLAYER_TYPE 0.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** While a track plays the service stays in the foreground; its notification opens the owner screen. */
    private void showNotification() {
        // The icon shows pause while paused; the notification is ongoing, and cannot be swiped
        // away, in every state except Paused.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused);
        Intent open = ownerIntent();
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Posts the notification and keeps the service in the foreground; later calls update it
        // under the same id.
        startForeground(NOTIFICATION_ID, notification);
    }

    private Intent ownerIntent() {
        // No tap action when there is no playlist or owner class.
        if (playlist == null || playlist.ownerClassName == null) return null;
        try {
            Intent intent = new Intent(this, Class.forName(playlist.ownerClassName));
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the owner screen if it is already on top, and fromNotification
            // tells it how it was opened.
            return intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (ClassNotFoundException e) {
            // An unknown class name leaves the notification without a tap action.
            return null;
        }
    }
}
