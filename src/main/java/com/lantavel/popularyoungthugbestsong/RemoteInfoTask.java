/*
 * Downloads a stream server's status page off the calling thread and turns it into a ShoutcastInfo
 * or an error code. doInBackground does the request, cuts out the body and parses it. It returns a
 * Runnable that calls the listener, so the listener runs wherever TrackInfoTask runs that
 * Runnable, not inside the request code.
 */
package com.lantavel.popularyoungthugbestsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's SHOUTcast v1 status page: for the stream "http://host:port/live" it is
 * "http://host:port/live/7.html", for "http://host:port/" it is "http://host:port/7.html".
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
    /**
     * Error codes: -1 the reply has no &lt;body&gt;, -3 its body is not the status line (both pass
     * the reply's HTML); -2 the request failed (no HTML); a positive code is the HTTP status of a
     * reply other than 200 (no HTML).
     */
    public interface DownloadListener
    {
        void onDownloadComplete(ShoutcastInfo info);

        void onDownloadError(String html, int code);
    }

    private final DownloadListener listener;

    public RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls) {
        String url = urls[0].endsWith("/") ? urls[0].substring(0, urls[0].length() - 1) : urls[0];
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
            // A SHOUTcast v1 server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 seconds to connect and 15 seconds per read bound how long a silent server can
            // hold the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // A non-200 reply returns here; the finally block still disconnects.
                if (code != HttpURLConnection.HTTP_OK) return error(null, code);
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a timeout or a malformed URL (MalformedURLException is an
            // IOException), becomes code -2.
            return error(null, -2);
        }
        int start = html.indexOf("<body>");
        // The closing tag is searched from just past the opening one; when <body> is missing,
        // start is -1, and the check below rejects it.
        int end = html.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) return error(html, -1);
        // Only the text between exact lowercase <body> and </body> tags is parsed; a tag with
        // attributes or in upper case gives -1.
        final ShoutcastInfo info = ShoutcastInfo.parse(html.substring(start + "<body>".length(), end));
        if (info == null) return error(html, -3);
        return () -> listener.onDownloadComplete(info);
    }

    private Runnable error(final String html, final int code) {
        return () -> listener.onDownloadError(html, code);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole reply is decoded as UTF-8 after reading, so multibyte characters split
            // across 4096-byte reads stay intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
