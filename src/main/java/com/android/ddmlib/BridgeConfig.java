package com.android.ddmlib;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Representation of debug bridge, Configuration for the dbg session 
 */
public class BridgeConfig {
    
    /**
     * Filled in by initAdbSocketAddr; left unchanged when the host cannot be resolved.
     */
    protected InetAddress sHostAddr;
    
    protected InetSocketAddress sSocketAddr;

    protected boolean sInitialized = false;

    protected boolean sClientSupport;

    protected final ArrayList<AndroidDebugBridge.IDebugBridgeChangeListener> sBridgeListeners =
            new ArrayList<AndroidDebugBridge.IDebugBridgeChangeListener>();
    protected final ArrayList<AndroidDebugBridge.IDeviceChangeListener> sDeviceListeners =
            new ArrayList<AndroidDebugBridge.IDeviceChangeListener>();
    protected final ArrayList<AndroidDebugBridge.IClientChangeListener> sClientListeners =
            new ArrayList<AndroidDebugBridge.IClientChangeListener>();
    
    public String host;
    public int port;
    /**
     * The bridge listener list doubles as the lock for all three lists and for bridge replacement
     * in BridgesManager.createBridge, so these share one monitor.
     */
    protected final Object sLock = sBridgeListeners;

    public BridgeConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }
    
    public String getBridgeAddress() {
        return host + ":" + String.valueOf(port);
    }
    
    /**
     * May be called only once per config; a second call throws. The flag is set before any other
     * work, so even a call whose setup later fails still blocks another init.
     */
    public synchronized void init(boolean clientSupport) {
        if (sInitialized) {
            throw new IllegalStateException(
                    "AndroidDebugBridge.init() has already been called.");
        }

        sInitialized = true;
        sClientSupport = clientSupport;

        initAdbSocketAddr(this.host, this.port);
        // the monitor thread is started before the handlers are registered
         monitorThread = MonitorThread.createInstance(this);
         monitorThread.start();
         
         HandleHello.register(monitorThread);
         HandleAppName.register(monitorThread);
         HandleTest.register(monitorThread);
         HandleThread.register(monitorThread);
         HandleHeap.register(monitorThread);
         HandleWait.register(monitorThread);
         HandleProfiling.register(monitorThread);
         HandleNativeHeap.register(monitorThread);

    }
    
    protected MonitorThread monitorThread = null;

    DeviceMonitor mDeviceMonitor;

    /**
     * Add a {@link AndroidDebugBridge.IDebugBridgeChangeListener} to listen to
     * {@link AndroidDebugBridge} changes.
     *
     * @param listener The listener which should be notified.
     */
    public void addDebugBridgeChangeListener(AndroidDebugBridge.IDebugBridgeChangeListener listener) {
        // Duplicate registrations are ignored. The new listener is told the current bridge at
        // once, which is null before any bridge is created.
        synchronized (sLock) {
            if (!sBridgeListeners.contains(listener)) {
                sBridgeListeners.add(listener);

                // we want to call the listener with the last bridge state.
                try {
                    // Runs while sLock is held, so the listener must not block on another thread
                    // that needs this lock.
                    listener.bridgeChanged(sThis);
                } catch (Exception e) {
                    // A failing listener is logged and still stays registered.
                    Log.e("DDMS", e);
                }
            }
        }
    }
    public AndroidDebugBridge sThis = null;
    /**
     * Remove a {@link AndroidDebugBridge.IDebugBridgeChangeListener} that was previously added.
     *
     * @param listener The listener to remove.
     * @see #addDebugBridgeChangeListener(AndroidDebugBridge.IDebugBridgeChangeListener)
     */
    public void removeDebugBridgeChangeListener(AndroidDebugBridge.IDebugBridgeChangeListener listener) {
        synchronized (sLock) {
            sBridgeListeners.remove(listener);
        }
    }

    /**
     * Adds the listener to the collection of listeners who will be notified when a
     * {@link Device} is connected, disconnected, or have its {@link Client} list changed,
     * or its state changed.
     *
     * @param listener The listener which should be notified.
     * @see AndroidDebugBridge.IDeviceChangeListener
     */
    public void addDeviceChangeListener(AndroidDebugBridge.IDeviceChangeListener listener) {
        synchronized (sLock) {
            if (!sDeviceListeners.contains(listener)) {
                sDeviceListeners.add(listener);
            }
        }
    }

    /**
     * Removes the listener from the collection of listeners who will be notified when a
     * {@link Device} is connected, disconnected, or have its {@link Client} list changed,
     * or its state changed.
     * @param listener The listener which should no longer be notified.
     * @see AndroidDebugBridge.IDeviceChangeListener
     */
    public void removeDeviceChangeListener(AndroidDebugBridge.IDeviceChangeListener listener) {
        synchronized (sLock) {
            sDeviceListeners.remove(listener);
        }
    }

    /**
     * Adds the listener to the collection of listeners who will be notified when a
     * {@link Client} is ready, or has been terminated.
     *
     * @param listener The listener which should be notified.
     * @see AndroidDebugBridge.IClientChangeListener
     */
    public void addClientChangeListener(AndroidDebugBridge.IClientChangeListener listener) {
        synchronized (sLock) {
            if (!sClientListeners.contains(listener)) {
                sClientListeners.add(listener);
            }
        }
    }

    /**
     * Removes the listener from the collection of listeners who will be notified when a
     * {@link Client} is ready, or has been terminated.
     * @param listener The listener which should no longer be notified.
     * @see AndroidDebugBridge.IClientChangeListener
     */
    public void removeClientChangeListener(AndroidDebugBridge.IClientChangeListener listener) {
        synchronized (sLock) {
            sClientListeners.remove(listener);
        }
    }

    
    /**
     * Return the socket address object for the debug bridge server.
     * @return the socket address, or null if the host could not be resolved
     */
    public InetSocketAddress getSocketAddress() {
        // The address is resolved lazily; after a failed lookup it stays null and each call
        // retries the lookup.
        if (sSocketAddr == null) {
            initAdbSocketAddr(host, port);
        }
        return sSocketAddr;
    }
    
    /**
     * On UnknownHostException both address fields keep their previous values, so a failed lookup
     * leaves a null address only if none was resolved before.
     */
    private void initAdbSocketAddr(String host, int port) {
        try {
            this.host = host;
            this.port = port;
            sHostAddr = InetAddress.getByName(this.host);
            sSocketAddr = new InetSocketAddress(sHostAddr, this.port);
        } catch (UnknownHostException e) {
        }
    }
    
    boolean getClientSupport() {
        return sClientSupport;
    }

}
