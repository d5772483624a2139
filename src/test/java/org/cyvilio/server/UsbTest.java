/*
 * Checks how USB devices reach the server: attach and detach broadcasts while serving, the
 * permission request and foreground service type at start, and that devices of other vendors are
 * neither requested nor attached. Devices are plugged through AppCase.plug and announced with
 * send.
 */
package org.cyvilio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class UsbTest extends AppCase {

    /**
     * The vendor id these tests plug in as a receiver.
     */
    private static final int VENDOR = 7671;

    private void send(String action, UsbDevice usb) throws Exception {
        // run then lets the worker finish the attach or detach that the broadcast queued.
        device.app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usb));
        device.run(Duration.ZERO);
    }

    // The permission request that the app leaves pending, or null
    private PendingIntent requested() {
        // Same action, package and request code as ServerHost.request. FLAG_NO_CREATE returns null
        // when no such PendingIntent exists.
        return PendingIntent.getBroadcast(device.app, 0,
                new Intent("org.cyvilio.server.USB_PERMISSION").setPackage("org.cyvilio.server"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void receiverAttachedWhileServingReachesTheServer() throws Exception {
        serve();
        UsbDevice usb = plug("/dev/bus/usb/001/002", VENDOR, true);
        // Plugged after serving starts, so only the attach broadcast can hand it over. The
        // notification then uses the singular "1 receiver".
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, usb);
        until(() -> host.snapshot.receivers.equals(List.of("1-2")));
        device.run(Duration.ofSeconds(5));
        assertEquals("Waiting for users \u00b7 1 receiver", device.notification());

        // The device is removed from the manager before the detach broadcast, as on a real unplug.
        shadowOf(device.app.getSystemService(UsbManager.class)).removeUsbDevice(usb);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, usb);
        until(() -> host.snapshot.receivers.isEmpty());
    }

    @Test
    public void foregroundTypeFollowsReceiverPermission() throws Exception {
        // A receiver without permission at start gives the special-use type and leaves a request
        // pending.
        plug("/dev/bus/usb/001/003", VENDOR, false);
        serve();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                device.service.get().getForegroundServiceType());
        assertNotNull(requested());
        ServerService.stop(device.app);
        device.run(Duration.ZERO);

        // With a permitted receiver the type becomes connected device, and only "1-4" is attached,
        // since 1-3 still lacks permission.
        plug("/dev/bus/usb/001/004", VENDOR, true);
        serve();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                device.service.get().getForegroundServiceType());
        until(() -> host.snapshot.receivers.equals(List.of("1-4")));
    }

    @Test
    public void otherVendorsAreLeftAlone() throws Exception {
        // Devices of this vendor are neither asked for nor attached, even with permission and an
        // attach broadcast.
        plug("/dev/bus/usb/001/005", 0x0bda, false);
        UsbDevice permitted = plug("/dev/bus/usb/001/006", 0x0bda, true);
        serve();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, permitted);
        device.run(Duration.ofSeconds(2));
        assertNull(requested());
        assertTrue(ServerNative.statusJson().contains("\"receivers\":[]"));
    }
}
