/*
 * Robolectric tests of RemoteInfoTask against the local StubServer: one reads the SHOUTcast-style
 * status of the /live stream and checks every field, the other points it at /broken/ and expects
 * the error callback with the page's HTML. fetch() starts the task and polls until either callback
 * has filled the fields the assertions read.
 */
package com.lantavel.popularyoungthugbestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest
{
    /**
     * Set by onDownloadComplete; stays null if the task reports an error.
     */
    private ShoutcastInfo info;
    private String html;
    /**
     * Boxed so that null means the error callback has not run yet.
     */
    private Integer code;

    @Test
    public void readsTheLiveStreamsStatusPage() throws Exception {
        StubServer server = StubServer.start();
        server.setSong("Artist, Song, Part 2");
        // Holds a /live stream open while fetching, so the server counts one current listener and
        // one unique address; that is what the listener assertions rely on.
        HttpURLConnection listener = (HttpURLConnection) new URL(StubServer.url("/live")).openConnection();
        InputStream stream = listener.getInputStream();
        try {
            fetch(StubServer.url("/live"));
        } finally {
            stream.close();
            listener.disconnect();
            // The server is shared by the whole process, so the song is put back for later tests.
            server.setSong("Stub Tone");
        }

        assertNotNull(info);
        assertEquals("Artist, Song, Part 2", info.getSongTitle());
        assertEquals(1, info.status);
        assertTrue(info.currentListeners >= 1);
        assertTrue(info.peakListeners >= info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(StubServer.MAX_LISTENERS, info.maxListeners);
        assertEquals(StubServer.BITRATE, info.bitrate);
    }

    @Test
    public void reportsAPageThatIsNoStatusPageWithItsHtml() throws Exception {
        StubServer.start();
        fetch(StubServer.url("/broken/"));

        assertNotNull(code);
        // Either of the two error codes is accepted.
        assertTrue(code == -1 || code == -3);
        assertEquals("<html><body>no status here</body></html>", html);
    }

    private void fetch(String streamUrl) throws InterruptedException {
        new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
            @Override
            public void onDownloadComplete(ShoutcastInfo result) {
                info = result;
            }

            @Override
            public void onDownloadError(String page, int error) {
                html = page;
                code = error;
            }
        }).execute(streamUrl);
        // At most 200 rounds of 50 ms, about 10 s; on timeout it returns and the assertions fail
        // on the null fields.
        for (int i = 0; i < 200 && info == null && code == null; i++) {
            Thread.sleep(50);
            // Idling the main looper lets anything the task posted there run, including the
            // listener calls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
