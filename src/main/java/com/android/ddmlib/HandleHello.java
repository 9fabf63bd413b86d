package com.android.ddmlib;

/** Handler of the DDM chunk HELO. */
final class HandleHello extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("HELO", new HandleHello());
    }
}
