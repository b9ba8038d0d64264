/*
 * Scans the device's network interfaces for one that is up and not loopback.
 */
package com.ralratra.orgen;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // A SocketException while listing counts as no network, so callers get false.
        return false;
    }
}
