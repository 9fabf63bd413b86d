package com.android.ddmlib;

/** Handler of the DDM chunk NHGT. */
final class HandleNativeHeap extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("NHGT", new HandleNativeHeap());
    }
}
