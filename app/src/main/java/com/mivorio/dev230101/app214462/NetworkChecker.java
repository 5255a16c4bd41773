package com.mivorio.dev230101.app214462;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Looks at the device's network interfaces: it is connected when one that is not the loopback is
 * up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interfaces can be found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces counts as not connected.
            e.printStackTrace();
        }
        return false;
    }

    // Downloads are allowed whenever there is a connection.
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
