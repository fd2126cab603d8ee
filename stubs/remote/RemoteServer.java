/*
 * Stand-in for the app's remote side, which is not part of this code: the podcast host (an RSS 2.0
 * feed built from the episode files it holds; without a podcast folder there is no feed), the audio
 * file host, and a SHOUTcast v1 style station (a looping MP3 stream and its /7.html status page,
 * computed from the open connections).
 * It serves what lies under its media folder on this machine; the screens' remote entries point at
 * http://localhost:8361.
 *
 * Start: java stubs/remote/RemoteServer.java [port] [media folder]   (defaults: 8361, stubs/media)
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class RemoteServer {
    public static final int DEFAULT_PORT = 8361;
    /** Bitrate of the station's MP3 files, in kbit/s. */
    static final int STATION_BITRATE = 128;
    /** Listener slots of the station. */
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File root;
    private final long started = System.currentTimeMillis();
    /** Remote address of each open stream connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    public RemoteServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RemoteServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static RemoteServer start(int port, File root) throws IOException {
        RemoteServer remote = new RemoteServer(port, root);
        remote.server.start();
        return remote;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, root);
        System.out.println("Serving " + root.getAbsolutePath() + " on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/feed.xml") && new File(root, "podcast").isDirectory()) {
                send(exchange, 200, "application/rss+xml", feed(base(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(root, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "text/plain";
    }

    private static boolean isAudio(File file) {
        return contentType(file.getName()).startsWith("audio/");
    }

    private File[] files(String folder) {
        File[] files = new File(root, folder).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** "episode_2.mp3" gives "Episode 2". */
    static String titleOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String words = (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ').trim();
        return words.isEmpty() ? name : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    /** The RSS 2.0 feed of the podcast folder: an audio file is an episode with an enclosure, a text file a note without one. */
    String feed(String base) throws IOException {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>Episodes</title><link>").append(base).append("/feed.xml</link>")
                .append("<description>The episodes on this server</description>");
        for (File file : files("podcast")) {
            xml.append("<item><title>").append(escape(titleOf(file))).append("</title>");
            if (isAudio(file)) {
                xml.append("<description>").append(escape(titleOf(file) + ", " + (file.length() / 1024) + " kB"))
                        .append("</description><enclosure url=\"").append(base).append("/podcast/")
                        .append(escape(file.getName())).append("\" length=\"").append(file.length())
                        .append("\" type=\"").append(contentType(file.getName())).append("\"/>");
            } else {
                xml.append("<description>")
                        .append(escape(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()))
                        .append("</description>");
            }
            xml.append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate></item>");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The file the station is on now: its files play one after another, each for its length at the station bitrate. */
    File currentSong() {
        File[] songs = files("stream");
        if (songs.length == 0) {
            return null;
        }
        long total = 0;
        long[] millis = new long[songs.length];
        for (int i = 0; i < songs.length; i++) {
            millis[i] = Math.max(1, songs[i].length() * 8 / STATION_BITRATE);
            total += millis[i];
        }
        long t = (System.currentTimeMillis() - started) % total;
        for (int i = 0; i < songs.length; i++) {
            if (t < millis[i]) {
                return songs[i];
            }
            t -= millis[i];
        }
        return songs[songs.length - 1];
    }

    /** SHOUTcast v1 /7.html: current listeners, status, peak, max, unique listeners, bitrate, song title. */
    synchronized String statusPage() {
        File song = currentSong();
        int unique = (int) listeners.stream().distinct().count();
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ","
                + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                + STATION_BITRATE + "," + (song != null ? titleOf(song) : "") + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (currentSong() == null || listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Station unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sends a plain HTTP 200 with no icy- headers, and never puts song titles into the
            // audio even when the client asks for them with an Icy-MetaData: 1 request header. A
            // SHOUTcast v1 server instead answers with ICY 200 OK and icy- headers, and on that
            // request it inserts title metadata every icy-metaint bytes. Here the title is only on
            // /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[STATION_BITRATE * 1000 / 8 / 4];
            while (true) {
                File song = currentSong();
                if (song == null) {
                    break;
                }
                try (InputStream in = new FileInputStream(song)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }
}
