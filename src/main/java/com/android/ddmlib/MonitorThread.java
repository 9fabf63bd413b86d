package com.android.ddmlib;

import java.util.HashMap;

/** The monitor thread of a config, a daemon: it keeps the DDM chunk handlers by chunk type. */
final class MonitorThread extends Thread {

    final HashMap<String, ChunkHandler> mHandlers = new HashMap<String, ChunkHandler>();

    private MonitorThread() {
        super("Monitor");
        setDaemon(true);
    }

    static MonitorThread createInstance(BridgeConfig config) {
        return new MonitorThread();
    }

    void registerChunkHandler(String type, ChunkHandler handler) {
        mHandlers.put(type, handler);
    }
}
