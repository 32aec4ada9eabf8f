/*
 * Drives the Audio590810 screen through AppHost. Its list is fixed at four rows: Tone, Remote
 * track, Live stream and Off-air stream, at positions 0 to 3. Each test opens the screen fresh and
 * acts through clicks, menu items and row context entries. It then reads the screen's views, the
 * AudioService and AudioCacheService state, toasts, started activities or the default sound
 * settings. Durations and played sources come from the host's MediaPlayer provider, and the remote
 * rows' URLs come from the stub server.
 */
package com.lantavel.popularyoungthugbestsong;

import static com.lantavel.popularyoungthugbestsong.AppHost.shown;
import static com.lantavel.popularyoungthugbestsong.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import java.util.HashMap;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio590810Test
{
    /**
     * Path on the stub server of row 1's remote track, as the share text and the cache lookups
     * show.
     */
    private static final String REMOTE = "/slow/track2.wav";
    private AppHost host;
    private Audio590810 screen;

    /**
     * A new AppHost for each test also clears the broadcast manager and the playlist statics left
     * by the previous test.
     */
    @Before
    public void open() throws Exception {
        host = new AppHost();
        // The empty intent carries no AutoPlayTrack extra, so the screen opens with nothing
        // playing.
        screen = host.open(Audio590810.class, new Intent()).get();
    }

    @Test
    public void opensWithItsFixedListAndAnIdleControlBar() {
        assertEquals("Tones and Stations", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows by position: 0 Tone, 1 Remote track, 2 Live stream, 3 Off-air stream; the other
        // tests address rows by these numbers.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // With no track the total reads 0:00, the bar is disabled and only play is shown.
        assertEquals("0:00", text(screen, R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // A fixed list offers no refresh action.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        host.clickRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Remote track", text(screen, R.id.track_title));
        // TRACK_MILLIS of 2000 ms shows as 0:02 and becomes the seek bar's maximum.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
    }

    /**
     * Advances the main looper clock by millis, running whatever falls due, then reports whether
     * the current time is visible.
     */
    private boolean timeShownAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shown(screen, R.id.time_current);
    }

    @Test
    public void theTimeBlinksWhilePausedAndNotWhilePlaying() {
        host.clickRow(screen, 0);
        // While playing, the time is visible both at 600 ms and at 1100 ms.
        assertTrue(timeShownAfter(600) && timeShownAfter(500));
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused() && shown(screen, R.id.play));
        // Both calls always run, left first, so this samples at 600 ms and again 500 ms later;
        // while paused the time blinks, so the two samples differ.
        assertTrue(timeShownAfter(600) != timeShownAfter(500));
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying() && timeShownAfter(600) && timeShownAfter(500));
    }

    @Test
    public void stopFromTheMenuResetsTheBar() {
        host.clickRow(screen, 0);
        // Clicking the item and then settling, as host.menu does, lets the service's stop reach
        // the bar.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audio().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrackOrTheCursor() {
        // With nothing playing, next only moves the cursor: the service stays stopped and row 0
        // becomes activated.
        host.click(screen, R.id.next);
        assertTrue(host.audio().isStopped());
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.isActivated());
        host.clickRow(screen, 1);
        // From row 1, next plays row 2 and prev goes back to row 1.
        host.click(screen, R.id.next);
        assertEquals("Live stream", host.audio().getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Remote track", host.audio().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.clickRow(screen, 1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser set to true makes this count as a drag by the user rather than a programmatic
        // update.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, host.audio().getPosition());
        // 1500 ms shows as 0:01 because only whole seconds appear.
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    private String savedShuffle() {
        // The shuffle choice is kept in these shared preferences under PLAYLIST_MODE, as SHUFFLE
        // or SEQUENTIAL.
        return screen.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", 0).getString("PLAYLIST_MODE", null);
    }

    @Test
    public void shuffleTogglesAndIsKept() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", savedShuffle());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", savedShuffle());
    }

    @Test
    public void repeatCyclesThroughItsModes() {
        host.clickRow(screen, 0);
        // The first press gives ONE_TRACK, the second repeats all songs, and the menu item turns
        // repeat OFF.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_share);
        // A remote row is shared as its title followed by its URL; the playing asset below is
        // shared by its title alone.
        assertEquals("Listening to Remote track " + StubServer.url(REMOTE), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
        // AutoPlayTrack 2 picks the live stream row, so the service is streaming and the bar shows
        // that title.
        Audio590810 other = host.open(Audio590810.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertTrue(host.audio().isStreaming());
        assertEquals("Live stream", text(other, R.id.track_title));
    }

    @Test
    public void keepsTheBarAcrossRotationAndComingBack() {
        ActivityController<Audio590810> controller = host.open(Audio590810.class, new Intent());
        host.clickRow(controller.get(), 1);
        // recreate stands in for a rotation, so the bar must be rebuilt from the service's state.
        controller.recreate();
        host.settle();
        assertEquals("Remote track", text(controller.get(), R.id.track_title));
        controller.pause().stop();
        host.settle();
        // After stop and restart, a visible pause button means playback went on while the screen
        // was away.
        controller.restart().start().resume();
        host.settle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void volumeKeysAndToolbarColours() {
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        View bar = screen.findViewById(R.id.music_controls);
        // The control bar's background must be the theme's colorPrimary.
        assertEquals(ThemeAttributes.getColor(screen, R.attr.colorPrimary), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheTitleOfAnAsset() throws Exception {
        // The shadow keys metadata by DataSource, so the tags show only if the app looks up this
        // URL with an empty header map.
        DataSource source = DataSource.toDataSource(StubServer.url(REMOTE), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        Dialog dialog = host.trackInfo(screen, 1);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("The Stubs", text(dialog, R.id.artist_text));
        // The asset row's title and description come from the app's own track data, not from tags.
        dialog = host.trackInfo(screen, 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A tone packaged with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamStatsOrThePlainDialogWhenTheStatusPageFails() throws Exception {
        // Row 2's status page on the stub server supplies a title ending in "Stub Tone" and a
        // status line that begins with the online text.
        Dialog dialog = host.trackInfo(screen, 2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Tone"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // Row 3's status page fails, so the plain dialog shows and its hidden stats section reads
        // "".
        dialog = host.trackInfo(screen, 3);
        assertEquals("Off-air stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // Remembered: the next look skips the fetch.
        assertEquals(StubServer.url("/broken"), screen.lastBadHtml);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Granting storage first lets all three requests go through without a permission prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        host.select(screen, 0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each sound is set by background work, so each one is polled; the lambda captures
            // this pass's type.
            assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
        }
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op, which decides whether the screen may write the
     * default sounds.
     */
    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getOpPackageName(), mode);
    }

    @Test
    public void writeSettingsAccessIsAskedForFirst() throws Exception {
        // With the op refused, the alarm request waits behind a dialog that leads to the system
        // write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.select(screen, 0, R.string.audio_context_menu_alarm_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result reaches the screen with result code 0, yet the alarm must be set because
        // access is now allowed.
        screen.onActivityResult(50, 0, null);
        assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null));
    }

    @Test
    public void aRefusedStoragePermissionDropsTheRequest() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        // Refuses storage for the pending ringtone request, so nothing may be written.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.select(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // With external storage removed, even a playable asset is refused, with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndCanBeDeleted() throws Exception {
        String url = StubServer.url(REMOTE);
        host.select(screen, 1, R.string.audio_context_menu_download);
        // The download runs in the background, so the cache is polled.
        assertTrue(host.settleUntil(() -> host.cache().isCached(url)));
        host.clickRow(screen, 1);
        String path = host.cache().getFilePath(url);
        // lastSource shows that playback used the cached file rather than the remote URL.
        assertEquals(DataSource.toDataSource(path), host.lastSource);
        host.select(screen, 1, R.string.audio_context_menu_delete_download);
        // Deleting must remove both the file and the cache entry.
        assertTrue(host.settleUntil(() -> !new File(path).exists() && !host.cache().isCached(url)));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_download_and_play);
        // The track starts only once the download completes, so the test waits on isPlaying.
        assertTrue(host.settleUntil(() -> host.audio().isPlaying()));
        assertEquals("Remote track", host.audio().getCurrentItem().title);
        assertEquals(DataSource.toDataSource(host.cache().getFilePath(StubServer.url(REMOTE))), host.lastSource);
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        String url = StubServer.url(REMOTE);
        host.select(screen, 1, R.string.audio_context_menu_download);
        // The cancel entry is chosen right after the download entry; the item must end CANCELLED
        // with nothing cached.
        host.select(screen, 1, R.string.audio_context_menu_cancel_download);
        assertTrue(host.settleUntil(() -> host.cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED));
        assertFalse(host.cache().isCached(url));
    }

    @Test
    public void theRowEntriesPauseRewindAndStopTheCurrentTrack() throws Exception {
        host.clickRow(screen, 1);
        host.select(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(host.audio().isPaused());
        host.select(screen, 1, R.string.audio_context_menu_resume);
        assertTrue(host.audio().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Seeks to 1500 ms without settling, so the rewind entry has a non-zero position to undo.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.select(screen, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, host.audio().getPosition());
        host.select(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(host.audio().isStopped());
    }
}
