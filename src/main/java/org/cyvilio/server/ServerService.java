/*
 * Runs the server as a foreground service driven by three intent actions. START marks serving as
 * wanted, goes foreground, takes the locks and starts the host on its worker thread. STOP clears
 * that wish, ends the tunnel and the host, then drops the locks and the service. TUNNEL re-runs
 * the tunnel reconciliation. Blocking host work goes to host.worker, while lock and notification
 * teardown is posted back to the main looper, where a poll refreshes the notification and
 * reconciles the tunnel every five seconds. host.awake points at the live instance so the host can
 * reach it.
 */
package org.cyvilio.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.Locale;

// The foreground service that owns the serving lifetime, its locks and its
// notification
public class ServerService extends Service {

    static final String ACTION_START = "org.cyvilio.server.START";
    static final String ACTION_STOP = "org.cyvilio.server.STOP";
    static final String ACTION_TUNNEL = "org.cyvilio.server.TUNNEL";
    private static final String CHANNEL = "server";
    /**
     * The same id is used for startForeground and for later notify calls, so each update replaces
     * the foreground notification.
     */
    private static final int NOTE_ID = 1;
    // How long the CPU stays held while no users are claimed
    private static final long LINGER_MS = 60_000;
    /**
     * Interval between poll ticks.
     */
    private static final long NOTE_MS = 5_000;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Last text posted, so an unchanged snapshot skips re-notifying.
     */
    private String lastText = "";
    private ServerHost host;
    /**
     * Mirrors the last value passed to host.watch, so repeated calls with the same value never
     * reach it twice.
     */
    private boolean watching;
    /**
     * The poll reschedules itself, so it runs until removeCallbacks; both the STOP path and
     * onDestroy remove it.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            updateNotification();
            // Reconcile the tunnel on the same tick
            host.worker.execute(() -> Tunnel.get(host).follow());
            ui.postDelayed(this, NOTE_MS);
        }
    };

    static void start(Context context) {
        context.startForegroundService(
                new Intent(context, ServerService.class).setAction(ACTION_START));
    }

    static void stop(Context context) {
        context.startService(new Intent(context, ServerService.class).setAction(ACTION_STOP));
    }

    // Starts the service again if serving is still wanted
    static void resume(Context context) {
        // Used by BootReceiver; it does nothing when serving is not wanted, so a stopped server
        // stays stopped.
        if (ServerHost.get(context).servingWanted()) {
            start(context);
        }
    }

    // Asks the service to reconcile the tunnel; ignored unless the server runs
    static void tunnelChanged(Context context) {
        context.startService(new Intent(context, ServerService.class).setAction(ACTION_TUNNEL));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        host = ServerHost.get(this);
        // Registers this instance; onDestroy clears it only if it still points here.
        host.awake = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not make a second one, so calling this on
        // every service creation is harmless.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Server", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the OS re-creating the sticky service; carry on
        // only while serving is still wanted
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (intent == null && !host.servingWanted()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Stop order: the wish is cleared first so that a sticky re-creation bails out. The poll
        // and watch are then dropped, and the tunnel ends before the host stops. The locks are
        // released only after both finish on the worker.
        if (ACTION_STOP.equals(action)) {
            host.setServingWanted(false);
            ui.removeCallbacks(poll);
            setWatching(false);
            host.worker.execute(() -> {
                Tunnel.get(host).end();
                host.stop();
                // Teardown of the locks and the foreground state runs on the main thread, after
                // the worker has finished stopping.
                ui.post(() -> {
                    release();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
            });
            return START_NOT_STICKY;
        }

        if (ACTION_TUNNEL.equals(action)) {
            // Only follow the tunnel while the server runs
            if (!ServerNative.running()) {
                return START_NOT_STICKY;
            }
            // Refreshes the wake lock so the CPU stays up while the worker reconciles the tunnel.
            hold();
            host.worker.execute(() -> Tunnel.get(host).follow());
            return START_STICKY;
        }

        // Set before goForeground so that, if foreground is refused, a later resume still starts
        // serving.
        host.setServingWanted(true);
        try {
            goForeground("Starting");
        } catch (RuntimeException exception) {
            // startForeground refused: back out before taking any locks and
            // leave serving wanted for the next start
            Log.w("CyviLioServer", "foreground service refused", exception);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Locks are taken only once the service is in the foreground.
        acquire();
        host.worker.execute(() -> {
            // An empty string means the host started; any other text is treated as the failure
            // reason.
            String error = host.start();
            // Called whether or not the start succeeded.
            host.autoRequest("server started");
            if (!error.isEmpty()) {
                ui.post(() -> {
                    release();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                });
                return;
            }
            // Reached only after a successful start.
            Tunnel.get(host).follow();
        });
        setWatching(true);
        // Removing the poll first keeps a repeated START from stacking a second one; the first
        // tick comes after 2 s, then every 5 s.
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 2_000);
        return START_STICKY;
    }

    private void setWatching(boolean on) {
        // Only changes of state reach host.watch, and its second argument is always false here.
        if (on == watching) return;
        watching = on;
        host.watch(on, false);
    }

    @Override
    public void onDestroy() {
        // The poll must not outlive the service
        if (host.awake == this) host.awake = null;
        ui.removeCallbacks(poll);
        setWatching(false);
        release();
        super.onDestroy();
    }

    // Locks held while serving
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    private WifiManager.MulticastLock multicast;
    /**
     * True between acquire and release. hold does nothing while it is false, so late activity
     * calls after a stop take no locks.
     */
    private boolean serving;
    /**
     * Claimed user count, as last reported through activity.
     */
    private int claimed;

    // Number of claimed users; re-evaluates the locks
    synchronized void activity(int users) {
        // Example: a drop from 2 to 0 turns the indefinite wake hold into a 60 s one and releases
        // the WiFi lock.
        claimed = users;
        hold();
    }

    private synchronized void acquire() {
        if (wake == null) {
            wake = getSystemService(PowerManager.class)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CyviLioServer:serving");
            // The lock is not reference counted, so each acquire replaces the previous hold and a
            // single release frees it; hold relies on this to swap between an indefinite and a
            // timed hold.
            wake.setReferenceCounted(false);
        }
        if (wifi == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // Low latency mode exists from Android 10; high-perf below that
            int mode = Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifi = wm.createWifiLock(mode, "CyviLioServer:serving");
            wifi.setReferenceCounted(false);
        }
        if (multicast == null) {
            // For mDNS
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            multicast = wm.createMulticastLock("CyviLioServer:mdns");
            multicast.setReferenceCounted(false);
        }
        // The multicast lock stays held for the whole serving lifetime, unlike the WiFi lock.
        multicast.acquire();
        serving = true;
        hold();
    }

    // Holds the CPU indefinitely while users are claimed, otherwise for the
    // linger window; the WiFi lock only while users are claimed
    synchronized void hold() {
        if (!serving) return;
        if (claimed > 0) {
            wake.acquire();
        } else {
            // Re-arms the 60 s timeout from now on every call, so repeated hold calls with no
            // users keep pushing the expiry out.
            wake.acquire(LINGER_MS);
        }
        if (claimed > 0) {
            // Repeated acquires are harmless because this lock is not reference counted either.
            wifi.acquire();
        } else if (wifi.isHeld()) {
            wifi.release();
        }
    }

    private synchronized void release() {
        serving = false;
        // The null checks cover release running from onDestroy before acquire has ever run.
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        if (multicast != null && multicast.isHeld()) multicast.release();
    }

    // On Android 14 and up, connectedDevice when a receiver is permitted,
    // otherwise or when refused, specialUse
    private void goForeground(String text) {
        Notification n = build(text);
        // From API 34 a type must be named. If connectedDevice is refused with a
        // SecurityException, specialUse is tried once; any other RuntimeException reaches the
        // catch in onStartCommand.
        if (Build.VERSION.SDK_INT >= 34) {
            int type = host.anyPermitted()
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
            try {
                startForeground(NOTE_ID, n, type);
            } catch (SecurityException e) {
                Log.w("CyviLioServer", "connectedDevice refused, specialUse", e);
                startForeground(NOTE_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
        } else {
            startForeground(NOTE_ID, n);
        }
    }

    private void updateNotification() {
        // Reads the host's latest snapshot, and the text then picks one of three states: not
        // running, no users, or users connected.
        ServerHost.Snapshot s = host.snapshot;
        String text;
        if (!s.running) {
            text = s.error.isEmpty() ? "Starting" : s.error;
        } else if (s.users.isEmpty()) {
            int n = s.receivers.size();
            text = "Waiting for users \u00b7 " + n + (n == 1 ? " receiver" : " receivers");
        } else {
            int u = s.users.size();
            // Example: 2 users at 12,345,678 bit/s give "2 users · 12.3 Mbit/s".
            text = u + (u == 1 ? " user" : " users") + " \u00b7 " + mbit(s.totalBits);
        }
        if (s.running && !s.users.isEmpty()) {
            // s.cpu is divided by CORES; for example, 200 on 4 cores shows "CPU 50 % (4 cores)".
            text += String.format(Locale.US, " \u00b7 CPU %.0f %% (%d cores)",
                    s.cpu / ServerHost.CORES, ServerHost.CORES);
        }
        if (text.equals(lastText)) {
            return;
        }
        lastText = text;
        getSystemService(NotificationManager.class).notify(NOTE_ID, build(text));
    }

    static String mbit(double bps) {
        // Locale.US keeps a dot as the decimal separator; for example, 1,500,000 gives "1.5
        // Mbit/s".
        return String.format(Locale.US, "%.1f Mbit/s", bps / 1_000_000);
    }

    private Notification build(String text) {
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent, and the distinct request codes
        // 0 and 1 keep the open and stop intents separate.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent content = new Intent(this, MainActivity.class);
        PendingIntent open = PendingIntent.getActivity(this, 0, content, flags);
        Intent stop = new Intent(this, ServerService.class).setAction(ACTION_STOP);
        // The Stop button sends ACTION_STOP back to onStartCommand of this service.
        PendingIntent stopped = PendingIntent.getService(this, 1, stop, flags);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("CyviLio Server")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Stop", stopped).build())
                .build();
    }
}
