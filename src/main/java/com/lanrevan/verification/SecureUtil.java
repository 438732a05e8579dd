/*
 * Static helpers for the wallet payment, sharing no state: a key digest of the product key, Base64
 * text decoded as UTF-8, a signature made by digesting the text with the product key from Client
 * appended, and a store page opened for a package name.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.lanrevan.pay.Client;

/**
 * Keys, signatures and the store page for the wallet payment.
 */
public class SecureUtil {

    /** The key that wallet orders are encrypted with: the MD5 of the product key. */
    public static String hashKey(String productKey) throws Exception {
        return ParamSerializer.digest(productKey);
    }

    /** Base64 text back to the string it encodes. */
    public static String decode(String text) throws Exception {
        // Bytes that are not valid UTF-8 are replaced in the resulting string, not rejected.
        return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
    }

    /** Signs the text with the product key. */
    public static String sign(String text) throws Exception {
        // The key goes after the text, so anything that checks the signature must digest text +
        // key in that order.
        return ParamSerializer.digest(text + Client.getEncrypt());
    }

    /** Opens the store page of the package. */
    public static void openStore(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }
}
