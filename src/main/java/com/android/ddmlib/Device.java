package com.android.ddmlib;

/** A device in an adb server's list: its serial number and its state, such as "device". */
public final class Device {

    final String mSerialNumber;

    volatile String mState;

    Device(String serialNumber, String state) {
        mSerialNumber = serialNumber;
        mState = state;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getState() {
        return mState;
    }
}
