/*
 * A config's daemon thread that keeps its DDM chunk handlers by type and delivers client events.
 * DeviceMonitor threads put clients on mChanges; run takes them one at a time and tells every
 * client listener, so these listeners see changes on this thread alone, in queue order.
 */
package com.android.ddmlib;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/** A config's daemon thread: keeps its chunk handlers, tells its client listeners in order. */
final class MonitorThread extends Thread {

    private final BridgeConfig mConfig;

    final LinkedBlockingQueue<Client> mChanges = new LinkedBlockingQueue<Client>();

    final HashMap<String, ChunkHandler> mHandlers = new HashMap<String, ChunkHandler>();

    private MonitorThread(BridgeConfig config) {
        super("Monitor");
        setDaemon(true);
        mConfig = config;
    }

    static MonitorThread createInstance(BridgeConfig config) {
        return new MonitorThread(config);
    }

    void registerChunkHandler(String type, ChunkHandler handler) {
        // A second handler for the same type replaces the first.
        mHandlers.put(type, handler);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until a client is queued; an interrupt ends the loop and the thread.
                Client client = mChanges.take();
                DeviceMonitor.tell(mConfig, mConfig.sClientListeners, l -> l.clientChanged(client));
            }
        } catch (InterruptedException e) {
        }
    }
}
