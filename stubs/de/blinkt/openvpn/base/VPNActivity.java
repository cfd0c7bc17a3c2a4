// Stand-in, in stubs/, for the VPN engine's base activity (the engine is a device-level service,
// not rebuilt here): it loads a profile from a config and hands it to VpnStatus, which holds the
// process-wide connection.
package de.blinkt.openvpn.base;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;

public abstract class VPNActivity extends AppCompatActivity {
    private VpnProfile profile;

    public interface VPNStatusListener {
        void onConnectStart();

        void onConnected();

        void onConnectClose();

        void onAuthFailed();

        void onUnknown();

        void onNoNetwork();

        void onPaused();
    }

    public abstract Intent getJumpIntent();

    public void loadVpnProfile(String config) {
        profile = VpnProfile.parse(config);
    }

    public VpnProfile getVpnProfile() {
        return profile;
    }

    public void connectVpn() {
        VpnStatus.connect(profile);
    }

    public void stopVpn() {
        VpnStatus.stop();
    }

    public boolean isConnected() {
        return VpnStatus.isConnected();
    }

    public boolean isRunning() {
        return VpnStatus.isVPNConnecting() || VpnStatus.isConnected();
    }

    public void addVPNStatusListener(VPNStatusListener listener) {
        VpnStatus.addListener(this, listener);
    }
}
