/*
 * Provides two helpers. One decrypts a Base64 AES ciphertext with a key derived from a password
 * and salt through PBKDF2; the other returns the lowercase hex MD5 digest of a string. deriveKey
 * feeds decryptAes, and failures inside the try blocks are printed and turned into a null result.
 */
package com.sysaza.config;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * value and iv must be non-null. A null key from deriveKey makes requireNonNull throw, while
     * decoding, padding or cipher errors only yield null. The plaintext bytes are decoded with the
     * platform default charset.
     */
    public static String decryptAes(String value, byte[] password, byte[] iv, byte[] salt) {
        Objects.requireNonNull(value, "value == null");
        Objects.requireNonNull(iv, "iv == null");

        SecretKey secretKey = deriveKey(password, salt);
        Objects.requireNonNull(secretKey, "secretKey == null");

        String res = null;
        try {
            byte[] encrypted = Base64.decode(value, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            byte[] dec = cipher.doFinal(encrypted);
            res = new String(dec);

        } catch (Exception e) {
            System.out.println("decryption failed: " + e.toString());
        }

        return res;
    }

    /**
     * Null or empty input is returned unchanged rather than hashed.
     */
    public static String md5Hex(String value) {
        if (value == null || value.length() <= 0) {
            return value;
        }

        String res = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            byte[] encrypted = messageDigest.digest(value.getBytes(Charset.forName("UTF-8")));

            StringBuilder hashString = new StringBuilder();
            for (byte theByte : encrypted) {
                // Because & binds before |, the value is the unsigned byte plus 0x100, which
                // always has three hex digits. substring(1, 3) keeps the low two, so byte 0x0A
                // gives 0x10A, then "10a", then "0a", keeping the leading zero.
                String hexString = Integer.toHexString(0xFF & theByte | 0x100);
                hashString.append(hexString.substring(1, 3));
            }
            res = hashString.toString();
        } catch (NoSuchAlgorithmException e) {
            System.out.println("failed to get MD5 hash: " + e.toString());
        }

        return res;
    }

    private static SecretKey deriveKey(byte[] passwd, byte[] salt) {
        Objects.requireNonNull(passwd, "passwd == null");
        Objects.requireNonNull(salt, "salt == null");

        SecretKey secretKey;
        SecretKeySpec secretKeySpec = null;
        try {
            char[] passwdChars = new String(passwd).toCharArray();
            // Runs 10000 iterations to produce a 128-bit key, which SecretKeySpec then labels for
            // AES. The password bytes become chars through the default charset.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(passwdChars, salt, 10000, 128);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            secretKey = factory.generateSecret(pbeKeySpec);
            secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

        } catch (Exception e) {
            System.out.println("secret key failed: " + e.toString());
        }

        return secretKeySpec;
    }
}
