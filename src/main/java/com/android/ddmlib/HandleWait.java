package com.android.ddmlib;

/** Handler of the DDM chunk WAIT. */
final class HandleWait extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("WAIT", new HandleWait());
    }
}
