/*
 * Checks the tunnel as MainActivity shows it: its switch starts and stops it and the screen shows
 * its address, and it stays off without the tunnel binary or while it waits for a receiver.
 * cloudflared points the app's native library folder at one that holds the binary.
 */
package org.cyvilio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Switch;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TunnelTest extends AppCase {

    private void cloudflared() {
        device.app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
    }

    @Test
    public void tunnelSwitchRunsTheTunnelAndShowsItsAddress() throws Exception {
        cloudflared();
        serve();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 1 of the button's parent is the first toggle that MainActivity adds.
        Switch tunnel = (Switch) ((ViewGroup) main.serve.getParent()).getChildAt(1);
        tunnel.performClick();
        device.run(Duration.ZERO);
        until(() -> Tunnel.get(host).address().startsWith("https://"));
        // Three seconds let the screen refresh pick up the new address.
        device.run(Duration.ofSeconds(3));
        assertEquals("Tunnel: running " + Tunnel.get(host).address(), main.tunnel.getText());

        tunnel.performClick();
        device.run(Duration.ofSeconds(3));
        // Once off, the address is empty, so the text ends in a space.
        assertEquals("Tunnel: off ", main.tunnel.getText());
    }

    @Test
    public void noTunnelWithoutCloudflared() throws Exception {
        host.setPref("tunnel", true);
        serve();
        // The tunnel is wanted but no binary is found, so it is unavailable and off.
        assertFalse(Tunnel.get(host).available());
        assertEquals("off", Tunnel.get(host).state());
    }

    @Test
    public void noTunnelWhileWaitingForAReceiver() throws Exception {
        cloudflared();
        host.setPref("tunnel", true);
        host.setPref("tunnel_when_rx", true);
        serve();
        // With the receiver condition set and no receiver attached, the tunnel stays off even
        // though it is available.
        assertEquals("off", Tunnel.get(host).state());
        assertTrue(Tunnel.get(host).available());
    }
}
