/*
 * Tracks the device list of one config's adb server and, when client support is on, the debuggable
 * pids of each device in state "device", turning each difference into listener calls. start opens
 * a daemon thread that sends host:track-devices and reads one length-prefixed list after another;
 * updateDevices compares each list with mDevices. followClients opens a further thread per device
 * that sends host:transport and track-jdwp, and updateClients compares the pid lists with the
 * device's clients. Client changes are queued on the config's monitorThread, and device events go
 * straight out through tell on the reading thread. stop only sets mQuit, so that socket errors
 * after it are not logged.
 */
package com.android.ddmlib;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/** Follows the devices of a config's adb server and, with client support, their pids. */
final class DeviceMonitor {

    private final BridgeConfig mConfig;

    /**
     * Serial number to device; only updateDevices reads or writes it.
     */
    private final HashMap<String, Device> mDevices = new HashMap<String, Device>();

    private volatile boolean mQuit;

    DeviceMonitor(BridgeConfig config) {
        mConfig = config;
    }

    void start() {
        follow(null, "host:track-devices");
    }

    /** After this, the end of the server's connections is no error. */
    void stop() {
        mQuit = true;
    }

    /** Reads the lists of devices, or of a device's pids, in a thread of its own. */
    private void follow(Device device, String... requests) {
        // One thread per call; the requests go out in order, and each one must be answered with
        // OKAY before the next is sent.
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(mConfig.getSocketAddress());
                for (String request : requests) {
                    // Four hex digits of length, then the text, e.g. "0012host:track-devices" for
                    // the 18 characters of that request.
                    socket.getOutputStream().write(
                            String.format("%04x%s", request.length(), request).getBytes());
                    // On any other reply, the length-prefixed text that follows becomes the
                    // message of the exception.
                    if (!read(socket, 4).equals("OKAY")) {
                        throw new IOException(readList(socket));
                    }
                }
                // The loop only ends through an exception, such as end of stream when the server
                // closes the connection.
                while (true) {
                    if (device == null) {
                        updateDevices(readList(socket));
                    } else {
                        updateClients(device, readList(socket));
                    }
                }
            } catch (Exception e) {
                // a device's reading ends when the device leaves
                if (!mQuit && (device == null || !(e instanceof IOException))) {
                    // A device thread's IOException is expected when its device leaves, so it is
                    // dropped, while a bad pid's NumberFormatException is still logged.
                    Log.e("DeviceMonitor", e);
                }
            }
        });
        // Daemon, so a blocked read never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static String read(Socket socket, int length) throws IOException {
        byte[] data = new byte[length];
        // DataInputStream adds no buffer, so wrapping the stream anew on each call loses no bytes;
        // readFully throws EOFException if the stream ends first.
        new DataInputStream(socket.getInputStream()).readFully(data);
        return new String(data);
    }

    /** Reads four hex digits of length, then the text. */
    private static String readList(Socket socket) throws IOException {
        // E.g. the prefix "001a" means 26 bytes of text; "0000" gives an empty list.
        return read(socket, Integer.parseInt(read(socket, 4), 16));
    }

    /** Compares lines SERIAL<TAB>STATE with the devices held. */
    private void updateDevices(String list) {
        // Each serial in the list is removed from this copy, so whatever is left afterwards has
        // gone from the server.
        HashMap<String, Device> left = new HashMap<String, Device>(mDevices);
        // An empty list splits into one empty line, which matches nothing and adds nothing, so
        // every held device counts as disconnected.
        for (String line : list.split("\n")) {
            String[] fields = line.split("\t");
            Device device = left.remove(fields[0]);
            if (device == null && fields.length == 2) {
                Device added = new Device(fields[0], fields[1]);
                mDevices.put(fields[0], added);
                tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceConnected(added));
                // Only a device added or changed to state "device" gets a pid thread.
                followClients(added);
            } else if (device != null && !device.mState.equals(fields[1])) {
                device.mState = fields[1];
                tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceChanged(device));
                followClients(device);
            }
        }
        for (Device device : left.values()) {
            mDevices.remove(device.mSerialNumber);
            tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceDisconnected(device));
        }
    }

    private void followClients(Device device) {
        if (mConfig.getClientSupport() && device.mState.equals("device")) {
            follow(device, "host:transport:" + device.mSerialNumber, "track-jdwp");
        }
    }

    /** Compares lines of one pid with the device's clients. */
    private void updateClients(Device device, String list) {
        HashSet<String> pids = new HashSet<String>(Arrays.asList(list.split("\n")));
        pids.remove("");
        boolean changed = false;
        // The list's iterator works on a snapshot, so removing clients while looping is allowed.
        for (Client client : device.mClients) {
            // A pid still listed is taken out of the set, so the pids left after this loop are the
            // new ones.
            if (!pids.remove(String.valueOf(client.getPid()))) {
                // Marked not ready before it is queued, so client listeners see it as terminated.
                client.mReady = false;
                device.mClients.remove(client);
                // Queued rather than told here, so every client listener is called on the one
                // monitor thread, in queue order.
                mConfig.monitorThread.mChanges.add(client);
                changed = true;
            }
        }
        for (String pid : pids) {
            Client client = new Client(device, Integer.parseInt(pid));
            device.mClients.add(client);
            mConfig.monitorThread.mChanges.add(client);
            changed = true;
        }
        // At most one deviceChanged per list, and none when the pids match the clients already
        // held.
        if (changed) {
            tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceChanged(device));
        }
    }

    /** Tells the listeners, copied under the config's lock, of an event. */
    static <L> void tell(BridgeConfig config, List<L> listeners, Consumer<L> event) {
        ArrayList<L> copy;
        // Only the copy is made under the lock, so listeners may be added or removed while events
        // are being delivered.
        synchronized (config.sLock) {
            copy = new ArrayList<L>(listeners);
        }
        for (L listener : copy) {
            try {
                // An exception from one listener is logged and does not stop the others.
                event.accept(listener);
            } catch (Exception e) {
                Log.e("DDMS", e);
            }
        }
    }
}
