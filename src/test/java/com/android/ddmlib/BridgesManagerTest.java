/*
 * Tests BridgesManager and BridgeConfig against the adb binary at /usr/bin/adb on local ports,
 * with each test using its own port. The class is itself the device listener: connect and change
 * events record the device state and disconnect events record "gone", while a client listener
 * records "PID READY". await reads these events off the shared queue in order.
 */
package com.android.ddmlib;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class BridgesManagerTest implements AndroidDebugBridge.IDeviceChangeListener {

    private static final String LOCAL = "127.0.0.1";

    private static final File ADB = new File("/usr/bin/adb");

    private final BridgesManager mManager = BridgesManager.getInstance();

    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

    public void deviceConnected(Device device) {
        // A connected device is recorded by its state, e.g. "device".
        deviceChanged(device);
    }

    public void deviceDisconnected(Device device) {
        mEvents.add("gone");
    }

    public void deviceChanged(Device device) {
        mEvents.add(device.getState());
    }

    /** Waits for an event, passing over others. */
    private void await(String event) throws InterruptedException {
        String seen;
        do {
            seen = mEvents.poll(10, TimeUnit.SECONDS);
            // Fails, naming the awaited event, when nothing arrives within ten seconds.
            assertNotNull(event, seen);
        } while (!seen.equals(event));
    }

    @Test
    public void getBridgeKeepsOneConfigPerAddress() {
        BridgeConfig config = mManager.getBridge(LOCAL, 15001);
        assertSame(config, mManager.getBridge(LOCAL, 15001));
        assertSame(config, mManager.removeBridge(LOCAL + ":15001"));
        // After removal the same address yields a new config.
        assertNotSame(config, mManager.getBridge(LOCAL, 15001));
    }

    @Test
    public void createBridgeStartsReusesReplacesAndFails() throws Exception {
        BridgeConfig config = mManager.getBridge(LOCAL, 15011);
        AndroidDebugBridge.IDebugBridgeChangeListener listener = bridge -> mEvents.add("" + bridge);
        config.addDebugBridgeChangeListener(listener);
        // The expected list below shows one "null" on registration, not two, so the second add
        // adds nothing.
        config.addDebugBridgeChangeListener(listener);
        AndroidDebugBridge bridge = mManager.createBridge(ADB, false, LOCAL, 15011);
        // Succeeds only if the started server listens on 15011.
        new Socket(LOCAL, 15011).close();
        assertSame(bridge, mManager.createBridge(ADB, false, LOCAL, 15011));
        AndroidDebugBridge forced = mManager.createBridge(ADB, true, LOCAL, 15011);
        AndroidDebugBridge other =
                mManager.createBridge(new File("/usr/bin/../bin/adb"), false, LOCAL, 15011);
        assertNull(mManager.createBridge(new File("/no/adb"), false, LOCAL, 15011));
        config.removeDebugBridgeChangeListener(listener);
        mManager.createBridge(null, false, LOCAL, 15011);
        // Reuse brings no event; the failed /no/adb brings "null"; nothing comes after the
        // listener is removed.
        assertEquals(Arrays.asList("null", "" + bridge, "" + forced, "" + other, "null"),
                new ArrayList<String>(mEvents));
    }

    @Test
    public void initRegistersHandlersOnlyOnceAndResolvesAddress() {
        BridgeConfig config = new BridgeConfig(LOCAL, 15031);
        config.init(false);
        assertEquals("[APNM, HELO, HPIF, MPRS, NHGT, TEST, THCR, WAIT]",
                new TreeSet<String>(config.monitorThread.mHandlers.keySet()).toString());
        assertEquals(new InetSocketAddress(LOCAL, 15031), config.getSocketAddress());
        assertNull(new BridgeConfig("no-such-host.invalid", 15041).getSocketAddress());
        try {
            // A second init must throw IllegalStateException.
            config.init(false);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /** The stand-in device comes with pid 101, which 102 replaces, and leaves. */
    @Test
    public void listenersFollowStandInDeviceAndItsClients() throws Exception {
        Process device = new ProcessBuilder("stubs/device", "15600", "101").start();
        // Waits for the device process's first output byte before going on.
        device.getInputStream().read();
        BridgeConfig config = mManager.getBridge(LOCAL, 15051);
        config.init(true);
        config.addDeviceChangeListener(this);
        config.addClientChangeListener(client -> mEvents.add(client.getPid() + " " + client.isReady()));
        AndroidDebugBridge bridge = mManager.createBridge(ADB, false, LOCAL, 15051);
        try {
            adb("connect");
            await("device");
            await("101 true");
            // The client list then goes from 101 to 102, so updateClients queues 101 as not ready
            // before it queues 102.
            device.getOutputStream().write("102\n".getBytes());
            device.getOutputStream().flush();
            await("101 false");
            await("102 true");
            adb("disconnect");
            await("gone");
        } finally {
            // Stops device monitoring and kills the adb server even when a wait fails.
            bridge.stop();
            device.destroy();
        }
    }

    private static void adb(String command) throws Exception {
        new ProcessBuilder(ADB.getPath(), "-P", "15051", command, LOCAL + ":15600").start().waitFor();
    }
}
