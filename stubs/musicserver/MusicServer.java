/*
 * Stand-in for the two online music catalogues and their file hosts, which this machine can't
 * reach: one HTTP server on 127.0.0.1 working on a folder of audio files (stubs/music). The app's
 * URLs stay as written; the JVM's http.proxyHost/http.proxyPort send its requests here. Sources
 * are told apart by their query, never by host name:
 * - search=...&limit=N: the first catalogue, {"results":[{"name","duration" (s),"audiodownload"}]}
 *   from first/;
 * - q=...&limit=N&offset=M: the fallback, one line holding a JSON array of {"title","duration" (ms),
 *   "original_content_size","stream_url"} from fallback/;
 * - /stream/NAME answers 302 to /files/fallback/NAME; /files/... answers the file's bytes.
 * A file matches when its title has every word of the query.
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicServer implements HttpHandler {
    /** MPEG-1 Layer III bit rates in kbit/s, by the frame header's bit rate index. */
    private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private final File folder;

    private MusicServer(File folder) {
        this.folder = folder;
    }

    /** Starts the server on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new MusicServer(folder));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                byte[] data = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
            } else if (path.startsWith("/stream/")) {
                ex.getResponseHeaders().add("Location", base + "/files/fallback/" + encode(path.substring(8)));
                ex.sendResponseHeaders(302, -1);
            } else if (q.containsKey("search")) {
                JSONArray results = new JSONArray();
                for (File f : matches("first", q.get("search"), 0, Integer.parseInt(q.get("limit")))) {
                    results.put(new JSONObject().put("name", title(f))
                            .put("duration", Math.round(millis(f) / 1000.0))
                            .put("audiodownload", base + "/files/first/" + encode(f.getName())));
                }
                send(ex, new JSONObject().put("results", results).toString());
            } else if (q.containsKey("q")) {
                JSONArray rows = new JSONArray();
                for (File f : matches("fallback", q.get("q"), Integer.parseInt(q.get("offset")), Integer.parseInt(q.get("limit")))) {
                    rows.put(new JSONObject().put("title", title(f)).put("duration", millis(f))
                            .put("original_content_size", f.length())
                            .put("stream_url", base + "/stream/" + encode(f.getName())));
                }
                send(ex, rows.toString());
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (IOException | RuntimeException | JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private List<File> matches(String source, String words, int offset, int limit) {
        File[] files = new File(folder, source).listFiles();
        Arrays.sort(files);
        String[] want = words.toLowerCase().trim().split("\\s+");
        List<File> found = new ArrayList<File>();
        for (File f : files) {
            if (Arrays.asList(title(f).toLowerCase().split("\\s+")).containsAll(Arrays.asList(want))) found.add(f);
        }
        return found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
    }

    /** Length of a constant bit rate MP3, from the bit rate in its first frame header. */
    private static long millis(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        int i = 0;
        while ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) i++;
        return b.length * 8L / KBPS[(b[i + 2] & 0xFF) >> 4];
    }

    private static String title(File f) {
        return f.getName().substring(0, f.getName().lastIndexOf('.'));
    }

    private static String encode(String name) throws IOException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] data = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
    }
}
