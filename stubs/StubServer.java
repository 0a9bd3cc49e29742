/*
 * Stand-in for the outside servers the app talks to, which cannot be reached from this machine:
 * the podcast feed host (the RSS feed and its episode files) and the live stream server (the
 * stream with its icy-* headers and its SHOUTCAST-style status page 7.html). It is not part of
 * the app. JDK only; binds 127.0.0.1.
 *
 * Run:   java stubs/StubServer.java [port]        (default port 8089), from the repository root:
 *        the episode files are read from stubs/episodes/ under the working directory.
 * Tests: HttpServer server = stubs.StubServer.start(port); ... server.stop(0);
 *
 * Endpoints:
 *   /podcast.xml      RSS 2.0 feed (itunes namespace) with 3 items whose enclosures point at
 *                     http://127.0.0.1:<port>/episodes/<n>.mp3
 *   /episodes/<n>.mp3 the file stubs/episodes/<n>.mp3, n = 1..3: a short MP3 (ID3v2.3 tag with
 *                     the item's title, artist, album and year, then about 2 s of silent MPEG-1
 *                     Layer III frames, 128 kbps)
 *   /live             a live stream: icy-name, icy-br, icy-genre headers, then about 3 s of
 *                     MP3 frames sent at playback pace, then the connection closes
 *   /7.html           status of /live: "current,status,peak,max,unique,bitrate,song title"
 *                     counted from the /live requests (current = being served now, peak = most
 *                     at once, max = slots, unique = distinct client addresses)
 *   /down/live        a live stream whose status page is down (same stream as /live)
 *   /down/7.html      503 Service Unavailable
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

    public static final int DEFAULT_PORT = 8089;

    // MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono: 144 * 128000 / 44100 = 417 bytes per frame
    private static final int FRAME_SIZE = 417;
    private static final double FRAME_SECONDS = 1152.0 / 44100.0;
    private static final int BITRATE_KBPS = 128;

    private static final String[][] EPISODES = {
        // title, description, pubDate (RFC 822), author; the file is stubs/episodes/<n>.mp3
        {"Episode 1: Welcome", "The first episode of the stub podcast.",
            "Mon, 06 Jan 2025 08:00:00 +0000", "Stub Host"},
        {"Episode 2: Second Thoughts", "The second episode of the stub podcast.",
            "Mon, 13 Jan 2025 08:00:00 +0000", "Stub Host"},
        {"Episode 3: Third Time", "The third episode of the stub podcast.",
            "Mon, 20 Jan 2025 08:00:00 +0000", "Stub Host"},
    };
    private static final Path EPISODE_DIR = Paths.get("stubs", "episodes");
    private static final double EPISODE_SECONDS = 2.0;

    static final String STREAM_NAME = "Stub Live Stream";
    static final String STREAM_GENRE = "Various";
    static final String STREAM_SONG_TITLE = "Stub Artist - Silence";
    static final double STREAM_SECONDS = 3.0;
    // Listener slots of the stream; requests beyond them are refused like a full server does
    static final int MAX_LISTENERS = 32;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port; read it from getAddress()).
     * Its threads are daemons; stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final int boundPort = server.getAddress().getPort();
        LiveStream live = new LiveStream();
        LiveStream downLive = new LiveStream();

        server.createContext("/podcast.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exactPath(exchange, "/podcast.xml")) {
                    return;
                }
                send(exchange, 200, "application/rss+xml; charset=UTF-8",
                        feed(boundPort).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/episodes/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                int n = -1;
                if (path.matches("/episodes/[0-9]+\\.mp3")) {
                    n = Integer.parseInt(path.substring("/episodes/".length(), path.length() - 4));
                }
                if (n < 1 || n > EPISODES.length) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(episodeFile(n)));
            }
        });
        server.createContext("/live", live);
        server.createContext("/7.html", new StatusPage(live));
        server.createContext("/down/live", downLive);
        server.createContext("/down/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 503, "text/html; charset=UTF-8",
                        "<html><body>503 Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });

        // A stream being served must not hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
        return server;
    }

    /** A live stream mount with its listener counters. */
    static final class LiveStream implements HttpHandler {
        private int current;
        private int peak;
        private final Set<String> addresses = new HashSet<String>();

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            boolean full;
            synchronized (this) {
                full = current >= MAX_LISTENERS;
                if (!full) {
                    current++;
                    peak = Math.max(peak, current);
                    addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
                }
            }
            if (full) {
                send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
                exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
                exchange.getResponseHeaders().set("icy-genre", STREAM_GENRE);
                exchange.getResponseHeaders().set("icy-pub", "0");
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                // No length: a stream runs until the server closes it.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                byte[] frame = silentFrame();
                int frames = (int) Math.round(STREAM_SECONDS / FRAME_SECONDS);
                long start = System.nanoTime();
                for (int i = 0; i < frames; i++) {
                    body.write(frame);
                    body.flush();
                    long due = start + (long) ((i + 1) * FRAME_SECONDS * 1e9);
                    long wait = (due - System.nanoTime()) / 1000000L;
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (IOException e) {
                // the listener hung up
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (this) {
                    current--;
                }
                exchange.close();
            }
        }

        synchronized String statusLine() {
            return current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + ","
                    + BITRATE_KBPS + "," + STREAM_SONG_TITLE;
        }
    }

    /** The SHOUTCAST-style 7.html page of a stream mount. */
    static final class StatusPage implements HttpHandler {
        private final LiveStream stream;

        StatusPage(LiveStream stream) {
            this.stream = stream;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String page = "<html><body>" + escape(stream.statusLine()) + "</body></html>";
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean exactPath(HttpExchange exchange, String path) throws IOException {
        if (!path.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    static String feed(int port) throws IOException {
        String base = "http://127.0.0.1:" + port;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n");
        xml.append("<channel>\n");
        xml.append("  <title>Stub Podcast</title>\n");
        xml.append("  <link>").append(base).append("/</link>\n");
        xml.append("  <description>A podcast served by the local stub server.</description>\n");
        xml.append("  <language>en-us</language>\n");
        xml.append("  <itunes:author>Stub Host</itunes:author>\n");
        xml.append("  <itunes:summary>A podcast served by the local stub server.</itunes:summary>\n");
        // newest first, as feeds list them
        for (int n = EPISODES.length; n >= 1; n--) {
            String[] e = EPISODES[n - 1];
            String url = base + "/episodes/" + n + ".mp3";
            xml.append("  <item>\n");
            xml.append("    <title>").append(escape(e[0])).append("</title>\n");
            xml.append("    <description>").append(escape(e[1])).append("</description>\n");
            xml.append("    <pubDate>").append(e[2]).append("</pubDate>\n");
            xml.append("    <guid isPermaLink=\"false\">stub-episode-").append(n).append("</guid>\n");
            xml.append("    <enclosure url=\"").append(url).append("\" type=\"audio/mpeg\" length=\"")
                    .append(Files.size(episodeFile(n))).append("\"/>\n");
            xml.append("    <itunes:author>").append(escape(e[3])).append("</itunes:author>\n");
            xml.append("    <itunes:duration>").append(duration(episodeFrames())).append("</itunes:duration>\n");
            xml.append("    <itunes:summary>").append(escape(e[1])).append("</itunes:summary>\n");
            xml.append("  </item>\n");
        }
        xml.append("</channel>\n");
        xml.append("</rss>\n");
        return xml.toString();
    }

    private static int episodeFrames() {
        return (int) Math.round(EPISODE_SECONDS / FRAME_SECONDS);
    }

    /** HH:MM:SS of the given number of frames, rounded to the second. */
    private static String duration(int frames) {
        long seconds = Math.round(frames * FRAME_SECONDS);
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static Path episodeFile(int n) {
        return EPISODE_DIR.resolve(n + ".mp3");
    }

    /**
     * One MPEG-1 Layer III frame without CRC: 128 kbps, 44.1 kHz, mono, no padding. Side info and
     * main data are all zero (no Huffman bits), which decodes to silence.
     */
    static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        return frame;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
