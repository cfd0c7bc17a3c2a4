/*
 * Tests the main screen's other jobs: the plan list with prices, store links and the free licence,
 * the notification sheet, share and privacy links, and the forced update dialog with what update
 * results do. It also tests the rating dialog on the third open while a VPN is up, the warning
 * sheet when another VPN is active, double back to exit, state on resume, the in-app toast and the
 * static helpers. Each test starts MainActivity through AppTest, and opened() reads the intents
 * the activity started, one per call.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;

public class JobsTest extends AppTest {

    /**
     * Each call takes the next started intent off the queue, so calls must follow the order of the
     * clicks that started them.
     */
    private Intent opened() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Gives the active network the VPN transport without connecting anything; after this,
     * MainActivity.vpnActive returns true, as helpers checks.
     */
    private static void vpnTransportActive() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * A holder layout's child 0 is the current price and child 1 the old one, which is struck
     * through or gone when there is none.
     */
    private static TextView price(Dialog dialog, int holder, int child) {
        return (TextView) ((LinearLayout) dialog.findViewById(holder)).getChildAt(child);
    }

    @Test
    public void notSubscribed_tapOpensPlanListInsteadOfConnecting() {
        start();
        activity.findViewById(R.id.connection_layout).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_plan_1));
        assertFalse(activity.isRunning());
    }

    @Test
    public void planList_showsPrices_andOpensStore() {
        start();
        activity.findViewById(R.id.BtnBuy).performClick();
        Dialog plans = ShadowDialog.getLatestDialog();
        assertEquals("90 هزار تومان", price(plans, R.id.plan_1_holder_price, 0).getText().toString());
        TextView old = price(plans, R.id.plan_1_holder_price, 1);
        assertEquals("120 هزار تومان", old.getText().toString());
        // Paint flags are a bit set, and the strike-through bit must be on.
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, price(plans, R.id.plan_2_holder_price, 1).getVisibility());
        plans.findViewById(R.id.linearLayout_plan_3).performClick();
        // username matches the USER that AppTest stored as the device's ANDROID_ID, and version=1
        // is the app's version.
        String store = "https://store.example.com/buy?username=test-user&version=1&package=com.xd.vpn";
        assertEquals(store + "&select=plan_3", opened().getDataString());
        assertEquals(View.VISIBLE, plans.findViewById(R.id.linearLayout_free_licence).getVisibility());
        plans.findViewById(R.id.BTN_free_licence).performClick();
        assertEquals(store + "&free=true", opened().getDataString());

        // The flag changes between two openings of the list, and the second list hides the
        // free-licence row, so the list reads the flag each time it opens.
        activity.getSharedPreferences("pref", 0).edit().putBoolean("can_use_free_licence", false).apply();
        activity.findViewById(R.id.BtnBuy).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout_free_licence).getVisibility());
    }

    @Test
    public void notificationSheet_share_andPrivacy() {
        start();
        activity.findViewById(R.id.linearLayoutMainHome).performClick();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
        assertEquals("Servers are updated every week.", text.getText().toString());
        activity.findViewById(R.id.linearLayoutShare).performClick();
        // A chooser intent wraps the share intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        Intent share = opened().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("download: https://example.com/xd-vpn", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.TXT_privacy).performClick();
        assertEquals("https://example.com/xd-vpn/privacy", opened().getDataString());
    }

    @Test
    public void newerVersion_opensForcedUpdateDialog_andUpdateResults() throws Exception {
        // last_version 2 is above the app's version 1, so the update dialog opens, and
        // update_force makes it not cancelable.
        backend.settings.put("last_version", 2).put("update_force", true);
        start();
        // dialogWith finds the update dialog even if other dialogs were shown after it.
        Dialog update = dialogWith(R.id.bt_update);
        assertFalse(shadowOf(update).isCancelable());
        update.findViewById(R.id.bt_update).performClick();
        assertEquals("https://example.com/xd-vpn/update", opened().getDataString());

        // The number of log lines under this tag before the results. The first cancelled result
        // must leave it unchanged; after update_is_force is set by reflection, the same result
        // must add exactly one.
        int checks = ShadowLog.getLogsForTag("===========>").size();
        activity.onActivityResult(124, Activity.RESULT_CANCELED, null);
        advance(1000);
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        assertEquals(checks, ShadowLog.getLogsForTag("===========>").size());
        java.lang.reflect.Field force = MainActivity.class.getDeclaredField("update_is_force");
        force.setAccessible(true);
        force.set(activity, true);
        activity.onActivityResult(124, Activity.RESULT_CANCELED, null);
        advance(1000);
        assertEquals(checks + 1, ShadowLog.getLogsForTag("===========>").size());
    }

    @Test
    public void vpnActive_thirdOpenAsksForRating() {
        // VpnStatus is connected before the activity starts, and open_app is preset to 2, so this
        // start is the third open.
        VpnStatus.connect(VpnProfile.parse("remote 127.0.0.1 18013"));
        waitFor(VpnStatus::isConnected);
        vpnTransportActive();
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putInt("open_app", 2).apply();
        start();
        Dialog rate = dialogWith(R.id.ratingBar);
        RatingBar stars = rate.findViewById(R.id.ratingBar);
        // A send with no stars keeps the dialog open with a toast. With 5 stars the send opens the
        // store page and saves rate=true.
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());
        stars.setRating(5);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.xd.vpn", opened().getDataString());
        assertTrue(activity.getSharedPreferences("pref", 0).getBoolean("rate", false));
    }

    @Test
    public void anotherVpnActive_warningSheetInsteadOfInitialize() {
        vpnTransportActive();
        // Built directly, because start() would wait for the main layout, which never shows while
        // another VPN is active.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        advance(9000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        // The licence text is still empty after 9 s, whereas a normal start shows the subscription
        // text, as StartTest checks.
        assertEquals("", ((TextView) activity.findViewById(R.id.licence_TXT)).getText().toString());
        Dialog sheet = dialogWith(R.id.BTN_RetryVpn);
        sheet.findViewById(R.id.TXT_SettingsVpn).performClick();
        assertEquals("android.net.vpn.SETTINGS", opened().getAction());
        sheet.findViewById(R.id.BTN_RetryVpn).performClick();
        // Retry finishes this activity and starts MainActivity again.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
    }

    @Test
    public void doubleBack_resumeState_andToast() {
        start();
        // The first back does not finish the activity. 2.1 s later the second back does not finish
        // it either, but the third, right after, does; so a back exits only when it follows
        // another within less than 2.1 s.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        advance(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        VpnStatus.connect(VpnProfile.parse("remote 127.0.0.1 18013"));
        waitFor(VpnStatus::isConnected);
        // Pausing and resuming while VpnStatus is connected must show the connected animation.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lottie_animation_connected).getVisibility());

        activity.animation_toast("warning", 5000, "Title", "Body");
        assertEquals("Body", ((TextView) activity.findViewById(R.id.TXT_body)).getText().toString());
        activity.findViewById(R.id.xd_toast).performClick();
        advance(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.xd_toast).getVisibility());
    }

    @Test
    public void helpers() throws Exception {
        // 1999 ms gives 1, not 2, and the reverse order gives -1, so the difference is cut to
        // whole seconds toward zero and keeps its sign.
        assertEquals(1, MainActivity.get_seconds_between_2_times(new Date(0), new Date(1999)));
        assertEquals(-1, MainActivity.get_seconds_between_2_times(new Date(1999), new Date(0)));
        start();
        activity.writeToFile("first text", "note");
        // "second" is shorter than "first text", so any bytes left from the first write would
        // show; the file must be replaced.
        activity.writeToFile("second", "note");
        assertEquals("second", new String(Files.readAllBytes(new File(activity.getFilesDir(), "note").toPath())));
        assertFalse(MainActivity.vpnActive(activity));
        vpnTransportActive();
        assertTrue(MainActivity.vpnActive(activity));
    }
}
