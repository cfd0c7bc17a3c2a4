/*
 * Robolectric tests of the ads MainActivity shows after starting against the test backend. They
 * cover the custom native card, which opens its URL and can be closed, and the ad template that is
 * filled when that card is off. They also cover the interstitial logged as the splash leaves, and
 * CustomAdsXD's full-screen dialog, which appears only while show_custom_ads is true.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTest {

    /**
     * Takes the next intent the activity started, so each call consumes one; its data string is
     * the URL that was opened.
     */
    private String openedUrl() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void customNativeCard_showsImage_opensUrl_andCloses() {
        start();
        View card = activity.findViewById(R.id.custom_native_ads);
        ImageView image = activity.findViewById(R.id.custom_native_ads_image);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Picasso loads the image off the main thread, so the test polls until a drawable is set.
        waitFor(() -> image.getDrawable() != null);
        card.performClick();
        assertEquals("https://ads.example.com/native", openedUrl());
        activity.findViewById(R.id.linearLayout_close_ads_custom).performClick();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void noCustomNative_templateHoldsAdmobNativeAd() throws Exception {
        // Changed before start, so the initialize answer already carries the flag.
        backend.settings.put("show_custom_ads_native", false);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.custom_native_ads).getVisibility());
        TextView template = activity.findViewById(R.id.admobNativeAd);
        assertEquals(View.VISIBLE, template.getVisibility());
        assertEquals("Ad ca-app-pub-0000000000000000/2000000000", template.getText().toString());
    }

    @Test
    public void openAppInterstitial_shownWhenSplashLeaves() throws Exception {
        backend.settings.getJSONArray("admob_list").getJSONObject(0).put("ShowIn_OpenApp_AdmobInterstitial", true);
        // Built without start(), which would wait for the main layout, because the splash must
        // still be visible for the next check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.mInterstitialAd != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        // After 6 s of main-thread time, the main layout must show and the log must hold the
        // interstitial's shown message.
        advance(6000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_main).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("========>").stream().anyMatch(log -> log.msg.equals("interstitial is Showed.")));
    }

    @Test
    public void fullScreenAd_onlyWhenShowCustomAds() throws Exception {
        backend.settings.put("show_custom_ads", true);
        start();
        Dialog before = ShadowDialog.getLatestDialog();
        new CustomAdsXD().XFull(activity);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotSame(before, ad);
        // XFull set the ImageView with setContentView, so it is the first child of the dialog's
        // content view.
        ImageView image = (ImageView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        image.performClick();
        assertEquals("https://ads.example.com/full", openedUrl());

        // apply updates the in-memory preferences at once, so the next XFull sees false, returns
        // early and shows no new dialog.
        activity.getSharedPreferences("pref", 0).edit().putBoolean("show_custom_ads", false).apply();
        new CustomAdsXD().XFull(activity);
        assertSame(ad, ShadowDialog.getLatestDialog());
    }
}
