/*
 * Asks the server for a wallet order's outcome on a new thread and reports it through the callback
 * with code 3. The request carries the product id and transaction id, URL-encoded here, and is
 * posted to SessionParams.getUrl(4) without ParamSerializer.seal.
 */
package com.lanrevan.session;

import com.lanrevan.core.pay.JsonParser;
import com.lanrevan.data.Billing;
import com.lanrevan.data.ResultCode;
import com.lanrevan.data.SessionParams;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.http.RequestBuilder;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follows a wallet payment once the wallet app has started: asks the server for the order's
 * outcome, off the UI thread, and reports it with code 3.
 */
public class WalletSession {

    /**
     * The query starts as soon as the object is built; there is nothing else to call.
     */
    public WalletSession(final Billing billing, final PayCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    Map<String, String> parameters = new LinkedHashMap<>();
                    // Encoded here because ParamSerializer.serialize writes values raw; a null
                    // product id or transaction id throws and ends up as ERROR.
                    parameters.put("productid", URLEncoder.encode(Client.getProductId(), "UTF-8"));
                    parameters.put("tid", URLEncoder.encode(billing.getTransactionId(), "UTF-8"));
                    // The HTTP status is not checked; an error page that is not JSON fails in
                    // parse and is reported as ERROR.
                    JsonParser.JsonNode answer = JsonParser.parse(
                            RequestBuilder.post(SessionParams.getUrl(4), parameters).getBody());
                    // A missing status reads as 0 and is reported as the action.
                    status = answer.getInt("status");
                    billing.desc = answer.getString("desc");
                } catch (Exception e) {
                    status = ResultCode.ERROR;
                    billing.desc = e.getMessage();
                }
                // Exactly one report per session, made on the worker thread.
                callback.onExecuted(3, status, 0, billing);
            }
        }).start();
    }
}
