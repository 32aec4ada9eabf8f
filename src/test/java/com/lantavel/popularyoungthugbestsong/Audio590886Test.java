/*
 * Drives the Audio590886 screen, whose list is built from a feed on the stub server.
 * Audio590886_PlaylistManager expands the feed, saves it to a file and reports each step by local
 * broadcast; the screen shows rows once that work is done. The tests wait for six rows and a SAVED
 * status before acting. They break the feed or age the saved file to reach the error, stale and
 * reload paths, and they drive the manager directly with intents of its own. Otherwise they cover
 * the same playback, sharing, sound and download behaviour as the fixed-list screen, with row
 * positions shifted by the episodes.
 */
package com.lantavel.popularyoungthugbestsong;

import static com.lantavel.popularyoungthugbestsong.AppHost.rows;
import static com.lantavel.popularyoungthugbestsong.AppHost.shown;
import static com.lantavel.popularyoungthugbestsong.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

/** Rows once the feed is expanded: Tone, Episode 1-3, Live stream, Off-air stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio590886Test
{
    /**
     * The saved playlist in the app's files dir; its presence shows the expanded feed was written.
     */
    private static final String FILE = "Audio590886_playlist.json";
    /**
     * Prefix of the manager's actions and broadcasts; listen strips it together with "broadcast.".
     */
    private static final String MANAGER = "com.lantavel.popularyoungthugbestsong.Audio590886.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, status included.
     */
    private static final String X = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";

    private AppHost host;
    private Audio590886 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = opened(host.open(Audio590886.class, new Intent()));
    }

    private Audio590886 opened(ActivityController<Audio590886> controller) throws Exception {
        // Ready once all six rows are shown and the manager reports SAVED; waits at most 10 s.
        host.settleUntil(() -> rows(controller.get()) == 6 && status() == PlaylistStatus.SAVED);
        return controller.get();
    }

    private PlaylistStatus status() {
        // The status is read from the manager class for the app, not from the screen.
        return Audio590886_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void opensWithTheFeedExpandedAndSaved() throws Exception {
        assertEquals("Tone, Podcast and Stream", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Episode 1", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title)).getText().toString());
        assertTrue(screen.getFileStreamPath(FILE).exists() && shown(screen, R.id.play) && !shown(screen, R.id.pause));
    }

    /**
     * The refresh item's action view stays expanded while work is in progress; the helper waits
     * for it to collapse with the expected status.
     */
    private void refresh(PlaylistStatus outcome) throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.settleUntil(() -> !refresh.isActionViewExpanded() && status() == outcome));
        // The six rows stay in place whether the refresh saved or failed.
        assertEquals(6, rows(screen));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheFeedIsExpandedAgain() throws Exception {
        refresh(PlaylistStatus.SAVED);
    }

    @Test
    public void anUnreadableFeedStopsTheSpinner() throws Exception {
        // start() returns the stub server, here told to serve an unreadable feed; the finally
        // block restores the feed for later tests.
        StubServer.start().setFeedBroken(true);
        try {
            refresh(PlaylistStatus.ERROR_EXPANDING);
        } finally {
            StubServer.start().setFeedBroken(false);
        }
    }

    @Test
    public void withNoSavedFileAndAnUnreadableFeedTheListStaysEmpty() throws Exception {
        // With no saved file there is nothing to fall back on, so an unreadable feed leaves the
        // list empty.
        assertTrue(screen.getFileStreamPath(FILE).delete());
        StubServer.start().setFeedBroken(true);
        try {
            Audio590886 other = host.open(Audio590886.class, new Intent()).get();
            assertTrue(host.settleUntil(() -> status() == PlaylistStatus.ERROR_EXPANDING));
            assertEquals(0, rows(other));
            other.findViewById(R.id.next).performClick();
            // Pressing next with no playlist gives an error toast instead of playing.
            assertEquals(other.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start().setFeedBroken(false);
        }
    }

    @Test
    public void comingBackReloadsTheSavedFile() throws Exception {
        ActivityController<Audio590886> controller = host.open(Audio590886.class, new Intent());
        // Deletes the file after the screen has opened; stopping the screen writes it again, as
        // the wait below shows.
        opened(controller).getFileStreamPath(FILE).delete();
        controller.pause().stop();
        assertTrue(host.settleUntil(() -> screen.getFileStreamPath(FILE).exists()));
        // Registering before the resume means the PLAYLIST_LOADED broadcast cannot be missed.
        List<String> heard = host.listen(MANAGER);
        controller.restart().start().resume();
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_LOADED")));
        assertEquals(6, rows(controller.get()));
    }

    @Test
    public void aStaleSavedFileIsExpandedAfresh() throws Exception {
        // Two days is 2 * 86400000 = 172800000 ms back, old enough for the file to be treated as
        // stale.
        assertTrue(screen.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        List<String> heard = host.listen(MANAGER);
        assertEquals(6, rows(opened(host.open(Audio590886.class, new Intent()))));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_EXPANDED")));
        // The first broadcast gives the reason, NOT_LOADED with status STALE, before the fresh
        // expansion.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
    }

    private Intent intent(String action) {
        // The explicit component lets host.deliver find the service; the extras give a file name
        // of its own and the screen's resource arrays.
        return new Intent(MANAGER + "action." + action, null, host.app, Audio590886_PlaylistManager.class)
                .putExtra(X + "FILENAME", "manager.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio590886_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio590886_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio590886_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio590886_track_types);
    }

    @Test
    public void theManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        List<String> heard = host.listen(MANAGER);
        // No manager.json exists yet, so LOAD answers NOT_FOUND.
        host.app.startService(intent("LOAD"));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_NOT_LOADED:NOT_FOUND")));
        host.app.startService(intent("EXPAND"));
        // With SAVE_AFTER_EXPANDING true, the expansion ends with both broadcasts.
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_SAVED") && heard.contains("PLAYLIST_EXPANDED")));
        // Clearing lets the checks below read the order from index 0.
        heard.clear();
        host.app.startService(intent("SAVE"));
        host.app.startService(intent("LOAD"));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_LOADED")));
        // SAVE and LOAD are delivered in that order, so SAVED is heard first.
        assertEquals("PLAYLIST_SAVED", heard.get(0));
        assertEquals(6, Audio590886_PlaylistManager.getCurrentPlaylist().size());
        // CANCEL reaches a manager that is still at work: the expansion it meets ends cancelled.
        Audio590886_PlaylistManager manager = Robolectric.buildService(Audio590886_PlaylistManager.class).create().get();
        // This instance bypasses host.deliver, so its start ids 1 and 2 are its own.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onStartCommand(intent("EXPAND"), 0, 2);
        assertTrue(host.settleUntil(() -> heard.contains("ERROR:CANCELLED_EXPANDING")));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        host.clickRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The playing row shows its state marker.
        assertTrue(shown(screen, R.id.pause) && list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anEpisodeThatCannotPlayShowsTheServiceError() {
        // Registers an IOException for episode 1's URL so that playing this source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(StubServer.url("/audio/episode1.wav")), new IOException("gone"));
        host.clickRow(screen, 1);
        // Passes only when the title is not "Episode 1" and the service is stopped, since a || !b
        // is false only when both parts are false.
        assertFalse("Episode 1".equals(text(screen, R.id.track_title)) || !host.audio().isStopped());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.clickRow(screen, 0);
        host.click(screen, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // The paused time blinks, so its visibility at 600 ms differs from its visibility 500 ms
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying() && time.getVisibility() == View.VISIBLE);
    }

    @Test
    public void stopFromTheMenuResetsTheBar() {
        host.clickRow(screen, 0);
        host.menu(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        host.clickRow(screen, 1);
        host.click(screen, R.id.next);
        assertEquals("Episode 2", host.audio().getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Episode 1", host.audio().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.clickRow(screen, 1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        // At least 1500, because playback may move on between the seek and the read.
        assertTrue(host.audio().getPosition() >= 1500);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndIsKept() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesThroughItsModes() {
        host.clickRow(screen, 0);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Checks only the end of the text, where the row's title and URL come after the app's own
        // wording.
        assertTrue(text.endsWith("Episode 1 " + StubServer.url("/audio/episode1.wav")));
        host.clickRow(screen, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        host.menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsWithTheAutoPlayTrackAndItsNotificationReopensTheScreen() throws Exception {
        // AutoPlayTrack 4 is the live stream row; opened waits for the feed before the streaming
        // check.
        Audio590886 other = opened(host.open(Audio590886.class, new Intent().putExtra("AutoPlayTrack", 4)));
        assertTrue(host.settleUntil(() -> host.audio().isStreaming()));
        assertEquals("Live stream", text(other, R.id.track_title));
        // The service's foreground notification carries a pending intent that opens this screen.
        Intent open = shadowOf(shadowOf(host.audio()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio590886.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void keepsTheBarAcrossRotation() throws Exception {
        ActivityController<Audio590886> controller = host.open(Audio590886.class, new Intent());
        // Rows exist only after opened, so clickRow comes after it.
        host.clickRow(opened(controller), 1);
        controller.recreate();
        host.settle();
        assertEquals("Episode 1", text(controller.get(), R.id.track_title));
    }

    @Test
    public void volumeKeysAndToolbarColours() {
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        assertEquals(ThemeAttributes.getColor(screen, R.attr.colorPrimary), ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnEpisodeAndTheTitleOfAnAsset() throws Exception {
        // Keyed with an empty header map to match the source the app looks up.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(StubServer.url("/audio/episode1.wav"), new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        assertEquals("The Stubs", text(host.trackInfo(screen, 1), R.id.artist_text));
        Dialog dialog = host.trackInfo(screen, 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A tone packaged with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamStatsOrThePlainDialogOnceTheStatusPageFailed() throws Exception {
        // Row 4 is the live stream and row 5 the off-air stream.
        Dialog dialog = host.trackInfo(screen, 4);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Tone"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        dialog = host.trackInfo(screen, 5);
        // The URL of the failed status page is kept in lastBadHtml.
        assertEquals(StubServer.url("/broken"), screen.lastBadHtml);
        assertEquals("Off-air stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        host.select(screen, 0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
        }
    }

    @Test
    public void aRefusedStoragePermissionDropsTheRequest() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        // Refuses request code 1 for the pending ringtone request.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedWriteSettingsGrantDropsTheRequest() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With WRITE_SETTINGS refused, the ringtone request waits behind a dialog.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button has opened the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Coming back cancelled leaves access refused, so the ringtone stays unset.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream, which can never become a sound.
        host.select(screen, 4, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedEpisodePlaysFromTheCacheAndCanBeDeleted() throws Exception {
        String url = StubServer.url("/audio/episode1.wav");
        host.select(screen, 1, R.string.audio_context_menu_download);
        assertTrue(host.settleUntil(() -> host.cache().isCached(url)));
        host.clickRow(screen, 1);
        String path = host.cache().getFilePath(url);
        host.select(screen, 1, R.string.audio_context_menu_delete_download);
        assertTrue(host.settleUntil(() -> !new File(path).exists() && !host.cache().isCached(url)));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        host.select(screen, 2, R.string.audio_context_menu_download_and_play);
        assertTrue(host.settleUntil(() -> host.audio().isPlaying()));
        // Row 2 is Episode 2; lastSource shows it played from the cached file.
        assertEquals(DataSource.toDataSource(host.cache().getFilePath(StubServer.url("/audio/episode2.wav"))), host.lastSource);
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        // Row 3's episode is served under /slow.
        String url = StubServer.url("/slow/episode3.wav");
        // Cancelled while the slow episode is still coming in.
        screen.onContextItemSelected(host.contextItem(screen, 3, R.string.audio_context_menu_download));
        // Unlike host.select, this does not settle, so the download's start intent stays queued;
        // idleFor runs only main-looper tasks due within 100 ms. The settle in the next
        // host.select then hands over the download and cancel intents in that order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.select(screen, 3, R.string.audio_context_menu_cancel_download);
        assertTrue(host.settleUntil(() -> host.cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED));
    }
}
