/*
 * Runs the app's single VPN screen. At start it walks a rotating list of encrypted endpoints and
 * posts an initialize command to them until one answers; the server list, ad settings, plan prices
 * and subscription state it returns are stored in the "pref" preferences. A tap on the connect
 * area does one of two things: it opens the plan sheet for users without a subscription, or it
 * picks a random server, decrypts its config and starts either the XD_TUNNEL service or the VPN
 * directly, while a 2.5-second watchdog gives up after about 20 seconds. Callbacks registered
 * through addVPNStatusListener move the cache_vpn_status string and three Lottie animations
 * between connecting, connected and disconnected, and try another server when an attempt drops.
 * Interstitial, native and custom ads, in-app updates, rating prompts and slide-in banners hang
 * off these same transitions.
 */
package com.xd.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.squareup.picasso.Picasso;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.BindUtils;
import de.blinkt.openvpn.base.VPNActivity;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends VPNActivity {
    /**
     * Set in onCreate so delayed callbacks can reach the current screen through getInstance.
     */
    private static MainActivity instance;


    /**
     * Read from the package manager in onCreate and sent in the initialize request and the store
     * and payment URLs.
     */
    public static int VERSION_CODE;
    public static String PACKAGE_NAME;


    /**
     * One preferences file named "pref". A successful initialize writes server, ad, plan and
     * subscription data here, and the rest of the activity reads it back with defaults.
     */
    private SharedPreferences pref;

    /**
     * Ad unit ids stay empty until a successful initialize copies them out of the preferences it
     * has just written.
     */
    private String AppUnitId = "";
    private String InterstitialUnitId = "";
    private String NativeUnitId = "";
    /**
     * True from onResume until onDestroy. Ad loads, ad shows and the post-connect flow return
     * early while it is false.
     */
    private boolean this_is_open = false;


    ///////////                    Update                        ////////////////
    private AppUpdateManager appUpdateManager;
    /**
     * Request code passed to the Play update flow and matched in onActivityResult to pick out
     * update results.
     */
    private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 124;

    ///////////                    ENCRYPTION                    ////////////////
    private String[] DomainList = {
            "UDRLRdgPBwmxEjVLmb0cCNSpV9Gy+qkcxcDT/n3X4w6W3XWCdVtkVGuB2h0AAimuQ+R/Fnd0l1gGIUaEvjRXYg==",
            "UDRLRdgPBwmxEjVLmb0cCNSpV9Gy+qkcxcDT/n3X4w6W3XWCdVtkVGuB2h0AAimuQ+R/Fnd0l1gGIUaEvjRXYg==",
            "UDRLRdgPBwmxEjVLmb0cCNSpV9Gy+qkcxcDT/n3X4w6W3XWCdVtkVGuB2h0AAimuQ+R/Fnd0l1gGIUaEvjRXYg=="
    };
    /**
     * Passed as the salt, with a fixed key and a freshly allocated 16-byte IV, when get_domain
     * decrypts an entry of DomainList.
     */
    private String salt = "XD";
    ///////////                    ENCRYPTION                    ////////////////

    private SharedPreferences.Editor editor;

    /**
     * Holds "connecting", "connected" or "disconnected" once any lottie_ method has run. The
     * initial "disconnect" matches none of the checks, so it behaves like not connecting. The tap
     * handler, the watchdog and the drop callbacks all branch on this value.
     */
    public String cache_vpn_status = "disconnect";
    private LinearLayout linear_splash, linear_main;
    private LottieAnimationView lottie_animation_disconnected, lottie_animation_connected, lottie_animation_connecting;

    /**
     * Set by startUpdateFlow when the offered Play version is at least 10 ahead. It makes a
     * cancelled update flow start again.
     */
    private boolean update_is_force = false;
    /**
     * Address shown in the check-connection dialog. It is replaced by the chosen server's "ip"
     * before each connect.
     */
    private String real_ip="203.0.113.90";
    /**
     * In-memory copy of the server list. get_one_config reloads it from preferences whenever it is
     * empty.
     */
    JSONArray server_list = new JSONArray();

    /**
     * Both flags come from the admob entry of a successful initialize response and stay false
     * until then.
     */
    boolean ShowIn_OpenApp_AdmobInterstitial = false;
    boolean ShowIn_Connecting_AdmobInterstitial = false;

    /**
     * Kept as fields so onDestroy can dismiss them if they are still showing.
     */
    private Dialog dialog_CheckConnection;
    private Dialog dialog_CloseDialog;

    /**
     * Custom slide-in banner driven by animation_toast and close_toast_message.
     */
    LinearLayout xd_toast;

    /**
     * Fade length in milliseconds for showMenu and hideMenu.
     */
    private final int ANIMATION_DURATION = 500;
    /**
     * Set by the first back press and cleared 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;


    /**
     * Start of the current connect-timeout window. Null means the next watchdog tick opens a new
     * window.
     */
    public static Date last_request_time;
    /**
     * Returns whole seconds from time1 to time2, truncated toward zero. For example, 20,900 ms
     * apart gives 20, and a time2 earlier than time1 gives a negative count.
     */
    public static int get_seconds_between_2_times(Date time1, Date time2) {
        long difference = time2.getTime() - time1.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(difference);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);
        // Stored before anything else so getInstance works from the delayed callbacks registered
        // below.
        instance = this;
        BindUtils.bind(this);

        // A VPN left waiting for a server from an earlier run is stopped, so the screen starts
        // from a known state.
        if(VpnStatus.isVpnPendingServer()){
            stopVpn();
        }

        // Each later put is applied immediately rather than batched.
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        editor = pref.edit();

        linear_splash = findViewById(R.id.linear_splash);
        linear_main = findViewById(R.id.linear_main);

        // Three overlapping animations; the lottie_ methods choose which ones are visible.
        lottie_animation_disconnected = findViewById(R.id.lottie_animation_disconnected);
        lottie_animation_connected = findViewById(R.id.lottie_animation_connected);
        lottie_animation_connecting = findViewById(R.id.lottie_animation_connecting);

        // When a different VPN is active, the blocking sheet is shown and the rest of setup is
        // skipped, including Initialize and every click listener.
        if (is_AnotherVpnEnableHandle(true)){
            return;
        }

        // get_domain returns null once its six tries are used, and Initialize then does nothing.
        Initialize(get_domain());

        xd_toast = findViewById(R.id.xd_toast);
        // Disabled on the first tap so repeated taps do not restart the close animation;
        // animation_toast enables it again.
        xd_toast.setOnClickListener(view -> {
            xd_toast.setEnabled(false);
            close_toast_message();
        });

        // The buy button always opens the plan sheet, whatever the subscription state.
        findViewById(R.id.BtnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDialog_plan_list();
            }
        });

        findViewById(R.id.connection_layout).setOnClickListener(view ->
        {
            // Dims and disables the connect area for 2000 ms so a double tap does not trigger two
            // actions.
            findViewById(R.id.connection_layout).setAlpha(0.5f);
            findViewById(R.id.connection_layout).setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.connection_layout).setEnabled(true);
                    findViewById(R.id.connection_layout).setAlpha(1);
                }
            }, 2000);

            // A tap while an attempt is running cancels it instead of starting another.
            if (cache_vpn_status.equals("connecting")) {
                cache_vpn_status = "disconnected";
                vibrate_();
                stopVpn();
                lottie_disconnected();

            } else if (isConnected()) {  ////// check connection
                // A tap while connected only asks for confirmation; the dialog's OK button does
                // the actual stop.
                showCloseDialog();

            } else {  ////// is disconnected

                // Users without a subscription get the plan sheet instead of a connection. The vip
                // flag comes from time_left in the last successful initialize.
                if (!pref.getBoolean("vip", false)) {
                    ShowDialog_plan_list();
                } else {
                    // prepare returns an intent when the system still needs the user's VPN
                    // consent. That intent is launched with request code 8958, and no connection
                    // starts on this tap. A null intent means consent is already held.
                    Intent intent = VpnService.prepare(MainActivity.this);
                    if (intent != null) {
                        try {
                            startActivityForResult(intent, 8958);
                        } catch (ActivityNotFoundException ane) {
                            VpnStatus.logError(R.string.no_vpn_support_image);
                        }
                    }
                    else {
                        // get_one_config can return null. json.getString then throws, and the
                        // catch shows the warning banner and leaves the status unchanged.
                        JSONObject json = get_one_config();
                        try {
                            loadVpnProfile(json.getString("config"));
                            // Applies fixed routing choices and the server-supplied IP blocking
                            // flags to the freshly loaded profile. mXDBlockIPV6 defaults to true
                            // when it has never been received.
                            getVpnProfile().mAllowedAppsVpnAreDisallowed = true;
                            getVpnProfile().mUseDefaultRoutev6 = false;
                            getVpnProfile().mName = getString(R.string.app_name);
                            getVpnProfile().mXDBlockIPV4 = pref.getBoolean("mXDBlockIPV4", false);
                            getVpnProfile().mXDBlockIPV6 = pref.getBoolean("mXDBlockIPV6", true);
                            real_ip = json.getString("ip");


                            // The connecting interstitial waits 1000 ms so it appears after the
                            // connect has begun.
                            if(ShowIn_Connecting_AdmobInterstitial){
                                AdmobInterstitialShow_ifLoaded(1000);
                            }

                        } catch (Exception e) {
                            animation_toast("warning", 5000, "Error", "Try Again Click Connect");
                            return;
                        }
                        vibrate_();
                        // Clearing the timestamp lets the watchdog started by CONNECT_REQUEST open
                        // a fresh 20-second window.
                        last_request_time = null;
                        CONNECT_REQUEST();
                        lottie_connecting();
                    }
                }

            }

        });


        // The lottie_ methods post their view changes through runOnUiThread, so these callbacks
        // can call them from whatever thread delivers them.
        addVPNStatusListener(new VPNStatusListener() {

            @Override
            public void onConnectStart() {
                // Avoids resetting the animations when the tap handler has already switched to
                // connecting.
                if (!cache_vpn_status.equals("connecting"))
                    lottie_connecting();
            }

            @Override
            public void onConnected() {
                // Clearing the window start makes the watchdog restart its 20-second count. That
                // leaves room for the 6000 ms delay below before lottie_connected moves the status
                // off connecting.
                last_request_time = null;

                Log.e("========>", "CONNNNNNNECTED");

                // When the activity is no longer marked open, the connected dialog and ads are
                // skipped; onResume later derives the state from isConnected.
                if (!this_is_open) {
                    Log.e("========>", "returned");
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Requests an interstitial at once. After 6000 ms it opens the
                        // check-connection dialog, shows whatever ad has loaded by then and
                        // switches to the connected animation.
                        AdmobInterstitial(true);
                        findViewById(R.id.connection_layout).setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                vibrate_();
                                MainActivity.getInstance().showCheckConnectionDialog();
                                AdmobInterstitialShow_ifLoaded(0);

                                findViewById(R.id.connection_layout).setEnabled(true);
                                MainActivity.getInstance().lottie_connected();


                            }
                        }, 6000);
                    }
                });
            }

            @Override
            public void onConnectClose() {
                Log.e("----->","onConnectClose");
                // A closed, failed or unknown connection tears down both the tunnel service and
                // the VPN. Another random server is tried only while the status is still
                // connecting.
                XD_TUNNEL.getInstance().stopTunnel();
                stopVpn();
                if (cache_vpn_status.equals("connecting")) {
                    reconnect();
                }
            }

            @Override
            public void onAuthFailed() {
                Log.e("----->","onAuthFailed");
                XD_TUNNEL.getInstance().stopTunnel();
                stopVpn();
                if (cache_vpn_status.equals("connecting")) {
                    reconnect();
                }
            }


            @Override
            public void onUnknown() {
                Log.e("----->","onUnknown");
                XD_TUNNEL.getInstance().stopTunnel();
                stopVpn();
                if (cache_vpn_status.equals("connecting")) {
                    reconnect();
                }
            }

            // No-network and paused states leave the screen unchanged.
            @Override
            public void onNoNetwork() {

            }

            @Override
            public void onPaused() {

            }
        });


        // Shows the last stored server notification, or a fixed fallback text before any
        // successful initialize.
        findViewById(R.id.linearLayoutMainHome).setOnClickListener(view ->
        {
            showBottomSheetText(pref.getString("notification", "please try again later"));
        });

        // Closing hides only the custom native card; the AdMob template view is left as it is.
        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(view ->
                findViewById(R.id.custom_native_ads).setVisibility(View.GONE));

        findViewById(R.id.linearLayoutShare).setOnClickListener(view -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Shares the server-supplied share_url, falling back to this package's Play Store
            // page.
            String shareBody = "download: "+pref.getString("share_url", "https://play.google.com/store/apps/details?id="+getPackageName());
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)));
        });

        ///////////////////////////////    VERSION
        try {
            // versionCode is the int form readable on every API level. It is kept in the static
            // field for the request and payment URLs.
            VERSION_CODE = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //////////////////////////           PACKAGE
        PACKAGE_NAME = getApplicationContext().getPackageName();

        //////////////////////////           UPDATE
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // Starts the Play in-app update check alongside the server's own version check in
        // update_checker.
        checkUpdate();

    }


    /**
     * Runs after a dropped attempt: it loads another random server's config and starts a new
     * connect request, without the profile flags or the ad step of the tap handler. If no usable
     * config comes back, it returns without changing the status, so the watchdog timeout ends the
     * attempt.
     */
    private void reconnect() {
        JSONObject json = get_one_config();
        try {
            loadVpnProfile(json.getString("config"));
            getVpnProfile().mName = getString(R.string.app_name);
            real_ip = json.getString("ip");
        } catch (Exception e) {
            return;
        }
        CONNECT_REQUEST();
    }

    /**
     * Polls every 2500 ms while the status is connecting. The first tick records the start time. A
     * tick 20 or more seconds later stops the VPN, shows the disconnected state and a warning, and
     * resets the window. For example, starting at 0 s, the tick at 2.5 s sets the time and the
     * tick at 22.5 s sees 20 s and gives up.
     */
    private void connection_checker() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(cache_vpn_status.equals("connecting")){
                    // last_request_time is static and is also cleared in onConnected and when a tap
                    // starts an attempt, so a new attempt starts timing afresh.
                    if(last_request_time==null){
                        last_request_time  = new Date();
                    }else{
                        if(get_seconds_between_2_times(last_request_time, new Date()) >= 20){
                            stopVpn();
                            lottie_disconnected();
                            animation_toast("warning", 5000, "Error", "Try Again Click Connect");
                            last_request_time = null;

                        }


                    }
                    // Reschedules itself even after a timeout. The next tick then finds the status
                    // disconnected and the loop ends.
                    connection_checker();
                }
            }
        }, 2500);

    }



    /**
     * Routes the connection through the XD_TUNNEL service when the global tunnel flag is on, which
     * is also its default; otherwise it connects the VPN directly. Either way a watchdog loop
     * starts, and each call starts its own loop.
     */
    private void CONNECT_REQUEST() {
        if (pref.getBoolean("global_enable_xd_tunnel", true)) {
            Intent xd = new Intent(MainActivity.this, XD_TUNNEL.class);
            xd.putExtra("action", "start");
            startService(xd);
        }else{
            connectVpn();
        }
        connection_checker();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity open for the ad checks and the connected callback.
        this_is_open = true;
        Log.e("========>", "onResume");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        // Clears the light-status-bar flag so status bar icons draw light over the dark primary
        // colour.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));


        // Re-derives the animation from the VPN core, since the status may have changed while the
        // screen was away.
        if (isConnected()) {
            lottie_connected();
        } else if (isRunning()) {
            lottie_connecting();

        } else {
            lottie_disconnected();
        }

    }



    @Override
    protected void onDestroy() {
        // Cleared first so delayed ad and connect callbacks stop acting on this activity.
        this_is_open = false;
        Log.e("========>", "onDestroy");
        BindUtils.unBind(this);
        // Dialogs still showing are dismissed before the window goes away, so their windows are
        // not leaked; any error is ignored.
        try {
            if(dialog_CheckConnection!=null){
                if (dialog_CheckConnection.isShowing())
                    dialog_CheckConnection.dismiss();
            }
        }catch (Exception ignored){}
        try {
            if(dialog_CloseDialog!=null){
                if (dialog_CloseDialog.isShowing())
                    dialog_CloseDialog.dismiss();
            }
        }catch (Exception ignored){}
        super.onDestroy();
    }

    /**
     * Targets this activity with SINGLE_TOP, so an instance already on top receives the intent
     * instead of a new copy being created.
     */
    @Override
    public Intent getJumpIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Each lottie_ method sets cache_vpn_status at once, resets all three animations to frame 0,
     * and then swaps visibility on the UI thread.
     */
    private void lottie_connected() {
        cache_vpn_status = "connected";
        lottie_0progress();
        runOnUiThread(()->{
            lottie_animation_disconnected.setVisibility(View.INVISIBLE);
            lottie_animation_connected.setVisibility(View.VISIBLE);
            lottie_animation_connecting.setVisibility(View.INVISIBLE);
        });
    }

    public void lottie_disconnected() {
        cache_vpn_status = "disconnected";
        lottie_0progress();
        runOnUiThread(()->{
            lottie_animation_disconnected.setVisibility(View.VISIBLE);
            lottie_animation_connected.setVisibility(View.INVISIBLE);
            lottie_animation_connecting.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Connecting overlays the connecting animation on the still-visible disconnected one.
     */
    private void lottie_connecting() {
        cache_vpn_status = "connecting";
        lottie_0progress();
        runOnUiThread(()->{
            lottie_animation_disconnected.setVisibility(View.VISIBLE);
            lottie_animation_connected.setVisibility(View.INVISIBLE);
            lottie_animation_connecting.setVisibility(View.VISIBLE);
        });
    }


    /**
     * A 50 ms buzz: a VibrationEffect on API 26 and later, the older duration call below that.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void vibrate_() {
        runOnUiThread(()->{
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }
        });

    }

    private void lottie_0progress() {
        runOnUiThread(()-> {
            lottie_animation_disconnected.setProgress(0);
            lottie_animation_connected.setProgress(0);
            lottie_animation_connecting.setProgress(0);
        });
    }


    /**
     * Posts a long toast, so it can be called from any thread.
     */
    private void ToastRunOnUi(String msg) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    /**
     * A rating above 4 records rate=true and opens the Play Store page. A zero rating asks for a
     * choice and keeps the dialog open. Any other rating records rate=true, thanks the user and
     * closes. Once rate is recorded, update_checker stops offering the dialog.
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomAlertDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(true);

        final ScaleRatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final AppCompatButton buttonSend = dialog.findViewById(R.id.bt_send_review);
        buttonSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (ratingBar.getRating() > 4) {
                    editor.putBoolean("rate", true).apply();
                    String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (ratingBar.getRating() == 0) {
                    Toast.makeText(MainActivity.this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("rate", true).apply();
                    Toast.makeText(MainActivity.this, "Thanks for rating", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // Layout params are applied after show so the dialog spans the full width.
        dialog.getWindow().setAttributes(lp);
    }



    /**
     * Uniform pick from the array; an empty array makes nextInt throw IllegalArgumentException.
     */
    public String getRandomUnit(String [] list) {
        Random rand = new Random();
        int idx = rand.nextInt(list .length);
        return list[idx];
    }

    /**
     * Holds a loaded interstitial that has not been shown yet; it is cleared when the ad is shown.
     */
    InterstitialAd mInterstitialAd;
    /**
     * With showIt true, or with nothing cached, it calls CustomAdsXD's XFull 250 ms later and
     * requests a new interstitial. Otherwise it shows the cached one now. A loaded ad is stored
     * for later display, and once shown and dismissed a new load starts.
     */
    private void AdmobInterstitial(boolean showIt) {
        if (!this_is_open) {
            Log.e("========>", "returned");
            return;
        }

        runOnUiThread(()->{
            if (mInterstitialAd == null || showIt) {
                new Handler().postDelayed(()-> {
                    new CustomAdsXD().XFull(this);
                }, 250);

                Log.i("------->", "InterstitialUnitId: " + InterstitialUnitId);
                Log.e("========>", "REQUEST");
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, InterstitialUnitId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                                Log.e("========>", "onAdLoaded");

                                // Showing clears the reference, so the dismiss handler normally
                                // finds null and loads the next interstitial.
                                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.e("========>", "dismissed");
                                        if (mInterstitialAd == null) {
                                            Log.e("========>", "REQUEST 2");
                                            AdmobInterstitial(false);
                                        }

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.d("TAG", "The ad failed to show.");

                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        mInterstitialAd = null;
                                        Log.d("TAG", "The ad was shown.");

                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // Handle the error
                                Log.e("========>", "onAdFailedToLoad AdmobInterstitialVideo: " + loadAdError.getMessage());
                            }
                        });
            } else {
                AdmobInterstitialShow_ifLoaded(0);
                Log.e("========>", "interstitial Video is Loaded (Return From Load).");
            }
        });
    }

    /**
     * Shows the cached interstitial after mSeconds milliseconds if one exists at that moment. The
     * check runs when the delay ends, so an ad that loads during the wait is still shown.
     */
    private void AdmobInterstitialShow_ifLoaded(int mSeconds) {
        if (!this_is_open) {
            Log.e("========>", "returned");
            return;
        }

        runOnUiThread(() -> new Handler().postDelayed(() -> {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(MainActivity.this);
                Log.e("========>", "interstitial is Showed.");
            } else {
                Log.e("========>", "The interstitial ad wasn't ready yet.");
            }
        }, mSeconds));
    }


    /**
     * Requests a native ad for the given unit and reveals the template view only when one arrives;
     * on failure nothing is shown.
     */
    public void AdmobNative(String unitid) {
        runOnUiThread(() -> {
            Log.i("------->", "Native: " + unitid);
            AdLoader adLoader = new AdLoader.Builder(this, unitid)
                    .forNativeAd(nativeAd -> {
                        TemplateView template = findViewById(R.id.admobNativeAd);
                        template.setVisibility(View.VISIBLE);
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }).build();
            AdRequest request = new AdRequest.Builder().build();
            adLoader.loadAd(request);
        });

    }


    /**
     * Returns a JSON object with the decrypted "config" text and the server "ip" for a random
     * entry. It returns null when the list is empty, or when the tunnel is on and no entry has
     * enable_xd_tunnel. Each encrypted field is reversed, decrypted with EasyAES and reversed
     * again; for example, a stored "abc" reaches EasyAES as "cba". With the tunnel on, the chosen
     * server's decrypted tunnel settings are also written to the xd_tunnel preference.
     */
    private JSONObject get_one_config() {
        JSONObject json = new JSONObject();

        try {
            if(server_list.length()<=0){
                // Falls back to the list saved by the last successful initialize. A stored value
                // that does not parse throws JSONException, which is handled at the end.
                server_list = new JSONArray(pref.getString("server_list", ""));
            }
            if (server_list.length() <= 0) {
                return null;
            }

            // This picks a uniform index from 0 to length-1.
            int index = new Random().nextInt(server_list.length());
            JSONObject server = server_list.getJSONObject(index);

            String config = EasyAES.decryptString(new StringBuffer(server.getString("config")).reverse().toString(), this);
            config = new StringBuffer(config).reverse().toString();
            json.put("config", config);

            json.put("ip", server.getString("ip"));

            // With the tunnel enabled globally, only servers whose "enable_xd_tunnel" is true are
            // accepted. Any other pick causes a fresh random draw through recursion, or null when
            // no server in the list has the tunnel.
            if (pref.getBoolean("global_enable_xd_tunnel", true)) {
                boolean enable_xd_tunnel = server.getBoolean("enable_xd_tunnel");
                if (!enable_xd_tunnel) {
                    // pick another server that supports the tunnel
                    for (int i = 0; i < server_list.length(); i++) {
                        // This scan only confirms that some entry qualifies; it does not pick that
                        // entry.
                        if (server_list.getJSONObject(i).optBoolean("enable_xd_tunnel")) {
                            return get_one_config();
                        }
                    }
                    return null;
                }
                Log.e("------>", server.getString("ip"));
                Log.e("----->","FIND CONFIG");


                String xd_tunnel = EasyAES.decryptString(new StringBuffer(server.getString("xd_tunnel")).reverse().toString(), this);
                xd_tunnel = new StringBuffer(xd_tunnel).reverse().toString();
                editor.putString("xd_tunnel", xd_tunnel).apply();

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed server data the activity restarts itself and this instance finishes;
            // the caller receives null.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return null;
        }

        return json;
    }

    /**
     * Posts the initialize command with the package name, version and ANDROID_ID to the given
     * endpoint. A success response fills the preferences and the UI. A non-success result, an
     * exception while reading the response, or a network error retries with the next endpoint from
     * get_domain, up to six endpoints in all. A null domain ends the chain.
     */
    private void Initialize(String domain) {
        if (domain == null) {
            return;
        }

        // Each call posts its own splash fallback, and only a success response from the same call
        // cancels it.
        Handler handler_left = new Handler();
        handler_left.postDelayed(() -> {
            // leave the splash screen even if no server answers
            hideMenu(linear_splash);
            showMenu(linear_main);
        }, 8000);

        AndroidNetworking.post(domain)
                .addBodyParameter("command", "initialize")
                .addBodyParameter("package", getPackageName())
                .addBodyParameter("version", String.valueOf(VERSION_CODE))
                .addBodyParameter("username", android_id())
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("result").equals("success")) {

                                //////////@@@@@@@@@@@@@//////////////// MUST SHOULD BE ON TOP @@@@@@@@@@@@@//////////////////////////////////
                                handler_left.removeCallbacksAndMessages(null);
                                // The server list is cached first, in memory and in preferences.
                                // If a later field is missing and the parse throws, connections
                                // can still use it.
                                server_list = json.getJSONArray("server_list");
                                editor.putString("server_list", server_list.toString()).apply();

                                // Only the first admob_list entry is used.
                                JSONObject admob = json.getJSONArray("admob_list").getJSONObject(0);
                                editor.putString("AppUnitId", admob.getString("AppUnitId")).apply();
                                editor.putString("InterstitialUnitId", admob.getString("InterstitialUnitId")).apply();
                                editor.putString("NativeUnitId", admob.getString("NativeUnitId")).apply();

                                editor.putBoolean("global_enable_xd_tunnel", json.getBoolean("global_enable_xd_tunnel")).apply();

                                editor.putBoolean("mXDBlockIPV4", json.getBoolean("mXDBlockIPV4")).apply();
                                editor.putBoolean("mXDBlockIPV6", json.getBoolean("mXDBlockIPV6")).apply();

                                editor.putBoolean("ShowRate_WhenVpnEnabled", json.getBoolean("ShowRate_WhenVpnEnabled")).apply();


                                ShowIn_Connecting_AdmobInterstitial = admob.getBoolean("ShowIn_Connecting_AdmobInterstitial");
                                ShowIn_OpenApp_AdmobInterstitial = admob.getBoolean("ShowIn_OpenApp_AdmobInterstitial");

                                editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", ShowIn_Connecting_AdmobInterstitial).apply();
                                editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", ShowIn_OpenApp_AdmobInterstitial).apply();

                                editor.putBoolean("Enable_AdmobOpenApp", admob.getBoolean("Enable_AdmobOpenApp")).apply();

                                editor.putString("AppOpenUnitId", admob.getString("AppOpenUnitId")).apply();

                                // The unit fields are read back from the values just stored.
                                AppUnitId = pref.getString("AppUnitId", "");
                                InterstitialUnitId = pref.getString("InterstitialUnitId", "");
                                NativeUnitId = pref.getString("NativeUnitId", "");

                                editor.putBoolean("show_custom_ads", json.getBoolean("show_custom_ads")).apply();
                                editor.putString("CustomAds_full_url", json.getString("CustomAds_full_url")).apply();
                                editor.putString("CustomAds_full_img", json.getString("CustomAds_full_img")).apply();
                                editor.putString("CustomAds_full_id", json.getString("CustomAds_full_id")).apply();


                                JSONObject plan_list = json.getJSONObject("plan_list");
                                // Each plan is stored as its two array values joined by a comma;
                                // for example, [50,40] becomes "50,40". ShowDialog_plan_list reads
                                // index 0 as the old price and index 1 as the current one.
                                editor.putString("plan_1", plan_list.getJSONArray("plan_1").get(0)+","+plan_list.getJSONArray("plan_1").get(1)).apply();
                                editor.putString("plan_2", plan_list.getJSONArray("plan_2").get(0)+","+plan_list.getJSONArray("plan_2").get(1)).apply();
                                editor.putString("plan_3", plan_list.getJSONArray("plan_3").get(0)+","+plan_list.getJSONArray("plan_3").get(1)).apply();
                                editor.putString("plan_4", plan_list.getJSONArray("plan_4").get(0)+","+plan_list.getJSONArray("plan_4").get(1)).apply();
                                editor.putString("plan_5", plan_list.getJSONArray("plan_5").get(0)+","+plan_list.getJSONArray("plan_5").get(1)).apply();

                                editor.putBoolean("can_use_free_licence", json.getBoolean("can_use_free_licence")).apply();

                                editor.putString("store_url", json.getString("store_url")).apply();

                                // Exactly "0" means no subscription; any other text, including
                                // non-numeric text, counts as subscribed.
                                if (json.getString("time_left").equals("0")) {
                                    editor.putBoolean("vip", false).apply();
                                } else {
                                    editor.putBoolean("vip", true).apply();
                                }

                                ((TextView) findViewById(R.id.licence_TXT)).setText("اشتراک: " + json.getString("time_left") + " " + json.getString("time_left_suffix"));

                                editor.putString("share_url", json.getString("share_url")).apply();
                                editor.putString("text_use_free_licence", json.getString("text_use_free_licence")).apply();
                                editor.putString("notification", json.getString("notification")).apply();

                                // Compares the server's last_version with the installed one;
                                // update_force true makes the update dialog non-cancelable.
                                update_checker(
                                        json.getInt("last_version"),
                                        json.getBoolean("update_force"),
                                        json.getString("update_url")
                                        );

                                ApplicationInfo app;
                                try {
                                    // Writes AppUnitId into the metadata bundle returned by the
                                    // package manager and logs the value before and after. A
                                    // missing package or metadata bundle is only logged.
                                    app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                                    Bundle bundle = app.metaData;
                                    Log.e("****>", "Name Found: " + String.valueOf(bundle.getString("com.google.android.gms.ads.APPLICATION_ID")));
                                    app.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", AppUnitId);
                                    Log.e("****>", "ReNamed Found: " + String.valueOf(bundle.getString("com.google.android.gms.ads.APPLICATION_ID")));
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
                                } catch (NullPointerException e) {
                                    Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
                                }


                                Handler handler = new Handler();
                                // Once the ads SDK is ready, it sets up the native slot. Then it
                                // either leaves the splash at once or, with the open-app
                                // interstitial enabled, requests one and reveals the main layout
                                // together with the ad after 6000 ms.
                                MobileAds.initialize(MainActivity.this, initializationStatus -> {
                                        // Start loading ads here...
                                    try {
                                        custom_native_ads(
                                                json.getBoolean("show_custom_ads_native"),
                                                json.getString("CustomAds_native_url"),
                                                json.getString("CustomAds_native_img"),
                                                NativeUnitId
                                        );
                                    } catch (Exception ignored) { }


                                    if(ShowIn_OpenApp_AdmobInterstitial){
                                        AdmobInterstitial(false);
                                        handler.postDelayed(()-> {
                                            hideMenu(linear_splash);
                                            showMenu(linear_main);
                                            AdmobInterstitialShow_ifLoaded(0);
                                        }, 6000);
                                    }else{
                                        hideMenu(linear_splash);
                                        showMenu(linear_main);
                                    }

                                });

                                findViewById(R.id.TXT_privacy).setOnClickListener(view -> {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("privacy_url"))));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                });

                                // The literal "empty" means there is no opening message.
                                if (!json.getString("open_message").equals("empty"))
                                    showBottomSheetText(json.getString("open_message"));


                            } else {
                                // A non-success result moves on to the next endpoint.
                                Initialize(get_domain());
                                Log.e("#####->", "Error Domain");
                            }
                        } catch (Exception e) {
                            Initialize(get_domain());
                            Log.e("#####->", "Error Domain: "+e);

                        }

                        // Runs after both success and failure, so the animation matches the VPN
                        // core even while retries continue.
                        if (isConnected()) {
                            lottie_connected();
                        } else if (VpnStatus.isVPNConnecting()) {
                            lottie_connecting();
                        } else {
                            lottie_disconnected();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("---->", anError.getErrorBody() + ":::");
                        Log.e("---->", anError.getErrorDetail() + ":::");
                        Initialize(get_domain());
                    }
                });
    }

    /**
     * index_domain rotates through DomainList; try_api counts calls to get_domain and max_try_api
     * caps them.
     */
    private int index_domain = 0;
    private int max_try_api=6;
    private int try_api=0;

    /**
     * Returns the next decrypted endpoint, or null after max_try_api calls. With three entries the
     * order is 0, 1, 2, 0, 1, 2, and the seventh call returns null. The counter is never reset, so
     * the limit spans the activity's life. decryptOrNull turns a bad entry into null, which
     * Initialize treats as the end.
     */
    private String get_domain(){
        Log.e("--->", "DOMAIN");
        if(try_api>=max_try_api){
            return null;
        }else{
            try_api++;
        }
        byte[] IV = new byte[16];
        String domain = Encryption.getDefault("DOMAIN_KEY_PLACEHOLDER", salt, IV).decryptOrNull(DomainList[index_domain]);
        if(index_domain<DomainList.length-1){
            index_domain++;
        }else{
            index_domain = 0;
        }
        return domain;
    }



    /**
     * The device's ANDROID_ID, used as the username in the initialize request and the store URLs.
     */
    public String android_id(){
        return android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }



    /**
     * Makes the layout visible and fades it to full opacity. The null listener drops a listener
     * left by an earlier hideMenu on the same view, which would otherwise set it GONE again at the
     * end of this fade.
     */
    public void showMenu(final LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        layout.animate()
                .alpha(1f)
                .setDuration(ANIMATION_DURATION)
                .setListener(null);
    }

    /**
     * Fades to transparent and only then sets GONE, so the layout stops taking space and touches
     * after the fade.
     */
    private void hideMenu(final LinearLayout layout) {
        layout.animate()
                .alpha(0f)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        layout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Confirms a disconnect. Confirming while still connected turns the dialog into a
     * non-cancelable progress view and requests an interstitial. After 7000 ms it stops the VPN,
     * shows the disconnected state, closes the dialog and shows the ad if loaded. If the
     * connection has already gone, confirming does nothing and the dialog stays open.
     */
    private void showCloseDialog() {
        // No dialog is built for a finishing activity, whose window could not host it.
        if(isFinishing()){
            return;
        }

        runOnUiThread(()->{
            dialog_CloseDialog = new Dialog(MainActivity.this, R.style.CustomAlertDialog);
            dialog_CloseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_CloseDialog.setContentView(R.layout.dialog_close);
            dialog_CloseDialog.setCancelable(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog_CloseDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog_CloseDialog.findViewById(R.id.bt_ok).setOnClickListener(view -> {
                if (MainActivity.this.isConnected()) {  ////// check connection


                    new Handler().postDelayed(() -> {
                        stopVpn();
                        lottie_disconnected();

                        dialog_CloseDialog.dismiss();
                        AdmobInterstitialShow_ifLoaded(0);
                    }, 7000);

                    AdmobInterstitial(false);

                    dialog_CloseDialog.setCancelable(false);
                    dialog_CloseDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
                    dialog_CloseDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
                    ((TextView) dialog_CloseDialog.findViewById(R.id.del_title_txt)).setText("Disconnecting ...");
                    dialog_CloseDialog.findViewById(R.id.progressBar_).setVisibility(View.VISIBLE);
                    dialog_CloseDialog.findViewById(R.id.alertDisConnect_).setVisibility(View.GONE);
                }
            });
            dialog_CloseDialog.findViewById(R.id.bt_no).setOnClickListener(view -> {
                dialog_CloseDialog.dismiss();
            });
            dialog_CloseDialog.show();
            dialog_CloseDialog.getWindow().setAttributes(lp);
        });

    }


    /**
     * Full-screen dialog showing real_ip after a connection. At 8000 ms its close control appears
     * and a loaded ad is shown. At 10000 ms the dialog closes itself with a success banner.
     * Tapping close clears both timers.
     */
    private void showCheckConnectionDialog() {
        if(isFinishing()){
            return;
        }

        runOnUiThread(()->{
            // Checked again on the UI thread, because the activity may start finishing between the
            // post and the run.
            if(isFinishing()){
                return;
            }

            //////////////////////          SHOW DIALOG
            dialog_CheckConnection = new Dialog(MainActivity.this);
            dialog_CheckConnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_CheckConnection.setContentView(R.layout.dialog_cheking_connection);
            dialog_CheckConnection.setCancelable(true);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog_CheckConnection.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            Handler handler = new Handler();
            handler.postDelayed(()->{
                dialog_CheckConnection.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).setVisibility(View.VISIBLE);
                AdmobInterstitialShow_ifLoaded(0);
            }, 8000);

            handler.postDelayed(()->{
                dialog_CheckConnection.dismiss();
                animation_toast("success", 5000, "Success", "Connected WorldWide");
                AdmobInterstitialShow_ifLoaded(0);
            }, 10000);

            AdmobInterstitial(false);

            ((TextView) dialog_CheckConnection.findViewById(R.id.ip_show)).setText(real_ip);


            dialog_CheckConnection.findViewById(R.id.linearLayout_close_CheckingConnectingDialog).setOnClickListener(view -> {
                handler.removeCallbacksAndMessages(null);
                dialog_CheckConnection.dismiss();
            });
            dialog_CheckConnection.show();
            dialog_CheckConnection.getWindow().setAttributes(lp);

        });

    }


    /**
     * An installed version below last_version shows the update dialog. Otherwise, while any VPN is
     * active and ShowRate_WhenVpnEnabled holds, the open_app counter goes up by one. The rate
     * dialog appears when the new count is a multiple of 3 and the user has not rated: counts 3, 6
     * and 9 qualify, 4 and 5 do not.
     */
    private void update_checker(int last_version, Boolean update_force, String update_url) {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            if (info.versionCode < last_version) {
                showUpdateDialog(!update_force, update_url);
            } else {
                if (vpnActive(this)){
                    if (pref.getBoolean("ShowRate_WhenVpnEnabled", true)) {
                        editor.putInt("open_app", pref.getInt("open_app", 0) + 1).apply();
                        if (pref.getInt("open_app", 0) % 3 == 0 && !pref.getBoolean("rate", false))
                            showRateDialog();
                    }
                }

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the system reports a VPN transport. Below API 21 it is always false; on API 23 and
     * later only the active network is checked; on API 21 and 22 any network counts. It detects
     * any VPN, not just this app's, which is why is_AnotherVpnEnableHandle pairs it with
     * isRunning.
     */
    public static boolean vpnActive(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return false;
        }

        boolean vpnActive = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if(activeNetwork != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

                vpnActive = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        }
        else{ //older than API 23 use other method to detect VPN
            Network[] networks = connectivityManager.getAllNetworks();
            for(int i = 0; i < networks.length; i++){
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(networks[i]);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpnActive = true;
                    break;
                }
            }
        }

        return vpnActive;
    }


    /**
     * The update button opens update_url and falls back to this app's Play Store page when nothing
     * handles that link. The button itself never dismisses the dialog.
     */
    private void showUpdateDialog(boolean cancelable, String update_url) {
        if(isFinishing()){
            return;
        }

        runOnUiThread(()-> {
            final Dialog dialog_updateApp = new Dialog(this, R.style.CustomAlertDialog);
            dialog_updateApp.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_updateApp.setContentView(R.layout.dialog_update);
            dialog_updateApp.setCancelable(cancelable);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog_updateApp.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog_updateApp.findViewById(R.id.bt_update).setOnClickListener(view -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update_url)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            });
            dialog_updateApp.show();
            dialog_updateApp.getWindow().setAttributes(lp);

        });
    }


    /**
     * Shows text in a bottom sheet whose single button only closes it.
     */
    private void showBottomSheetText(String text) {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_text);

        TextView content_text = dialog.findViewById(R.id.content_text);
        content_text.setText(text);

        Button btn_search = dialog.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Returns the instance last set by onCreate, or null before the first one.
     */
    public static MainActivity getInstance() {
        return instance;
    }




    /**
     * Scans the network interfaces and reports true as soon as a tracked name contains "tun",
     * "ppp" or "pptp"; an enumeration failure yields false.
     */
    public boolean vpn(){
        String iface = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iface);
                if ( iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * The server chooses between its own image card, which opens url on tap, and an AdMob native
     * ad for nativeUnitId.
     */
    private void custom_native_ads(boolean show_custom_ads, String url, String img, String nativeUnitId) {
        CardView custom_native_ads = findViewById(R.id.custom_native_ads);

        if (show_custom_ads) {
            custom_native_ads.setVisibility(View.VISIBLE);
            custom_native_ads.setOnClickListener(view -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });
            ImageView custom_native_ads_image = findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(img).into(custom_native_ads_image);

        } else {
            custom_native_ads.setVisibility(View.GONE);
            AdmobNative(nativeUnitId);
        }
    }


//////////////       @UPDATE


    private void checkUpdate() {
        // Returns an intent object that you use to check for an update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // Asks Play for update info. An available update that allows the flexible flow, or a
            // developer-triggered update already in progress, starts the flow; a failure is only
            // logged.
            int versionCode = appUpdateInfo.availableVersionCode();
            // Checks that the platform will allow the specified type of update.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)  /// flexible
            ) {
                // Request the update.
                startUpdateFlow(appUpdateInfo);
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                startUpdateFlow(appUpdateInfo);
            }
        }).addOnFailureListener(e -> {
            Log.e("===========>", e.toString());
        });
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo) {
        try {
            // Marks the update forced when the offered version is at least 10 ahead. For example,
            // available 25 with installed 15 forces it; installed 16 does not.
            if (appUpdateInfo.availableVersionCode() - 10 >= VERSION_CODE) {
                update_is_force = true;
            }
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, FLEXIBLE_APP_UPDATE_REQ_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the flexible-update code is handled here, after the superclass has seen every
        // result. A cancel retries only for a forced update, success just reports, and any other
        // result always retries.
        if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (update_is_force) {
                    checkUpdate();
                }
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkUpdate();
            }
        }
    }



    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the first finishes the activity; otherwise the flag is
        // armed and a hint is shown.
        if (doubleBackToExitPressedOnce) {
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Overwrites the named file in the app's private files directory with data; any failure is
     * ignored.
     */
    public void writeToFile(String data, String name)
    {
        try {
            File config = new File(getFilesDir(), name);
            BufferedWriter writer = new BufferedWriter(new FileWriter(config));
            writer.write(data);
            writer.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Slides the banner from 500 px below its resting place to 100 px above it in 300 ms, settles
     * back to 0 in 200 ms, and starts closing after time milliseconds. A type of "success" or
     * "warning" picks the background; any other value keeps the previous image.
     */
    public void animation_toast(String type, int time,String title, String body) {

        xd_toast.setEnabled(true);
        xd_toast.setVisibility(View.VISIBLE); // Show the message

        ImageView IMG_bg = xd_toast.findViewById(R.id.IMG_bg);
        if(type.equals("success")){
            IMG_bg.setImageResource(R.drawable.success_toast);
        }else if(type.equals("warning")){
            IMG_bg.setImageResource(R.drawable.warning_toast);
        }

        TextView TXT_title = xd_toast.findViewById(R.id.TXT_title);
        TextView TXT_body = xd_toast.findViewById(R.id.TXT_body);
        TXT_title.setText(title);
        TXT_body.setText(body);

        // Set the initial position below the screen
        xd_toast.setTranslationY(500);

        // Animate the message to slide up
        xd_toast.animate()
                .translationY(-100)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Animate the message slightly back down
                        xd_toast.animate()
                                .translationY(0) // Slide back down to its original position
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }
                                });
                    }
                });

        // Hide the message after the given delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                close_toast_message();
            }
        }, time);
    }

    /**
     * Looks the view up again, lifts the banner to -100, then drops it to 500 and hides it.
     */
    private void close_toast_message() {
        xd_toast = findViewById(R.id.xd_toast);
        xd_toast.animate()
                .translationY(-100)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        xd_toast.animate()
                                .translationY(500) // Move off-screen
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        xd_toast.setVisibility(View.GONE); // Hide the message
                                    }
                                });
                    }
                });
    }







    /**
     * Returns true and shows a sheet when some VPN is active but this app's is not running. The
     * sheet is cancelable only when the argument is false. onCreate passes true, so the user must
     * either retry, which restarts the activity, or open the system VPN settings.
     */
    public boolean is_AnotherVpnEnableHandle(boolean cancleable) {
        if (vpnActive(this) && !isRunning()) {
            final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_vpn);
            dialog.setCancelable(!cancleable);

            Button BTN_RetryVpn = dialog.findViewById(R.id.BTN_RetryVpn);
            TextView TXT_SettingsVpn = dialog.findViewById(R.id.TXT_SettingsVpn);

            BTN_RetryVpn.setOnClickListener(view -> {
                dialog.dismiss();
                Intent in = new Intent(this, MainActivity.class);
                finish();
                startActivity(in);
            });


            TXT_SettingsVpn.setOnClickListener(view -> {
                Intent intent = new Intent("android.net.vpn.SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });

            dialog.show();
            return true;
        } else {
            return false;
        }
    }




    /**
     * Builds the store sheet. The free-licence row appears only when can_use_free_licence is set,
     * and it opens store_url with free=true; each plan row calls go_to_pay with its key. Prices
     * come from the comma-joined strings stored by Initialize, so each plan preference must
     * contain a comma or the index 1 lookup throws.
     */
    public void ShowDialog_plan_list(){
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_store);
        dialog.setCancelable(true);

        if (pref.getBoolean("can_use_free_licence", false)) {
            dialog.findViewById(R.id.linearLayout_free_licence).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.BTN_free_licence).setOnClickListener(view ->
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                pref.getString("store_url", "") +
                                        "?username=" + android_id() +
                                        "&version=" + VERSION_CODE +
                                        "&package=" + PACKAGE_NAME +
                                        "&free=" + "true"
                        )
                ))
            );
        }

        ((TextView) dialog.findViewById(R.id.text_use_free_licence)).setText(
                pref.getString("text_use_free_licence", "با دادن نظر مثبت ۵ ستاره به این برنامه اشتراک رایگان دریافت کنید")
        );

        LinearLayout linearLayout_plan_1 = dialog.findViewById(R.id.linearLayout_plan_1);
        LinearLayout linearLayout_plan_2 = dialog.findViewById(R.id.linearLayout_plan_2);
        LinearLayout linearLayout_plan_3 = dialog.findViewById(R.id.linearLayout_plan_3);
        LinearLayout linearLayout_plan_4 = dialog.findViewById(R.id.linearLayout_plan_4);
        LinearLayout linearLayout_plan_5 = dialog.findViewById(R.id.linearLayout_plan_5);

        linearLayout_plan_1.setOnClickListener(view -> go_to_pay("plan_1"));
        linearLayout_plan_2.setOnClickListener(view -> go_to_pay("plan_2"));
        linearLayout_plan_3.setOnClickListener(view -> go_to_pay("plan_3"));
        linearLayout_plan_4.setOnClickListener(view -> go_to_pay("plan_4"));
        linearLayout_plan_5.setOnClickListener(view -> go_to_pay("plan_5"));


        LinearLayout plan_1_holder_price = dialog.findViewById(R.id.plan_1_holder_price);
        LinearLayout plan_2_holder_price = dialog.findViewById(R.id.plan_2_holder_price);
        LinearLayout plan_3_holder_price = dialog.findViewById(R.id.plan_3_holder_price);
        LinearLayout plan_4_holder_price = dialog.findViewById(R.id.plan_4_holder_price);
        LinearLayout plan_5_holder_price = dialog.findViewById(R.id.plan_5_holder_price);


        String plan_1_old = pref.getString("plan_1", "").split(",")[0];
        String plan_2_old = pref.getString("plan_2", "").split(",")[0];
        String plan_3_old = pref.getString("plan_3", "").split(",")[0];
        String plan_4_old = pref.getString("plan_4", "").split(",")[0];
        String plan_5_old = pref.getString("plan_5", "").split(",")[0];

        String plan_1_price = pref.getString("plan_1", "").split(",")[1];
        String plan_2_price = pref.getString("plan_2", "").split(",")[1];
        String plan_3_price = pref.getString("plan_3", "").split(",")[1];
        String plan_4_price = pref.getString("plan_4", "").split(",")[1];
        String plan_5_price = pref.getString("plan_5", "").split(",")[1];

        ((TextView) plan_1_holder_price.getChildAt(0)).setText(plan_1_price +" هزار تومان");
        ((TextView) plan_2_holder_price.getChildAt(0)).setText(plan_2_price +" هزار تومان");
        ((TextView) plan_3_holder_price.getChildAt(0)).setText(plan_3_price +" هزار تومان");
        ((TextView) plan_4_holder_price.getChildAt(0)).setText(plan_4_price +" هزار تومان");
        ((TextView) plan_5_holder_price.getChildAt(0)).setText(plan_5_price +" هزار تومان");

        // Equal prices hide the old price; otherwise the old price is shown, with strike-through
        // applied further down.
        if (plan_1_price.equals(plan_1_old)) {
            plan_1_holder_price.getChildAt(1).setVisibility(View.GONE);
        }else{
            ((TextView) plan_1_holder_price.getChildAt(1)).setText(plan_1_old +" هزار تومان");
        }

        if (plan_2_price.equals(plan_2_old)) {
            plan_2_holder_price.getChildAt(1).setVisibility(View.GONE);
        }else{
            ((TextView) plan_2_holder_price.getChildAt(1)).setText(plan_2_old +" هزار تومان");
        }

        if (plan_3_price.equals(plan_3_old)) {
            plan_3_holder_price.getChildAt(1).setVisibility(View.GONE);
        }else{
            ((TextView) plan_3_holder_price.getChildAt(1)).setText(plan_3_old +" هزار تومان");
        }

        if (plan_4_price.equals(plan_4_old)) {
            plan_4_holder_price.getChildAt(1).setVisibility(View.GONE);
        }else{
            ((TextView) plan_4_holder_price.getChildAt(1)).setText(plan_4_old +" هزار تومان");
        }

        if (plan_5_price.equals(plan_5_old)) {
            plan_5_holder_price.getChildAt(1).setVisibility(View.GONE);
        }else{
            ((TextView) plan_5_holder_price.getChildAt(1)).setText(plan_5_old +" هزار تومان");
        }



        ((TextView) plan_1_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_1_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_2_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_2_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_3_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_3_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_4_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_4_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) plan_5_holder_price.getChildAt(1)).setPaintFlags(((TextView) plan_5_holder_price.getChildAt(1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        dialog.show();
    }

    /**
     * Opens store_url with username, version, package and the selected plan key as query
     * parameters, for example ...&version=15&package=...&select=plan_2. Chrome is tried first;
     * without it, any browser can take the intent.
     */
    public void go_to_pay(String select){
        String url = pref.getString("store_url", "")+
                "?username="+ android_id() +
                "&version="+ VERSION_CODE+
                "&package="+ PACKAGE_NAME+
                "&select="+select;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setPackage("com.android.chrome");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome browser presumably not installed so allow user to choose instead
            i.setPackage(null);
            startActivity(i);
        }


    }


}
