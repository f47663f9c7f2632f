// Stand-in for the ad servers that the video and playable ad SDKs call: they can't be had here.
// A plain HTTP server on 127.0.0.1 that the JVM's standard proxy settings (http.proxyHost,
// http.proxyPort) point at, so the SDKs keep their own URLs. Each area installs its routes (host and
// path prefix -> answer); every request is kept so that a caller can read what reached the server.
package standin.adserver;

import com.sm.avid.decode.AvidDecode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdServer {

    /** One request as it reached the server. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final byte[] body;
        /** The status of the answer: 200 unless the route sets another. */
        public int status = 200;

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " http://" + host + path + (query.isEmpty() ? "" : "?" + query)
                    + (body.length == 0 ? "" : " body=" + bodyText());
        }
    }

    /** The answer to a request; null answers 404. */
    public interface Route {
        byte[] answer(Request request) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and points the JVM's HTTP proxy settings at it. */
    public static AdServer start() throws IOException {
        AdServer s = new AdServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    /** Answers requests whose host + path starts with prefix (for example "ads.example/config"); the longest prefix wins. */
    public AdServer route(String prefix, Route route) {
        routes.put(prefix, route);
        return this;
    }

    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Stops the server: later requests fail to connect, as when the real server is down. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        Request request = new Request(exchange.getRequestMethod(), host, uri.getPath(), uri.getRawQuery(),
                readAll(exchange.getRequestBody()));
        received.add(request);
        String key = host + request.path;
        Route best = null;
        int bestLength = -1;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        byte[] answer = null;
        try {
            answer = best == null ? null : best.answer(request);
        } catch (IOException | RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(request.status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** The text the playable ad servers answer: the JSON, AvidDecode-encoded. */
    static byte[] encoded(JSONObject json) {
        return AvidDecode.encodeTextForString(json.toString(), null).getBytes(StandardCharsets.UTF_8);
    }

    /** The zip of the files in folder, or null when there is no such folder. */
    static byte[] zip(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File f : files) {
                ZipEntry entry = new ZipEntry(f.getName());
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
