/*
 * Stand-in for the podcast host: the outside server the app's pages point at. The real host
 * serves the RSS feeds, the episode files and a SHOUTcast v1 live stream; this one does the same
 * on 127.0.0.1:18080 from the files kept under stubs/host/ (plain JDK, no Android classes).
 *
 *   GET /<path>           a file under the root, with Content-Type and Content-Length, 404 if missing
 *   GET /live             an endless WAV stream (8000 Hz, 16-bit mono PCM tone = 128 kbps),
 *                         sent until the client closes; each open one counts as a listener
 *   GET /live/7.html      SHOUTcast v1 status page computed from the open live connections:
 *                         CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                         UNIQUELISTENERS,BITRATE,SONGTITLE
 *
 * Start by hand: mvn -q compile && java -cp target/classes podcasthost.PodcastHost
 */
package podcasthost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PodcastHost {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT;
    /** Most live listeners at once; one more is refused with 503. */
    private static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    /** 8000 samples/s x 16 bits x 1 channel = 128 000 bit/s. */
    private static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    public static final String SONG_TITLE = "Mivorio Live - 440 Hz test tone";

    /** The served folder: -Dpodcasthost.root, else stubs/host under the working directory. */
    private static final Path root = Paths.get(System.getProperty("podcasthost.root", "stubs/host"));
    private static ServerSocket server;
    /** The open live connections. */
    private static final List<Socket> listeners = new ArrayList<>();
    private static int peak;

    private PodcastHost() {
    }

    public static Path getRoot() {
        return root;
    }

    /** Starts the server once per JVM (daemon threads) and returns when it is listening. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(HOST, PORT), 50);
            server = s;
        } catch (BindException e) {
            // Already serving: from another class loader of this JVM (a Robolectric sandbox) or
            // started by hand.
            if (isListening()) {
                return;
            }
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread acceptor = new Thread(PodcastHost::acceptLoop, "PodcastHost-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Podcast host on " + BASE_URL + "/ serving " + root.toAbsolutePath());
        Thread.currentThread().join();
    }

    /** Distinct client addresses among the open live connections. */
    private static synchronized int uniqueListeners() {
        Set<InetAddress> addresses = new HashSet<>();
        for (Socket s : listeners) {
            addresses.add(s.getInetAddress());
        }
        return addresses.size();
    }

    private static boolean isListening() {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(HOST, PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void acceptLoop() {
        ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try {
                Socket client = s.accept();
                Thread t = new Thread(() -> serve(client), "PodcastHost-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                // The app's headers ask for nothing the host answers differently.
            }
            String[] parts = requestLine.split(" ");
            OutputStream out = c.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("GET")) {
                sendText(out, 400, "Bad Request", "text/plain", "GET only\n");
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
            if (path.equals("/live")) {
                stream(c, in, out);
            } else if (path.equals("/live/7.html")) {
                sendText(out, 200, "OK", "text/html", statusPage());
            } else {
                sendFile(out, path);
            }
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private static synchronized String statusPage() {
        return "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                + uniqueListeners() + "," + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
    }

    private static void sendFile(OutputStream out, String path) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        Path file = base.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            sendText(out, 404, "Not Found", "text/plain", "not found: " + path + "\n");
            return;
        }
        send(out, 200, "OK", contentType(file), Files.readAllBytes(file));
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".xml") || name.endsWith(".rss")) {
            return "application/rss+xml";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    /** The endless live response: a WAV header, then a 440 Hz tone paced at its own rate. */
    private static void stream(Socket c, InputStream in, OutputStream out) throws IOException {
        String headers = "HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        synchronized (PodcastHost.class) {
            if (listeners.size() >= MAX_LISTENERS) {
                sendText(out, 503, "Service Unavailable", "text/plain", "server full\n");
                return;
            }
            listeners.add(c);
            peak = Math.max(peak, listeners.size());
        }
        try {
            // Ends the listener as soon as the client closes, so the count drops at once.
            c.setSoTimeout(0);
            Thread watcher = new Thread(() -> {
                try {
                    while (in.read() >= 0) {
                        // A client sends nothing more; discard whatever comes.
                    }
                } catch (IOException ignored) {
                }
                leave(c);
            }, "PodcastHost-live-watch");
            watcher.setDaemon(true);
            watcher.start();
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader());
            byte[] pcm = new byte[SAMPLE_RATE / 10 * 2];     // 100 ms of samples
            long sample = 0;
            while (!c.isClosed()) {
                sample = tone(pcm, sample);
                out.write(pcm);
                out.flush();
                if (sample > SAMPLE_RATE) {                  // the first second goes at once
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            leave(c);
        }
    }

    private static void leave(Socket c) {
        synchronized (PodcastHost.class) {
            listeners.remove(c);
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Fills buf with 16-bit little-endian samples of a 440 Hz tone; returns the next sample. */
    private static long tone(byte[] buf, long sample) {
        for (int i = 0; i < buf.length; i += 2, sample++) {
            short v = (short) (Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE) * 8000);
            buf[i] = (byte) v;
            buf[i + 1] = (byte) (v >> 8);
        }
        return sample;
    }

    /** A 44-byte PCM WAV header whose sizes say "as long as it goes" (0xFFFFFFFF-ish). */
    private static byte[] wavHeader() {
        ByteArrayOutputStream header = new ByteArrayOutputStream(44);
        header.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, 0xFFFFFFFFL - 8, 4);
        header.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, 16, 4);                 // fmt chunk size
        writeLittleEndian(header, 1, 2);                  // PCM
        writeLittleEndian(header, 1, 2);                  // mono
        writeLittleEndian(header, SAMPLE_RATE, 4);
        writeLittleEndian(header, SAMPLE_RATE * 2, 4);    // byte rate
        writeLittleEndian(header, 2, 2);                  // block align
        writeLittleEndian(header, 16, 2);                 // bits per sample
        header.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, 0xFFFFFFFFL - 44, 4);
        return header.toByteArray();
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private static void sendText(OutputStream out, int code, String reason, String type, String body)
            throws IOException {
        send(out, code, reason, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String reason, String type, byte[] bytes)
            throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /** One CRLF- or LF-ended header line in ISO-8859-1, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') {
            if (ch != '\r') {
                sb.append((char) ch);
            }
            if (sb.length() > 8192) {
                throw new IOException("header line too long");
            }
        }
        return ch < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
