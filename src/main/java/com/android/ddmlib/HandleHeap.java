package com.android.ddmlib;

/** Handler of the DDM chunk HPIF. */
final class HandleHeap extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("HPIF", new HandleHeap());
    }
}
