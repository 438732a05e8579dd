/*
 * Builds the request envelope: the fields as "k=v&k=v", an MD5 digest of them plus the product
 * key, and AES encryption of the result. seal runs these steps in a fixed order and rewrites the
 * caller's map; encrypt and PhoneUtil.decrypt share cipher, so the same product key must be used
 * on both sides.
 */
package com.lanrevan.verification;

import android.util.Base64;

import com.lanrevan.pay.Client;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request envelope: parameters as "k=v&k=v", their MD5 digest, and AES encryption with the
 * product key.
 */
public class ParamSerializer {

    /** Joins the entries in the map's own order; values are written as they are. */
    public static String serialize(Map<String, String> parameters) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            // Example: {a=1, b=x} gives "a=1&b=x"; an empty map gives "". An '&' or '=' inside a
            // value is not escaped.
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }

    /**
     * Turns the parameters, in place, into the envelope a request sends. The digest covers the
     * fields plus the key and travels inside the encrypted text; only the URL-encoded text and
     * productid go out in the clear.
     */
    public static void seal(Map<String, String> parameters) throws Exception {
        // The digest is taken before the "encrypt" entry is added, over the fields with the key
        // appended directly, without a separator.
        parameters.put("encrypt", digest(serialize(parameters) + Client.getEncrypt()));
        // With a LinkedHashMap, as callers pass, this second text ends with "&encrypt=<digest>".
        String enctxt = encrypt(Client.getEncrypt(), serialize(parameters));
        // Clears the caller's own map, so the plain fields are gone from it once seal returns.
        parameters.clear();
        // Base64 may contain '+', '/' and '=', so it is URL-encoded here; serialize would not
        // escape them.
        parameters.put("enctext", URLEncoder.encode(enctxt, "UTF-8"));
        parameters.put("productid", Client.getProductId());
    }

    /** MD5 of the text, in lower-case hex. */
    public static String digest(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            // %02x prints a negative byte as its unsigned value, e.g. -1 as "ff", so the result is
            // always 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** AES of the text under the key, in Base64. */
    public static String encrypt(String key, String text) throws Exception {
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 on one line, so no line breaks reach the form body.
        return Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    /** AES/ECB/PKCS5Padding keyed with the first 16 bytes of the key's SHA-256. */
    static Cipher cipher(int mode, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The SHA-256 hash is 32 bytes; keeping 16 makes an AES-128 key, and any key string yields
        // one.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        return cipher;
    }
}
