package com.mibeto.whatsinput.server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Where the phone remote-input server listens: its port, and the LAN address it is reached at
 * ("" while the server is down or the device has no LAN address).
 */
public class ExHttpConfig {
    private static final ExHttpConfig instance = new ExHttpConfig();
    private int port = 10888;
    private boolean running = false;
    private InetAddress bindAddress = null;

    public static ExHttpConfig getInstance() {
        return instance;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The address the server listens on; null (the default) is every address of the device. */
    public InetAddress getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(InetAddress bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getLocalAddress() {
        if (!running) {
            return "";
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress() + ":" + port;
                    }
                }
            }
        } catch (Exception e) {
            // no LAN address
        }
        return "";
    }
}
