package com.android.ddmlib;

/** Handler of the DDM chunk MPRS. */
final class HandleProfiling extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("MPRS", new HandleProfiling());
    }
}
