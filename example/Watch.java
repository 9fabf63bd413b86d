import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.BridgeConfig;
import com.android.ddmlib.BridgesManager;
import com.android.ddmlib.Device;
import java.io.File;

/** Prints what a bridge tells: java -cp target/classes example/Watch.java [HOST PORT] */
public class Watch implements AndroidDebugBridge.IDeviceChangeListener {

    public static void main(String[] args) throws InterruptedException {
        // Both values come from the arguments only when there are at least two; with a single
        // argument both defaults apply.
        String host = args.length > 1 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5037;
        BridgeConfig config = BridgesManager.getInstance().getBridge(host, port);
        config.init(true);
        config.addDebugBridgeChangeListener(bridge -> System.out.println("bridge " + bridge));
        config.addDeviceChangeListener(new Watch());
        config.addClientChangeListener(client -> System.out.println("client " + client.getPid()
                + (client.isReady() ? " ready" : " terminated")));
        BridgesManager.getInstance().createBridge(new File("/usr/bin/adb"), false, host, port);
        // The library's reading threads are daemons, so the JVM would exit here if main returned.
        Thread.sleep(Long.MAX_VALUE);
    }

    public void deviceConnected(Device device) {
        System.out.println("connected " + device.getSerialNumber());
    }

    public void deviceDisconnected(Device device) {
        System.out.println("disconnected " + device.getSerialNumber());
    }

    public void deviceChanged(Device device) {
        // For example "changed SERIAL offline" when a known device's state changes, or "changed
        // SERIAL device" when its client list changes.
        System.out.println("changed " + device.getSerialNumber() + " " + device.getState());
    }
}
