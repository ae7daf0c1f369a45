/*
 * Checks the bridge's WhatsApp share end to end. A local HTTP server serves two tiny JPEG bodies,
 * and the bridge downloads them behind a dialog. It shares them through the app's content provider
 * for a result and, once that result returns, shares the description as text. A download from a
 * port with no listener must share nothing.
 */
package com.velnonex.userapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppShareTest {
    private final byte[][] images = {jpeg(1), jpeg(2)};
    private HttpServer server;
    private MainActivity activity;
    private MainActivity.MyJavascriptInterface bridge;

    // A small JPEG-framed byte array: start of image, a comment segment, end of image.
    private static byte[] jpeg(int mark) {
        // The two bodies differ only in the mark byte, so the content check tells which image
        // ended up in which slot.
        return new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xFE, 0, 3, (byte) mark,
                (byte) 0xFF, (byte) 0xD9};
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back later from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A path ending in 1.jpg gets the first image; any other path gets the second.
                byte[] body = images[exchange.getRequestURI().getPath().endsWith("1.jpg") ? 0 : 1];
                exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Cleared so that the activity starts on the home page, not on a link left by another
        // test.
        MainActivity.notifyURL = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        bridge = (MainActivity.MyJavascriptInterface) shadowOf(webView).getJavascriptInterface("MyJSClient");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Idles the main looper, where Glide delivers, until the download dialog has closed.
    private void awaitDownload() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // At most 500 rounds of 20 ms, about ten seconds; the sleep gives the background download
        // time to finish between idles.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(dialog.isShowing());
    }

    /**
     * Reads through the activity's ContentResolver, so the bytes come from the provider behind the
     * shared URI; read returns -1 at the end, which stops the loop.
     */
    private byte[] read(Uri uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[64];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void sharesTheImagesThenTheDescription() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        bridge.whatsAppShare("Red Shirt", base + "1.jpg," + base + "2.jpg", "M", "<p>Only <b>10</b> left</p>");
        awaitDownload();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        // The share is started for a result, with request code 100.
        assertEquals(100, share.requestCode);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.intent.getAction());
        assertEquals("com.whatsapp", share.intent.getPackage());
        assertEquals("image/jpeg", share.intent.getType());
        ArrayList<Uri> uris = share.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("content://com.velnonex.userapp.provider", uris.get(i).toString().substring(0, 39));
            assertArrayEquals(images[i], read(uris.get(i)));
        }

        // Hands back the share's result; the text share follows only after this, once a one-second
        // idle has run the main looper's pending work.
        shadow.receiveResult(share.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent text = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", text.getPackage());
        String description = text.getStringExtra(Intent.EXTRA_TEXT);
        // The title comes first, then the description's text with its HTML tags gone, with
        // whitespace between them.
        assertTrue(description, description.matches("(?s)Red Shirt\\s+Only 10 left\\s*"));
    }

    @Test
    public void aFailedDownloadSharesNothing() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the download fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        bridge.whatsAppShare("Red Shirt", "http://127.0.0.1:" + closedPort + "/1.jpg", "M", "Only 10 left");
        awaitDownload();
        // A failed download still closes the dialog but starts no share.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
