/*
 * Robolectric tests that open the Audio591474 screen through AppHost, wait until its recycler
 * lists four rows, then check the title, the saved playlist file and the track-info dialog of
 * single rows. Each test gets a fresh host and screen from the @Before method. The file checks
 * first register tag values with ShadowMediaMetadataRetriever under a data source built from the
 * row's URL, and then ask the host for the dialog of a row index.
 */
package com.lantavel.popularyoungthugbestsong;

import static com.lantavel.popularyoungthugbestsong.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio591474Test
{
    private AppHost host;
    private Audio591474 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = openScreen();
    }

    /**
     * Opening alone is not enough, because the adapter is filled after the activity starts.
     * settleUntil keeps the host running until an adapter exists and reports exactly four items,
     * and every test relies on that wait before it reads rows.
     */
    private Audio591474 openScreen() throws Exception {
        final Audio591474 opened = host.open(Audio591474.class, new Intent()).get();
        host.settleUntil(() -> list(opened).getAdapter() != null && list(opened).getAdapter().getItemCount() == 4);
        return opened;
    }

    private static RecyclerView list(Audio591474 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @Test
    public void opensWithTheListItsManagerExpandsAndSavesThenLoadsTheSavedCopy() throws Exception {
        assertEquals("Track Info", screen.getTitle().toString());
        RecyclerView list = list(screen);
        assertEquals(4, list.getAdapter().getItemCount());
        TextView firstTitle = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        assertEquals("Tone", firstTitle.getText().toString());
        // The first open ends with the manager reporting SAVED and the JSON file on disk. A second
        // open finds that file and reports FRESH instead, still with the same four rows.
        assertEquals(PlaylistStatus.SAVED, Audio591474_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio591474_playlist.json").exists());
        Audio591474 again = openScreen();
        assertEquals(PlaylistStatus.FRESH, Audio591474_PlaylistManager.getStatus(again));
        assertEquals(4, list(again).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheStatsOfTheLiveStreamOrThePlainDialogForABrokenOne() throws Exception {
        // Row 2 is the live stream: its title ends with the name taken from the status page, and
        // the stats line starts with the online status string.
        Dialog dialog = host.trackInfo(screen, 2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stub Tone"));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("The local server's live stream", text(dialog, R.id.description_text));
        // Row 3 points at a broken status page, so the dialog keeps the plain title with empty
        // stats, and the screen stores the failing URL in lastBadHtml.
        dialog = host.trackInfo(screen, 3);
        assertEquals("Off-air stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(StubServer.url("/broken"), screen.lastBadHtml);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheTitleOfAnAsset() throws Exception {
        String url = StubServer.url("/audio/1.wav");
        // The key is the same URL with an empty header map; only a data source equal to the one
        // the screen opens makes the retriever return these two tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stubs");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-ins");
        Dialog dialog = host.trackInfo(screen, 1);
        assertEquals("Remote file", text(dialog, R.id.title_text));
        assertEquals("The Stubs", text(dialog, R.id.artist_text));
        assertEquals("Stand-ins", text(dialog, R.id.album_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // Row 0 is packaged with the app, and only the list's own title and description are
        // checked for it.
        dialog = host.trackInfo(screen, 0);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("A tone packaged with the app", text(dialog, R.id.description_text));
    }
}
