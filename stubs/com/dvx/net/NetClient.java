// Stand-in for the SDK maker's HTTP client (com.dvx.net): it can't be had here. A plain
// HttpURLConnection client: execute() posts a request's params off the main thread and forgets the
// outcome; call() posts on the calling thread and returns the answer's body.
package com.dvx.net;

import com.dvx.net.request.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetClient {
    private static final NetClient INSTANCE = new NetClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NetClient");
        t.setDaemon(true);
        return t;
    });

    public static NetClient getInstance() {
        return INSTANCE;
    }

    public void execute(final HttpRequest request) {
        executor.execute(() -> {
            try {
                call(request);
            } catch (IOException ignored) {
                // fire and forget
            }
        });
    }

    /** Posts the params; the body of a 200 answer, else IOException. */
    public String call(HttpRequest request) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.body().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
