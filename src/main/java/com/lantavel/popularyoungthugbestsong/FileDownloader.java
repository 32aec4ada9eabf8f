/*
 * Handles each started request on the IntentService worker thread, in arrival order. A download
 * request is answered at once from an existing file, or fetched into a sibling .part file that is
 * renamed to the target only when complete. Every reply is a local broadcast whose action is
 * BROADCAST plus a state name and which carries all the request's extras, so receivers can match
 * it to its request. Cancels skip the queue through a thread-safe set shared by onStartCommand,
 * which runs on the main thread, and the read loop on the worker thread.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and answers with local
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR that carry the request's extras.
 * The action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.lantavel.popularyoungthugbestsong.FileDownloader.action.CANCEL";
    private static final String BROADCAST     = "com.lantavel.popularyoungthugbestsong.FileDownloader.broadcast.";
    private static final String EXTRA         = "com.lantavel.popularyoungthugbestsong.extra.";

    /**
     * A concurrent set is needed because onStartCommand adds to it on the main thread while the
     * worker thread reads it once per buffer.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager localBroadcast;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Made once per service instance and used for every reply of every request.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once, so that the running download stops between two reads. The
        // note is dropped when the cancel itself comes off the queue, after the downloads before it.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The same extra keys both kinds of intent, so a cancel must name exactly the FROM_URI of
        // the download it stops.
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Any download for this URI queued after the cancel runs normally, because the note is
            // gone by the time it is handled.
            cancelled.remove(fromUri);
        }
        else
        {
            download(intent, fromUri);
        }
    }

    private Intent reply(Intent request, String name)
    {
        // putExtras copies every request extra into the reply, such as FROM_URI and TO_PATH, so
        // receivers need not track requests themselves.
        return (new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    private void error(Intent request, String message)
    {
        // The message is readable text, for example "HTTP 404 Not Found: " followed by the URI, or
        // the IOException's toString.
        localBroadcast.sendBroadcast(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void download(Intent request, String fromUri)
    {
        // TO_PATH is required. The target is written only through the rename below, so a partial
        // download never sits at that path.
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;

        // Without OVERWRITE an existing file counts as done and no connection is opened. Only its
        // existence is checked, not its size.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
        {
            localBroadcast.sendBroadcast(reply(request, "DOWNLOADED"));
            return;
        }
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Each timeout is 15 seconds. A stalled read then throws SocketTimeoutException, an
            // IOException handled by the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

            // getResponseCode sends the request. Any status but 200 is reported as ERROR before
            // the .part file is created, so there is nothing to remove.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> badTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            if (code != HttpURLConnection.HTTP_OK)
            {
                error(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            // Only the media type is compared, lower-cased with parameters removed. For example,
            // "Text/HTML; charset=UTF-8" becomes "text/html" before lookup. The list must hold
            // lower-case entries to match.
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                error(request, "Not an audio file (" + type + "): " + fromUri);
                return;
            }
            // DOWNLOADING is sent only after the status and type checks pass, so receivers never
            // see it for a rejected response.
            localBroadcast.sendBroadcast(reply(request, "DOWNLOADING"));

            // getContentLength is -1 when the server sends no length. The total > 0 test below
            // then suppresses every PROGRESS broadcast.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try
            {
                // A cancel is checked after each read and before its write, so the last chunk read
                // is dropped and the loop ends within one buffer of the cancel.
                for (int n = in.read(buffer); n > 0 && !cancelled.contains(fromUri); n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is sent at most once per 250 ms, plus always at the last byte. For
                    // a 20000-byte body read in 8192-byte chunks arriving quickly: 8192 is
                    // reported because lastReport starts at 0, 16384 is skipped, and 20000 is
                    // reported because done equals total.
                    if (total > 0 && (done == total || System.currentTimeMillis() - lastReport >= 250))
                    {
                        lastReport = System.currentTimeMillis();
                        localBroadcast.sendBroadcast(reply(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // The note is tested again because the loop also ends at end of stream. A cancel
            // arriving after the last read still discards the finished file.
            if (cancelled.contains(fromUri))
            {
                part.delete();
                localBroadcast.sendBroadcast(reply(request, "CANCELLED"));
            }
            else
            if (part.renameTo(file))
            {
                localBroadcast.sendBroadcast(reply(request, "DOWNLOADED"));
            }
            else
            {
                error(request, "Unable to write " + file);
            }
        }
        catch (IOException e)
        {
            // Removes whatever part was written before the failure, so a retry starts from an
            // empty file.
            part.delete();
            error(request, e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns for a bad status or type.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
