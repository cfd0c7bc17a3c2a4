// Stand-in, in stubs/, for the VPN engine's process-wide state. A connection is a TCP connection
// to the profile's remote: while it can't be made the engine stays connecting and tries again
// every second; once made the state is connected until the remote closes it (onConnectClose) or
// stopVpn. Callbacks reach the bound activities' listeners on the main thread.
package de.blinkt.openvpn.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.base.VPNActivity.VPNStatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Keeps the connection state in static fields shared by every activity; each stop raises attempt,
 * so a worker thread or queued callback from an earlier connect finds its id stale and does
 * nothing.
 */
public class VpnStatus {
    private static final Map<Activity, List<VPNStatusListener>> listeners = new ConcurrentHashMap<>();
    private static volatile int attempt;
    private static volatile boolean connecting, connected, pendingServer;
    private static Socket socket;

    public static boolean isVpnPendingServer() {
        return connecting && pendingServer;
    }

    public static boolean isVPNConnecting() {
        return connecting;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * This only writes to the Android log, unlike the engine, which keeps the entry in its own log
     * for its log listeners.
     */
    public static void logError(int resourceId) {
        Log.e("VpnStatus", "error: resource " + resourceId);
    }

    public static void bind(Activity activity) {
        listeners.putIfAbsent(activity, new ArrayList<>());
    }

    public static void unBind(Activity activity) {
        listeners.remove(activity);
    }

    public static void addListener(Activity activity, VPNStatusListener listener) {
        bind(activity);
        listeners.get(activity).add(listener);
    }

    public static synchronized void connect(VpnProfile profile) {
        stop();
        int id = attempt;
        connecting = true;
        tell(id, VPNStatusListener::onConnectStart);
        new Thread(() -> run(id, profile)).start();
    }

    public static synchronized void stop() {
        attempt++;
        connecting = connected = pendingServer = false;
        close(socket);
        socket = null;
    }

    private static void run(int id, VpnProfile profile) {
        Socket s = null;
        while (s == null) {
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 2000);
            } catch (IOException e) {
                close(s);
                s = null;
                pendingServer = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
            synchronized (VpnStatus.class) {
                if (id != attempt) {
                    close(s);
                    return;
                }
                if (s != null) {
                    socket = s;
                    connecting = pendingServer = false;
                    connected = true;
                }
            }
        }
        tell(id, VPNStatusListener::onConnected);
        try {
            InputStream in = s.getInputStream();
            while (in.read(new byte[4096]) >= 0) ;
        } catch (IOException ignored) {
        }
        synchronized (VpnStatus.class) {
            if (id != attempt) return;
            connected = false;
        }
        tell(id, VPNStatusListener::onConnectClose);
    }

    private static void tell(int id, Consumer<VPNStatusListener> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (id != attempt) return;
            for (List<VPNStatusListener> list : listeners.values()) {
                for (VPNStatusListener listener : new ArrayList<>(list)) callback.accept(listener);
            }
        });
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
