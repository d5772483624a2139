/*
 * The launcher screen: starts and stops serving, switches the tunnel, shows its state and
 * address, and opens the hardware page of each receiver the server reports.
 */
package org.cyvilio.server;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The button works from the saved serving wish, while the three-second refresh keeps the labels
 * current.
 */
public class MainActivity extends Activity {

    /**
     * Period of the screen refresh. show runs once on resume and then again after each interval
     * until pause.
     */
    private static final long REFRESH_MS = 3_000;

    /**
     * Main-looper handler, so the refresh that is posted here touches views on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ServerHost host;
    /**
     * Package-visible because the tests click serve and read the tunnel text and the receiver
     * buttons.
     */
    Button serve;
    TextView tunnel;
    LinearLayout receivers;
    /**
     * Redraws the screen, then posts itself again, so the chain keeps running until onPause
     * removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            show();
            ui.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        host = ServerHost.get(this);
        // The status notification needs this from Android 13
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        serve = new Button(this);
        // Decides by the saved serving wish, not by whether the server runs. After a refused start
        // the wish stays true (ServingTest), so the button reads Stop and a press sends stop.
        serve.setOnClickListener(v -> {
            if (host.servingWanted()) {
                ServerService.stop(this);
            } else {
                ServerService.start(this);
            }
        });
        layout.addView(serve);
        // Order matters here. TunnelTest takes child 1 of this layout, the switch added on this
        // line, as the tunnel switch.
        layout.addView(toggle("Tunnel", "tunnel"));
        layout.addView(toggle("Tunnel only while a receiver is attached", "tunnel_when_rx"));
        tunnel = new TextView(this);
        layout.addView(tunnel);
        receivers = new LinearLayout(this);
        receivers.setOrientation(LinearLayout.VERTICAL);
        layout.addView(receivers);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    /**
     * Builds a switch bound to one boolean preference. It shows the value read once at creation,
     * writes each change through setPref, then tells the service that the tunnel settings changed.
     */
    private Switch toggle(String label, String key) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setChecked(host.pref(key));
        toggle.setOnCheckedChangeListener((v, on) -> {
            host.setPref(key, on);
            ServerService.tunnelChanged(this);
        });
        return toggle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called directly rather than posted, so the screen is current as soon as it appears and
        // the three-second chain starts.
        refresh.run();
    }

    @Override
    protected void onPause() {
        // Without this the chain would keep redrawing a paused screen.
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    /**
     * Rebuilds the screen from host.snapshot, which the worker replaces each second while serving.
     * The receiver buttons are dropped and remade on every call, so a snapshot that lists "1-2"
     * yields one button labelled "Receiver 1-2".
     */
    private void show() {
        serve.setText(host.servingWanted() ? "Stop" : "Start");
        Tunnel t = Tunnel.get(host);
        // With no address the text ends in a space, as in "Tunnel: off ", which TunnelTest
        // expects.
        tunnel.setText("Tunnel: " + t.state() + " " + t.address());
        receivers.removeAllViews();
        for (String serial : host.snapshot.receivers) {
            Button open = new Button(this);
            open.setText("Receiver " + serial);
            // Each button captures its own reported string, such as "1-2", and passes it as the
            // extra that HardwareActivity reads.
            open.setOnClickListener(v -> startActivity(new Intent(this, HardwareActivity.class)
                    .putExtra(HardwareActivity.EXTRA_SERIAL, serial)));
            receivers.addView(open);
        }
    }
}
