/*
 * Prepares each Robolectric test and gives the subclasses helpers to start serving, wait on the
 * server's threads and plug in USB devices. fresh clears the ServerHost and Tunnel singletons and
 * stops the native server, whose state outlives a single test, before it builds a new Device and
 * host. serve and until both go through device.run, which delivers service starts and drains the
 * worker and the main looper.
 */
package org.cyvilio.server;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test starts with a fresh host, tunnel and server, as a new process would
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    Device device;
    ServerHost host;

    @Before
    public void fresh() throws Exception {
        // Both singletons must be cleared before ServerHost.get below, or the old host would be
        // returned.
        for (Class<?> type : new Class<?>[] {ServerHost.class, Tunnel.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ServerNative.stop();
        device = new Device();
        host = ServerHost.get(device.app);
    }

    // Starts serving as MainActivity's Start button does
    void serve() throws Exception {
        ServerService.start(device.app);
        // The start only reaches ServerService when run delivers it.
        device.run(Duration.ZERO);
    }

    // Waits up to five seconds for the server's threads
    void until(BooleanSupplier done) throws Exception {
        // 100 passes of 50 ms give five seconds. Each pass also runs the device so that work on
        // the main thread keeps moving.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            device.run(Duration.ZERO);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    // Plugs a USB device in, with or without the app's permission
    UsbDevice plug(String name, int vendor, boolean permitted) throws Exception {
        // UsbDevice has no public constructor, so the hidden one is called by reflection. The
        // local device hides the field, which is why the registration below uses this.device.
        Constructor<UsbDevice> made = UsbDevice.class.getDeclaredConstructor(String.class,
                int.class, int.class, int.class, int.class, int.class, String.class,
                String.class, String.class, UsbConfiguration[].class, IUsbSerialReader.class,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        made.setAccessible(true);
        // Only name and vendor vary. The product id and serial "1" are fixed for every plugged
        // device.
        UsbDevice device = made.newInstance(name, vendor, 0x3010, 0, 0, 0, "maker", "receiver",
                "1.0", new UsbConfiguration[0], new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                }, false, false, false, false, false);
        shadowOf(this.device.app.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, permitted);
        return device;
    }
}
