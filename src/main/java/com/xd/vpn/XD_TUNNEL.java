package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's tunnel. Started with action=start, it reads the "xd_tunnel" settings that
 * get_one_config stored ({"local_port": …, "remote_host": …, "remote_port": …}), listens on
 * 127.0.0.1:local_port, relays each connection to remote_host:remote_port, then connects the VPN,
 * whose profile has its remote on that local port.
 */
public class XD_TUNNEL extends Service {
    /**
     * Starts as an object made with new, not by Android; onCreate replaces it with the running
     * service. Until then, stopTunnel on it only walks an empty list.
     */
    private static XD_TUNNEL instance = new XD_TUNNEL();
    /**
     * Copy-on-write, so close can remove entries while stopTunnel iterates a snapshot and relay
     * threads add sockets.
     */
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            // Read on the calling thread and passed on as a string. When the key is unset, "{}"
            // makes getString throw in startTunnel, and that is only logged.
            String settings = getSharedPreferences("pref", MODE_PRIVATE).getString("xd_tunnel", "{}");
            new Thread(() -> startTunnel(settings)).start();
        }
        return START_NOT_STICKY;
    }

    private void startTunnel(String settings) {
        stopTunnel();
        try {
            JSONObject json = new JSONObject(settings);
            String remoteHost = json.getString("remote_host");
            int remotePort = json.getInt("remote_port");
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", json.getInt("local_port")));
            open.add(server);
            // Posted only after bind succeeded, so the VPN connects once the local port accepts. A
            // JSON or bind failure skips it.
            new Handler(Looper.getMainLooper()).post(() -> MainActivity.getInstance().connectVpn());
            // Leaves only through an exception, such as accept throwing after stopTunnel closes
            // the server.
            while (true) {
                Socket client = server.accept();
                open.add(client);
                new Thread(() -> relay(client, remoteHost, remotePort)).start();
            }
        } catch (Exception e) {
            Log.e("XD_TUNNEL", "tunnel closed: " + e);
        }
    }

    private void relay(Socket client, String remoteHost, int remotePort) {
        try {
            // If this connect fails, only the client is closed and no copy thread starts.
            Socket remote = new Socket(remoteHost, remotePort);
            open.add(remote);
            // The new thread copies remote to client while this thread copies client to remote.
            // Whichever ends first closes both sockets, which makes the other side's read or write
            // fail, so it ends too.
            new Thread(() -> pump(remote, client)).start();
            pump(client, remote);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    private void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
        // Removed even when close threw, so the list keeps no dead entries.
        open.remove(closeable);
    }

    /** Closes the listening socket and every relayed connection; nothing happens if none is open. */
    public void stopTunnel() {
        for (Closeable closeable : open) close(closeable);
    }
}
