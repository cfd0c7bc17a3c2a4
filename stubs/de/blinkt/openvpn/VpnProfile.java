// Stand-in, in stubs/, for the VPN engine's profile: the fields MainActivity sets, and the server
// that the config's "remote HOST PORT" line names.
package de.blinkt.openvpn;

public class VpnProfile {
    public String mName;
    public boolean mAllowedAppsVpnAreDisallowed;
    public boolean mUseDefaultRoutev6 = true;
    public boolean mXDBlockIPV4;
    public boolean mXDBlockIPV6;
    public String mServerName;
    public int mServerPort;

    public static VpnProfile parse(String config) {
        VpnProfile profile = new VpnProfile();
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 3 && words[0].equals("remote")) {
                profile.mServerName = words[1];
                profile.mServerPort = Integer.parseInt(words[2]);
            }
        }
        if (profile.mServerName == null) {
            throw new IllegalArgumentException("config has no remote");
        }
        return profile;
    }
}
