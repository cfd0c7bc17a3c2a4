package com.xd.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The app's own full-screen ad, from the settings that Initialize stores: nothing unless
 * show_custom_ads; else the CustomAds_full_img image, which opens CustomAds_full_url on a tap.
 * Back closes it.
 */
public class CustomAdsXD {

    public void XFull(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // A finishing activity can no longer show a dialog, so the call returns before building
        // one, the same as when show_custom_ads is off or missing.
        if (!pref.getBoolean("show_custom_ads", false) || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The URL is read from the settings at tap time, not when the ad is shown.
        image.setOnClickListener(view -> activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("CustomAds_full_url", "")))));
        dialog.setContentView(image);
        dialog.setCancelable(true);
        // Picasso loads in the background, so the dialog shows at once and the image appears
        // later. An empty CustomAds_full_img makes Picasso throw IllegalArgumentException here.
        Picasso.get().load(pref.getString("CustomAds_full_img", "")).into(image);
        dialog.show();
    }
}
