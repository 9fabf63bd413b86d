package com.android.ddmlib;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class BridgesManagerTest implements AndroidDebugBridge.IDeviceChangeListener {

    private static final File ADB = new File("/usr/bin/adb");

    private final BridgesManager mManager = BridgesManager.getInstance();

    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

    public void deviceConnected(Device device) {
        deviceChanged(device);
    }

    public void deviceDisconnected(Device device) {
        mEvents.add(device.getSerialNumber() + " gone");
    }

    public void deviceChanged(Device device) {
        mEvents.add(device.getSerialNumber() + " " + device.getState());
    }

    /** Waits for an event, passing over the others. */
    private void await(String event) throws InterruptedException {
        String seen;
        do {
            seen = mEvents.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + event, seen);
        } while (!seen.equals(event));
    }

    private static Process start(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static void adb(int port, String... args) throws Exception {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(ADB.getPath(), "-P", "" + port));
        command.addAll(Arrays.asList(args));
        new ProcessBuilder(command).start().waitFor();
    }

    @Test
    public void getBridgeKeepsOneConfigPerAddress() {
        BridgeConfig config = mManager.getBridge("127.0.0.1", 15001);
        assertSame(config, mManager.getBridge("127.0.0.1", 15001));
        assertSame(config, mManager.removeBridge("127.0.0.1:15001"));
        assertNotSame(config, mManager.getBridge("127.0.0.1", 15001));
    }

    @Test
    public void createBridgeStartsReusesReplacesAndFails() throws Exception {
        mManager.getBridge("127.0.0.1", 15011).addDebugBridgeChangeListener(
                bridge -> mEvents.add("" + bridge));
        AndroidDebugBridge bridge = mManager.createBridge(ADB, false, "127.0.0.1", 15011);
        try {
            new Socket("127.0.0.1", 15011).close();
            assertSame(bridge, mManager.createBridge(ADB, false, "127.0.0.1", 15011));
            AndroidDebugBridge forced = mManager.createBridge(ADB, true, "127.0.0.1", 15011);
            AndroidDebugBridge other =
                    mManager.createBridge(new File("/usr/bin/../bin/adb"), false, "127.0.0.1", 15011);
            assertNull(mManager.createBridge(new File("/no/adb"), false, "127.0.0.1", 15011));
            assertEquals(Arrays.asList("null", "" + bridge, "" + forced, "" + other, "null"),
                    new ArrayList<String>(mEvents));
        } finally {
            adb(15011, "kill-server");
        }
    }

    @Test
    public void bridgeListenerIsAddedOnceAndRemoved() {
        BridgeConfig config = mManager.getBridge("127.0.0.1", 15021);
        AndroidDebugBridge.IDebugBridgeChangeListener listener = bridge -> mEvents.add("told");
        config.addDebugBridgeChangeListener(listener);
        config.addDebugBridgeChangeListener(listener);
        mManager.createBridge(null, false, "127.0.0.1", 15021);
        config.removeDebugBridgeChangeListener(listener);
        mManager.createBridge(null, false, "127.0.0.1", 15021);
        assertEquals(Arrays.asList("told", "told"), new ArrayList<String>(mEvents));
    }

    @Test
    public void initRegistersHandlersOnlyOnce() {
        BridgeConfig config = new BridgeConfig("127.0.0.1", 15031);
        config.init(false);
        assertEquals(new HashSet<String>(Arrays.asList(
                "HELO", "APNM", "TEST", "THCR", "HPIF", "WAIT", "MPRS", "NHGT")),
                config.monitorThread.mHandlers.keySet());
        assertEquals(new InetSocketAddress("127.0.0.1", 15031), config.getSocketAddress());
        try {
            config.init(false);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void unresolvableHostHasNoAddress() {
        assertNull(new BridgeConfig("no-such-host.invalid", 15041).getSocketAddress());
    }

    @Test
    public void deviceListenerSeesStandInConnectAndDisconnect() throws Exception {
        Process device = start("stubs/device", "15600");
        device.getInputStream().read();
        mManager.getBridge("127.0.0.1", 15051).addDeviceChangeListener(this);
        AndroidDebugBridge bridge = mManager.createBridge(ADB, false, "127.0.0.1", 15051);
        try {
            adb(15051, "connect", "127.0.0.1:15600");
            await("127.0.0.1:15600 device");
            adb(15051, "disconnect", "127.0.0.1:15600");
            await("127.0.0.1:15600 gone");
        } finally {
            bridge.stop();
            device.destroy();
        }
    }
}
