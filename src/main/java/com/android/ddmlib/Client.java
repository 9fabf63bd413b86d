package com.android.ddmlib;

/** A debuggable process of a device, known by its pid. */
public final class Client {

    private final Device mDevice;

    private final int mPid;

    volatile boolean mReady = true;

    Client(Device device, int pid) {
        mDevice = device;
        mPid = pid;
    }

    public Device getDevice() {
        return mDevice;
    }

    public int getPid() {
        return mPid;
    }

    public boolean isReady() {
        return mReady;
    }
}
