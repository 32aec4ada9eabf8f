/*
 * Stand-in for the outside servers the app talks to: a small HTTP server on 127.0.0.1 that serves
 * audio files (with their length, and a slow one), a SHOUTcast-style live stream with its /7.html
 * status page (and a broken one), an RSS 2.0 podcast feed whose enclosures point back here, an HTML
 * page and 404s. Everything it answers is made from its own state; nothing is canned per test.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer
{
    public static final int DEFAULT_PORT = 8790;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    /** A live stream ends by itself after this long, so no request loop runs unbounded. */
    static final long STREAM_LIMIT_MILLIS = 120000;

    private static StubServer running;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int peakListeners;
    private volatile String song = "Stub Tone";
    private volatile boolean feedBroken;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server on its port once per process (later calls return the running one). */
    public static synchronized StubServer start() throws IOException {
        if (running == null) running = new StubServer(Integer.getInteger("stub.port", DEFAULT_PORT));
        return running;
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + Integer.getInteger("stub.port", DEFAULT_PORT) + path;
    }

    public void setSong(String song) {
        this.song = song;
    }

    /** While broken, the feed answers with a page that is not RSS. */
    public void setFeedBroken(boolean broken) {
        feedBroken = broken;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stub server on " + url("/"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/")) {
                send(exchange, 200, "audio/wav", tone(2));
            } else if (path.startsWith("/slow/")) {
                sendSlowly(exchange, tone(20));
            } else if (path.equals("/live/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/broken/7.html")) {
                send(exchange, 200, "text/html", "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live") || path.equals("/broken")) {
                stream(exchange);
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, feedBroken ? "text/html" : "application/rss+xml",
                        (feedBroken ? "<html><body>gone</body></html>" : feed()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", "<html><body>a page, not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        for (int offset = 0; offset < body.length; offset += 8192) {
            out.write(body, offset, Math.min(8192, body.length - offset));
            out.flush();
            pause(100);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", song);
            // A SHOUTcast v1 server answers a stream request with an "ICY 200 OK" status line;
            // this stub sends a plain HTTP 200 whose body is chunked, because the length given is
            // 0.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = tone(1);
            long end = System.currentTimeMillis() + STREAM_LIMIT_MILLIS;
            while (System.currentTimeMillis() < end) {
                out.write(chunk);
                out.flush();
                pause(1000);
            }
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** SHOUTcast v1 order: current listeners, status, peak, max, unique listeners, bitrate, song. */
    synchronized String statusPage() {
        // The status field here is always 1; a SHOUTcast server reports 0 while no source is
        // feeding the stream.
        return "<html><body>" + listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + song + "</body></html>";
    }

    private static String feed() {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            // The last episode comes from the slow path, so its download can be cancelled.
            boolean slow = i == 3;
            items.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Episode ").append(i).append(" of the stub feed</description>")
                    .append("<enclosure url=\"").append(url((slow ? "/slow/episode" : "/audio/episode") + i + ".wav"))
                    .append("\" type=\"audio/wav\" length=\"").append(tone(slow ? 20 : 2).length).append("\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Stub feed</title>"
                + items + "</channel></rss>";
    }

    /** A 440 Hz tone as 8 kHz 8-bit mono WAV. */
    static byte[] tone(int seconds) {
        int samples = 8000 * seconds;
        byte[] wav = new byte[44 + samples];
        byte[] header = ("RIFF....WAVEfmt ").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, wav, 0, header.length);
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        wav[20] = 1; // PCM
        wav[22] = 1; // mono
        putInt(wav, 24, 8000);
        putInt(wav, 28, 8000);
        wav[32] = 1;
        wav[34] = 8;
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        return wav;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
