/*
 * The start: runs the app under Robolectric, doing the device's part. It points nativeLibraryDir
 * at stubs/ (where cloudflared's stand-in lies), opens MainActivity as the launcher would, taps
 * Start and the tunnel switch, prints each new notification text and tunnel line for -Dseconds
 * (users may connect to 127.0.0.1:8073 meanwhile), then taps Stop.
 */
package org.cyvilio.server;

import android.content.Intent;
import android.view.ViewGroup;
import java.io.File;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        device.app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main.serve.performClick();
        ((ViewGroup) main.serve.getParent()).getChildAt(1).performClick();
        String note = "";
        String line = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            device.run(Duration.ofMillis(250));
            Thread.sleep(250);
            String now = device.notification();
            if (!Objects.equals(note, now)) {
                note = now;
                System.out.println("Notification: " + note);
            }
            String shown = main.tunnel.getText().toString();
            if (!line.equals(shown)) {
                line = shown;
                System.out.println("Screen: " + line);
            }
        }
        main.serve.performClick();
        while (device.service != null) {
            device.run(Duration.ofMillis(250));
        }
        note = device.notification();
        System.out.println("Stopped; notification: " + (note == null ? "gone" : note));
    }
}
