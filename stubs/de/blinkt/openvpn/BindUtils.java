// Stand-in, in stubs/, for the VPN engine's service binding: a bound activity gets the engine's
// status callbacks until it is unbound.
package de.blinkt.openvpn;

import android.app.Activity;

import de.blinkt.openvpn.core.VpnStatus;

public class BindUtils {

    public static void bind(Activity activity) {
        VpnStatus.bind(activity);
    }

    public static void unBind(Activity activity) {
        VpnStatus.unBind(activity);
    }
}
