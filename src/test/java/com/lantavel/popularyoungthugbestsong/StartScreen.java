/*
 * A Robolectric "test" run as a command: it finds the launcher activity named by -Dscreen in the
 * app's manifest, opens it through AppHost, waits until its list has an adapter and prints the
 * title, the rows and, if present, the control bar. With -Dtap it taps that row, waits until audio
 * plays and prints again.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): opens a screen the way the launcher does, with the local
 * server of stubs/ running, and prints what it shows. -Dscreen names the screen (default
 * Audio591480); -Dtap=N taps row N and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String name = System.getProperty("screen", "Audio591480");
        // Limited to this app's package, so only its own launcher entries are found.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launch, 0)) {
            // Matched on "." + name at the end of the class name, so "Audio591480" does not match
            // a class whose name only ends in it; if several match, the last one found wins.
            if (info.activityInfo.name.endsWith("." + name)) {
                intent = new Intent(launch).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (intent == null) throw new IllegalArgumentException("no launcher entry for " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = host.open(type, intent).get();
        // Rows are only printed once the list has an adapter.
        host.settleUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);
        print(screen);
        if (System.getProperty("tap") != null) {
            // A value that is not a number throws NumberFormatException here.
            host.clickRow(screen, Integer.parseInt(System.getProperty("tap")));
            // Waits until the tapped row has started playback, so the second print shows the
            // playing state.
            host.settleUntil(() -> host.audio().isPlaying());
            print(screen);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A missing adapter prints no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println((i + 1) + ". " + item.title + " - " + item.description);
        }
        // Audio591474 has no control bar.
        if (screen.findViewById(R.id.pause) == null) return;
        // A visible pause button means playback is running, so "[pause]" marks playing and
        // "[play]" marks stopped.
        String button = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "[play]";
        System.out.println("-- " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total) + "  " + button);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
