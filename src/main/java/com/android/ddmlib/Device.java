package com.android.ddmlib;

import java.util.concurrent.CopyOnWriteArrayList;

/** A device in an adb server's list: its serial number, its state, such as "device", its clients. */
public final class Device {

    final String mSerialNumber;

    volatile String mState;

    final CopyOnWriteArrayList<Client> mClients = new CopyOnWriteArrayList<Client>();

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

    public Client[] getClients() {
        return mClients.toArray(new Client[0]);
    }
}
