/*
 * Encrypts and decrypts strings with AES under a fixed key, carrying ciphertext as Base64 text.
 * Both directions build the key and cipher the same way, so decrypt expects text produced by
 * encrypt. Any failure is logged to Logcat and Crashlytics and returns an empty string instead of
 * throwing.
 */
package com.soldevex.loyalty.tools;

import android.util.Base64;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public static byte[] getKey() {
        // Bytes of a 16-character literal, giving a 128-bit AES key; each call returns a new
        // array.
        return "1234567812345678".getBytes();
    }

    /**
     * Decode AES
     * @param encrypted The encrpyted string
     * @return The decrypted string
     */
    public static String decrypt(String encrypted) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(getKey(), "AES");

            // The bare "AES" transformation leaves mode and padding to the provider default;
            // encrypt and decrypt must use the same string for their output to round-trip.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            byte[] result = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
            Log.e("Decryption", "Error in Decryption");
            return "";
        }
    }

    /**
     * Encode AES
     * @param openText The message
     * @return Base64 encoded ciphertext
     */
    public static String encrypt(String openText) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(getKey(), "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            byte[] result = cipher.doFinal(openText.getBytes());
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.log(e.getLocalizedMessage());
            Log.e("Encryption", "Error in Encryption");
            return "";
        }
    }
}
