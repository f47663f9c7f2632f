// Stand-in for the ad tool library's download queue: the library can't be had here. Real HTTP
// downloads (through the JVM's proxy settings), one at a time, each to its savepath; a URL already
// queued is not queued again. A download that fails leaves no file and moves to the end of the
// queue while the run goes on with the others; the next start() (one made during the run included)
// tries it again, until deleteDownResquest drops it.
package com.beldedor.ads.tool.down;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownQueue {

    public interface DownCallback {
        void onDownSuccess(ResQuest resQuest);

        void onDownFail(Exception ex, int cause, ResQuest resQuest);

        void onReceive(long downBytes, long totalBytes, long bytesPerSecond);
    }

    private final List<ResQuest> queue = new ArrayList<ResQuest>();

    private volatile boolean downing;

    private boolean again;

    public synchronized boolean isExist(String url) {
        return find(url) != null;
    }

    public synchronized void addDownResQuest(ResQuest resQuest) {
        if (find(resQuest.url) == null) {
            queue.add(resQuest);
        }
    }

    public synchronized boolean isHasNext() {
        return !queue.isEmpty();
    }

    public boolean isDowning() {
        return downing;
    }

    public synchronized void deleteDownResquest(String url) {
        queue.remove(find(url));
    }

    private ResQuest find(String url) {
        for (ResQuest r : queue) {
            if (r.url != null && r.url.equals(url)) {
                return r;
            }
        }
        return null;
    }

    public synchronized void start() {
        again = downing;
        if (downing || queue.isEmpty()) {
            return;
        }
        downing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ResQuest> failed = new ArrayList<ResQuest>();
                while (true) {
                    ResQuest next;
                    synchronized (DownQueue.this) {
                        if (again) {
                            again = false;
                            failed.clear();
                        }
                        List<ResQuest> left = new ArrayList<ResQuest>(queue);
                        left.removeAll(failed);
                        if (left.isEmpty()) {
                            downing = false;
                            return;
                        }
                        next = left.get(0);
                    }
                    try {
                        download(next);
                        synchronized (DownQueue.this) {
                            queue.remove(next);
                        }
                        if (next.processCallback != null) {
                            next.processCallback.onDownSuccess(next);
                        }
                    } catch (IOException e) {
                        new File(next.savepath).delete();
                        synchronized (DownQueue.this) {
                            if (queue.remove(next)) {
                                queue.add(next);
                            }
                            failed.add(next);
                        }
                        if (next.processCallback != null) {
                            next.processCallback.onDownFail(e, -1, next);
                        }
                    }
                }
            }
        }, "DownQueue").start();
    }

    private static void download(ResQuest r) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(r.url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + r.url);
            }
            File file = new File(r.savepath);
            file.getParentFile().mkdirs();
            long total = conn.getContentLength();
            long done = 0;
            long began = System.currentTimeMillis();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (r.processCallback != null) {
                        r.processCallback.onReceive(done, total, done * 1000 / Math.max(1, System.currentTimeMillis() - began));
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
