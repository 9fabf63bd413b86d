package com.android.ddmlib;

/** Handler of the DDM chunk THCR. */
final class HandleThread extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("THCR", new HandleThread());
    }
}
