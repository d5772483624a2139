/*
 * Stand-in for the device side of Android that Robolectric leaves to its caller: it runs each
 * service start the app asks for on one live ServerService, destroys the service once it stops
 * itself, lets the worker and the main looper do their work, and reads the notification.
 */
package org.cyvilio.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

class Device {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ServerService> service;
    private int startId;

    // Delivers the pending service starts, then lets time pass on the main looper
    void run(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ServerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Twice, so that work the worker queues for itself has run as well
        for (int i = 0; i < 2; i++) {
            ServerHost.get(app).worker.submit(() -> { }).get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    // The text of the app's notification, or null when it has none
    String notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }
}
