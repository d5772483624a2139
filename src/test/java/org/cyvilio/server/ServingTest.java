/*
 * Covers the serving lifecycle as a user meets it: the Start button, a refused start, the Stop
 * action in the notification, the user count and locks in the notification, resuming after boot,
 * and firmware installation gated by digest. Each test drives ServerService through the device
 * helpers and reads the notification text, the locks and host.snapshot.
 */
package org.cyvilio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class ServingTest extends AppCase {

    @Test
    public void startButtonServesAndNotifies() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.serve.performClick();
        // The notification reads "Starting" at once, and after two seconds it shows the waiting
        // text.
        device.run(Duration.ZERO);
        assertEquals("Starting", device.notification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        device.run(Duration.ofSeconds(2));
        assertEquals("Waiting for users \u00b7 0 receivers", device.notification());
        assertTrue(host.servingWanted());
    }

    @Test
    public void refusedStartEndsTheServiceButKeepsServingWanted() throws Exception {
        // Holding port 8073 makes the native start fail. The socket closes only after serve has
        // returned.
        try (ServerSocket taken = new ServerSocket(8073)) {
            serve();
        }
        // The service stopped itself and the device destroyed it, yet the wish stays set for a
        // later retry.
        assertNull(device.notification());
        assertNull(device.service);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(host.servingWanted());
        assertTrue(host.snapshot.error.startsWith("Port 8073"));
    }

    @Test
    public void notificationStopActionStopsServing() throws Exception {
        serve();
        Notification note = shadowOf(device.service.get()).getLastForegroundNotification();
        assertEquals("Stop", note.actions[0].title);
        // The first notification action is Stop. Sending its intent and running the device carries
        // that stop out in full.
        note.actions[0].actionIntent.send();
        device.run(Duration.ZERO);
        assertNull(device.notification());
        assertNull(device.service);
        assertFalse(host.servingWanted());
        assertFalse(ServerNative.running());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationCountsUsers() throws Exception {
        serve();
        try (Socket user = new Socket("127.0.0.1", 8073)) {
            // A connected socket that sends 1000 bytes counts as one user. Five seconds later the
            // text shows one decimal of Mbit/s, the CPU percent and the core count.
            user.getOutputStream().write(new byte[1000]);
            until(() -> host.snapshot.users.size() == 1);
            device.run(Duration.ofSeconds(5));
            assertTrue(device.notification(), device.notification().matches(
                    "1 user \u00b7 \\d+\\.\\d Mbit/s \u00b7 CPU \\d+ % \\(\\d+ cores\\)"));
        }
    }

    @Test
    public void locksFollowUsers() throws Exception {
        serve();
        WifiManager wifi = device.app.getSystemService(WifiManager.class);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        try (Socket user = new Socket("127.0.0.1", 8073)) {
            until(() -> host.snapshot.users.size() == 1);
            device.run(Duration.ofMinutes(2));
            assertTrue(wake.isHeld());
            // With a user, the wake lock is held and two Wi-Fi locks are active. After the user
            // leaves, one Wi-Fi lock remains.
            assertEquals(2, shadowOf(wifi).getActiveLockCount());
        }
        until(() -> host.snapshot.users.isEmpty());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void bootResumesOnlyWantedServing() throws Exception {
        // A boot with no saved wish starts nothing. Once the wish is set, the same broadcast
        // resumes serving.
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.run(Duration.ZERO);
        assertNull(device.service);
        host.setServingWanted(true);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.run(Duration.ofSeconds(2));
        assertEquals("Waiting for users \u00b7 0 receivers", device.notification());
    }

    @Test
    public void firmwareIsInstalledOnlyWhenItsDigestMatches() throws Exception {
        File installed = new File(device.app.getFilesDir(), "assets/own/fw_common.bin");
        serve();
        assertTrue(ServerNative.running());
        // The bundled digests do not match at first, so nothing is installed, yet the server still
        // runs.
        assertFalse(installed.exists());
        assertFalse(new File(device.app.getFilesDir(), "assets/own/fw_rsp1.bin").exists());
        // Stopped so the next serve starts afresh and installs again.
        ServerService.stop(device.app);
        device.run(Duration.ZERO);

        byte[] asset;
        try (InputStream in = device.app.getAssets().open("own/fw_common.bin")) {
            asset = in.readAllBytes();
        }
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(asset)) {
            digest.append(String.format("%02x", b));
        }
        String bundled = Bundled.FIRMWARE[1][1];
        // Entry 1 is patched to the real digest of own/fw_common.bin. It is restored in finally
        // because Bundled.FIRMWARE is static and shared by later tests.
        Bundled.FIRMWARE[1][1] = digest.toString();
        try {
            serve();
            assertArrayEquals(asset, java.nio.file.Files.readAllBytes(installed.toPath()));
        } finally {
            Bundled.FIRMWARE[1][1] = bundled;
        }
    }
}
