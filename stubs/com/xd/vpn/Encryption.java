// Stand-in, in stubs/, for the decoder of the app's hidden backend addresses. It decodes nothing:
// decryptOrNull answers the backend address that the system property "xd.backend" gives, or null
// when it is unset. This is the setting that points the app at a backend on this machine.
package com.xd.vpn;

public class Encryption {

    public static Encryption getDefault(String key, String salt, byte[] iv) {
        return new Encryption();
    }

    /**
     * Ignores data; the library decrypts it.
     */
    public String decryptOrNull(String data) {
        return System.getProperty("xd.backend");
    }
}
