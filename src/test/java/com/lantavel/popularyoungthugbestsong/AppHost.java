/*
 * Stands in for the Android system so one test can drive screens, services and playback in a
 * single process. The constructor resets process-wide state, starts the stub server and creates
 * the bound services. After that, every action helper (open, click, menu, select, clickRow) ends
 * in settle. settle alternates running the main looper with handing queued start intents to the
 * instances kept in running. settleUntil repeats settle while background threads finish, and the
 * row helpers scroll and lay out the RecyclerView before touching a row.
 */
package com.lantavel.popularyoungthugbestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * Plays the Android host's part for the app under Robolectric: runs the services the app starts
 * and binds (each started service gets its intents; the bound ones are single instances), tells
 * the MediaPlayer shadow each source's length, and runs the main looper while background work
 * finishes. The classes it runs are the app's own.
 */
public final class AppHost
{
    /**
     * Length in milliseconds that the MediaPlayer shadow reports for every source except the live
     * stream; screens show it as "0:02" and use it as the seek bar maximum.
     */
    public static final int TRACK_MILLIS = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    /** The last source a MediaPlayer was given. */
    public volatile DataSource lastSource;
    /**
     * One instance per service class. bindable puts the bound services here once. A started
     * service is replaced by a fresh one only after it has stopped itself.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * The intent that reaches each bound service; deliver compares queued intents against these to
     * tell a bind from a start.
     */
    private final Map<Class<?>, Intent> bindIntents = new HashMap<Class<?>, Intent>();
    /**
     * Counted across all services for the host's whole life, so the first delivery gets start id
     * 1.
     */
    private int startId;

    public AppHost() throws Exception {
        // The reset comes before anything of this test can register a receiver or read a playlist
        // left over from the previous test.
        freshProcess();
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final DataSource live = DataSource.toDataSource(StubServer.url("/live"));
        // Every source a MediaPlayer is handed passes through this provider, which records it so a
        // test can tell a cached file from the remote URL.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A live stream goes on for an hour; a file or asset lasts two seconds.
                lastSource = source;
                return new ShadowMediaPlayer.MediaInfo(source.equals(live) ? 3600000 : TRACK_MILLIS, 0);
            }
        });
        // Both bound services exist from the start and are never replaced, so cache() and audio()
        // return them even before any screen binds.
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        bindable(AudioService.class, new Intent("com.lantavel.popularyoungthugbestsong.audio.action.START", null, app, AudioService.class));
    }

    /**
     * Each test is a new app process: the support library's LocalBroadcastManager, which keeps one
     * instance for the process, starts again without the receivers of the last test's services.
     */
    static void freshProcess() throws Exception {
        // The support library keeps its singleton in this private static field; clearing it makes
        // the next getInstance build a manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The playlist managers' current playlists are process state too.
        for (String screen : new String[] {"Audio590803", "Audio590810", "Audio590886", "Audio591474", "Audio591476",
                "Audio591480", "Audio591520", "Audio591522", "Audioplayer_1599712145_f0a16fac0f"}) {
            try {
                // Each named screen's manager class is looked up in the Playlist package, and
                // every static Playlist field in it is set to null.
                for (Field field : Class.forName(Playlist.class.getPackage().getName() + "." + screen + "_PlaylistManager").getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in the build
            }
        }
    }

    /** A service that the app binds to with that intent: one instance, created now. */
    private void bindable(Class<? extends Service> type, Intent bindIntent) {
        Service service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        bindIntents.put(type, bindIntent);
        // Robolectric answers a bindService whose intent matches bindIntent with this component
        // and the binder from onBind, so the app connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type), service.onBind(null));
    }

    public AudioCacheService cache() {
        return (AudioCacheService) running.get(AudioCacheService.class);
    }

    public AudioService audio() {
        return (AudioService) running.get(AudioService.class);
    }

    public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible; settle then delivers
        // the service starts this queued.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Hands every started service its intents and runs the main looper until things are quiet. */
    public void settle() {
        ShadowApplication shadow = shadowOf(app);
        // Counts consecutive passes that found no queued start intent; a delivery resets it,
        // because the service may queue more work.
        int quiet = 0;
        // Stops after five quiet passes in a row, each followed by a 10 ms sleep so background
        // threads can post results, or after 400 passes in all if intents keep coming.
        for (int i = 0; i < 400 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                quiet++;
                pause(10);
                continue;
            }
            quiet = 0;
            deliver(intent);
        }
    }

    /** Settles until the condition holds (or 10 s pass) and returns it. */
    public boolean settleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because the awaited work runs on real background
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            // The condition is called again for the return value, so a condition that turns true
            // right at the deadline still counts; the caller asserts the result.
            if (condition.call() || System.currentTimeMillis() > end) return condition.call();
            pause(20);
        }
    }

    /** The text of a TextView on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether a view on the screen is shown. */
    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The number of rows in the screen's list; 0 while it has no adapter. */
    public static int rows(Activity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The view of a row of the screen's list that is laid out. */
    public static View row(Activity screen, int position) {
        // The holder is null for a position that is not laid out, and then this throws; clickRow
        // and contextItem scroll the row into view first.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a view on the screen and settles. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Clicks an options menu item and settles. */
    public void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses a row, selects the context menu entry with that text and settles. */
    public void select(Activity screen, int row, int entryRes) throws Exception {
        screen.onContextItemSelected(contextItem(screen, row, entryRes));
        settle();
    }

    /** Shows the track info dialog of a row and returns it once it is showing. */
    public Dialog trackInfo(Activity screen, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so each look starts afresh.
        screen.removeDialog(2);
        // select settles once; settleUntil then keeps settling for up to 10 s while the app's
        // background lookup fills and shows the dialog.
        select(screen, row, R.string.audio_context_menu_track_info);
        settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a TextView in the dialog; "" while the view is hidden. */
    public static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as "", so tests can assert that the app left a section out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Records the broadcasts of the playlist manager whose actions start with that prefix (e.g.
     * "...Audio590886.PlaylistManager."): each as its name after "broadcast.", with ":STATUS" when
     * it carries a status. Returns the live list of what has been heard.
     */
    public List<String> listen(final String managerPrefix) {
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(managerPrefix + "broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only because the filter lists it; one
        // without categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.lantavel.popularyoungthugbestsong.PlaylistManager.extra.STATUS");
                // Example: with prefix "...Audio590886.PlaylistManager.", the action
                // "...Audio590886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with status STALE
                // is recorded as "PLAYLIST_NOT_LOADED:STALE".
                heard.add(intent.getAction().substring((managerPrefix + "broadcast.").length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // The receiver stays registered until the next AppHost clears the broadcast manager, and
        // the list keeps filling as broadcasts arrive, so tests poll it through settleUntil.
        return heard;
    }

    /** Long-presses a row of the screen's list and returns the context menu entry with that text. */
    public MenuItem contextItem(Activity screen, int row, int titleRes) throws Exception {
        RecyclerView list = scrollTo(screen, row);
        // ContextMenuBuilder is Android's internal menu class and is not public API, so it is made
        // by reflection; it collects the entries the row adds.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        // createContextMenu lets the row view and its listener fill the menu as a long press
        // would, without showing any popup.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        // Returns null when no entry carries that title; select then passes null on to
        // onContextItemSelected.
        return null;
    }

    /** Scrolls the row into view; a list that is being redrawn gets a few passes of the looper. */
    private RecyclerView scrollTo(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Makes at most 20 passes and stops as soon as the row has a view holder; if it still has
        // none after that, callers that read the holder throw NullPointerException.
        for (int i = 0; i < 20 && list.findViewHolderForAdapterPosition(row) == null; i++) {
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            // Measuring and laying out again at the list's current size makes the RecyclerView act
            // on scrollToPosition now instead of waiting for a frame.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        return list;
    }

    public void clickRow(Activity screen, int row) {
        RecyclerView list = scrollTo(screen, row);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private void deliver(Intent intent) {
        try {
            // The intent's explicit component names the service class, so every intent the tests
            // start must name its class.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // filterEquals ignores extras, so a start intent with the same action, data, type,
            // categories and component as a bind intent is skipped as a bind too.
            Service service = running.get(type);
            // Robolectric lists a bind among the started services; binding starts nothing.
            if (bindIntents.containsKey(type) && intent.filterEquals(bindIntents.get(type))) return;
            // A started service keeps getting the intents until it stops itself.
            if (service == null || !bindIntents.containsKey(type) && shadowOf(service).isStoppedBySelf()) {
                // The new instance is built with the intent and created before it gets the start,
                // as happens after the earlier instance stopped itself.
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                running.put(type, service);
            }
            // Flags 0 marks a plain first delivery, not a redelivery or retry.
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // If the intent names a class that cannot be loaded, settle fails with an exception
            // instead of dropping the intent.
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the settle loop itself
            // carries on.
            Thread.currentThread().interrupt();
        }
    }
}
