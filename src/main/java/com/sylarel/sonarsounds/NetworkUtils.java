/*
 * Static helper that answers whether any non-loopback network interface is up, without needing a
 * Context.
 */
package com.sylarel.sonarsounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nic.isUp() && !nic.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // A failure to list the interfaces counts as no connection, since the method falls
            // through to false.
            ex.printStackTrace();
        }
        return false;
    }
}
