/*
 * Keeps a single tunnel controller that turns the host's wishes into native tunnel calls. follow
 * starts the tunnel to local port 8073 when the server runs, the tunnel is wanted, cloudflared is
 * present and the native gate agrees, and stops it otherwise. Every native call is skipped when
 * host.libOk is false.
 */
package org.cyvilio.server;

// Controls the cloudflared tunnel through the native server
final class Tunnel {

    private static Tunnel instance;
    private final ServerHost host;

    static synchronized Tunnel get(ServerHost host) {
        // The first host passed is kept; later calls return the same instance whatever argument
        // they pass.
        if (instance == null) {
            instance = new Tunnel(host);
        }
        return instance;
    }

    private Tunnel(ServerHost host) {
        this.host = host;
    }

    // The native library loaded and the cloudflared binary is present
    boolean available() {
        return host.libOk && host.cloudflared() != null;
    }

    // Reconciles the tunnel with what is wanted. Runs on the worker thread,
    // from the service's start and its poll
    void follow() {
        boolean serving = host.libOk && ServerNative.running();
        boolean want = serving && host.tunnelWanted() && available();
        // libOk is checked first, so the native gate is never called without the library.
        if (!host.libOk || !ServerNative.tunnelGate(want, host.pref("tunnel_when_rx")) || !serving) {
            stop();
            return;
        }
        // Reached on every poll tick while the tunnel is wanted and allowed.
        ServerNative.tunnelStart(host.cloudflared().getPath(), 8073);
    }

    // Ending serving stops the tunnel with it
    void end() {
        if (host.libOk) {
            ServerNative.tunnelGate(false, false);
        }
        stop();
    }

    void stop() {
        if (host.libOk) {
            ServerNative.tunnelStop();
        }
    }

    String address() {
        return host.libOk ? ServerNative.tunnelAddress() : "";
    }

    String state() {
        return host.libOk ? ServerNative.tunnelState() : "";
    }
}
