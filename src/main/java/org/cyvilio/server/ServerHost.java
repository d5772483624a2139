/*
 * Owns the native server for the process: the serving wish and settings kept in preferences, the
 * worker thread, the installed firmware, the status snapshot refreshed while serving, and the USB
 * receivers handed to the server.
 */
package org.cyvilio.server;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// The process-wide link between the Android side and the native server
final class ServerHost {

    /**
     * Processor count, read once when the class loads.
     */
    static final int CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Action of the broadcast that answers a USB permission request. request sends it, watch
     * listens for it, and UsbTest rebuilds the same intent to find a pending request.
     */
    private static final String PERMISSION = "org.cyvilio.server.USB_PERMISSION";
    /**
     * Set once by get. AppCase clears it by reflection so that each test gets a new host.
     */
    private static ServerHost instance;

    /**
     * True only if ServerNative loaded. Every path to a native call checks it: directly in start
     * and stop, through receiver for the USB paths, and the status poll is scheduled only after a
     * successful start.
     */
    final boolean libOk;
    /**
     * One thread runs start, the status poll and the broadcast-driven attach and detach, one task
     * at a time in submission order. It is a daemon thread, so it does not keep the JVM alive.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CyviLioServer worker");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The running service, or null. refresh copies it to a local before the null check, so a
     * concurrent clear cannot slip between check and call.
     */
    volatile ServerService awake;
    /**
     * Always replaced whole, never edited, so a reader on the UI thread sees one consistent
     * report. It starts out not running, with no users and no receivers.
     */
    volatile Snapshot snapshot = new Snapshot();

    private final Context context;
    private final SharedPreferences prefs;
    private final UsbManager usb;
    // Open connections of the receivers handed to the server, by busid
    private final Map<String, UsbDeviceConnection> attached = new HashMap<>();
    /**
     * Handle of the one-second status poll. It stays null until the first successful start.
     */
    private ScheduledFuture<?> refresh;
    /**
     * Whether a plain attach broadcast for a receiver without permission should open the
     * permission prompt. Set by watch.
     */
    private boolean ask;

    // What the server reported last
    static final class Snapshot {
        /**
         * error is "" when there is no error. refresh and stop never set it, so only a failed
         * start leaves a message.
         */
        boolean running;
        String error = "";
        List<String> users = new ArrayList<>();
        List<String> receivers = new ArrayList<>();
        double totalBits;
        double cpu;
    }

    /**
     * Synchronized so that concurrent first calls build only one host. The application context
     * keeps no Activity alive.
     */
    static synchronized ServerHost get(Context context) {
        if (instance == null) {
            instance = new ServerHost(context.getApplicationContext());
        }
        return instance;
    }

    private ServerHost(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE);
        usb = context.getSystemService(UsbManager.class);
        boolean ok;
        // Throwable is caught rather than Exception because class loading and initialization
        // failures are Errors.
        try {
            Class.forName("org.cyvilio.server.ServerNative");
            ok = true;
        } catch (Throwable error) {
            Log.e("CyviLioServer", "native library", error);
            ok = false;
        }
        libOk = ok;
    }

    /**
     * The user's wish, kept apart from whether the server actually runs. It survives a refused
     * start and decides whether a boot resumes serving.
     */
    boolean servingWanted() {
        return pref("serving");
    }

    void setServingWanted(boolean wanted) {
        setPref("serving", wanted);
    }

    boolean tunnelWanted() {
        return pref("tunnel");
    }

    boolean pref(String key) {
        // Keys that were never set read as false.
        return prefs.getBoolean(key, false);
    }

    void setPref(String key, boolean value) {
        // commit writes synchronously, so a read right after this, or a restart, sees the value.
        prefs.edit().putBoolean(key, value).commit();
    }

    // Starts the server; "" when it runs, else the reason. Runs on the worker
    String start() {
        if (!libOk) {
            return "The native library is missing";
        }
        // The hardware folder is created before its path goes to the server, next to the firmware
        // folder.
        File hardware = new File(context.getFilesDir(), "hardware");
        hardware.mkdirs();
        // Settings that were never set reach the server as "", 0, an empty array or false. Any
        // nonzero result is a refusal.
        int result = ServerNative.start(installFirmware().getPath(), hardware.getPath(),
                prefs.getString("trusted_ips", ""), prefs.getInt("allowed_clients", 0),
                prefs.getStringSet("static_hardware", Set.of()).toArray(new String[0]),
                pref("usbip"), pref("mdns"), pref("discover_wan"), pref("discover_lan"),
                pref("allow_background"));
        // A failed start publishes a fresh snapshot that carries only the error and schedules no
        // poll. For example, with port 8073 held, ServingTest expects an error beginning "Port
        // 8073".
        if (result != 0) {
            Snapshot failed = new Snapshot();
            failed.error = String.valueOf(ServerNative.lastError());
            snapshot = failed;
            return failed.error;
        }
        // The first poll runs at once. Each later poll starts one second after the previous one
        // ends, so polls never overlap.
        refresh = worker.scheduleWithFixedDelay(this::refresh, 0, 1, TimeUnit.SECONDS);
        return "";
    }

    void stop() {
        // cancel(false) lets a poll already under way finish but starts no new one. A stop without
        // a prior start skips this step.
        if (refresh != null) refresh.cancel(false);
        if (libOk) ServerNative.stop();
        for (UsbDeviceConnection connection : attached.values()) connection.close();
        attached.clear();
        // Reset last, so the screen stops listing users and receivers.
        snapshot = new Snapshot();
    }

    /**
     * Missing keys in the status read as false, empty or 0. The service hears only a change in the
     * user count, such as 0 to 1 when a client connects.
     */
    private void refresh() {
        try {
            JSONObject json = new JSONObject(ServerNative.statusJson());
            Snapshot next = new Snapshot();
            next.running = json.optBoolean("running");
            next.users = strings(json.optJSONArray("users"));
            next.receivers = strings(json.optJSONArray("receivers"));
            next.totalBits = json.optDouble("totalBits", 0);
            next.cpu = json.optDouble("cpu", 0);
            // The count is read before the swap so the comparison uses the previous report.
            int before = snapshot.users.size();
            snapshot = next;
            ServerService service = awake;
            if (service != null && next.users.size() != before) {
                service.activity(next.users.size());
            }
        } catch (Exception exception) {
            Log.w("CyviLioServer", "status", exception);
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    // Copies each bundled firmware whose digest matches into the folder the server reads
    private File installFirmware() {
        // The folder is returned even when nothing was copied, and the server still starts, as
        // ServingTest shows.
        File dir = new File(context.getFilesDir(), "assets");
        dir.mkdirs();
        for (String[] firmware : Bundled.FIRMWARE) {
            try (InputStream in = context.getAssets().open(firmware[0])) {
                byte[] data = in.readAllBytes();
                StringBuilder hex = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits, 64 characters in all, which
                // must equal the second entry exactly.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                    hex.append(String.format("%02x", b));
                }
                if (!hex.toString().equals(firmware[1])) {
                    Log.w("CyviLioServer", "firmware digest mismatch, refused: " + firmware[0]);
                    continue;
                }
                File out = new File(dir, firmware[0]);
                // Asset names can contain folders, as in "own/fw_common.bin", so the parent
                // folders are created first.
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), data);
            } catch (FileNotFoundException missing) {
                Log.i("CyviLioServer", "firmware not bundled: " + firmware[0]);
            } catch (Exception exception) {
                Log.w("CyviLioServer", "firmware " + firmware[0], exception);
            }
        }
        return dir;
    }

    /**
     * Detach is checked first and needs no permission. After a denied permission answer,
     * hasPermission is false and the action is not ATTACHED, so no new request follows. USB work
     * is moved to the worker.
     */
    private final BroadcastReceiver usbEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Non-receivers are ignored, as otherVendorsAreLeftAlone expects.
            if (device == null || !receiver(device)) return;
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                worker.execute(() -> detach(device));
            } else if (usb.hasPermission(device)) {
                worker.execute(() -> attach(device));
            } else if (ask && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                request(device);
            }
        }
    };

    // Follows USB attach, detach and permission results while on
    void watch(boolean on, boolean ask) {
        this.ask = ask;
        if (!on) {
            // Turning off must follow a turn-on, because unregisterReceiver throws for a receiver
            // that is not registered.
            context.unregisterReceiver(usbEvents);
            return;
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(PERMISSION);
        // The permission answer arrives through the PendingIntent that request builds, aimed at
        // this package.
        context.registerReceiver(usbEvents, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // Hands permitted receivers to the server and asks permission for the others
    void autoRequest(String why) {
        // why is only logged. Receivers already attached are skipped by the busid check in attach.
        Log.i("CyviLioServer", "USB receivers: " + why);
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (!receiver(device)) continue;
            if (usb.hasPermission(device)) {
                attach(device);
            } else {
                request(device);
            }
        }
    }

    /**
     * UsbTest expects the service's foreground type to follow this result.
     */
    boolean anyPermitted() {
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (receiver(device) && usb.hasPermission(device)) return true;
        }
        return false;
    }

    /**
     * The tunnel binary ships in the native library folder. The method returns null when that
     * folder is unset or the file is absent, which is how TunnelTest turns the tunnel on and off.
     */
    File cloudflared() {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        File binary = dir == null ? null : new File(dir, "libcloudflared.so");
        return binary != null && binary.exists() ? binary : null;
    }

    private boolean receiver(UsbDevice device) {
        // The native code decides from the vendor and product ids. The result is always false
        // without the library.
        return libOk && ServerNative.isReceiver(device.getVendorId(), device.getProductId());
    }

    private void request(UsbDevice device) {
        // Every request uses request code 0 and FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent. It is mutable so the system can add the device extra that usbEvents
        // reads.
        Intent intent = new Intent(PERMISSION).setPackage(context.getPackageName());
        usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Idempotent per busid: a second attach of "1-2" returns early. A null connection, from
     * missing permission or an unplugged device, does nothing. The open connection stays in
     * attached for as long as the server uses its descriptor.
     */
    private void attach(UsbDevice device) {
        String busid = busid(device);
        if (attached.containsKey(busid)) return;
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) return;
        if (ServerNative.usbAttach(connection.getFileDescriptor(), busid) == 0) {
            attached.put(busid, connection);
        } else {
            Log.w("CyviLioServer", "attach refused: " + ServerNative.lastError());
            connection.close();
        }
    }

    /**
     * Removing the entry first means a repeated detach does nothing. The server is told before the
     * descriptor it holds is closed.
     */
    private void detach(UsbDevice device) {
        String busid = busid(device);
        UsbDeviceConnection connection = attached.remove(busid);
        if (connection == null) return;
        ServerNative.usbDetach(busid);
        connection.close();
    }

    // "/dev/bus/usb/001/002" gives "1-2"
    private static String busid(UsbDevice device) {
        // The last two path parts are read as decimals, which drops leading zeros. A name with
        // fewer parts, or with parts that are not numbers, throws.
        String[] parts = device.getDeviceName().split("/");
        return Integer.parseInt(parts[parts.length - 2]) + "-"
                + Integer.parseInt(parts[parts.length - 1]);
    }
}
