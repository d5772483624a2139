package org.cyvilio.server;

import android.app.Activity;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

// Opens one receiver's hardware page inside the app. The server's loopback
// certificate is accepted only when it matches the fingerprint the server
// reports
public class HardwareActivity extends Activity {

    /**
     * Intent extra key that carries the receiver serial; without it the activity closes at once.
     */
    static final String EXTRA_SERIAL = "serial";
    /**
     * Expected certificate fingerprint from adminView. It stays empty when the view fails to
     * parse, and then ownCertificate refuses on Android 10 and up.
     */
    private String fingerprint = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String serial = getIntent().getStringExtra(EXTRA_SERIAL);

        JSONObject view;
        String token = "";
        // A failed native call or bad JSON leaves token empty, so the check below ends the
        // activity rather than loading a page without a cookie.
        try {
            view = new JSONObject(ServerNative.adminView());
            token = view.optString("cookie", "");
            fingerprint = view.optString("fingerprint", "");
        } catch (Exception exception) {
            Log.w("CyviLioServer", "admin view", exception);
        }
        if (serial == null || token.isEmpty()) {
            Toast.makeText(this, "The server is not running",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Log the view in with the server's admin cookie
        CookieManager.getInstance().setAcceptCookie(true);
        // The cookie is scoped to /admin and marked Secure, so WebView sends it only on HTTPS
        // requests under that path of the loopback origin.
        CookieManager.getInstance().setCookie(BASE + "/admin/",
                "cyvilio_admin=" + token + "; Path=/admin; Secure; HttpOnly; SameSite=Strict");

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if ("cyvilio-app".equals(u.getScheme())) {
                    // The page is done with this receiver
                    finish();
                    return true;
                }
                // Only the server itself, never anything else reachable from
                // the device
                if (!"https".equals(u.getScheme())
                        || !"127.0.0.1".equals(u.getHost())
                        || u.getPort() != 8073) {
                    return true;
                }
                // Returning false lets WebView load the URL normally.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler,
                                           SslError error) {
                // Proceed only on the server's own certificate
                if (ownCertificate(error)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });

        // Keep the page clear of the system bars and display cutout
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            // WindowInsets.Type and getInsets(int) exist only from API 30; below that the padding
            // is left unchanged.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        setContentView(web);
        // app=1 marks the page as opened inside the app
        web.loadUrl(BASE + "/admin/#hardware=" + Uri.encode(serial) + "&app=1");
    }

    /**
     * Origin of the local server; it matches the host and port that shouldOverrideUrlLoading
     * allows.
     */
    private static final String BASE = "https://127.0.0.1:8073";

    // Whether this certificate error is on the server's own loopback page
    // and is the certificate the server reports. Below Android 10 the
    // platform does not expose the certificate, so the address alone decides
    // there
    private boolean ownCertificate(SslError error) {
        try {
            String host = Uri.parse(error.getUrl()).getHost();
            if (!"127.0.0.1".equals(host)) return false;
            if (Build.VERSION.SDK_INT < 29) return true;

            X509Certificate cert = error.getCertificate().getX509Certificate();
            if (cert == null || fingerprint.isEmpty()) return false;
            // Builds the fingerprint as colon-separated uppercase hex of the SHA-256 of the DER
            // encoding; for example, bytes 0x0A 0xFF give "0A:FF". The case-insensitive compare
            // also accepts a lowercase reported value.
            var md = MessageDigest.getInstance("SHA-256");
            var digest = md.digest(cert.getEncoded());
            var sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b));
            }
            return sb.toString().equalsIgnoreCase(fingerprint);
        } catch (Exception exception) {
            // Any failure, such as a null certificate wrapper or an unparsable URL, counts as not
            // the server's certificate, so the load is cancelled.
            return false;
        }
    }
}
