package com.lantavel.popularyoungthugbestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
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
    public static final int TRACK_MILLIS = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    private int startId;

    public AppHost() throws Exception {
        StubServer.start();
        final DataSource live = DataSource.toDataSource(StubServer.url("/live"));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A live stream goes on for an hour; a file or asset lasts two seconds.
                return new ShadowMediaPlayer.MediaInfo(source.equals(live) ? 3600000 : TRACK_MILLIS, 0);
            }
        });
        bindable(AudioService.class);
    }

    /** A service that screens bind to: one instance, created now. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T bindable(Class<T> type) {
        T service = (T) running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        }
        return service;
    }

    public AudioService audio() {
        return (AudioService) running.get(AudioService.class);
    }

    public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Hands every started service its intents and runs the main looper until things are quiet. */
    public void settle() {
        ShadowApplication shadow = shadowOf(app);
        int quiet = 0;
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
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.call() || System.currentTimeMillis() > end) return condition.call();
            pause(20);
        }
    }

    /** Long-presses a row of the screen's list and returns the context menu entry with that text. */
    public MenuItem contextItem(Activity screen, int row, int titleRes) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    public void clickRow(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
