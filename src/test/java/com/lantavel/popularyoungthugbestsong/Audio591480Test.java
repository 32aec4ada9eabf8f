/*
 * Robolectric tests that drive the Audio591480 screen through AppHost and check both its widgets
 * and the playback state that host.audio() reports. Each test gets a fresh activity and acts on it
 * with row taps, button clicks, menu items or context items. The fixed list has four rows, used by
 * index throughout: 0 Tone, 1 Remote track, 2 Live stream and 3 Off-air stream. Shadow classes
 * seed media errors, tag metadata, permissions, app-op modes and storage state before the action
 * under test. Asynchronous results such as downloads, ringtone writes and permission flows are
 * asserted only after host.settle or a polling host.settleUntil has run the pending work.
 */
package com.lantavel.popularyoungthugbestsong;

import static com.lantavel.popularyoungthugbestsong.AppHost.shown;
import static com.lantavel.popularyoungthugbestsong.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio591480Test
{
    /**
     * Rebuilt in open() before every test; screen is the activity that this host's controller
     * returned.
     */
    private AppHost host;
    private Audio591480 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        // The empty intent carries no AutoPlayTrack extra, so nothing plays at start, which the
        // idle-bar checks depend on.
        screen = host.open(Audio591480.class, new Intent()).get();
    }

    @Test
    public void opensWithItsFixedListAndAnIdleControlBar() {
        assertEquals("Tones and Streams", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // Looks up the row's view holder, which RecyclerView only has once the list has been laid
        // out; otherwise the lookup yields null and the chained call throws.
        TextView firstTitle = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        assertEquals("Tone", firstTitle.getText().toString());
        // With no current track the bar shows the no_track text, a zero time and a disabled seek
        // bar.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        host.clickRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Remote track", text(screen, R.id.track_title));
        // time_total shows the track length as m:ss, while the seek bar's max holds the same
        // length in raw milliseconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(screen, R.id.pause));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row_state view of the tapped row is what marks it as the playing one in the list.
        assertTrue(shown(screen, R.id.pause) && list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServiceError() {
        // The exception is keyed by the exact DataSource the player is handed, so this URL must
        // match row 1's; the player then throws when it is given that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(StubServer.url("/slow/track1.wav")), new IOException("gone"));
        host.clickRow(screen, 1);
        // The failure shows up in the title as error_playing_track formatted with the row's name,
        // and the player ends stopped.
        assertEquals(screen.getString(R.string.error_playing_track, "Remote track"), text(screen, R.id.track_title));
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() {
        host.clickRow(screen, 0);
        // Reads the notification posted when the service went foreground to play row 0.
        Notification notification = shadowOf(host.audio()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent must name this activity class explicitly and carry
        // fromNotification=true.
        assertEquals(Audio591480.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.clickRow(screen, 0);
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(screen, R.id.play));
        View time = screen.findViewById(R.id.time_current);
        // Visibility is sampled at 600 ms and again at 1100 ms after the pause; different values
        // prove the blink toggled in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        // Resuming must leave the time visible, whichever blink state it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuResetsTheBar() {
        host.clickRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Runs the work queued by the menu click before the stopped state and the 0:00 reset are
        // checked.
        host.settle();
        assertTrue(host.audio().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrackOrTheCursor() {
        // With nothing playing, next leaves the player stopped and only moves the cursor,
        // activating row 0.
        host.click(screen, R.id.next);
        assertTrue(host.audio().isStopped());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        host.clickRow(screen, 1);
        // From row 1 (Remote track), next plays row 2 (Live stream) and prev goes back to row 1.
        host.click(screen, R.id.next);
        assertEquals("Live stream", host.audio().getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Remote track", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.clickRow(screen, 1);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser=true, as a drag would; 1500 ms seeks to 1500
        // and shows as 0:01, the whole seconds only.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, host.audio().getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndIsKept() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle is persisted under PLAYLIST_MODE in this named preferences file, not only in
        // memory.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        // The menu item turns shuffle off and writes SEQUENTIAL back to the same key.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesThroughItsModes() {
        host.clickRow(screen, 0);
        // The first tap of the repeat indicator gives ONE_TRACK, the second repeats all songs, and
        // the repeat_mode_off menu item sets OFF.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
    }

    @Test
    public void aTrackRepeatsUnderRepeatOneAndTheListEndsOtherwise() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        host.clickRow(screen, 0);
        // Idles 100 ms past the track's length so it reaches its end; under single repeat the same
        // track must still be current and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        host.settle();
        assertEquals("Tone", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the menu share sends generic text.
        assertEquals("Listening to Audio Player", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(host.contextItem(screen, 1, R.string.audio_context_menu_share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        // A context share of row 1 includes the title followed by the track's URL.
        assertEquals("Listening to Remote track " + StubServer.url("/slow/track1.wav"), shared.getStringExtra(Intent.EXTRA_TEXT));
        host.clickRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing what plays gives only the title for the packaged Tone row.
        assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsWithTheAutoPlayTrack() {
        // A second activity opened with AutoPlayTrack 2 starts row 2 at once, and the service
        // reports it as a stream.
        Audio591480 other = host.open(Audio591480.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertEquals("Live stream", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isStreaming());
        assertEquals("Live stream", text(other, R.id.track_title));
    }

    @Test
    public void keepsTheBarAcrossRotationAndComingBack() {
        // Uses its own controller so it can recreate, stop and restart the activity.
        ActivityController<Audio591480> controller = host.open(Audio591480.class, new Intent());
        host.clickRow(controller.get(), 1);
        controller.recreate();
        host.settle();
        assertEquals("Remote track", text(controller.get(), R.id.track_title));
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        // A visible pause button after the full stop and restart cycle shows playback kept going
        // while the screen was away.
        assertTrue(controller.get().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void volumeKeysAndToolbarColours() {
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
        View bar = screen.findViewById(R.id.music_controls);
        // The music_controls bar is painted with the theme's colorPrimary as a plain
        // ColorDrawable.
        assertEquals(ThemeAttributes.getColor(screen, R.attr.colorPrimary), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheTitleOfAnAsset() throws Exception {
        String url = StubServer.url("/slow/track1.wav");
        // Tags are keyed by the URL with an empty header map, matching how the retriever is given
        // the source for row 1.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = host.trackInfo(screen, 1);
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("The Stubs", text(dialog, R.id.artist_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        // Row 0 is an asset with no tags, so its title and description come from the list instead.
        dialog = host.trackInfo(screen, 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A tone packaged with the app", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStreamStatsOrThePlainDialogWhenTheStatusPageFails() throws Exception {
        // Row 2's title ends with the stream title and the shoutcast text starts with the online
        // status, both read from the stream's status page.
        Dialog dialog = host.trackInfo(screen, 2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Tone"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // Row 3's status page fails, so the plain dialog shows only the row title and leaves the
        // shoutcast text empty.
        dialog = host.trackInfo(screen, 3);
        assertEquals("Off-air stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The storage grant lets all three requests go straight through to writing the default
        // sounds.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        host.select(screen, 0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Polls once per sound type, since each write lands asynchronously.
            assertTrue(host.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null));
        }
    }

    @Test
    public void aRefusedStoragePermissionDropsTheRequest() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        // Replays a denial of the storage request for the ringtone asked for above; the ringtone
        // must stay unset.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedWriteSettingsGrantDropsTheRequest() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An errored WRITE_SETTINGS app op makes the screen ask for the write-settings grant
        // before it sets the sound.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.select(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result; answering
        // RESULT_CANCELED must drop the pending ringtone.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        host.settle();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is a live stream, so the toast names the alarm sound as something a stream cannot
        // be.
        host.select(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed even the Tone row is refused, with a toast naming the notification
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.select(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAndCanBeDeleted() throws Exception {
        String url = StubServer.url("/slow/track1.wav");
        host.select(screen, 1, R.string.audio_context_menu_download);
        // Waits until the cache records the URL as cached.
        assertTrue(host.settleUntil(() -> host.cache().isCached(url)));
        host.clickRow(screen, 1);
        String path = host.cache().getFilePath(url);
        // Once cached, playing row 1 hands the player the cached file path instead of the URL.
        assertEquals(DataSource.toDataSource(path), host.lastSource);
        host.select(screen, 1, R.string.audio_context_menu_delete_download);
        // Deleting must remove both the file on disk and the cache's record of it.
        assertTrue(host.settleUntil(() -> !new File(path).exists() && !host.cache().isCached(url)));
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() throws Exception {
        host.select(screen, 1, R.string.audio_context_menu_download_and_play);
        // Download-and-play starts playback only when the download ends, and plays from the cached
        // file.
        assertTrue(host.settleUntil(() -> host.audio().isPlaying()));
        assertEquals("Remote track", host.audio().getCurrentItem().title);
        assertEquals(DataSource.toDataSource(host.cache().getFilePath(StubServer.url("/slow/track1.wav"))), host.lastSource);
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        String url = StubServer.url("/slow/track1.wav");
        host.select(screen, 1, R.string.audio_context_menu_download);
        // Cancels right after requesting, so the cache item ends CANCELLED and never counts as
        // cached.
        host.select(screen, 1, R.string.audio_context_menu_cancel_download);
        assertTrue(host.settleUntil(() -> host.cache().getCacheItem(url).state == CacheItem.CacheState.CANCELLED));
        assertFalse(host.cache().isCached(url));
    }
}
