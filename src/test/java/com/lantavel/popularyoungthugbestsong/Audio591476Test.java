/*
 * Robolectric tests for the Audio591476 screen, covering the playback bar, the row context-menu
 * actions, the track-info dialog and the Audio591476_PlaylistManager service that loads, expands,
 * saves and cancels the playlist. Each test opens a fresh screen and waits until six rows are
 * listed. Playback state is read back through host.audio() and cache state through host.cache().
 * Manager events are gathered with host.listen as strings such as PLAYLIST_SAVED or
 * PLAYLIST_NOT_LOADED:STALE. Tests that break the StubServer feed reset it in a finally block, so
 * later tests start with a working feed.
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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio591476Test
{
    /**
     * File the screen's manager writes. Tests wait for it to exist and move its modified time back
     * to force a stale load.
     */
    private static final String PLAYLIST_FILE = "Audio591476_playlist.json";
    /**
     * Prefix of the manager's action names: intent() appends "action." and a verb to it. It is
     * also the prefix handed to host.listen.
     */
    private static final String MANAGER = "com.lantavel.popularyoungthugbestsong.Audio591476.PlaylistManager.";
    /**
     * Prefix of the extra keys the manager reads: a name such as FILENAME or TITLES_RES_ID is
     * appended to it.
     */
    private static final String EXTRA = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";

    private AppHost host;
    private Audio591476 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = opened(host.open(Audio591476.class, new Intent()));
    }

    /**
     * Every screen a test uses has first reached six rows. Callers that need lifecycle steps such
     * as recreate or restart keep the controller themselves.
     */
    private Audio591476 opened(ActivityController<Audio591476> controller) throws Exception {
        host.settleUntil(() -> rows(controller.get()) == 6);
        return controller.get();
    }

    @Test
    public void opensWithTheFeedExpandedAndSaved() throws Exception {
        assertEquals("Feed and Live", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Episode 1", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title)).getText().toString());
        // The save happens after the rows appear, so the file is polled for rather than checked at
        // once.
        assertTrue(host.settleUntil(() -> screen.getFileStreamPath(PLAYLIST_FILE).exists()));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertFalse(shown(screen, R.id.pause));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        host.clickRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Episode 1", text(screen, R.id.track_title));
        // The seekbar maximum equals the track length in milliseconds reported by the host's
        // player, while the total time text shows it as minutes and seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResetsTheBar() {
        host.clickRow(screen, 0);
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks. Two readings 600 ms and 1100 ms after the pause
        // must differ, and 1100 ms after play resumes it must be visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Stop comes from the options menu. A settle is needed before the bar shows 0:00 and the
        // play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        host.clickRow(screen, 1);
        host.click(screen, R.id.next);
        assertEquals("Episode 2", host.audio().getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Episode 1", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.clickRow(screen, 1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true at 1500 ms seeks the player. After settling, the
        // current time reads 0:01, the 1500 ms cut to whole seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void shuffleAndRepeatModes() {
        assertTrue(screen.findViewById(R.id.indicator_repeat).getWidth() > 0);
        host.clickRow(screen, 0);
        // A click on the shuffle indicator sets SHUFFLE, and the menu item sets SEQUENTIAL. The
        // repeat indicator and its menu item do the same for ONE_TRACK and OFF.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void trackInfoShowsStreamStatsThenAFileSummaryWithoutThem() throws Exception {
        Dialog dialog = host.trackInfo(screen, 4);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Tone"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // Tags for the episode are registered only after the live-stream dialog, under its URL. A
        // duration of "2000" ms must appear in the summary as 0:02.
        String url = StubServer.url("/audio/episode1.wav");
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        dialog = host.trackInfo(screen, 1);
        assertEquals("The Stubs", text(dialog, R.id.artist_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        String summary = text(dialog, R.id.description_text);
        assertTrue(summary, summary.contains(screen.getString(R.string.metadata_summary_duration) + " 0:02"));
        assertTrue(summary, summary.contains(screen.getString(R.string.metadata_summary_uri) + " " + url));
        // The title label follows a line break in the summary, so the line separator is part of
        // the match.
        assertTrue(summary, summary.contains(System.lineSeparator() + screen.getString(R.string.metadata_summary_title) + " "));
    }

    @Test
    public void aBrokenStatusPageShowsThePlainDialogAndIsRemembered() throws Exception {
        // Row 5 points at a broken status page, so the dialog keeps the plain title and empty
        // stats, and the failing URL is stored in lastBadHtml.
        Dialog dialog = host.trackInfo(screen, 5);
        assertEquals("Off-air stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(StubServer.url("/broken"), screen.lastBadHtml);
    }

    @Test
    public void aStaleSavedFileIsExpandedAfreshAndAnUnreadableFeedStopsTheSpinner() throws Exception {
        assertTrue(host.settleUntil(() -> Audio591476_PlaylistManager.getStoredStatus(screen) == PlaylistStatus.SAVED));
        // Moving the modified time back two days makes the saved file stale. The next open must
        // report PLAYLIST_NOT_LOADED:STALE as its first event and then expand the feed again.
        assertTrue(screen.getFileStreamPath(PLAYLIST_FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        List<String> heard = host.listen(MANAGER);
        opened(host.open(Audio591476.class, new Intent()));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_EXPANDED")));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        // With the feed broken, refresh must end in ERROR:ERROR_EXPANDING and collapse the refresh
        // spinner instead of leaving it expanded.
        StubServer.start().setFeedBroken(true);
        try {
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(host.settleUntil(() -> heard.contains("ERROR:ERROR_EXPANDING")));
            assertFalse(refresh.isActionViewExpanded());
        } finally {
            StubServer.start().setFeedBroken(false);
        }
    }

    @Test
    public void trackInfoOfAnUnreadableFileSaysNoTagsWereFound() throws Exception {
        String url = StubServer.url("/audio/episode2.wav");
        // The retriever throws for this URL, so the description ends with the not-found string,
        // the platform line separator and the URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Dialog dialog = host.trackInfo(screen, 2);
        assertTrue(text(dialog, R.id.description_text).endsWith(screen.getString(R.string.metadata_not_found)
                + System.getProperty("line.separator") + url));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Storage permission is granted first so all three menu choices can write default sounds.
        // Each sound type is then polled until its default URI is set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        host.select(screen, 0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
        }
    }

    @Test
    public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream and is refused with a toast naming the alarm sound. Removing
        // external storage then refuses row 0 with a toast naming the notification sound.
        host.select(screen, 4, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionsDropTheRequest() throws Exception {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // With write-settings access errored, choosing a sound shows a dialog. Its negative button
        // drops the request, so no activity is started for a result.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.select(screen, 0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        // A denied storage result for request code 1 must leave both the ringtone and the alarm
        // default unset.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        String url = StubServer.url("/slow/episode3.wav");
        // The download of row 3 is cancelled right after it is chosen, and the cache item for its
        // URL must end up CANCELLED.
        host.select(screen, 3, R.string.audio_context_menu_download);
        host.select(screen, 3, R.string.audio_context_menu_cancel_download);
        assertTrue(host.settleUntil(() -> host.cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        host.select(screen, 4, R.string.audio_context_menu_share);
        // Sharing row 4 starts an intent whose text ends with the live URL. Sharing from the menu
        // while row 0 plays must include its title.
        String shared = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith(StubServer.url("/live")));
        host.clickRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheFeedIsExpandedAgain() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh expands the menu item's action view at once. It must collapse again once
        // expansion ends with the six rows back.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.settleUntil(() -> !refresh.isActionViewExpanded()));
        assertEquals(6, rows(screen));
    }

    @Test
    public void theCurrentRowPausesAndStops() throws Exception {
        host.clickRow(screen, 1);
        // Pause and stop act on the row that is playing, so row 1 is clicked first.
        host.select(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(host.audio().isPaused());
        host.select(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyWhichCanBeDeleted() throws Exception {
        String url = StubServer.url("/audio/episode1.wav");
        host.select(screen, 1, R.string.audio_context_menu_download_and_play);
        assertTrue(host.settleUntil(() -> host.audio().isPlaying()));
        String path = host.cache().getFilePath(url);
        // Download and play must end up playing the cached file path, which host.lastSource
        // records, rather than the URL. Deleting the download must remove both the file and the
        // cache entry.
        assertEquals(DataSource.toDataSource(path), host.lastSource);
        host.select(screen, 1, R.string.audio_context_menu_delete_download);
        assertTrue(host.settleUntil(() -> !new File(path).exists() && !host.cache().isCached(url)));
    }

    @Test
    public void startsWithTheAutoPlayTrack() throws Exception {
        // The AutoPlayTrack extra set to row index 4 starts the live stream as soon as the screen
        // opens.
        opened(host.open(Audio591476.class, new Intent().putExtra("AutoPlayTrack", 4)));
        assertTrue(host.settleUntil(() -> host.audio().isStreaming()));
        assertEquals("Live stream", host.audio().getCurrentItem().title);
    }

    @Test
    public void keepsTheBarAcrossRotationAndReloadsTheSavedFileOnComingBack() throws Exception {
        ActivityController<Audio591476> controller = host.open(Audio591476.class, new Intent());
        host.clickRow(opened(controller), 1);
        // After recreation the bar still shows the playing track. Pausing and stopping the
        // activity then saves the playlist.
        controller.recreate();
        host.settle();
        assertEquals("Episode 1", text(controller.get(), R.id.track_title));
        controller.pause().stop();
        assertTrue(host.settleUntil(() -> Audio591476_PlaylistManager.getStoredStatus(screen) == PlaylistStatus.SAVED));
        // With the feed broken on return, six rows can only come from the saved file. The visible
        // pause button shows that playback carried on.
        StubServer.start().setFeedBroken(true);
        try {
            controller.restart().start().resume();
            assertTrue(host.settleUntil(() -> Audio591476_PlaylistManager.getStoredStatus(screen) == PlaylistStatus.SAVED));
            assertEquals(6, rows(controller.get()));
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        } finally {
            StubServer.start().setFeedBroken(false);
        }
    }

    @Test
    public void goToCurrentTrackVolumeKeysAndToolbarColours() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        View bar = screen.findViewById(R.id.music_controls);
        // The controls bar background must be a ColorDrawable holding the theme's colorPrimary.
        assertEquals(ThemeAttributes.getColor(screen, R.attr.colorPrimary), ((ColorDrawable) bar.getBackground()).getColor());
    }

    /**
     * Builds a manager intent for one action verb. It names the file manager.json, passes the four
     * string arrays by resource id, and asks for a save after every expansion.
     */
    private Intent intent(String action) {
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio591476_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "manager.json");
        int[] arrays = {R.array.Audio591476_track_files, R.array.Audio591476_track_titles,
                R.array.Audio591476_track_descriptions, R.array.Audio591476_track_types};
        String[] names = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // Arrays and names pair by index, so FILES goes with track_files, TITLES with
        // track_titles, and so on.
        for (int i = 0; i < 4; i++) intent.putExtra(EXTRA + names[i] + "_RES_ID", arrays[i]);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void theManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        List<String> heard = host.listen(MANAGER);
        host.app.startService(intent("LOAD"));
        // No manager.json exists yet, so LOAD answers NOT_FOUND. EXPAND then sends EXPANDED and,
        // because SAVE_AFTER_EXPANDING is set, SAVED.
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_NOT_LOADED:NOT_FOUND")));
        host.app.startService(intent("EXPAND"));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_SAVED")));
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        heard.clear();
        host.app.startService(intent("SAVE"));
        host.app.startService(intent("LOAD"));
        assertTrue(host.settleUntil(() -> heard.contains("PLAYLIST_LOADED")));
        // SAVE is started before LOAD, and the first event after clearing must be PLAYLIST_SAVED.
        // The load that follows then returns all six tracks.
        assertEquals("PLAYLIST_SAVED", heard.get(0));
        assertEquals(6, Audio591476_PlaylistManager.getLastLoadedPlaylist().size());
        heard.clear();
        // CANCEL reaches a manager that is still at work: the expansion it meets ends cancelled.
        Audio591476_PlaylistManager manager = Robolectric.buildService(Audio591476_PlaylistManager.class).create().get();
        // The service is built directly and driven through onStartCommand, so CANCEL with start id
        // 1 and EXPAND with start id 2 reach this one instance in that order.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onStartCommand(intent("EXPAND"), 0, 2);
        assertTrue(host.settleUntil(() -> heard.contains("ERROR:CANCELLED_EXPANDING")));
    }
}
