/*
 * Gathers the SDK's helpers: phone-number normalizing and telco checks, a single progress dialog
 * and toasts on the main thread, error reports and wallet-order decryption over the server, SMS
 * sending and package checks. Number helpers build on normalizePhone, so every check sees the same
 * form: digits only, with neither the leading 0 nor Client.CONTRY_CODE. UI helpers go through
 * runOnMain or runOnUiThread, so they can be called from worker threads; network helpers start
 * their own threads, except that sendSms runs on its caller's thread.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.MsisdnCallback;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.http.RequestBuilder;
import com.lanrevan.sdk.log.LogUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Device, phone-number and UI helpers of the SDK.
 */
public class PhoneUtil {
    /** The national number prefixes of each telco that Client.telcoName may name. */
    private static final Map<String, String[]> TELCO_PREFIXES = new HashMap<>();

    static {
        // Prefixes are checked against the normalized number: "081234567890" becomes
        // "81234567890", which starts with "812".
        TELCO_PREFIXES.put("Telkomsel", new String[]{"811", "812", "813", "821", "822", "823", "851", "852", "853"});
        TELCO_PREFIXES.put("Indosat", new String[]{"814", "815", "816", "855", "856", "857", "858"});
        TELCO_PREFIXES.put("XL", new String[]{"817", "818", "819", "859", "877", "878"});
    }

    /** The one progress dialog; only touched on the UI thread. */
    private static ProgressDialog progressDialog;

    /**
     * Looks up by name in the app's own package; a missing name gives 0.
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Runs on the UI thread, even when called from a worker thread.
     */
    public static void showProgress(final Activity activity, final String title, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes any earlier dialog first, so a repeated show never leaves one open
                // without a reference.
                dismissProgress();
                progressDialog = ProgressDialog.show(activity, title, text);
            }
        });
    }

    /**
     * Works from any thread; it does nothing when no dialog is showing.
     */
    public static void hideProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    private static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so a second hideProgress, or the next show, does not dismiss the same dialog
            // again.
            progressDialog = null;
        }
    }

    /** May be called from any thread. */
    public static void showToast(final Context context, final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMain(Runnable task) {
        // Already on the main thread the task runs at once, before this method returns; otherwise
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * The national number without its leading 0 or country code, or "" when the text is not a
     * phone number.
     */
    public static String normalizePhone(String phone) {
        // Removes whitespace, parentheses and hyphens, so "+62 812-3456-7890" becomes
        // "+6281234567890".
        String number = phone.replaceAll("[\\s()-]", "");
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        // Anything left that is not all digits, such as a letter or a dot, means no phone number.
        if (!number.matches("\\d+")) {
            return "";
        }
        // A leading 0 is checked before the country code; the example above loses "62" and gives
        // "81234567890".
        if (number.startsWith("0")) {
            number = number.substring(1);
        } else if (number.startsWith(Client.CONTRY_CODE)) {
            number = number.substring(Client.CONTRY_CODE.length());
        }
        // Only 8 to 12 digits count; "0812" shortens to "812" and returns "".
        return number.length() >= 8 && number.length() <= 12 ? number : "";
    }

    /**
     * Invalid input still returns the bare country code, e.g. "abc" gives "62".
     */
    public static String toMsisdn(String phone) {
        return Client.CONTRY_CODE + normalizePhone(phone);
    }

    /** A phone number that belongs to the telco; a telco with no known prefixes takes any. */
    public static boolean isValidPhone(String phone, String telco) {
        String number = normalizePhone(phone);
        if (number.isEmpty()) {
            return false;
        }
        String[] prefixes = TELCO_PREFIXES.get(telco);
        // A telco not in the table, including an empty Client.telcoName, accepts every valid
        // number.
        if (prefixes == null) {
            return true;
        }
        for (String prefix : prefixes) {
            if (number.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when either IMSI is empty, so only two filled IMSIs count as a dual SIM.
     */
    public static boolean isSingleSim() {
        return TextUtils.isEmpty(Client.m_iIMSI1) || TextUtils.isEmpty(Client.m_iIMSI2);
    }

    /** Posts an error report to the stat address, off the UI thread. */
    public static void reportError(Activity activity, final String tid, final String text, final String imsi, final int type) {
        // Fire-and-forget: the result and any failure stay on this thread, and the caller is never
        // told.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pairs of name and value; the loop below steps by 2 to read them.
                    String[] fields = {"productid", Client.getProductId(), "tid", tid, "msg", text,
                            "imsi", imsi, "type", String.valueOf(type)};
                    Map<String, String> parameters = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i += 2) {
                        // Values are URL-encoded because serialize writes them raw; a null value
                        // throws, and the report is dropped.
                        parameters.put(fields[i], URLEncoder.encode(fields[i + 1], "UTF-8"));
                    }
                    // Not passed through ParamSerializer.seal, so the fields go out as a plain
                    // form.
                    RequestBuilder.post(BlueManager.statUrl, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Sends the check number to the billing's SMS port and reports the outcome with code 14. */
    public static void sendSms(Billing billing, String tid, String checkNum) {
        // SUCCESS means only that SmsManager accepted the text; no sent or delivery intent is
        // passed, so nothing confirms delivery.
        int code = ResultCode.SUCCESS;
        try {
            SmsManager.getDefault().sendTextMessage(billing.getPort(), null, checkNum, null, null);
            LogUtil.info("sms sent for " + tid);
        } catch (Exception e) {
            code = ResultCode.ERROR;
            billing.desc = e.getMessage();
        }
        // Called on the thread that called sendSms, after desc is set on failure.
        BlueManager.mExecuteCallback.onExecuted(14, code, 0, billing);
    }

    public static boolean isAppInstalled(Context context, String packageName, int minVersionCode) {
        try {
            // True only when the package is installed at minVersionCode or above; a minimum of 0
            // accepts any installed version.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= minVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a wallet order, "version_Base64", that the server encrypted with the key; "" when it
     * will not decrypt.
     */
    public static String decrypt(String text, String key) {
        try {
            // Decodes everything after the first '_'; with no '_', indexOf gives -1 and the whole
            // text is decoded.
            byte[] sealed = Base64.decode(text.substring(text.indexOf('_') + 1), Base64.DEFAULT);
            // Uses the same key derivation as ParamSerializer.encrypt; a wrong key usually fails
            // the padding check and falls to "".
            return new String(ParamSerializer.cipher(Cipher.DECRYPT_MODE, key).doFinal(sealed), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Asks for the user's number; the callback gets it from the dialog's button. */
    public static void showPhoneNumberDialog(Activity activity, MsisdnCallback callback) {
        // Returns at once; the callback runs later, from the dialog's button.
        activity.runOnUiThread(new PhoneNumberDialogTask(activity, callback));
    }
}
