/*
 * Robolectric tests that drive each of the nine PlaylistManager services through its own intents
 * and record, as short strings, the local broadcasts it sends back. walk() sends EXPAND, SAVE,
 * LOAD, CANCEL and a second LOAD to one service instance and compares what it heard with ANSWERS;
 * the other tests start services through AppHost and poll for the broadcasts they expect. The
 * playlists live in static fields of the manager classes, so each test sets them through MANAGERS
 * or a direct setter before sending anything. Broadcasts only arrive while the main looper is
 * idled, which is why every wait pumps it.
 */
package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.StubServer;

/**
 * The managers that no screen starts, or whose fixed-list screen never sends them these: each
 * answers its own LOAD, EXPAND, SAVE and CANCEL intents.
 * All nine hand an expanded playlist on to a player waiting for it, and report an unreadable file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts carry a
     * per-manager prefix (see prefix()).
     */
    private static final String EXTRA = "com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.";

    private static Playlist shell() {
        // The default id matches the Audio591474 track arrays that expandIntent always uses.
        return shell("Audio591474/playlist_9");
    }

    private static Playlist shell(String id) {
        // Only an id and the title "Shell" are given before build(), and no tracks; the later
        // tests expect EXPAND to fill it to 4 tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Shell");
        return expander.build();
    }

    /** Each of the nine managers, with how its current playlist is set. */
    private static final Map<Class<? extends Service>, Consumer<Playlist>> MANAGERS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps this insertion order, so the loops below visit the managers in this
        // order and stop at the first that fails.
        MANAGERS.put(Audio590803_PlaylistManager.class, Audio590803_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put(Audio590810_PlaylistManager.class, Audio590810_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put(Audio590886_PlaylistManager.class, Audio590886_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put(Audio591474_PlaylistManager.class, Audio591474_PlaylistManager::setCurrentPlaylist);
        // Audio591476 exposes setLastLoadedPlaylist rather than setCurrentPlaylist; the Consumer
        // lets the loops treat both the same way.
        MANAGERS.put(Audio591476_PlaylistManager.class, Audio591476_PlaylistManager::setLastLoadedPlaylist);
        MANAGERS.put(Audio591480_PlaylistManager.class, Audio591480_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put(Audio591520_PlaylistManager.class, Audio591520_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put(Audio591522_PlaylistManager.class, Audio591522_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put(Audioplayer_1599712145_f0a16fac0f_PlaylistManager.class, Audioplayer_1599712145_f0a16fac0f_PlaylistManager::setCurrentPlaylist);
    }

    private static String prefix(Class<?> type) {
        // Audio590803_PlaylistManager gives
        // "com.lantavel.popularyoungthugbestsong.Audio590803.PlaylistManager.". walk() builds the
        // same string from its name argument, so the two agree only when that name is the simple
        // name without "_PlaylistManager".
        return "com.lantavel.popularyoungthugbestsong." + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    /** An EXPAND from the four Audio591474 track arrays, saving after under the manager's name. */
    private static Intent expandIntent(Context app, Class<?> type, String name) {
        // Every manager gets the Audio591474 arrays whatever its own type. SAVE_AFTER_EXPANDING is
        // why ANSWERS holds two PLAYLIST_SAVED: one from this EXPAND and one from the SAVE that
        // follows.
        return new Intent(prefix(type) + "action.EXPAND", null, app, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591474_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591474_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591474_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591474_track_types)
                .putExtra(EXTRA + "FILENAME", name + ".json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * EXPAND (saving after), SAVE, LOAD, then CANCEL followed by a LOAD that it cancels, all sent to
     * one instance; returns the broadcasts in order (an ERROR with its status).
     */
    private List<String> walk(Class<? extends Service> type, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built from name rather than type, so the filter below only hears this manager if name
        // matches prefix(type).
        String prefix = "com.lantavel.popularyoungthugbestsong." + name + ".PlaylistManager.";
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        // These five suffixes are all a manager is expected to send; anything else is not
        // recorded.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent filter must hold every category an intent carries, so this lets broadcasts
        // that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action "...Audio590803.PlaylistManager.broadcast.ERROR" with STATUS
                // "CANCELLED_LOADING" is recorded as "ERROR CANCELLED_LOADING", and a broadcast
                // with no STATUS as its suffix alone.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        };
        // Registered before the first intent is sent, so the first answer cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent expand = expandIntent(app, type, name);
        // The manifest entry is what lets these intents reach the manager.
        assertNotNull(app.getPackageManager().resolveService(expand, 0));
        // onStartCommand is called on this one instance directly, so all five intents reach the
        // same object instead of going through startService.
        Service manager = Robolectric.buildService(type).create().get();
        int id = 0;
        for (Intent intent : new Intent[] {
                expand,
                new Intent(prefix + "action.SAVE", null, app, type).putExtra(EXTRA + "FILENAME", name + ".json"),
                new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", name + ".json"),
                new Intent(prefix + "action.CANCEL", null, app, type),
                new Intent(prefix + "action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", name + ".json")}) {
            // Start ids run 1 to 5 in sending order.
            manager.onStartCommand(intent, 0, ++id);
            // The CANCEL goes in once the work before it has answered.
            if (id == 3) settleUntil(heard, 4);
        }
        // settleUntil never fails by itself; if fewer than five answers come, the assertEquals on
        // the returned list reports it.
        settleUntil(heard, 5);
        // Unregistered so this receiver stops adding to heard once the list is returned.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return heard;
    }

    /** Runs the main looper (where the broadcasts are delivered) until that many have come, at most 10 s. */
    private static void settleUntil(List<String> heard, int count) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit; it returns quietly on timeout.
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            // idle() runs what is queued on the main looper, and the sleep gives the service's
            // other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * One entry per broadcast: EXPAND gives EXPANDED and SAVED, SAVE gives SAVED, LOAD gives
     * LOADED, CANCEL sends nothing it hears, and the LOAD after it ends as an ERROR.
     */
    private static final List<String> ANSWERS = Arrays.asList(
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR CANCELLED_LOADING");

    @Test
    public void audio590803ManagerAnswersItsIntents() throws Exception {
        // Set before walk() because the manager keeps its playlist in a static field that EXPAND
        // works on.
        Audio590803_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(ANSWERS, walk(Audio590803_PlaylistManager.class, "Audio590803"));
        // Four tracks, one per entry of the Audio591474 arrays the EXPAND used.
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

    /**
     * The player is asked for the second track of a playlist it does not have, and the request it
     * sends to get that playlist is the manager's EXPAND of the empty shell: it plays that track of
     * the expanded list.
     */
    @Test
    public void theWaitingPlayerGetsTheExpandedPlaylist() throws Exception {
        AppHost host = new AppHost();
        for (Map.Entry<Class<? extends Service>, Consumer<Playlist>> manager : MANAGERS.entrySet()) {
            String name = manager.getKey().getSimpleName();
            // Here name keeps the "_PlaylistManager" suffix, e.g.
            // "Audio590803_PlaylistManager/playlist_9", unlike the names passed to walk().
            String id = name + "/playlist_9";
            // Gives the manager an empty playlist with the id the player is asked for, so the
            // EXPAND carried in the PendingIntent fills that one.
            manager.getValue().accept(shell(id));
            List<String> heard = host.listen(prefix(manager.getKey()));
            // Flag 0 creates or reuses a PendingIntent; its request code comes from
            // RequestCodes.next().
            PendingIntent expand = PendingIntent.getService(host.app, RequestCodes.next(), expandIntent(host.app, manager.getKey(), name), 0);
            // Track index 1 is the second track, which the last assertion expects at the stub
            // server's /audio/1.wav.
            host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, expand));
            // The name in each assertion message tells which manager failed.
            assertTrue(name, host.settleUntil(() -> heard.contains("PLAYLIST_EXPANDED")));
            assertEquals(name, 4, host.audio().getPlaylist().size());
            assertEquals(name, StubServer.url("/audio/1.wav"), host.audio().getCurrentItem().uri);
        }
    }

    /** A playlist file left empty (a save cut short) is a loading error, not a load that never ends. */
    @Test
    public void anEmptyPlaylistFileIsALoadingError() throws Exception {
        AppHost host = new AppHost();
        // Creates a zero-length file in the app's files directory, the file a LOAD with FILENAME
        // "empty.json" reads.
        new FileOutputStream(host.app.getFileStreamPath("empty.json")).close();
        // Only the classes are used here; no playlist is set before the LOAD.
        for (Class<? extends Service> type : MANAGERS.keySet()) {
            List<String> heard = host.listen(prefix(type));
            host.app.startService(new Intent(prefix(type) + "action.LOAD", null, host.app, type).putExtra(EXTRA + "FILENAME", "empty.json"));
            // Waits for the first broadcast; the next line then requires it to be the only one.
            assertTrue(type.getSimpleName(), host.settleUntil(() -> !heard.isEmpty()));
            assertEquals(type.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
        }
    }
}
