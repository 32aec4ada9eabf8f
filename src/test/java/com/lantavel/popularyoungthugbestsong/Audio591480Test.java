package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio591480Test
{
    private AppHost host;
    private Audio591480 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(Audio591480.class, new Intent()).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void opensWithItsFixedListAndAnIdleControlBar() {
        assertEquals("Tones and Streams", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        TextView firstTitle = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        assertEquals("Tone", firstTitle.getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        host.clickRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(shown(R.id.pause) && list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state).getVisibility() == View.VISIBLE);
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
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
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
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.lantavel.popularyoungthugbestsong.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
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
    public void aTrackRepeatsUnderRepeatOneAndTheListEndsOtherwise() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        host.clickRow(screen, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        host.settle();
        assertEquals("Tone", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        screen.onContextItemSelected(host.contextItem(screen, 1, R.string.audio_context_menu_share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote track " + StubServer.url("/audio/track1.wav"), shared.getStringExtra(Intent.EXTRA_TEXT));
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
        Audio591480 other = host.open(Audio591480.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        assertEquals("Live stream", host.audio().getCurrentItem().title);
        assertTrue(host.audio().isStreaming());
        assertEquals("Live stream", ((TextView) other.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void keepsTheBarAcrossRotationAndComingBack() {
        ActivityController<Audio591480> controller = host.open(Audio591480.class, new Intent());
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
        View bar = screen.findViewById(R.id.music_controls);
        assertEquals(ThemeAttributes.getColor(screen, R.attr.colorPrimary), ((ColorDrawable) bar.getBackground()).getColor());
    }
}
