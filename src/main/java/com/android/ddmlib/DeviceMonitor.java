package com.android.ddmlib;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/** Follows the device list of a config's adb server, in a thread of its own, for its listeners. */
final class DeviceMonitor {

    private final BridgeConfig mConfig;

    private final HashMap<String, Device> mDevices = new HashMap<String, Device>();

    private volatile boolean mQuit;

    DeviceMonitor(BridgeConfig config) {
        mConfig = config;
    }

    void start() {
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(mConfig.getSocketAddress());
                String request = "host:track-devices";
                socket.getOutputStream().write(
                        String.format("%04x%s", request.length(), request).getBytes());
                if (!read(socket, 4).equals("OKAY")) {
                    throw new IOException(readList(socket));
                }
                while (true) {
                    updateDevices(readList(socket));
                }
            } catch (Exception e) {
                if (!mQuit) {
                    Log.e("DeviceMonitor", e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** After this, the end of the server's connection is no error. */
    void stop() {
        mQuit = true;
    }

    private static String read(Socket socket, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(data);
        return new String(data);
    }

    /** Reads four hex digits of length and the text of that length. */
    private static String readList(Socket socket) throws IOException {
        return read(socket, Integer.parseInt(read(socket, 4), 16));
    }

    /** Compares lines SERIAL<TAB>STATE with the devices held. */
    private void updateDevices(String list) {
        HashMap<String, Device> left = new HashMap<String, Device>(mDevices);
        for (String line : list.split("\n")) {
            String[] fields = line.split("\t");
            Device device = left.remove(fields[0]);
            if (device == null && fields.length == 2) {
                Device added = new Device(fields[0], fields[1]);
                mDevices.put(fields[0], added);
                tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceConnected(added));
            } else if (device != null && !device.mState.equals(fields[1])) {
                device.mState = fields[1];
                tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceChanged(device));
            }
        }
        for (Device device : left.values()) {
            mDevices.remove(device.mSerialNumber);
            tell(mConfig, mConfig.sDeviceListeners, l -> l.deviceDisconnected(device));
        }
    }

    /** Tells each of the listeners, copied under the config's lock, of an event. */
    @SuppressWarnings("unchecked")
    static <L> void tell(BridgeConfig config, List<L> listeners, Consumer<L> event) {
        Object[] copy;
        synchronized (config.sLock) {
            copy = listeners.toArray();
        }
        for (Object listener : copy) {
            try {
                event.accept((L) listener);
            } catch (Exception e) {
                Log.e("DDMS", e);
            }
        }
    }
}
