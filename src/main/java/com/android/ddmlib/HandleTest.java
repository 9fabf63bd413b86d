package com.android.ddmlib;

/** Handler of the DDM chunk TEST. */
final class HandleTest extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("TEST", new HandleTest());
    }
}
