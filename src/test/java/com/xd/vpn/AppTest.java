package com.xd.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in on 127.0.0.1 with the "xd.backend" setting pointed at it, and plays
 * the system's part: it starts MainActivity and runs the services that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int PORT = 18080;
    static final String USER = "test-user";
    BackendServer backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<XD_TUNNEL> tunnel;

    @Before
    public void startBackend() throws Exception {
        // Set before any activity is built, so the app's requests go to this port.
        System.setProperty("xd.backend", "http://127.0.0.1:" + PORT + "/api");
        // The app uses ANDROID_ID as the username, so setTimeLeft(USER, …) and the store URLs
        // apply to this user.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, USER);
        // Picasso.get() needs PicassoProvider to have run, and Robolectric does not start
        // providers on its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN
        backend = new BackendServer("stubs/backend.json");
        backend.start(PORT);
    }

    @After
    public void stopAll() {
        // Null when a test never built the screen.
        if (activity != null) {
            activity.stopVpn();
            controller.pause().stop().destroy();
        }
        // Works even if no tunnel service was created, because getInstance never returns null.
        XD_TUNNEL.getInstance().stopTunnel();
        backend.stop();
    }

    /** Starts the screen and waits until it has left the splash. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        advance(1000);
        return activity;
    }

    /** The newest dialog shown that holds the view. */
    static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the end, so the most recently shown match wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(id) != null) return dialogs.get(i);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Runs the main thread and the started services until the condition holds (10 s at most). */
    void waitFor(BooleanSupplier condition) {
        // The deadline is in real time because the backend and tunnel run on real threads.
        // advance(10) moves the main looper, and the sleep gives those threads time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
            advance(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main thread's clock on by the given time, running what falls due. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Robolectric does not run started services. Every started service intent is handed to an
        // XD_TUNNEL controller, created once on the first intent and reused.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (tunnel == null) tunnel = Robolectric.buildService(XD_TUNNEL.class, intent).create();
            tunnel.withIntent(intent).startCommand(0, 1);
        }
    }
}
