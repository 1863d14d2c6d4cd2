/*
 * Starts an HTTP listener on the loopback interface and points the app at it through the
 * adserver.url system property. It then checks that the install broadcast, the activation after
 * deep link data, and the user id each post a form with step 1, 2 and 4. The form bodies are
 * decoded into maps and put on a queue, which the test reads in order.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    /**
     * The handler runs on the server's threads, so forms are passed to the test through a blocking
     * queue.
     */
    private final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    private HttpServer adServer;

    /** A listener on this machine stands in for the ad server and keeps each form it is sent. */
    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adServer.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    // A pair with no '=' maps to an empty value.
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                reports.add(form);
            }
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        adServer.start();
        System.setProperty("adserver.url", "http://127.0.0.1:" + adServer.getAddress().getPort() + "/ad");
    }

    @After
    public void stopAdServer() {
        // The property is cleared so later tests do not post to a stopped server.
        System.clearProperty("adserver.url");
        adServer.stop(0);
    }

    private Map<String, String> nextReport() throws InterruptedException {
        // Waits at most 10 s, then fails with a message instead of blocking forever.
        Map<String, String> report = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report reached the ad server", report);
        return report;
    }

    @Test
    public void referrerReportsFollowTheInstallTheActivationAndTheUser() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();

        // Delivers the Play Store install referrer broadcast, which must post step 1 with the raw
        // referrer string.
        new InstallRefererReceiver().onReceive(activity.getApplicationContext(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        Map<String, String> install = nextReport();
        assertEquals("1", install.get("step"));
        assertEquals("utm_source=test", install.get("referer"));

        activity.ReceiveFbDeepLinkData("bundle1", "app://promo");
        activity.SetReferrerReceiverActivate();
        Map<String, String> activation = nextReport();
        assertEquals("2", activation.get("step"));
        // The link's host "promo" becomes utm_content and the bundle becomes fb_ref in the
        // activation referrer.
        assertEquals("utm_source=facebook&utm_medium=cpc&utm_content=promo&fb_ref=bundle1", activation.get("referer"));

        activity.SetReferrerReceiverUserId("u42");
        Map<String, String> user = nextReport();
        assertEquals("4", user.get("step"));
        assertEquals("u42", user.get("user_id"));
        // Waits for the referrer task to finish before the server is stopped.
        TestSupport.await(() -> s2sReferrerReceiver.getInstance().getStatus() == AsyncTask.Status.FINISHED);
    }
}
