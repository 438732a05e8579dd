/*
 * Runs one end-to-end payment in Robolectric against a local server: it configures Client and the
 * server property, loads the URLs, registers a card Billing, starts it through BlueManager's
 * execute callback, then opens the verification dialog. Results come back on other threads, so the
 * test polls with PayServerRule.await instead of asserting right away. The IPayCallback must be
 * set before the payment starts, or the result has no receiver and the first wait never ends.
 */
package com.lanrevan.example;

import android.app.Activity;

import com.lanrevan.PayServerRule;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayRequest;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.verification.VerificationApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A caller's app using the SDK, run in Robolectric against the stand-in server that the README
 * starts on port 8765 in another terminal: it pays by card, then opens the verification dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void payByCardThenVerifyTheNumber() {
        // A built and set-up Activity is needed because the dialogs, toasts and resource lookups
        // all run against an Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Client.setProductId("demo-product");
        Client.setEncrypt("demo-key");
        // Config.getCacheIp reads this property on every call, so it is set before
        // BlueManager.loadUrls runs; its value equals Config's own fallback.
        System.setProperty("lanrevan.server", "http://localhost:8765");
        BlueManager.loadUrls(activity);

        // A one-slot array, because the anonymous callback can only capture effectively final
        // locals but still has to hand its result back.
        final BlueMessage[] result = new BlueMessage[1];
        BlueManager.setPayCallback(new IPayCallback() {
            @Override
            public void onFinished(BlueMessage message) {
                System.out.println("payment result: code " + message.getCode() + ", transaction "
                        + message.getTransactionId() + ", price " + message.getPrice() + ", " + message.getDesc());
                result[0] = message;
            }
        });
        Billing request = new Billing(new PayRequest(activity, "EX-1", "100 gems", 100, "12call", 0, false, "1234567890"));
        // Registered under the same id as the request's transaction id, "EX-1".
        BlueManager.registerPayment("EX-1", request);
        // Calls BlueManager's shared execute callback directly with code 0, action 3 and the new
        // Billing, whose paytype is still 0 because it was built from a PayRequest.
        BlueManager.mExecuteCallback.onExecuted(0, 3, 0, request);
        // Blocks until onFinished has stored a message; nothing checks which code it carries.
        PayServerRule.await(() -> result[0] != null);

        // The number "081234567890" normalizes to "81234567890" through PhoneUtil.normalizePhone,
        // which starts with a prefix listed in its telco table.
        VerificationApi.showVerificationDialog(activity, request, BlueManager.mExecuteCallback, "081234567890",
                new VerificationApi.VerificationCallback() {
                    public void onVerifyResult(int status, String num) {
                    }

                    public void onSendResult(int status) {
                    }
                });
        String sent = MessageTable.getMessage((byte) 17);
        // The test only passes when the latest toast shows message 17 exactly; both result
        // callbacks are empty.
        PayServerRule.await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("verification dialog: " + sent + " (the stand-in prints the code)");
    }
}
