/*
 * Robolectric tests for UrlRequestManager's background URL requests against a local AdServer:
 * repeated requests for one URL while it is outstanding collapse to one, an offline request waits
 * for the reconnect broadcast that ConnectivityMonitor receives, a reply whose body has code 200
 * ends the tries, and failing replies are retried up to five tries. Each test resets three
 * singletons and re-inits PlayableAdManager so nothing carries over between tests.
 */
package com.beldedor.playablead;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.connectivity.ConnectivityMonitor;
import com.beldedor.playablead.request.UrlRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;

import standin.adserver.AdServer;

import static com.beldedor.playablead.PlayableAdLoaderTest.await;
import static com.beldedor.playablead.PlayableAdLoaderTest.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlRequestManagerTest {

    /**
     * The server routes on host and path; the query is checked separately in the test.
     */
    static final String URL = "http://track.example/impression?ad=space_run";

    Application app;
    AdServer server;

    @Before
    public void setUp() throws Exception {
        reset(PlayableAdManager.class);
        // UrlRequestManager and ConnectivityMonitor hold per-URL and listener state, so both are
        // reset along with the manager.
        reset(UrlRequestManager.class);
        reset(ConnectivityMonitor.class);
        app = RuntimeEnvironment.getApplication();
        PlayableAdManager.getInstance().init(app);
        server = AdServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets Robolectric's active network to a connected Wi-Fi network, or to null, which reads as
     * offline.
     */
    void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** True once the server has received that many requests and no request thread runs any more. */
    private boolean done(int received) {
        // Both parts matter: the count alone could pass while a request thread still runs and
        // sends more, so done(5) holds only after the fifth try and once no PlayableUrlRequest
        // thread is alive.
        return server.received().size() >= received && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("PlayableUrlRequest"));
    }

    @Test
    public void oneRequestPerUrl() throws Exception {
        // The 300 ms delay keeps the first request outstanding while the second request() call is
        // made.
        server.route("track.example/impression", r -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return "ok".getBytes(StandardCharsets.UTF_8);
        });
        UrlRequestManager.getInstance().request(URL);
        UrlRequestManager.getInstance().request(URL);
        assertTrue(await(() -> done(1)));
        assertEquals(1, server.received().size());
        assertEquals("/impression", server.received().get(0).path);
        assertEquals("ad=space_run", server.received().get(0).query);
    }

    @Test
    public void offlineWaitsForTheReconnectBroadcast() throws Exception {
        server.route("track.example/impression", r -> "ok".getBytes(StandardCharsets.UTF_8));
        online(false);
        UrlRequestManager.getInstance().request(URL);
        // Offline, nothing is sent and the monitor is bound, waiting for the broadcast.
        assertTrue(ConnectivityMonitor.getInstance().isBinded()); // waits for the reconnect broadcast
        assertEquals(0, server.received().size());

        online(true);
        // The broadcast, now with a connected network, releases the waiting request.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(() -> server.received().size() == 1));
    }

    @Test
    public void aReplyWithCode200IsNotTriedAgain() throws Exception {
        server.route("track.example/impression", r -> {
            // The HTTP status is 202 while the JSON body's code is 200; exactly one request is
            // expected.
            r.status = 202;
            return "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
        });
        UrlRequestManager.getInstance().request(URL);
        assertTrue(await(() -> done(1)));
        assertEquals(1, server.received().size());
    }

    @Test
    public void retriesUntilFiveTries() throws Exception {
        // no route: every try answers 404
        UrlRequestManager.getInstance().request(URL);
        // Each try gets 404 from the unrouted server; done(5) followed by an exact count of 5
        // shows the tries stop at five.
        assertTrue(await(() -> done(5)));
        assertEquals(5, server.received().size());

        // the URL is done with, so a new call starts it again
        server.route("track.example/impression", r -> "ok".getBytes(StandardCharsets.UTF_8));
        // After the fifth failure the URL is dropped, so a new request for it sends again, for 6
        // requests in total.
        UrlRequestManager.getInstance().request(URL);
        assertTrue(await(() -> done(6)));
        assertEquals(6, server.received().size());
    }
}
