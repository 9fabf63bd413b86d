package com.android.ddmlib;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/** The bridge of a {@link BridgeConfig} to its adb server, run with one adb command. */
public final class AndroidDebugBridge {

    /** Told of a new bridge, or of null when it could not start. */
    public interface IDebugBridgeChangeListener {
        void bridgeChanged(AndroidDebugBridge bridge);
    }

    /** Told when a device appears, leaves, or changes its state or client list. */
    public interface IDeviceChangeListener {
        void deviceConnected(Device device);

        void deviceDisconnected(Device device);

        void deviceChanged(Device device);
    }

    /** Told when a client is ready, or has been terminated. */
    public interface IClientChangeListener {
        void clientChanged(Client client);
    }

    final File mAdbOsLocation;

    private final BridgeConfig mConfig;

    AndroidDebugBridge(BridgeConfig config, File osLocation) {
        if (osLocation == null || !osLocation.canExecute()) {
            throw new InvalidParameterException("No adb: " + osLocation);
        }
        mConfig = config;
        mAdbOsLocation = osLocation;
    }

    public static String getBridgeAddress(String host, int port) {
        return host + ":" + port;
    }

    void start() {
        if (!runAdb("start-server")) {
            throw new InvalidParameterException("adb start-server failed");
        }
        mConfig.mDeviceMonitor = new DeviceMonitor(mConfig);
        mConfig.mDeviceMonitor.start();
    }

    void stop() {
        mConfig.mDeviceMonitor.stop();
        runAdb("kill-server");
    }

    private boolean runAdb(String command) {
        try {
            return new ProcessBuilder(mAdbOsLocation.getPath(), "-P", String.valueOf(mConfig.port),
                    command).inheritIO().start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
