package com.android.ddmlib;

/** Handler of the DDM chunk APNM. */
final class HandleAppName extends ChunkHandler {

    static void register(MonitorThread mt) {
        mt.registerChunkHandler("APNM", new HandleAppName());
    }
}
