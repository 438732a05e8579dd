/*
 * Runs one payment request on a worker thread: it takes the head of BlueManager.BillingList, posts
 * the sealed charge to SessionParams.getUrl(3), and turns the JSON answer into one callback step.
 * Branches are tried in order, so a card answer carrying a checkNum never reaches the paymentCode
 * or wallet checks. Every failure, from HTTP status to JSON parsing to sealing, becomes code 3
 * with ResultCode.ERROR and the exception message in desc. The callback is called on the worker
 * thread, never on the UI thread.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.Billing;
import com.lanrevan.data.ResultCode;
import com.lanrevan.data.SessionParams;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.interfaceClass.ServerResponse;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.BillingException;
import com.lanrevan.sdk.http.RequestBuilder;
import com.lanrevan.verification.ParamSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Charges the next queued Billing off the UI thread and reports the server's answer through the
 * callback: code 2 to send the SMS, code 3 with a result, or the wallet.
 */
public class PayLogic {

    /**
     * Each call starts one thread and charges at most one Billing; queue N entries and N calls are
     * needed.
     */
    public static void start(final PayCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Billing billing;
                // Removal happens under the list's own lock, so two threads started by separate
                // calls never take the same entry.
                synchronized (BlueManager.BillingList) {
                    if (BlueManager.BillingList.isEmpty()) {
                        // An empty queue ends the thread silently, without any callback.
                        return;
                    }
                    billing = (Billing) BlueManager.BillingList.remove(0);
                }
                // Charged outside the lock, so the network call does not hold up other users of
                // the list.
                charge(billing, callback);
            }
        }).start();
    }

    private static void charge(Billing billing, PayCallback callback) {
        try {
            // Insertion order is kept because ParamSerializer.seal digests the serialized text,
            // and that text depends on the order.
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("tid", billing.getTransactionId());
            parameters.put("paytype", String.valueOf(billing.getPaytype()));
            parameters.put("price", String.valueOf(billing.getPrice()));
            parameters.put("card", billing.getCard());
            parameters.put("serialNo", billing.getSerialNo());
            parameters.put("imsi", Client.m_iIMSI);
            parameters.put("countryCode", Client.CONTRY_CODE);
            parameters.put("productid", Client.getProductId());
            // Replaces every entry above with just "enctext" and "productid"; the map sent is no
            // longer the field list.
            ParamSerializer.seal(parameters);

            ServerResponse response = RequestBuilder.post(SessionParams.getUrl(3), parameters);
            // Any status but 200 counts as failure, including other 2xx codes; the catch below
            // reports it as ERROR.
            if (response.getStatusCode() != 200) {
                throw new BillingException(ResultCode.ERROR, "charge failed: HTTP " + response.getStatusCode());
            }
            JsonParser.JsonNode answer = JsonParser.parse(response.getBody());
            // Only paytypes 0 and 1 can lead to the SMS step (code 2), and only when checkNum is
            // non-empty; port may still be "" if the answer lacks it.
            if ((billing.getPaytype() == 0 || billing.getPaytype() == 1) && !answer.getString("checkNum").isEmpty()) {
                billing.setCheckNum(answer.getString("checkNum"));
                billing.setPort(answer.getString("port"));
                callback.onExecuted(2, 0, 0, billing);
            } else if (!answer.getString("paymentCode").isEmpty()) {
                billing.setPaymentCode(answer.getString("paymentCode"));
                callback.onExecuted(3, ResultCode.OFFLINE, 0, billing);
            } else if (answer.getValue("msg") != null) {
                // No callback is called here; the result is left to BlueManager.sendToWallet.
                BlueManager.sendToWallet(billing, answer);
            } else {
                // With no status in the answer, getInt gives 0, which is passed on as the action.
                billing.desc = answer.getString("desc");
                callback.onExecuted(3, answer.getInt("status"), 0, billing);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // desc gets the exception's message, which is "charge failed: HTTP 404" for a 404
            // answer.
            billing.desc = e.getMessage();
            callback.onExecuted(3, ResultCode.ERROR, 0, billing);
        }
    }
}
