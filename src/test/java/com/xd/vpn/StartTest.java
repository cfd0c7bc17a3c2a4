/*
 * Checks the start with the backend up and down. When it is up, the splash gives way to the main
 * screen, which shows the licence text and the welcome message; all three servers are kept both in
 * memory and in the server_list preference, and plan_2 is stored. When it is down, the splash
 * still leaves and the licence text stays empty.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {

    @Test
    public void backendUp_showsMainScreenWithItsSettings() {
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals("اشتراک: 0 روز", ((TextView) activity.findViewById(R.id.licence_TXT)).getText().toString());
        SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Three is the server count of the data file, since no test here removes any.
        assertEquals(3, activity.server_list.length());
        assertEquals(activity.server_list.toString(), pref.getString("server_list", ""));
        assertEquals("200,200", pref.getString("plan_2", ""));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
        assertEquals("Welcome to XD VPN", message.getText().toString());
    }

    @Test
    public void backendDown_givesUpAfterSixTriesAndLeavesSplash() {
        backend.stop();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.licence_TXT)).getText().toString());
        // Exactly seven DOMAIN entries must be logged under this tag before the app gives up.
        assertEquals(7, ShadowLog.getLogsForTag("--->").stream().filter(log -> log.msg.equals("DOMAIN")).count());
    }
}
