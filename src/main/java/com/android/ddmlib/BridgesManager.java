/*
 * Keeps one BridgeConfig per address and creates or reuses the AndroidDebugBridge stored on it.
 * getBridge fills a map keyed by AndroidDebugBridge.getBridgeAddress(host, port). createBridge
 * takes that config and, holding its lock, returns the current bridge or replaces it, then tells
 * the config's bridge listeners about the result.
 */
package com.android.ddmlib;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.HashMap;

public final class BridgesManager {
    
    private static BridgesManager manager = new BridgesManager();
    
    public static BridgesManager getInstance() {
        return manager;
    }
    
    private HashMap<String,BridgeConfig> bridges = new HashMap<String,BridgeConfig>();
    
    private BridgesManager() {
        
    }
    
    public BridgeConfig getBridge(String host, int port) {
        
        String address = AndroidDebugBridge.getBridgeAddress(host, port);
        // Calling twice with the same host and port returns the same config instance.
        if (!bridges.containsKey(address)) {
            bridges.put(address, new BridgeConfig(host, port));
        }
        return bridges.get(address);
    }
    
    public BridgeConfig removeBridge(String address) {
        return bridges.remove(address);
    }
    
    public AndroidDebugBridge createBridge(
            /** The path to the 'adb' command */
            File osLocation,
            /**
             * Whether to force restarting an adb server even if one is already
             * running.
             */
            boolean forceNewBridge,
            String host, int port) {

        BridgeConfig bridgeConfig = getBridge(host, port);
        // sLock is the bridge listener list, so listener add and remove calls wait until
        // notification finishes.
        synchronized (bridgeConfig.sLock) {
            // The bridge is reused only if its adb location is non-null, equals osLocation, and no
            // restart is forced. Otherwise it is stopped and replaced.
            if (bridgeConfig.sThis != null) {
                if ((bridgeConfig.sThis.mAdbOsLocation != null)
                        && bridgeConfig.sThis.mAdbOsLocation.equals(osLocation)
                        && !forceNewBridge) {
                    return bridgeConfig.sThis;
                }
    
                // stop the current server
                bridgeConfig.sThis.stop();
            }
            try {
                bridgeConfig.sThis = new AndroidDebugBridge(bridgeConfig, osLocation);
                bridgeConfig.sThis.start();
            } catch (InvalidParameterException e) {
                // If creation or start throws InvalidParameterException, listeners receive null
                // and the method returns null.
                bridgeConfig.sThis = null;
            }
    
            // Listeners get a copy because they run on this thread, which holds the reentrant
            // lock, and may remove themselves from the list.
            AndroidDebugBridge.IDebugBridgeChangeListener[] listenersCopy =
                new AndroidDebugBridge.IDebugBridgeChangeListener[bridgeConfig.sBridgeListeners.size()];
            bridgeConfig.sBridgeListeners.toArray(listenersCopy);
                
            for (AndroidDebugBridge.IDebugBridgeChangeListener listener : listenersCopy) {
                try {
                    listener.bridgeChanged(bridgeConfig.sThis);
                } catch (Exception e) {
                    Log.e("DDMS", e);
                }
            }   
        }    

        return bridgeConfig.sThis;
    }
    
}
