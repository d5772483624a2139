/*
 * Declares the Java side of the native server: lifecycle, tokens and limits, JSON status views,
 * USB attach and detach, and tunnel control. The library loads when the class is first used, so a
 * missing library surfaces as an error at that first call; Tunnel checks host.libOk before each
 * call.
 */
package org.cyvilio.server;

// JNI into libcyvilio_server.so, the library loaded below
final class ServerNative {

    static {
        // Runs once per class load; System.loadLibrary throws UnsatisfiedLinkError if the library
        // cannot be found or linked.
        System.loadLibrary("cyvilio_server");
    }

    private ServerNative() {}

    static native int start(String assetDir, String hardwareRoot,
                            String trustedIps,
                            int allowedClients, String[] staticHardware,
                            boolean usbip, boolean mdns, boolean discoverWan,
                            boolean discoverLan, boolean allowBackground);

    /**
     * Checked before following the tunnel; ACTION_TUNNEL is ignored while this returns false.
     */
    static native boolean running();

    static native void stop();

    static native String visitor(String line, String response);

    static native int usbAttach(int fd, String busid);

    static native int usbDetach(String busid);

    static native String lastError();

    static native void tokens(boolean granted, boolean persisted,
                              boolean admin, boolean visitor);

    static native void setMaxUsers(int users, int pending, int openClients);

    static native void setMaxMargin(boolean percent, int value);

    static native String statusJson();

    // Admin state as JSON, including the cookie and certificate fingerprint
    // for the in-app view
    static native String adminView();

    static native String systemJson();

    static native boolean isReceiver(int vendorId, int productId);

    static native String adminPassword();

    static native String resetAdminPassword();

    static native String setMaxRate(String address, double kbitPerS, boolean selected);

    static native void tunnelStart(String binary, int port);
    static native void tunnelStop();
    static native String tunnelState();
    static native String tunnelAddress();

    /**
     * Tunnel.follow stops the tunnel whenever this returns false.
     */
    static native boolean tunnelGate(boolean wanted, boolean ttyActive);
}
