package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio591522Test
{
    private static final String FILE = StubServer.url("/slow/track7.wav");
    private static final String PREFS = "com.lantavel.popularyoungthugbestsong.AudioActivity";
    private AppHost host;
    private Audio591522 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(Audio591522.class, new Intent()).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void opensWithItsFixedListAndAnIdleControlBar() {
        assertEquals("Tone, File and Stream", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        host.clickRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.clickRow(screen, 0);
        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(R.id.play));
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuResetsTheBar() {
        host.clickRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrackOrTheCursor() {
        click(R.id.next);
        assertTrue(host.audio().isStopped());
        assertTrue(row(0).isActivated());
        host.clickRow(screen, 1);
        click(R.id.next);
        assertEquals("Live stream", host.audio().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Remote track", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.clickRow(screen, 1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, host.audio().getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndIsKept() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesThroughItsModes() {
        host.clickRow(screen, 0);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        screen.onContextItemSelected(host.contextItem(screen, 1, R.string.audio_context_menu_share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote track " + FILE, shared.getStringExtra(Intent.EXTRA_TEXT));
        host.clickRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsWithTheAutoPlayTrack() {
        Audio591522 other = host.open(Audio591522.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertEquals("Live stream", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isStreaming());
        assertEquals("Live stream", ((TextView) other.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void keepsTheBarAcrossRotationAndComingBack() {
        ActivityController<Audio591522> controller = host.open(Audio591522.class, new Intent());
        host.clickRow(controller.get(), 1);
        controller.recreate();
        host.settle();
        assertEquals("Remote track", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertTrue(controller.get().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void volumeKeysAndToolbarColours() {
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        assertEquals(ThemeAttributes.getColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    private Dialog trackInfo(int row) throws Exception {
        screen.removeDialog(2);
        screen.onContextItemSelected(host.contextItem(screen, row, R.string.audio_context_menu_track_info));
        host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static void tag(int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE, new HashMap<String, String>()), key, value);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileUnswappedAndTheTitleOfAnAsset() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(1);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("The Stubs", text(dialog, R.id.artist_text));
        assertEquals("Loopback", text(dialog, R.id.album_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        dialog = trackInfo(0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A tone packaged with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamStats() throws Exception {
        Dialog dialog = trackInfo(2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Tone"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("", text(dialog, R.id.artist_text));
    }

    private void choose(int row, int entry) throws Exception {
        screen.onContextItemSelected(host.contextItem(screen, row, entry));
        host.settle();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_ringtone);
        choose(0, R.string.audio_context_menu_notification_sound);
        choose(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
        }
    }

    @Test
    public void aRefusedStoragePermissionDropsTheRequest() throws Exception {
        choose(1, R.string.audio_context_menu_ringtone);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndCanBeDeleted() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        assertTrue(host.settleUntil(() -> host.cache().isCached(FILE)));
        host.clickRow(screen, 1);
        String path = host.cache().getFilePath(FILE);
        assertEquals(DataSource.toDataSource(path), host.lastSource);
        choose(1, R.string.audio_context_menu_delete_download);
        assertTrue(host.settleUntil(() -> !new File(path).exists() && !host.cache().isCached(FILE)));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        choose(1, R.string.audio_context_menu_download_and_play);
        assertTrue(host.settleUntil(() -> host.audio().isPlaying()));
        assertEquals("Remote track", host.audio().getCurrentItem().title);
        assertEquals(DataSource.toDataSource(host.cache().getFilePath(FILE)), host.lastSource);
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        choose(1, R.string.audio_context_menu_download);
        choose(1, R.string.audio_context_menu_cancel_download);
        assertTrue(host.settleUntil(() -> host.cache().getCacheItem(FILE).state == CacheItem.CacheState.CANCELLED));
        assertFalse(host.cache().isCached(FILE));
    }

    @Test
    public void unreadableTagsShowThePlainDialog() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Dialog dialog = trackInfo(1);
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));
    }

    @Test
    public void rowEntriesPauseAndStopThePlayingTrack() throws Exception {
        host.clickRow(screen, 1);
        choose(1, R.string.audio_context_menu_pause);
        assertTrue(host.audio().isPaused());
        choose(1, R.string.audio_context_menu_stop);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void itsManagerAnswersExpandSaveAndLoad() throws Exception {
        String p = "com.lantavel.popularyoungthugbestsong.Audio591522.PlaylistManager.", x = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";
        List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(p + "broadcast.PLAYLIST_SAVED");
        filter.addAction(p + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(p.length() + 10));
            }
        }, filter);
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(screen);
        shell.playlistName = "Audio591522/playlist_7";
        Audio591522_PlaylistManager.setCurrentPlaylist(shell.build());
        screen.startService(new Intent(p + "action.EXPAND", null, screen, Audio591522_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio591522_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio591522_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio591522_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio591522_track_types)
                .putExtra(x + "FILENAME", "Audio591522_playlist.json")
                .putExtra(x + "SAVE_AFTER_EXPANDING", true));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_SAVED")));
        assertEquals(3, Audio591522_PlaylistManager.getCurrentPlaylist().size());
        screen.startService(new Intent(p + "action.LOAD", null, screen, Audio591522_PlaylistManager.class)
                .putExtra(x + "FILENAME", "Audio591522_playlist.json"));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_LOADED")));
        assertEquals("Live stream", Audio591522_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }
}
