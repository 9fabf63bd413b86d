package com.android.ddmlib;

/** The base of the handlers of DDM chunks, each registered with the monitor thread. */
abstract class ChunkHandler {
}
