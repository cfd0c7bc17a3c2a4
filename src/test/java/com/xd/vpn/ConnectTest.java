/*
 * Tests the connect button against the test backend and its echo servers. It covers a tunnelled
 * connect that shows the server's address and relays bytes through the local port, and the rule
 * that with the tunnel flag on every picked config points at a local tunnel port. It also covers a
 * direct connect with the flag off, a new attempt after the server drops, cancel and time-out
 * while nothing answers, and disconnecting through the close dialog. Tests that connect first make
 * USER a subscriber with setTimeLeft, because with the default the tap opens the plan list
 * instead.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;

public class ConnectTest extends AppTest {

    private void tap() {
        activity.findViewById(R.id.connection_layout).performClick();
    }

    private String toastTitle() {
        return ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString();
    }

    /**
     * Starts a subscriber's screen with the tunnel off and only the server that is reached
     * without it.
     */
    private void startSubscribedDirectOnly() throws Exception {
        backend.settings.put("global_enable_xd_tunnel", false);
        // Each remove(0) shifts the array, so two calls drop the first two entries. Their echo
        // ports stay bound from @Before; only the initialize answer leaves them out.
        backend.servers.remove(0);
        backend.servers.remove(0);
        backend.setTimeLeft(USER, "30");
        start();
    }

    @Test
    public void tunnel_connectsShowsServerIpThenSuccess_andRelaysBothWays() throws Exception {
        backend.setTimeLeft(USER, "30");
        start();
        tap();
        // Checked right after the click, before any looper time passes, so this is the state the
        // click itself set.
        assertEquals("connecting", activity.cache_vpn_status);
        waitFor(activity::isConnected);
        advance(6000);
        assertEquals("connected", activity.cache_vpn_status);
        assertTrue(activity.findViewById(R.id.lottie_animation_connected).isShown());
        String ip = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ip_show)).getText().toString();
        // Either of two servers may be picked, so both addresses pass.
        assertTrue(ip, ip.equals("203.0.113.11") || ip.equals("203.0.113.12"));
        advance(10000);
        assertEquals("Success", toastTitle());

        // local_port comes from the xd_tunnel preference the app stored. Connecting there reaches
        // XD_TUNNEL's listener, whose relay ends at an echo server, so "ping" comes back.
        int port = new JSONObject(activity.getSharedPreferences("pref", 0).getString("xd_tunnel", "")).getInt("local_port");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("ping".getBytes());
            byte[] answer = new byte[4];
            InputStream in = socket.getInputStream();
            // read may return fewer bytes than asked, so this loops until all four have arrived.
            for (int n = 0; n < 4; ) n += in.read(answer, n, 4 - n);
            assertEquals("ping", new String(answer));
        }
    }

    @Test
    public void tunnelFlagOn_neverPicksServerWithoutTunnel() throws Exception {
        start();
        // get_one_config is private and is called by reflection. Twenty calls are made so that a
        // pick which varies between calls would likely show a wrong one.
        Method pick = MainActivity.class.getDeclaredMethod("get_one_config");
        pick.setAccessible(true);
        for (int i = 0; i < 20; i++) {
            assertTrue(((JSONObject) pick.invoke(activity)).getString("config").contains("remote 127.0.0.1 1811"));
        }
    }

    @Test
    public void tunnelFlagOnWithoutTunnelServer_warnsAndStaysDisconnected() throws Exception {
        backend.servers.remove(0);
        backend.servers.remove(0);
        backend.setTimeLeft(USER, "30");
        start();
        tap();
        assertEquals("disconnected", activity.cache_vpn_status);
        assertEquals("Error", toastTitle());
        advance(100);
        // tunnel is set only when advance() finds a started-service intent, so null means the
        // tunnel service was never started.
        assertNull(tunnel);
    }

    @Test
    public void tunnelFlagOff_connectsDirectly() throws Exception {
        startSubscribedDirectOnly();
        tap();
        waitFor(activity::isConnected);
        assertNull(tunnel);
    }

    @Test
    public void connectionClosedWhileConnecting_triesAgain() throws Exception {
        startSubscribedDirectOnly();
        tap();
        waitFor(activity::isConnected);
        // Stopping the backend also closes the echo server's open sockets, which drops the VPN
        // connection.
        backend.stop();
        waitFor(() -> !activity.isConnected());
        advance(100);
        assertTrue(activity.isRunning());
        assertEquals("connecting", activity.cache_vpn_status);
    }

    @Test
    public void serverNeverAnswers_tapCancels_andTimeOutStopsWithWarning() throws Exception {
        startSubscribedDirectOnly();
        backend.stop();
        tap();
        advance(2500);
        assertTrue(activity.isRunning());
        // Moved 21 s into the past so the running attempt counts as old, and the tap that follows
        // stops it instead of leaving it running.
        MainActivity.last_request_time = new Date(System.currentTimeMillis() - 21000);
        tap();
        assertFalse(activity.isRunning());
        assertEquals("disconnected", activity.cache_vpn_status);

        advance(2000);
        tap();
        advance(2500);
        assertEquals("connecting", activity.cache_vpn_status); // the cancelled attempt's start is not kept
        MainActivity.last_request_time = new Date(System.currentTimeMillis() - 21000);
        // No tap this time: with the start time pushed back, passing time alone ends the attempt
        // and shows the Error toast.
        advance(2500);
        assertFalse(activity.isRunning());
        assertEquals("disconnected", activity.cache_vpn_status);
        assertEquals("Error", toastTitle());
    }

    @Test
    public void tapWhileConnected_closeDialogDisconnectsAfterSevenSeconds() throws Exception {
        startSubscribedDirectOnly();
        tap();
        waitFor(activity::isConnected);
        // On a connected screen the tap opens the close dialog, which is taken as the latest
        // dialog.
        advance(17000);
        tap();
        Dialog close = ShadowDialog.getLatestDialog();
        close.findViewById(R.id.bt_ok).performClick();
        assertEquals(View.VISIBLE, close.findViewById(R.id.progressBar_).getVisibility());
        // Still connected after 6 s and disconnected after 7 s, which pins the disconnect delay
        // between those two times.
        advance(6000);
        assertTrue(activity.isConnected());
        advance(1000);
        assertFalse(activity.isConnected());
        assertFalse(close.isShowing());
        assertEquals("disconnected", activity.cache_vpn_status);
    }
}
