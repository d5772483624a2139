/*
 * Checks the hardware page that MainActivity opens for a reported receiver: its login cookie and
 * address, the toast and close when the server is stopped, which navigations stay in the page, and
 * which TLS certificate is accepted. open goes the whole way a user would, from plugging the
 * receiver to tapping its button.
 */
package org.cyvilio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HardwareTest extends AppCase {

    /**
     * The server's admin page on local port 8073 over HTTPS.
     */
    private static final String ADMIN = "https://127.0.0.1:8073/admin/";

    // The hardware page of receiver 1-2, opened from MainActivity's receiver button
    private HardwareActivity open() throws Exception {
        plug("/dev/bus/usb/001/002", 7671, true);
        serve();
        // MainActivity builds its buttons from the snapshot during setup, so the test first waits
        // until the server reports "1-2".
        until(() -> host.snapshot.receivers.equals(List.of("1-2")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.receivers.getChildAt(0).performClick();
        // The intent is captured rather than launched, and the page is then built from it by hand.
        Intent page = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HardwareActivity.class, page).setup().get();
    }

    private static WebView web(HardwareActivity page) {
        // Assumes the WebView is the only child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void receiverButtonOpensItsLoggedInPage() throws Exception {
        WebView web = web(open());
        assertTrue(CookieManager.getInstance().getCookie(ADMIN).startsWith("cyvilio_admin="));
        // The page loads the admin address with the receiver and app flag in its fragment.
        assertEquals(ADMIN + "#hardware=1-2&app=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void stoppedServerClosesThePage() {
        // Nothing was started, so the page must report that the server is not running and finish.
        HardwareActivity page = Robolectric.buildActivity(HardwareActivity.class,
                new Intent().putExtra(HardwareActivity.EXTRA_SERIAL, "1-2")).setup().get();
        assertEquals("The server is not running", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void navigationStaysOnTheServer() throws Exception {
        HardwareActivity page = open();
        WebView web = web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the URL itself. Only the admin address passes. Another port
        // or plain http does not, and neither closes the page.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ADMIN + "x")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://127.0.0.1:9000/")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:8073/")));
        assertFalse(page.isFinishing());
        // The special done address is handled and closes the page.
        assertTrue(client.shouldOverrideUrlLoading(web, request("cyvilio-app:done")));
        assertTrue(page.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void onlyTheServersOwnCertificateProceeds() throws Exception {
        WebView web = web(open());
        WebViewClient client = shadowOf(web).getWebViewClient();
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        // The server's certificate is read from the working folder, and the other one from the
        // test resources.
        try (InputStream own = new FileInputStream("stubs/admin.der");
             InputStream other = getClass().getResourceAsStream("other.der")) {
            assertEquals("proceed", answer(client, web, x509.generateCertificate(own)));
            assertEquals("cancel", answer(client, web, x509.generateCertificate(other)));
        }
    }

    private static String answer(WebViewClient client, WebView web, java.security.cert.Certificate cert) {
        // Stays "" if the client calls neither proceed nor cancel.
        String[] answer = {""};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (X509Certificate) cert, ADMIN));
        return answer[0];
    }
}
