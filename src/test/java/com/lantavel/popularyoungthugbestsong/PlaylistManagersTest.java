package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The managers that no screen starts, or whose fixed-list screen never sends them these: each
 * answers its own LOAD, EXPAND, SAVE and CANCEL intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    private static final String EXTRA = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";

    private static Playlist shell() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio591474/playlist_9", "Shell");
        return expander.build();
    }

    /**
     * EXPAND (saving after), SAVE, LOAD, then CANCEL followed by a LOAD that it cancels, all sent to
     * one instance; returns the broadcasts in order (an ERROR with its status).
     */
    private List<String> walk(Class<? extends Service> type, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.lantavel.popularyoungthugbestsong." + name + ".PlaylistManager.";
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591474_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591474_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591474_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591474_track_types)
                .putExtra(EXTRA + "FILENAME", name + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The manifest entry is what lets these intents reach the manager.
        assertNotNull(app.getPackageManager().resolveService(expand, 0));
        Service manager = Robolectric.buildService(type).create().get();
        int id = 0;
        for (Intent intent : new Intent[] {
                expand,
                new Intent(prefix + "action.SAVE", null, app, type).putExtra(EXTRA + "FILENAME", name + ".json"),
                new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", name + ".json"),
                new Intent(prefix + "action.CANCEL", null, app, type),
                new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", name + ".json")}) {
            manager.onStartCommand(intent, 0, ++id);
            // The CANCEL goes in once the work before it has answered.
            if (id == 3) settleUntil(heard, 4);
        }
        settleUntil(heard, 5);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return heard;
    }

    /** Runs the main looper (where the broadcasts are delivered) until that many have come, at most 10 s. */
    private static void settleUntil(List<String> heard, int count) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static final List<String> ANSWERS = Arrays.asList(
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_LOADING");

    @Test
    public void audio590803ManagerAnswersItsIntents() throws Exception {
        Audio590803_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audio590803_PlaylistManager.class, "Audio590803"));
        assertEquals(4, Audio590803_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void audioplayerManagerAnswersItsIntents() throws Exception {
        Audioplayer_1599712145_f0a16fac0f_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audioplayer_1599712145_f0a16fac0f_PlaylistManager.class, "Audioplayer_1599712145_f0a16fac0f"));
        assertEquals(4, Audioplayer_1599712145_f0a16fac0f_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void audio590810ManagerAnswersItsIntents() throws Exception {
        Audio590810_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audio590810_PlaylistManager.class, "Audio590810"));
    }

    @Test
    public void audio591474ManagerAnswersItsIntents() throws Exception {
        Audio591474_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audio591474_PlaylistManager.class, "Audio591474"));
    }

    @Test
    public void audio591480ManagerAnswersItsIntents() throws Exception {
        Audio591480_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audio591480_PlaylistManager.class, "Audio591480"));
    }

    @Test
    public void audio591522ManagerAnswersItsIntents() throws Exception {
        Audio591522_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audio591522_PlaylistManager.class, "Audio591522"));
    }
}
