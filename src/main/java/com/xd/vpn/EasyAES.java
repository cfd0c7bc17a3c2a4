/*
 * Decodes a Base64 string and decrypts it with AES-CBC, taking the IV from the first 16 decoded
 * bytes and the key from a string resource, and returns the plain text as UTF-8.
 */
package com.xd.vpn;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the backend's server list: Base64 of a 16-byte IV followed by AES/CBC/PKCS5 cipher
 * text, under the key in R.string.easy_aes_key.
 */
public class EasyAES {

    public static String decryptString(String data, Context context) {
        try {
            byte[] key = context.getString(R.string.easy_aes_key).getBytes(StandardCharsets.UTF_8);
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is bytes 0 to 15 and the cipher text is all the rest. A decoded input shorter
            // than 16 bytes makes IvParameterSpec throw IllegalArgumentException before any
            // decryption.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt", e);
        }
    }
}
